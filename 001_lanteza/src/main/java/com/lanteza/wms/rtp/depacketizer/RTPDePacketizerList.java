package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPDePacketizerList
{
	public boolean exists(String packetName)
	{
		return false;
	}

	public RTPDePacketizerItem getDePacketizerItem(String dePacketizerItemName)
	{
		return null;
	}

	public List<String> getDePacketizerItemNames()
	{
		return null;
	}

	public void put(String packetName, RTPDePacketizerItem dePacketizerItem)
	{
	}
}
