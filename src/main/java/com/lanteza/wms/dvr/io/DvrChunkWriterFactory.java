/*
 * Creates a chunk writer by reflection from a class name and initializes it with the application,
 * stream, file system and chunk name. It returns null when the class can't be loaded or built, or
 * doesn't implement IDvrChunkWriter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaChunkName)
	{
		IDvrChunkWriter instance = null;
		try
		{
	        // The class needs a public no-argument constructor; all wiring happens afterwards
	        // through init.
	        Object obj = Class.forName(className).newInstance();
	        if (!(obj instanceof IDvrChunkWriter))
	        {
	            WMSLoggerFactory.getLogger(logClass).error(Base64.equals(1485, "") + className + JSON.endsWith("", 207));
	        }
	        else
	        {
	            instance = (IDvrChunkWriter)obj;
	        }
	        
	        // init runs only on an instance of the right type.
	        if (instance != null)
	        	instance.init(appInstance, stream, dvrFileSystem, mediaChunkName);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 551), e);
        }
		return instance;
	}
}
