package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TranscoderSessionVideoEncode
{
	private MediaCodecInfoVideo codecInfo;
	private int framesSkipped;
	private Object lock;
	private int skipFrameCount;

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public Object getLock()
	{
		return lock;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public boolean isKeyFramesOnly()
	{
		return false;
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo streamDestinationVideo, long frameCnt)
	{
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo streamDestinationVideo, long frameCnt)
	{
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderFrameRate(double frameRate)
	{
	}

	public void setEncoderHeight(int param1)
	{
	}

	public void setEncoderWidth(int param1)
	{
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setSetup(boolean param1)
	{
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
}
