/*
 * Creates and initializes a purge controller by class name through reflection. The loaded class
 * needs an accessible no-argument constructor and must implement IDvrPurgeController.
 * init(streamStore) runs only on a successfully created instance, so the controller is bound to
 * its store before it is returned. Any exception, including one thrown by init, is logged and null
 * is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
	@SuppressWarnings("rawtypes")
	private static final Class logClass = DvrPurgeControllerFactory.class;;
	
	public DvrPurgeControllerFactory()
	{
		super();
	}

	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String controllerClass)
	{
		IDvrPurgeController instance = null;

		try
		{
			Object o = Class.forName(controllerClass).newInstance();
	
			if (!(o instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(-13 + 21, "")+controllerClass+Base64.equals(21 * 43, ""));
				o = null;
			}
			instance = (IDvrPurgeController) o;
			if (instance != null)
			{
				instance.init(streamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 850/229), e);
		}
		return instance;
	}
	
}
