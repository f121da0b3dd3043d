/*
 * Builds a live timed-text provider from its configuration item. It loads the class named by the
 * item's base class, creates it with its no-argument constructor, casts it to
 * ILiveTimedTextProvider and calls init with the item's name, the item and the context. Any
 * exception, such as an unknown class or one that is not a provider, is logged rather than thrown.
 * The result is null unless the instance was already created before the failure; a provider whose
 * init throws is still returned.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	private static final Class<LiveTimedTextProviderFactory> thisClass = LiveTimedTextProviderFactory.class;

	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext timedTextLiveContext, LiveTimedTextProviderItem item)
	{
		ILiveTimedTextProvider liveTimedTextProvider = null;
		
		try
		{
			String defName = item.getName();
			String baseClassName = item.getBaseClass();

			Class<?> cls = Class.forName(baseClassName);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", -53 - 2)+baseClassName);
				return null;
			}

			liveTimedTextProvider = (ILiveTimedTextProvider)cls.newInstance();
			if (liveTimedTextProvider == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(23 - 16, "")+baseClassName);
				return null;
			}
			
			liveTimedTextProvider.init(defName, item, timedTextLiveContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals(-10 + 16, ""), e);
		}
		
		return liveTimedTextProvider;
	}
}
