/*
 * Looks up mediacaster type definitions by name. A null name gives null, and each lookup locks on
 * the map.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// the mediacaster types of a vhost (MediaCasters.xml), by name
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public MediaCasterItem getMediaCasterDef(String mediaCasterType)
	{
		if (mediaCasterType == null)
			return null;
		synchronized (mediaCasterDefs)
		{
			return mediaCasterDefs.get(mediaCasterType);
		}
	}

	/**
	 * Returns the live map itself, so code that changes it has to lock on the map to stay in step
	 * with getMediaCasterDef.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}
}
