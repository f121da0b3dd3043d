package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;

import java.util.Set;

public interface IDvrRecordingListener
{
	void add(DvrPlaylistAlignmentEntry entry);
	DvrPlaylistAlignmentEntry get(String streamName);
	DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index);
	DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long utcTime);
	DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);
	int getAlignmentType();
	Set<Long> getBitRates();
	String getDebugId();
	Set<Long> getHigherBitRates(Long bitrate);
	String getId();
	Set<Long> getLowerBitRates(Long bitrate);
	int getMinimumGapSize();
	long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long index);
	WMSProperties getProperties();
	IDvrStreamStore getStore(Long bitrate);
	IDvrConstants.DvrTimeScale getTimeScale();
	void recalculateHighwater();
	void recordingPaused(IDvrStreamStore store);
	void recordingReset(IDvrStreamStore store);
	void recordingResumed(IDvrStreamStore store);
	void recordingStarted(IDvrStreamStore store);
	void recordingStopped(IDvrStreamStore store);
	int size();
	void timeReset(IDvrStreamStore store, long fromTimeCode, long toTimeCode, TimeMapRecord timeMapEntry);
}
