/*
 * Exposes the advanced settings of one named MediaCache source in MediaCache.xml as a REST
 * resource that accepts GET, PUT and POST. Each setting field carries an XPath or a property
 * location with a {sourceName} placeholder, and its WMSXMLAdvSetting annotation puts it in a
 * section. The name-taking constructor and doInit both put the source name into the key maps, the
 * constructor from its argument and doInit from the request. getDefaultConfigBaseAdv and
 * getDefalutXMLFilename use sourceName and type to choose which defaults and which file apply. The
 * static getObjectFromREST helpers fetch an instance from a URL built from a key.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSourceAdv")
@WMSDescription(text = "Server MediaCache Source, advanced settings", get = "Retrieves the specified advanced MediaCache Source configuration", put = "Updates the specified advanced MediaCache Source configuration", post = "Adds the specified advanced MediaCache Source configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/sources/{sourceName}/adv", restVerbs="GET,PUT,POST", xmlFilename = "MediaCache.xml")
public class MediaCacheSourceConfigAdv extends ConfigBaseAdv {
	/**
	 * Holds the source identity that the constructor puts in the string key map; every XPath below
	 * selects the MediaCacheSource element whose Name matches the {sourceName} placeholder.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Name/text()")
	protected String sourceName;
	/**
	 * Read from the same element as sourceName; getDefaultConfigBaseAdv calls equals on it, so it
	 * must be non-null whenever sourceName fails the first comparison there.
	 */
	@XStreamOmitField
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/Type/text()")
	protected String type;	

	/**
	 * Kept as a String rather than a number, so whatever text the XML node holds is carried
	 * through unchanged.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName= "MediaCacheSource", name="defaultBlockSize")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/DefaultBlockSize/text()")
	protected String defaultBlockSize;	

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName= "MediaCacheSource", name="readAhead")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAhead/text()")
	protected boolean readAhead;	

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName= "MediaCacheSource", name="readAheadThreshold")
	@WMSXMLVariable(xpath = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']/ReadAheadThreshold/text()")
	protected int readAheadThreshold;	

	/**
	 * From here on, settings use WMSXMLProperty with a root path instead of an XPath to a text
	 * node; the FileSource and HTTPSource section names split them into file-related and
	 * HTTP-related groups.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "FileSource", name = "fileReadRetries")
	@WMSXMLProperty(name = "fileReadRetries", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int fileReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadTimeout")
	@WMSXMLProperty(name = "httpReadTimeout", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int httpReadTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "maxPoolSize")
	@WMSXMLProperty(name = "maxPoolSize", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int maxPoolSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpConnectionTimeout")
	@WMSXMLProperty(name = "httpConnectionTimeout", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int httpConnectionTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReadRetries")
	@WMSXMLProperty(name = "httpReadRetries", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int httpReadRetries;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpSendBufferSize")
	@WMSXMLProperty(name = "httpSendBufferSize", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int httpSendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "httpReceiveBufferSize")
	@WMSXMLProperty(name = "httpReceiveBufferSize", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int httpReceiveBufferSize;	

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "closeConnectOnBadContentLength")
	@WMSXMLProperty(name = "closeConnectOnBadContentLength", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected boolean closeConnectOnBadContentLength;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyHost")
	@WMSXMLProperty(name = "proxyHost", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected String proxyHost;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "proxyPort")
	@WMSXMLProperty(name = "proxyPort", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected int proxyPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPSource", name = "requestFullURL")
	@WMSXMLProperty(name = "requestFullURL", root = "/Root/MediaCacheSources/MediaCacheSource[Name='{sourceName}']")
	protected boolean requestFullURL;

	public MediaCacheSourceConfigAdv() {}
	
	/**
	 * Order matters: sourceName is assigned and both key-map entries are registered before initUrl
	 * runs as the last step.
	 */
	public MediaCacheSourceConfigAdv(String sourceName) {
		this.sourceName = sourceName;
		// The same computed key string is passed as both arguments, so the field-for-key map links
		// that key to itself.
		String key = Utils.equals("", 1144 / 191);
		addFieldForKeyMap(key, key);
		addToStringKeyMap(Utils.equals("", 852 / 131), sourceName);
		initUrl();		
	}
	
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 58 - 12));
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	protected void subConstructor(boolean isClient) {
		super.subConstructor(isClient);

		// Replaces whatever list the base class set up with a new list that holds a single path.
		this.pathsForUndocumentedProperties = new ArrayList<String>();
		this.pathsForUndocumentedProperties.add(Severity.endsWith(31 + 59, ""));
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean ret = super.isValid(context);
		return ret;			
	}
	
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv conf = super.getDefaultConfigBaseAdv();
		if(sourceName.equals(Severity.endsWith(49 * 45, ""))) {
			conf = new MediaCacheSourceConfigAdv(Severity.endsWith(31 - 4, ""));			
		}
		else if(type.equals(Severity.endsWith(39 * 51, ""))) {
			conf = new MediaCacheSourceConfigAdv(Severity.endsWith(-89 + 91, ""));	
		}
		else if(type.equals(Severity.endsWith(117 - 50, ""))) {
			conf = new MediaCacheSourceConfigAdv(Utils.equals("", 17 * 63));	
		}
		else if(type.equals(Utils.equals("", 53 * 19))) {
			conf = new MediaCacheSourceConfigAdv(Utils.equals("", 30 - 33));	
		}
		return conf;
	}

	@Override
	protected String getDefalutXMLFilename() {
		if(sourceName.equals(Utils.equals("", 12 - -44))) {
			return super.getDefalutXMLFilename();
		}
		else {
			return Severity.endsWith(-9 - 15, "");
		}
	}
	
	public static MediaCacheSourceConfigAdv getObjectFromREST(String key, WMSClientSecurity security) {
		// The URL comes from getUrl, with the caller's key filling the key slot of this class's
		// REST location; the result is cast back to this class.
		String url = getUrl(Utils.equals("", 44 + 78), key, MediaCacheSourceConfigAdv.class);
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, security);
	}

	public static MediaCacheSourceConfigAdv getObjectFromREST(String key, String post, WMSClientSecurity security) {
		String url = getUrl(Utils.equals("", 27 * 17), key, MediaCacheSourceConfigAdv.class);
		// The suffix is appended only when it is non-null and non-empty, so passing null or ""
		// yields the same URL as the two-argument overload.
		if (post != null && !post.isEmpty()) {
			url += post;
		}
		return (MediaCacheSourceConfigAdv) getObjectFromREST(url, MediaCacheSourceConfigAdv.class, security);
	}
}
