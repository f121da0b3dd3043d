/*
 * All fields start as null or false, so a fresh instance makes WMSClientResource send no
 * credentials at all.
 */
package com.lanteza.wms.rest;

/** How WMSClientResource reaches a REST server: its base URL and the credentials (Basic or Digest) to send. */
public class WMSClientSecurity
{
	private String serverURL = null;
	private String username = null;
	private String password = null;
	private boolean basicAuth = false;
	/**
	 * When set, digest overrides basicAuth: the first request goes out without credentials, and
	 * the server's challenge then picks the scheme.
	 */
	private boolean digest = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}

	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}
}
