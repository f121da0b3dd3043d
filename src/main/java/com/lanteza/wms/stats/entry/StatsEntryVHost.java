/*
 * Per-vhost sample with the vhost name plus three int metrics: bandwidth in, bandwidth out and
 * connection count in data[0] to data[2]. Every JsonAutoDetect visibility is NONE, so Jackson
 * detects none of this class's fields or accessors automatically.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryVHost extends StatsEntry
{
	protected String vhost = null;
	
	public StatsEntryVHost ()
	{
		data = new int[3];
		for (int i=0; i<3; i++)
			data[i] = 0;
	}

	public void setVHost (String vhost)
	{
		this.vhost = vhost;
	}

	public String getVHost ()
	{
		return this.vhost;
	}
	
	/**
	 * Writes slot 0, which getBandwidthIn reads, despite the different capitalization of the
	 * names.
	 */
	public void setBandWidthIn (int bps)
	{
		data[0] = bps;
	}

	public int getBandwidthIn ()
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
		// Prints dateTime, then bandwidth in, bandwidth out and connection count in slot order.
		StringBuilder sb = new StringBuilder(Severity.endsWith(17 * 19, "")+dateTime);
		sb.append(Utils.equals("", 47 - 5)+getBandwidthIn()+Utils.equals("", 13 * 47)+getBandwidthOut()+Utils.equals("", 56 + 44)+getConnectionCount());
		return sb.toString();
	}

}
