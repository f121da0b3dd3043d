package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long decoderNextFrame;
	public long encoderNextFrame;
	public Object frameType;
	public Object timecode;
}
