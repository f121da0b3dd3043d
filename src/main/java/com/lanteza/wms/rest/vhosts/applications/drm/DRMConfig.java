/*
 * Holds one application's DRM settings and serves them over REST (GET and PUT) at the location
 * named in its WMSConfig annotation, with each annotated field stored as a property under
 * /Root/Application in Application.xml. Jackson auto-detection is switched off, so only fields
 * carrying @JsonProperty appear in JSON. Both constructors call initModules, which fills three
 * static ModuleConfig descriptors once and shares them across every instance. On load, licenseType
 * and inUse come from the thread-local server status rather than the XML. On save, the host and
 * application names are refreshed and the application info cache is updated before the base class
 * writes the file.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.server.ServerStatusConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModuleConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("DRM")
@WMSDescription(get = "Retrieves the DRM configuration for the specified Application", put = "Updates the DRM configuration for the specified Application", text = "Application DRM")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DRMConfig extends ApplicationConfigBase {

	/**
	 * Has no WMSXMLProperty, so it is not read from Application.xml. loadXMLNode sets it from the
	 * server status on each load.
	 */
	@JsonProperty("licenseType")
	@XStreamAlias("LicenseType")
	protected String licenseType;

	/**
	 * Like licenseType, this is filled from ServerStatusConfig in loadXMLNode, not from the stored
	 * XML properties.
	 */
	@JsonProperty("inUse")
	@XStreamAlias("InUse")
	protected boolean inUse;

	@JsonProperty("ezDRMUsername")
	@XStreamAlias("EZDRMUsername")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMUsername;

	@JsonProperty("ezDRMPassword")
	@XStreamAlias("EZDRMPassword")
	@WMSXMLProperty(root = "/Root/Application", name = "", defaultValue = "")
	protected String drmEZDRMPassword;

	@JsonProperty("buyDRMUserKey")
	@XStreamAlias("BuyDRMUserKey")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMUserKey", defaultValue = "")
	protected String drmBuyDRMUserKey;

	@JsonProperty("buyDRMProtectSmoothStreaming")
	@XStreamAlias("BuyDRMProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectSmoothStreaming;

	@JsonProperty("buyDRMProtectCupertinoStreaming")
	@XStreamAlias("BuyDRMProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectCupertinoStreaming;

	@JsonProperty("buyDRMProtectMpegDashStreaming")
	@XStreamAlias("BuyDRMProtectMpegDashStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmBuyDRMProtectMpegDashStreaming", defaultValue = "false")
	protected boolean drmBuyDRMProtectMpegDashStreaming;

	@JsonProperty("verimatrixProtectCupertinoStreaming")
	@XStreamAlias("VerimatrixProtectCupertinoStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectCupertinoStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectCupertinoStreaming;

	@JsonProperty("verimatrixCupertinoKeyServerIpAddress")
	@XStreamAlias("VerimatrixCupertinoKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixCupertinoKeyServerIpAddress;

	/**
	 * Defaults to 0. isValid rejects a value below 1 when drmVerimatrixProtectCupertinoStreaming
	 * is true, so this port must be set whenever that flag is.
	 */
	@JsonProperty("verimatrixCupertinoKeyServerPort")
	@XStreamAlias("VerimatrixCupertinoKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixCupertinoKeyServerPort;

	@JsonProperty("verimatrixCupertinoVODPerSessionKeys")
	@XStreamAlias("VerimatrixCupertinoVODPerSessionKeys")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixCupertinoVODPerSessionKeys", defaultValue = "false")
	protected boolean drmVerimatrixCupertinoVODPerSessionKeys;

	@JsonProperty("verimatrixProtectSmoothStreaming")
	@XStreamAlias("VerimatrixProtectSmoothStreaming")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixProtectSmoothStreaming", defaultValue = "false")
	protected boolean drmVerimatrixProtectSmoothStreaming;

	@JsonProperty("verimatrixSmoothKeyServerIpAddress")
	@XStreamAlias("VerimatrixSmoothKeyServerIpAddress")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerIpAddress", defaultValue = "")
	protected String drmVerimatrixSmoothKeyServerIpAddress;

	/**
	 * Defaults to 0, which fails the port check in isValid whenever
	 * drmVerimatrixProtectSmoothStreaming is on.
	 */
	@JsonProperty("verimatrixSmoothKeyServerPort")
	@XStreamAlias("VerimatrixSmoothKeyServerPort")
	@WMSXMLProperty(root = "/Root/Application", name = "drmVerimatrixSmoothKeyServerPort", defaultValue = "0")
	protected int drmVerimatrixSmoothKeyServerPort;

	@JsonProperty("cupertinoEncryptionAPIBased")
	@XStreamAlias("CupertinoEncryptionAPIBased")
	@WMSXMLProperty(root = "/Root/Application", name = "cupertinoEncryptionAPIBased", defaultValue = "false")
	protected boolean cupertinoEncryptionAPIBased;

	/**
	 * Nested stream-map settings with no WMSXMLProperty. They are carried in JSON and XStream as a
	 * child object rather than as a flat application property.
	 */
	@JsonProperty("buyDRMStreamMaps")
	@XStreamAlias("BuyDRMStreamMaps")
	protected BuyDRMStreamMapsConfig buyDRMStreamMapObject;

	@JsonProperty("verimatrixStreamMaps")
	@XStreamAlias("VerimatrixStreamMaps")
	protected VerimatrixStreamMapsConfig verimatrixStreamMapObject;

	/**
	 * Static, so every DRMConfig shares one descriptor. XStreamOmitField keeps it out of XStream
	 * output, and with no JsonProperty it is also absent from JSON.
	 */
	@XStreamOmitField
	public static ModuleConfig drmEZDRMMod = null;

	@XStreamOmitField
	public static ModuleConfig drmBUYDRMMod = null;

	@XStreamOmitField
	public static ModuleConfig drmVerimatrixMod = null;

	public DRMConfig() {
		// Ensures the three shared module descriptors exist before the instance is used. Calls
		// after the first find them non-null and leave them as they are.
		initModules();
	}

	public DRMConfig(String vhostName, String appName) {
		super(vhostName, appName);
		initModules();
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

	public String getDrmEZDRMUsername() {
		return drmEZDRMUsername;
	}

	public void setDrmEZDRMUsername(String drmEZDRMUsername) {
		this.drmEZDRMUsername = drmEZDRMUsername;
	}

	public String getDrmEZDRMPassword() {
		return drmEZDRMPassword;
	}

	public void setDrmEZDRMPassword(String drmEZDRMPassword) {
		this.drmEZDRMPassword = drmEZDRMPassword;
	}

	public String getDrmBuyDRMUserKey() {
		return drmBuyDRMUserKey;
	}

	public void setDrmBuyDRMUserKey(String drmBuyDRMUserKey) {
		this.drmBuyDRMUserKey = drmBuyDRMUserKey;
	}

	public boolean isDrmBuyDRMProtectSmoothStreaming() {
		return drmBuyDRMProtectSmoothStreaming;
	}

	public void setDrmBuyDRMProtectSmoothStreaming(boolean drmBuyDRMProtectSmoothStreaming) {
		this.drmBuyDRMProtectSmoothStreaming = drmBuyDRMProtectSmoothStreaming;
	}

	public boolean isDrmBuyDRMProtectCupertinoStreaming() {
		return drmBuyDRMProtectCupertinoStreaming;
	}

	public void setDrmBuyDRMProtectCupertinoStreaming(boolean drmBuyDRMProtectCupertinoStreaming) {
		this.drmBuyDRMProtectCupertinoStreaming = drmBuyDRMProtectCupertinoStreaming;
	}

	public boolean isDrmBuyDRMProtectMpegDashStreaming() {
		return drmBuyDRMProtectMpegDashStreaming;
	}

	public void setDrmBuyDRMProtectMpegDashStreaming(boolean drmBuyDRMProtectMpegDashStreaming) {
		this.drmBuyDRMProtectMpegDashStreaming = drmBuyDRMProtectMpegDashStreaming;
	}

	public BuyDRMStreamMapsConfig getBuyDRMStreamMapObject() {
		return buyDRMStreamMapObject;
	}

	public void setBuyDRMStreamMapObject(BuyDRMStreamMapsConfig buyDRMStreamMapObject) {
		this.buyDRMStreamMapObject = buyDRMStreamMapObject;
	}

	public boolean isDrmVerimatrixProtectCupertinoStreaming() {
		return drmVerimatrixProtectCupertinoStreaming;
	}

	public void setDrmVerimatrixProtectCupertinoStreaming(boolean drmVerimatrixProtectCupertinoStreaming) {
		this.drmVerimatrixProtectCupertinoStreaming = drmVerimatrixProtectCupertinoStreaming;
	}

	public String getDrmVerimatrixCupertinoKeyServerIpAddress() {
		return drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public void setDrmVerimatrixCupertinoKeyServerIpAddress(String drmVerimatrixCupertinoKeyServerIpAddress) {
		this.drmVerimatrixCupertinoKeyServerIpAddress = drmVerimatrixCupertinoKeyServerIpAddress;
	}

	public int getDrmVerimatrixCupertinoKeyServerPort() {
		return drmVerimatrixCupertinoKeyServerPort;
	}

	public void setDrmVerimatrixCupertinoKeyServerPort(int drmVerimatrixCupertinoKeyServerPort) {
		this.drmVerimatrixCupertinoKeyServerPort = drmVerimatrixCupertinoKeyServerPort;
	}

	public boolean isDrmVerimatrixCupertinoVODPerSessionKeys() {
		return drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public void setDrmVerimatrixCupertinoVODPerSessionKeys(boolean drmVerimatrixCupertinoVODPerSessionKeys) {
		this.drmVerimatrixCupertinoVODPerSessionKeys = drmVerimatrixCupertinoVODPerSessionKeys;
	}

	public boolean isDrmVerimatrixProtectSmoothStreaming() {
		return drmVerimatrixProtectSmoothStreaming;
	}

	public void setDrmVerimatrixProtectSmoothStreaming(boolean drmVerimatrixProtectSmoothStreaming) {
		this.drmVerimatrixProtectSmoothStreaming = drmVerimatrixProtectSmoothStreaming;
	}

	public String getDrmVerimatrixSmoothKeyServerIpAddress() {
		return drmVerimatrixSmoothKeyServerIpAddress;
	}

	public void setDrmVerimatrixSmoothKeyServerIpAddress(String drmVerimatrixSmoothKeyServerIpAddress) {
		this.drmVerimatrixSmoothKeyServerIpAddress = drmVerimatrixSmoothKeyServerIpAddress;
	}

	public int getDrmVerimatrixSmoothKeyServerPort() {
		return drmVerimatrixSmoothKeyServerPort;
	}

	public void setDrmVerimatrixSmoothKeyServerPort(int drmVerimatrixSmoothKeyServerPort) {
		this.drmVerimatrixSmoothKeyServerPort = drmVerimatrixSmoothKeyServerPort;
	}

	public VerimatrixStreamMapsConfig getVerimatrixStreamMapObject() {
		return verimatrixStreamMapObject;
	}

	public void setVerimatrixStreamMapObject(VerimatrixStreamMapsConfig verimatrixStreamMapObject) {
		this.verimatrixStreamMapObject = verimatrixStreamMapObject;
	}

	public boolean isCupertinoEncryptionAPIBased() {
		return cupertinoEncryptionAPIBased;
	}

	public void setCupertinoEncryptionAPIBased(boolean cupertinoEncryptionAPIBased) {
		this.cupertinoEncryptionAPIBased = cupertinoEncryptionAPIBased;
	}

	@Override
	protected Field[] getDeclaredFields() {

		// this.getClass() reflects the runtime class. A subclass instance would therefore list the
		// subclass's own declared fields, not those of DRMConfig.
		List<Field> fieldList = Arrays.asList(this.getClass().getDeclaredFields());

		List<Field> realFieldList = new ArrayList<Field>();

		// Keeps the reflected order and drops a field only when its name both starts with the
		// first looked-up string and ends with the second. A field matching just one of the two is
		// kept.
		for (Field field : fieldList) {
			if (field.getName().startsWith(Utils.equals("", 19 + 43)) && field.getName().endsWith(Severity.endsWith(20 - -34, ""))) {
				continue;
			}
			realFieldList.add(field);
		}

		// Sizing the array to the list makes toArray fill it in place, so no second array is
		// allocated.
		return realFieldList.toArray(new Field[realFieldList.size()]);
	}

	/**
	 * Each null check builds its descriptor with order 999 and a name, description and class name
	 * from the string lookups. Descriptors already present are never rebuilt, so changes made to
	 * them elsewhere survive later constructor calls.
	 */
	public static void initModules() {
		if (drmEZDRMMod == null) {
			drmEZDRMMod = new ModuleConfig();
			drmEZDRMMod.setName(Severity.endsWith(34 - 5, ""));
			drmEZDRMMod.setOrder(999);
			drmEZDRMMod.setDescription(Severity.endsWith(15 + 93, ""));
			drmEZDRMMod.setClassName(Severity.endsWith(855 / 224, ""));
		}

		if (drmBUYDRMMod == null) {
			drmBUYDRMMod = new ModuleConfig();
			drmBUYDRMMod.setName(Severity.endsWith(86 + 126, ""));
			drmBUYDRMMod.setOrder(999);
			drmBUYDRMMod.setDescription(Utils.equals("", 19 * 37));
			drmBUYDRMMod.setClassName(Utils.equals("", 42 - 23));
		}

		if (drmVerimatrixMod == null) {
			drmVerimatrixMod = new ModuleConfig();
			drmVerimatrixMod.setName(Severity.endsWith(1103 / 244, ""));
			drmVerimatrixMod.setOrder(999);
			drmVerimatrixMod.setDescription(Utils.equals("", -38 - 25));
			drmVerimatrixMod.setClassName(Utils.equals("", 3 * 29));
		}
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean ret = true;
		// The base class result is the starting point, so a base failure stays false even if every
		// DRM check below passes.
		ret = super.isValid(context);

		// only need to verify these fields if they are being saved.
		if (saveFieldList != null) {
			// When a save list exists, the key-server checks run only if it contains both
			// looked-up field names. If either is missing, the base result is returned unchanged.
			// A null saveFieldList skips this shortcut, so all checks run.
			if (!saveFieldList.contains(Severity.endsWith(127 - 61, "")) || !saveFieldList.contains(Utils.equals("", 1443 / 253))) {
				return ret;
			}
		}

		// Checks do not stop at the first failure. For example, with this flag true, an empty
		// address and port 0 add two error messages and return false, so the caller sees every
		// problem at once.
		if (drmVerimatrixProtectCupertinoStreaming) {
			// Null and the empty string both count as missing. There is no format check on the
			// address itself.
			if (drmVerimatrixCupertinoKeyServerIpAddress == null || drmVerimatrixCupertinoKeyServerIpAddress.length() < 1) {
				this.addErrorMessage(context, Severity.endsWith(-44 - 13, ""), "");
				ret = false;
			}

			// Only the lower bound is enforced here: 0 and negative ports fail, and any value of 1
			// or more passes.
			if (drmVerimatrixCupertinoKeyServerPort < 1) {
				this.addErrorMessage(context, Utils.equals("", 61 * 19), "");
				ret = false;
			}
		}

		// Mirrors the Cupertino block for the Smooth key server, with its own address, port and
		// error messages.
		if (drmVerimatrixProtectSmoothStreaming) {
			if (drmVerimatrixSmoothKeyServerIpAddress == null || drmVerimatrixSmoothKeyServerIpAddress.length() < 1) {
				this.addErrorMessage(context, Utils.equals("", 56 - 17), "");
				ret = false;
			}

			if (drmVerimatrixSmoothKeyServerPort < 1) {
				this.addErrorMessage(context, Utils.equals("", 29 * 61), "");
				ret = false;
			}
		}

		return ret;
	}

	@Override
	public boolean hasWarnings() {
		// Adds nothing to the base check. No DRM-specific warnings are raised.
		return super.hasWarnings();
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		// vhostName and appName are overwritten from request variables before the cache update, so
		// the cache is keyed by the values of the current call rather than those set at
		// construction.
		vhostName = getStringVariable(Severity.endsWith(48 - -21, ""));
		appName = getStringVariable(Utils.equals("", 86 - 83));
		// The cache is updated before super.saveObject runs. If that save throws
		// ConfigBaseException, the cache already holds this object.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	@Override
	public boolean loadXMLNode(Node fieldsNode, String prefix) {
		try {
			// If this lookup throws ClassNotFoundException, the catch leaves licenseType and inUse
			// as they were and loading goes on to the base class.
			Class.forName(Utils.equals("", 331 / 65));
			ServerStatusConfig serverStatusObj = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its own license type. Otherwise a fixed looked-up value
			// is stored instead.
			if (serverStatusObj.isDrmLicensed())
				licenseType = serverStatusObj.getLicenseType();
			else
				licenseType = Utils.equals("", 23 - -10);
			inUse = serverStatusObj.isDrmInUse();
		} catch (ClassNotFoundException ce) {
		}
		// The boolean result comes only from the base loader. The status fields above do not
		// affect success.
		return super.loadXMLNode(fieldsNode, prefix);
	}

	/**
	 * Builds the connection parameters under two looked-up keys for the host and application
	 * names. It then fetches and casts a DRMConfig from the URL that getUrl derives from those
	 * parameters and this class.
	 */
	public static DRMConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, Object> connectParams = new HashMap<String, Object>();
		connectParams.put(Utils.equals("", 1039 / 248), vhostName);
		connectParams.put(Utils.equals("", 859 / 157), appName);

		String url = getUrl((java.util.Map)connectParams, DRMConfig.class);
		// The cast relies on getObjectFromREST returning an instance of the class passed in, here
		// DRMConfig.class.
		DRMConfig obj = (DRMConfig) getObjectFromREST(url, DRMConfig.class, security);
		return obj;
	}
}
