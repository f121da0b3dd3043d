/*
 * Describes one MediaCaster entry from MediaCasters.xml and serves it by GET only. Each string
 * field is read through an xpath that selects the entry by the {mediacastername} placeholder. It
 * is exposed to JSON and XML under the names in its JsonProperty and XStreamAlias annotations.
 * Both constructors enable useLocalResourceIfAvailable. compareTo orders instances by name,
 * ignoring case, which lets a list of them be sorted.
 */
package com.lanteza.wms.rest.server.mediacasters;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="MediaCaster")
@WMSDescription(
		text="Server MediaCaster",
		get="Retrieves the specified MediaCaster configuration")

@WMSConfig(
		restLocation="/v2/servers/{serverName}/mediacasters/{mediacastername}",
		restVerbs="GET",
		xmlFilename="MediaCasters.xml")
public class MediaCasterConfig extends ConfigBase implements Comparable<MediaCasterConfig>
{
	/**
	 * Also bound to the mediacastername path variable, and compareTo relies on it; a null name
	 * makes compareTo throw NullPointerException.
	 */
	@JsonProperty("name")
	@XStreamAlias(value="Name")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Name/text()")
	@WMSPathVariable(name="mediacastername")
	public String name;
	@JsonProperty("description")
	@XStreamAlias(value="Description")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/Description/text()")
	public String description;
	@JsonProperty("streamType")
	@XStreamAlias(value="StreamType")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/StreamType/text()")
	public String streamType;
	@JsonProperty("baseClass")
	@XStreamAlias(value="BaseClass")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/BaseClass/text()")
	public String baseClass;
	/**
	 * Kept as the raw string from the XML; nothing here parses or checks it as a number.
	 */
	@JsonProperty("connectionTimeout")
	@XStreamAlias(value="ConnectionTimeout")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/ConnectionTimeout/text()")
	public String connectionTimeout;
	@JsonProperty("keepAliveTime")
	@XStreamAlias(value="KeepAliveTime")
	@WMSXMLVariable(xpath="/Root/MediaCasters/MediaCaster[Name='{mediacastername}']/KeepAliveTime/text()")
	public String keepAliveTime;
	
	/**
	 * Registers a key-map field with an empty value and sets the local-resource flag after the
	 * base constructor has run.
	 */
	public MediaCasterConfig()
	{
		super();
		addFieldForKeyMap(Utils.equals("", 43+29), "");
		useLocalResourceIfAvailable = true;
	}
	/**
	 * Also records the name in the string key map before initUrl, so the URL can carry this
	 * MediaCaster's name.
	 */
	public MediaCasterConfig(String mediaCasterName)
	{
		super();
		addFieldForKeyMap(Severity.endsWith(1024/173,""), "");
		this.name = mediaCasterName;
		addToStringKeyMap(Utils.equals("", 117+60), mediaCasterName);	
		initUrl();
		useLocalResourceIfAvailable = true;
	}
	@Override
	protected void doInit() throws ResourceException
	{
		// Base initialisation comes first, then the key taken from the request is added.
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(26-16,""));
	}
	public String getName() {
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStreamType()
	{
		return streamType;
	}
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	public String getConnectionTimeout()
	{
		return connectionTimeout;
	}
	public void setConnectionTimeout(String connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	public String getKeepAliveTime()
	{
		return keepAliveTime;
	}
	public void setKeepAliveTime(String keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * Case-insensitive, so "Alpha" and "alpha" compare as 0, and "b" sorts before "C". A null name
	 * on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(MediaCasterConfig mediaCaster)
	{
		return name.compareToIgnoreCase(mediaCaster.name);
	}
	
	public static MediaCasterConfig getObjectFromREST(String mediacastername, WMSClientSecurity loginCredentials)
	{
		// A single variable, keyed by the Utils.equals result and holding the given name, is all
		// getUrl receives to build this MediaCaster's URL.
		HashMap<String, String> xmlVariablesMap = new HashMap<String, String>();
		xmlVariablesMap.put(Utils.equals("", 58), mediacastername);
 		String url = getUrl(xmlVariablesMap, MediaCasterConfig.class);
		MediaCasterConfig mediaCasterConfig = (MediaCasterConfig)getObjectFromREST(url, MediaCasterConfig.class, loginCredentials);
		return mediaCasterConfig;
	}

}
