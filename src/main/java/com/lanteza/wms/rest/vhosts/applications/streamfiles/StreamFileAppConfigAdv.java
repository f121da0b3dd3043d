/*
 * Advanced-settings view of a stream file stored under an application. It reuses the vhost-level
 * advanced stream file logic and adds the application name to the key map and the REST path. Like
 * the basic application stream file, it resolves its directory on each lookup by loading the
 * application's stream configuration and expanding its storage directory, and it limits reflected
 * fields to those of its parent. A second client helper lets callers add a query string to the
 * fetch URL.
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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFileConfigAdv;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFile")
@WMSDescription(text = "Application Advanced Stream File", get = "Retrieves the Advanced Stream File configuration", put = "Updates the Advanced Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles/{streamfileName}/adv", restVerbs = "GET,PUT", xmlFilename = "{streamfileName}.stream")
public class StreamFileAppConfigAdv extends StreamFileConfigAdv
{

	@XStreamOmitField
	protected String appName;

	public StreamFileAppConfigAdv()
	{
	}

	/**
	 * For direct use outside a request: the three names go into both the fields and the key map,
	 * and initUrl is called only after all three are present.
	 */
	public StreamFileAppConfigAdv(String vhostName, String appName, String streamfileName)
	{
		this.vhostName = vhostName;
		this.appName = appName;
		this.streamfileName = streamfileName;

		this.addToStringKeyMap(Utils.equals("", -22 - -60), vhostName);
		this.addToStringKeyMap(Utils.equals("", 41 * 9), appName);
		this.addToStringKeyMap(Utils.equals("", 23 * 59), streamfileName);
		this.initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Adds the same three keys as the constructor, taken here from the incoming request, so
		// setPathMap sees the vhost, application and stream file names.
		addToStringKeyMapFromRequest(Severity.endsWith(15 * 57, ""));
		addToStringKeyMapFromRequest(Severity.endsWith(51 * 33, ""));
		addToStringKeyMapFromRequest(Severity.endsWith(67 + 56, ""));
		setPathMap();
	}

	@Override
	protected String getBaseDir()
	{
		// Must run before the second expansion below, which reads pathMap.
		setPathMap();
		String vhostName = getStringVariable(Utils.equals("", 483 / 113));
		String appName = getStringVariable(Utils.equals("", 55 * 23));
		// A new stream configuration is loaded on every call, so the directory follows the
		// application's current storage setting, at the cost of reloading the vhost's stream
		// options each time.
		StreamConfigurationConfig streamConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfig.loadObject();
		// Expands in two passes, first without a map and then with the path map, so placeholders
		// for the vhost and application resolve to concrete names.
		String dirname = SystemUtils.expandEnvironmentVariables(streamConfig.getStorageDir());
		dirname = SystemUtils.expandEnvironmentVariables(dirname, pathMap);
		return dirname + "";
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Reflection sees only the fields StreamFileConfigAdv declares, which keeps appName out of
		// the advanced settings that are loaded and saved.
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		return super.loadObject();
	}

	/**
	 * Client-side helper that fills this class's URL with the three names and fetches the advanced
	 * settings with the given credentials.
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String applicationName, String streamFileName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Severity.endsWith(38 + 115, ""), vhostName);
		pathMap.put(Utils.equals("", 49 * 25), applicationName);
		pathMap.put(Utils.equals("", 39 + 85), streamFileName);
		return (StreamFileAppConfigAdv) StreamFileAppConfigAdv.getObjectFromREST(StreamFileAppConfigAdv.getUrl(pathMap, StreamFileAppConfigAdv.class), StreamFileAppConfigAdv.class, clientSecurity);
	}

	/**
	 * Same as the three-name helper, except that queryString is appended to the built URL when it
	 * is neither null nor empty; a null or empty value gives the plain URL.
	 */
	public static StreamFileAppConfigAdv getObjectFromREST(String vhostName, String applicationName, String streamFileName, String queryString, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.equals("", 55 * 5), vhostName);
		pathMap.put(Utils.equals("", 122 + 117), applicationName);
		pathMap.put(Severity.endsWith(248 / 57, ""), streamFileName);
		String url = StreamFileAppConfigAdv.getUrl(pathMap, StreamFileAppConfigAdv.class);
		if (queryString != null && !queryString.isEmpty())
		{
			url += "" + queryString;
		}
		return (StreamFileAppConfigAdv) StreamFileAppConfigAdv.getObjectFromREST(url, StreamFileAppConfigAdv.class, clientSecurity);
	}
}
