/*
 * Holds the configuration of one cache source: block size, time-to-live bounds, read-ahead
 * settings, names and class names, plus a per-source performance counter. It builds cache items
 * from the class named by baseClass. loadCacheItem instantiates that class reflectively, attaches
 * this source, applies a known length and modification time, runs init, and copies the TTL bounds
 * only when init succeeds. Any failure returns null. Subclasses decide which paths they accept
 * through canHandle.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
	/**
	 * 256 * 1024 = 262144 bytes per block unless configured otherwise.
	 */
	private int defaultBlockSize = 256 * 1024; 
	/**
	 * Time-to-live bounds are in milliseconds: 20 minutes maximum and 1 minute minimum by default.
	 */
	private long maxTimeToLive = 20 * 60000;
	private long minTimeToLive = 1 * 60000;
	private boolean readAhead = true;
	/**
	 * The cached reader passes this value to the item's isReadAheadTrigger together with the read
	 * position.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String readerClass = null;
	private String sourcePath = null;
	
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;
	
	/**
	 * The cached reader updates this counter alongside the cache-wide one for every read.
	 */
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	public abstract boolean canHandle(String filePath);

	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String cls)
	{
		baseClass = cls;
	}

	public String getSourcePath()
	{
		return sourcePath;
	}

	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}
	
	public int getDefaultBlockSize()
	{
		return defaultBlockSize;
	}

	public void setDefaultBlockSize(int defaultBlockSize)
	{
		this.defaultBlockSize = defaultBlockSize;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getReaderClass()
	{
		return readerClass;
	}
	
	public void setReaderClass(String cls)
	{
		readerClass = cls;
	}

	public MediaCache getMediaCache()
	{
		return mediaCache;
	}
	
	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}
	
	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}
	
	public void setMinTimeToLive(long minTTL)
	{
		this.minTimeToLive = minTTL;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}
	
	public void setMaxTimeToLive(long maxTTL)
	{
		this.maxTimeToLive = maxTTL;
	}

	
	/**
	 * Passing -1 for length and lastModified marks both as unknown, so the item keeps its own
	 * values.
	 */
	public IMediaCacheItem loadCacheItem(String mediaPath, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		return loadCacheItem(mediaPath, mediaCacheStoreItem, -1, -1);
	}
	
	public IMediaCacheItem loadCacheItem(String mediaPath, IMediaCacheStoreItem mediaCacheStoreItem, long length, long lastModified)
	{
		IMediaCacheItem mediaCacheItem = null;

		String baseClass = getBaseClass();
		try
		{
			// Class.forName and newInstance throw on a missing class or a failed construction,
			// which the catch below logs before returning null.
			Class cls = Class.forName(baseClass);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(26, "")+baseClass);
			}
			else
			{
				mediaCacheItem = (IMediaCacheItem)cls.newInstance();
				if (mediaCacheItem == null)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 385/73)+baseClass);
				}
				else
				{
					mediaCacheItem.setMediaCacheSource(this);
					// A length of zero is applied, but a modification time must be positive to be
					// applied.
					if (length >= 0)
						mediaCacheItem.setLength(length);
					if (lastModified > 0)
						mediaCacheItem.setLastModified(lastModified);
					// If init returns false the item is discarded, and the TTL bounds are set only
					// on an item that initialised.
					if (!mediaCacheItem.init(mediaPath, mediaCacheStoreItem))
						mediaCacheItem = null;
					if (mediaCacheItem != null)
					{
						mediaCacheItem.setMaxTimeToLive(getMaxTimeToLive());
						mediaCacheItem.setMinTimeToLive(getMinTimeToLive());
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 70)+baseClass+JSON.endsWith("", 29*37), ex);
		}
		return mediaCacheItem;
	}
	
	/**
	 * Creates an item with no store entry and with unknown length and modification time.
	 */
	public IMediaCacheItem newCacheItem(String mediaPath)
	{
		return loadCacheItem(mediaPath, (IMediaCacheStoreItem)null);
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}
	
	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}
	
	public boolean isPassThru()
	{
		return passThru;
	}
	
	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
	
}
