package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Read-ahead task run on the media cache's read-ahead pool: reads the item's next pending blocks from the source.
 */
public class MediaCacheReadAhead implements Runnable
{
	private final IMediaCacheItem cachedItem;

	public MediaCacheReadAhead(IMediaCacheItem cachedItem)
	{
		this.cachedItem = cachedItem;
	}

	@Override
	public void run()
	{
		// Catching Exception logs a failed read-ahead instead of letting it escape into the pool
		// thread. Errors still propagate.
		try
		{
			cachedItem.readAhead();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheReadAhead.class).error("MediaCacheReadAhead.run: " + cachedItem.getMediaName(), e);
		}
	}
}
