/*
 * The run loop refills bucketSize under lock, getByteAllocation draws from it, and getThroughput
 * measures what was drawn; start begins filling and quit ends it.
 */
package com.lanteza.util;

/**
 * A token bucket throttler: a daemon thread adds rate bytes a second to the bucket, in steps of
 * fillFrequency milliseconds, up to maxBucketSize; writers take tokens with getByteAllocation.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;
	private volatile boolean running = true;

	private final Object lock = new Object();
	private long throughputTime = 0;
	private long throughputBytes = 0;
	private long allocatedBytes = 0;
	private double throughput = 0;

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	public long getByteAllocation(int bytesToWrite)
	{
		synchronized (lock)
		{
			// Grants at most what the bucket holds: with 500 tokens, a request for 1200 gets 500
			// and empties it; a negative request gets 0.
			long allocation = Math.min((long)bytesToWrite, bucketSize);
			if (allocation < 0)
				allocation = 0;
			bucketSize -= allocation;
			allocatedBytes += allocation;
			return allocation;
		}
	}

	public long getMaxBucketSize()
	{
		return maxBucketSize;
	}

	public long getRate()
	{
		return rate;
	}

	/** bytes handed out per second, measured over the last second or more */
	public double getThroughput()
	{
		synchronized (lock)
		{
			long now = System.currentTimeMillis();
			// The first call only records a baseline, and calls less than a second apart return
			// the last figure; 300000 bytes over 1500 ms gives 200000.0.
			if (throughputTime == 0)
			{
				throughputTime = now;
				throughputBytes = allocatedBytes;
			}
			else if (now - throughputTime >= 1000)
			{
				throughput = ((double)(allocatedBytes - throughputBytes) * 1000.0) / (double)(now - throughputTime);
				throughputTime = now;
				throughputBytes = allocatedBytes;
			}
			return throughput;
		}
	}

	public void quit()
	{
		running = false;
		// interrupt wakes the sleeping run loop, whose catch sees running false and leaves at
		// once.
		interrupt();
	}

	public void setFillFrequency(int fillFrequency)
	{
		if (fillFrequency > 0)
			this.fillFrequency = fillFrequency;
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		this.maxBucketSize = maxBucketSize;
	}

	public void setRate(long rate)
	{
		this.rate = rate;
	}

	public void run()
	{
		long lastFill = System.currentTimeMillis();
		while (running)
		{
			try
			{
				Thread.sleep(fillFrequency);
			}
			catch (InterruptedException e)
			{
				if (!running)
					break;
			}

			long now = System.currentTimeMillis();
			// Tokens come from the time since the last fill, so rate 1000 over 100 ms gives 100.
			// When this rounds down to 0, lastFill is kept, so time builds up until at least one
			// token is due.
			long tokens = (rate * (now - lastFill)) / 1000;
			if (tokens <= 0)
				continue;
			lastFill = now;

			synchronized (lock)
			{
				// With no max set, the cap is one second's worth of rate, and at least 1.
				long max = maxBucketSize > 0 ? maxBucketSize : Math.max(rate, 1);
				bucketSize = Math.min(max, bucketSize + tokens);
			}
		}
	}
}
