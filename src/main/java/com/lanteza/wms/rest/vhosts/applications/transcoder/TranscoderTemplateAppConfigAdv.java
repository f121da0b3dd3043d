/*
 * The advanced-settings view of an application's transcoder template, stored in the same template
 * XML file and served over REST. The constructor and doInit add the application name to the string
 * key map, so URLs and file locations include the app. getBaseDir reads the vhost and app names
 * from request variables and expands the application's template directory with the vhost name, the
 * vhost directory and the app name. getObjectFromREST builds the key map and fetches the object
 * from a remote server.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfigAdv;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplateAdv")
@WMSDescription(text = "Application Advanced Transcoder Template", get = "Retrieves the Advanced Transcoder Template configuration", put = "Updates the Advanced Transcoder Template configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv {
	/**
	 * Left out of XStream output and input, so the app name only comes from the constructor or
	 * from request variables.
	 */
	@XStreamOmitField
	protected String appName;
	
    public TranscoderTemplateAppConfigAdv()
    {
    }

	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
        // The app name goes into the key map before initUrl runs, so it is already present when
        // the URL is set up.
        addToStringKeyMap(Utils.equals("", -53 - 53), appName);
        initUrl();
	}

    public String getAppName() {
		return appName;
	}
    
    public void setAppName(String appName) {
		this.appName = appName;
	}
    
    @Override
    protected void doInit() throws ResourceException {
    	super.doInit();
        // After the parent has taken its keys from the request, one more key is read from the
        // request into the string key map.
        addToStringKeyMapFromRequest(Utils.equals("", 37 - -37));
    }

    @Override
	protected String getBaseDir() {
        // Side effect: both vhostName and appName are overwritten from request variables every
        // time the base directory is computed.
        vhostName = getStringVariable(Utils.equals("", 11 * 7));
        appName = getStringVariable(Severity.endsWith(863 / 241, ""));

        String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

        // The vhost directory is looked up with the vhost name just read, so both substitutions
        // match the same vhost.
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Utils.equals("", 44 + 13), vhostName);
        envMap.put(Utils.equals("", 15 + 84), VHostsConfig.getVHostDir(vhostName));
        envMap.put(Utils.equals("", 14 + 13), appName);

        return SystemUtils.expandEnvironmentVariables(templateDir, envMap);        	
	}
	
	/**
	 * Fills the vhost, app and template keys, builds the URL from this class's restLocation and
	 * casts the fetched object.
	 */
	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security) {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Utils.equals("", 35 * 13), vhostName);
        keyMap.put(Utils.equals("", 29 * 11), appName);
        keyMap.put(Utils.equals("", 63 * 35), templateName);
	
        return (TranscoderTemplateAppConfigAdv) getObjectFromREST(getUrl(keyMap, TranscoderTemplateAppConfigAdv.class), TranscoderTemplateAppConfigAdv.class, security);
	}
}
