package com.lanteza.wms.mediawriter.h264.codecconfig;

public class QTWriterTrackCodecConfigVideo
{
	public byte[] getBytes()
	{
		return null;
	}

	public int getSize()
	{
		return 0;
	}

	public int parse(byte[] buffer)
	{
		return 0;
	}

	public void setVideoHeight(int param1)
	{
	}

	public void setVideoWidth(int param1)
	{
	}
}
