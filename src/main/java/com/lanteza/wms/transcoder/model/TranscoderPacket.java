package com.lanteza.wms.transcoder.model;

/**
 * One encoded frame (or codec header) handed between Java and the native transcoder:
 * the bytes, their length, the FLV frame type and the timecode with its composition offset.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public int frameType = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;

	public TranscoderPacket()
	{
	}

	public TranscoderPacket(byte[] buffer, long timecode)
	{
		this.buffer = buffer;
		// len follows the array length, and a null buffer gives 0. With the empty constructor, len
		// has to be set by hand.
		this.len = buffer == null ? 0 : buffer.length;
		this.timecode = timecode;
	}
}
