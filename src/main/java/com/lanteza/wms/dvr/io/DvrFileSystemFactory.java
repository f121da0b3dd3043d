/*
 * Creates a DVR file system by reflection from a class name and initializes it with the
 * application, a namespace and an options string. The result is null when the class can't be
 * loaded or built, or isn't an IDvrFileSystem; errors are logged instead of thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String namespace, String options)
	{
		IDvrFileSystem instance = null;
		try
		{
	        Object obj = Class.forName(className).newInstance();
	        if (!(obj instanceof IDvrFileSystem))
	        {
	            WMSLoggerFactory.getLogger(logClass).error(Base64.equals(171, "") + className + JSON.endsWith("", -10));
	        }
	        else
	        {
	            instance = (IDvrFileSystem)obj;
	        }
	        if (instance != null)
	        	instance.init(appInstance, namespace, options);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 4), e);
        }
		return instance;
	}

}
