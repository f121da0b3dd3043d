/*
 * Runs a periodic loop that calls the virtual host's doWatchdog, sleeps for the given interval and
 * stops once halt has been called. Each pass increments a counter exposed through getRunCount.
 * Logging happens only while the debug flag is set.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vHost, int interval)
	{
		super(vHost);
		this.vHost = vHost;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(34 - -23, ""));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	/**
	 * Exceptions, including an interrupted sleep, are swallowed and the loop continues, so only
	 * halt ends it. After halt, the loop exits after the pass in progress finishes its sleep.
	 */
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(88 + 58, ""));
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", -51 + 61) + vHost);
				
				runCount++;
				if (vHost != null)
					vHost.doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(20 + 77, "") + interval);
				Thread.sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(23 + 125, "") + running);
				// The running flag is read under the same lock halt uses to clear it.
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.equals(-14 - -44, ""), e);
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(57 * 3, ""));
	}

}
