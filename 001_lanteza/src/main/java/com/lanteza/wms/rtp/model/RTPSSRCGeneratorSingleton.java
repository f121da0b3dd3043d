package com.lanteza.wms.rtp.model;

public class RTPSSRCGeneratorSingleton
{
	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return null;
	}

	public long getNextSSRC()
	{
		return 0;
	}
}
