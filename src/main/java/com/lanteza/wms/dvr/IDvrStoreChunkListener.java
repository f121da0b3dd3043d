/*
 * Pre and post hooks for chunk addition and for purging on a store; postChunksPurged also receives
 * the purged entries along with the range group.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	void postChunkAdded(IDvrStreamStore store);
	void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRange, List<DvrManifestEntry> purgedEntries);
	void preChunkAdded(IDvrStreamStore store);
	void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRange);
}
