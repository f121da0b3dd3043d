/*
 * Configuration resource for the stream files of one application inside a virtual host, reachable
 * over REST with GET and POST. The constructor and doInit fill the string key map from arguments
 * or from the request, and that map then drives URL building and variable lookup. getBaseDir
 * derives the storage directory by loading the application's StreamConfigurationConfig and
 * expanding variables in its storage path. POST is handed to a fresh StreamFileAppConfig, whose
 * status and error are copied onto this resource's response.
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
import com.lanteza.wms.rest.vhosts.streamfiles.StreamFilesConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
		text="Application Stream Files",
		get="Retrieves the list of Stream Files for the specified Application",
		post="Adds a Stream File to the list of Stream Files for the specified Application"
	)
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamfiles",
		restVerbs="GET,POST" , xmlFilename="" 
	)
public class StreamFilesAppConfig extends StreamFilesConfig
{
	/**
	 * Kept out of XStream output; it only keys the key map and URL.
	 */
	@XStreamOmitField
	protected String appName;

	public StreamFilesAppConfig()
	{
		super();
	}

	/**
	 * Both names go into the key map before initUrl, so the URL is built from them; calling
	 * initUrl earlier would leave its placeholders unfilled.
	 */
	public StreamFilesAppConfig(String vhostName, String appName)
	{
		super.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Utils.equals("", 29 * 55), appName);
		addToStringKeyMap(Utils.equals("", 18 + 49), vhostName);
		initUrl();
	}

	/**
	 * The two request keys are read after super.doInit, and setPathMap runs last so the path map
	 * sees them.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 27 - 43));
		addToStringKeyMapFromRequest(Utils.equals("", 27 - -7));
		setPathMap();
	}
	
	/**
	 * setPathMap is refreshed first because the second expansion below reads pathMap. A new
	 * StreamConfigurationConfig is loaded on every call, so the directory always reflects the
	 * saved stream configuration. Its storage path is expanded twice: first by the single-argument
	 * overload, then against pathMap.
	 */
	@Override
	protected String getBaseDir()
	{
		setPathMap();
		String vhostName = getStringVariable(Utils.equals("", 27 * 9));
		String appName = getStringVariable(Severity.endsWith(23 * 57, ""));
		
		StreamConfigurationConfig streamConfigurationConfig = new StreamConfigurationConfig(vhostName, appName);
		streamConfigurationConfig.loadObject();
		String storageDir = streamConfigurationConfig.getStorageDir();

		storageDir = SystemUtils.expandEnvironmentVariables(storageDir);
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
		
		return storageDir;
	}

	/**
	 * The single-file resource handles the entity and request. If it recorded an exception, that
	 * exception's XML replaces the response body, while the returned representation is still
	 * passed back.
	 */
	@Override
	public Representation post(Representation entity)
	{
		StreamFileAppConfig streamFile = new StreamFileAppConfig();
		Representation representation = streamFile.post(entity, getRequest());
		setStatus(streamFile.getStatus());
		if (streamFile.currentException != null)
		{
			getResponse().setEntity(streamFile.currentException.getXML(), MediaType.APPLICATION_XML);

		}
		return representation;
	}	

	/**
	 * Fills the URL template from the two names and fetches the list with the given credentials;
	 * the cast relies on the class argument passed in.
	 */
	public static StreamFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity credentials)
	{
		Map<String, String> filenameVarMap = new HashMap<String, String>();
		filenameVarMap.put(Severity.endsWith(29 * 23, ""), vhostName);
		filenameVarMap.put(Utils.equals("", 55 * 37), appName);
		return (StreamFilesAppConfig) getObjectFromREST(getUrl(filenameVarMap, StreamFilesAppConfig.class), StreamFilesAppConfig.class, credentials);
	}
}
