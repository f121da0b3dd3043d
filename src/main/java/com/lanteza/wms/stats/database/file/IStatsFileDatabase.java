/*
 * File-based statistics store split into levels, each fetched by its index.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	void close();
	StatsFileDatabaseLevel getLevel(int levelIndex);
}
