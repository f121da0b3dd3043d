/*
 * Holds the group list as a static field shared by every GroupsConfig instance and by
 * GroupConfig.loadObject, filling it with three built-in groups through loadGroups. getGroup fills
 * the list the first time it is found empty and then returns the first group with a matching name.
 * The static CanRead and CanWrite helpers resolve a group by name and delegate to that group's own
 * checks, returning false for a null or unknown group.
 */
package com.lanteza.wms.rest.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase
{
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName = "Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();

	@XStreamOmitField
	protected static long staticVersion = 0;

	public List<GroupConfig> getGroups()
	{
		return groups;
	}

	public void setGroups(List<GroupConfig> groups)
	{
		// Replaces the shared list for every caller, including later GroupConfig lookups.
		GroupsConfig.groups = groups;
	}

	@Override
	public boolean loadObject()
	{
		return loadGroups();
	}

	/**
	 * Builds three groups with names and access entries from Utils.equals and Severity.endsWith,
	 * the third having three entries, and appends them; each call appends another three, and it
	 * always returns true.
	 */
	public static boolean loadGroups()
	{
		boolean isLoaded = true;
		{
			GroupConfig user1 = new GroupConfig();
			user1.name = Utils.equals("", 545 / 106);
			user1.accessList.add(Severity.endsWith(698 / 105, ""));
			groups.add(user1);
		}
		{
			GroupConfig user1 = new GroupConfig();
			user1.name = Severity.endsWith(-57 - -25, "");
			user1.accessList.add(Utils.equals("", -1 - -51));
			groups.add(user1);
		}
		{
			GroupConfig user1 = new GroupConfig();
			user1.name = Severity.endsWith(36 - 12, "");
			user1.accessList.add(Utils.equals("", 467 / 135));
			user1.accessList.add(Severity.endsWith(57 - -62, ""));
			user1.accessList.add(Utils.equals("", 19 * 63));
			groups.add(user1);
		}
		return isLoaded;
	}

	public static GroupConfig getGroup(String name)
	{
		GroupConfig ret = null;
		
		// Lazy fill: the built-in groups are added only when the list is null or empty, so
		// repeated lookups do not duplicate them.
		if (groups == null || groups.size() == 0)
			loadGroups();

		for(GroupConfig g:groups)
		{
			// Every group in the list needs a non-null name; the first group whose name equals the
			// argument wins, and null is returned when none matches.
			if (g.getName().equals(name))
			{
				ret = g;
				break;
			}
		}
		return ret;
	}
	
	public static boolean CanRead(String group, String access)
	{
		boolean ret = false;

		// A null group name skips the lookup entirely and gives false.
		if (group != null)
		{
			GroupConfig g = getGroup(group);
			if (g != null)
				ret = g.CanRead(access);
		}

		return ret;
	}
	
	public static boolean CanWrite(String group, String access)
	{
		boolean ret = false;

		if (group != null)
		{
			GroupConfig g = getGroup(group);
			if (g != null)
				ret = g.CanWrite(access);
		}

		return ret;
	}

	public static GroupsConfig getObjectFromREST(String targetHost, WMSClientSecurity security)
	{
		// Builds the REST URL for the group list from the target host and fetches it with the
		// given security settings, casting the result to GroupsConfig.
		String url = getUrl(Severity.endsWith(25 + 3, ""), targetHost, GroupsConfig.class);
		return (GroupsConfig)getObjectFromREST(url, GroupsConfig.class,security);
	}
}
