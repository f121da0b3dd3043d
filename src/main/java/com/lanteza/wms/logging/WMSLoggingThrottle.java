/*
 * Fixed-window limiter for logging. The window opens at the first doLog call, and a new one opens
 * once interval milliseconds have passed since its start. The instance is synchronized, so one
 * throttle can be shared by threads.
 */
package com.lanteza.wms.logging;

public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 10000;
	public static final int DEFAULT_BURST = 5;

	private long interval = DEFAULT_INTERVAL;
	private int burst = DEFAULT_BURST;
	private long windowStart = -1;
	private int count = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval, int burst)
	{
		this.interval = interval;
		this.burst = burst;
	}

	// allow at most burst log lines per interval (milliseconds)
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// With the defaults, the first five calls in a window return true and the sixth returns
		// false. A call 10000 ms or more after the window began resets the count and returns true.
		if (windowStart < 0 || (now - windowStart) >= interval)
		{
			windowStart = now;
			count = 0;
		}
		count++;
		return count <= burst;
	}
}
