package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceAudio
{
	private boolean logStop;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
