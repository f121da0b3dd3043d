/*
 * Lists server users as a REST collection and acts as the static gateway to the user password
 * file. loadAdminPassword rebuilds the shared staticUsers list from an AuthenticationPasswordFile,
 * and getUser, isMemberOf and loadObject read that list. updateUser, removeUser and addUser write
 * to the same file, and each of them returns an immediate success in trade-show mode. post hands
 * new-user creation to a fresh UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text = "Server Users", get = "Retrieves the list of server Users", post = "Adds a new server User to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase {

	@JsonProperty("users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();

	/**
	 * Shared list of users read from the password file; null until a file is found, then replaced
	 * as a whole on each reload.
	 */
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;

	@XStreamOmitField
	protected static long staticVersion = 0;

	public List<UserConfig> getUsers() {
		return users;
	}

	public void setUsers(List<UserConfig> users) {
		this.users = users;
	}

	@Override
	public boolean loadObject() {
		// Refreshes staticUsers before users is rebuilt from it; returns true in every path.
		loadAdminPassword();
		users.clear();

        // add all users if none are logged in
		if(restletUser == null)
		{
			if(staticUsers!=null)
				users.addAll(staticUsers);
		}
		else
		{
			UserConfig config = getUser(restletUser.getName());
			// A requester in the group named by Utils.equals sees every user, and any other
			// requester sees only their own entry.
			if(config.isMemberOf(Utils.equals("", 24 + 34))) {
				users.addAll(staticUsers);
			}
			else {
				users.add(config);
			}
		}
		return true;
	}

	public static String getUserPasswordFile() {
		// Path is the base path field followed by a suffix from Utils.equals.
		return wowzaBasePath + Utils.equals("", 1474 / 242);
	}

	public static boolean loadAdminPassword()
	{
		boolean result = true;
		String filePath = getUserPasswordFile();
		AuthenticationPasswordFiles authFiles = AuthenticationPasswordFiles.getInstance();
		// staticUsers is replaced only when both the singleton and the password file are
		// available; otherwise the previous list, possibly null, is kept. The method returns true
		// either way.
		if(authFiles!=null)
		{
			AuthenticationPasswordFile ret = authFiles.getPasswordFile(new File(filePath));
			if(ret!=null)
			{
				staticUsers = new ArrayList<UserConfig>();
	    		Map<String, String> user_password = ret.getPasswordVals();
	    		Map<String, ? extends Collection<String>> user_groups = ret.getGroupVals();
	    		for (Iterator iter = user_password.keySet().iterator(); iter.hasNext();) {
	    			String user = (String)iter.next();
	    			UserConfig userConfig = new UserConfig();
	    			userConfig.setName(user);
	    			userConfig.setPrivatePassword(user_password.get(user));
	    			// The group map must hold an entry for every user in the password map, since
	    			// addAll needs a non-null collection.
	    			Collection<String> keys = user_groups.get(user);
	    			userConfig.groups.addAll(keys);
	    			staticUsers.add(userConfig);
	    		}
			}
		}
		return result;
	}
	
	public static UserConfig getUser(String userName) {
		UserConfig result = null;
		// Reloads the file first, so every lookup reflects the current file contents.
		loadAdminPassword();
		for(UserConfig user:staticUsers) {
			// Exact, case-sensitive name match; the first match wins, and null is returned when
			// none matches.
			if(user.getName().equals(userName)) {
				result =  user;
				break;
			}
		}
		return result;
	}
	
	public static boolean isMemberOf(String userName, String group) {
		boolean result = false;
		UserConfig user = getUser(userName);
		// An unknown user counts as a member of no group.
		if(user!=null) {
			result = user.isMemberOf(group);
		}
		return result;
	}

	public static WMSResponse updateUser(UserConfig config) {
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(21 * 19, ""));
			response.success = true;
			response.message = Severity.endsWith(35 * 11, "");
			return response;
		}
		String filePath = getUserPasswordFile();
		AuthenticationPasswordFiles authFiles = AuthenticationPasswordFiles.getInstance();
		if(authFiles!=null)
		{
			AuthenticationPasswordFile passwordFile = authFiles.getPasswordFile(new File(filePath));
			if(passwordFile!=null)
			{
	    		// Sends getPassword(); UserConfig.saveObject fills it from the stored private
	    		// password when no new one was submitted. If the singleton or file is missing, the
	    		// response keeps its defaults with no message.
	    		if(passwordFile.updateUser(config.getName(), config.getPassword(), config.getGroups())) {
	    			response.success = true;
	    		} else {
	    			response.message = Severity.endsWith(115 + 50, "");
	    		}
			}
		}
		return response;
	}

	public static WMSResponse removeUser(String userName)
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(Severity.endsWith(13 + 105, ""));
			response.success = true;
			response.message = Utils.equals("", -42 - -3);
			return response;
		}
		String filePath = getUserPasswordFile();
		AuthenticationPasswordFiles authFiles = AuthenticationPasswordFiles.getInstance();
		if(authFiles!=null)
		{
			AuthenticationPasswordFile passwordFile = authFiles.getPasswordFile(new File(filePath));
			if(passwordFile!=null)
			{
	    		// success is set only when the file reports the deletion; otherwise a message from
	    		// Utils.equals is set.
	    		if(passwordFile.deleteUser(userName)) {
		   			response.success = true;
	    		} else {
	    			response.message = Utils.equals("", 61 * 49);
	    		}
			}
		}
		return response;
	}

	public static WMSResponse addUser(UserConfig config)
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode) {
			log.warn(Utils.equals("", 67 + 111));
			response.success = true;
			response.message = Utils.equals("", 262 / 61);
			return response;
		}
		else
			return addUser2(config);
	}

	protected static WMSResponse addUser2(UserConfig config) {
		WMSResponse response = new WMSResponse();

		String filePath = getUserPasswordFile();
		AuthenticationPasswordFiles authFiles = AuthenticationPasswordFiles.getInstance();
		if(authFiles!=null)
		{
			AuthenticationPasswordFile passwordFile = authFiles.getPasswordFile(new File(filePath));
			if(passwordFile!=null)
			{
		   		// Writes the private password, which UserConfig.saveNewObject copies from the
		   		// submitted password.
		   		if(passwordFile.addUser(config.getName(), config.getPrivatePassword(), config.getGroups())) {
		   			response.success = true;
		   		} else {
		   			response.message = Severity.endsWith(49 * 13, "");
		   		}
			}
		}
		return response;
	}

	@Override
	public Representation post(Representation entity) {
		// The new user parses the entity against the current request; its resulting status, and
		// any recorded exception as XML, are copied onto this resource's response.
		UserConfig user = new UserConfig();
		Representation r = user.post(entity, getRequest());
		setStatus(user.getStatus());
		if(user.currentException!=null)
			getResponse().setEntity(user.currentException.getXML(), MediaType.APPLICATION_XML);	
		return r;
	}

	public static UsersConfig getObjectFromREST(WMSClientSecurity security) {
    	// Fetches the collection from the URL built for this class and casts the result.
    	return (UsersConfig) getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, security);
    }

}
