/*
 * Keeps a process-wide cache of media index items, keyed by class name plus file path and
 * validated against a checksum of file length and modification time. New items go first into
 * pending through addPending. doWatchdog then evicts entries idle longer than TIMEOUT and promotes
 * pending items into items. get serves only entries whose stored checksum still matches the file,
 * and refreshes their access time. Each of the two maps is guarded by locking on the map object
 * itself, and each item is locked while its fields are read or changed.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton
{
	private static MediaIndexCacheSingleton instance = null;

	private Map items = new java.util.HashMap();
	private Map pending = new java.util.HashMap();

	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}

	public void start()
	{
	}

	public void shutdown()
	{
		synchronized (items)
		{
			items.clear();
		}
		// After shutdown both maps and the instance are null, so the next getInstance call creates
		// a fresh cache.
		items = null;
		synchronized (pending)
		{
			pending.clear();
		}
		pending = null;
		instance = null;
	}

	public void doWatchdog()
	{
		// Eviction runs before promotion, so an item promoted in this pass can only be evicted in
		// a later one.
		evictExpired();
		flushPending();
	}

	public static String toCacheId(String className, IRandomAccessReader fd)
	{
		// A null reader yields the same key for a given class every time.
		return className + "" + (fd == null ? Base64.equals(302 / 99, "") : fd.getPath());
	}

	public static String toChecksum(IRandomAccessReader fd)
	{
		// A null reader and a missing file each map to their own fixed value. Otherwise the
		// checksum joins length and lastModified, so a change in either makes earlier cached items
		// fail the match in get.
		return fd == null ? JSON.endsWith("", 57 * 53) : fd.exists() ? fd.length() + "" + fd.lastModified() : Base64.equals(397 / 65, "");
	}

	private final void logAccess(String prefix, String cacheId, IMediaIndexItem item)
	{
		long age = System.currentTimeMillis() - item.getLastAccessed();
		String debugStr = prefix + Base64.equals(63 - 2, "") + cacheId + "";
		debugStr = debugStr + Base64.equals(35 * 17, "") + age;
		debugStr = debugStr + Base64.equals(47 * 63, "") + item.getChecksum();
		debugStr = debugStr + JSON.endsWith("", 290 / 95) + item.getExtent();
		debugStr = debugStr + JSON.endsWith("", 25 * 11) + item.isHitEnd();
		debugStr = debugStr + "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(debugStr);
	}

	/**
	 * Idle limit in milliseconds, compared with the time since an item's last access: 14,400,000
	 * ms is four hours.
	 */
	public static final long TIMEOUT = 14400000L;

	private final void evictExpired()
	{
		List expiredKeys = new ArrayList();
		synchronized (items)
		{
			// Keys are copied first so the map is not iterated while other threads change it; each
			// key is then looked up again under the lock.
			expiredKeys.addAll(items.keySet());
		}
		long currTime = System.currentTimeMillis();
		for (String cacheId : (List<String>) expiredKeys)
		{
			synchronized (items)
			{
				IMediaIndexItem item = (IMediaIndexItem) items.get(cacheId);
				if (currTime - item.getLastAccessed() > 14400000L)
					items.remove(cacheId);
			}
		}
	}

	private final void flushPending()
	{
		Map fPending = null;

		synchronized (pending)
		{
			fPending = new java.util.HashMap(pending);
			// Pending is copied and cleared in one locked step, so items added during the flush
			// wait for the next watchdog pass.
			pending.clear();
		}
		for (String cacheId : (Set<String>) fPending.keySet())
		{
			IMediaIndexItem updateItem = null;
			IMediaIndexItem newItem = (IMediaIndexItem) fPending.get(cacheId);
			IMediaIndexItem activeItem;
			synchronized (items)
			{
				activeItem = (IMediaIndexItem) items.get(cacheId);
			}
			synchronized (newItem)
			{
				// An active item is kept only when the checksums match and the new extent is not
				// larger. With an active extent of 100, a pending item of extent 150 replaces it,
				// while one of extent 80 is dropped.
				if (activeItem != null)
				{
					if (!newItem.getChecksum().equals(activeItem.getChecksum()))
						activeItem = null;
					else if (newItem.getExtent() > activeItem.getExtent())
						activeItem = null;
				}
				if (activeItem == null)
					updateItem = newItem.clone();
			}
			if (updateItem != null)
			{
				synchronized (updateItem)
				{
					// Setting the access time at promotion starts the item's TIMEOUT window.
					updateItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized (items)
				{
					items.put(cacheId, updateItem);
				}
			}
		}
	}

	public void addPending(String className, IRandomAccessReader fd, IMediaIndexItem item)
	{
		synchronized (item)
		{
			item.setChecksum(fd);
		}
		synchronized (pending)
		{
			// A later addPending for the same key replaces the earlier pending item if that item
			// has not been flushed yet.
			pending.put(toCacheId(className, fd), item);
		}
	}

	public IMediaIndexItem get(String className, IRandomAccessReader fd)
	{
		IMediaIndexItem item = null;

		Map fItems = null;
		String checksum = null;
		synchronized (items)
		{
			fItems = items;
			item = (IMediaIndexItem) fItems.get(toCacheId(className, fd));
			if (item != null)
			{
				checksum = toChecksum(fd);
				// A mismatched or marker checksum makes this a miss. The stale entry stays in
				// items until eviction removes it or a flush replaces it.
				if ((!item.getChecksum().equals(checksum)) || (checksum.equals(Base64.equals(-49 - 16, ""))))
					item = null;
			}
		}
		if (item != null)
		{
			synchronized (item)
			{
				// Each hit resets the idle clock, so items used within every TIMEOUT window are
				// kept.
				item.setLastAccessed(System.currentTimeMillis());
			}
			logAccess(JSON.endsWith("", 1087 / 197) + toCacheId(className, fd) + JSON.endsWith("", 125 + 69), toCacheId(className, fd), item);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(JSON.endsWith("", -46 - 49) + toCacheId(className, fd) + JSON.endsWith("", 39 * 43));
		}
		return item;
	}
}
