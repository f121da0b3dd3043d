/*
 * The contract that DvrManifestBase implements: a per-type store of manifest entries with adding,
 * importing, time and index queries, purge planning and removal, and byte serialization. In
 * DvrManifestBase, the int first argument of the per-type queries is the channel type key,
 * whatever it is named here.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	void addToManifest(List<DvrManifestEntry> entries);
	void deserialize(byte[] dat2);
	long expandEndTime(int timeScale, long entriesEndTime);
	long expandStartTime(int timeScale, long entriesStartTime);
	long getClosestStartTime(int channelId, long rangeStart);
	DvrManifestCodecEntry getCodecEntryForTime(long vDvrTime);
	long getDvrTime(int storeIndex);
	/**
	 * DvrPurgeControllerBase asks for this group with the current DVR time minus the window, then
	 * hands it to the stream manager or to the store.
	 */
	DvrManifestEntryRangeGroup getEntriesToPurge(long mainStart);
	DvrManifestEntry getFirstEntry(int type);
	DvrManifestEntry getLastRecordedEntry(int type);
	List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	List<DvrManifestEntry> getLiveEntriesWithLimit(int channelId, long dvrTime, int limit);
	DvrChannelManifest getManifestChannel(int type);
	DvrManifestOnMetadataEntry getMetadataEntryForTime(long playlistStart);
	/**
	 * In DvrManifestBase these are one past the highest index seen for their kind, and they are
	 * never lowered.
	 */
	int getNextChunkIndex();
	int getNextCodecIndex();
	int getNextMetadataIndex();
	int getNextTimeMapIndex();
	int getNumberLiveEntries(int timeScale, long startTime);
	int getNumberRecordedEntries(int timeScale, long startTime, long endTime);
	long getRecordedDuration(int trackType);
	List<DvrManifestEntry> getRecordedEntries(int timeScale);
	List<DvrManifestEntry> getRecordedEntries(int timeScale, long entriesStartTime);
	List<DvrManifestEntry> getRecordedEntries(int timeScale, long entriesStartTime, long entriesEndTime);
	List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelId, long dvrTime, int limit);
	DvrManifestEntry getRecordedEntryByIndex(int channelId, int chunkIndex);
	DvrManifestEntry getRecordedEntryByTimeKey(int channelId, long timecode);
	IDvrTimeMap getTimeMap();
	boolean hasAudio();
	boolean hasData();
	boolean hasOnMetadata();
	boolean hasVideo();
	void importManifest(IDvrManifest manifestTemplate, boolean persist);
	void initialize();
	List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryRange);
	void refreshManifest();
	byte[] serialize(boolean omitEntries);
}
