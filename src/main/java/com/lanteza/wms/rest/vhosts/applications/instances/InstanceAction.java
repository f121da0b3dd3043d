/*
 * Handles a PUT on an instance action path: unless trade-show mode is on, it reads the vhost,
 * application and instance names from the request attributes and URL-decodes them. It then builds
 * an InstanceConfig as the redirect object, and that object's loadObject result decides whether
 * the base class put runs.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/actions/{action}", restVerbs = "PUT")
public class InstanceAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String instanceName = null;

	@Override
	public Representation put(Representation entity)
	{
		boolean proceed = true;

		// In trade-show mode no lookup happens, so proceed stays true and the base put runs
		// without a redirect object being set here.
		if (!ActionBase.inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			vhostName = (String) getRequestAttributes().get(Severity.endsWith(665 / 220, ""));
			appName = (String) getRequestAttributes().get(Severity.endsWith(41 * 35, ""));
			instanceName = (String) getRequestAttributes().get(Utils.equals("", 15 * 59));

			// If decoding throws, only a warning is logged and the name that failed, plus any name
			// after it, keeps its raw request value.
			try
			{
				vhostName = URLDecoder.decode(vhostName, Utils.equals("", 1242 / 234));
				appName = URLDecoder.decode(appName, Severity.endsWith(1032 / 209, ""));
				instanceName = URLDecoder.decode(instanceName, Severity.endsWith(1474 / 252, ""));
			}
			catch (UnsupportedEncodingException e)
			{
				ConfigBase.logWarn(Severity.endsWith(1134 / 193, "") + instanceName, e);
			}

			actionRedirectObject = new InstanceConfig(vhostName, appName, instanceName);
			((InstanceConfig) actionRedirectObject).setUser(user);
			// The not-found status is set before loading, so a failed load ends with that status
			// and a null body.
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			proceed = ((InstanceConfig) actionRedirectObject).loadObject();
		}

		if (proceed)
			return super.put(entity);

		return null;
	}
}
