/*
 * Serves the list of push-publish profiles for a vhost over REST (GET and POST), read from the
 * same PushPublishProfiles.xml as the single-profile resource. The base loader fills profiles2
 * from the WMSXMLList mapping, giving one PushPublishProfileConfig for each PushPublishProfile
 * element, keyed by its Name. loadObject then turns each entry into a ShortObject that holds the
 * name and a link. These go into profiles, the only list that is serialized.
 * PushPublishProfileConfig.exists loads this class and searches profiles by id.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@XStreamAlias("PushPublishProfiles")

@WMSDescription(
		text = "VHost PushPublish Profiles",
		get = "Retrieves the list of PushPublish Profiles for the specified VHost",
		post = "Adds a PushPublish Profile to list of PushPublish Profiles for the specified VHost"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles",
		restVerbs = "GET,POST",
		xmlFilename = "PushPublishProfiles.xml"
)
public class PushPublishProfilesConfig extends ConfigBase
{

	@XStreamOmitField
	private String vhostName;

	/**
	 * Implicit collection: each entry is written as a repeated "Profiles" element with no wrapping
	 * list element.
	 */
	@JsonProperty("profiles")
	@XStreamImplicit(itemFieldName = "Profiles")
	private List<ShortObject> profiles = new ArrayList<ShortObject>();

	/**
	 * Working list that is never serialized; loadObject reads it to build profiles.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath = "/Root/PushPublishProfiles", keyxpath = "/PushPublishProfile/Name", keyName = "profileName")
	protected List<PushPublishProfileConfig> profiles2;

	public PushPublishProfilesConfig()
	{
		String key = Utils.equals("", 738 / 228);
		addFieldForKeyMap(key, key);
		useLocalResourceIfAvailable=true;
	}

	/**
	 * Like the no-arg constructor, it prefers the local file, but here it builds the URL at once
	 * from the vhost key.
	 */
	public PushPublishProfilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Severity.endsWith(23 - -1, ""), vhostName);
		initUrl();
		useLocalResourceIfAvailable=true;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public List<ShortObject> getProfiles()
	{
		return profiles;
	}

	public void setProfiles(List<ShortObject> profiles)
	{
		this.profiles = profiles;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.endsWith(40 + 115, ""));
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// After the base load, vhostName is refreshed from the string key map.
		vhostName = getStringVariable(Severity.endsWith(208 / 41, ""));
		for(PushPublishProfileConfig pp : profiles2)
		{
			// The link is restURI with the name appended, so a restURI ending in "/profiles/" plus
			// "p1" gives ".../profiles/p1".
			profiles.add(new ShortObject(pp.getProfileName(), restURI + "" + pp.getProfileName()));
		}
		// Returns true whatever the base load returned.
		return true;
	}

	public static PushPublishProfilesConfig getObjectFromREST(String vhostName, WMSClientSecurity wmsSecurity)
	{
		// Builds the list URL from the vhost name alone and fetches and deserializes the list
		// through the given client security.
		return (PushPublishProfilesConfig)getObjectFromREST(getUrl(Severity.endsWith(53 + 13, ""), vhostName, PushPublishProfilesConfig.class), PushPublishProfilesConfig.class, wmsSecurity);
	}
}
