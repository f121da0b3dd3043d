/*
 * Holds a VHost's transcoder definitions in a LinkedHashMap keyed by name, so iterating it follows
 * insertion order, together with a concurrent-transcode limit. Both lookups treat a null name as
 * absent without passing it to the map.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The live stream transcoder definitions of a VHost, by name (filled from the VHost configuration).
 */
public class LiveStreamTranscoderList
{
	/**
	 * The getter returns this map itself, so callers that change what they get change the list.
	 */
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new LinkedHashMap<String, LiveStreamTranscoderItem>();

	// 0: no limit
	private int maximumConcurrentTranscodes = 0;

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		if (name == null)
			return null;
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return name != null && liveStreamTranscoderDefs.containsKey(name);
	}
}
