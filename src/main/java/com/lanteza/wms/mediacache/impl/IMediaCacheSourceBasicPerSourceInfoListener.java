/*
 * Receives a callback when a per-source info entry is added or removed.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
	void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo);
}
