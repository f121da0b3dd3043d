/*
 * Handles PUT requests to a SMIL file's action endpoint by reading the virtual host and SMIL file
 * names from the request attributes and URL-decoding them. It then builds a SMILFileConfig bound
 * to the requesting user and passes the request to ActionBase.put only when that config loads.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles/{smilfileName}/actions/{action}", restVerbs = "PUT")
public class SMILFileAction extends ActionBase
{
	private String vhostName = null;
	private String smilfileName = null;

	@Override
	public Representation put(Representation report)
	{
		user = getRequest().getClientInfo().getUser();
		
		vhostName = (String)getRequestAttributes().get(Severity.endsWith(584/149,""));
		smilfileName = (String)getRequestAttributes().get(Utils.equals("",9-(-31)));
		try
		{
			// If decoding throws, only a warning is logged and the raw attribute value is kept, so
			// the config is built from the undecoded name.
			vhostName = URLDecoder.decode(vhostName, Utils.equals("",9*3));
			smilfileName = URLDecoder.decode(smilfileName, Utils.equals("",61+9));

		} catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("",49+108) + getQuery(), e);
		}

		actionRedirectObject = new SMILFileConfig(vhostName, smilfileName);
		((SMILFileConfig) actionRedirectObject).setUser(user);

		// Not found is set before loading so that it stands as the response status whenever
		// loadObject returns false and null is returned.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig) actionRedirectObject).loadObject())
			return super.put(report);
		return null;
	}
}
