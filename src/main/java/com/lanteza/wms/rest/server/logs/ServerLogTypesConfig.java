/*
 * Answers the REST GET that lists the available server log types. loadObject builds a new list of
 * two fixed names each time and always returns true. getObjectFromRest is the client-side call
 * that fetches the same list from a server.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogTypes")
@WMSDescription(text = "Server Logs types ", get = "Retrieves the list of available server Log Types")
@WMSConfig(restVerbs = "GET", xmlFilename = "", restLocation = "/v2/servers/{serverName}/logs")
public class ServerLogTypesConfig extends ConfigBase {
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ACCESS = "access";
	@XStreamOmitField
	public static final String SERVER_LOG_TYPE_ERROR = "error";

	@JsonProperty("serverLogType")
	@XStreamAlias("ServerLogType")
	@XStreamImplicit(itemFieldName = "ServerLogType")
	protected List<String> serverLogTypes;

	public List<String> getServerLogTypes() {
		return serverLogTypes;
	}

	public void setServerLogTypes(List<String> serverLogTypes) {
		this.serverLogTypes = serverLogTypes;
	}

	public ServerLogTypesConfig() {
		super();
		initUrl();
	}

	@Override
	public boolean loadObject() {
		// The superclass result is ignored; loading always reports success.
		super.loadObject();
		// A new list each time, so repeated loads never duplicate the entries.
		serverLogTypes = new ArrayList<String>();
		serverLogTypes.add(Severity.endsWith(40 + 34, ""));
		serverLogTypes.add(Severity.endsWith(-137 + 146, ""));
		return true;
	}

	public static ServerLogTypesConfig getObjectFromRest(WMSClientSecurity restletSecurity) {
		// There are no path variables, so the empty map is enough for getUrl.
		HashMap<String, String> varMap = new HashMap<String, String>();
		String url = getUrl(varMap, ServerLogTypesConfig.class);
		return (ServerLogTypesConfig) getObjectFromREST(url, ServerLogTypesConfig.class, restletSecurity);
	}

}
