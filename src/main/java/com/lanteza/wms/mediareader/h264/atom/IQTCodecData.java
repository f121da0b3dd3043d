package com.lanteza.wms.mediareader.h264.atom;

/**
 * The decoder configuration record of a video sample entry (avcC, hvcC).
 */
public interface IQTCodecData
{
	/**
	 * The whole decoder configuration record of the sample entry.
	 */
	byte[] getCodecSpecificBytes();
	int getLevel();
	int getProfile();
}
