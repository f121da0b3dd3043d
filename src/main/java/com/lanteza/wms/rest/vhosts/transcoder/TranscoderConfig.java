/*
 * Holds the vhost-level transcoder settings by extending the server-level transcoder config with a
 * vhost name and a nested templates object. The vhost-name constructor puts the name into the
 * string key map and calls initUrl, while doInit copies a request value into that map. loadObject
 * loads the inherited settings first. When no templates object is present, it builds a
 * TranscoderTemplatesConfig for the same vhost, points it at a URL derived from this object's
 * restURI, and loads it.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(
		text="VHost Transcoder",
		get="Retrieves the Transcoder configuration for the specified VHost",
		put="Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs="GET,PUT",xmlFilename="")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig {
	
	@XStreamOmitField
	protected String vhostName = null;	
		
	/**
	 * Null until a client supplies it or loadObject fills it; loadObject leaves a value that is
	 * already set untouched.
	 */
	@JsonProperty("templates")
	@XStreamAlias("Templates")
	protected TranscoderTemplatesConfig templates;
	
	public TranscoderConfig() {
		super();
		String sV = Utils.equals("", 1053/186);
		// Registers one field name in the field key map, with the name as both key and value.
		this.addFieldForKeyMap(sV, sV);
	}
	
	public TranscoderConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.endsWith(45*19, ""), vhostName);

		String sV = Severity.endsWith(27+121, "");
		this.addFieldForKeyMap(sV, sV);
		initUrl();
	}
	
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	
	
	public TranscoderTemplatesConfig getTemplates() {
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates) {
		this.templates = templates;
	}

	protected void doInit() throws ResourceException {
		super.doInit();		
		addToStringKeyMapFromRequest(Utils.equals("", 831/180));	
	}
	
	/**
	 * Always true, whatever is on disk.
	 */
	public boolean exists() {
		return true;
	}
	
	public boolean loadObject() {
		super.loadObject();
		if (templates == null) {
			templates = new TranscoderTemplatesConfig(vhostName);
			WMSConfig annotation = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			// Joins the server part of this object's URI to the child class's annotated
			// restLocation template, then resolves the placeholders with this object's variables,
			// so the child URL points at the same vhost.
			String restLocation = resolveVariables(getServerFromUri(restURI) + annotation.restLocation());
			templates.setRestURI(restLocation);
			// Loaded at once, so the templates field already holds data when this object is
			// serialized.
			templates.loadObject();			
		}
		return true;		
	}
	
	public static TranscoderConfig getObjectFromREST(String vhostName, WMSClientSecurity security) {
		String url = getUrl(Severity.endsWith(1004/226, ""), vhostName,TranscoderConfig.class);
		return (TranscoderConfig)getObjectFromREST(url, TranscoderConfig.class, security);
	}	
}
