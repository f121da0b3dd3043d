/*
 * Keeps one HDS index item's fragment number and its start and stop timecodes as plain mutable
 * fields. Simple getters and setters implement IHTTPStreamerSanJoseIndexItem.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * The common fields of an HDS fragment index item.
 */
public class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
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

	@Override
	public String toString()
	{
		// Prints, for example, HTTPStreamerSanJoseIndexItemBase[index:2 start:4000 stop:8000],
		// using a subclass's own simple name when subclassed.
		return getClass().getSimpleName() + "[index:" + index + " start:" + startTimecode + " stop:" + stopTimecode + "]";
	}
}
