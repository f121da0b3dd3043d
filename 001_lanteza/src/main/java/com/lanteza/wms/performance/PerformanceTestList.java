package com.lanteza.wms.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

	public PerformanceTest get(String key)
	{
		synchronized(tests)
		{
			return tests.get(key);
		}
	}

	public List<PerformanceTest> getTests()
	{
		synchronized(tests)
		{
			return new ArrayList<PerformanceTest>(tests.values());
		}
	}
}
