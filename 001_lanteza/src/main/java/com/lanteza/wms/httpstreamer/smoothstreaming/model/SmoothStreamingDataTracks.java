package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTracks
{
	public SmoothStreamingDataTracks(Object ismcXMLLock)
	{
	}
}
