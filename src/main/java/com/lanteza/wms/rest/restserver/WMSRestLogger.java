/*
 * Caches the log4j logger named after this package; the constructor only forces its creation.
 */
package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/** The log4j logger of the REST server. */
public class WMSRestLogger
{
	private static volatile Logger logger = null;

	public WMSRestLogger()
	{
		getLogger();
	}

	public static Logger getLogger()
	{
		if (logger == null)
			logger = Logger.getLogger(WMSRestLogger.class.getPackage().getName());
		return logger;
	}
}
