package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who wants the frame and the size to scale it to (0 for the frame's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult frameGrabListener = null;
	public int width = 0;
	public int height = 0;

	/**
	 * Width and height stay at 0.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabListener)
	{
		this.frameGrabListener = frameGrabListener;
	}

	/**
	 * Width and height are stored as given; nothing here checks them for range or sign.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabListener, int width, int height)
	{
		this.frameGrabListener = frameGrabListener;
		this.width = width;
		this.height = height;
	}
}
