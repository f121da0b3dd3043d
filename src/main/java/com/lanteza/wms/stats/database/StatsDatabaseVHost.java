/*
 * VHost-scope StatsDatabase over StatsEntryVHost entries; the constructor just sets className.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost> {

	public StatsDatabaseVHost()
	{
		this.className = Severity.endsWith(-34 + 92, "");
	}
}
