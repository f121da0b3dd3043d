/*
 * Builds a CEA-608 converter from a class name: the class is loaded by reflection, created with
 * its no-argument constructor, then given the timed text context through init. Any failure is
 * logged, not thrown.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory
{
	private final static Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

	public static ITimedTextCEA608Converter createInstance(ITimedTextContext timedTextCtx, String converterCls)
	{
		ITimedTextCEA608Converter rv = null;
		try
		{
			Class<?> implClass = Class.forName(converterCls);

			if (implClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -10 - 51) + converterCls);
			}
			else
			{
				// Needs an accessible no-argument constructor; a class that does not implement the
				// converter interface fails this cast and is handled by the catch below.
				rv = (ITimedTextCEA608Converter) implClass.newInstance();
				if (rv == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(14 + 29, "") + converterCls);
				}
				else
				{
					rv.init(timedTextCtx);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 9 + 67), e);
		}
		// Null when loading or construction fails.
		return rv;
	}
	
}
