/*
 * Holds a test's key and name, set by the constructor, and its own properties object, which
 * getProperties returns.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String key = null;
	private String name = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String key, String name)
	{
		this.key = key;
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
