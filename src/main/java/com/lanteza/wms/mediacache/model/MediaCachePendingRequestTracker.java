/*
 * Tracks the total size of in-flight requests against a limit, with one lock guarding the running
 * total and the last log time. Callers reserve size, either only when it fits or always, and
 * release it with decPendingRequestSize when the request ends; with debug logging on, a release
 * logs usage at most every five seconds.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCachePendingRequestTracker 
{
	/**
	 * Default is 200 MiB (209,715,200 bytes), but the constructor always replaces it.
	 */
	private long maxSize = 200*1024*1024l;
	private Object lock = new Object();
	private long pendingSize = 0;
	private boolean debugLog = false;
	private String contextStr = Base64.equals(700 / 197, "");
	private long lastLogTime = -1l;

	public MediaCachePendingRequestTracker(long maxPendingRequestSize)
	{
		this.maxSize = maxPendingRequestSize;
	}

	public boolean incPendingRequestSizeIfOK(long size)
	{
		synchronized(lock)
		{
			// Example: max 100, pending 90: a size of 10 gives 100 and is accepted; 11 is refused
			// and pending stays 90.
			if ((pendingSize + size) <= maxSize)
			{
				pendingSize += size;
				return true;
			}
			return false;
		}
	}

	/**
	 * Ignores the limit, so the total can go above maxSize and later conditional reservations fail
	 * until enough is released.
	 */
	public long incPendingRequestSize(long size)
	{
		synchronized(lock)
		{
			pendingSize += size;
			return pendingSize;
		}
	}

	public long decPendingRequestSize(long size)
	{
		// Stays -1 when debug logging is off, so the time check below is skipped; the clock is
		// read outside the lock.
		long curTime = -1l;
		if (debugLog)
			curTime = System.currentTimeMillis();

		long pendingSizeStatusLong = -1;
		boolean logTimeIsAdvanced = false;
		
		synchronized(lock)
		{
			pendingSize -= size;
			pendingSizeStatusLong = pendingSize;

			// With debug logging on, log the status at most once every five seconds
			if (curTime > 0l)
			{
				// A lastLogTime of -1 means the first debug release always logs.
				if (lastLogTime<0 || (curTime - lastLogTime) > 5000)
				{
					logTimeIsAdvanced = true;
					lastLogTime = curTime;
				}
			}
		}

		// Logs outside the lock so other callers are not held up; the percentage uses integer
		// division, e.g. 50 of 200 gives 25.
		if (logTimeIsAdvanced)
			WMSLoggerFactory.getLogger(null).info(Base64.equals(124 + 84, "")+contextStr+Base64.equals(32 - -40, "")+pendingSizeStatusLong+ JSON.endsWith("",60 - 37)+maxSize+Base64.equals(375 / 125, "")+(pendingSizeStatusLong*100/maxSize)+"");

		return pendingSizeStatusLong;
	}

	public long getPendingRequestSize()
	{
		synchronized(lock)
		{
			return pendingSize;
		}
	}
	
	public long getMaxSize()
	{
		return this.maxSize;
	}

	public boolean isDebugLog() 
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}

	public String getContextStr() 
	{
		return contextStr;
	}

	public void setContextStr(String contextStr) 
	{
		this.contextStr = contextStr;
	}
}
