/*
 * Builds a chunk UTC delegate from a class name by reflection, using its no-argument constructor,
 * and calls init(store) on it. It returns null and logs if the class cannot be loaded or
 * instantiated, does not implement IDvrChunkUtcDelegate, or init throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;

		try
		{
			Class<?> classDefinition = Class.forName(className);
			
			Object delegateObj = classDefinition.newInstance();
			
			if (!(delegateObj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(895 / 204, "") + className + Base64.equals(126 + 121, ""));
				// Nulling the object makes the cast below yield null, so init is never called on a
				// wrong type.
				delegateObj = null;
			}

			delegate = (IDvrChunkUtcDelegate)delegateObj;
			
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 62 - 44), e);
		}

		return delegate;
	}
}
