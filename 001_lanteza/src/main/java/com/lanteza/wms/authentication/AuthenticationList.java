package com.lanteza.wms.authentication;

public class AuthenticationList
{
	public boolean exists(String username)
	{
		return false;
	}

	public AuthenticationItem getAuthenticationItem(String authenticationName)
	{
		return null;
	}

	public void put(String username, AuthenticationItem item)
	{
	}
}
