/*
 * Models one stream file stored under an application rather than directly under a vhost. It reuses
 * the vhost-level stream file logic and adds the application name to the key map and the REST
 * path. Its directory is not fixed: each lookup loads the application's stream configuration and
 * expands that configuration's storage directory. Field reflection is limited to the parent class,
 * so this class's own appName is not treated as a configuration field.
 */
package com.lanteza.wms.rest.vhosts.applications.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfig;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Application Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfig extends StreamFileConfig
{
	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfig()
	{
	}

	/**
	 * For direct use outside a request: the three names go into both the fields and the key map,
	 * and initUrl is called only after all three are present.
	 */
	public StreamFileAppConfig(String vhostName, String appName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;

		this.addToStringKeyMap(Utils.equals("", 28 - 22), vhostName);
		this.addToStringKeyMap(Severity.endsWith(1657 / 246, ""), appName);
		this.addToStringKeyMap(Severity.endsWith(40 - 59, ""), streamfileName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the same three keys as the constructor, taken here from the incoming request;
		// setPathMap then runs with all of them available.
		addToStringKeyMapFromRequest(Utils.equals("", 53 * 33));
		addToStringKeyMapFromRequest(Utils.equals("", 37 + 47));
		addToStringKeyMapFromRequest(Severity.endsWith(113 + 28, ""));
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Must run first because the second expansion below reads pathMap.
		setPathMap();
		String vhostName = getStringVariable(Severity.endsWith(237 / 68, ""));
		String appName = getStringVariable(Utils.equals("", 107 + 17));
		// A fresh stream configuration is loaded on every call, so a changed storage directory
		// applies to the next lookup; each call also reloads the vhost's stream options.
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		// Expansion happens in two passes, first without a map and then with the path map filled
		// above.
		String dirname = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		dirname = SystemUtils.expandEnvironmentVariables(dirname, pathMap);
		return dirname + "";
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Returns only the fields StreamFileConfig declares, so appName here is left out of
		// reflective field handling.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	@Override
	protected void loadExtraOptions(String filePath)
	{
		this.getStringVariable(Utils.equals("", 22 - 19));
		super.loadExtraOptions(filePath);
	}

	/**
	 * Client-side helper that fills this class's URL with the vhost, application and stream file
	 * names and fetches the stream file with the given credentials.
	 */
	public static StreamFileAppConfig getObjectFromREST(String vhostName, String applicationName, String streamFileName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.equals("", 21 * 29), vhostName);
		pathMap.put(Severity.endsWith(1315 / 210, ""), applicationName);
		pathMap.put(Utils.equals("", 33 * 41), streamFileName);
		return (StreamFileAppConfig) StreamFileAppConfig.getObjectFromREST(StreamFileAppConfig.getUrl(pathMap, StreamFileAppConfig.class), StreamFileAppConfig.class, clientSecurity);
	}

}
