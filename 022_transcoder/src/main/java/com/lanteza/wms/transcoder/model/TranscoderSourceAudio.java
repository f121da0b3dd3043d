package com.lanteza.wms.transcoder.model;

public class TranscoderSourceAudio
{
	public int getImplementation()
	{
		return 0;
	}
}
