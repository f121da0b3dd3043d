/*
 * Builds a chunk interceptor from a class name by reflection, using its no-argument constructor,
 * and calls init(store) on it. Any failure, from a missing class to an exception in init, is
 * logged and yields null, as does a class that does not implement IDvrChunkInterceptorDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> logClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate delegate = null;

		try
		{
			Class<?> classDefinition = Class.forName(className);
			
			Object delegateObj = classDefinition.newInstance();
			
			if (!(delegateObj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(85 + 24, "") + className + JSON.endsWith("", 11 - -35));
				// Nulling the object makes the cast below yield null and skips init.
				delegateObj = null;
			}

			delegate = (IDvrChunkInterceptorDelegate)delegateObj;
			
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 236 / 74), e);
		}

		return delegate;
	}
}
