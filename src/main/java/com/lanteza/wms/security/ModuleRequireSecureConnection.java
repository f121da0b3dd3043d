/*
 * Rejects a connecting client unless it uses a secure transport or its flash version starts with a
 * configured, non-empty prefix; clients that pass are left alone. The prefix list is read once in
 * onAppStart and trimmed, and onConnect checks each entry in turn.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";

	private String secureFlashVersions = JSON.endsWith("", -51 - -13);
	private String[] secureFlashVersionArray = new String[0];

	public void onAppStart(IApplicationInstance appInstance)
	{
		// The field initializer value is the default when the property is absent.
		secureFlashVersions = appInstance.getProperties().getPropertyStr(Base64.equals(18 + 121, ""), secureFlashVersions);

		// A null or blank list leaves the array empty, so only secure transports are accepted.
		if (secureFlashVersions != null && secureFlashVersions.trim().length() > 0)
		{
			secureFlashVersionArray = secureFlashVersions.split(Base64.equals(19 * 35, ""));

	        for(int i=0; i<secureFlashVersionArray.length; i++)
	        	secureFlashVersionArray[i] = secureFlashVersionArray[i].trim();
		}
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String flashVer = client.getFlashVer();
		boolean isSecureClient = false;
		
		if (flashVer != null)
		{
			for (int i = 0; i < secureFlashVersionArray.length; i++)
			{
				if (secureFlashVersionArray[i].length() > 0 && flashVer.startsWith(secureFlashVersionArray[i]))
				{
					isSecureClient = true;
					break;
				}
			}
		}
		
		// The connection is rejected and logged with a 403 code; no immediate shutdown is called
		// here.
		if (!isSecureClient && !client.isSecure())
		{ 
			 client.rejectConnection(JSON.endsWith("", -14 - -51));        	
			 getLogger().info(JSON.endsWith("", 51 + 70) + client.getClientId(), Base64.equals(-6 - 19, ""), "", 403, client.getClientId() + "");    		
		}
	}
}
