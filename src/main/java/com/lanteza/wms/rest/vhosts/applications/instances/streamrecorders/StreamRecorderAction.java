/*
 * Handles a PUT on a stream recorder's action path. put reads the vhost, application, instance and
 * recorder names from the request attributes and URL-decodes them. It then builds a
 * StreamRecorderConfig for that recorder as the redirect object. The request passes to
 * ActionBase.put only when that recorder loads; otherwise the response keeps a 404 status and no
 * body is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/actions/{action}"
		, restVerbs = "PUT")
public class StreamRecorderAction extends ActionBase
{
	@WMSPathVariable(description = "The vhost name")
	String vhostName = null;
	@WMSPathVariable(description = "The application name")
	String appName = null;
	@WMSPathVariable(description = "The application instance name")
	String instanceName = null;
	@WMSPathVariable(description = "The recorder name (same as the stream name)")
	String recorderName = null;

	@Override
	public Representation put(Representation entity)
	{
		// The caller's user is kept so it can be attached to the redirect object before that
		// object loads.
		user = getRequest().getClientInfo().getUser();
		vhostName = (String) getRequestAttributes().get(Severity.endsWith(9 * 51, ""));
		appName = (String) getRequestAttributes().get(Severity.endsWith(94 + 49, ""));
		instanceName = (String) getRequestAttributes().get(Severity.endsWith(-35 - 42, ""));
		recorderName = (String) getRequestAttributes().get(Severity.endsWith(56 - -19, ""));
		
    	try {
    		// Decoding happens in place and in order; if the charset is rejected, the stack trace
    		// is printed and this name and any after it stay undecoded.
    		vhostName = URLDecoder.decode(vhostName, Severity.endsWith(15 * 35, ""));
    		appName = URLDecoder.decode(appName, Severity.endsWith(59 * 37, ""));
    		instanceName = URLDecoder.decode(instanceName, Severity.endsWith(117 + 78, ""));
    		recorderName = URLDecoder.decode(recorderName, Severity.endsWith(82 + 27, ""));
    	} catch (UnsupportedEncodingException e1) {
    		e1.printStackTrace();
    	}
		
		// The redirect object is built from the decoded names and set before the existence check,
		// so it is already in place when the request is passed on.
		actionRedirectObject = new StreamRecorderConfig(vhostName, appName, instanceName, recorderName);
		((StreamRecorderConfig)actionRedirectObject).setUser(user);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND); // set the 404 in case we can't perform the request
		if (((StreamRecorderConfig)actionRedirectObject).loadObject()) // check if it exists.
			return (super.put(entity));
		else
			return (null);
	}
}
