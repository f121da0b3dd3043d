package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer;
	public int frameType;
	public int len;
	public int timecode;
	public long timecodeOffset;
}
