package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
	public void setLock(Object param1)
	{
	}
}
