/*
 * Holds one cached key result: the PlayReady key with its content id, media id and adaptive group.
 * BuyDRMKeyCache stores it on a successful request and refreshes timecode on each hit. trim
 * compares that last-use time against the cache timeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public class BuyDRMKeyCacheEntry
{
	/**
	 * Milliseconds since the epoch of last use, or -1 until set; protected so the cache in this
	 * package updates it directly.
	 */
	protected long timecode = -1;
	
	protected BuyDRMStreamNameMapMatch match = null;
	protected PlayReadyKeyInfo keyInfo = null;

	protected String contentId = null;
	protected String mediaId = null;
	protected String adaptiveGroup = null;
	
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public BuyDRMStreamNameMapMatch getMatch()
	{
		return match;
	}
	
	public void setMatch(BuyDRMStreamNameMapMatch match)
	{
		this.match = match;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}
	
	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public String getAdaptiveGroup()
	{
		return adaptiveGroup;
	}

	public void setAdaptiveGroup(String adaptiveGroup)
	{
		this.adaptiveGroup = adaptiveGroup;
	}
}
