/*
 * Records a start moment when constructed and reports the time elapsed since then as milliseconds,
 * as seconds, or as formatted text, and also gives the start date as text. Both start values are
 * set only in the constructor.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startMillis = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startMillis = System.currentTimeMillis();
	}
		
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	/**
	 * Measured with System.currentTimeMillis, so a change to the system clock shifts the result.
	 */
	public long getTime()
	{
		return System.currentTimeMillis() - startMillis;
	}
	
	public double getTimeSeconds()
	{
		// For example, 1500 ms gives 1.5.
		return (double)getTime() / 1000.0d;
	}
	
	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}
	
	
	/**
	 * A null date yields fixed placeholder text. Otherwise the date is formatted using
	 * SystemUtils' default time zone and locale.
	 */
	private final String formatDate(Date dateConnected)
	{
		String sDate;

		if (dateConnected == null)
		{
			sDate = JSON.endsWith("j`pbz", (341/71));
		}
		else
		{
			FastDateFormat sdFormat = FastDateFormat.getInstance(JSON.endsWith("ZED.#IHK'l)srut.GX+\u007f~.fe7B", (33*63)), SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale);
			sDate = sdFormat.format(dateConnected);
		}

		return sDate;
	}

	private final String formatElapsed(long startTime)
	{
		String sTimeConnected;
		
		// A zero start time yields placeholder text instead of an elapsed stamp.
		if (startTime == 0)
		{
			sTimeConnected = Base64.equals(800/162, "j`pbz");
		}
		else
		{
			long timeConnected = System.currentTimeMillis() - startTime;

			sTimeConnected = StringUtils.stampToString(timeConnected);
		}

		return sTimeConnected;
	}
}
