package com.lanteza.wms.media.model;

/**
 * subclasses must supply every getter except getNALUnitLen, which defaults to 0.
 */
public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public abstract int getCodec();

	public abstract int getFrameWidth();

	public abstract int getFrameHeight();

	public abstract int getDisplayWidth();

	public abstract int getDisplayHeight();

	public abstract double getFrameRate();

	public abstract int getProfile();

	public abstract int getLevel();

	// length of the NAL unit size field; 0 for codecs that are not NAL unit based
	public int getNALUnitLen()
	{
		return 0;
	}
}
