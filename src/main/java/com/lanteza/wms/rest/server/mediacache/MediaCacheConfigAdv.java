/*
 * Serves the advanced media cache settings over REST (GET, PUT and POST at
 * /v2/servers/{serverName}/mediacache/adv) from the same MediaCache.xml that MediaCacheConfig
 * uses. Each field binds an XML path to a named advanced setting in the "mediaCache" section
 * through WMSXMLAdvSetting. XStreamOmitField keeps the fields out of XStream output.
 * subConstructor registers one extra path in the inherited list of undocumented property paths.
 * Two getObjectFromREST overloads fetch the resource; the second one appends a raw query string.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE )
@XStreamAlias("MediaCacheAdv")
@WMSDescription(
		text = "Server advanced MediaCache",
		get = "Retrieves the advanced MediaCache configuration",
		put = "Updates the advanced MediaCache configuration",
		post = "Adds an advanced MediaCache configuration"
		)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/mediacache/adv",
		restVerbs = "GET,PUT,POST",
		xmlFilename = "MediaCache.xml"
		)

public class MediaCacheConfigAdv extends ConfigBaseAdv 
{
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/GCFrequency/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "gcFrequency")
	protected int gcFrequency;

	/**
	 * This field and onStartReloadCacheVerifySource have no getters or setters in this class. Only
	 * the annotations reach them.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCache/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCache")
	protected boolean onStartReloadCache;
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/OnStartReloadCacheVerifySource/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "onStartReloadCacheVerifySource")
	protected boolean onStartReloadCacheVerifySource;

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/AddFileExtensionIfNeeded/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "addFileExtensionIfNeeded")
	protected boolean addFileExtensionIfNeeded;
	
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameSpaces/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameSpaces")
	protected boolean urlEscapeStreamNameSpaces;

	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCache/URLEscapeStreamNameAll/text()")
	@WMSXMLAdvSetting(sectionName = "mediaCache", name = "urlEscapeStreamNameAll")
	protected boolean urlEscapeStreamNameAll;

	public MediaCacheConfigAdv() 
	{
		this.initUrl();
	}

	/**
	 * The superclass setup runs first and this method assigns the list afterwards. After the call
	 * the list holds exactly the one path added below.
	 */
	@Override
	protected void subConstructor(boolean onInstance) 
	{
		super.subConstructor(onInstance);
		super.pathsForUndocumentedProperties = new ArrayList<>();
		// The path string is decoded at runtime by Severity.endsWith.
		super.pathsForUndocumentedProperties.add(Severity.endsWith(573 / 106, "*Thg}%FiignSpq{q"));
	}
	
	public int getGcFrequency() {
		return gcFrequency;
	}

	public void setGcFrequency(int gcFrequency) {
		this.gcFrequency = gcFrequency;
	}


	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isUrlEscapeStreamNameSpaces() {
		return urlEscapeStreamNameSpaces;
	}

	public void setUrlEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces) {
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isUrlEscapeStreamNameAll() {
		return urlEscapeStreamNameAll;
	}

	public void setUrlEscapeStreamNameAll(boolean urlEscapeStreamNameAll) {
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	/**
	 * Delegates with no checks specific to this class.
	 */
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Validation is the superclass check alone; no field of this class gets an extra constraint
	 * here.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	public static MediaCacheConfigAdv getObjectFromREST(WMSClientSecurity wmsClientSecurity) {
		return (MediaCacheConfigAdv) getObjectFromREST(getUrl(MediaCacheConfigAdv.class), MediaCacheConfigAdv.class, wmsClientSecurity);
	}

	/**
	 * If params is null or empty, the URL is the same one the single-argument overload uses.
	 * Otherwise the text is appended after "?" with no encoding. For example, params "a=1" gives
	 * the base URL followed by "?a=1".
	 */
	public static MediaCacheConfigAdv getObjectFromREST(String params, WMSClientSecurity wmsClientSecurity) {
		String url = getUrl(MediaCacheConfigAdv.class);
		if (params != null && !params.isEmpty())
			url += "?" + params;
		return (MediaCacheConfigAdv) getObjectFromREST(url, MediaCacheConfigAdv.class, wmsClientSecurity);
	}

}
