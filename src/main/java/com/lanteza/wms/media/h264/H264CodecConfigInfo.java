package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

/**
 * Fields parsed from an H.264 parameter set; chromaFormatIDC 1 and frameMbsOnlyFlag 1 are the
 * defaults until set.
 */
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	public int spsID = 0;
	public int chromaFormatIDC = 1;
	public int separateColourPlaneFlag = 0;
	public int bitDepthLumaMinus8 = 0;
	public int bitDepthChromaMinus8 = 0;
	public int log2MaxFrameNumMinus4 = 0;
	public int picOrderCntType = 0;
	public int log2MaxPicOrderCntLsbMinus4 = 0;
	public int maxNumRefFrames = 0;
	public int frameMbsOnlyFlag = 1;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	public int aspectRatioIDC = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public int numUnitsInTick = 0;
	public int timeScale = 0;
	public int fixedFrameRateFlag = 0;

	/**
	 * Frame and display sizes are stored separately, and the getters return them unchanged, with
	 * no cropping applied here.
	 */
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * 0 until set; toString leaves it out then.
	 */
	public double frameRate = 0;
	/**
	 * Size in bytes of each NAL unit length field, 4 unless set.
	 */
	public int nalUnitLen = 4;

	@Override
	public int getCodec()
	{
		return 7;
	}

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + (frameRate > 0 ? " frameRate:" + frameRate : "") + "}";
	}
}
