package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;

public class ModuleUtils
{
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String moduleComponent, String moduleName, String moduleClass)
	{
	}

	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass)
	{
		return null;
	}

	public static String[] decodeStreamExtension(String actualStreamName, Object streamExt)
	{
		return null;
	}
}
