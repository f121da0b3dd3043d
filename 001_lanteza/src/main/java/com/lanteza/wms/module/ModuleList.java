package com.lanteza.wms.module;

import java.util.Map;

public class ModuleList
{
	public boolean exists(String moduleName)
	{
		return false;
	}

	public ModuleItem getModuleItem(String param1)
	{
		return null;
	}

	public Map getModuleItems()
	{
		return null;
	}

	public void put(String moduleName, ModuleItem moduleItem)
	{
	}
}
