package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Write-behind task run on the media cache's writer pool: saves one block read from the source into the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private final IMediaCacheItem cachedItem;
	private final MediaCacheBlockPtr blockPtr;

	public MediaCacheWriter(IMediaCacheItem cachedItem, MediaCacheBlockPtr blockPtr)
	{
		this.cachedItem = cachedItem;
		this.blockPtr = blockPtr;
	}

	@Override
	public void run()
	{
		// Failures are only logged, so an exception from saveBlock never escapes into the writer
		// pool's thread; the block is then left unsaved.
		try
		{
			cachedItem.saveBlock(blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheWriter.class).error("MediaCacheWriter.run: " + cachedItem.getMediaName(), e);
		}
	}
}
