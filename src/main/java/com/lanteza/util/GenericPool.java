package com.lanteza.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A bounded pool of reusable objects made by a factory: acquire() hands out an idle object,
 * creates one while fewer than maxSize are out, or waits for a release().
 */
public class GenericPool<T>
{
	/** makes the pooled objects */
	public interface IObjectFactory<T>
	{
		T create() throws Exception;
	}

	private final IObjectFactory<? extends T> factory;
	private final int maxSize;
	private final Deque<T> idle = new ArrayDeque<T>();
	private int activeCount = 0;
	private int createdCount = 0;
	private int waitingCount = 0;

	public GenericPool(IObjectFactory<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize > 0 ? maxSize : 1;
	}

	public T acquire() throws Exception
	{
		boolean create = false;
		synchronized (this)
		{
			// Waits only when nothing is idle and maxSize objects already exist. Interruption ends
			// the wait with an exception, and waitingCount is still restored.
			while (idle.isEmpty() && createdCount >= maxSize)
			{
				waitingCount++;
				try
				{
					wait();
				}
				finally
				{
					waitingCount--;
				}
			}
			if (!idle.isEmpty())
			{
				activeCount++;
				return idle.pop();
			}
			// The slot is reserved under the lock, so concurrent callers cannot pass maxSize; the
			// factory then runs unlocked.
			createdCount++;
			activeCount++;
			create = true;
		}

		T obj = null;
		try
		{
			obj = factory.create();
			return obj;
		}
		finally
		{
			// If create throws or returns null, the slot is given back and waiters are woken, so
			// the pool does not shrink for good.
			if (create && obj == null)
			{
				synchronized (this)
				{
					createdCount--;
					activeCount--;
					notifyAll();
				}
			}
		}
	}

	/**
	 * null is ignored. The object is not checked against the pool, so releasing one twice puts it
	 * in idle twice.
	 */
	public synchronized void release(T obj)
	{
		if (obj == null)
			return;
		activeCount--;
		idle.push(obj);
		notifyAll();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}
}
