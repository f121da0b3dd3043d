/*
 * Stores tests by key in insertion order, under the map's lock; putting an existing key replaces
 * its test.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerformanceTestList
{
	private Map<String, PerformanceTest> tests = new LinkedHashMap<String, PerformanceTest>();

	public void put(String key, PerformanceTest testInstance)
	{
		synchronized(tests)
		{
			tests.put(key, testInstance);
		}
	}
}
