/*
 * Wraps a map of store definitions whose lookups treat a null name as absent instead of querying
 * the map.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host (DVR.xml), by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public boolean containsDvrStoreDef(String storeName)
	{
		if (storeName == null)
			return false;
		return dvrStoreDefs.containsKey(storeName);
	}

	public DvrStoreItem getDvrStoreDef(String storeItemName)
	{
		if (storeItemName == null)
			return null;
		return dvrStoreDefs.get(storeItemName);
	}

	/**
	 * Returns the map itself, not a copy, and this is how entries get added.
	 */
	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}
}
