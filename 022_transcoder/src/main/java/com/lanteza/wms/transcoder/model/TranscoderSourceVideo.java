package com.lanteza.wms.transcoder.model;

public class TranscoderSourceVideo
{
	public int getImplementation()
	{
		return 0;
	}
}
