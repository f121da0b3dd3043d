/*
 * Holds DvrChunk objects keyed by their manifest chunk entry; init binds the cache to a store.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	void addToCache(DvrManifestChunkEntry key, DvrChunk chunk);
	void init(IDvrStreamStore store);
	DvrChunk retrieveRawChunk(DvrManifestChunkEntry key);
}
