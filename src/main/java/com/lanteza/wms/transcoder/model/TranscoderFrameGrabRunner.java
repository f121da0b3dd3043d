package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to its listener on a pool thread, off the scaler and encoder threads.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrab = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrab, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrab = frameGrab;
		this.videoFrame = videoFrame;
	}

	/**
	 * A null holder or listener makes this a no-op; videoFrame is passed on even when null.
	 */
	public void run()
	{
		// Exceptions from the listener are logged here instead of reaching the pool thread; Errors
		// still propagate.
		try
		{
			if (frameGrab != null && frameGrab.frameGrabListener != null)
				frameGrab.frameGrabListener.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: ", e);
		}
	}
}
