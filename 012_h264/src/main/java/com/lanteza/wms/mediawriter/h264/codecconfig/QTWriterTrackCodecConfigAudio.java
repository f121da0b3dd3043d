package com.lanteza.wms.mediawriter.h264.codecconfig;

public class QTWriterTrackCodecConfigAudio
{
	public int getAudioChannelCount()
	{
		return 0;
	}

	public int getAudioSampleRate()
	{
		return 0;
	}

	public byte[] getBytes()
	{
		return null;
	}

	public int parse(byte[] buffer)
	{
		return 0;
	}

	public void setAudioChannelCount(Object param1)
	{
	}

	public void setAudioSampleRate(Object param1)
	{
	}
}
