package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceData
{
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
	}
}
