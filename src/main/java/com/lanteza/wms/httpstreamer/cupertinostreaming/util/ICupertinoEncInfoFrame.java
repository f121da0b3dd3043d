package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * An encrypted audio or video frame's description: its frame type and presentation time.
 */
public interface ICupertinoEncInfoFrame
{
	int getFrameType();
	void setFrameType(int frameType);
	/**
	 * No unit for the PTS is fixed here.
	 */
	long getPTS();
	void setPTS(long pts);
}
