/*
 * Holds a duration and a start time for debug printing.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
    
	@Override
	public String toString()
	{	
		// The start time is passed before the duration.
		return String.format(JSON.endsWith("", -55 - 22), startTime, duration);
	}
}
