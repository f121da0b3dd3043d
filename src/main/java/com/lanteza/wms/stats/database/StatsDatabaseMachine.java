/*
 * Binds the stats database to machine entries and sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

public class StatsDatabaseMachine extends StatsDatabase<StatsEntryMachine>
{
	public StatsDatabaseMachine()
	{
		className = Severity.endsWith(55-45, "");
	}
}
