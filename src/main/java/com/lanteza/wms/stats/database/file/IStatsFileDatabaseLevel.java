/*
 * One level of a file statistics store. It holds rows that each carry a time, up to a maximum row
 * count, and is written one time at a time with int rows and read back as bytes per table.
 * findTime and getLastTime fill in the StatsFileDatabaseTime they are given.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	boolean deleteRows(int row);
	boolean findTime(long seconds, StatsFileDatabaseTime timeObj);
	int getBytesPerField();
	boolean getLastTime(StatsFileDatabaseTime timeObj);
	long getLastWriteTime();
	int getRowCountCurrent();
	int getRowCountMax();
	int getRowStorageSize();
	int getTimes(int row, int count, long[] time);
	boolean readRows(int table, int row, int count, byte[] data, int dataOffset);
	boolean writeRow(long time, int[][] rows);
}
