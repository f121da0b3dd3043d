package com.lanteza.wms.mediareader.h264.atom;

/**
 * An esds box (MPEG-4 ES_Descriptor) of an audio sample entry: the DecoderConfigDescriptor
 * values and the DecoderSpecificInfo bytes (the AAC AudioSpecificConfig).
 */
public class ESDSData
{
	public int objecType;
	public int streamType;
	public int bufferSize;
	public int maxBitRate;
	public int avgBitRate;
	/**
	 * Null until assigned; getSpecData returns this same array, not a copy.
	 */
	public byte[] specData;

	public byte[] getSpecData()
	{
		return specData;
	}
}
