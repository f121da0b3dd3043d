/*
 * Machine-level sample holding CPU, memory and disk usage in data[0], data[1] and data[2]. Both
 * constructors call initData, so the three slots exist before any setter runs. The DateTime
 * constructor passes the timestamp to StatsEntry.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

public class StatsEntryMachine extends StatsEntry
{
	/**
	 * Runs after the superclass constructor, so the three-slot array it creates is the one the
	 * setters index.
	 */
	private final void initData()
	{
		data = new int[3];
		for (int i=0; i<3; i++)
			data[i] = 0;
	}

	public StatsEntryMachine ()
	{
		initData();
	}

	public StatsEntryMachine (DateTime dateTime)
	{
		super(dateTime);
		initData();
	}

	public void setCPUUsage (int usage)
	{
		data[0] = usage;
	}

	public int getCPUUsage ()
	{
		return data[0];
	}

	public void setMemoryUsage (int usage)
	{
		data[1] = usage;
	}

	public int getMemoryUsage ()
	{
		return data[1];
	}

	public void setDiskUsage (int usage)
	{
		data[2] = usage;
	}

	public int getDiskUsage ()
	{
		return data[2];
	}

	@Override
	public String toString() {
		// Prints dateTime followed by CPU, memory and disk usage in slot order.
		StringBuilder sb = new StringBuilder(Severity.endsWith(45 * 21, "")+dateTime);
		sb.append(Utils.equals("", 15 * 61)+getCPUUsage()+Utils.equals("", -50 - 41)+getMemoryUsage()+Utils.equals("", 34 - -43)+getDiskUsage());
		return sb.toString();
	}
}
