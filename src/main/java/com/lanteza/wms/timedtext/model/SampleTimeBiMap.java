package com.lanteza.wms.timedtext.model;

import java.util.SortedMap;
import java.util.TreeMap;

// two-way index between sample numbers and their times (ms)
public class SampleTimeBiMap<K, V>
{
	private TreeMap<Long, Long> sampleToTime = new TreeMap<Long, Long>();
	private TreeMap<Long, Long> timeToSample = new TreeMap<Long, Long>();

	/**
	 * Replacing a sample's time removes the old time key first, so neither map keeps a stale
	 * entry. A time reused by another sample maps back only to the newest one.
	 */
	public synchronized void put(long sample, long time)
	{
		Long oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		timeToSample.put(time, sample);
	}

	public synchronized Long getTime(long sample)
	{
		return sampleToTime.get(sample);
	}

	public synchronized Long getSample(long time)
	{
		return timeToSample.get(time);
	}

	// time to sample entries with a time at or before timecode
	public synchronized SortedMap<Long, Long> headMapByTime(long timecode)
	{
		// This is a copy, so callers can iterate it without holding this object's lock.
		return new TreeMap<Long, Long>(timeToSample.headMap(timecode, true));
	}

	public synchronized Long lastTime()
	{
		return timeToSample.isEmpty() ? null : timeToSample.lastKey();
	}
}
