package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one pass: packet counts per type, first and last timecode written,
 * total bytes, and whether it hit the end of the media (or of the requested range).
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 until the first timecode of a pass is recorded.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call of a pass also sets firstTC: calls with 100 and then 140 leave first 100
		// and last 140. A negative first value leaves firstTC unset, so the next call sets it.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		// Replaces the total rather than adding to it.
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
