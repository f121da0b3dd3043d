package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sources of a media cache by name, in the order configured. A media name belongs to the first source
 * that can handle it (whose prefix it starts with).
 */
public class MediaCacheSources
{
	/**
	 * LinkedHashMap keeps insertion order, which decides which source getSource finds first.
	 */
	private final Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	/**
	 * Null names or sources are ignored silently. Re-adding a name replaces its source but keeps
	 * its original position.
	 */
	public synchronized void addSource(String sourceName, IMediaCacheSource source)
	{
		if (sourceName == null || source == null)
			return;
		sources.put(sourceName, source);
	}

	public synchronized IMediaCacheSource removeSource(String sourceName)
	{
		return sources.remove(sourceName);
	}

	/**
	 * The first source whose canHandle accepts the media name wins, even if later ones would too.
	 */
	public synchronized IMediaCacheSource getSource(String mediaName)
	{
		if (mediaName == null)
			return null;
		for (IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	/**
	 * This exact lookup is case-sensitive, unlike MediaCacheSourceFilter.
	 */
	public synchronized IMediaCacheSource getSourceByName(String sourceName)
	{
		if (sourceName == null)
			return null;
		return sources.get(sourceName);
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public synchronized List<String> getSourceNames()
	{
		return new ArrayList<String>(sources.keySet());
	}
}
