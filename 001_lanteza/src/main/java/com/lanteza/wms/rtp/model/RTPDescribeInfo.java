package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private int channels;
	private int timescale;

	public int getChannels()
	{
		return channels;
	}

	public Object getSDPStr()
	{
		return null;
	}

	public Object getSDPTypeId()
	{
		return null;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public void setSDPStr(String param1)
	{
	}

	public void setSDPTypeId(int sdpTypeId)
	{
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}
}
