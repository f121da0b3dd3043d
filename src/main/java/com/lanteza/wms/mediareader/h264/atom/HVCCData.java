package com.lanteza.wms.mediareader.h264.atom;

/**
 * An hvcC box (HEVCDecoderConfigurationRecord) of an H.265 sample entry: its bytes, and the
 * profile and level decoded from it.
 */
public class HVCCData implements IQTCodecData
{
	/**
	 * Record bytes as read. Profile and level are kept apart and are not recomputed from these
	 * bytes when either is set.
	 */
	private byte[] codecSpecificBytes;
	private int level;
	private int profile;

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
