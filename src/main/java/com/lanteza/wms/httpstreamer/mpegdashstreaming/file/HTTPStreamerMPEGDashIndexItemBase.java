/*
 * Keeps one DASH index item's segment number, start and stop timecodes, creation time and
 * encryption info as plain mutable fields. Simple getters and setters implement
 * IHTTPStreamerMPEGDashIndexItem.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.drm.cenc.CencInfo;

import java.util.Date;

/**
 * The common fields of a DASH segment index item.
 */
public class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	/**
	 * The setters store each value as given; nothing here checks that stop is at or after start.
	 */
	private long index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private Date creationDate = null;
	/**
	 * Null until setEncInfo; an item that is never given encryption info keeps null.
	 */
	private CencInfo encInfo = null;

	public long getIndex()
	{
		return index;
	}

	public void setIndex(long index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Date creationDate)
	{
		this.creationDate = creationDate;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	@Override
	public String toString()
	{
		// Gives, for example, HTTPStreamerMPEGDashIndexItemBase[index:3 start:6000 stop:8000],
		// with the subclass's own name when subclassed; the creation date and encryption info are
		// left out.
		return getClass().getSimpleName() + "[index:" + index + " start:" + startTimecode + " stop:" + stopTimecode + "]";
	}
}
