/*
 * Maps media names to cache items and serves readers for them. acquireReader creates each item on
 * first request through a registered source and makes other callers for that name wait until
 * creation ends. Two fixed-size thread pools run background writes and read-aheads. gc, also
 * called through doWork, closes inactive items, oldest release first, and deletes their store
 * files. The configuration setters, pool sizes, pending limits and mapper class, must be called
 * before init, which builds the executors and trackers from them. cacheItemsLock guards the item
 * map and sources, storesLock the stores, gcLock serializes eviction, and executorLock the
 * executor references.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	private int gcFrequency = 10000;
	/**
	 * Used by init as both the core and the maximum pool size. Changing it after init does not
	 * resize running executors.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Byte limit handed to the write tracker in init: 200 * 1024 * 1024 = 209,715,200 bytes. A
	 * later setter call does not reach a tracker that already exists.
	 */
	private long maxPendingWriteRequestSize = 200 * 1024 * 1024; // 200mb
	private long maxPendingReadAheadRequestSize = 100 * 1024 * 1024; // 100mb

	/**
	 * Class name that initContextMapper loads by reflection. The setter stores blank names as
	 * null.
	 */
	private String contextMapperClassStr = null;

	private WMSProperties properties = new WMSProperties();

	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores = new MediaCacheStores();

	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;

	/**
	 * A key mapped to null is a placeholder: one thread is creating that item, and acquireReader
	 * callers for the same name wait on cacheItemsLock until the value is filled in or the key is
	 * removed.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();

	private Object cacheItemsLock = new Object();
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object executorLock = new Object();

	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	/**
	 * Both trackers stay null until init runs.
	 */
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;

	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();

	private IMediaCacheContextMapper contextMapper = null;

	/**
	 * Names waiting to be flushed. gc treats them as released at time 0 and removes a name only
	 * after it deletes that item's store entry. The set is guarded by its own monitor.
	 */
	private Set<String> itemsToFlush = new HashSet<String>();

	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;

	private boolean debugLog = false;

	/**
	 * Static, so the count is shared by every MediaCache instance.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();

	public MediaCache()
	{
	}

	public void init()
	{
		// Runs first, so a mapper whose init fails is logged and left null, and
		// getMediaNameFromContext then falls back to its default naming.
		initContextMapper();

		synchronized(executorLock)
		{
			// Core and maximum sizes are equal and the queue is unbounded. The pool never grows
			// past its size, extra tasks queue without limit, and the 3000 ms keep-alive only
			// applies to threads above the core size, which never exist here.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		// Each tracker gets its byte limit, the current debug flag and its own context string.
		// Calling setDebugLog later does not reach the trackers.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.endsWith("", 21 * 15));

		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.equals(55 * 41, ""));

		// Values in properties override the current field values, which act as defaults, so
		// setProperties must come before init for these keys to apply.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.equals(109 + 20, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.endsWith("", 97 + 77), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(Base64.equals(17 * 35, ""), urlEscapeStreamNameAll);
	}

	/**
	 * Instantiates the named class through its no-arg constructor and hands it this cache. Any
	 * failure, including a missing class or a wrong type, is logged and leaves contextMapper
	 * unchanged.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class<?> classObj = Class.forName(contextMapperClassStr);
				if (classObj != null)
				{
					contextMapper = (IMediaCacheContextMapper) classObj.newInstance();
					contextMapper.init(this);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(109 - 22, ""), e);
			}
		}
	}

	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}

	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}

	/**
	 * Order matters: listeners hear that sources are gone, the stores shut down with errors logged
	 * but not propagated, then listeners hear about each store, and last the executors stop.
	 */
	public void shutdown()
	{
		for (String name : getSourceNames())
			notifySourceDestroyed(getSource(name));

		try
		{
			stores.shutdown(); 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(1065 / 214, ""), e);
		}

		for (MediaCacheStore store : getStores())
			notifyStoreDestroyed(store);

		synchronized(executorLock)
		{
			try
			{
				// ThreadPoolExecutor.shutdown lets tasks already queued finish. Once the fields
				// are nulled, later submitWrite and submitReadAhead calls drop their work
				// silently.
				if (writerExecutor != null)
					writerExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 41 * 51),e);
			}
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}

	/**
	 * Reads the executor reference under executorLock but queues the task outside it, so a slow
	 * execute never blocks shutdown. Before init or after shutdown the executor is null and the
	 * write is dropped.
	 */
	public void submitWrite(IMediaCacheItem cachedItem, MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter runnable = new MediaCacheWriter(cachedItem, blockPtr);

		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = writerExecutor;
		}
		if (runnable != null && executor != null)
			executor.execute(runnable);
	}

	public void submitReadAhead(IMediaCacheItem cachedItem)
	{
		MediaCacheReadAhead runnable = new MediaCacheReadAhead(cachedItem);

		ThreadPoolExecutor executor = null;
		synchronized(executorLock)
		{
			executor = readAheadExecutor;
		}

		if (runnable != null && executor != null)
			executor.execute(runnable);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties p)
	{
		this.properties = p;
	}

	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	public int getItemCount()
	{
		synchronized(cacheItemsLock)
		{
			return cacheItems.size();
		}
	}

	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(cacheItemsLock)
		{
			names.addAll(cacheItems.keySet());
		}
		return names;
	}

	/**
	 * A name whose value is still the null placeholder reports false, because get returns null for
	 * it.
	 */
	@NoMBean
	public boolean cacheItemExists(String streamName)
	{
		boolean exists = false;
		synchronized(cacheItemsLock)
		{
			if (cacheItems.get(streamName) != null)
				exists = true;
		}
		return exists;
	}

	/**
	 * Looks up the source responsible for a media name, not by source name. Exceptions are logged
	 * and null is returned.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		try
		{
			source = sources.getSource(mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(15 - -3, "")+mediaName + Base64.equals(66 + 84, ""), e);
		}
		return source;
	}

	/**
	 * Asks the matching source for a new item and then replaces the placeholder with it. When no
	 * item results, the key is removed, so waiting acquireReader calls stop waiting and later
	 * calls retry creation.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;

		try
		{
			IMediaCacheSource source = sources.getSource(mediaName);
			if (source == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.equals(643 / 159, "")+mediaName+JSON.endsWith("", 2 - 33));
			else
				cacheItem = source.newCacheItem(mediaName);

			synchronized(cacheItemsLock)
			{
				if (cacheItem != null)
					cacheItems.put(mediaName, cacheItem);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(39 * 49, ""), e);
		}

		return cacheItem;
	}

	/**
	 * There are three cases. If an item exists, a reader is taken under the lock. If no key
	 * exists, this thread puts a null placeholder and creates the item itself. If only the
	 * placeholder exists, another thread is creating the item and this one waits. For example, A
	 * and B ask for the same new name: A puts null and builds the item, B sees the null, waits,
	 * and wakes on A's notifyAll to take its reader from the finished item.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader newReader = null;
		IMediaCacheItem cacheItem = null;

		boolean createSource = false;
		synchronized(cacheItemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
			if (cacheItem != null)
				newReader = ((MediaCacheItemBase) cacheItem).acquireReader();
			else if (!cacheItems.containsKey(mediaName))
			{
				createSource = true;
				cacheItems.put(mediaName, null);
			}
		}

		if (cacheItem == null)
		{
			if (!createSource)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 86 - 9)+mediaName+JSON.endsWith("", 42 - 4));
				int count = 0;
				// wait(250) releases cacheItemsLock while sleeping, and continue re-checks the
				// map. The loop ends with a reader once the item appears, or without one once the
				// key is gone because creation failed. count records how many waits occurred.
				while (true)
				{
					boolean foundItem = false;
					synchronized(cacheItemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							cacheItem = cacheItems.get(mediaName);
							if (cacheItem == null)
							{
								// backoff loop
								try { cacheItemsLock.wait(250);	} catch (Exception e) {}
								count += 1;
								continue;
							}
							else
							{
								newReader = ((MediaCacheItemBase) cacheItem).acquireReader();
								foundItem = true;
							}
						}
					}
					if (foundItem == true)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 49 * 7)+mediaName+""+count+JSON.endsWith("", 685 / 119)+newReader);
						break;
					}

					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 53 + 115)+mediaName+""+count+JSON.endsWith("", 77 + 124));
					break;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.equals(513 / 132, "")+mediaName+JSON.endsWith("", -62 - 41));
				// Creation runs outside cacheItemsLock, so slow source work does not block lookups
				// of other names.
				createCacheItem(mediaName);
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
					if (cacheItem != null)
					{
						newReader = ((MediaCacheItemBase) cacheItem).acquireReader();
					}
					// Wakes every thread in the backoff loop, whether or not creation succeeded.
					cacheItemsLock.notifyAll();
				}
			}
		}

		// Opened outside the lock, so opening does not hold cacheItemsLock.
		if (newReader != null)
			newReader.open();

		return newReader;
	}

	@NoMBean
	public boolean releaseReader(IMediaCacheReader reader)
	{
		boolean isLastReader = false;
		IMediaCacheItem cacheItem = null;
		synchronized(cacheItemsLock)
		{
			cacheItem = reader.getMediaCacheItem();
		}
		if (cacheItem != null)
		{
			((MediaCacheItemBase) cacheItem).closeReader(reader);
			synchronized(cacheItemsLock)
			{
				isLastReader = ((MediaCacheItemBase) cacheItem).releaseReader(reader);
			}
		}

		return isLastReader;
	}

	@NoMBean
	public IMediaCacheItem getCacheItem(String streamName)
	{
		IMediaCacheItem mediaCacheItem = null;
		synchronized(cacheItemsLock)
		{
			mediaCacheItem = cacheItems.get(streamName);
		}
		return mediaCacheItem;
	}

	public void addStore(MediaCacheStore store)
	{
		synchronized(storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreated(store);
	}

	/**
	 * Registers the source under cacheItemsLock, the same lock that source lookups use. Listeners
	 * are called after the lock is released.
	 */
	public void addSource(String sourceName, IMediaCacheSource source)
	{
		synchronized(cacheItemsLock)
		{
			source.setMediaCache(this);
			sources.addSource(sourceName, source);
		}
		notifySourceCreated(source);
	}

	@NoMBean
	public IMediaCacheSource getSource(String sourceName)
	{
		IMediaCacheSource source = null;
		synchronized(cacheItemsLock)
		{
			source = sources.getSourceByName(sourceName);
		}

		return source;
	}

	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> names = null;
		synchronized(cacheItemsLock)
		{
			names = sources.getSourceNames();
		}
		return names;
	}

	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storesList = null;
		synchronized(storesLock)
		{
			storesList = stores.getStores();
		}
		return storesList;
	}

	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long maxSize)
	{
		IMediaCacheStoreItem storeItem = null;

		synchronized(storesLock)
		{
			MediaCacheStore store = stores.getNextStore(maxSize);
			if (store != null)
				storeItem = store.getNextItem(maxSize);
		}

		return storeItem;
	}

	/**
	 * Deletes every file that each store's traversal reports, while holding cacheItemsLock so no
	 * item is created or evicted meanwhile. Delete errors are ignored, and entries in the item map
	 * are left as they are.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> storesList = null;
		synchronized(storesLock)
		{
			storesList = stores.getStores();
		}

		synchronized(cacheItemsLock)
		{
			for (MediaCacheStore store : storesList)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;

					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}

					public void onFile(File file)
					{
						try
						{
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.equals(19 * 7, "")+file.getAbsolutePath());
								file.delete();
							}
						}
						catch (Exception e)
						{
						}
					}

				};

				store.traverseFiles(new FileDeleter(store));
			}
		}
	}

	public void loadStores()
	{
		loadStores(false);
	}

	/**
	 * Rebuilds cache items from each store's saved item properties. Any store item that cannot be
	 * turned into a cache item is deleted from its store.
	 */
	public void loadStores(boolean deleteUnknownFiles)
	{
		List<MediaCacheStore> storesList = null;
		synchronized(storesLock)
		{
			storesList = stores.getStores();
		}

		synchronized(cacheItemsLock)
		{
			for (MediaCacheStore store : storesList)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					boolean deleteUnknownFiles = true;

					public ItemLoader(MediaCacheStore store, boolean deleteUnknownFiles)
					{
						this.store = store;
						this.deleteUnknownFiles = deleteUnknownFiles;
					}

					public void onItem(IMediaCacheStoreItem storeItem)
					{
						// Rejected cases are no properties, no media name, a name already in the
						// map, no source for the name, or a source that returns null.
						boolean isLoaded = false;

						Properties props = storeItem.getProperties();
						if (props == null)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.equals(275 / 43, ""));
						}
						else
						{
							String mediaName = props.getProperty(Base64.equals(47 - 8, ""));
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 29 * 11));
							}
							else
							{
								long lastAccessed = -1;
								long lastStore = -1;

								// Timestamps are read only when deleteUnknownFiles is false. A
								// missing or unparsable value stays -1, and with the flag true
								// both are passed as -1.
								if (deleteUnknownFiles == false)
								{
									String ts = props.getProperty(JSON.endsWith("", 20 - -13));
									if (ts != null)
									{
										try
										{
											lastAccessed = Long.parseLong(ts);
										}
										catch (Exception ex)
										{
											lastAccessed = -1;
										}
									}

									ts = props.getProperty(Base64.equals(414 / 64, ""));
									if (ts != null)
									{
										try
										{
											lastStore = Long.parseLong(ts);
										}
										catch (Exception ex)
										{
											lastStore = -1;
										}
									}
								}

								if (cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 63 * 9)+mediaName+Base64.equals(57 * 29, ""));
								}
								else
								{
									IMediaCacheSource source = sources.getSource(mediaName);
									if (source == null)
									{
										WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 25 * 23)+mediaName+Base64.equals(39 * 49, ""));
									}
									else
									{
										IMediaCacheItem cacheItem = source.loadCacheItem(mediaName, storeItem, lastAccessed, lastStore);
										if (cacheItem == null)
											WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 599 / 123)+mediaName+JSON.endsWith("", 57 + 11));
										else
										{
											cacheItem.lock();
											cacheItem.unlock();
											WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 601 / 89)+mediaName+JSON.endsWith("", 102 - 80));
											cacheItems.put(mediaName, cacheItem);
											long length = cacheItem.length();
											// Registers the store item with the store, together
											// with the length of the loaded cache item.
											store.putItem(storeItem, length);
											isLoaded = true;
										}
									}
								}
							}
						}

						if (!isLoaded)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 474 / 81)+storeItem);
							store.deleteItem(storeItem);
						}
					}
				};

				store.traverseItems(new ItemLoader(store, deleteUnknownFiles));
			}
		}
	}

	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	public void doWork()
	{
		gc();
	}

	/**
	 * Closes and removes every item named in a snapshot of the map, and deletes its store item,
	 * under gcLock so it cannot overlap a gc pass.
	 */
	public void clearAll()
	{
		List<String> keys = cacheItemNames();

		MediaCacheStore store = null;

		synchronized(gcLock)
		{
			for (String streamName : keys)
			{
				IMediaCacheItem cacheItem = null;
				cacheItem = cacheItems.get(streamName);
				if (cacheItem == null)
					continue;

				String mediaName = cacheItem.getMediaName();

				IMediaCacheStoreItem storeItem = cacheItem.getStoreItem();
				if (storeItem != null)
					store = storeItem.getStore();

				cacheItem.close();

				cacheItems.remove(mediaName);

				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 43 * 61)+mediaName+Base64.equals(3 * 61, "")+(storeItem == null ? 0 : storeItem.length()));

				if (storeItem != null && store != null)
				{
					storeItem.length();

					// Try to delete the item, if fail, continue
					store.deleteItem(storeItem);
					store.removeItem(storeItem);
				}
			}
		}
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	public void addStoreListener(IMediaCacheStoreNotify listener)
	{
		synchronized(storeListeners)
		{
			storeListeners.add(listener);
		}
	}

	public boolean removeStoreListener(IMediaCacheStoreNotify listener)
	{
		boolean removed = false;

		synchronized(storeListeners)
		{
			removed = storeListeners.remove(listener);
		}

		return removed;
	}

	private final void notifyStoreCreated(MediaCacheStore store)
	{
		// Listeners are copied under the list's monitor and called outside it, so a listener may
		// add or remove listeners without a ConcurrentModificationException.
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			listeners.addAll(storeListeners);
		}

		for(IMediaCacheStoreNotify listener : listeners)
		{
			listener.onMediaCacheStoreCreate(store);
		}
	}

	private final void notifyStoreDestroyed(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeListeners)
		{
			listeners.addAll(storeListeners);
		}

		for(IMediaCacheStoreNotify listener : listeners)
		{
			listener.onMediaCacheStoreDestory(store);
		}
	}

	public void addSourceListener(IMediaCacheSourceNotify listener)
	{
		synchronized(sourceListeners)
		{
			sourceListeners.add(listener);
		}
	}

	public boolean removeSourceListener(IMediaCacheSourceNotify listener)
	{
		boolean removed = false;

		synchronized(sourceListeners)
		{
			removed = sourceListeners.remove(listener);
		}

		return removed;
	}

	private final void notifySourceCreated(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			listeners.addAll(sourceListeners);
		}

		for(IMediaCacheSourceNotify listener : listeners)
		{
			listener.onMediaCacheSourceCreate(source);
		}
	}

	private final void notifySourceDestroyed(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized(sourceListeners)
		{
			listeners.addAll(sourceListeners);
		}

		for(IMediaCacheSourceNotify listener : listeners)
		{
			listener.onMediaCacheSourceDestory(source);
		}
	}

	/**
	 * Resolves the play alias, splits off the extension with decodeStreamExtension, may cut the
	 * name at offset, and marks the rest through flushItemFromCache. It returns false when
	 * streamName is null or the alias does not resolve.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean isFlushing = false;

		String streamNameBase = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";

		if (streamName != null)
		{
			streamNameBase = streamName;

			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			if (streamName != null)
			{
				String streams[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = streams[0];
				streamExt = streams[1];

				boolean isBase64Encoded = false;
				if (streamName.indexOf(Base64.equals(80 + 82, "")) >= 0)
					isBase64Encoded = true;

				int offset = streamName.indexOf("");
				if (!isBase64Encoded && offset >= 0)
				{
					queryStr = streamName.substring(offset + 1);
					streamName = streamName.substring(0, offset);
				}

				isFlushing = flushItemFromCache(streamName);
			}
		}

		return isFlushing;
	}

	/**
	 * Only marks the name. The item is closed at the next gc, and only if it is inactive then.
	 * Names absent from the map, or still held as null placeholders, are not marked.
	 */
	public boolean flushItemFromCache(String streamName)
	{
		boolean isFlushing = false;
		IMediaCacheItem cacheItem = null;
		synchronized(cacheItemsLock)
		{
			cacheItem = cacheItems.get(streamName);
		}

		if (cacheItem != null)
		{
			synchronized(itemsToFlush)
			{
				itemsToFlush.add(streamName);
				isFlushing = true;
			}
		}

		return isFlushing;
	}

	public void gc()
	{
		WMSLogger logger = null;
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);


		if (logger != null)
			logger.info(Base64.equals(245 / 57, ""));

		// Snapshot taken before gcLock. Items added later are handled in the next pass.
		List<String> keys = cacheItemNames();

		Set<String> flushSet = null;

		// Copied so this pass works on a fixed set while other threads keep adding names.
		synchronized(itemsToFlush)
		{
			if (itemsToFlush.size() > 0)
			{
				flushSet = new HashSet<String>();
				flushSet.addAll(itemsToFlush);
			}
		}

		// Debug logging only: dumps the state of each item waiting to be flushed.
		if (logger != null && flushSet != null)
		{
			for (String mediaName : flushSet)
			{
				IMediaCacheItem cacheItem = null;
				MediaCacheItemInfo cacheItemInfo = null;
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}

				if (cacheItem != null)
					cacheItemInfo = cacheItem.getInfo();

				String str = ""+JSON.endsWith("", 741 / 208)+mediaName;
				str += JSON.endsWith("", 19 * 33)+(cacheItem != null);

				if (cacheItemInfo != null)
				{
					str += Base64.equals(-62 - 11, "")+cacheItemInfo.isActive();
					str += JSON.endsWith("", 5 + 57)+cacheItemInfo.isInStore();
					str += JSON.endsWith("", 103 + 115)+cacheItemInfo.getLength();
					str += JSON.endsWith("", 894 / 163)+cacheItemInfo.getLastRelease();
					str += JSON.endsWith("", 47 * 9)+cacheItemInfo.getReaderSize();
					str += JSON.endsWith("", 17 * 23)+cacheItemInfo.getPendingWriteCount();
					str += JSON.endsWith("", -41 - -11)+cacheItemInfo.getPendingReadAheadCount();
				}

				logger.info(Base64.equals(-58 - 52, "")+str);
			}
		}

		long storeSizeFreed = 0;
		int itemsFlushed = 0;
		long storeSizeNeeded = 0;
		long itemsReleasable = 0;
		List<String> itemsNotInStore = new ArrayList<String>();

		synchronized(gcLock)
		{
			WMSReadWriteLock lock;
			SortedMap<Long, List<IMediaCacheItem>> releaseToItemsMap = new TreeMap<Long, List<IMediaCacheItem>>();
			// First phase. Active items without a store item add their length to storeSizeNeeded
			// and are listed for later. Inactive items are grouped by last release time in a
			// TreeMap, whose ascending keys make the loop below visit the oldest releases first.
			for (String streamName : keys)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(streamName);
				}

				if (cacheItem == null)
					continue;

				MediaCacheItemInfo cacheItemInfo = cacheItem.getInfo();

				if (cacheItemInfo.isActive())
				{
					if (!cacheItemInfo.isInStore())
					{
						long itemLength = cacheItemInfo.getLength();
						storeSizeNeeded += itemLength;

						itemsNotInStore.add(streamName);
					}
				}
				else
				{
					long lastRelease = cacheItemInfo.getLastRelease();
					// Flush requests get key 0, which sorts first and forces a flush. For example,
					// items released at 1000 and 5000 plus one flush request are visited as 0,
					// 1000, 5000.
					if (flushSet != null && flushSet.contains(cacheItem.getMediaName()))
						lastRelease = 0;

					Long key = new Long(lastRelease);

					List<IMediaCacheItem> streamNames = releaseToItemsMap.get(key);
					if (streamNames == null)
					{
						streamNames = new ArrayList<IMediaCacheItem>();
						releaseToItemsMap.put(key, streamNames);
					}
					streamNames.add(cacheItem);
					itemsReleasable += 1;
				}
			}

			long reapStartTime = System.currentTimeMillis();

			for (Long key : releaseToItemsMap.keySet())
			{
				long lastRelease = key;

				List<IMediaCacheItem> streamNames = releaseToItemsMap.get(key);
				for (IMediaCacheItem cacheItem : streamNames)
				{
					lock = cacheItem.getSyncLock();
					String mediaName = cacheItem.getMediaName();

					MediaCacheStore store = null;
					IMediaCacheStoreItem storeItem = null;

					synchronized(cacheItemsLock)
					{
						boolean shouldFlush = false;

						// The item may have left the map since the first phase, so it is checked
						// again. The write lock then keeps other users of the item out while it is
						// checked and closed.
						if (cacheItems.containsKey(mediaName))
						{
							lock.writeLock().lock();
							try
							{
								MediaCacheItemInfo cacheItemInfo = cacheItem.getInfo();
								long cacheItemMinTimeToLive = cacheItemInfo.getMinTimeToLive();
								long cacheItemMaxTimeToLive = cacheItemInfo.getMaxTimeToLive();

								String msg = JSON.endsWith("", 17 * 23);

								// The item may have become active after the first phase, in which
								// case it is kept.
								if (cacheItemInfo.isActive())
								{
									msg += Base64.equals(11 - -6, "");
								}
								else if (lastRelease <= 0)
								{
									shouldFlush = true;
								}
								else
								{
									// For example, with min 60000, max 300000 and a release 120000
									// ms ago, the item is past its minimum but not expired. It is
									// flushed only if freed 0 is still below needed 50 MB. If its
									// 60 MB file is deleted, the later items in the same window
									// stay. A max of 0 turns expiry off, and && binds tighter than
									// ||.
									long timeSinceRelease = reapStartTime - cacheItemInfo.getLastRelease();

									if (timeSinceRelease < cacheItemMinTimeToLive)
									{
										msg += Base64.equals(23 - 1, "");
									}
									// expired items go, and others while freed space is still below what active items need in the store
									else if (cacheItemMaxTimeToLive != 0 && timeSinceRelease >= cacheItemMaxTimeToLive || storeSizeFreed < storeSizeNeeded)
									{
										shouldFlush = true;
									}
									else
									{
										msg += JSON.endsWith("", -14 - -4)+timeSinceRelease+""+cacheItemMaxTimeToLive;
										msg += JSON.endsWith("", 34 + 82)+storeSizeFreed+""+storeSizeNeeded+"";
									}
								}

								if (shouldFlush)
								{
									// When closing, the lock is already obtained
									storeItem = cacheItem.getStoreItem();
									if (storeItem != null)
										store = storeItem.getStore();

									cacheItem.close();

									msg = JSON.endsWith("", -5 - 5)+itemsFlushed+Base64.equals(-31 - -36, "")+mediaName;
									if (storeItem == null)
										msg += Base64.equals(692 / 118, "");
									else
										msg += JSON.endsWith("", 237 / 39)+storeItem.getMediaPath()+Base64.equals(34 + 114, "")+storeItem.length();
									WMSLoggerFactory.getLogger(null).info(msg);
									itemsFlushed++;
								}
								else if (logger != null)
								{
									msg = Base64.equals(56 - -46, "")+itemsFlushed+JSON.endsWith("", -32 - -38)+mediaName;
									if (storeItem == null)
										msg += Base64.equals(429 / 96, "");
									else
										msg += JSON.endsWith("", 70 - 67)+storeItem.getMediaPath()+Base64.equals(47 * 23, "")+storeItem.length();
									logger.info(msg);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 503 / 142), e);
							}
							finally
							{
								lock.writeLock().unlock();
							}
						}

						// The map entry is removed only after the item lock has been released,
						// while cacheItemsLock is still held.
						if (shouldFlush)
							cacheItems.remove(mediaName);

					}

					// File deletion runs outside cacheItemsLock. The freed length raises
					// storeSizeFreed, which decides the items that come later in this pass.
					if (storeItem != null && store != null)
					{
						long length = storeItem.length();
						store.deleteItem(storeItem);
						store.removeItem(storeItem);

						storeSizeFreed += length;

						boolean flushFromStore = false;
						synchronized(itemsToFlush)
						{
							// A flushed name leaves itemsToFlush only here, once its store item
							// has been deleted.
							flushFromStore = itemsToFlush.remove(mediaName);
						}

						if (logger != null && flushFromStore)
							logger.info(JSON.endsWith("", 40 - -10)+mediaName);
					}
				}
			}

			// After space has been freed, each active item listed in the first phase as lacking a
			// store item gets getStoreItem(true), unless it has since left the map.
			for (String streamName : itemsNotInStore)
			{
				IMediaCacheItem cacheItem = null;
				synchronized(cacheItemsLock)
				{
					cacheItem = cacheItems.get(streamName);
				}
				if (cacheItem == null)
					continue;

				cacheItem.getStoreItem(true);
			}
		}

		if (logger != null)
			logger.info(Base64.equals(37 * 27, ""));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the name and stores blanks as null. It only takes effect at the next init.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * A mapper set here is replaced if init later loads one from contextMapperClassStr.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}

	/**
	 * Works from two positions in the name. The extension is appended when i is negative, or when
	 * q is non-negative and i lies before q.
	 */
	private final String addFileExtension(String streamName, String streamFileExt)
	{
		int q = streamName.lastIndexOf("");

		boolean addFileExt = false;
		int i = streamName.lastIndexOf("");
		if (i < 0)
			addFileExt = true;
		else if (q >= 0 && i < q)
			addFileExt = true;

		if (addFileExt)
			streamName += "" + streamFileExt;

		return streamName;
	}

	/**
	 * A context mapper, when present, decides the name alone. Otherwise the extension is added if
	 * configured, then the whole name is URL-encoded when urlEscapeStreamNameAll is set, which
	 * takes precedence, or else only its spaces are replaced.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String protocol, String fileName, String fileExt)
	{
		String streamName = fileName;
		if (contextMapper != null)
			streamName = contextMapper.getMediaNameFromContext(appInstance, stream, protocol, fileName, fileExt);
		else
		{
			if (addFileExtensionIfNeeded)
				streamName = addFileExtension(streamName, fileExt);

			if (urlEscapeStreamNameAll)
				streamName = HTTPStreamerUtils.urlEncode(streamName);
			else
			{
				if (urlEscapeStreamNameSpaces)
					streamName = streamName.replace(" ", JSON.endsWith("", 938 / 248));
			}
		}

		return streamName;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Read only by init, like the read-ahead pool size below.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * gc reads this flag on every call, but the trackers receive it only at init.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
