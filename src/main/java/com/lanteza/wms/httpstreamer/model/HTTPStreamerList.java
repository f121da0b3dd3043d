package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host (HTTPStreamers.xml), by name, and the order they were defined in.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	/**
	 * Holds the names in definition order, which the map loses; callers get the live map and list,
	 * so both must be kept in step.
	 */
	private List<String> order = new ArrayList<String>();

	public boolean containsHTTPStreamerDef(String httpStreamerName)
	{
		// A null name never matches, even though a HashMap would accept a null key.
		if (httpStreamerName == null)
			return false;
		return httpStreamerDefs.containsKey(httpStreamerName);
	}

	public HTTPStreamerItem getHTTPStreamerDef(String httpStreamerName)
	{
		if (httpStreamerName == null)
			return null;
		return httpStreamerDefs.get(httpStreamerName);
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public List<String> getOrder()
	{
		return order;
	}
}
