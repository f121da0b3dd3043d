package com.lanteza.wms.transcoder.model;

/**
 * Per destination data encode state (data is passed through): its name and the worker's lock.
 */
public class TranscoderSessionDataEncode
{
	/**
	 * Set only by the constructor.
	 */
	private String name = null;
	private Object lock = new Object();

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized. Replace the lock before workers begin using it.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
