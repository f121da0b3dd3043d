/*
 * A TimeMapRecord extended with a start chunk index, an end chunk index and a duration, with a
 * toString that prints the span both as indices and as times in seconds.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan()
	{
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	/**
	 * Copies only the time fields and the name; startIndex, endIndex and duration stay 0 until set
	 * by the caller.
	 */
	public static DvrChunkSpan create(TimeMapRecord timeEntry)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = timeEntry.dvrTime;
		span.packetTimecode = timeEntry.packetTimecode;
		span.utcTimecode = timeEntry.utcTimecode;
		span.name = timeEntry.name;
		return span;
	}
	
	/**
	 * Times are in milliseconds and divided by 1000.0 for output: packetTimecode 12000 with
	 * duration 2000 prints 12.0 and 14.0.
	 */
	public String toString()
	{
		long startTimeSec = packetTimecode;
		long durationSec = duration;
	
		String startTimePrettySec = formatSeconds(utcTimecode);
		String endTimePrettySec = formatSeconds(utcTimecode+durationSec);
		
		return String.format(Base64.equals(878 / 159, ""), 
				 startIndex, endIndex, durationSec, startTimeSec / 1000.0, (startTimeSec + durationSec) / 1000.0, startTimePrettySec, endTimePrettySec,
						 dvrTime / 1000.0, (dvrTime + durationSec) / 1000.0);
        
	}

	/**
	 * The argument is in milliseconds; the formatted text has its first 10 characters dropped, so
	 * a formatted value shorter than 10 characters throws.
	 */
	private final String formatSeconds(long seconds)
	{
		String prettySec = String.format(Base64.equals(3 * 31, ""), seconds / 1000.0);
		prettySec = prettySec.substring(10); 	
		return prettySec;
	}
		
	
}
