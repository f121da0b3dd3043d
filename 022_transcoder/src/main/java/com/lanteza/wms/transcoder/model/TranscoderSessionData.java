package com.lanteza.wms.transcoder.model;

public class TranscoderSessionData
{
	public TranscoderSessionData(TranscoderSession param1)
	{
	}

	public TranscoderSessionDataEncode addEncodeSession(String param1)
	{
		return null;
	}

	public TranscoderSessionDataEncode getEncode(String param1)
	{
		return null;
	}

	public Object getLock()
	{
		return null;
	}
}
