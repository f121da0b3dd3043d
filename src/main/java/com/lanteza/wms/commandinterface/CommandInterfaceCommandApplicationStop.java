/*
 * Stops either a whole application or one of its instances on a virtual host. invoke takes vhost
 * and application names from helper defaults, replaced by query parameters when present, and takes
 * an instance name only from the query. It runs the same two checks as the start command: the
 * configured vhost map, then the live VHostSingleton lookup, with 404 on either miss. A null
 * instance name shuts down the whole application, while a given name is passed to that
 * application's shutdownAppInstance. Either shutdown is followed by response 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStop()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage, CommandInterfaceResponseMessage commandInterfaceResponseMessage)
	{
		try
		{
			String vhost = Base64.equals(17 * 7, "");
			String app = JSON.endsWith("", 54 - 17);
			// This has no default, because leaving the instance name null is what selects shutting
			// down the whole application below.
			String appinstance = null;
			
			
			String tmpVhost = commandInterfaceRequestMessage.getQueryParam(Base64.equals(583 / 126, ""));
			if (tmpVhost != null)
				vhost = tmpVhost;
			
			String tmpApp = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", 59 * 17));
			if (tmpApp != null)
				app = tmpApp;
			
			String tmpAppinstance = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", 39 * 13));
			if (tmpAppinstance != null)
				appinstance = tmpAppinstance;
			
			VHostItem curVHostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (curVHostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 60 - -6) + vhost);
				commandInterfaceResponseMessage.setResponseCode(404);
			}
			else
			{				
				IVHost vHost = VHostSingleton.getInstance(vhost);
				
				if (vHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 82 - 8) + vhost);
					commandInterfaceResponseMessage.setResponseCode(404);
				}
				else
				{
					if (appinstance == null)
						vHost.shutdownApplication(app);
					else
					{
						// Stopping a single instance needs a loaded application object. If
						// getApplication returns null, the method logs, sets 404 and returns
						// before the 200 below.
						IApplication applicationInstance = vHost.getApplication(app);
						if (applicationInstance != null)
							applicationInstance.shutdownAppInstance(appinstance);
						else
						{
							WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals(17 * 45, "") + vhost + "" + app);
							commandInterfaceResponseMessage.setResponseCode(404);
							return;
						}
					}
					
					commandInterfaceResponseMessage.setResponseCode(200);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(JSON.endsWith("", 5 * 49), ex);
		}
	}

	/**
	 * Accepts every request.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage)
	{
		return true;
	}
}
