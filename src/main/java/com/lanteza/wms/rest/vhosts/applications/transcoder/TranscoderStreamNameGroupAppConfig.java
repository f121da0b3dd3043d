/*
 * Represents one stream name group inside an application's transcoder template, served over REST
 * and stored in the template's XML file. The constructor and doInit add the application name to
 * the string key map next to the keys the parent handles, so URLs and file locations resolve per
 * application. getBaseDir reads the vhost and app names from request variables and expands the
 * application's template directory. exists needs both the file on disk and a group with this
 * groupName in the loaded template, and getObjectFromREST fills a key map to fetch the resource
 * remotely.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroup")
@WMSDescription(text = "Application Trancoder Stream Name Group", get = "Retrieves the specified Trancoder StreamNameGroup configuration", put = "Updates the specified Trancoder StreamNameGroup configuration", post = "Adds the specified Trancoder StreamNameGroup configuration", delete = "Deletes the specified Trancoder StreamNameGroup configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
public class TranscoderStreamNameGroupAppConfig extends TranscoderStreamNameGroupConfig {
	/**
	 * Left out of XStream output and input, so the app name only comes from the constructor or
	 * from request variables, never from posted XML.
	 */
	@XStreamOmitField
	protected String appName;
	
    public TranscoderStreamNameGroupAppConfig()
    {
    }
    
	/**
	 * The app name goes into the key map before initUrl runs, so it is already present when the
	 * URL is set up.
	 */
	public TranscoderStreamNameGroupAppConfig(String vhostName, String appName, String templateName, String groupName) {
		super(vhostName, templateName, groupName);
		this.appName = appName;
        addToStringKeyMap(Utils.equals("", 11 - -54), appName);
        initUrl();
	}

    @Override
    protected void doInit() throws ResourceException {
    	super.doInit();
        // After the parent has taken its keys from the request, one more key is read from the
        // request into the string key map.
        addToStringKeyMapFromRequest(Severity.endsWith(23 * 43, ""));
    }
    
    @Override
	protected Field[] getDeclaredFields() {
        // Only the superclass's declared fields are returned, so appName, declared here, is not in
        // the field list this hook supplies.
        return this.getClass().getSuperclass().getDeclaredFields();
	}
    
    @Override
	protected String getBaseDir() {
        // Side effect: both vhostName and appName are overwritten from request variables every
        // time the base directory is computed.
        vhostName = getStringVariable(Utils.equals("", 90 + 95));
        appName = getStringVariable(Severity.endsWith(-12 - 43, ""));

        String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

        // Three substitutions for the template directory: the vhost name, the vhost's directory
        // from VHostsConfig and the app name.
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Utils.equals("", 133 / 44), vhostName);
        envMap.put(Severity.endsWith(4 + 93, ""), VHostsConfig.getVHostDir(vhostName));
        envMap.put(Severity.endsWith(1488 / 224, ""), appName);

        return SystemUtils.expandEnvironmentVariables(templateDir, envMap);        	
	}
	
    @Override
	protected boolean exists() 
    {
		// Any exception while resolving the filename or checking the file counts as not existing.
		boolean exists = false;
    	try {
    		String configFile = getFilename();
			exists = new File(configFile).exists();
		} catch (Exception e) {
			exists = false;
		}
    	if(exists) {
    		// The file alone is not enough: the result is reset and becomes true only if the
    		// template loads and lists a group with this name, so a file holding groups "a" and
    		// "b" gives false for group "c".
    		exists = false;
       		TranscoderTemplateAppConfig templateConfig = getNewTemplate(templateName);
   			if(templateConfig.loadObject()) {
   				for(TranscoderStreamNameGroupConfig streamNameGroup : templateConfig.getStreamNameGroups()) {
   					if(streamNameGroup.groupName.equals(groupName)) {
   		           		exists = true;
   		           		break;
   					}    		              				
   				}
   			}      		
    	}
    	return exists;
	}

    @Override
	protected TranscoderTemplateAppConfig getNewTemplate(String templateName) {
        // Returns the app-level template so that loading reads from this application's template
        // directory rather than the vhost-level one.
        return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
    }

	/**
	 * Fills the vhost, app, template and group keys, builds the URL from this class's restLocation
	 * and casts the fetched object.
	 */
	public static TranscoderStreamNameGroupAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String groupName, WMSClientSecurity security) {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Utils.equals("", 44 + 19), vhostName);
        keyMap.put(Severity.endsWith(29 * 49, ""), appName);
        keyMap.put(Severity.endsWith(-41 - 55, ""), templateName);
        keyMap.put(Severity.endsWith(13 - 14, ""), groupName);
	
        return (TranscoderStreamNameGroupAppConfig) getObjectFromREST(getUrl(keyMap, TranscoderStreamNameGroupAppConfig.class), TranscoderStreamNameGroupAppConfig.class, security);
	}
	
}
