package com.lanteza.wms.vhost;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor that resets the per-thread context (client, app instance, logging MDC)
 * of its worker threads after each task, so the next task starts clean.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, LinkedBlockingQueue<Runnable> taskQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, taskQueue);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		// Clearing before the task as well as after means a task never sees context left on the
		// thread by an earlier task, whatever that task did.
		if (t instanceof IWorkerThreadClear)
			((IWorkerThreadClear)t).clear();
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		// afterExecute runs on the worker that ran the task, so the current thread is the one to
		// clear.
		Thread current = Thread.currentThread();
		if (current instanceof IWorkerThreadClear)
			((IWorkerThreadClear)current).clear();
	}
}
