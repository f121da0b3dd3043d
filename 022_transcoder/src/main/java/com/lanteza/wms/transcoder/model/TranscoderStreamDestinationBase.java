package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	public int bitrate;
	public int codec;
	public Object destination;
	public int implementation;
	private int sampleRate;

	public boolean getAndSetLogStop()
	{
		return false;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String getBitrateStr()
	{
		return null;
	}

	public int getCodec()
	{
		return codec;
	}

	public TranscoderStreamDestination getDestination()
	{
		return null;
	}

	public long getGPUID()
	{
		return 0;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void init(TranscoderStreamDestination streamDestination)
	{
	}

	public boolean isDisable()
	{
		return false;
	}

	public boolean isLogStop()
	{
		return false;
	}

	public boolean isPassThrough()
	{
		return false;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setBitrateStr(Object bitrateStr)
	{
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public void setGPUID(int gpuId)
	{
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public String toString()
	{
		return null;
	}
}
