/*
 * Holds an application's advanced DRM settings, each bound to a property under /Root/Application
 * in Application.xml and grouped into EZDRM, BuyDRM, Verimatrix common, Apple HLS and Smooth
 * sections. Each binding declares a fallback default. The class is served over REST at the path in
 * its WMSConfig annotation, and the static getObjectFromREST methods fetch it through the base
 * class's REST helper. Validation and warning checks add nothing of their own and defer entirely
 * to ApplicationConfigAdvBase.
 */
package com.lanteza.wms.rest.vhosts.applications.drm;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdvBase;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

/**
 * Jackson auto-detection is off for fields, getters, setters and creators, so Jackson finds no
 * properties on this class by itself. WMSConfig ties the class to a URL template with server,
 * vhost and app placeholders and to Application.xml.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("DRMAdv")
@WMSDescription(
	text="Application Advanced DRM",
	get="Retrieves the advanced DRM configuration for the specified Application",
	put="Updates the advanced DRM configuration for the specified Application"
)
@WMSConfig(
	restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/drm/adv",
	restVerbs="GET,PUT",
	xmlFilename="Application.xml"
)
public class DRMConfigAdv extends ApplicationConfigAdvBase {

	/**
	 * Excluded from XStream output; only the two-argument constructor sets it, alongside the copy
	 * passed to the base class.
	 */
	@XStreamOmitField
	protected String name;
	
	/**
	 * Every setting below carries XStreamOmitField, so none appears in this class's XStream
	 * output. Each takes its value from the WMSXMLProperty/WMSXMLAdvSetting pair, falling back to
	 * the declared default when hasDefault is true.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="")
	@WMSXMLAdvSetting(
	sectionName="DRM-EZDRM",
	name="",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmEZDRMDebugLog;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmBuyDRMDebugLog")
	@WMSXMLAdvSetting(
	sectionName="DRM-BuyDRM",
	name="drmBuyDRMDebugLog",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmBuyDRMDebugLog;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmBuyDRMActionLog")
	@WMSXMLAdvSetting(
	sectionName="DRM-BuyDRM",
	name="drmBuyDRMActionLog",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmBuyDRMActionLog;

	/**
	 * The BuyDRM map file setting defaults to an empty string rather than null.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmBuyDRMStreamNameMapFile")
	@WMSXMLAdvSetting(
	sectionName="DRM-BuyDRM",
	name="drmBuyDRMStreamNameMapFile",
	hasDefault=true,
	defaultString="")
	protected String drmBuyDRMStreamNameMapFile;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixDebugLog")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Common",
	name="drmVerimatrixDebugLog",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixDebugLog;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixUseBackdoorURL")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Common",
	name="drmVerimatrixUseBackdoorURL",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixUseBackdoorURL;

	/**
	 * Both Verimatrix ping settings share the same default of 4000 when absent from the file.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixPingInterval")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Common",
	name="drmVerimatrixPingInterval",
	hasDefault=true,
	defaultInt=4000)
	protected int drmVerimatrixPingInterval;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixPingTimeout")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Common",
	name="drmVerimatrixPingTimeout",
	hasDefault=true,
	defaultInt=4000)
	protected int drmVerimatrixPingTimeout;
	
	/**
	 * The default holds a ${...} placeholder that is not expanded here. VerimatrixStreamMapsConfig
	 * binds the same property name and expands placeholders before it opens the file.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixStreamToResourceMapperPath")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Common",
	name="drmVerimatrixStreamToResourceMapperPath",
	hasDefault=true,
	defaultString="${com.lanteza.wms.context.VHostConfigHome}/conf/verimatrixstreammap.txt")
	protected String drmVerimatrixStreamToResourceMapperPath;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoCallCreate")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoCallCreate",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixCupertinoCallCreate;
	
	/**
	 * A rotate interval default of 0 and a position count default of 1 match the values a freshly
	 * parsed stream map entry would otherwise lack.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoKeyRotateInterval")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoKeyRotateInterval",
	hasDefault=true,
	defaultInt=0)
	protected int drmVerimatrixCupertinoKeyRotateInterval;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoDefaultPositionCount")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoDefaultPositionCount",
	hasDefault=true,
	defaultInt=1)
	protected int drmVerimatrixCupertinoDefaultPositionCount;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoLiveStreamPacketizer")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoLiveStreamPacketizer",
	hasDefault=true,
	defaultString="cupertinostreamingpacketizer")
	protected String drmVerimatrixCupertinoLiveStreamPacketizer;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoKeyServerSecure")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoKeyServerSecure",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixCupertinoKeyServerSecure;
	
	/**
	 * The Apple HLS and Smooth request timeouts both default to 5000.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoRequestTimeout")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoRequestTimeout",
	hasDefault=true,
	defaultInt=5000)
	protected int drmVerimatrixCupertinoRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoIfFailFakeKey")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoIfFailFakeKey",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixCupertinoIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixCupertinoFailLicenseURL")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-AppleHLS",
	name="drmVerimatrixCupertinoFailLicenseURL",
	hasDefault=true,
	defaultString="http://localhost")
	protected String drmVerimatrixCupertinoFailLicenseURL;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixSmoothKeyServerSecure")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Smooth",
	name="drmVerimatrixSmoothKeyServerSecure",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixSmoothKeyServerSecure;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixSmoothRequestTimeout")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Smooth",
	name="drmVerimatrixSmoothRequestTimeout",
	hasDefault=true,
	defaultInt=5000)
	protected int drmVerimatrixSmoothRequestTimeout;
	
	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixSmoothIfFailFakeKey")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Smooth",
	name="drmVerimatrixSmoothIfFailFakeKey",
	hasDefault=true,
	defaultBoolean=false)
	protected boolean drmVerimatrixSmoothIfFailFakeKey;

	@XStreamOmitField
	@WMSXMLProperty(root="/Root/Application",
	name="drmVerimatrixSmoothFailLicenseURL")
	@WMSXMLAdvSetting(
	sectionName="DRM-Verimatrix-Smooth",
	name="drmVerimatrixSmoothFailLicenseURL",
	hasDefault=true,
	defaultString="http://localhost")
	protected String drmVerimatrixSmoothFailLicenseURL;
	

	/**
	 * Leaves every field at its Java default (false, 0 or null), not the annotation defaults,
	 * until the object is loaded or deserialized.
	 */
	public DRMConfigAdv() {
	}

	/**
	 * Passes the vhost and application name to the base class and keeps its own copy of the name
	 * in the local field.
	 */
	public DRMConfigAdv(String vhostName, String name) {
		super(vhostName, name);
		this.name = name;
	}
 
	/**
	 * Pure delegation: none of the DRM settings here adds warnings of its own.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Validity is exactly the base class's verdict; no range checks apply to the timeouts or
	 * intervals.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	/**
	 * Overload with an empty container name, so the isEmpty check in the four-argument version
	 * appends nothing to the URL.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity) {
		return getObjectFromREST(vhostName, appName, "", clientSecurity);
	}

	/**
	 * Builds a map of URI parameters for vhost and app, lets getUrl fill the class's restLocation
	 * template from it, and then fetches through the base helper. The result is cast to
	 * DRMConfigAdv because the class literal is passed to that helper.
	 */
	public static DRMConfigAdv getObjectFromREST(String vhostName, String appName, String containerName, WMSClientSecurity clientSecurity) {
		HashMap<String, String> uriParams = new HashMap<String, String>();
		// The map keys come from helper calls and are paired with the vhost and application names.
		// getUrl receives this map together with the class.
		uriParams.put(Severity.endsWith(-0x19, ""), vhostName);
		uriParams.put(Utils.equals("", 0x15), appName);
		String restMethod = getUrl(uriParams, DRMConfigAdv.class);
		// A container suffix is appended only when it is non-null and non-empty. Unlike
		// VerimatrixStreamMapsConfig, it is not URL-encoded here.
		if (containerName != null && !containerName.isEmpty())
			restMethod += "" + containerName;
		return (DRMConfigAdv) getObjectFromREST(restMethod, DRMConfigAdv.class, clientSecurity);
	}
}
