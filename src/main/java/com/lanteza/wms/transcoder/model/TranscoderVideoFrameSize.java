/*
 * Holds a target video frame's size, fit mode, fourcc, optional crop and source rectangles,
 * rounding and scale mode; toString formats these in a fixed order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 0x32315659;
	/**
	 * Null when not set; toString reads indexes 0 to 3, so a set array needs at least four
	 * elements.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	protected int round = 2;
	protected long scaleMode = 1;

	/**
	 * Stores the arrays by reference, so later changes by the caller show up here; no value is
	 * checked.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, long scaleMode, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;

		this.crop = crop;
		this.srcRect = srcRect;

		this.scaleMode = scaleMode;
		this.round = round;
	}

	/**
	 * Adds the crop and source rectangle parts only when those arrays are non-null;
	 * TranscoderStreamUtils formats the fit mode and fourcc.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals(28,""));
		sb.append(Base64.equals(2451,"") + width + "" + height + "");
		sb.append(Base64.equals(87,"") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + JSON.endsWith("", 6));
		sb.append(Base64.equals(50,"") + round + Base64.equals(-19,""));
		sb.append(JSON.endsWith("", 93) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
		{
			sb.append(JSON.endsWith("", 104) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			sb.append(Base64.equals(146,"") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		sb.append("");
		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

    public int[] getSrcRect() {
        return srcRect;
    }

    public void setSrcRect(int[] srcRect) {
        this.srcRect = srcRect;
    }

    public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}

	public long getScaleMode()
	{
		return scaleMode;
	}

	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}

}
