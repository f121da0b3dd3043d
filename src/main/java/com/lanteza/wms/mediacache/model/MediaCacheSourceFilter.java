package com.lanteza.wms.mediacache.model;

/**
 * One entry of an application's list of media cache sources it may read through: a source name, or a name
 * ending in * for all sources starting with it (* alone: all sources). Names compare without regard to case.
 */
public class MediaCacheSourceFilter
{
	private final String name;

	public MediaCacheSourceFilter(String name)
	{
		// Null becomes an empty name, which matches only an empty source name. Trimming keeps " *"
		// a wildcard.
		this.name = name == null ? "" : name.trim();
	}

	public String getName()
	{
		return name;
	}

	public boolean isMatch(String sourceName)
	{
		if (sourceName == null)
			return false;
		// A lone "*" gives an empty prefix and so matches every non-null source name.
		if (name.endsWith("*"))
		{
			String prefix = name.substring(0, name.length() - 1);
			return sourceName.toLowerCase().startsWith(prefix.toLowerCase());
		}
		return name.equalsIgnoreCase(sourceName);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
