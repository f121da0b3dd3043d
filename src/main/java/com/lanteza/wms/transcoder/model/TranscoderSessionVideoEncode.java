/*
 * Holds the encode state of one video rendition: codec info, encoder width, height and frame rate,
 * whether setup is done, frame-skip settings and a key-frames-only flag. Each of these is read and
 * written under the object's own monitor. It also keeps a listener list. Around each encoded frame
 * it calls every listener's before or after hook with this object, the destination and the frame
 * number. An exception from one listener is logged with the session name, and the loop goes on to
 * the next listener.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per destination video encode state: the encoded stream's codec info and frame size/rate, whether
 * the encoder is set up, the behind filter's frame skipping, and the frame listeners.
 */
public class TranscoderSessionVideoEncode
{
	private String name = null;
	/**
	 * A separate monitor that getLock hands out and setLock can replace; the synchronized
	 * accessors below lock the object itself, not this.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	/**
	 * A running count that callers keep next to skipFrameCount; this class only stores it.
	 */
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	/**
	 * Copy-on-write, so adding or removing a listener while a notify loop runs doesn't throw; the
	 * loop sees the list as it was when iteration began.
	 */
	private List<ITranscoderVideoEncoderNotify> frameListeners = new CopyOnWriteArrayList<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public synchronized MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public synchronized boolean isSetup()
	{
		return setup;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public synchronized int getEncoderWidth()
	{
		return encoderWidth;
	}

	public synchronized void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public synchronized int getEncoderHeight()
	{
		return encoderHeight;
	}

	public synchronized void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public synchronized double getEncoderFrameRate()
	{
		return encoderFrameRate;
	}

	public synchronized void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	/** frames to skip between encoded frames, set by the session's behind filter */
	public synchronized int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public synchronized void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public synchronized int getFramesSkipped()
	{
		return framesSkipped;
	}

	public synchronized void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public synchronized boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public synchronized void setKeyFramesOnly(boolean keyFramesOnly)
	{
		this.keyFramesOnly = keyFramesOnly;
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		frameListeners.add(listener);
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		return frameListeners.remove(listener);
	}

	/**
	 * Takes no lock itself; listeners run on the caller's thread in the order they were added.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
		for (ITranscoderVideoEncoderNotify listener : frameListeners)
		{
			try
			{
				listener.onBeforeEncodeFrame(this, destinationVideo, frameNumber);
			}
			catch (Exception e)
			{
				// Catching per listener keeps one failing listener from stopping the rest or from
				// reaching the encode path.
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("TranscoderSessionVideoEncode.notifyOnBeforeEncodeFrame[" + name + "]: ", e);
			}
		}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameNumber)
	{
		for (ITranscoderVideoEncoderNotify listener : frameListeners)
		{
			try
			{
				listener.onAfterEncodeFrame(this, destinationVideo, frameNumber);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error("TranscoderSessionVideoEncode.notifyOnAfterEncodeFrame[" + name + "]: ", e);
			}
		}
	}
}
