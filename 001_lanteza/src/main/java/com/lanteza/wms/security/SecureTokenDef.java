package com.lanteza.wms.security;

public class SecureTokenDef
{
	public SecureTokenDef(Object param1, Object param2)
	{
	}

	public String getSharedSecret()
	{
		return null;
	}

	public boolean isDoKill()
	{
		return false;
	}

	public boolean isDoNotify()
	{
		return false;
	}
}
