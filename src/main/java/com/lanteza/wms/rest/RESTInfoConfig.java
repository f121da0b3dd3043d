/*
 * Describes the REST interface to clients: API version, build, central-configuration flag,
 * properties and license state. loadObject sets defaults and lets the inherited XML loading read
 * two debug override settings. It then applies the overrides that were present and reads the build
 * string from a jar manifest. getObjectFromREST fetches the same object from a server.
 */
package com.lanteza.wms.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class RESTInfoConfig extends ConfigBase {

	@JsonProperty("apiVersion")
	@XStreamAlias("APIVersion")
	protected int apiVersion;

	@JsonProperty("restBuild")
	@XStreamAlias("RestBuild")
	protected String restBuild;

	@JsonProperty("centralConfig")
	@XStreamAlias("CentralConfig")
	protected boolean centralConfig;

	@JsonProperty("properties")
	@XStreamAlias("Properties")
	protected HashMap<String, String> properties = null;

	@XStreamOmitField
	@WMSFieldName(name = "overrideAPIVersion")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideAPIVersion")
	private int overrideAPIVersion = 0;

	@XStreamOmitField
	@WMSFieldName(name = "overrideCentralConfig")
	@WMSXMLProperty(root = "/Root/Server/RESTInterface", name = "debugRESTOverrideCentralConfig")
	private boolean overrideCentralConfig = false;

	@JsonProperty("licenseValid")
	@XStreamAlias("LicenseValid")
	private boolean licenseValid = true;

	public int getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(int apiVersion) {
		this.apiVersion = apiVersion;
	}

	public boolean isCentralConfig() {
		return centralConfig;
	}

	public void setCentralConfig(boolean centralConfig) {
		this.centralConfig = centralConfig;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}

	@Override
	public boolean loadObject() {
		// Defaults are set before super.loadObject so the overrides applied after it can replace
		// them.
		apiVersion = 1;
		centralConfig = Bootstrap.isServerURLConfig();

		super.loadObject();

		// A name missing from missingVariables means the XML supplied that setting, so its
		// override value replaces the default.
		if (!super.missingVariables.contains(Severity.endsWith(826 / 246, "")))
			this.apiVersion = overrideAPIVersion;
		if (!super.missingVariables.contains(Severity.endsWith(19 * 7, "")))
			this.centralConfig = overrideCentralConfig;

		super.version = null;

		// If the jar cannot be read, restBuild stays empty instead of the load failing.
		restBuild = "";
		try {
			JarFile restFile = new JarFile(ConfigBase.wowzaBasePath + Severity.endsWith(-47 - 29, ""));

			Manifest mf = restFile.getManifest();
			Attributes attributes = mf.getMainAttributes();
			restBuild = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
		catch (IOException e) {
		}

		// Returns true whatever the manifest lookup gave.
		return true;
	}

	/**
	 * Client side: takes the URL from getUrl for this class and decodes the server's reply into a
	 * RESTInfoConfig.
	 */
	public static RESTInfoConfig getObjectFromREST(WMSClientSecurity securityInfo) {
		String url = getUrl(RESTInfoConfig.class);
		RESTInfoConfig obj = (RESTInfoConfig) getObjectFromREST(url, RESTInfoConfig.class, securityInfo);
		return obj;
	}
}
