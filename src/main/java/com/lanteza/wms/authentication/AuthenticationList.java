/*
 * Authentication items by name. The LinkedHashMap keeps the order they were put, a repeated name
 * replaces the earlier item, and each method locks the list.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authentication methods a vhost defines (Authentication.xml), by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// A null name gives null.
		if (name == null)
			return null;
		return items.get(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}
}
