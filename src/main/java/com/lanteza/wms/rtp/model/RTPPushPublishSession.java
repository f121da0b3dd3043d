/*
 * Plain holder pairing an RTP session with the SDP text of a pushed publish; both start null and
 * the setters store whatever they are given, without checks.
 */
package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
	private RTPSession rTPSession;
	private String sDPData;

	public RTPSession getRTPSession()
	{
		return rTPSession;
	}

	public String getSDPData()
	{
		return sDPData;
	}

	public void setRTPSession(RTPSession rTPSession)
	{
		this.rTPSession = rTPSession;
	}

	public void setSDPData(String sDPData)
	{
		this.sDPData = sDPData;
	}
}
