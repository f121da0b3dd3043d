package com.lanteza.wms.rtp.depacketizer;

public class STUNMessageAttribute
{
	public STUNMessageAttribute(int attribType)
	{
	}

	public STUNMessageAttribute(int attribType, byte[] value)
	{
	}

	public int getLength()
	{
		return 0;
	}

	public int serialize(byte[] res, int off)
	{
		return 0;
	}
}
