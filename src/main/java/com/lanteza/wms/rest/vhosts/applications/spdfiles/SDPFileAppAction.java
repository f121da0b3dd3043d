/*
 * Handles an action request on one SDP file stored under an application. put reads the vhost,
 * application and file names from the request attributes and URL-decodes them. It then wraps them
 * in an SDPFileAppConfig carrying the requesting user, which becomes the action's redirect target.
 * Control reaches ActionBase.put only if that config reports the file present; otherwise the
 * response stays not-found.
 */
package com.lanteza.wms.rest.vhosts.applications.spdfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)	
@WMSAction(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/sdpfiles/{sdpfileName}/actions/{action}",
	restVerbs="PUT,POST"
)
public class SDPFileAppAction extends ActionBase
{
	/**
	 * These three fields are filled on each call to put and stay null until then.
	 */
	private String vhostName = null;
	private String appName = null;
	private String sdpfileName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// The values read here are still URL-encoded and are decoded in the block below.
		vhostName = (String)getRequestAttributes().get(Severity.endsWith(560/117, ""));
		appName = (String)getRequestAttributes().get(Utils.equals("", 23+94));
		sdpfileName = (String)getRequestAttributes().get(Severity.endsWith(27*21, ""));
		
		try
		{
			// If decoding fails, the warning is only logged together with the query string, and
			// processing continues.
			vhostName = URLDecoder.decode(vhostName, Severity.endsWith(125+113, ""));
			appName = URLDecoder.decode(appName, Utils.equals("", 29*23));
			sdpfileName = URLDecoder.decode(sdpfileName, Severity.endsWith(68+72, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("", 257/81)+getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhostName, appName, sdpfileName);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);

		// Not-found is set in advance. SDPFileAppConfig.loadObject only tests whether the file
		// exists, so an existing file is enough to proceed to super.put.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileAppConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}
}
