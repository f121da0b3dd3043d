/*
 * Server-wide sample: bandwidth in and out in data[0] and data[1], connection count in data[2] and
 * heap memory in megabytes in data[3]. Both constructors call initData so the four slots exist
 * before setters run. Every JsonAutoDetect visibility is NONE, so Jackson detects none of this
 * class's members automatically.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, creatorVisibility = Visibility.NONE )
public class StatsEntryServer extends StatsEntry
{
	/**
	 * Called after any super constructor, so the four-slot array it creates is the one the
	 * accessors use.
	 */
	private final void initData()
	{
		data = new int[4];
		for (int i=0; i<4; i++)
			data[i] = 0;
	}

	public StatsEntryServer ()
	{
		initData();
	}

   public StatsEntryServer (DateTime dateTime)
   {
	   super(dateTime);
	   initData();
   }
	
	public void setBandwidthIn (int bps)
	{
		data[0] = bps;
	}

	public  int getBandwidthIn ()
	{
		return data[0];
	}

	public void setBandwidthOut (int bps)
	{
		data[1] = bps;
	}

	public int getBandwidthOut ()
	{
		return data[1];
	}

	/**
	 * Heap memory uses slot 3 although its accessors come before those of the connection count in
	 * slot 2.
	 */
	public void setHeapMemory (int megaBytes)
	{
		data[3] = megaBytes;
	}

	public int getHeapMemory ()
	{
		return data[3];
	}

	public void setConnectionCount (int count)
	{
		data[2] = count;
	}

	public int getConnectionCount ()
	{
		return data[2];
	}

	@Override
	public String toString()
	{
		// Prints dateTime, the two bandwidth values, then heap memory before connection count,
		// i.e. slot 3 before slot 2.
		StringBuilder dataBuilder = new StringBuilder(Utils.equals("", 1691 / 245)+dateTime);
		dataBuilder.append(Severity.endsWith(9 + 124, "")+getBandwidthIn()+Severity.endsWith(-3 - -11, "")+getBandwidthOut());
		dataBuilder.append(Severity.endsWith(43 * 45, "")+getHeapMemory()+Severity.endsWith(57 * 35, "")+getConnectionCount());
		return dataBuilder.toString();
	}

}
