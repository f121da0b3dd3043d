package com.lanteza.wms.transcoder.model;

/**
 * Listener for the frames of one video encoder of a transcoder (register with
 * TranscoderSessionVideoEncode.addFrameListener); called on the encoder's worker thread.
 */
public interface ITranscoderVideoEncoderNotify
{
	/**
	 * Both callbacks receive the same frame number and bracket the encoding of that frame.
	 */
	void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);
	void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);
}
