package com.lanteza.wms.netconnection;

/**
 * A sequence of net connection ids starting at a given value.
 */
public class NetConnectionID
{
	private int nextId;

	public NetConnectionID(int firstId)
	{
		this.nextId = firstId;
	}

	/**
	 * Returns the current id and then advances it. It is synchronized so two callers never get the
	 * same id: new NetConnectionID(1) hands out 1, 2, 3 and so on.
	 */
	public synchronized int incNetConnectionID()
	{
		return nextId++;
	}
}
