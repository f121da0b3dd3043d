package com.lanteza.wms.stream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The media reader definitions of a VHost, by name (filled from the VHost configuration).
 */
public class MediaReaderList
{
	/**
	 * LinkedHashMap keeps the configured order when the definitions are iterated.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = new LinkedHashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// A null name returns null without a map lookup.
		if (name == null)
			return null;
		return mediaReaderDefs.get(name);
	}
}
