package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class SecureTokenManager
{
	public void addSession(String param1, SecureTokenHTTP secureToken)
	{
	}

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		return null;
	}

	public SecureTokenHTTP getSecureToken(String param1)
	{
		return null;
	}

	public Map getSecureTokenDefs()
	{
		return null;
	}

	public Map getTokenList()
	{
		return null;
	}

	public String newGUID()
	{
		return null;
	}

	public void registerClient(IClient client, SecureToken secureToken)
	{
	}

	public void removeSession(String param1)
	{
	}

	public void unregisterClient(IClient client)
	{
	}
}
