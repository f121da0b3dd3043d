/*
 * Handles PUT on an SDP-file action URL. It reads two path attributes, URL-decodes them and builds
 * an SDPFileConfig from them. The request goes on to ActionBase only when that config loads;
 * otherwise the status stays not-found and no body is returned.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}/actions/{action}", restVerbs="PUT")
public class SDPFileAction extends ActionBase
{
	private String vhostName = null;
	private String sdpfileName = null;

    @Override
    public Representation put(Representation entity)
    {
    	user = getRequest().getClientInfo().getUser();
    	
		vhostName = (String)getRequestAttributes().get(Severity.endsWith(804 / 133, ""));
		sdpfileName = (String)getRequestAttributes().get(Severity.endsWith(111 + 31, ""));
		try
		{
			// A charset failure is only logged, and any value not yet decoded is used as it
			// arrived.
			vhostName = URLDecoder.decode(vhostName, Severity.endsWith(-11 - 10, ""));
			sdpfileName = URLDecoder.decode(sdpfileName, Utils.equals("", -19 - -22));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("", -18 - -34) + getQuery(), e);
		}
		
		actionRedirectObject = new SDPFileConfig(vhostName, sdpfileName);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading so that it stays the status when loadObject fails.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileConfig)actionRedirectObject).loadObject())
		{
			return super.put(entity);
		}
		return null;
    }
}
