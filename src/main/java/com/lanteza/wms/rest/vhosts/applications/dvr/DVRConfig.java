/*
 * Holds an application's DVR settings as a bean that Jackson and XStream serialize only through
 * the annotated fields, because the class-level JsonAutoDetect turns off automatic detection of
 * fields, getters, setters and creators. Fields marked WMSXMLProperty or WMSXMLVariable name the
 * property or XPath they map to in Application.xml. licenseType and inUse have no XML mapping;
 * loadXMLNode fills them from the thread's ServerStatusConfig. saveObject refreshes vhostName and
 * appName from stored variables and updates the ApplicationsConfig cache before the base class
 * saves. getObjectFromREST builds a URL from the two names and fetches an instance remotely.
 */
package com.lanteza.wms.rest.vhosts.applications.dvr;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility=Visibility.NONE,getterVisibility=Visibility.NONE,isGetterVisibility=Visibility.NONE,setterVisibility=Visibility.NONE,creatorVisibility=Visibility.NONE)
@XStreamAlias("DVR")
@WMSDescription(text="Application DVR",get="Retrieves the DVR configuration for the specified Application",put="Updates the DVR configuration for the specified Application")
@WMSConfig(restVerbs="GET,PUT",xmlFilename="Application.xml",restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/dvr")
public class DVRConfig extends ApplicationConfigBase {

	/**
	 * Has no XML mapping annotation; loadXMLNode sets it from the server status each time XML is
	 * loaded.
	 */
	@JsonProperty(value="licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;
	
	/**
	 * Like licenseType, this has no XML mapping and is copied from ServerStatusConfig.isDvrInUse
	 * during loadXMLNode.
	 */
	@JsonProperty(value="inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;
	
	/**
	 * Read as a property under the Manager element rather than under DVR, with a declared default
	 * of false.
	 */
	@JsonProperty(value="dvrEnable")
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(name="DVREnable", root="/Root/Application/Manager", defaultValue="false")
	protected boolean dvrEnable;
	
	/**
	 * Mapped through an XPath to the text content of the DVR Recorders element, unlike the
	 * property-style fields.
	 */
	@JsonProperty(value="recorders")
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	protected String recorders;
	
	@JsonProperty(value="store")
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	protected String store;
	
	/**
	 * Taken from element text into an int; no unit or range is enforced in this class.
	 */
	@JsonProperty(value="windowDuration")
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	protected int windowDuration;
	
	@JsonProperty(value="storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	protected String storageDir;
	
	@JsonProperty(value="archiveStrategy")
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	protected String archiveStrategy;
	
	/**
	 * Like dvrEnable, this lives under the Manager element, not under DVR.
	 */
	@JsonProperty(value="dvrOnlyStreaming")
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(name="DVROnlyStreaming", root="/Root/Application/Manager", defaultValue="false")
	protected boolean dvrOnlyStreaming;
	
	/**
	 * The XML property name is lower camel case while the XStream alias is capitalised.
	 * DVRConfigAdv.loadObject removes this same name from its advanced settings.
	 */
	@JsonProperty(value="startRecordingOnStartup")
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	protected boolean startRecordingOnStartup;
			
	/**
	 * The declared default is empty. DVRConfigAdv.loadObject strips this name from its advanced
	 * settings list as well.
	 */
	@JsonProperty(value="dvrEncryptionSharedSecret")
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrEncryptionSharedSecret", defaultValue="")
	protected String dvrEncryptionSharedSecret;
	
	/**
	 * Also removed by name from DVRConfigAdv's advanced settings after that class loads.
	 */
	@JsonProperty(value="dvrMediaCacheEnabled")
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR",name="dvrMediaCacheEnabled", defaultValue="false")
	protected boolean dvrMediaCacheEnabled;	

	@JsonProperty(value="httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR",name="httpRandomizeMediaName", defaultValue="false")
	protected boolean httpRandomizeMediaName;
	
	/**
	 * Leaves vhostName and appName unset; saveObject assigns both from stored variables before
	 * saving.
	 */
	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhostName, String appName)
	{
        super(vhostName,appName);
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isDvrEnable() {
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable) {
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders() {
		return recorders;
	}

	public void setRecorders(String recorders) {
		this.recorders = recorders;
	}

	public String getStore() {
		return store;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public int getWindowDuration() {
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy() {
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming() {
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming) {
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup() {
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup) {
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret() {
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret) {
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled() {
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled) {
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName() {
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName) {
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}
	
	/**
	 * Adds no DVR-specific checks, so validity is whatever ApplicationConfigBase decides.
	 */
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	/**
	 * The order matters: the names are set first, then the cache is updated, then the base save
	 * runs.
	 */
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Both names are reassigned from stored string variables, so the cache key and the save
		// use those values rather than the ones given to the constructor.
		vhostName = getStringVariable(Severity.endsWith(92 - 21, ""));
		appName = getStringVariable(Severity.endsWith(-61 - 4, ""));
		// The cache is updated before super.saveObject runs, so it already holds this object even
		// if the base save then throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	/**
	 * Fills the two status-derived fields first, then hands the node to the base loader.
	 */
	public boolean loadXMLNode(Node node,String xmlGroupSet)
	{
		try {
			// If the class named by this call cannot be loaded, the empty catch skips the rest of
			// the block. licenseType and inUse then keep their previous values, and XML loading
			// still proceeds.
			Class.forName(Severity.endsWith(100 - 19, ""));
			ServerStatusConfig server = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its licence type. Otherwise licenseType takes the string
			// returned by Utils.equals.
			if (server.isDvrLicensed())
				licenseType = server.getLicenseType();
			else
				licenseType = Utils.equals("", 69 - 31);
			inUse = server.isDvrInUse();
		} catch (ClassNotFoundException e) {}
		// The base loader runs in every case and its result is the return value.
		return super.loadXMLNode(node, xmlGroupSet);
	}

	/**
	 * The two map keys come from Utils and Severity calls. getUrl combines them with the vhost and
	 * application names and the class's WMSConfig restLocation.
	 */
	public static DVRConfig getObjectFromREST(String vhostName,String appName,WMSClientSecurity wmsSecurity)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Utils.equals("", 8 - 3), vhostName);
		properties.put(Severity.endsWith(35 * 17, ""), appName);
		// The cast assumes the base fetch returns a DVRConfig for DVRConfig.class.
		return (DVRConfig) getObjectFromREST(getUrl(properties, DVRConfig.class),DVRConfig.class,wmsSecurity);
	}
	
}
