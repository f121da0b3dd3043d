/*
 * Holds the fields of one AAC frame header: profile, sample-rate index and rate, channel index and
 * count, error-bits flag, raw data block count and size. These are plain getters and setters;
 * nothing is parsed or checked, so values stay exactly as a caller sets them. getSampleCount is
 * the only derived value.
 */
package com.lanteza.wms.media.aac;

public class AACFrame
{
	private int channelIndex;
	private int channels;
	private boolean errorBitsAbsent;
	private int profileObjectType;
	private int rateIndex;
	private int rdb;
	private int sampleRate;
	private int size;

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public int getRdb()
	{
		return rdb;
	}

	// PCM samples per channel in the frame: 1024 per raw data block (rdb holds the block count minus one)
	public int getSampleCount()
	{
		// Example: rdb 0 gives 1024 samples and rdb 3 gives 4096.
		return 1024 * (rdb + 1);
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	@Override
	public String toString()
	{
		// channelIndex, rateIndex and errorBitsAbsent are not included in this text.
		return "{AACFrame: profileObjectType:" + profileObjectType + " sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + " rdb:" + rdb + "}";
	}
}
