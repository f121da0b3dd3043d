/*
 * Forwards every play-side call, including the four play forms, pause, seek, naming, reset,
 * logging, length and size, to the player field. init is the required first call: it records the
 * parent stream and the stream map, takes the parent's context string when there is one, creates a
 * LivePlayer when no player has been set, and then initialises the player. A forwarding method
 * called before any player exists would throw a NullPointerException.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * The play class of live stream types: binds a play stream (parent) to an ILivePlayer that sends
 * the packets of the live source stream to it. A subclass may set player before init; otherwise
 * a LivePlayer is used.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected ILivePlayer player = null;
	/**
	 * Stays empty when the stream is null or has no context string.
	 */
	protected String contextStr = "";

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		if (stream != null && stream.getContextStr() != null)
			this.contextStr = stream.getContextStr();
		// A player assigned by a subclass before init is kept; only when none was set is a
		// LivePlayer created.
		if (player == null)
			player = new LivePlayer(this);
		// Runs for both a supplied player and a created one, with the same stream and map the play
		// stream was given.
		player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// a plain live player has no repeater side; repeater play classes override this
	}

	public boolean play()
	{
		return player.play();
	}

	public boolean play(IMediaStream sourceStream)
	{
		return player.play(sourceStream);
	}

	/**
	 * Returns whatever the player returns; a NullLivePlayer always returns 0 and leaves stats
	 * unwritten.
	 */
	public int play(OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats)
	{
		return player.play(outStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, stats);
	}

	public int play(IMediaStream sourceStream, OutputStream outStream, AMFObj respAMFAudioObj, AMFObj respAMFVideoObj, AMFObj respAMFDataObj, long[] stats)
	{
		return player.play(sourceStream, outStream, respAMFAudioObj, respAMFVideoObj, respAMFDataObj, stats);
	}

	public void close()
	{
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void reset(boolean keepState)
	{
		player.reset(keepState);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void pause(int isPaused, long bytes)
	{
		player.pause(isPaused, bytes);
	}

	public void pauseRaw(int isPaused, long bytes)
	{
		player.pauseRaw(isPaused, bytes);
	}

	public void seek(int offset)
	{
		player.seek(offset);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		player.setName(name, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}

	public void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		player.stopName(name, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}

	public void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType)
	{
		player.switchName(switchName, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
