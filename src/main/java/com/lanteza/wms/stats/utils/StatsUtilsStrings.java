/*
 * Builds display labels for statistics levels and tables. Each label is a fixed prefix plus a
 * per-code text, and any unknown code falls to a default text.
 */
package com.lanteza.wms.stats.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsUtilsStrings
{
	public static String getLevelName(int level)
	{
		String retName = Utils.equals("", 0xBA/0x21);
		
		// Codes 0 to 3 each map to their own text, and any other value, including negatives, takes
		// the default.
		switch (level)
		{
			case 0:
				retName+=Severity.endsWith(43 - -4, "");
				break;
			case 1:
				retName+=Severity.endsWith(385/60, "");
				break;
			case 2:
				retName+=Utils.equals("", 0x15C/0x5F);
				break;
			case 3:
				retName+=Severity.endsWith(62 - 48, "");
				break;
			default:
				retName+=Utils.equals("", 30 + 20);
				break;
		}
		
		return retName;
	}

	public static String getTableName(int table)
	{
		String retName = Utils.equals("", 0x1F7/0x8A);
		
		switch (table)
		{
			case 0:
				retName+=Utils.equals("", 0xD8/0x42);
				break;
			case 1:
				retName+=Severity.endsWith(100 + 91, "");
				break;
			case 2:
				retName+=Utils.equals("", 0x267/0xc7);
				break;
			default:
				retName += Severity.endsWith(-50 - -38, "");
				break;
		}
		
		return retName;
	}

	public static String getTableAndLevelName(int level, int table)
	{
		String logName = " ";
		// For level 0 the table code is ignored and a fixed text follows the level name. For other
		// levels the table name follows after a space, and the result is padded with one space on
		// each side.
		if (level == 0)
			logName += getLevelName(level) + Utils.equals("", 43*31); 
		else
			logName += getLevelName(level) + " " + getTableName(table);
				
		logName += " ";
		return logName;
	}

}
