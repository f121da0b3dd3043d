/*
 * Keeps, for each kind of event, a byte total and an event count in a pair of AtomicLongs. Each
 * inc method adds len to the bytes and then 1 to the count. For example, incHitStore(4096) called
 * twice gives getHitStoreBytes() 8192 and getHitStoreCount() 2, an average of 4096 bytes per hit.
 * The two adds are separate atomic steps, so a concurrent getter may see the new bytes before the
 * matching count. No method here resets the totals.
 */
package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Byte and request counts of a media cache (or one of its sources): reads served from the store, from pending
 * writes, from the source, and the misses and their causes. Registered as a JMX component by the admin monitors.
 */
public class MediaCachePerformanceCounter
{
	/**
	 * The counters are paired by name, bytes and count, and each pair changes only through its own
	 * inc method.
	 */
	private final AtomicLong hitStoreBytes = new AtomicLong();
	private final AtomicLong hitStoreCount = new AtomicLong();
	private final AtomicLong hitPendingWritesBytes = new AtomicLong();
	private final AtomicLong hitPendingWritesCount = new AtomicLong();
	private final AtomicLong missNotInCacheBytes = new AtomicLong();
	private final AtomicLong missNotInCacheCount = new AtomicLong();
	private final AtomicLong missStoreFullBytes = new AtomicLong();
	private final AtomicLong missStoreFullCount = new AtomicLong();
	private final AtomicLong missWriteFullBytes = new AtomicLong();
	private final AtomicLong missWriteFullCount = new AtomicLong();
	private final AtomicLong readCacheBytes = new AtomicLong();
	private final AtomicLong readCacheCount = new AtomicLong();
	private final AtomicLong readSourceBytes = new AtomicLong();
	private final AtomicLong readSourceCount = new AtomicLong();

	/**
	 * A negative len lowers the byte total, since no check is made; the count still rises by 1.
	 */
	public void incHitStore(long len)
	{
		hitStoreBytes.addAndGet(len);
		hitStoreCount.incrementAndGet();
	}

	public void incHitPendingWrites(long len)
	{
		hitPendingWritesBytes.addAndGet(len);
		hitPendingWritesCount.incrementAndGet();
	}

	public void incMissNotInCache(long len)
	{
		missNotInCacheBytes.addAndGet(len);
		missNotInCacheCount.incrementAndGet();
	}

	public void incMissStoreFull(long len)
	{
		missStoreFullBytes.addAndGet(len);
		missStoreFullCount.incrementAndGet();
	}

	public void incMissWriteFull(long len)
	{
		missWriteFullBytes.addAndGet(len);
		missWriteFullCount.incrementAndGet();
	}

	public void incReadCache(long len)
	{
		readCacheBytes.addAndGet(len);
		readCacheCount.incrementAndGet();
	}

	public void incReadSource(long len)
	{
		readSourceBytes.addAndGet(len);
		readSourceCount.incrementAndGet();
	}

	/**
	 * Each getter reads one counter on its own; reading several of them gives no consistent
	 * snapshot across the pairs.
	 */
	public long getHitStoreBytes() { return hitStoreBytes.get(); }
	public long getHitStoreCount() { return hitStoreCount.get(); }
	public long getHitPendingWritesBytes() { return hitPendingWritesBytes.get(); }
	public long getHitPendingWritesCount() { return hitPendingWritesCount.get(); }
	public long getMissNotInCacheBytes() { return missNotInCacheBytes.get(); }
	public long getMissNotInCacheCount() { return missNotInCacheCount.get(); }
	public long getMissStoreFullBytes() { return missStoreFullBytes.get(); }
	public long getMissStoreFullCount() { return missStoreFullCount.get(); }
	public long getMissWriteFullBytes() { return missWriteFullBytes.get(); }
	public long getMissWriteFullCount() { return missWriteFullCount.get(); }
	public long getReadCacheBytes() { return readCacheBytes.get(); }
	public long getReadCacheCount() { return readCacheCount.get(); }
	public long getReadSourceBytes() { return readSourceBytes.get(); }
	public long getReadSourceCount() { return readSourceCount.get(); }
}
