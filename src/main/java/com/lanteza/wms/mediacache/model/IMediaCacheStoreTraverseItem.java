/*
 * Callback that receives one store item per call while a store is traversed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreTraverseItem
{
	void onItem(IMediaCacheStoreItem storeItem);
}
