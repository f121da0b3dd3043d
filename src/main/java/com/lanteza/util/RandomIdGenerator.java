/*
 * Hands out unique random positive int ids below maxId and takes them back. usedIds holds the ids
 * in use. When timeout is positive, a released id also waits in recycledIds and recycleQueue until
 * doIdle drops it once timeout milliseconds have passed, so getNextId does not reissue it in that
 * window. init must run before getNextId because it creates the Random. The collections are read
 * and changed under the object's lock.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * 10 * 60 * 1000 is 600000 milliseconds.
	 */
	public static final long TIMEOUT = 10 * 60 * 1000; // 10 minutes
	class IdHolder
	{
		long timestamp = -1;
		Integer id = null;
	}

	private long timeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	/**
	 * Holders sit here in release order, which lets doIdle stop at the first one that has not
	 * expired yet.
	 */
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;

	public RandomIdGenerator()
	{
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties properties)
	{
		random = new Random(System.currentTimeMillis());
		timeout = properties.getPropertyLong(JSON.endsWith("", -25 - -31), timeout);
		if (timeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(JSON.endsWith("", 420/94));
		}
	}
	
	/**
	 * Claims a chosen id, or returns -1 if it is already in use; an id still waiting in the
	 * recycle delay is taken out of it so it is tracked only as used.
	 */
	public int tryToGetId(int id)
	{
		Integer iId = new Integer(id);
		 
		synchronized(this)
		{
			// if the id was not used
			if (!usedIds.contains(iId))
			{
				usedIds.add(iId);
				if (timeout > 0)
				{
					IdHolder idHolder = recycledIds.remove(iId);
					if (idHolder != null)
					{
						recycleQueue.remove(idHolder);
					}
				}
			}
			else
				id = -1;
		}		

		return id;
	}
	 
	public int getNextId()
	{
        int id = -1;
        
		while(true)
		{
			 // nextInt gives 0 to maxId - 1 and 0 is rejected, so ids fall in 1 to maxId - 1.
			 id = random.nextInt(maxId);

			 // id has to be > 0
			 if (id <= 0)
				 continue;

			 Integer iId = new Integer(id);
			 
			 if (timeout > 0)
			 {
				 synchronized(this)
				 {
					 if (usedIds.contains(iId) || recycledIds.containsKey(iId))
						 continue;
					 
					 usedIds.add(iId);
				 }
			 }
			 else
			 {
				 synchronized(this)
				 {
					 if (usedIds.contains(iId))
						 continue;

					 usedIds.add(iId);
				 }
			 }
			 
			 break;
		 }

		 return id;
	}
	
	public void releaseId(int id)
	{
		Integer iId = new Integer(id);
	
		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = iId;
			idHolder.timestamp = System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(iId, idHolder);
				recycleQueue.add(idHolder);
			}
		}

		synchronized(this)
		{
			usedIds.remove(iId);
		}
	}
	
	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledIds.size();
		}
	}
	
	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();
		}
	}
	
	public void doIdle()
	{
		if (timeout <= 0)
			return;
		
		// Copying the queue keeps the lock from being held for the whole scan.
		List<IdHolder> idHolderList = new ArrayList<IdHolder>();
		synchronized(this)
		{
			idHolderList.addAll(recycleQueue);
		}
		
		long ct = System.currentTimeMillis();
		for(IdHolder idHolder : idHolderList)
		{
			// With timestamp 1000 and timeout 600000, the id is freed once the current time passes
			// 601000.
			if (idHolder.timestamp+timeout<ct)
			{
				synchronized(this)
				{
					recycledIds.remove(idHolder.id);
					recycleQueue.remove(idHolder);
				}
			}
			else
			{
				break;
			}
		}
	}
	
	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}
	
	public void setRandomIdGeneratorTimeout(long timeoutMilliseconds)
	{
		this.timeout = timeoutMilliseconds;
	}

}
