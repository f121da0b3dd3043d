package com.lanteza.wms.transcoder.model;

/**
 * Listener for the frames of a transcoder's video decoder and scaler (register with
 * TranscoderSessionVideo.addFrameListener); called on the worker threads.
 */
public interface ITranscoderVideoDecoderNotify
{
	/**
	 * The before and after callbacks bracket decoding of the frame with this frame number.
	 */
	void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
	void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
	/**
	 * The before and after callbacks likewise bracket scaling of the frame with this frame number.
	 */
	void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
	void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
}
