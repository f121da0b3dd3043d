/*
 * Builds an ITimedTextWebVTTConverter by loading the named class by reflection. It creates an
 * instance with the no-argument constructor and calls init with the given context before returning
 * it.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory 
{	
	private final static Class<TimedTextWebVTTConverterFactory> loggerClass = TimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext ctx, String converterClass)
	{
		ITimedTextWebVTTConverter instance = null;
		try
		{
			Class<?> tClass=Class.forName(converterClass);
			if (tClass == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",38-24)+converterClass);
			else
			{
				instance = (ITimedTextWebVTTConverter)tClass.newInstance();
				if (instance == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",390/65)+converterClass);
				else
					instance.init(ctx);
			}
		}
		catch (Exception e)
		{	
			// If loading, constructing or casting fails, for example with an unknown class name or
			// a class that is not a converter, the error is logged and null is returned. If init
			// throws, the error is also logged, but the instance already created is still
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-43-(-25),""),e);
		}
		
		return instance;
	}
}
