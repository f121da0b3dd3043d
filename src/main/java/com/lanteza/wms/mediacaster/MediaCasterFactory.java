/*
 * Builds a caster by loading the definition's base class name through reflection, creating it with
 * the no-argument constructor and calling init with the given arguments. Any exception is logged
 * with the definition name, and the method returns null, or the uninitialised instance if init
 * itself threw.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory 
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String mediaCasterId,String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			Class<?> cls = Class.forName(mediaCasterDef.getBaseClass());
			if (cls == null)
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.endsWith("", 126 - 112) + mediaCasterDef.getBaseClass());
			else
			{
				// Needs a public no-argument constructor. A class that does not implement
				// IMediaCaster fails the cast, and the catch below handles it.
				mediaCaster = (IMediaCaster)cls.newInstance(); 

				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 38 + 118)+mediaCasterDef.getBaseClass());
				else
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId,streamExt);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.endsWith("", 109 + 31) + mediaCasterDef.getName()+"",e);
		}
		
		return mediaCaster;
	}
}
