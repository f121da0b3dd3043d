package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame exchanged with the native transcoder (overlay images going in, grabbed frames
 * coming out): the pixel bytes with their fourcc, stride and start offset, the frame size, and for
 * overlays the destination rectangle and alignment flags.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * -1 until something writes the field directly, because there is no setter.
	 */
	public long timecode = -1;
	private int dstX = 0;
	private int dstY = 0;
	private int dstWidth = 0;
	private int dstHeight = 0;
	private int dstAlign = 0;

	/** pixels are present and the frame has a size */
	public boolean isGood()
	{
		// Does not check that the buffer is large enough for the frame; isValid does that.
		return bytes != null && width > 0 && height > 0;
	}

	/** the pixel buffer holds the whole frame as described by offset, stride and height */
	public boolean isValid()
	{
		if (!isGood())
			return false;
		// A stride of zero or below falls back to four bytes per pixel. Example: width 640, height
		// 360, no stride, offset 0 needs 640*4*360 = 921600 bytes.
		int lineBytes = stride > 0 ? stride : (width << 2);
		// Long arithmetic keeps a large stride times height from wrapping int and passing the
		// check by accident.
		return frameStartOffset >= 0 && ((long)frameStartOffset + ((long)lineBytes * height)) <= bytes.length;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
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

	public long getTimecode()
	{
		return timecode;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
