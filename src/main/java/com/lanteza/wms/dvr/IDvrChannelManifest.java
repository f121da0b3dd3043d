/*
 * Declares the queries on one channel's entries: lookup by index or time key, first and last
 * entries, recorded and live lists with optional time bounds or limits, counts, durations, and
 * widening of range ends through expandStartTime and expandEndTime.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrChannelManifest
{

	long expandEndTime(long endTime);
	long expandStartTime(long startTime);
	long getClosestStartTime(long selectedStartTime);
	DvrManifestEntry getFirstEntry();
	int getFirstIndex();
	Map<Integer, DvrManifestEntry> getIndexMap();
	DvrManifestEntry getLastLiveEntry();
	DvrManifestEntry getLastRecordedEntry();
	int getLastRecordedIndex();
	long getLiveDuration();
	List<DvrManifestEntry> getLiveEntries();
	List<DvrManifestEntry> getLiveEntries(long startTime);
	List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimeIndex, int limit);
	/**
	 * Returns the same range type that DvrManifestBase places in purge groups.
	 */
	DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime);
	DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTime, boolean isInclusive);
	List<DvrManifestEntry> getLiveTailEntries(int fromIndex);
	int getNumberLiveEntries(long startTime);
	int getNumberLiveEntries(long startTime, long endTime);
	int getNumberRecordedEntries(long startTime);
	int getNumberRecordedEntries(long startTime, long endTime);
	long getRecordedDuration();
	List<DvrManifestEntry> getRecordedEntries();
	List<DvrManifestEntry> getRecordedEntries(long startTime);
	List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);
	List<DvrManifestEntry> getRecordedEntriesInRange(int lastIndex, int currentIndex);
	List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimeIndex, int limit);
	DvrManifestEntry getRecordedEntryByIndex(int index);
	DvrManifestEntry getRecordedEntryByTimeKey(long timeIndex);
	/**
	 * DvrManifestBase.getEntryInEffectAt calls the same-named method on a channel with isInclusive
	 * true to find the codec or onMetaData entry in effect at a given time.
	 */
	DvrManifestEntry getRecordedEntryStartingBeforeTime(long timeIndex, boolean isInclusive);

	int getType();
	boolean isEmpty();

}
