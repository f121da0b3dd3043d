/*
 * Mutable pair of a row index and a time, passed in to be filled by level lookups.
 */
package com.lanteza.wms.stats.database.file;

public class StatsFileDatabaseTime
{
	public int row;
	public long time;
}
