package com.lanteza.wms.transcoder.model;

public class TranscoderNativeVideoFrame
{
	public byte[] bytes;
	public int height;
	public int width;
	private int dstAlign;
	private int dstHeight;
	private int dstWidth;
	private int dstX;
	private int dstY;

	public int getDstAlign()
	{
		return dstAlign;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public int getDstX()
	{
		return dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public int getHeight()
	{
		return 0;
	}

	public Object getTimecode()
	{
		return null;
	}

	public int getWidth()
	{
		return 0;
	}

	public boolean isGood()
	{
		return false;
	}

	public boolean isValid()
	{
		return false;
	}

	public void setBytes(byte[] buffer)
	{
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public void setFourcc(long param1)
	{
	}

	public void setFrameStartOffset(int param1)
	{
	}

	public void setHeight(Object height)
	{
	}

	public void setStride(int param1)
	{
	}

	public void setWidth(Object width)
	{
	}
}
