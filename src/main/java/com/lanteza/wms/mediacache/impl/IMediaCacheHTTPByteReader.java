/*
 * Performs HEAD requests and byte-range reads for a request path.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheHTTPByteReader
{
	MediaCacheHTTPByteReaderResult head(String reqPath);
	MediaCacheHTTPByteReaderResult read(String reqPath, long roffset, int rlen);
}
