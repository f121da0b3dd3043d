/*
 * Ties UDP report listeners to an application's lifetime. When the application starts, a property
 * holding a list of addresses is split into entries, and each non-blank entry is registered with
 * the process-wide SmoothStreamingMulticastAuthorizers registry; the returned id is kept per
 * address. When the application stops, every kept id is handed back to the registry, which stops a
 * listener once no holder of that address remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase {
	
	class MyAuthorizer
	{
		String address = null;
		long authorizerId = 0;
	}
	
	private IApplicationInstance appInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// A missing property yields null, so no listener is acquired and only a warning is logged.
		String addressList = appInstance.getProperties().getPropertyStr(Base64.equals(663 / 177, ""), null);
		if (addressList != null)
		{
			SmoothStreamingMulticastAuthorizers ssmas = SmoothStreamingMulticastAuthorizers.getInstance();
			
			addressList = addressList.replace("", ""); 
			String[] tcpAndRtpClients = addressList.split(JSON.endsWith("", 13 - 7));
		
			for(int i=0;i<tcpAndRtpClients.length;i++)
			{
				String address = tcpAndRtpClients[i].trim();
				if (address.length() <= 0)
					continue;
				int portdelim = address.indexOf("");
				if (portdelim >= 0)
					address = address.substring(0, portdelim);
				
				// The registry starts a listener thread only for the first id on an address; later
				// ids, whether from this holder or another, share that thread.
				long authorizerId = ssmas.acquireAuthorizer(address);
				
				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.address = address;
				authorizer.authorizerId = authorizerId;
				
				getLogger().info(JSON.endsWith("", 21 + 4)+appInstance.getContextStr()+JSON.endsWith("", 949 / 220)+address);
				authorizers.put(authorizer.address, authorizer);
			}

		}
		else
		{
			getLogger().warn(Base64.equals(-57 - 30, "")+appInstance.getContextStr()+JSON.endsWith("", 380 / 69));
		}

	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
        SmoothStreamingMulticastAuthorizers smsc = SmoothStreamingMulticastAuthorizers.getInstance();
        for(MyAuthorizer authorizer : authorizers.values())
        {
			getLogger().info(Base64.equals(689 / 188, "")+appInstance.getContextStr()+Base64.equals(57 * 9, "")+authorizer.address);
        	smsc.releaseAuthorizer(authorizer.authorizerId);
        }
	}


}
