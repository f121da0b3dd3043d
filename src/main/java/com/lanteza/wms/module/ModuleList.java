package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in the order Application.xml lists them.
 */
public class ModuleList
{
	/**
	 * A LinkedHashMap keeps load order. Putting an existing name replaces its module but keeps its
	 * first position.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized boolean exists(String moduleName)
	{
		return moduleItems.containsKey(moduleName);
	}

	public synchronized ModuleItem getModuleItem(String moduleName)
	{
		return moduleItems.get(moduleName);
	}

	/**
	 * A copy of the name to module map (in load order).
	 */
	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// This is a snapshot, so callers can iterate it without holding the lock while other
		// threads put.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}

	public synchronized void put(String moduleName, ModuleItem moduleItem)
	{
		moduleItems.put(moduleName, moduleItem);
	}
}
