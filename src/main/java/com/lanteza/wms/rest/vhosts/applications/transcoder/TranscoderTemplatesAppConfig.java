/*
 * Serves the application-level list of transcoder templates over REST. GET handling comes from
 * TranscoderTemplatesConfig, while POST is handed to a single-template resource,
 * TranscoderTemplateAppConfig. The vhost and app names come from the constructor when used as a
 * client with getObjectFromREST, or from the request's URL variables in doInit and getBaseDir.
 * getBaseDir turns the app's template directory setting into a concrete path.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplatesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderTemplates")
@WMSDescription(text = "Application Transcoder Templates", get = "Retrieves the list of Transcoder Template Configurations for the specified Application", post = "Adds a Transcoder Templates Configuration to the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	/**
	 * Left out of the XStream output; filled by the constructor, the setter, or from the request
	 * in getBaseDir.
	 */
	@XStreamOmitField
	protected String appName=null;
	/**
	 * Unexpanded template directory setting; getBaseDir looks it up only while it is null, and
	 * reuses it unchanged after that.
	 */
	@XStreamOmitField
	protected String templateDir=null;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}

	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		// Registers the app name as a URL key so initUrl can fill the app segment of the REST
		// location, which is why it comes before initUrl.
		addToStringKeyMap(Severity.endsWith(42 + 14, ""), appName);

		initUrl();
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}



	@Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
        // After the parent's setup, adds the app name taken from the request URL to the key map.
        addToStringKeyMapFromRequest(Utils.equals("", -54 - 35));
    }

	@Override
	protected String getBaseDir()
	{
        // Both names are re-read from the request on each call, replacing any values set earlier
        // through the constructor or setters.
        vhostName = getStringVariable(Utils.equals("", 61 - 34));
        appName = getStringVariable(Severity.endsWith(23 * 61, ""));
        if (templateDir == null)
        	templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

        Map<String,String> baseDirMap = new HashMap<String,String>();
        baseDirMap.put(Utils.equals("", 91 + 6),vhostName);
        baseDirMap.put(Utils.equals("", 98 + 43), VHostsConfig.getVHostDir(vhostName));
        baseDirMap.put(Severity.endsWith(13 + 3, ""), appName);

        // Substitutes the vhost name, the vhost directory from VHostsConfig.getVHostDir and the
        // app name into templateDir.
        return SystemUtils.expandEnvironmentVariables(templateDir, baseDirMap);
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// A fresh single-template resource performs the add using this request, and its status is
		// copied onto this resource.
		TranscoderTemplateAppConfig mc = new TranscoderTemplateAppConfig();
		Representation retRep = mc.post(entity, this.getRequest());
		setStatus(mc.getStatus());
		// When the delegate recorded an exception, its XML form is set as the response entity.
		if (mc.currentException != null)
			this.getResponse().setEntity(mc.currentException.getXML(), MediaType.APPLICATION_XML);
		return retRep;
	}

	/**
	 * Client-side fetch: fills the vhost and app URL variables, builds the URL for this class's
	 * REST location and reads the result back as this type.
	 */
	public static TranscoderTemplatesAppConfig getObjectFromREST(String vHostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.endsWith(25 * 17, ""), vHostName);
		map.put(Severity.endsWith(695 / 209, ""), appName);
		
		Class<?> restClass = TranscoderTemplatesAppConfig.class;
		return (TranscoderTemplatesAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(map, restClass), restClass, wmsClientSecurity);
	}
}
