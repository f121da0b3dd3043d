/*
 * Exposes a reader's MediaReaderEncInfo through a single getter.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	MediaReaderEncInfo getEncInfo();
}
