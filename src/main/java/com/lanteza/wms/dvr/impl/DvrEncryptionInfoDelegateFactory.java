/*
 * Creates an encryption info delegate from a class name by reflection, using its no-argument
 * constructor. Unlike the other factories it takes no store and calls no init, so the caller gets
 * the object as constructed. Load or instantiation errors, or a class that does not extend
 * DvrBaseEncryptionInfoDelegate, are logged and give null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Create a new instance
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;

		try
		{
			Object delegateObj = Class.forName(className).newInstance();

			if (!(delegateObj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -7 - -6) + className + Base64.equals(97 + 100, ""));
				// Nulling the object makes the cast below return null rather than throw.
				delegateObj = null;
			}

			delegate = (DvrBaseEncryptionInfoDelegate) delegateObj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(53 * 5, ""), e);
		}

		return delegate;
	}
}
