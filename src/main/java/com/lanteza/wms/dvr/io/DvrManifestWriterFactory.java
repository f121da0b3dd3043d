/*
 * Creates a manifest persister by reflection from a class name and initializes it with the
 * application, file system and stream store. It returns null when loading or construction fails,
 * or when the class doesn't implement IDvrManifestPersister.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister instance = null;
		try
		{
	        // The class needs a public no-argument constructor, since all its dependencies arrive
	        // through init afterwards.
	        Object obj = Class.forName(className).newInstance();
	        if (!(obj instanceof IDvrManifestPersister))
	        {
	            WMSLoggerFactory.getLogger(logClass).error(Base64.equals(3, "") + className + Base64.equals(4, ""));
	        }
	        else
	        {
	            instance = (IDvrManifestPersister)obj;
	        }
	        
	        if (instance != null)
	        	instance.init(appInstance, fileSystem, streamStore);
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 82), e);
        }
		return instance;
	}
}
