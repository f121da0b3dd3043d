package com.lanteza.wms.security;

/**
 * A kind of secure token the vhost hands out (HTTPSecureTokens): its id, the secret tokens are encrypted with,
 * and what happens when a token is used a second time (kill the first client, and/or notify it).
 */
public class SecureTokenDef
{
	private String id = null;
	private String sharedSecret = null;
	/**
	 * Both flags start false, so by default a reused token is only rejected and nothing is done to
	 * the first client.
	 */
	private boolean doKill = false;
	private boolean doNotify = false;

	public SecureTokenDef(String id, String sharedSecret)
	{
		this.id = id;
		this.sharedSecret = sharedSecret;
	}

	public String getId()
	{
		return id;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public void setDoKill(boolean doKill)
	{
		this.doKill = doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}

	public void setDoNotify(boolean doNotify)
	{
		this.doNotify = doNotify;
	}
}
