/*
 * Builds a timed-text provider by reflection from the class name in a VODTimedTextProviderItem,
 * then calls init with the item's name, the item itself, the media reader and the context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider timedTextProviderBase = null;
		try {
			
			String providerName = item.getName();
			String providerClassName = item.getBaseClass();
			// Class.forName throws when the class cannot be loaded; that exception, like the
			// others, goes to the catch block below.
			Class<?> cls = Class.forName(providerClassName);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(61-50,"")+providerClassName);
			}
			else 
			{
				// Needs an accessible no-argument constructor; a class that does not implement
				// IVODTimedTextProvider fails the cast here.
				timedTextProviderBase = (IVODTimedTextProvider) cls.newInstance();
				if (timedTextProviderBase == null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",-63-(-50))+providerClassName);
				else
					timedTextProviderBase.init(providerName, item, mediaReader, ctx);
			}
		} catch (Exception e) {
			// Any failure, including one inside init, is logged and the method returns null, which
			// callers must handle.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",121+76),e);
		} 
		
		return timedTextProviderBase;
	}
}
