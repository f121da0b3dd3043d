/*
 * Transcoder worker contract: running and encoder-use state, a settable frame count, and destroy.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	void destroy();
	String getContextStr();
	long getFrameCount();
	boolean isEncoderInUse();
	boolean isRunning();
	void setFrameCount(long frameCount);
}
