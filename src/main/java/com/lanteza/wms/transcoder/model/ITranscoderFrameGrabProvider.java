package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A transcoder stage (source or destination video) that can grab its next frame for a listener.
 */
public interface ITranscoderFrameGrabProvider
{
	void grabFrame(ITranscoderFrameGrabResult frameGrabListener);
	/**
	 * Same as grabFrame, with a requested width and height.
	 */
	void grabFrame(ITranscoderFrameGrabResult frameGrabListener, int width, int height);
	/**
	 * Hands over the queued grab requests and clears them, so each is served once.
	 */
	List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
