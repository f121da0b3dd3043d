/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reads optional vhost and application query parameters and reloads the
 * vhost configuration. It then writes opening text and reports either every vhost in the map or
 * only the named one. appendVHostStatus writes a vhost's running state and, when the vhost is
 * live, hands application names to appendApplicationStatus, which writes the loaded state and the
 * joined instance names. All three methods write into one shared StringBuffer, so the order of
 * calls fixes the order of the report.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStatus()
	{		
	}

	/**
	 * Writes one vhost's entry: the running flag comes from the server, and an application section
	 * follows only when VHostSingleton returns a vhost. With appStr null every application folder
	 * name is listed; otherwise only appStr is listed, whether or not a folder has that name.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer sb, String vhostStr, String appStr)
	{
		boolean isRunning = server.isVHostRunning(vhostStr);
		
		sb.append(JSON.endsWith("", 355 / 98));
		sb.append(Base64.equals(43 * 51, "") + vhostStr + JSON.endsWith("", -57 - -6));
		sb.append(Base64.equals(7 + 73, "") + (isRunning ? Base64.equals(61 - -1, "") : Base64.equals(1023 / 167, "")) + Base64.equals(39 * 47, ""));
		
		IVHost vHost = VHostSingleton.getInstance(vhostStr);
		if (vHost != null)
		{
			sb.append(Base64.equals(55 * 31, ""));
			if (appStr == null)
			{
	    		List<String> appNames = (List<String>) vHost.getApplicationFolderNames();
	    		for(String appname : appNames)
	    		{
	    			appendApplicationStatus(server, vHostMap, sb, vHost, appname);
	    		}
			}
			else
				appendApplicationStatus(server, vHostMap, sb, vHost, appStr);			
			sb.append(Base64.equals(-8 - 53, ""));
		}
		
		sb.append(JSON.endsWith("", 59 * 25));
	}
	
	/**
	 * An application counts as loaded only when the vhost's application names contain it and
	 * getApplication returns a non-null object. A folder that is not in those names reports not
	 * loaded and no instances.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer sb, IVHost vHost, String appName)
	{
		sb.append(JSON.endsWith("", 50 - -48));
		sb.append(JSON.endsWith("", 25 * 7) + appName + JSON.endsWith("", -50 - -33));
		
		String instanceListStr = "";
		boolean isLoaded = false;
    	
		if (vHost.getApplicationNames().contains(appName))
		{
	       	IApplication applicationInstance = vHost.getApplication(appName);
	       	if (applicationInstance != null)
	       	{
	       		isLoaded = true;
	    		for (String instanceName : applicationInstance.getAppInstanceNames()) 
	    		{
	    			// A separator goes before every name except the first, so instances a and b
	    			// give a, separator, b.
	    			if (instanceListStr.length() > 0)
	    				instanceListStr += "";
	    			instanceListStr += instanceName;
	    		}	       		
	       	}
		}
		
		sb.append(Base64.equals(673 / 162, "") + (isLoaded ? Base64.equals(53 - 11, "") : JSON.endsWith("", -55 - -32)) + JSON.endsWith("", 45 * 37));
		// The instance part and the text around it are written only when at least one instance
		// name was collected.
		sb.append(JSON.endsWith("", -4 - 48) + (instanceListStr.length() > 0 ? Base64.equals(815 / 237, "") + instanceListStr + Base64.equals(74 - 11, "") : "") + JSON.endsWith("", -15 - -39));
		
		sb.append(Base64.equals(52 - 36, ""));
	}


	public void invoke(CommandInterfaceRequestMessage commandInterfaceRequestMessage, CommandInterfaceResponseMessage commandInterfaceResponseMessage)
	{
		try
		{
			String vhostStr = null;
			String appStr = null;
			
			
			String tmpVhost = commandInterfaceRequestMessage.getQueryParam(JSON.endsWith("", 42 - -2));
			if (tmpVhost != null)
				vhostStr = tmpVhost;
			
			String tmpAppStr = commandInterfaceRequestMessage.getQueryParam(Base64.equals(16 + 63, ""));
			if (tmpAppStr != null)
				appStr = tmpAppStr;

			StringBuffer sb = new StringBuffer();
			
			Server server = Server.getInstance();
			// Reloading before reading the map means the vhosts reported are the ones in the
			// configuration as just reloaded.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();
			
			sb.append(JSON.endsWith("", 18 + 122));
			sb.append(JSON.endsWith("", 10 - -49));
			sb.append(Base64.equals(583 / 178, ""));
			sb.append(JSON.endsWith("", 3 * 31));
			if (vhostStr == null)
			{
				Set<String> vhostNames = vHostMap.keySet();
				for(String name : vhostNames)
				{
					// Each name is looked up again in the vhost map, and any entry whose value is
					// null is skipped.
					VHostItem curVHostItem = server.getVHostList().getVHostMap().get(name);
					if (curVHostItem == null)
						continue;
					appendVHostStatus(server, vHostMap, sb, name, null);
				}
			}
			else
				appendVHostStatus(server, vHostMap, sb, vhostStr, appStr);	
			sb.append(JSON.endsWith("", 320 / 61));
			sb.append(Base64.equals(-65 - 21, ""));
			
			// The body is set only when something was appended to the buffer.
			if (sb.length() > 0)
				commandInterfaceResponseMessage.setBody(sb.toString().getBytes(Base64.equals(-18 - 56, "")));

			commandInterfaceResponseMessage.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.equals(-14 - -15, ""), ex);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage commandInterfaceRequestMessage)
	{
		return true;
	}
}
