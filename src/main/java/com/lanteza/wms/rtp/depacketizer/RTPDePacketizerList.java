package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the depacketizer definitions of a vhost by name, in the order they were defined
public class RTPDePacketizerList
{
	/**
	 * LinkedHashMap keeps definition order for the name list. Putting an existing name replaces
	 * its item but keeps its first position.
	 */
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem dePacketizerItem)
	{
		items.put(name, dePacketizerItem);
	}

	public synchronized boolean exists(String name)
	{
		// A null name is never found, and the map is not consulted for it.
		return name != null && items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return name == null ? null : items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
