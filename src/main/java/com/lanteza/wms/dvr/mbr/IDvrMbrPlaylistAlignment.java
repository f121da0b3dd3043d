/*
 * Declares the alignment of one playlist's renditions, looked up by stream name or by bitrate. It
 * maps a store's entry index or UTC time to an aligned entry, and a store index to a playlist
 * index. It also lists the bitrates above or below a given one, and exposes its time scale and
 * minimum gap size.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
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
	int size();
}
