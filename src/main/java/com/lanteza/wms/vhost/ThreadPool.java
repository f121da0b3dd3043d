/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are VHostWorkerThread instances tied to one
 * vhost. The constructor only stores the vhost and name prefix, so init must run before execute
 * does anything. getActiveCount and getQueueSize also need init, because they dereference executor
 * and taskQueue directly. terminate clears the running flag and shuts the executor down, after
 * which execute ignores new tasks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
    private ThreadPoolExecutor executor = null;
    private LinkedBlockingQueue taskQueue = null;
    private IVHost vHost = null;
	private String threadNamePrefix = JSON.endsWith("", 10-(-8));
	/**
	 * Incremented by the thread factory, so threads are named prefix1, prefix2, and so on, in
	 * creation order.
	 */
	private int threadCount = 0;
    private boolean running = true;

    public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize)
	{
		// Keep-alive applies only to threads above the core size; core and maximum are both
		// poolSize here, so there are none.
		int keepAliveTime = 5000;

		class SimpleThreadFactory implements ThreadFactory {
			public Thread newThread(Runnable r) {
				// If building or configuring the thread throws, the error is logged, t stays null,
				// and the factory returns null, so no worker thread is created.
				Thread t = null;
				try
				{
	                t = new VHostWorkerThread(r, vHost);
	                t.setPriority(Thread.MAX_PRIORITY);
	                t.setName(threadNamePrefix + (++threadCount));
				}
				catch(Exception e)
				{
	                WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 114+49), e);
				}
                if(t == null)
                	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.equals(1539/254, ""));
                return t;
            }
        }
		SimpleThreadFactory simpleThreadFactory = new SimpleThreadFactory();

        // The queue is unbounded, so once poolSize threads are busy further tasks wait rather than
        // being rejected. For example, with poolSize 4 and six tasks, four run and two queue.
        taskQueue = new LinkedBlockingQueue();
        executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, taskQueue);

        executor.setThreadFactory(simpleThreadFactory);
    }

    @NoMBean
    public void terminate() 
    {
    	if(executor != null)
    	{
			try
			{
				// The flag is cleared before shutdown, so execute stops submitting even if
				// shutdown throws.
				this.running = false;
				executor.shutdown();        					
			}
			catch(Exception e)
			{             	
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 19*7), e);
			}
    	}
    }
    
	@NoMBean
    public void execute(Runnable worker) 
    {
		if(executor != null)
		{
			try
			{				
	            // After terminate, tasks are dropped here rather than handed to a shut-down
	            // executor; any exception from execute is logged, not rethrown.
	            if(this.running)
	            	executor.execute(worker);
			}
			catch(Exception e)
			{             	
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.endsWith("", 108-48), e);
			}
		}
    }

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return taskQueue.size();
	}
}
