/*
 * Hands out statistics databases at four scopes: machine, server, vhost and application instance.
 * The vhost and application-instance databases are chosen by name, and isStorageAvailable reports
 * whether storage can be used at all.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

public interface IStatsDatabaseManager
{
	<T extends StatsEntry> IStatsDatabase<T> applicationGetDatabase(String vhost, String appInstance);
	boolean isStorageAvailable();
	<T extends StatsEntry> IStatsDatabase<T> machineGetDatabase();
	<T extends StatsEntry> IStatsDatabase<T> serverGetDatabase();
	void setDebugLogging(boolean parm1);
	<T extends StatsEntry> IStatsDatabase<T> vhostGetDatabase(String vhost);
}
