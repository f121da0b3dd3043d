/*
 * Contract for one statistics store of entries of type T, kept under a filename. The store is
 * created with a field count or opened, written and read per level index, and deleted from by
 * time. It also reports a reference count and is closed when done.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;
import org.joda.time.DateTime;

import java.util.List;

public interface IStatsDatabase<T extends StatsEntry>
{
	void close();
	boolean create(String filename, int fieldCount);
	boolean delete(int levelIndex, DateTime time);
	void dumpDebug();
	String getFilename();
	int getRefCount();
	boolean open();
	List read(int levelIndex, int tableIndex, DateTime startTime, DateTime endTime);
	void setDebugLogging(boolean debugLogging);
	void setFilename(String filename);
	boolean write(int levelIndex, StatsEntry[] statsEntries);
}
