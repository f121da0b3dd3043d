/*
 * Implements every ILivePlayer method with no effect. The void methods do nothing, the two play
 * forms that write to an output stream return 0, the two that start playback return false, and
 * length and size report 0. It keeps no state between calls, so a single instance behaves the same
 * for any stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the play side of a repeater origin stream until (or unless)
 * a repeater player class takes over. Repeater players extend it and override what they send.
 */
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}

	/**
	 * Nothing is written to out, and the sent array is not touched.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		return 0;
	}

	/**
	 * Returns false without looking at the given stream.
	 */
	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean keepState)
	{
	}

	public void pause(int position, long elapsed)
	{
	}

	public void pauseRaw(int position, long elapsed)
	{
	}

	public void seek(int position)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
	}

	public void switchName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
	}

	public void setName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
