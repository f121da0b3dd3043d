/*
 * Keeps the configured store items in the order they were added; every method locks the instance.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stores configured in MediaCache.xml, in their order.
 */
public class MediaCacheConfigStoreList
{
	private final List<MediaCacheConfigStoreItem> items = new ArrayList<MediaCacheConfigStoreItem>();

	public synchronized void addItem(MediaCacheConfigStoreItem item)
	{
		// Null items are silently ignored.
		if (item != null)
			items.add(item);
	}

	public synchronized Collection<MediaCacheConfigStoreItem> getItems()
	{
		// Returns a copy, so callers can iterate over it while other items are being added.
		return new ArrayList<MediaCacheConfigStoreItem>(items);
	}

	public synchronized void log()
	{
		for (MediaCacheConfigStoreItem item : items)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info("{" + item.toString() + "}");
	}
}
