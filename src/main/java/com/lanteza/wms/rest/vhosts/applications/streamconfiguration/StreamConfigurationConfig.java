/*
 * Exposes an application's stream settings over REST (stream type, storage and key directories,
 * live packetizers and one packetizer property), binding each field to the application's XML file
 * by its annotated path. A load first fills sorted lists of the stream types and packetizers the
 * running vhost defines, then reads the XML, then records whether the storage directory exists on
 * disk. Validation checks submitted values against those lists and tidies the packetizer list.
 * Saving refreshes the application cache, may create the storage directory, and then writes
 * through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.streamconfiguration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamConfiguration")
@WMSDescription(text = "Application Stream Configuration", get = "Retrieves the Stream configuration for the specified Application", put = "Updates the Stream configuration for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/streamconfiguration", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class StreamConfigurationConfig extends ApplicationConfigBase
{
	@JsonProperty("streamType")
	@XStreamAlias("StreamType")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StreamType/text()")
	protected String streamType;

	@JsonProperty("storageDir")
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/StorageDir/text()")
	protected String storageDir;

	/**
	 * Has no XML mapping, so it only arrives with a request; when true, saveObject creates the
	 * expanded storage directory before writing.
	 */
	@JsonProperty("createStorageDir")
	@XStreamAlias("CreateStorageDir")
	protected boolean createStorageDir;

	/**
	 * Computed in loadXMLNode instead of being read from XML; it is false unless the stored path
	 * expands to something that exists.
	 */
	@JsonProperty("storageDirExists")
	@XStreamAlias("StorageDirExists")
	protected boolean storageDirExists;

	@JsonProperty("keyDir")
	@XStreamAlias("KeyDir")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/KeyDir/text()")
	protected String keyDir;

	@JsonProperty("liveStreamPacketizer")
	@XStreamAlias("LiveStreamPacketizers")
	@WMSXMLVariable(xpath = "/Root/Application/Streams/LiveStreamPacketizers/text()")
	protected List<String> liveStreamPacketizer;

	/**
	 * Kept as a named property under the packetizer root rather than as element text, and falls
	 * back to false when the property is absent.
	 */
	@JsonProperty("httpRandomizeMediaName")
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root = "/Root/Application/LiveStreamPacketizer", name = "httpRandomizeMediaName", defaultValue = "false")
	protected boolean httpRandomizeMediaName;

	/**
	 * Filled by loadStreamOptions from the vhost's stream definitions; while it is null, isValid
	 * skips the stream type check.
	 */
	@XStreamOmitField
	protected List<String> streamTypeOptions;

	@XStreamOmitField
	protected List<String> liveStreamPacketizerOptions;

	public StreamConfigurationConfig()
	{
	}

	public StreamConfigurationConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public void setCreateStorageDir(boolean createStorageDir)
	{
		this.createStorageDir = createStorageDir;
	}

	public boolean isStorageDirExists()
	{
		return storageDirExists;
	}

	public void setStorageDirExists(boolean storageDirExists)
	{
		this.storageDirExists = storageDirExists;
	}

	public String getKeyDir()
	{
		return keyDir;
	}

	public void setKeyDir(String keyDir)
	{
		this.keyDir = keyDir;
	}

	public List<String> getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(List<String> liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public List<String> getLiveStreamPacketizerOptions()
	{
		return liveStreamPacketizerOptions;
	}

	public void setLiveStreamPacketizerOptions(List<String> liveStreamPacketizerOptions)
	{
		this.liveStreamPacketizerOptions = liveStreamPacketizerOptions;
	}

	public List<String> getStreamTypeOptions()
	{
		return streamTypeOptions;
	}

	public void setStreamTypeOptions(List<String> streamTypeOptions)
	{
		this.streamTypeOptions = streamTypeOptions;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Builds both option lists from the key sets of the vhost's definitions, sorting each
	 * alphabetically and replacing any earlier lists. If the class lookup fails, the exception is
	 * swallowed and the lists keep their previous values, which may be null.
	 */
	private final void loadStreamOptions()
	{
		try
		{
			Class.forName(Utils.equals("", 698 / 168));
			IVHost vhost = VHostSingleton.getInstance(Severity.endsWith(35 + 73, ""));
			if (vhost != null)
			{
				streamTypeOptions = new ArrayList<String>();
				liveStreamPacketizerOptions = new ArrayList<String>();

				// The double cast is needed because the definitions map is raw; every key is taken
				// to be a String.
				for (String key : (Set<String>) (Set) vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().keySet())
					liveStreamPacketizerOptions.add(key);
				Collections.sort(liveStreamPacketizerOptions);

				for (@SuppressWarnings("rawtypes") Object key : vhost.getStreamTypes().getStreamDefs().keySet())
					streamTypeOptions.add((String) key);
				Collections.sort(streamTypeOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// The names are re-read from the object's string variables, so the cache update and the
		// path map use the values bound to this object.
		vhostName = this.getStringVariable(Utils.equals("", 57 + 67));
		appName = this.getStringVariable(Severity.endsWith(-32 - 1, ""));
		// The cache is refreshed before the directory step and the write, so it is updated even if
		// super.saveObject later fails.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		if (createStorageDir)
		{
			// Supplies the vhost name, the vhost directory and the app name as placeholders, so a
			// storage path written with them expands to a concrete directory.
			Map<String, String> pathMap = new HashMap<String, String>();
			pathMap.put(Severity.endsWith(61 * 55, ""), vhostName);
			pathMap.put(Utils.equals("", 8 - 3), VHostsConfig.getVHostDir(vhostName));
			pathMap.put(Severity.endsWith(59 - 52, ""), appName);

			try
			{
				File dir = new File(SystemUtils.expandEnvironmentVariables(storageDir, pathMap));
				// mkdir creates only the last path element and returns false, without throwing,
				// when a parent is missing or the directory already exists. Any exception from
				// expansion or creation is logged, and the save still goes ahead.
				dir.mkdir();
			}
			catch (Exception e)
			{
				logException(Severity.endsWith(600 / 134, ""), e);
			}
		}

		return super.saveObject();
	}

	@Override
	public boolean loadObject()
	{
		// Options are loaded before the base load, so the lists are ready for validation and for
		// callers reading them afterwards.
		loadStreamOptions();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String filePath)
	{
		boolean isLoaded = super.loadXMLNode(node, filePath);

		// Reset before the check, so a failed load or a null storageDir always reports false
		// rather than a value left over from an earlier load.
		storageDirExists = false;
		if (isLoaded == true && this.storageDir != null)
		{
			// Fills the inherited pathMap that the expansion on the next line uses for
			// placeholders.
			setPathMap();
			String dirname = SystemUtils.expandEnvironmentVariables(storageDir, pathMap);
			storageDirExists = new File(dirname).exists();
		}

		return isLoaded;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean isValid = super.isValid(context);

		// Reloaded here so the checks use the vhost's current definitions even when loadObject was
		// never called on this instance.
		loadStreamOptions();

		// A null saveFieldList means every field is being saved; otherwise the check runs only
		// when the stream type field is listed.
		if (saveFieldList == null || saveFieldList.contains(Utils.equals("", 106 + 43)) == true)
		{
			if (streamType != null)
			{
				// Trimmed in place, so " abc " is stored as "abc" whether or not it passes the
				// check.
				streamType = streamType.trim();
				if (streamTypeOptions != null && streamTypeOptions.contains((streamType)) == false)
				{
					this.addErrorMessage(context, Utils.equals("", 33 * 61), Severity.endsWith(45 - -59, "") + streamType);
					isValid = false;
				}
			}
		}

		if (saveFieldList == null || saveFieldList.contains(Severity.endsWith(-4 - -36, "")) == true)
		{
			// Skipped entirely when either list is null, which leaves the submitted packetizers
			// untouched.
			if (liveStreamPacketizer != null && liveStreamPacketizerOptions != null)
			{
				List<String> newPacketizers = new ArrayList<String>();
				// Drops blank entries, trims and de-duplicates the rest, and reports unknown names
				// while still keeping them. Example: [" b", "a", "", "b"] with options {a, b}
				// becomes [a, b] and adds no errors.
				for (String packetizer : liveStreamPacketizer)
				{
					if (packetizer.trim().length() > 0)
					{
						if (liveStreamPacketizerOptions != null)
						{
							if (liveStreamPacketizerOptions.contains(packetizer.trim()) == false)
							{
								this.addErrorMessage(context, Utils.equals("", 50 - 2), Severity.endsWith(43 * 33, "") + packetizer);
								isValid = false;
							}

							if (newPacketizers.contains(packetizer.trim()) == false)
								newPacketizers.add(packetizer.trim());
						}
					}

				}
				
				// Replaces the contents in place, so the submitted list must be mutable; a
				// fixed-size or unmodifiable list would throw here.
				liveStreamPacketizer.clear();
				liveStreamPacketizer.addAll(newPacketizers);
				Collections.sort(liveStreamPacketizer);
			}
		}

		return isValid;
	}

	@Override
	public boolean hasWarnings()
	{
		// Adds one warning when the stream type is in scope and begins with a specific prefix;
		// this check can only add a warning, never clear one from the base class.
		boolean hasWarnings = super.hasWarnings();

		if (saveFieldList == null || saveFieldList.contains(Severity.endsWith(39 * 3, "")) == true)
		{
			if (streamType != null && streamType.startsWith(Severity.endsWith(45 * 45, "")) == true)
			{
				this.addWarningMessage(Utils.equals("", 3 * 31), "");
				hasWarnings = true;
			}
		}

		return hasWarnings;
	}

	/**
	 * Client-side helper that fills this class's URL with the vhost and app names and fetches the
	 * configuration with the given credentials, casting the result to this type.
	 */
	public static StreamConfigurationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> pathMap = new HashMap<String, String>();
		pathMap.put(Utils.equals("", -59 - -16), vhostName);
		pathMap.put(Severity.endsWith(1059 / 207, ""), appName);
		return (StreamConfigurationConfig) getObjectFromREST(getUrl(pathMap, StreamConfigurationConfig.class), StreamConfigurationConfig.class, clientSecurity);
	}

}
