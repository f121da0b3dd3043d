/*
 * One encode entry inside a transcoder template file that belongs to an application rather than to
 * a whole virtual host, exposed over REST with all four verbs. The application name joins the key
 * map so that URLs and lookups include it. getDeclaredFields swaps the field list so the
 * application-level overlay list, encodeOverlaysApp, is loaded in place of one parent field. After
 * a load, loadXMLNode moves those overlays into the inherited encodeOverlays list. The base
 * directory comes from the application's template directory, found through
 * TranscoderAppConfig.getTemplateDir and expanded with this virtual host and application.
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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("TranscoderEncode")
@WMSDescription(
		text="Application Trancoder Encode",
		get="Retrieves the specified Trancoder Encode configuration",
		put="Updates the specified Trancoder Encode configuration",
		post="Adds the specified Trancoder Encode configuration",
		delete="Deletes the specified Trancoder Encode configuration"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}",
		restVerbs="GET,POST,PUT,DELETE" , xmlFilename="{templateName}.xml" 
	)
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
	/**
	 * Not serialized by XStream; it is used for key lookups, the base directory and new templates.
	 */
	@XStreamOmitField
	protected String appName;

	/**
	 * Loaded from the Overlays element of the encode whose Name matches {encodeName}, with each
	 * overlay keyed by its Name. The list exists only between the load and loadXMLNode, which
	 * empties it.
	 */
	@WMSXMLList(xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	/**
	 * Registers the same string as both field and key for the key map.
	 */
	public TranscoderEncodeAppConfig()
	{
		super();
		addFieldForKeyMap(Severity.endsWith(-5 - -9, ""), Severity.endsWith(-5 - -9, ""));
	}
	
	/**
	 * The parent takes the virtual host, template and encode names. The application name is added
	 * to the key map before initUrl so the URL can be built from it.
	 */
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		addToStringKeyMap(Utils.equals("", -37 - -23), appName);
		initUrl();
		addFieldForKeyMap(Utils.equals("", 47 - -21), Utils.equals("", 47 - -21));
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	/**
	 * Adds the application key from the request after the parent's keys.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 120 + 87));
	}

	/**
	 * Starts from the superclass's declared fields, adds one field of this class, removes one
	 * parent field and appends another. The list is copied into an ArrayList because Arrays.asList
	 * alone cannot add or remove. getClass().getSuperclass() points at the parent only when the
	 * runtime class is exactly this one. If any lookup throws, a warning is logged and null is
	 * returned.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = null;
		try
		{
			List<Field> fieldList = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fieldList.add(this.getClass().getDeclaredField(Utils.equals("", 1275 / 213)));
			fieldList.remove(this.getClass().getSuperclass().getDeclaredField(Utils.equals("", 115 + 65)));
			fieldList.add(this.getClass().getSuperclass().getDeclaredField(Severity.endsWith(779 / 147, "")));
			fields = fieldList.toArray(new Field[fieldList.size()]);
		}
		catch (Exception e)
		{
			logWarn(Severity.endsWith(965 / 138, "") + getQuery(), e);
		}
		return fields;
	}
	
	/**
	 * On success, the loaded application overlays are copied into a new encodeOverlays list, and
	 * encodeOverlaysApp is then cleared and set to null. addAll requires encodeOverlaysApp to be
	 * non-null whenever the parent load returns true.
	 */
	@Override
	public boolean loadXMLNode(Node node, String xpath)
	{
		boolean result = super.loadXMLNode(node, xpath);
		if (result)
		{
			encodeOverlays = new ArrayList<>();
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			encodeOverlaysApp = null;
		}
		return result;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return super.saveNewObject();
	}
	
	/**
	 * Uses the vhostName and appName fields rather than request variables. The template directory
	 * comes from the per-thread cache, which may load the application's transcoder configuration,
	 * and is then expanded with the virtual host name, its directory and the application name.
	 */
	@Override
	protected String getBaseDir()
	{
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> pathMap = new HashMap<String, String>();
		
		pathMap.put(Utils.equals("", 35 * 25), vhostName);
		pathMap.put(Severity.endsWith(776 / 165, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Severity.endsWith(10 + 88, ""), appName);
		
		return SystemUtils.expandEnvironmentVariables(templateDir, pathMap);
	}
	
	/**
	 * Returns an application-scoped template, so templates created from this encode resolve
	 * against the application's directory.
	 */
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}

	/**
	 * Fills the URL template from all four names and fetches the encode with the given
	 * credentials.
	 */
	public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity credentials)
	{
		Map<String, String> filenameVarMap = new HashMap<String, String>();
		filenameVarMap.put(Severity.endsWith(1403 / 233, ""), vhostName);
		filenameVarMap.put(Severity.endsWith(42 - -7, ""), appName);
		filenameVarMap.put(Severity.endsWith(-46 - -26, ""), templateName);
		filenameVarMap.put(Utils.equals("", 25 * 11), encodeName);
		return (TranscoderEncodeAppConfig) getObjectFromREST(getUrl(filenameVarMap, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, credentials);
	}
	
}
