/*
 * Starts a virtual host named by a query parameter. A missing name gives 400, and a vhost that is
 * already running gets 200 with no further work. Otherwise the configuration is reloaded, the name
 * is looked up in the refreshed vhost map, and the vhost is started, with 404 when the name is not
 * configured. Any exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStart()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage, CommandInterfaceResponseMessage commandInterfaceResponseMessage)
	{
		try
		{
			Server server = Server.getInstance();
			
			String vhostName = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", 9 * 55));
			
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals(29 * 15, ""));
				commandInterfaceResponseMessage.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.equals(45 * 53, "") + vhostName);
				// Checking the running state first means a repeated start request neither reloads
				// the configuration nor starts the vhost again.
				boolean isRunning = server.isVHostRunning(vhostName);
				if (!isRunning)
				{
					// Reloading before the lookup lets a vhost added to the configuration since
					// the last load be found; without it, only names from the earlier load would
					// match.
					server.reloadVHostConfig();
					VHostItem curVhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (curVhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 7 - 53) + vhostName);
						commandInterfaceResponseMessage.setResponseCode(404);
						// Returns so that the 200 below is not set for an unknown name.
						return;
					}
					server.startVHost(vhostName);
				}
				commandInterfaceResponseMessage.setResponseCode(200);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 55 * 39), ex);
			commandInterfaceResponseMessage.setResponseCode(500);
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
