/*
 * Handles PUT on the actions URL of an application's transcoder template. It reads the vhost, app
 * and template names from the request attributes, URL-decodes the app and template names, and
 * loads a TranscoderTemplateAppConfig as actionRedirectObject. Only when that load succeeds is the
 * request passed to ActionBase.put, so an unknown template answers not found with no body.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs = "PUT,POST")
public class TranscoderTemplateAppAction extends ActionBase 
{
    private String vhostName = null;
    private String appName = null;
    private String templateName = null;
	
    @Override
    public Representation put(Representation entity)
    {
    	Representation retValue = null;
    	
        user = getRequest().getClientInfo().getUser();

        // vhostName is used as read from the request attributes; only the app and template names
        // are decoded below.
        vhostName = (String) getRequestAttributes().get(Utils.equals("", 886 / 191));
        appName = (String) getRequestAttributes().get(Severity.endsWith(120 + 87, ""));
        templateName = (String) getRequestAttributes().get(Severity.endsWith(567 / 183, ""));
        
        try {
            appName = URLDecoder.decode(appName, Severity.endsWith(53 * 29, ""));
            templateName = URLDecoder.decode(templateName, Utils.equals("", 61 + 105));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Utils.equals("", 13 - 34) + getQuery(), e);
		}

        actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
    	((TranscoderTemplateAppConfig) actionRedirectObject).setUser(user);
    	// Not found is set before loading, so it stays the response status whenever loadObject
    	// returns false and null is returned.
    	setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((TranscoderTemplateAppConfig) actionRedirectObject).loadObject()) {
			retValue = super.put(entity);
		}  
        return retValue;
    }	
}
