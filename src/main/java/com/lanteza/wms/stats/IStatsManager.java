/*
 * Contract for the statistics service. It is started with a server and later stopped, reports
 * whether it is enabled, and gives access to its database manager.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	IStatsDatabaseManager getStatsDatabaseManager();
	boolean isEnabled();
	void setDebugLogging(boolean debugLogging);
	void startManager(IServer server);
	void stopManager();
}
