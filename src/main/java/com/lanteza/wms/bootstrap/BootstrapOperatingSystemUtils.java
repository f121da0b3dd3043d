package com.lanteza.wms.bootstrap;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads the operating system MXBean's values through the given MBeanServer; the default comes back when the
 * attribute can't be read (no such attribute on this JVM, no MBeanServer).
 */
public class BootstrapOperatingSystemUtils
{
	/**
	 * Null on any failure, such as a missing attribute on this JVM or no MBeanServer. A null mbs
	 * means the platform MBeanServer.
	 */
	private static Object getAttribute(MBeanServer mbs, String attrName)
	{
		try
		{
			MBeanServer server = (mbs != null) ? mbs : ManagementFactory.getPlatformMBeanServer();
			return server.getAttribute(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME), attrName);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static long getLong(MBeanServer mbs, String attrName, long defaultValue)
	{
		Object value = getAttribute(mbs, attrName);
		// Null or non-numeric values give the default.
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}

	public static int getAvailableProcessors(MBeanServer mbs, long defaultValue)
	{
		// Narrowed to int, so a value or default above Integer.MAX_VALUE wraps.
		return (int)getLong(mbs, "AvailableProcessors", defaultValue);
	}

	public static long getFreePhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "FreePhysicalMemorySize", defaultValue);
	}

	public static long getTotalPhysicalMemorySize(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "TotalPhysicalMemorySize", defaultValue);
	}

	public static long getProcessCpuTime(MBeanServer mbs, long defaultValue)
	{
		return getLong(mbs, "ProcessCpuTime", defaultValue);
	}
}
