/*
 * Base class for transcoder workers that schedule themselves to run on a thread when work is
 * waiting. init must run first: it binds the worker to its transcoder and session and picks the
 * executor, either the virtual host's handler pool (when a boolean property enables it) or a
 * private single-thread executor that is created on first use. runIfNeeded checks and sets
 * isRunning under the shared lock, so a worker is submitted at most once until that flag is
 * cleared. Subclasses supply run and isWorkWaiting, and the same lock also guards the active flag
 * and the frame counter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	protected Object lock = new Object();
	protected ExecutorService threadPool = null;
	protected ThreadPool threadPoolVHost = null;
	/**
	 * Defaults to 20; this class only stores it, and it is exposed through the getter and setter.
	 */
	protected int maxCycleCount = 20;

	protected LiveStreamTranscoder liveStreamTranscoder = null;	
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	/**
	 * Zero until init copies the handle from the transcoding session.
	 */
	protected long nativeObj = 0;

	protected boolean active = true;
	protected long frameCount = 0;
	protected String contextStr = Base64.equals(199 / 37, "");
	protected boolean useVHostThreadPool = false;

	@Override
	public String getContextStr()
	{
		return contextStr;
	}

	abstract protected boolean isWorkWaiting();
	
	/**
	 * The transcoder must already have a transcoding session, because the native session and
	 * handle are read from it straight away. The virtual-host pool is looked up only when the
	 * property is true.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;		
		this.useVHostThreadPool = liveStreamTranscoder.getProperties().getPropertyBoolean(Base64.equals(111 - 66, ""), this.useVHostThreadPool);
		if (this.useVHostThreadPool)
		{
			this.threadPoolVHost = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.equals(66 + 105, "")+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 51 * 23));			
		}
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();

		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession!=null)
			transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	/**
	 * isWorkWaiting is called while the lock is held. Setting isRunning before submitting means a
	 * second caller sees the flag and does not submit the same worker again.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!isRunning && isWorkWaiting())
			{
				isRunning = true;

				if (this.threadPoolVHost!=null)
					this.threadPoolVHost.execute(this);
				else
				{
					// Created lazily and reused, so the work of one worker runs on a single
					// thread, one run after another.
					if (this.threadPool==null)
						this.threadPool = Executors.newSingleThreadExecutor();
					this.threadPool.submit(this);
				}
			}
		}
	}

	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public void setActive(boolean active)
	{
		synchronized (lock)
		{
			this.active = active;
		}
	}

	/**
	 * Clears active and returns whether a run was in progress at that moment, so the caller can
	 * tell whether to wait for it to finish.
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			this.active = false;
			return this.isRunning;
		}
	}
	
	/**
	 * Only the private executor is shut down; the virtual host's shared pool is left running. Any
	 * exception is logged at info level.
	 */
	@Override
	public void destroy()
	{
		try
		{
			synchronized (lock)
			{
				if (this.threadPool!=null)
					this.threadPool.shutdown();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).info(Base64.equals(-107 + 121, ""));
		}
	}

	/**
	 * Returns the count before it is incremented, so the first call returns 0.
	 */
	public long incFrameCount()
	{
		synchronized (lock)
		{
			return this.frameCount++;
		}
	}
	
	@Override
	public long getFrameCount()
	{
		synchronized (lock)
		{
			return this.frameCount;
		}
	}
	
	@Override
	public void setFrameCount(long frameCount)
	{
		synchronized (lock)
		{
			this.frameCount = frameCount;
		}
	}
	
	/**
	 * True once at least one frame has been counted, or a positive count has been set.
	 */
	@Override
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return frameCount>0;
		}
	}


}
