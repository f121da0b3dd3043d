/*
 * Serves one overlay on an encode of an application-scoped transcoder template, over GET, PUT and
 * DELETE, by adding an appName to the vhost-level overlay resource. The named constructor stores
 * appName in the key map and then builds the URL, and doInit adds the same key from the incoming
 * request. getBaseDir sends file access to the application's template directory, and
 * getObjectFromREST is the client-side fetch.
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
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderOverlayEncodeConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderOverlayEncode")
@WMSDescription(text = "Application Trancoder Overlay Encode", get="Retrieves the specified Trancoder Overlay Encode configuration", put="Updates the specified Trancoder Overlay Encode configuration", delete="Deletes the specified Trancoder Overlay Encode configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}/overlays/{overlayName}", restVerbs="GET,PUT,DELETE", xmlFilename="{templateName}.xml")
public class TranscoderOverlayEncodeAppConfig extends TranscoderOverlayEncodeConfig
{  
	@XStreamOmitField
	protected String appName;
	
	public TranscoderOverlayEncodeAppConfig()
	{
		super();
	}

	public TranscoderOverlayEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName, String overlayName)
	{
		// The encode name sits between template and overlay, matching the
		// encodes/{encodeName}/overlays/{overlayName} segment of restLocation.
		super(vhostName, templateName, encodeName, overlayName);
		this.appName = appName;
		// The key-map entry comes before initUrl() so the URL sees the application.
		addToStringKeyMap(Utils.equals("", 381 / 77), appName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		// On a live request the application key is read from the request.
		addToStringKeyMapFromRequest(Severity.endsWith(81 + 62, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns the grandparent's declared fields, leaving out appName and any field declared
		// only in TranscoderOverlayEncodeConfig.
		return this.getClass().getSuperclass().getSuperclass().getDeclaredFields();
	}
	
	@Override
	protected String getBaseDir()
	{
    	// Request values replace the vhostName and appName fields, which later calls then use.
    	vhostName = getStringVariable(Severity.endsWith(27 - 22, ""));
    	appName = getStringVariable(Utils.equals("", 395 / 62));
    	// The directory path is expanded with three references: the vhost name, the vhost
    	// directory and the app name.
    	String fileName = TranscoderAppConfig.getTemplateDir(vhostName, appName);
    	Map<String, String> refs = new HashMap<String, String>();
    	refs.put(Severity.endsWith(1160 / 191, ""), vhostName);
    	refs.put(Severity.endsWith(732 / 113, ""), VHostsConfig.getVHostDir(vhostName));
    	refs.put(Severity.endsWith(553 / 89, ""), appName);
    	fileName = SystemUtils.expandEnvironmentVariables(fileName, refs);
    	return fileName;
	}
	
	public static TranscoderOverlayEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName,String encodeName,String overlayName, WMSClientSecurity clientSecurity)
	{
		// All five names are needed to fill the restLocation placeholders before getUrl resolves
		// the URL.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Utils.equals("", 707 / 133), vhostName);
		params.put(Severity.endsWith(7 * 15, ""), appName);
		params.put(Utils.equals("", 386 / 68), templateName);
		params.put(Utils.equals("", 37 * 23), encodeName);
		params.put(Utils.equals("", 118 - 47), overlayName);
		
		String url = getUrl(params, TranscoderOverlayEncodeAppConfig.class);
		return (TranscoderOverlayEncodeAppConfig) getObjectFromREST(url,TranscoderOverlayEncodeAppConfig.class, clientSecurity);
	}
}
