package com.lanteza.wms.mediacache.model;

/**
 * What a source read is done for: the reader asking.
 */
public class MediaCacheReadContext
{
	private final IMediaCacheReader reader;

	/**
	 * The reader is not checked, so it may be null.
	 */
	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
