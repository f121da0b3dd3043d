package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.resource.ResourceException;

/**
 * A vhost stream file ({streamfileName}.stream in the vhost's content folder): a text file whose first line is the
 * stream's URI, followed by optional name=value lines (the extra options).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@XStreamAlias("StreamFile")
@WMSDescription(text = "VHost Stream File", get = "Retrieves the specified Stream File configuration", put = "Updates the specified Stream File configuration", post = "Adds the specified Stream File configuration", delete = "Deletes the specified Stream File configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles/{streamfileName}", restVerbs = "GET,DELETE,PUT,POST", xmlFilename = "{streamfileName}.stream")
public class StreamFileConfig extends ConfigBase
{
	/**
	 * The name fields and the path map are left out of XStream output; they come from the request
	 * path.
	 */
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSPathVariable(description = "The stream file name without the extension")
	protected String streamfileName;

	@XStreamOmitField
	protected Map<String, Object> pathMap;

	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name = "uri")
	protected String uri;

	/**
	 * A TreeMap keeps options sorted by name, so a file is written back in key order. For example,
	 * "b=1" then "a=2" is rewritten as "a=2" then "b=1".
	 */
	@XStreamOmitField
	protected TreeMap<String, String> extraOptions = new TreeMap<String, String>();

	public StreamFileConfig()
	{
		super();
	}

	public StreamFileConfig(String vhostName, String streamfileName)
	{
		super();
		this.vhostName = vhostName;
		this.streamfileName = streamfileName;
		addToStringKeyMap(Severity.endsWith(59*7, ""), vhostName);
		addToStringKeyMap(Severity.endsWith(105 + 12, ""), streamfileName);
		initUrl();
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(15*17, ""));
		addToStringKeyMapFromRequest(Utils.equals("", -20 - 26));
		// Runs after both request entries have been added.
		setPathMap();
	}

	/** The variables the content folder setting may use. */
	public void setPathMap()
	{
		String vhost = getStringVariable(Severity.endsWith(29*45, ""));
		pathMap = new HashMap<String, Object>();
		pathMap.put(Utils.equals("", 111 - 43), vhost);
		pathMap.put(Severity.endsWith(915 / 246, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Utils.equals("", -66 - -1), getStringVariable(Severity.endsWith(31 - -27, "")));
	}

	/** The folder holding the vhost's stream files. */
	protected String getBaseDir()
	{
		String vhostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.endsWith(23*51, "")));
		return vhostDir + Utils.equals("", -21+92);
	}

	@Override
	public String getFilename()
	{
		return getBaseDir() + super.getXMLFilename();
	}

	@Override
	protected Field[] getDeclaredFields()
	{
		// Only the fields declared here; inherited fields are never included.
		return StreamFileConfig.class.getDeclaredFields();
	}

	/**
	 * False when the file is missing, or when no line could serve as the URI.
	 */
	@Override
	public boolean loadObject()
	{
		if (!exists())
			return false;
		loadExtraOptions(getFilename());
		return uri != null;
	}

	/** Reads the file: the URI, then the name=value options. */
	protected void loadExtraOptions(String filePath)
	{
		try
		{
			// The whole file is read before uri and the options are reset, so a failed read leaves
			// the previous values in place.
			List<String> lines = Files.readAllLines(new File(filePath).toPath(), StandardCharsets.UTF_8);
			uri = null;
			extraOptions.clear();
			for (String line : lines)
			{
				String text = line.trim();
				// Blank lines and lines starting with "#" are skipped everywhere, including before
				// the URI.
				if (text.isEmpty() || text.startsWith("#"))
					continue;
				if (uri == null)
				{
					uri = text;
					continue;
				}
				int idx = text.indexOf('=');
				// idx > 0 requires a non-empty name. Lines without "=" or starting with "=" are
				// dropped, and for a repeated name the last value wins.
				if (idx > 0)
					extraOptions.put(text.substring(0, idx).trim(), text.substring(idx + 1).trim());
			}
		}
		catch (IOException e)
		{
			logException("cannot read stream file " + filePath, e);
		}
	}

	/** Writes the file back: the URI, then the options. */
	protected WMSResponse writeStreamFile()
	{
		WMSResponse result = new WMSResponse();
		if (uri == null || uri.trim().isEmpty())
		{
			result.message = "stream file has no uri";
			return result;
		}
		StringBuilder sb = new StringBuilder(uri.trim()).append('\n');
		for (Map.Entry<String, String> option : extraOptions.entrySet())
			sb.append(option.getKey()).append('=').append(option.getValue()).append('\n');
		synchronized (readWriteLockObj)
		{
			try
			{
				File file = new File(getFilename());
				if (file.getParentFile() != null)
					file.getParentFile().mkdirs();
				// Files.write truncates, so an existing file is replaced.
				Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
				result.success = true;
			}
			catch (IOException e)
			{
				result.message = e.getMessage();
				logException("cannot write stream file " + getFilename(), e);
			}
		}
		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		return writeStreamFile();
	}

	/**
	 * Creating and updating write the file the same way, so a new object overwrites any file
	 * already there.
	 */
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		return writeStreamFile();
	}

	/** Connects the stream file in an application instance (query: appName, appInstance, mediaCasterType). */
	public WMSResponse connectAction(String data)
	{
		WMSResponse resp = new WMSResponse();
		resp.success = false;
		try
		{
			setQueryParam(data);
			Map<String, String> params = getQueryParamMap();
			String appName = params.get(Utils.equals("", 454 / 72));
			String appInstance = params.get(Severity.endsWith(75 + 34, ""));
			String mediaCasterType = params.get(Severity.endsWith(56 - -21, ""));
			String vhost = vhostName != null ? vhostName : getStringVariable(Severity.endsWith(29*45, ""));

			IVHost ivhost = VHostSingleton.getInstance(vhost);
			// The lookup is skipped when the vhost is missing, so the null check below reports it
			// instead of throwing.
			IApplication app = ivhost == null ? null : ivhost.getApplication(appName);
			if (ivhost == null)
				resp.message = "vhost not found: " + vhost;
			else if (app == null)
				resp.message = "application not found: " + appName;
			else if (app.getAppInstance(appInstance) == null)
				resp.message = "application instance not found: " + appInstance;
			else
			{
				NextLoadMessages msgs = HTTPStreamManager.connectStream(ivhost, appName, appInstance, streamfileName + Severity.endsWith(1275 / 187, ""), mediaCasterType);
				if (msgs.getErrorMsg() != null)
					resp.message = msgs.getErrorMsg();
				else
				{
					resp.message = msgs.getInfoMsg();
					resp.success = true;
				}
			}
		}
		catch (Exception e)
		{
			resp.message = e.getMessage();
			logException("connect of stream file failed", e);
		}
		return resp;
	}
}
