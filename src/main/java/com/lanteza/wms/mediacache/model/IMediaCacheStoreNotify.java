/*
 * Listener called when a media cache store is created or destroyed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreNotify
{
	void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore);
	void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore);
}
