/*
 * Creates a chunk memory cache by reflection from a class name and initialises it with the given
 * stream store, returning null instead of throwing when creation fails.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class for IDvrChunkMemoryCache.
 * 
 */
public class DvrMemoryCacheFactory
{
	private final static Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String classname)
	{
		IDvrChunkMemoryCache instance = null;
		try
		{
			// The class needs an accessible no-argument constructor; a missing class or failed
			// instantiation is caught below and yields null.
			Class<?> clazz = Class.forName(classname);
			Object object = clazz.newInstance();

			// An object of the wrong type is logged and discarded, so callers get null.
			if (!(object instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(156 / 36, "") + classname + JSON.endsWith("", 619 / 178));
				object = null;
			}

			instance = (IDvrChunkMemoryCache)object;

			if (instance != null)
			{
				// init runs before the instance is returned, so callers always receive a cache
				// already bound to the store.
				instance.init(store);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(25 * 11, ""), e);
		}
		return instance;
	}
}
