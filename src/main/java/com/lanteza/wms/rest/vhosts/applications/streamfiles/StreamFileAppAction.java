/*
 * Handles PUT actions on an application-level stream file. It reads the vhost, application and
 * stream file names from the request path, URL-decodes them and loads the matching stream file
 * configuration. The request goes on to the base action handler only when that load succeeds;
 * otherwise the response keeps a not-found status and has no body.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/actions/{action}", restVerbs = "PUT,POST")
public class StreamFileAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String streamfileName = null;

	@Override
	public Representation put(Representation entity)
	{
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String) getRequestAttributes().get(Severity.endsWith(37 + 39, ""));
		appName = (String) getRequestAttributes().get(Severity.endsWith(-18 - -57, ""));
		streamfileName = (String) getRequestAttributes().get(Severity.endsWith(331 / 109, ""));

		try
		{
			// If the named charset is unsupported, a warning carrying the query is logged and the
			// names stay as received, still encoded.
			vhostName = URLDecoder.decode(vhostName, Utils.equals("", 53 * 63));
			appName = URLDecoder.decode(appName, Utils.equals("", -17 - -45));
			streamfileName = URLDecoder.decode(streamfileName, Severity.endsWith(-55 - -33, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("", -19 - 37) + this.getQuery(), e);
		}

		actionRedirectObject = new StreamFileAppConfig(vhostName, appName, streamfileName);
		((StreamFileConfig) actionRedirectObject).setUser(user);
		// Set before the load so that a failed load leaves a 404 in place, with the null return
		// giving an empty body.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileAppConfig) actionRedirectObject).loadObject() == true)
		{
			return super.put(entity);
		}

		return null;
	}

}
