package com.lanteza.wms.mediacaster;

// source of the ids of mediacaster streams, counting up from a start value
public class MediaCasterID
{
	private int nextId = 0;

	public MediaCasterID(int startId)
	{
		this.nextId = startId;
	}

	/**
	 * Returns the current id, then advances it; synchronized so two callers never share an id.
	 */
	public synchronized int incMediaCasterID()
	{
		return nextId++;
	}
}
