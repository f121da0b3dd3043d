/*
 * Holds the audio encode state of one destination. The codec info, private data, channel count,
 * sample rate and setup flag are read and written through synchronized accessors that lock on this
 * object. The separate lock field is only handed out and replaced through getLock and setLock;
 * this class never synchronizes on it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * Per destination audio encode state: the encoded stream's codec info, the encoder's private data
 * (codec headers) and channels/sample rate, and whether the encoder is set up.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock does not carry over exclusion: threads still synchronized on the object
	 * returned earlier by getLock do not block threads that use the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public synchronized MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public synchronized byte[] getAudioPrivateData()
	{
		return audioPrivateData;
	}

	public synchronized void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	/**
	 * Both values are written in one synchronized call, but reading them takes two separate getter
	 * calls, so a set between those calls can pair values from different sets.
	 */
	public synchronized void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public synchronized int getEncoderChannels()
	{
		return encoderChannels;
	}

	public synchronized int getEncoderSampleRate()
	{
		return encoderSampleRate;
	}

	public synchronized boolean isSetup()
	{
		return setup;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
