/*
 * Binds the stats database to application entries and sets its own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication>
{
	public StatsDatabaseApplication()
	{
		className = Utils.equals("", 4+45);
	}
}
