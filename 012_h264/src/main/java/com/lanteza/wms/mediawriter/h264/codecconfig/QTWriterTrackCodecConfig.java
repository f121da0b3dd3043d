package com.lanteza.wms.mediawriter.h264.codecconfig;

public class QTWriterTrackCodecConfig extends QTWriterTrackCodecConfigData
{
	private byte[] bytes;

	public byte[] getBytes()
	{
		return bytes;
	}

	public boolean isPreFormatted()
	{
		return false;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}
}
