/*
 * Creates an IDvrTextWriter by reflection from a class name and initializes it with the
 * application, stream, file system and media name. A class that can't be loaded or built, or
 * doesn't implement the interface, yields null and a log entry.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		IDvrTextWriter instance = null;
		try
		{
	        // The class needs a public no-argument constructor; exceptions from loading or
	        // construction are caught and logged below.
	        Object obj = Class.forName(className).newInstance();
	        if (!(obj instanceof IDvrTextWriter))
	        {
	            WMSLoggerFactory.getLogger(logClass).error(Base64.equals(61, "") + className + JSON.endsWith("", 697));
	        }
	        else
	        {
	            instance = (IDvrTextWriter)obj;
	        }
	        if (instance != null)
	        	instance.init(appInstance, stream, dvrFileSystem, mediaName);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 6), e);
        }
		return instance;
	}
}
