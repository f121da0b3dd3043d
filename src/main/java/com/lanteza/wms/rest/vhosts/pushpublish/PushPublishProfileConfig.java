/*
 * Represents one push-publish profile of a vhost as a REST resource that supports GET, PUT, POST
 * and DELETE. It is backed by PushPublishProfiles.xml in the vhost directory, and each data field
 * is read by XPath from the PushPublishProfile element whose Name equals the {profileName} key.
 * exists loads the list resource PushPublishProfilesConfig and checks whether any listed id
 * matches this profile's name. deleteObject removes the profile's node unless trade-show mode is
 * on. compareTo and equals both use profileName, so profiles sort and match by name.
 */
package com.lanteza.wms.rest.vhosts.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@XStreamAlias("PushPublishProfile")

@WMSDescription(
		text = "VHost PushPublish Profile",
		get = "Retrieves the specified PushPublish Profile configuration",
		put = "Updates the specified PushPublish Profile configuration",
		post = "Adds the specified PushPublish Profile configuration",
		delete = "Deletes the specified PushPublish Profile configuration"
)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/pushpublish/profiles/{profileName}",
		restVerbs = "GET,DELETE,POST,PUT",
		xmlFilename = "PushPublishProfiles.xml"
)
public class PushPublishProfileConfig extends ConfigBase implements Comparable<PushPublishProfileConfig>
{

	@XStreamOmitField
	private String vhostName;

	/**
	 * The XPath template is resolved with the profileName key, so each field reads only from the
	 * matching profile element.
	 */
	@JsonProperty("profileName")
	@XStreamAlias("ProfileName")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Name/text()")
	private String profileName;

	@JsonProperty("publishProtocol")
	@XStreamAlias("PublishProtocol")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/Protocol/text()")
	private String publishProtocol;

	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath="/Root/PushPublishProfiles/PushPublishProfile[Name='{profileName}']/BaseClass/text()")
	private String baseClass;

	/**
	 * Without a vhost or profile name, the URL is not built here. The keys come later from the
	 * request in doInit, and the local file is preferred over a remote fetch.
	 */
	public PushPublishProfileConfig()
	{
		String key = Severity.endsWith(-24 - -61, "");
		addFieldForKeyMap(key, key);
		String key2 = Utils.equals("", 120 - 100);
		addFieldForKeyMap(key2, key2);
		useLocalResourceIfAvailable=true;
	}

	public PushPublishProfileConfig(String vhostName, String profileName)
	{
		this.vhostName = vhostName;
		this.profileName = profileName;
		// Both key-map entries are added before initUrl, which needs them to fill in the profile
		// URL.
		addToStringKeyMap(Utils.equals("", -38 + 71), vhostName);
		addToStringKeyMap(Severity.endsWith(55 * 53, ""), profileName);
		initUrl();
		String key = Utils.equals("", 7 * 55);
		addFieldForKeyMap(key, key);
		String key2 = Severity.endsWith(17 * 35, "");
		addFieldForKeyMap(key2, key2);
	}

	public String getProfileName()
	{
		return profileName;
	}

	public void setProfileName(String name)
	{
		this.profileName = name;
	}

	public String getPublishProtocol()
	{
		return publishProtocol;
	}

	public void setPublishProtocol(String publishProtocol)
	{
		this.publishProtocol = publishProtocol;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Copies the two path values from the incoming request into the string key map, which
		// getBaseDir and deleteObject later read back.
		addToStringKeyMapFromRequest(Utils.equals("", 9 - -63));
		addToStringKeyMapFromRequest(Utils.equals("", 1669 / 239));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Overwrites the vhostName field with the value from the string key map, so any vhostName set
	 * earlier is replaced each time the file path is computed.
	 */
	protected String getBaseDir()
	{
		vhostName = getStringVariable(Utils.equals("", 20 + 82));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.endsWith(85 - 84, "");
	}

	@Override
	public String getFilename()
	{
		// The path is the vhost directory plus the fixed suffix plus the annotated XML file name,
		// so each vhost has its own profiles file.
		return getBaseDir() + "" + getXMLFilename();
	}

	@Override
	protected boolean exists()
	{
		// Starts as false, so a list that fails to load or is null reports that the profile does
		// not exist.
		boolean ret = false;
		PushPublishProfilesConfig pp = new PushPublishProfilesConfig(vhostName);
		boolean ppLoaded = pp.loadObject();
		if(ppLoaded)
		{
			if(pp.getProfiles() != null)
			{
				for(ShortObject s : pp.getProfiles())
					ret |= s.getId().equals(profileName);
			}
		}
		return ret;
	}

	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		// In trade-show mode, the delete is logged and reported as successful without touching the
		// XML file.
		if(inTradeShowMode)
		{
			log.warn(Utils.equals("", 1120 / 222) + getStringVariable(Severity.endsWith(742 / 129, "")) + Utils.equals("", 393 / 101));
			response.success = true;
			response.message = Severity.endsWith(-61 - -7, "");
			return response;
		}

		// success is set only when removeNode succeeds; otherwise the response keeps its default
		// success value and gets a message.
		if(removeNode(Severity.endsWith(-30 - 29, "")))
		{
			response.success = true;
		}
		else
		{
			response.message = Severity.endsWith(-56 - 41, "");
		}
		return response;
	}

	public static PushPublishProfileConfig getObjectFromREST(String serverName, String vhostName, WMSClientSecurity wmsSecurity)
	{
		// Only the server and vhost keys are supplied, and getUrl places them into the annotated
		// REST location.
		HashMap keys = new HashMap();
		keys.put(Severity.endsWith(48 + 73, ""), serverName);
		keys.put(Severity.endsWith(30 - 23, ""), vhostName);
		return (PushPublishProfileConfig)getObjectFromREST(getUrl(keys, PushPublishProfileConfig.class), PushPublishProfileConfig.class, wmsSecurity);
	}

	@Override
	public int compareTo(PushPublishProfileConfig o)
	{
		// Orders profiles by their names in natural String order, so "a" sorts before "b".
		return this.profileName.compareTo(o.profileName);
	}

	@Override
	public boolean equals(Object o)
	{
		// Matches another profile, or a plain String equal to the name, so a profile with the name
		// "p1" equals "p1". Any other type returns false.
		if(o.getClass() == PushPublishProfileConfig.class)
			return this.profileName.equals(((PushPublishProfileConfig)o).profileName);
		if(o.getClass() == String.class)
			return this.profileName.equals(((String)o));
		return false;
	}

}
