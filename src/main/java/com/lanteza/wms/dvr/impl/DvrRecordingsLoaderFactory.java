/*
 * Creates a DVR recordings loader from a class name given at runtime. The class is loaded and
 * built through its public no-argument constructor, type-checked, then bound to the stream manager
 * through init. It returns null when the class cannot be loaded or built, or is not a loader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class that loads a custom recordings loader class by name.
 */
public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;
	
	public DvrRecordingsLoaderFactory()
	{
	}
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String loaderClass) 
	{
		IDvrRecordingsLoader instance = null;
		
		try
		{
			Object obj = Class.forName(loaderClass).newInstance();

			if (!(obj instanceof IDvrRecordingsLoader)) 
			{
                WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -54 - -13) + loaderClass + JSON.endsWith("", 897 / 246));
                // Clearing obj makes the cast below yield null instead of throwing
                // ClassCastException, and skips init.
                obj = null;
			}
			
			instance = (IDvrRecordingsLoader)obj;
			if (instance != null)
				instance.init(streamManager);
		}
		catch (Exception e) 
		{
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 57 * 41), e);
		}
		return instance;
		
	}

}
