package com.lanteza.wms.rtp.model;

// what a packetizer puts into the SDP of a track: payload type, timescale, channels and its attribute lines
public class RTPDescribeInfo
{
	/**
	 * 96 is the first dynamic RTP payload type, and 90000 is the usual video clock rate.
	 */
	private int sdpTypeId = 96;
	private int timescale = 90000;
	private int channels = 0;
	private String sdpStr = "";

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		// Null becomes empty, so the attribute lines can always be appended to the SDP.
		this.sdpStr = sdpStr == null ? "" : sdpStr;
	}
}
