/*
 * One origin of a media cache: it decides by media path whether it handles a name, and it creates
 * or reloads cache items. It also supplies a block size, read-ahead settings, a reader class and
 * counters. MediaCacheSources picks the first configured source whose canHandle returns true.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaCacheSource
{
	boolean canHandle(String mediaPath);
	int getDefaultBlockSize();
	MediaCache getMediaCache();
	String getName();
	MediaCachePerformanceCounter getPerformanceCount();
	WMSProperties getProperties();
	int getReadAheadThreshold();
	String getReaderClass();
	String getSourcePath();
	boolean isReadAhead();
	IMediaCacheItem loadCacheItem(String mediaPath, IMediaCacheStoreItem mediaCacheStoreItem, long length, long lastModified);
	IMediaCacheItem newCacheItem(String mediaPath);
	void setMediaCache(MediaCache mediaCache);
}
