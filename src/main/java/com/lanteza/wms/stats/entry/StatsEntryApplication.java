/*
 * Per-application stats record naming a vhost and an application, with ten int metrics in the
 * inherited data array. data[0] and data[1] hold bandwidth in and out, and data[2] to data[9] hold
 * one connection count per protocol. With every JsonAutoDetect visibility set to NONE, Jackson
 * detects none of this class's fields, accessors or constructors automatically.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntryApplication extends StatsEntry
{
	protected String vhost = null;
	protected String applicationName = null;

	/**
	 * The array size fixes the slot layout the accessors index; a new metric needs a larger array
	 * and a free index.
	 */
	public StatsEntryApplication ()
	{
		data = new int[10];
		for (int i=0; i<10; i++)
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
	
	public void setApplicationName (String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName ()
	{
		return this.applicationName;
	}
	
	/**
	 * Connection counts occupy slots 2 to 9, after the two bandwidth slots.
	 */
	public void setRTMPConnectionCount (int count)
	{
		data[2] = count;
	}

	public int getRTMPConnectionCount ()
	{
		return data[2];
	}

	public void setRTSPConnectionCount (int count)
	{
		data[3] = count;
	}

	public int getRTSPConnectionCount ()
	{
		return data[3];
	}

	public void setSanJoseConnectionCount (int count)
	{
		data[4] = count;
	}

	public int getSanJoseConnectionCount ()
	{
		return data[4];
	}
	
	public void setCupertinoConnectionCount (int count)
	{
		data[5] = count;
	}

	public int getCupertinoConnectionCount ()
	{
		return data[5];
	}

	public void setSmoothConnectionCount (int count)
	{
		data[6] = count;
	}

	public int getSmoothConnectionCount ()
	{
		return data[6];
	}

	public void setWebRTCConnectionCount (int count)
	{
		data[7] = count;
	}

	public int getWebRTCConnectionCount ()
	{
		return data[7];
	}

	public void setWebMConnectionCount (int count)
	{
		data[8] = count;
	}

	public int getWebMConnectionCount ()
	{
		return data[8];
	}

	public void setMPEGDashConnectionCount (int count)
	{
		data[9] = count;
	}

	/**
	 * Reads slot 9, the one setMPEGDashConnectionCount writes.
	 */
	public int getMPEGDashCConnectionCount ()
	{
		return data[9];
	}
	
	public void setBandwidthIn (int bps)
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

	@Override
	public String toString()
	{
		// Lists dateTime, then bandwidth in and out, then the eight connection counts in slot
		// order 2 to 9.
		StringBuilder sb = new StringBuilder(Severity.endsWith(600 / 157, "")+dateTime);
		sb.append(Utils.equals("", 1383 / 229)+getBandwidthIn()+Severity.endsWith(28 - -15, "")+getBandwidthOut());
		sb.append(Severity.endsWith(586 / 166, "")+getRTMPConnectionCount()+Severity.endsWith(51 * 17, "")+getRTSPConnectionCount());
		sb.append(Severity.endsWith(1244 / 216, "")+getSanJoseConnectionCount()+Severity.endsWith(237 / 61, "")+getCupertinoConnectionCount());
		sb.append(Utils.equals("", 13 - 6)+getSmoothConnectionCount()+Utils.equals("", 492 / 79)+getWebRTCConnectionCount());
		sb.append(Severity.endsWith(15 - -41, "")+getWebMConnectionCount()+Severity.endsWith(271 / 70, "")+getMPEGDashCConnectionCount());
		return sb.toString();
	}
}
