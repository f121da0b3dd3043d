package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame;
	public boolean isSetDataFrame;
	public AMFPacket onMetadataPacket;
	public AMFPacket packet;
	public long timecode;

	public TranscoderEncodeFrameHolder(AMFPacket amfPacket)
	{
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame transcoderAVFrame)
	{
	}
}
