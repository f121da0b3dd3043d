/*
 * Instantiates a playlist request delegate by class name through reflection. The class must be
 * loadable and have an accessible no-argument constructor. Any failure, or an object that is not a
 * DvrBasePlaylistRequestDelegate, is logged and results in null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	@SuppressWarnings("rawtypes")
	private static final Class logClass = DvrPlaylistRequestDelegateFactory.class;;

	public DvrPlaylistRequestDelegateFactory()
	{
	}

	/**
	 * Callers get null rather than an exception, so they must check the result before use.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClass)
	{
		DvrBasePlaylistRequestDelegate instance = null;

		try
		{
			Object obj = Class.forName(delegateClass).newInstance();
	
			// prevent accidentally setting delegate with wrong class type
			if (!(obj instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(-65 - 54, "")+delegateClass+JSON.endsWith("", -4- -33));
				obj = null;
			}
			instance = (DvrBasePlaylistRequestDelegate) obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 37*13), e);
		}
		return instance;
	}
}
