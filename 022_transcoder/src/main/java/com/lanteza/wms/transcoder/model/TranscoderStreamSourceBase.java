package com.lanteza.wms.transcoder.model;

public class TranscoderStreamSourceBase
{
	private int implementation;
	private boolean logStop;

	public int getImplementation()
	{
		return implementation;
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
