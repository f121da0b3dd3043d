/*
 * Creates a caption delegate from a class name: it loads the class, builds it with its no-argument
 * constructor, casts it to IVODTimedTextDelegate and calls init. Any failure along the way, such
 * as an unknown class or one that is not a delegate, is logged and null is returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> logClass = VODTimedTextDelegateFactory.class;

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String className)
	{
		IVODTimedTextDelegate ret = null;
		
		try
		{
			Class<?> cl = Class.forName(className);
			
			if (cl == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(-52 - -26, "") + className);
			}
			else
			{
				ret = (IVODTimedTextDelegate)cl.newInstance();
				if (ret == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 40 + 66) + className);
				}
				else
				{
					// Passing null leaves the delegate's supportedInterface at its own value.
					ret.init(mediaReader, ctx, null);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -22 - 22), e);
		}
		
		return ret;
	}

}
