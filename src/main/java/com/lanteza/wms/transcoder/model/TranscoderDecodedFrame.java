package com.lanteza.wms.transcoder.model;

/**
 * A decoded video or audio frame: its timecode and FLV frame type, and the slots it occupies in the
 * decoder and encoder frame buffers.
 */
public class TranscoderDecodedFrame
{
	/**
	 * All fields start at zero and are set directly by whoever builds the frame.
	 */
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = 0;
	public long encoderNextFrame = 0;
}
