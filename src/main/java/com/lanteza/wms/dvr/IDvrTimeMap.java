/*
 * Declares the mapping between a DVR store's own time and UTC or packet time, built from time map
 * records. It also looks up recorded manifest entries by index range or by time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	List<TimeMapRecord> getTimeMap();
	List<DvrManifestTimeMapEntry> getTimeMapEntries();
	long utcToDvr(long utc);
	long ptToDvr(long pt);
	long dvrToUtc(long dvrTime);
	long dvrToPt(long dvrTime);
	long toDvr(long from, IDvrConstants.DvrTimeScale fromScale);
	boolean containsTime(long time, IDvrConstants.DvrTimeScale scale);
	DvrManifestEntry getLastRecordedEntry();
	List<DvrManifestEntry> getRecordedEntriesInRange(int lastIndex, int currentIndex);
	DvrManifestEntry getRecordedEntryStartingBeforeTime(long timeIndex, boolean isInclusive);
}
