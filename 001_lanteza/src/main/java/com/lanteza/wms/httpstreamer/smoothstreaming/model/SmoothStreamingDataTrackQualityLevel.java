package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
	public String getBitrate()
	{
		return null;
	}

	public String getFourCC()
	{
		return null;
	}
}
