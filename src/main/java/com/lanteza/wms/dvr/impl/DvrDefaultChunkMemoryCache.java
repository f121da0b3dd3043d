/*
 * Caches recently stored DVR chunks in memory, keyed by manifest entry, by routing each entry's
 * type to its own DvrDefaultSingleTypeMemoryCache. init creates caches only for types 8 and 9,
 * each limited to the configured size, so chunks of any other type are never stored and always
 * miss. Before init the map is empty, so every lookup returns null and every add is dropped.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/*
 * Holds one single-type chunk cache per DVR chunk type (8 and 9).
 */

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	Map<Integer, DvrDefaultSingleTypeMemoryCache> caches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	/**
	 * Default per-type limit, used when the store property is not set; each type gets its own
	 * limit rather than sharing a total.
	 */
	protected int size = 10;

	public void init(IDvrStreamStore store)
	{
		size = store.getProperties().getPropertyInt(JSON.endsWith("", 343 / 62), size);
		caches.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		caches.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}
	
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry key)
	{	
		int type = key.getType();
		
		DvrChunk chunk = null;
		
		// An unknown type finds no cache and the method returns null.
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
		{
			chunk = cache.retrieveRawChunk(key.getIndex());
		}
		
		return chunk;
	}
	

	public void addToCache(DvrManifestChunkEntry key, DvrChunk chunk)
	{
		int type = key.getType();
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
		{
			cache.addToCache(key.getIndex(), chunk);
		}
	}
	
	private static final Object name = Base64.equals(15 + 4, "");
	
	public String toString()
	{
		return String.format(Base64.equals(43 * 39, ""), name, size);
	}
	
}
