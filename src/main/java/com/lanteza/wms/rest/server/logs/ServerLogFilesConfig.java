/*
 * Answers the REST GET that lists server log files. loadObject reads an optional ordering query
 * parameter and gets the date-sorted files from getLogFiles in the base class. It turns each file
 * into a ServerLogShortObject with its name, a URL-encoded link, its size and the header start
 * date in milliseconds. exists() is always true, so the listing never gives a not-found result.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFiles")
@WMSDescription(text = "Operations for Server Log files", get = "Retrieves the list of server log files")
@WMSConfig(restVerbs = "GET", xmlFilename = "", restLocation = "/v2/servers/{serverName}/logfiles")
public class ServerLogFilesConfig extends ServerLogFilesConfigAbstractBase {
	@WMSEnumQueryParameter(values = "newestFirst,oldestFirst", description = "The order of files in serverLogs list", required = false)
	public static final String QUERY_PARAM_ORDER = "order";
	public static final String ORDER_OLDEST_FIRST = "oldestFirst";
	public static final String ORDER_NEWEST_FIRST = "newestFirst";

	@JsonProperty("serverLogFiles")
	@XStreamAlias("ServerLogFiles")
	@XStreamImplicit(itemFieldName = "ServerLogFiles")
	protected List<ServerLogShortObject> serverLogFiles;

	public ServerLogFilesConfig() {
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
	}

	public List<ServerLogShortObject> getServerLogFiles() {
		return serverLogFiles;
	}

	public void setServerLogFiles(List<ServerLogShortObject> serverLogFiles) {
		this.serverLogFiles = serverLogFiles;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public boolean loadObject() {
		boolean loaded = super.loadObject();
		serverLogFiles = new ArrayList<ServerLogShortObject>();

		// False means newest first, which getLogFiles does by reverse sort; this holds when the
		// parameter is absent.
		boolean order = false;

		Map<String, String> queryParamMap = getQueryParamMap();
		if (queryParamMap.containsKey(Utils.equals("", 49 * 51))) {
			String orderValue = queryParamMap.get(Utils.equals("", 483 / 116));
			// The value is compared ignoring case, so differences in letter case do not change the
			// order chosen.
			order = orderValue.equalsIgnoreCase(Utils.equals("", 39 * 33));
		}
		// No name filter and no time window apply, so every accepted file is listed.
		List<DateEncodedLogFile> files = getLogFiles(order, null, null, null);
		if (files != null) {
			for (DateEncodedLogFile file : files) {
				try {
					// The whole link is encoded, including slashes and the scheme colon, in the
					// charset named by Utils.equals. getEncodedDate returns the cached date, which
					// the constructor made non-null.
					serverLogFiles.add(new ServerLogShortObject(file.getName(), URLEncoder.encode(restURI + "/" + file.getName(), Utils.equals("", 1355 / 200)), file.length(),
							file.getEncodedDate().getMillis()));
				} catch (UnsupportedEncodingException e) {
					// A file whose link cannot be encoded is logged and left out; the remaining
					// files are still listed.
					WMSLogger.getLogger(ServerLogFilesConfig.class).error(Utils.equals("", 819 / 175) + restURI + file.getName() + Severity.endsWith(37 + 61, ""), e);
				}
			}
			// Set whenever a list comes back, even an empty one.
			loaded = true;
		}
		return loaded;
	}

	public static ServerLogFilesConfig getObjectFromREST(WMSClientSecurity restletSecurity) {
		// This resource has no path variables, so the map stays empty.
		HashMap<String, String> varMap = new HashMap<String, String>();
		String url = getUrl(varMap, ServerLogFilesConfig.class);
		return (ServerLogFilesConfig) getObjectFromREST(url, ServerLogFilesConfig.class, restletSecurity);
	}

}
