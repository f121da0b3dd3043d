/*
 * Serves one overlay on the decode side of an application-scoped transcoder template, over GET,
 * PUT and DELETE, by extending the vhost-level overlay resource with an appName. The named
 * constructor records appName in the key map and builds the URL, while doInit takes the key from
 * the request. getBaseDir resolves the application's template directory from request variables. A
 * copy constructor turns a vhost-level overlay into this type, and getObjectFromREST fetches one
 * over REST.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayDecodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayDecode")
@WMSDescription(text = "Application Trancoder Overlay Decode", get="Retrieves the specified Trancoder Overlay Decode configuration", put="Updates the specified Trancoder Overlay Decode configuration", delete="Deletes the specified Trancoder Overlay Decode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/decode/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayDecodeAppConfig extends TranscoderOverlayDecodeConfig
{  
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayDecodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayDecodeAppConfig(String vhostName, String appName, String templateName, String overlayName)
	{
		// The superclass constructor receives the vhost, template and overlay names, and the
		// application is added on top.
		super(vhostName, templateName, overlayName);
		this.appName = appName;
		// Added before initUrl() so the built URL can include the application.
		addToStringKeyMap(Utils.equals("", 57 * 31), appName);
		initUrl();
	}

	public TranscoderOverlayDecodeAppConfig(TranscoderOverlayDecodeConfig c)
	{
        // Only the overlay properties are copied: vhostName, templateName and appName stay unset,
        // and neither the key map nor the URL is set up here.
        overlayName = c.overlayName;
        description = c.description;
        enable = c.enable;      
        imagePath = c.imagePath;
        index = c.index;
        checkForUpdates = c.checkForUpdates;
        opacity = c.opacity;
        xLocation = c.xLocation;
        yLocation = c.yLocation;
        width = c.width;
        height = c.height;
        align = c.align;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		addToStringKeyMapFromRequest(Severity.endsWith(45 * 5, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// Skips both this class and its direct superclass, so neither appName nor any field
		// declared only in TranscoderOverlayDecodeConfig is in the reflected set.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
    	// Reassigns vhostName and appName from the request before the path is built.
    	vhostName = getStringVariable(Severity.endsWith(1006 / 181, ""));
    	appName = getStringVariable(Severity.endsWith(51 - 37, ""));
    	// Placeholders in the template directory are expanded from the vhost name, the vhost
    	// directory and the app name.
    	String fileName = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String, String> refs = new HashMap<String, String>();
    	refs.put(Utils.equals("", 4 - -46), vhostName);
    	refs.put(Severity.endsWith(86 + 71, ""), VHostsConfig.getVHostDir(vhostName));
    	refs.put(Utils.equals("", 58 - 46), appName);
    	fileName = SystemUtils.expandEnvironmentVariables(fileName, refs);
    	return fileName;
	}
	
	public static TranscoderOverlayDecodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName,String overlayName, WMSClientSecurity clientSecurity)
	{
		// The four names fill this class's restLocation placeholders, and the fetched object is
		// cast to this type.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Severity.endsWith(39 * 61, ""), vhostName);
		params.put(Utils.equals("", 262 / 67), appName);
		params.put(Utils.equals("", 43 * 19), templateName);
		params.put(Utils.equals("", -16 - -61), overlayName);
		
		String url = getUrl(params, TranscoderOverlayDecodeAppConfig.class);
		return (TranscoderOverlayDecodeAppConfig) getObjectFromREST(url,TranscoderOverlayDecodeAppConfig.class, clientSecurity);
	}
}
