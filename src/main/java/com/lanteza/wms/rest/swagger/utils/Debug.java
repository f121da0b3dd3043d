package com.lanteza.wms.rest.swagger.utils;

import org.apache.log4j.Logger;

/** Debug output of the Swagger generators: logged at debug level on the caller's class logger when enabled. */
public class Debug
{
	/**
	 * Returns before any logger lookup when disabled. A null method is printed as "null" by
	 * String.valueOf.
	 */
	public static void debug(boolean debugEnabled, Class<?> loggerClass, Object method, String text)
	{
		if (!debugEnabled)
			return;
		Logger.getLogger(loggerClass).debug(String.valueOf(method) + ": " + text);
	}
}
