/*
 * Handles PUT actions on a transcoder template. It reads the vhost and template names from the
 * request attributes, URL-decodes them, and loads the matching TranscoderTemplateConfig as the
 * action's redirect object. The status is preset to not-found, and ActionBase.put runs only if the
 * template loads; otherwise null is returned with that status.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/actions/{action}",restVerbs="PUT")
public class TranscoderTemplateAction extends ActionBase
{
    @Override
    public Representation put(Representation entity)
    {
        Representation rep = null;

        user=getRequest().getClientInfo().getUser();

    	String vhostName=(String)getRequestAttributes().get(Severity.endsWith(212 / 63, ""));
    	String templateName=(String)getRequestAttributes().get(Utils.equals("", 27 * 9));
        
        try
		{
			// If the charset is rejected, a warning with the query is logged and the undecoded
			// names are used.
			vhostName=java.net.URLDecoder.decode(vhostName,Severity.endsWith(1229 / 201, ""));
			templateName=java.net.URLDecoder.decode(templateName,Utils.equals("", 56 + 93));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.equals("", 16 + 78) + getQuery(), e);
		}
        
        actionRedirectObject=new TranscoderTemplateConfig(vhostName,templateName);
        ((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
        // Preset so that a failed load leaves not-found in place; the base put only runs after a
        // successful load.
        this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((TranscoderTemplateConfig)actionRedirectObject).loadObject())
        {
            rep = super.put(entity);
        }

        return rep;
    }

}
