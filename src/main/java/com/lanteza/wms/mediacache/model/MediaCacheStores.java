/*
 * Holds the list of cache stores and picks one for new data. Changes and copies are synchronized
 * on the list, and getStores returns a copy so callers can iterate without holding the lock.
 * getNextStore picks the least-full store that still has room.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();

	public MediaCacheStores()
	{
	}
	
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}

	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}

	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> ret = new ArrayList<MediaCacheStore>();
		synchronized(stores)
		{
			ret.addAll(stores);
		}
		return ret;
	}
	
	public void shutdown()
	{
		// Each store is shut down in its own try, so one failure does not stop the others.
		for(MediaCacheStore storeItem : stores)
		{
			try
			{
				storeItem.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(Base64.equals(1137/171,""), e);
			}
		}
	}
	
	/**
	 * Picks the store with the lowest fill percentage for newSize. The starting bound of 100 means
	 * a store at 100 is never chosen and null comes back if every store is full. The strict
	 * less-than gives a tie, such as 40 and 40, to the store added first.
	 */
	public MediaCacheStore getNextStore(long newSize)
	{
		MediaCacheStore ret = null;
		synchronized(stores)
		{
			int pctFull = 100;
			for(MediaCacheStore storeItem : stores)
			{
				if (storeItem.getPercentFull(newSize) < pctFull)
				{
					pctFull = storeItem.getPercentFull(newSize);
					ret = storeItem;
				}
			}
		}
		return ret;
	}
}
