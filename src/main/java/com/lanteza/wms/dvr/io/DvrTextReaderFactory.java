/*
 * Creates an IDvrTextReader by reflection from a class name and initializes it with the
 * application, stream, file system and media name. It returns null when the class can't be loaded
 * or built, or has the wrong type.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;

	/**
	 * The stream comes last in this signature but is passed second to init, so callers must follow
	 * this order rather than the one used by the other reader factory.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem dvrFileSystem, String mediaName, IMediaStream stream)
	{
		IDvrTextReader instance = null;
		try
		{
            Object obj = Class.forName(className).newInstance();
            if (!(obj instanceof IDvrTextReader))
            {
                WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 3009) + className + Base64.equals(152, ""));
            }
            else
            {
                instance = (IDvrTextReader)obj;
            }
            if (instance != null)
            	instance.init(appInstance, stream, dvrFileSystem, mediaName);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 81), e);
        }
		return instance;
	}

}
