package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One packet read from an MP4 file for an HTTP streaming chunk: the packet, its timecode on the 90kHz clock,
 * its type (8 audio, 9 video, 18 data), its codec and whether it is a key frame.
 */
public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private int packetType = 0;
	private int codec = 0;
	private boolean isKeyFrame = false;

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int packetType, int codec, boolean isKeyFrame)
	{
		this.packet = packet;
		// This is on the 90 kHz clock, unlike the packet's millisecond timecode, so 2000 ms is
		// 180000.
		this.timecodeAlt = timecodeAlt;
		this.packetType = packetType;
		this.codec = codec;
		this.isKeyFrame = isKeyFrame;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame;
	}
}
