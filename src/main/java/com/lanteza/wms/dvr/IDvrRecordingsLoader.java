/*
 * Bound to a stream manager by init, it loads archived recordings and decides, per stream name and
 * version set, which of them to load.
 */
package com.lanteza.wms.dvr;

import java.util.SortedSet;

public interface IDvrRecordingsLoader
{
	void init(IDvrStreamManager dvrMgr);
	void loadArchivedRecordings();
	boolean shouldLoadStream(String streamName, SortedSet<Integer> versions);
	boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> versions);
}
