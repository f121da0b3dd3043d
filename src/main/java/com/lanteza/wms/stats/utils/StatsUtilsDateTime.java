/*
 * Supplies an adjustable "now" and truncates date-times to 5-second, minute, hour or day
 * boundaries in their own zone. setCurrentTime() stores a millisecond offset in the shared static
 * offset field, and both getNow() methods add it. The no-argument normalizers use the adjusted UTC
 * time.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime
{
	static int offset = 0;	
	
	public static void setCurrentTime(DateTime dtUTC)
	{
		DateTime currTime = DateTime.now(DateTimeZone.UTC);
		// The difference is narrowed to int, so only offsets within about ±24.8 days are kept
		// exactly.
		offset = (int) (dtUTC.getMillis() - currTime.getMillis());
	}
	
	public static DateTime getNow()
	{
		return DateTime.now(DateTimeZone.UTC).plusMillis(offset);
	}

	public static DateTime getNow(DateTimeZone tz)
	{
		return DateTime.now(tz).plusMillis(offset);
	}
	
	public static DateTime getNormalizedToSeconds()
	{
		return getNormalizedToSeconds(getNow());
	}
	
	public static DateTime getNormalizedToSeconds(DateTime d)
	{
		int norm = normalizeSeconds(d);
		// Building from fields keeps the zone but drops milliseconds, so 10:15:37.900 becomes
		// 10:15:35.
		DateTime dnew = new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), d.getHourOfDay(), d.getMinuteOfHour(), norm, d.getZone());
		return dnew;
	}
	
	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}
	
	public static DateTime getNormalizedToMinutes(DateTime d)
	{
		DateTime dnew = new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), d.getHourOfDay(), d.getMinuteOfHour(), 0, d.getZone());
		return dnew;
	}
	
	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}
	
	public static DateTime getNormalizedToHours(DateTime d)
	{
		DateTime dnew = new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), d.getHourOfDay(), 0, 0, d.getZone());
		return dnew;
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}
	
	public static DateTime getNormalizedToDays(DateTime d)
	{
		DateTime dnew = new DateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), 0, 0, 0, d.getZone());
		return dnew;
	}
	
	public static int normalizeSeconds(DateTime d)
	{
		int retNorm = d.getSecondOfMinute();
		if (retNorm != 0)
		{
			// Integer division floors to a multiple of 5: 37 / 5 = 7, and 7 * 5 = 35.
			retNorm = retNorm / 5;
			retNorm *= 5;
		}
		return retNorm;
	}
	
	public static int compare(DateTime d1, DateTime d2)
	{
		// Returns the first nonzero field difference, not only -1, 0 or 1. For example, months 5
		// and 3 in the same year give 2. Milliseconds and zones are ignored.
		int ret = d1.getYear() - d2.getYear();
		if (ret == 0)
			ret += d1.getMonthOfYear() - d2.getMonthOfYear();
		if (ret == 0)
			ret += d1.getDayOfMonth() - d2.getDayOfMonth();
		if (ret == 0)
			ret += d1.getHourOfDay() - d2.getHourOfDay();
		if (ret == 0)
			ret += d1.getMinuteOfHour() - d2.getMinuteOfHour();
		if (ret == 0)
			ret += d1.getSecondOfMinute() - d2.getSecondOfMinute();
		return ret;
	}

	
	public static int getHoursOffsetFromUTC()
	{
	    DateTime time = DateTime.now();

	    DateTimeZone tz = DateTimeZone.getDefault();
	    // Integer division truncates partial hours, so a +5:30 zone gives 5. It uses the default
	    // zone, not UTC, at the unadjusted current time.
	    int offset = tz.getOffset(time) / 1000 / 60 / 60;
	    return offset;
	}
	
}
