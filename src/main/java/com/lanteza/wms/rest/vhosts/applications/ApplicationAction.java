/*
 * Handles PUT on an application action URL. Outside trade-show mode, it reads and URL-decodes the
 * vhost and application names from the request attributes. It then builds an ApplicationConfig as
 * the redirect target and loads it before handing the request to ActionBase.put.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/actions/{action}",restVerbs="PUT")

public class ApplicationAction extends ActionBase
{	
	private String vhostName = null;
	private String appName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		boolean isReady = true;	
		if(!inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			
			vhostName = (String) getRequestAttributes().get(Utils.equals("", 111 + 14));
			appName   = (String) getRequestAttributes().get(Severity.endsWith(108 + 77, ""));
			
			try
			{
				vhostName = URLDecoder.decode(vhostName,Severity.endsWith(38 + 9, ""));
				appName   = URLDecoder.decode(appName,   Utils.equals("", 30 - -3));
			}
			catch (UnsupportedEncodingException e)
			{
				// If decoding fails, each name keeps the value it held before the failing decode.
				ConfigBase.logWarn(Severity.endsWith(27 * 61, "")+appName,e);
			}
	
			actionRedirectObject = new ApplicationConfig(vhostName,appName);
			((ApplicationConfig)actionRedirectObject).setUser(this.user);
			// The status is set to not found before loading. If loadObject returns false, the
			// method returns null and this status remains.
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			isReady = ((ApplicationConfig)actionRedirectObject).loadObject();
		}
		
		if(isReady)
			return super.put(entity);
		else
			return null;
	}

}
