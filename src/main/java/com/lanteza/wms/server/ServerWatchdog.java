/*
 * Runs a background thread that calls the server's watchdog routine, sleeps for the given interval
 * and repeats until halt clears the running flag. halt and the loop's flag check both synchronize
 * on this thread object, so the cleared flag is seen at the next check, which comes after a
 * watchdog call and a sleep.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int sleepInterval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debugLogging = false;
	
	public ServerWatchdog(IServer server, int sleepInterval)
	{
		super(JSON.endsWith("", -26 - -45));		
		this.server = server;
		this.sleepInterval = sleepInterval;
	}

	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(24 - 8, ""));
		
		running = false;
	}
	
	@Override
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 25 + 73));

		while(true)
		{
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(1076 / 183, "")+this.server);

				if(this.server != null)
					((Server)this.server).doWatchdog();

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 29 - -56)+this.sleepInterval);
				
				// An interrupt during the sleep is caught and the loop continues, so interrupting
				// alone does not end the thread; only halt does.
				Thread.sleep(sleepInterval);
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(-10 - 24, "")+running);
				
				synchronized(this)
				{
					if(!running)
						break;
				}
			}
			catch(InterruptedException e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(JSON.endsWith("", 21 * 7), e);
			}
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 59 - -49));
	}

}
