package com.lanteza.wms.mediareader.h264.atom;

/**
 * An avcC box (AVCDecoderConfigurationRecord) of an H.264 sample entry: its bytes, and the
 * profile, profile compatibility and level bytes it starts with.
 */
public class AVCCData implements IQTCodecData
{
	/**
	 * Whole record as read. Profile and level are stored apart and are not derived from these
	 * bytes here.
	 */
	private byte[] codecSpecificBytes;
	private int level;
	private int profile;
	private int avcProfileCompat;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public int getLevel()
	{
		return level;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}
}
