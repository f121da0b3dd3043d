/*
 * Represents a single publisher configured on an application, extending the vhost-level publisher
 * config with an appName scope. The three-argument constructor stores vhost, application and
 * publisher names as string keys before initUrl; doInit instead reads those keys from the incoming
 * request. Field reflection is limited to the superclass's declared fields. getPublishersConfig
 * builds and loads the enclosing publisher list for the same vhost and application.
 */
package com.lanteza.wms.rest.vhosts.applications.publishers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.publishers.PublisherVhostConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Publisher")
@WMSDescription(text = "Application Publisher", get = "Retrieves the specified Publisher configuration", put = "Updates the specified Publisher configuration",
		post = "Adds the specified Publisher configuration", delete = "Deletes the specified Publisher configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/publishers/{publisher}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PublisherAppConfig extends PublisherVhostConfig
{

	/**
	 * Kept out of XStream output; the application is identified by the URL, not the body.
	 */
	@XStreamOmitField
	protected String appName;

	public PublisherAppConfig()
	{
	}

	public PublisherAppConfig(String vhostName, String appName, String name)
	{
		super(vhostName,name);
		this.vhostName = vhostName;
		this.appName = appName;
		this.name=name;
		String s;
		s = Utils.equals("", 2397);
		addToStringKeyMap(s, vhostName);
		s = Utils.equals("", 8);
		addToStringKeyMap(s, appName);
		s = Utils.equals("", 37);
		addToStringKeyMap(s, name);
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
	
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	// Runs after super.doInit, adding the three request values to the string key map.
    	addToStringKeyMapFromRequest(Severity.endsWith(255, ""));
    	addToStringKeyMapFromRequest(Utils.equals("", 20));
    	addToStringKeyMapFromRequest(Utils.equals("", 3));
    }
	
    protected Field[] getDeclaredFields()
    {
    	// Uses the direct superclass of the runtime class, so for a plain PublisherAppConfig these
    	// are PublisherVhostConfig's fields and appName is excluded.
    	return getClass().getSuperclass().getDeclaredFields();
    }

    public ConfigBase getPublishersConfig()
	{
		// Overwrites the appName field with the request variable before building the list, so both
		// objects share the request's application.
		appName = this.getStringVariable(Utils.equals("", -12));		
		PublishersAppConfig cfg = new PublishersAppConfig(vhostName,appName);
		cfg.loadObject();
		return cfg;
	}
    
    public boolean loadObject()
    {
    	return super.loadObject();
    }
    
    /**
     * Client-side fetch: fills the URL template from the three names and casts the deserialized
     * result.
     */
    public static PublisherAppConfig getObjectFromREST(String vhostName, String appName, String name, WMSClientSecurity clientSecurity)
    {
		Map map = new HashMap();
        map.put(Utils.equals("", -17), vhostName);
        map.put(Severity.endsWith(357, ""), appName);
        map.put(Utils.equals("", 1377), name);
        String url = getUrl(map, PublisherAppConfig.class);
    	return (PublisherAppConfig)getObjectFromREST(url, PublisherAppConfig.class, clientSecurity);
    }

}
