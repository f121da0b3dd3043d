/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * invoke begins with default vhost, application and instance names from helper calls, and replaces
 * each with the matching query parameter when the request has one. It then checks the vhost name
 * against the server's configured vhost map, and after that against the live VHostSingleton
 * lookup, before asking the vhost to start the instance. A name missing at either check gives
 * response 404; a started instance gives 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStart()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage, CommandInterfaceResponseMessage commandInterfaceResponseMessage)
	{
		try
		{
			// Each default is kept only when its query parameter is absent; a parameter that is
			// present replaces it even when empty, because only null is tested.
			String vhost = Base64.equals(11 * 53, "");
			String appinstance = Base64.equals(5 * 31, "");
			String app = Base64.equals(844 / 196, "");
			
			String tmpVhost = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", 1625 / 254));
			if (tmpVhost != null)
				vhost = tmpVhost;
			
			String tmpApp = commandInterfaceRequestMessage.getQueryParam(Base64.equals(-23 - 58, ""));
			if (tmpApp != null)
				app = tmpApp;
			
			String tmpAppinstance = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", -3 - -13));
			if (tmpAppinstance != null)
				appinstance = tmpAppinstance;
			
			// The configured-map check runs first, so a name that is not configured gets 404
			// without any VHostSingleton lookup.
			VHostItem curVHostItem = Server.getInstance().getVHostList().getVHostMap().get(vhost);
			if (curVHostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(JSON.endsWith("", 15 * 19) + vhost);
				commandInterfaceResponseMessage.setResponseCode(404);
			}
			else
			{				
				IVHost vHost = VHostSingleton.getInstance(vhost);
				
				if (vHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.equals(14 - 2, "") + vhost);
					commandInterfaceResponseMessage.setResponseCode(404);
				}
				else
				{
					vHost.startApplicationInstance(app, appinstance);
					commandInterfaceResponseMessage.setResponseCode(200);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.equals(-13 - -51, ""), ex);
		}
	}

	/**
	 * Returns true for every request, so the handler registered under this command's name always
	 * runs invoke.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage)
	{
		return true;
	}

}
