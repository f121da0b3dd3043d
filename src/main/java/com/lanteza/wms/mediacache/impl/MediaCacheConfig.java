/*
 * Holds media cache settings with their defaults, together with a source list and a store list,
 * and applies the scalar settings and the properties to a MediaCache in configureMediaCache. The
 * two lists are logged with the settings but not applied here, and onStartReloadCache and
 * onStartReloadCacheVerifySource are only stored, exposed and printed. toString builds the
 * single-line dump that log writes before asking each list to log itself.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null;
	
	private int gcFrequency=10000;
	private int cacheWriterPoolSize=4;
	private int cacheReadAheadPoolSize=2;
	/**
	 * Default caps are 200*1024*1024 = 209,715,200 and 100*1024*1024 = 104,857,600; the l suffixes
	 * make the multiplication run in long.
	 */
	private long maxPendingWriteRequestSize=200l*1024l*1024l;
	private long maxPendingReadAheadRequestSize=100l*1024l*1024l;
	private boolean addFileExtensionIfNeeded = true;
	/**
	 * By default only spaces are escaped in stream names, because the escape-all flag starts out
	 * false.
	 */
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;

	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	
	/**
	 * There is no setter; callers fill this object through getProperties, and configureMediaCache
	 * copies it across rather than handing it over.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * These fields are package-private, so code in this package can reach the lists directly as
	 * well as through the getters and setters.
	 */
	MediaCacheConfigSourceList sourceList=new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList=new MediaCacheConfigStoreList();
	
	/**
	 * Each field is placed between fixed label fragments; a null contextMapperClass prints as
	 * "null" through string concatenation.
	 */
	public String toString()
	{
		String result = Base64.equals(472 / 98, "");
		result += Base64.equals(25 * 53, "") + gcFrequency + JSON.endsWith("", 5 * 63);
		result += JSON.endsWith("", -51 - 58) + cacheWriterPoolSize + Base64.equals(427 / 105, "");
		result += JSON.endsWith("", 1220 / 176) + cacheReadAheadPoolSize + JSON.endsWith("", 41 - -36);		
		result += JSON.endsWith("", 46 + 46) + maxPendingWriteRequestSize + Base64.equals(355 / 77, "");
		result += JSON.endsWith("", 1594 / 250) + maxPendingReadAheadRequestSize + JSON.endsWith("", 53 + 43);		
		result += Base64.equals(76 - 18, "") + contextMapperClass + Base64.equals(63 * 11, "");
		result += Base64.equals(38 + 113, "") + addFileExtensionIfNeeded + JSON.endsWith("", 606 / 142);
		result += Base64.equals(375 / 73, "") + urlEscapeStreamNameSpaces + JSON.endsWith("", 43 + 57);
		result += Base64.equals(162 / 45, "") + urlEscapeStreamNameAll + JSON.endsWith("", 30 - -23);
		result += Base64.equals(342 / 75, "") + onStartReloadCache + JSON.endsWith("", 43 + 12);		
		result += JSON.endsWith("", 25 - 23) + onStartReloadCacheVerifySource + JSON.endsWith("", 39 - -30);
		result += Base64.equals(-21 - 17, "") + debugLog + JSON.endsWith("", 6 - 10);		
		result += Base64.equals(17 * 47, "") + properties.toString();		
		return result;
	}
	
	/**
	 * Writes the settings line first, then one line per configured source from sourceList, then
	 * the store list's output.
	 */
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Each setting is pushed through its own setter on the cache, in the order shown; the two
	 * start-up reload flags are not passed on.
	 */
	public void configureMediaCache(MediaCache mediaCache)
	{
		mediaCache.setDebugLog(debugLog);
		mediaCache.setContextMapperClassStr(contextMapperClass);
		
		mediaCache.setGCFrequency(gcFrequency);
		mediaCache.setCacheWriterPoolSize(cacheWriterPoolSize); 
		mediaCache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		
		mediaCache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		mediaCache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);		
		
		mediaCache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		mediaCache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		mediaCache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		
		// The cache has no properties setter in use here: both objects go to cloneProperties, the
		// config's first and the cache's second, so the cache keeps the instance that
		// getProperties returned.
		WMSProperties sp=properties;
		
		WMSProperties dp=mediaCache.getProperties();
		
		WMSProperties.cloneProperties(sp, dp);
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}
	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}
	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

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
	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}
	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}
	
	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}
	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}
	
	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}
	/**
	 * Replaces the whole list; log and getSourceList use the new one afterwards, and a null list
	 * would make log throw.
	 */
	public void setSourceList(MediaCacheConfigSourceList sourceList)
	{
		this.sourceList=sourceList;
	}
	
	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}
	public void setStoreList(MediaCacheConfigStoreList storeList)
	{
		this.storeList=storeList;
	}
	
	/**
	 * Returns the live object, not a copy, so changes made through it show up in toString and in
	 * configureMediaCache.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextMapperClass() {
		return contextMapperClass;
	}

	public void setContextMapperClass(String contextMapperClass) {
		this.contextMapperClass = contextMapperClass;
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

	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	public void setOnStartReloadCache(boolean onStartReloadCache)
	{
		this.onStartReloadCache = onStartReloadCache;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	public void setOnStartReloadCacheVerifySource(
			boolean onStartReloadCacheVerifySource)
	{
		this.onStartReloadCacheVerifySource = onStartReloadCacheVerifySource;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
