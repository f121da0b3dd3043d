package com.lanteza.wms.mediacache.impl;

/**
 * The outcome of one HEAD or ranged GET of an HTTP media cache reader: status, content and header lengths, the
 * response bytes (header first), the range asked for, Last-Modified (ms), tries used and elapsed ms.
 */
public class MediaCacheHTTPByteReaderResult
{
	public long status = 0;
	public long contentLength = 0;
	/**
	 * The first headerLength bytes of buffer are the response header; the content follows.
	 */
	public long headerLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
