/*
 * A Thread that, when run, logs an info message and calls stopServer. The IServer it is given must
 * be a Server, or the cast throws.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(JSON.endsWith("", -18 - -8)); 
		((Server)this.server).stopServer();
	}
}
