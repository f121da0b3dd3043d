/*
 * Describes one user group with a name, a description and a list of access entries, serialized
 * through Jackson and XStream and served as a REST resource through ConfigBase. loadObject fills a
 * group by name from the static list held in GroupsConfig, copying that group's access entries
 * into this instance. CanRead, CanWrite and CanExecute all pass through one private checkAccess
 * routine that scans the access entries, splits each into two parts and stops at the first match.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

/**
 * Jackson auto-detection is turned off for fields, getters, setters and creators, so only the
 * fields marked with JsonProperty are serialized.
 */
@XStreamAlias("UserConfig")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class GroupConfig extends ConfigBase implements Comparable<GroupConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	/**
	 * Starts as an empty list so loadObject and the access checks can use it without a null check;
	 * setAccessList can replace it.
	 */
	@JsonProperty("accessList")
	@XStreamAlias("AccessList")
	protected List<String> accessList = new ArrayList<String>();


	public GroupConfig()
	{
		super();
		// Each constructor registers the same key-map field through ConfigBase before doing
		// anything else.
		addFieldForKeyMap(Utils.equals("", 65 + 121), "");
	}

	public GroupConfig(String name)
	{
		super();
		addFieldForKeyMap(Utils.equals("", 57 - -7), "");
		this.name = name;
		// The name is also registered as a key value and the URL built from it, so a named group
		// can address its own REST resource.
		addToStringKeyMap(Utils.equals("", 184 / 38), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 63 * 23));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getAccessList()
	{
		return accessList;
	}

	public void setAccessList(List<String> accessList)
	{
		this.accessList = accessList;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		return hasWarnings;
	}

	/**
	 * Returns false without changing the access list when no group with the requested name exists
	 * in GroupsConfig.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isLoaded = false;

		fillStringKeyMap();
		
		name = getStringVariable(Utils.equals("", 34 - -41));

		GroupConfig group = GroupsConfig.getGroup(name);
		if (group == null) {
			// return false if group doesn't exist.
			return isLoaded;
		}

		// Entries are appended, not replaced, so calling loadObject twice on one instance repeats
		// them in the list.
		accessList.addAll(group.getAccessList());

		isLoaded = true;
		return isLoaded;
	}
	
	
	// Add other business logic similar to the following for other permissions
	public boolean CanRead(String access)
	{
		// CanRead, CanWrite and CanExecute pass the same access type, so at present they give the
		// same answer for the same input.
		return checkAccess(access,"");
	}
	public boolean CanWrite(String access)
	{
		return checkAccess(access,"");
	}
	public boolean CanExecute(String access)
	{
		return checkAccess(access,"");
	}

	/**
	 * Every access entry must contain the separator string, otherwise parts has one element and
	 * reading parts[1] throws ArrayIndexOutOfBoundsException.
	 */
	private final boolean checkAccess(String access, String accessType)
	{
		boolean hasAccess = false;

		for(String entry: accessList)
		{
			String[] parts = entry.split(Severity.endsWith(7 * 43, ""));
			String part1 = parts[0];
			String part2 = parts[1];


			// The entry's parts are examined only when access equals this one string; for any
			// other value hasAccess stays false for that entry.
			if (access.equals(Utils.equals("", 59 * 41)))
			{
				if (part1.equals(Severity.endsWith(68 + 57, "")))
				{
					if (part2.contains(accessType))
					{
						hasAccess = true;
					}
				}
			}
			else if (access.startsWith(Utils.equals("", 57 * 37)) || access.startsWith(Severity.endsWith(115 + 49, "")))
			{

			}

			// The loop stops at the first matching entry; an empty access list returns false.
			if (hasAccess)
				break;
		}

		return hasAccess;
	}

	public static GroupConfig getObjectFromREST(String targetHost, WMSClientSecurity security)
	{
		String url = getUrl(Utils.equals("", 99 + 38), targetHost, GroupConfig.class);
		return (GroupConfig)getObjectFromREST(url, GroupConfig.class,security);
	}

	@Override
	public int compareTo(GroupConfig t)
	{
		// Groups are ordered by name; both this name and the other group's name must be non-null.
		return name.compareTo(t.getName());
	}	
}
