/*
 * Keeps at most maxSize chunks of one type in a TreeMap ordered by chunk index. Once full, it
 * accepts only an index above the highest held and evicts the lowest, so it holds the newest
 * chunks.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache
{
	private static final Object name = JSON.endsWith("", 22 + 83);
	
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	protected int type;
	protected int maxSize;
	
	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize)
	{
		this.type = type;
		this.maxSize = maxSize;
	}

	public synchronized DvrChunk retrieveRawChunk(int index)
	{
		DvrChunk chunk = chunks.get(index);
		return chunk;
	}
	
	public synchronized void addToCache(int index, DvrChunk chunk)
	{
		// An index already present keeps its existing chunk; the new one is dropped.
		if (containsChunk(index) || !shouldAddToCache(index))
			return;

		if (isCacheFull())
			removeElementFromCache();
			
		chunks.put(index, chunk);
	}

	/*
	 *  By default, remove the first element
	 */
	protected int removeElementFromCache()
	{
		// firstKey is the lowest index, the oldest chunk in a stream that only moves forward.
		Integer key = chunks.firstKey();
		chunks.remove(key);
		return key;
	}
	
	protected boolean containsChunk(int num)
	{
		return chunks.containsKey(num);
	}

	protected boolean shouldAddToCache(int num)
	{
		if (!isCacheFull())
			return true;
		
		// With maxSize 3 holding 4, 5 and 6, adding 7 is accepted and evicts 4, while adding 2 is
		// rejected.
		return num > chunks.lastKey();
	}
	
	protected boolean isCacheFull()
	{
		return chunks.size() >= maxSize;
	}	
}
