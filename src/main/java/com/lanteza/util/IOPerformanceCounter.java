package com.lanteza.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte and message counters of a connection, stream, application or server (in, out, lost,
 * file in/out), with per-second rates measured between successive rate reads (at least one
 * second apart).
 */
public class IOPerformanceCounter
{
	/**
	 * Indexes into counters, rateValues and rates; COUNTER_COUNT must stay one past the last
	 * index.
	 */
	private static final int MESSAGES_IN_BYTES = 0;
	private static final int MESSAGES_IN_COUNT = 1;
	private static final int MESSAGES_OUT_BYTES = 2;
	private static final int MESSAGES_OUT_COUNT = 3;
	private static final int MESSAGES_LOSS_BYTES = 4;
	private static final int MESSAGES_LOSS_COUNT = 5;
	private static final int FILE_IN_BYTES = 6;
	private static final int FILE_OUT_BYTES = 7;
	private static final int COUNTER_COUNT = 8;

	/**
	 * Minimum milliseconds between rate recomputations; reads in between return the last computed
	 * rates.
	 */
	private static final long RATE_INTERVAL = 1000;

	private final AtomicLong[] counters = new AtomicLong[COUNTER_COUNT];

	private final Object rateLock = new Object();
	private long rateTime = 0;
	private final long[] rateValues = new long[COUNTER_COUNT];
	private final double[] rates = new double[COUNTER_COUNT];

	public IOPerformanceCounter()
	{
		for (int i = 0; i < COUNTER_COUNT; i++)
			counters[i] = new AtomicLong(0);
	}

	/** adds to this counter what newPerf gained since lastPerf (all of newPerf if lastPerf is null) */
	public void addDifference(IOPerformanceCounter newPerf, IOPerformanceCounter lastPerf)
	{
		if (newPerf == null)
			return;
		// The arguments are snapshots, and subtracting lastPerf stops repeated calls from counting
		// the same bytes twice. For example, newPerf 500 and lastPerf 300 add 200.
		for (int i = 0; i < COUNTER_COUNT; i++)
		{
			long diff = newPerf.counters[i].get() - (lastPerf == null ? 0 : lastPerf.counters[i].get());
			counters[i].addAndGet(diff);
		}
	}

	/** a copy of the counters */
	public IOPerformanceCounter clone()
	{
		IOPerformanceCounter ret = new IOPerformanceCounter();
		for (int i = 0; i < COUNTER_COUNT; i++)
			ret.counters[i].set(counters[i].get());
		return ret;
	}

	private double getRate(int counter)
	{
		synchronized (rateLock)
		{
			long now = System.currentTimeMillis();
			// The first read only records a baseline, so every rate stays 0 until a read at least
			// a second later.
			if (rateTime == 0)
			{
				rateTime = now;
				for (int i = 0; i < COUNTER_COUNT; i++)
					rateValues[i] = counters[i].get();
			}
			else if (now - rateTime >= RATE_INTERVAL)
			{
				long elapsed = now - rateTime;
				for (int i = 0; i < COUNTER_COUNT; i++)
				{
					long value = counters[i].get();
					// This is the rate per second over the actual elapsed time: 3000 more bytes
					// over 1500 ms gives 2000.0.
					rates[i] = ((double)(value - rateValues[i]) * 1000.0) / (double)elapsed;
					rateValues[i] = value;
				}
				rateTime = now;
			}
			// All counters are refreshed together, so reading one rate also restarts the window
			// for the others.
			return rates[counter];
		}
	}

	public double getFileOutBytesRate()
	{
		return getRate(FILE_OUT_BYTES);
	}

	public long getMessagesInBytes()
	{
		return counters[MESSAGES_IN_BYTES].get();
	}

	public double getMessagesInBytesRate()
	{
		return getRate(MESSAGES_IN_BYTES);
	}

	public long getMessagesInCount()
	{
		return counters[MESSAGES_IN_COUNT].get();
	}

	public long getMessagesInCountRate()
	{
		// Rounded to whole messages per second.
		return Math.round(getRate(MESSAGES_IN_COUNT));
	}

	public long getMessagesOutBytes()
	{
		return counters[MESSAGES_OUT_BYTES].get();
	}

	public double getMessagesOutBytesRate()
	{
		return getRate(MESSAGES_OUT_BYTES);
	}

	public long getMessagesOutCount()
	{
		return counters[MESSAGES_OUT_COUNT].get();
	}

	public long getMessagesOutCountRate()
	{
		return Math.round(getRate(MESSAGES_OUT_COUNT));
	}

	public long incrementFileIn(long bytes)
	{
		return counters[FILE_IN_BYTES].addAndGet(bytes);
	}

	public long incrementFileOut(long bytes)
	{
		return counters[FILE_OUT_BYTES].addAndGet(bytes);
	}

	/** one message of the given size in; returns the bytes in so far */
	public long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	/** count messages of bytes in total; returns the bytes in so far */
	public long incrementMessagesIn(long bytes, long count)
	{
		// Count and bytes are separate atomics, so a concurrent reader can see one updated before
		// the other.
		counters[MESSAGES_IN_COUNT].addAndGet(count);
		return counters[MESSAGES_IN_BYTES].addAndGet(bytes);
	}

	/** count lost messages of bytes in total; returns the bytes lost so far */
	public long incrementMessagesLoss(long bytes, long count)
	{
		counters[MESSAGES_LOSS_COUNT].addAndGet(count);
		return counters[MESSAGES_LOSS_BYTES].addAndGet(bytes);
	}

	/** one message of the given size out; returns the bytes out so far */
	public long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	/** count messages of bytes in total out; returns the bytes out so far */
	public long incrementMessagesOut(long bytes, long count)
	{
		counters[MESSAGES_OUT_COUNT].addAndGet(count);
		return counters[MESSAGES_OUT_BYTES].addAndGet(bytes);
	}
}
