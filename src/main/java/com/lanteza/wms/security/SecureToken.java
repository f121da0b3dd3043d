package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * One token handed out by HTTPSecureTokens: its id, its kind, how often it was presented, and the client that
 * first used it.
 */
public class SecureToken
{
	private final String tokenGUID;
	private final SecureTokenDef secureTokenDef;
	/**
	 * Milliseconds since the epoch, taken at construction.
	 */
	private final long createTime = System.currentTimeMillis();
	/**
	 * Counts every presentation, rejected ones included. The first caller gets 1.
	 */
	private int usageCount = 0;
	/**
	 * Set only by the connect that got a usage count of 1.
	 */
	private IClient client = null;

	public SecureToken(String tokenGUID, SecureTokenDef secureTokenDef)
	{
		this.tokenGUID = tokenGUID;
		this.secureTokenDef = secureTokenDef;
	}

	public String getTokenGUID()
	{
		return tokenGUID;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}

	public synchronized int incUsageCount()
	{
		return ++usageCount;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}
}
