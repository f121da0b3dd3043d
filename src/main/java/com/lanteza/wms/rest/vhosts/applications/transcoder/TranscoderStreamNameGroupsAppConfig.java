/*
 * Lists the stream name groups of one application's transcoder template and accepts POSTs that add
 * a group. loadObject loads a TranscoderTemplateAppConfig and rebuilds streamNameGroups as
 * ShortObject entries, each linking to its group's URI. post hands the whole request to a new
 * TranscoderStreamNameGroupAppConfig and copies its status, plus any error XML, onto this
 * response. getObjectFromREST fetches the list from a remote server by filling the vhost, app and
 * template keys.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderStreamNameGroups")
@WMSDescription(text = "Application Transcoder Stream Name Groups", get = "Retrieves the list of Transcoder Stream Name Groups for the specified Template", post = "Adds a Transcoder Stream Name Groups Configuration to the specified Template")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups", restVerbs = "GET,POST", xmlFilename = "")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig {
	@XStreamOmitField
	protected String appName;
			
    public TranscoderStreamNameGroupsAppConfig()
    {
        // The same string is registered as both key and field name for the key map.
        String key = Severity.endsWith(45 - 40, "");
        addFieldForKeyMap(key, key);
    }
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName) {
		super(vhostName, templateName);
		this.appName = appName;
        // The app name key is added before initUrl so it is already present when the URL is set
        // up, and the key map field is registered afterwards.
        addToStringKeyMap(Severity.endsWith(32 - -1, ""), appName);
        initUrl();
        String key = Utils.equals("", 45 - 18);
        addFieldForKeyMap(key, key);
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
        addToStringKeyMapFromRequest(Severity.endsWith(57 * 59, ""));
    }

    @Override
    public boolean loadObject()
    {
		// The template's load result is not checked and true is always returned, so the list is
		// rebuilt from whatever groups the template holds after the attempt.
		TranscoderTemplateAppConfig templateConfig = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		templateConfig.loadObject();

		// Cleared first so that repeated loads replace the list instead of adding the same groups
		// again.
		streamNameGroups.clear();
		
		for(TranscoderStreamNameGroupConfig streamNameGroup : templateConfig.getStreamNameGroups()) {
			// Each entry pairs the group name with a link built from restURI and that name.
			streamNameGroups.add(new ShortObject(streamNameGroup.groupName, restURI + "" + streamNameGroup.groupName));
			}
		return true;
	}
    
	@Override
	public Representation post(Representation entity) {
		
        // A fresh single-group object does the parsing and saving, and gets the current request so
        // it can read the path variables.
        TranscoderStreamNameGroupAppConfig streamNameGroupAppConfig = new TranscoderStreamNameGroupAppConfig();
		Representation retValue = streamNameGroupAppConfig.post(entity, getRequest());
		setStatus(streamNameGroupAppConfig.getStatus());
        // On failure the response body becomes the group object's exception XML, while the status
        // set above is kept.
        if(streamNameGroupAppConfig.currentException != null)
        {
        	getResponse().setEntity(streamNameGroupAppConfig.currentException.getXML(),MediaType.APPLICATION_XML);
        }
        return retValue;
	}
	
	/**
	 * Fills the vhost, app and template keys, builds the URL from this class's restLocation and
	 * casts the fetched object.
	 */
	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity security) {
        HashMap<String, String> keyMap = new HashMap<String, String>();
        keyMap.put(Utils.equals("", 278 / 82), vhostName);
        keyMap.put(Severity.endsWith(16 - 5, ""), appName);
        keyMap.put(Utils.equals("", 958 / 189), templateName);

        return (TranscoderStreamNameGroupsAppConfig) getObjectFromREST(getUrl(keyMap, TranscoderStreamNameGroupsAppConfig.class), TranscoderStreamNameGroupsAppConfig.class, security);
	}

}
