/*
 * Describes a playlist request as a start, an optional end and a time scale, which defaults to DVR
 * time. An end of -1 means no end was given, which makes the request a live one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	/**
	 * Start defaults to 0 and end defaults to -1, so a new request is live.
	 */
	private long playlistStart = 0, playlistEnd = -1;

	public DvrPlaylistRequest()
	{
		
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long start)
	{
		playlistStart = start;
	}

	public long getPlaylistStart()
	{
		return playlistStart;
	}

	public void setPlaylistEnd(long end)
	{
		playlistEnd = end;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	public final boolean isLiveRequest()
	{
		return !this.hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		// Any end of 0 or more counts as specified. Setting -1 or lower makes the request live
		// again.
		return playlistEnd > -1;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -64 - -44), isLiveRequest()?Base64.equals(314/49, ""):JSON.endsWith("", 9 - 20), timeScale, playlistStart, hasSpecifiedEnd()?""+playlistEnd:Base64.equals(47 * 27, ""));
	}
}
