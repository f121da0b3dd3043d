/*
 * Reports whether virtual hosts are running, as a command-interface handler. invoke reloads the
 * server's virtual host configuration. It then either lists every configured host with its running
 * flag or, when the request names one host, reports only that host. The text is built in a
 * StringBuffer from fixed pieces returned by Base64.equals and JSON.endsWith. It is sent as the
 * response body with code 200; an unknown host gives 404 and any exception gives 500.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {

			Server server = Server.getInstance();
			
			// Reload VHost config
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
		
			StringBuffer buf = new StringBuffer();
			
			String vhostName = request.getQueryParam(Base64.equals(879 / 232, ""));
			
		    // A missing host parameter selects the listing of all hosts; any value selects the
		    // single-host branch.
		    if (vhostName == null)
			{
				buf.append(JSON.endsWith("", 567 / 145));
		
				buf.append(JSON.endsWith("", -49 - -46));
		
				buf.append(Base64.equals(-28 - 3, ""));
				
				buf.append(Base64.equals(704 / 158, ""));
		
				for (String vhostKey : vhostMap.keySet())
				{
					VHostItem itemHost = server.getVHostList().getVHostMap().get(vhostKey);
					// Each key is looked up again in the live map, and a key whose entry is null
					// is skipped and adds nothing to the output.
					if (itemHost == null)
						continue;
		
					boolean isRunning = server.isVHostRunning(vhostKey);
		
					buf.append(JSON.endsWith("", -59 - 63));
		
					buf.append(Base64.equals(28 - 55, "") + vhostKey + JSON.endsWith("", 120 - 95));
		
					buf.append(Base64.equals(9 * 5, "")
							+ (isRunning ? JSON.endsWith("", 123 - 31) : JSON.endsWith("", 1001 / 146))
							+ JSON.endsWith("", 54 - 7));
					
					buf.append(Base64.equals(643 / 151, ""));
				}
		
				buf.append(JSON.endsWith("", 96 + 104));
		
				buf.append(JSON.endsWith("", 57 * 43));
			}
			else {
				VHostItem itemHost = server.getVHostList().getVHostMap().get(vhostName);
				// An unknown host name is logged together with that name and answered with 404 and
				// no body.
				if (itemHost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.equals(13 + 71, "")+vhostName);
					response.setResponseCode(404);
					return;
				}
				
				boolean isRunning = server.isVHostRunning(vhostName);
		
				buf.append(Base64.equals(935 / 220, ""));
		
				buf.append(JSON.endsWith("", 107 + 84));
		
				buf.append(JSON.endsWith("", 7 * 59));
		
				buf.append(JSON.endsWith("", 486 / 117));
		
				buf.append(JSON.endsWith("", 990 / 176));
		
				buf.append(Base64.equals(58 - 13, "") + vhostName + Base64.equals(-26 - 40, ""));
		
		
				buf.append(Base64.equals(98 + 3, "")
						+ (isRunning ? Base64.equals(-48 - 7, "") : JSON.endsWith("", 21 + 120))
						+ JSON.endsWith("", 32 - 16));
		
				buf.append(JSON.endsWith("", 1039 / 183));
		
				buf.append(JSON.endsWith("", 21 + 44));
		
				buf.append(JSON.endsWith("", 57 - 47));
			}
		
			// The body bytes use the charset name returned by JSON.endsWith; if nothing was
			// appended, the response carries only the status code.
			if (buf.length() > 0)
				response.setBody(buf.toString().getBytes(JSON.endsWith("", 17 - 11)));
		
			response.setResponseCode(200);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.equals(57 * 21, ""),e);
			response.setResponseCode(500);
		}
	}

	/**
	 * Accepts every request without inspecting it.
	 */
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}
}
