package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

public class SharedObjectClient
{
	private int version;

	public SharedObjectClient(IClient client)
	{
	}

	public Client getClient()
	{
		return null;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
