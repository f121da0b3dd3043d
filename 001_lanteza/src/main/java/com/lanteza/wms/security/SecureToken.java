package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

public class SecureToken
{
	private IClient client;

	public SecureToken(String tokenGUID, SecureTokenDef secureTokenDef)
	{
	}

	public IClient getClient()
	{
		return client;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return null;
	}

	public int getUsageCount()
	{
		return 0;
	}

	public int incUsageCount()
	{
		return 0;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
}
