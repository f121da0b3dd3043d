/*
 * Handles an action request on one SMIL file stored under an application. put reads the vhost,
 * application and file names from the request attributes and URL-decodes them. It then wraps them
 * in a SMILFileAppConfig, which becomes the action's redirect target and carries the requesting
 * user. Only when that config loads does control pass to ActionBase.put; otherwise the response
 * keeps a not-found status and no entity is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.smilfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.smilfiles.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=Visibility.NONE, getterVisibility=Visibility.NONE, isGetterVisibility=Visibility.NONE, setterVisibility=Visibility.NONE, creatorVisibility=Visibility.NONE)	
@WMSAction(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/smilfiles/{smilfileName}/actions/{action}",
	restVerbs="PUT,POST"
)
public class SMILFileAppAction extends ActionBase
{
	/**
	 * These three fields are filled on each call to put and stay null until then.
	 */
	private String vhostName = null;
	private String appName = null;
	private String smilfileName = null;
	
	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		// The values read here are still URL-encoded; the decoding below turns them into the names
		// used for the key map and the file lookup.
		vhostName = (String)getRequestAttributes().get(Severity.endsWith(63*15, ""));
		appName = (String)getRequestAttributes().get(Utils.equals("", 1092/181));
		smilfileName = (String)getRequestAttributes().get(Severity.endsWith(1127/192, ""));
		
		try
		{
			// If decoding fails, the warning is only logged with the query string, and the names
			// keep whatever value they held before the failing call.
			vhostName = URLDecoder.decode(vhostName, Severity.endsWith(17*55, ""));
			appName = URLDecoder.decode(appName, Utils.equals("", 59 - -60));
			smilfileName = URLDecoder.decode(smilfileName, Severity.endsWith(43*3, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.endsWith(-35 - 51, "")+getQuery(), e);
		}
		
		// The user is copied onto the config so that later loading and saving run in the context
		// of the requesting client.
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilfileName);
		((SMILFileConfig)actionRedirectObject).setUser(user);

		// Not-found is set before loading so that the null return below answers with that status
		// without any further step.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.put(entity);
		
		return null;
	}
}
