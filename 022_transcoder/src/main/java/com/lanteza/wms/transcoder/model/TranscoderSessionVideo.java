package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.List;

public class TranscoderSessionVideo
{
	private MediaCodecInfoVideo codecInfo;
	private int decoderFilter;
	private double decoderFrameRate;
	private int encoderCount;
	private boolean lastDecodeKeyFrame;
	private boolean packetInProcess;
	private int passThroughCount;
	private boolean waitForKeyFrame;

	public TranscoderSessionVideo(TranscoderSession param1)
	{
	}

	public TranscoderSessionVideoEncode addEncodeSession(String param1)
	{
		return null;
	}

	public void addEncoderFrameCounter(long encoderFrameIndex, int activeEncoderWorkers)
	{
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
	}

	public void addPacket(TranscoderAMFPacketHolder param1)
	{
	}

	public void addPacket(TranscoderAMFPacketHolder param1, int param2)
	{
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public long getDecoderNextFrame()
	{
		return 0;
	}

	public long getDecoderTotalFrames()
	{
		return 0;
	}

	public TranscoderSessionVideoEncode getEncode(String param1)
	{
		return null;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		return null;
	}

	public long getEncoderNextFrame()
	{
		return 0;
	}

	public long getEncoderTotalFrames()
	{
		return 0;
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		return null;
	}

	public Object getLock()
	{
		return null;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void incDecoderCurrentFrame()
	{
	}

	public void incDecoderSentFrames()
	{
	}

	public void incEncoderSentFrames()
	{
	}

	public boolean isDecoderWorkWaiting()
	{
		return false;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public boolean isScalerWorkWaiting()
	{
		return false;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void markEncoderAllFramesDone()
	{
	}

	public void markEncoderFrameDone(long frameIndex)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		return null;
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return null;
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		return null;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
	}

	public void setDecoderConfigInfo(H265CodecConfigInfo configInfo)
	{
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public void setDecoderHeight(int height)
	{
	}

	public void setDecoderTotalFrames(int param1)
	{
	}

	public void setDecoderWidth(int width)
	{
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public void setEncoderTotalFrames(int param1)
	{
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}
}
