package com.lanteza.wms.transcoder.model;

/**
 * Common part of a transcoder destination track (audio, video, data): codec (or
 * TranscoderStream.TRANSCODING_PASSTHROUGH / TRANSCODING_DISABLE), encoder implementation, bitrate
 * (or a bitrate expression resolved later, bitrateStr), sample rate, GPU and log state.
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * -1 until setCodec, so a new destination is neither pass through nor disabled.
	 */
	protected int codec = -1;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	/**
	 * -1 until a GPU is assigned.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination streamDestination)
	{
		this.destination = streamDestination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	/** marks the start as logged and says whether it had been logged before */
	public synchronized boolean getAndSetLogStop()
	{
		// Check and set run under one monitor, so only the first caller gets false.
		boolean wasLogged = logStop;
		logStop = true;
		return wasLogged;
	}
}
