/*
 * Listener called when a media cache source is created or destroyed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheSourceNotify
{
	void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource);
	void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource);
}
