package com.lanteza.wms.transcoder.model;

/**
 * Receives a frame grabbed from a transcoder (32 bit BGRA pixels in the frame's bytes).
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * Callback for a grabFrame request of a frame grab provider.
	 */
	void onGrabFrame(TranscoderNativeVideoFrame frame);
}
