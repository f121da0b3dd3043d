/*
 * Holds one DASH segment. Type, number and creation time are fixed at construction. The fragment
 * list is created once and filled in place through getFragments. Timecode, duration, timescale and
 * the fill flag are set separately afterwards.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One DASH segment: its type (0 muxed, 1 video, 2 audio), its number (-1 for an init segment), its fMP4
 * bytes, and its start and duration in the track timescale.
 */
public class MPEGDashDashChunk
{
	private final int chunkType;
	private final long chunkIndex;
	/**
	 * Stamped when the object is built, not when its bytes are filled, and it cannot be replaced.
	 */
	private final Date creationDate = new Date();
	private PacketFragmentList fragments = new PacketFragmentList();
	private long timecode = 0;
	private long duration = 0;
	/**
	 * Defaults to 1000 units a second until setTimescale, so at the default a duration of 2000 is
	 * two seconds.
	 */
	private long timescale = 1000;
	private boolean fillSuccessful = true;

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}


	public Date getCreationDate()
	{
		return creationDate;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
