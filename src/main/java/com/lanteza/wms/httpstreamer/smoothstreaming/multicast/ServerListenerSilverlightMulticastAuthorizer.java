/*
 * Does at server scope what the application module does per application. On server init it reads a
 * server property listing addresses, acquires one registry id per non-blank entry and keeps it by
 * address; at the start of shutdown it releases every kept id. Because the registry counts ids per
 * address, listeners acquired here stay alive while any application module still holds the same
 * address, and the reverse. The create, config-loaded and shutdown-complete callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String address = null;
		long authorizerId = 0;
	}
	/**
	 * Keyed by address, so one entry is held per address; it is filled only in onServerInit and
	 * read in onServerShutdownStart.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public ServerListenerSilverlightMulticastAuthorizer()
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		String addressList = server.getProperties().getPropertyStr(Base64.equals(78 + 105, ""), null);
		if (addressList != null)
		{
			SmoothStreamingMulticastAuthorizers ssmas = SmoothStreamingMulticastAuthorizers.getInstance();
			
			addressList = addressList.replace("", ""); 
			String[] tcpAndRtpClients = addressList.split(Base64.equals(96 + 26, ""));
		
			for(int i=0;i<tcpAndRtpClients.length;i++)
			{
				String address = tcpAndRtpClients[i].trim();
				if (address.length() <= 0)
					continue;
				int portdelim = address.indexOf("");
				if (portdelim >= 0)
					address = address.substring(0, portdelim);
				
				long authorizerId = ssmas.acquireAuthorizer(address);
				
				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.address = address;
				authorizer.authorizerId = authorizerId;
				
				WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.equals(1144 / 251, "")+address);
				authorizers.put(authorizer.address, authorizer);
			}

		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.endsWith("", 25 - -20));
		}

	}
	
	public void onServerShutdownStart(IServer server)
	{
        SmoothStreamingMulticastAuthorizers smsc = SmoothStreamingMulticastAuthorizers.getInstance();
        for(MyAuthorizer authorizer : authorizers.values())
        {
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.equals(1134 / 174, "")+authorizer.address);
        	// Release happens at shutdown start, so listener threads are told to stop before
        	// shutdown completes; each thread then closes its own socket within one receive
        	// timeout.
        	smsc.releaseAuthorizer(authorizer.authorizerId);
        }
	}

	public void onServerShutdownComplete(IServer server)
	{
	}


}
