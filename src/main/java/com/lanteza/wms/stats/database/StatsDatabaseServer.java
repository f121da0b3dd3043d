/*
 * Server-scope StatsDatabase over StatsEntryServer entries; the constructor only sets the
 * inherited className field.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer> {

	public StatsDatabaseServer()
	{
		this.className = Severity.endsWith(27 + 68, "\f%34&6");
	}
}
