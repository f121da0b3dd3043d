package com.lanteza.wms.util.crontab;

public class CrontabTimer
{
	public static boolean add(CrontabEvent param1)
	{
		return false;
	}

	public static void remove(CrontabEvent param1)
	{
	}

	public static void reschedule(long nextInitialDelay)
	{
	}
}
