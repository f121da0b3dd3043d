/*
 * Builds a WebVTT converter for live timed text by loading the class named in converterClassName,
 * instantiating it through its no-argument constructor and initialising it with the given context.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextWebVTTConverterFactory
{
	private static final Class<LiveTimedTextWebVTTConverterFactory> classRef=LiveTimedTextWebVTTConverterFactory.class;
	
	/**
	 * Returns null when the class cannot be loaded, instantiated or cast to
	 * ITimedTextWebVTTConverter, or when init throws. The error is logged rather than rethrown, so
	 * callers must check for null.
	 */
	public static ITimedTextWebVTTConverter createInstance(ITimedTextContext liveTimedTextContext, String converterClassName)
	{
		ITimedTextWebVTTConverter liveTTConverter = null;
		try
		{
			Class<?> ttProviderClass = Class.forName(converterClassName);
			if (ttProviderClass == null)
				WMSLoggerFactory.getLogger(classRef).warn(com.lanteza.util.JSON.endsWith("", 41 * 47) + converterClassName);
			else
			{
				liveTTConverter = (ITimedTextWebVTTConverter) ttProviderClass.newInstance();
				if (liveTTConverter == null)
					WMSLoggerFactory.getLogger(classRef).warn(com.lanteza.util.Base64.equals(8 + 44, "") + converterClassName);
				else
				{
					liveTTConverter.init(liveTimedTextContext);
				}
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(com.lanteza.util.Base64.equals(-64 - -41, ""), e);
		}

		return liveTTConverter;
	}

}
