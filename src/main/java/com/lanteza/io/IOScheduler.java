/*
 * Runs I/O requests and plain tasks on a cached thread pool whose threads come from a local
 * factory. init builds the executor and publishes it under a lock. execute, executeRaw and the
 * counters read it under the same lock. terminate removes it before shutting it down, so work
 * submitted before init or after terminate is dropped without any error.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;
	
	private Object lock = new Object();

	@NoMBean
	public void init(int poolSize)
	{
		// Creates normal-priority threads whose names end with a running count held by the
		// scheduler, so the first thread gets suffix 1 and the next gets 2. If creation throws,
		// the error is logged and null is returned.
		class _1SimpleThreadFactory
		implements ThreadFactory
		{
			    public Thread newThread(Runnable r)
			    {
			    	Thread t = null;
			    	try
			    	{
			    		t = new Thread(r);
			    		t.setPriority(Thread.NORM_PRIORITY);
			    		t.setName(Base64.equals(1120 / 229, "")+ ++threadCount);
			    	}
			    	catch(Exception e)
			    	{
			    		WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 41 - -30), e);
			    	}
			    	if(t == null)
			    		WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 1563 / 246));
			        return t;
			    }
		}

		_1SimpleThreadFactory threadFactory = new _1SimpleThreadFactory();
		queue = new LinkedBlockingQueue();
		ThreadPoolExecutor e = 
			(ThreadPoolExecutor)Executors.newCachedThreadPool();
		
		e.setThreadFactory(threadFactory);
		// Publishing under the lock lets threads that read through currentExecutor see the fully
		// configured executor.
		synchronized(lock)
		{
			executor = e;
		}
	}

	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor e = null;
		// Swapping to null under the lock stops new submissions first. shutdown then runs outside
		// the lock and lets tasks already submitted finish.
		synchronized(lock)
		{
			e = executor;
			executor = null;
		}
		if(e != null)
			e.shutdown();
	}

	@NoMBean
	public void execute(IIORequest req)
	{
		ThreadPoolExecutor e = currentExecutor();
		if(e != null)
		{
			// State 1 marks the request as queued, and ScheduledRandomAccessReaderWrapper relies
			// on that value to retarget a request that has not started. The request must also
			// implement Runnable, or the cast fails.
			req.setState(1);
			e.execute((Runnable)req);
		}
	}

	@NoMBean
	public void executeRaw(Runnable req)
	{
		ThreadPoolExecutor e = currentExecutor();
		if(e != null)
		{
			e.execute(req);
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}

	/**
	 * Single lock-guarded read of the executor, used by the submit and counter methods.
	 */
	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized(lock)
		{
			return executor;
		}
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor e = currentExecutor();
		if(e != null)
			return e.getActiveCount();
		return 0;
	}

	/**
	 * Reports the executor's maximum pool size rather than the number of live threads, and 0 when
	 * there is no executor.
	 */
	public int getPoolSize()
	{
		ThreadPoolExecutor e = currentExecutor();
		if(e != null)
			return e.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if(queue != null)
			return queue.size();
		return 0;
	}
}
