package com.lanteza.wms.client;

/**
 * A sequence of client ids starting at a given value.
 */
public class ClientID
{
	private int nextId;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	/**
	 * Returns the current value, then advances it; synchronized so two threads never get the same
	 * id. Past Integer.MAX_VALUE the ids wrap to negative.
	 */
	public synchronized int next()
	{
		return nextId++;
	}
}
