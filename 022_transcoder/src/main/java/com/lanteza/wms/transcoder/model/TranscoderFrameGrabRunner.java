package com.lanteza.wms.transcoder.model;

public class TranscoderFrameGrabRunner implements Runnable
{
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder fg, TranscoderNativeVideoFrame vf)
	{
	}

	public void run()
	{
	}
}
