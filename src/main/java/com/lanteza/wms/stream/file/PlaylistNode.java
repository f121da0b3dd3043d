package com.lanteza.wms.stream.file;

/**
 * One item of a VOD playlist: stream name and extension (media reader type), query string, requested
 * start (ms) and length (ms; -1 = to the end, 0 = a single frame) and the play reset flag; plus the
 * start/stop timecodes the player works out from the media (-1 until known).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = null;
	private double playStart = 0;
	/**
	 * -1 plays to the end of the media.
	 */
	private double playLen = -1;
	/**
	 * Defaults to 1, an odd reset flag, so a node built without arguments starts a new playlist.
	 */
	private int playReset = 1;
	/**
	 * Both stay -1 until the player works them out.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	/**
	 * @return requested play length in ms (-1 = to the end, 0 = a single frame)
	 */
	public long getDuration()
	{
		// Any negative length becomes -1; otherwise it is rounded to whole ms, e.g. 2500.6 gives
		// 2501.
		return playLen < 0 ? -1 : Math.round(playLen);
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		// 0 is a valid timecode; only negative values mean unknown.
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
