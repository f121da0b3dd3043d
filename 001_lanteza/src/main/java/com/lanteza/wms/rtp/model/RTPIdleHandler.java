package com.lanteza.wms.rtp.model;

public class RTPIdleHandler
{
	public RTPIdleHandler(RTPSession rtpSession)
	{
	}
}
