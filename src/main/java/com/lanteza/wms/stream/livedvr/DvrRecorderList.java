package com.lanteza.wms.stream.livedvr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The DVR recorder definitions of a VHost, by name (filled from the VHost configuration).
 */
public class DvrRecorderList
{
	/**
	 * Insertion-ordered, so definitions iterate in the order they were added. getDvrRecorderDefs
	 * returns this map itself.
	 */
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new LinkedHashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		// A null name finds nothing.
		if (name == null)
			return null;
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return name != null && dvrRecorderDefs.containsKey(name);
	}
}
