/*
 * Holds five name-keyed maps, one per kind of definition, each created empty with the object. The
 * map getters return the backing maps themselves, so entries added through them are what the
 * by-name lookups later find.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

// the timed text definitions of a vhost (types, output types, VOD and live providers, live ingest types), each by name
public class TimedTextProviderConfiguration
{
	/**
	 * LinkedHashMap keeps definitions in the order they were added when iterated.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new LinkedHashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new LinkedHashMap<String, TimedTextOutputTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new LinkedHashMap<String, TimedTextLiveIngestTypeItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		// A null name returns null without touching the map, even though a LinkedHashMap would
		// accept a null key.
		return name == null ? null : timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String outputType)
	{
		return outputType == null ? null : timedTextOutputTypeDefs.get(outputType);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return name == null ? null : vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		// False for a null name, matching the null result of getVODTimedTextProviderDef.
		return name != null && vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		// Live provider definitions have no by-name lookup here; callers search the returned map.
		return liveTimedTextProviderDefs;
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}
}
