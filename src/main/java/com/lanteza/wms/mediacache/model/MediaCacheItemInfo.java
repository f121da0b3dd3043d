/*
 * Plain mutable holder of an item's status values: whether it is active and in the store, its
 * length, its last release time, its time-to-live bounds, its pending read-ahead and write counts,
 * and its reader count. Each getter and setter only reads or writes one field. Nothing is
 * synchronized, so values filled in by one thread carry no visibility guarantee to another.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A snapshot of a media cache item's state, taken by MediaCacheItemBase.getInfo() for the cache's GC and reporting.
 */
public class MediaCacheItemInfo
{
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	/**
	 * Starts at 0 until set, so a 0 cannot be told apart from a value that was never filled in.
	 */
	private long lastRelease = 0;
	private long maxTimeToLive = 0;
	private long minTimeToLive = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * A long, matching IMediaCacheItem.getPendingWriteCount(); the read-ahead count is an int.
	 */
	private long pendingWriteCount = 0;
	private int readerSize = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}
}
