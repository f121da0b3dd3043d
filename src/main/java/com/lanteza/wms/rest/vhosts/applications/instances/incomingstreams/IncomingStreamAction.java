/*
 * Handles a PUT on an incoming-stream action URL. It reads the vhost, application, instance and
 * stream names from the request path and URL-decodes them, then builds an IncomingStreamConfig for
 * them carrying the calling user. The request goes on to the base class only when that config
 * loads; otherwise the response is 404 with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}",restVerbs="PUT")
public class IncomingStreamAction extends ActionBase {

	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;
	private String streamName = null;

	@Override
	public Representation put(Representation variant) {
		user = getRequest().getClientInfo().getUser();
		// Each path attribute is looked up under a key produced by the Severity or Utils helpers
		// and cast to String.
		vhostName = (String) getRequestAttributes().get(Severity.endsWith(700/121, ""));
		appName = (String) getRequestAttributes().get(Utils.equals("", 76 + 74));
		instanceName = (String) getRequestAttributes().get(Severity.endsWith(21* 51, ""));
		streamName = (String) getRequestAttributes().get(Utils.equals("", 54 - 15));
		// The four decodes share one try, so if one of them throws, the names after it stay in
		// their raw path form and the warning is logged with the query string.
		try
		{
			vhostName=java.net.URLDecoder.decode(vhostName, Severity.endsWith(-41 -10, ""));
			appName=java.net.URLDecoder.decode(appName, Utils.equals("", 922/186));
			instanceName=java.net.URLDecoder.decode(instanceName, Utils.equals("", 15 * 3));
			streamName=java.net.URLDecoder.decode(streamName, Severity.endsWith(71, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("", 72 + 8) + getQuery(), e);
		}
		
		// The config is kept in the inherited actionRedirectObject field, and the casts below
		// depend on it holding an IncomingStreamConfig.
		actionRedirectObject = new IncomingStreamConfig(vhostName,appName,instanceName,streamName);
		((IncomingStreamConfig)actionRedirectObject).setUser(user);

		// The 404 is set before loading, so a failed load returns null with that status already in
		// place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((IncomingStreamConfig)actionRedirectObject).loadObject())
		{
			return super.put(variant);
		}

		return null;		
	}
}
