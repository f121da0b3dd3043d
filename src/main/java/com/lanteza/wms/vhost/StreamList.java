package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a VHost (Streams.xml): stream type name -> StreamItem (base class, play class, properties).
 * StreamUtils.loadConfigFile fills it through getStreamDefs().put(name, item).
 */
public class StreamList
{
	/**
	 * A synchronized LinkedHashMap keeps types in the order they were put. Iterating
	 * getStreamDefs() needs a lock on that map, as getStreamTypeNames takes.
	 */
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new LinkedHashMap<String, StreamItem>());

	public StreamItem getStreamDef(String streamType)
	{
		// A null type gives null without a map lookup.
		if (streamType == null)
			return null;
		return streamDefs.get(streamType);
	}

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public List<String> getStreamTypeNames()
	{
		synchronized(streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}
