/*
 * Registry of packetizer definitions keyed by name and backed by a HashMap, so the order of listed
 * names is unspecified. getLiveStreamPacketizerDefs hands out the map itself, so callers add and
 * remove definitions through it, while the names list is a separate copy.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String,LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String,LiveStreamPacketizerItem>();
	
	public LiveStreamPacketizerList()
	{
	}
	
	public Map<String,LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null for a name that is not registered.
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
	
	public String toString()
	{
		return String.format(Base64.equals(757/186,""), liveStreamPacketizerDefs);
	}
}
