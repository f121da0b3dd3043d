package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media writer definitions of a VHost, by name (filled from the VHost configuration).
 */
public class MediaWriterList
{
	/**
	 * LinkedHashMap keeps the definitions in the order they were added.
	 */
	private Map<String, MediaWriterItem> mediaWriterDefs = new LinkedHashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// A null name returns null without a map lookup.
		if (name == null)
			return null;
		return mediaWriterDefs.get(name);
	}
}
