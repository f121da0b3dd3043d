/*
 * Holds a frame type, which starts at 0 until a subclass or caller sets it, and a PTS, both
 * through plain getters and setters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameBase implements ICupertinoEncInfoFrame
{

	protected int frameType = 0;
	protected long pts;

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getPTS()
	{
		return pts;
	}

	public void setPTS(long pts)
	{
		this.pts = pts;
	}

}
