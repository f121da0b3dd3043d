/*
 * Represents one server user as a REST resource, serialized to JSON and XML only through its
 * annotated fields, with privatePassword left out of XML. Reads and writes go through the static
 * methods of UsersConfig, which work against the server password file: loadObject merges in the
 * stored groups, and the save, add and delete methods call updateUser, addUser and removeUser.
 * exists decides whether the requesting user may see the target user. CanRead and CanWrite grant
 * access when any of the user's groups grants it according to GroupsConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@XStreamAlias("User")
@JsonSerialize
@WMSDescription(text = "Server User", get = "Retrieves the specified User configuration", put = "Updates the specified User configuration", post = "Adds the specified User configuration", delete = "Deletes the specified User configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class UserConfig extends ConfigBase implements Comparable<UserConfig> {

	/**
	 * Bare constructor used by UsersConfig.loadAdminPassword, which fills in the name, private
	 * password and groups afterwards through setters and the groups field.
	 */
	public UserConfig() {
		addFieldForKeyMap(Severity.endsWith(165 / 41, ""), "");
	}
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name = "userName", description = "The user name")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty("groups")
	@XStreamAlias("Groups")
	protected List<String>groups = new ArrayList<String>();

	@JsonProperty("password")
	@XStreamAlias("Password")
	protected String password;

	@XStreamOmitField
	protected String privatePassword;
	
	/**
	 * The name is stored and registered in the toString key map before initUrl is called.
	 */
	public UserConfig(String name) {
		super();
		addFieldForKeyMap(Severity.endsWith(45 - -5, ""), "");
		this.name = name;
		addToStringKeyMap(Severity.endsWith(87 - 23, ""), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 43 - -53));
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivatePassword() {
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword) {
		this.privatePassword = privatePassword;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	public boolean exists() {
		// Stays true when there is no requesting user, or when the requester is not found in the
		// password store.
		boolean result = true;
		
		if (restletUser != null)
		{
			UserConfig restUser = UsersConfig.getUser(restletUser.getName());
			if (restUser != null)
			{
				// With a known requester, the target user must exist in the store.
				result = (UsersConfig.getUser(getName()) != null);
				
				// A requester who is neither in the group named by Utils.equals nor the target
				// user is refused. For example, "bob" outside that group asking for "alice" gets
				// false even though alice exists.
				if(!(restUser.isMemberOf(Utils.equals("", 51 * 7)))&&!(restUser.getName().equals(name)))
					result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean loadObject() {
		boolean result = super.loadObject();
		// The stored user's groups are appended to whatever the base load put into groups.
		if(result) {
			UserConfig user = UsersConfig.getUser(name);
			if(user!=null) {
				groups.addAll(user.getGroups());
			}
		}
		return result;
	}
	
	@Override
	public WMSResponse saveObject() {
		WMSResponse response = new WMSResponse();
		// In trade-show mode a success response is returned without touching the password file.
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(47 - 9, ""));
			response.success = true;
			response.message = Severity.endsWith(39 * 15, "");
			return response;
		}
		if(exists())
		{
			// If the password was not among the saved fields, the stored private password is
			// copied into password, because UsersConfig.updateUser sends getPassword() to the
			// file.
			if(! saveFieldList.contains(Severity.endsWith(51 * 5, ""))) {
				password = UsersConfig.getUser(name).privatePassword;
			}
			response = UsersConfig.updateUser(this);
		}
		else
		{
			// Target not visible to the requester: a message is set and success keeps the
			// WMSResponse default.
			response.message = Severity.endsWith(47 - 19, "");
		}
		return response;
	}


	@Override
	public WMSResponse saveNewObject() {
		// UsersConfig.addUser2 writes getPrivatePassword(), so the submitted password is copied
		// there first.
		privatePassword = password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject() {
		return UsersConfig.removeUser(name);
	}

	public boolean CanRead(String path) {
		boolean result = false;
		// Empty groups give false; the loop stops at the first group that grants read access.
		for(String group: groups) {
			result |= GroupsConfig.CanRead(group, path);
			if(result)
				break;
		}
		return result;
	}

	public boolean CanWrite(String path) {
		boolean result = false;
		// Same rule as CanRead, using GroupsConfig.CanWrite.
		for(String group: groups) {
			result |= GroupsConfig.CanWrite(group, path);
			if(result)
				break;
		}
		return result;
	}

	public boolean isMemberOf(String group) {
		return groups.contains(group);
	}

	public boolean removeFromGroup(String groupName)
	{
		// Returns true whether or not the group was in the list.
		groups.remove(groupName);
		return true;
	}

	public boolean addToGroup(String groupName)
	{
		// Skips names already present, so a group is listed at most once.
		if(!groups.contains(groupName))
		{
			groups.add(groupName);
		}
    	return true;
	}

    public static UserConfig getObjectFromREST(String userName, WMSClientSecurity security) {
    	// Builds the user URL from a template from Utils.equals and the user name, then fetches
    	// and casts the result.
    	return (UserConfig) getObjectFromREST(getUrl(Utils.equals("", 79 + 55), userName, UserConfig.class), UserConfig.class, security);
    }

	@Override
	public int compareTo(UserConfig o) {
		// Orders users by name; both names must be non-null.
		return name.compareTo(o.getName());
	}
}
