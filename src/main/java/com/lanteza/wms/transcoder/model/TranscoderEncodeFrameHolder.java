package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One item of an encoder worker's queue: a decoded frame to encode (encoderNextFrame), a packet to
 * pass through, or an onMetadata packet with its timecode.
 */
public class TranscoderEncodeFrameHolder
{
	/**
	 * Each constructor sets one of encoderNextFrame, packet or onMetadataPacket and leaves the
	 * other two null, so that field tells the item's kind.
	 */
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Stays -1 unless the onMetadata constructor set it.
	 */
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	/**
	 * Frame-to-encode form; packet and onMetadataPacket stay null.
	 */
	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame decodedFrame)
	{
		this.encoderNextFrame = decodedFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	/**
	 * Metadata form; the only constructor that sets timecode and isSetDataFrame.
	 */
	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
