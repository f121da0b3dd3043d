package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, and the version of the shared object it last received.
 */
public class SharedObjectClient
{
	private final IClient client;
	// -1: nothing received yet, the first update is a full one
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	/**
	 * Setting this back to -1 makes the next update a full one again, as for a newly connected
	 * client.
	 */
	public void setVersion(int version)
	{
		this.version = version;
	}
}
