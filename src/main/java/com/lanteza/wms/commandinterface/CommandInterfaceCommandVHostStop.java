/*
 * Stops one named virtual host on request from the command interface. invoke needs a host name
 * query parameter and answers 400 without it. It calls Server.stopVHost only when the server
 * reports that host as running and the host has an entry in the virtual host map. A host that is
 * not running is left alone and still gets 200; failures give 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(JSON.endsWith("", 1 + 73));
			
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.equals((22 + 61) * 1, ""));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.endsWith("", 640 / 185)+vhostName);
			
			// The running check comes first, so a name that is not running is never looked up and
			// falls through to 200 even if it is unknown.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
				// A running host with no map entry is answered with 404 instead of being stopped.
				if(vhost==null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", 53 + 15) + vhostName);
					response.setResponseCode(404);
					return;
				}
				
				server.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.equals(870 / 127, ""),e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
