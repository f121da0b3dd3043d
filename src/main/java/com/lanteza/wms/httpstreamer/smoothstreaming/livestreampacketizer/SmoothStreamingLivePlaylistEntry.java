/*
 * Holds one rendition's settings as plain unsynchronized fields. The playlist's put sets index,
 * and remapBitrates rewrites both bitrate and bitrateNum; the other fields change only through
 * their setters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live Smooth Streaming playlist.
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position within the playlist, kept stable when the same bitrate is re-put.
	 */
	private int index = 0;
	private String bitrate = null;
	/**
	 * Kept apart from bitrate: remapBitrates never changes it.
	 */
	private String playlistBitrate = null;
	/**
	 * Set by remapBitrates when the new bitrate parses as an int; otherwise it keeps its previous
	 * value, 0 at first.
	 */
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = -1;
	private int entryBitrateAudio = -1;
	private int entryBitrateVideo = -1;
	private int entryType = -1;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
