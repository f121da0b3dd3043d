package com.lanteza.wms.transcoder.model;

public class TranscoderFrameGrabHolder
{
	public int height;
	public int width;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabListener)
	{
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabListener, int width, int height)
	{
	}
}
