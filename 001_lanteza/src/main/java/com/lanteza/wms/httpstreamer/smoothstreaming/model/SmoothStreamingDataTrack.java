package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.List;

public class SmoothStreamingDataTrack
{
	public String getLanguage()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return null;
	}

	public String getSubType()
	{
		return null;
	}

	public String getType()
	{
		return null;
	}
}
