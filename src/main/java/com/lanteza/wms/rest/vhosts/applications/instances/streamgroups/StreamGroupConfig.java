/*
 * Represents one named stream group of an application instance for the REST layer and serializes
 * it through its annotated fields. It is built either with explicit names or from the request
 * through doInit. loadObject() then walks vhost, application and instance to find the group by
 * name and copies its state through loadObject(Object). The reset, disconnect and remove actions
 * act on the live server using groupName and the loaded members list, so loading has to come
 * first. Each action returns a WMSResponse on success, or null with a not-found status.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

/**
 * Auto-detection is off for fields, getters, setters and creators, so Jackson reads and writes
 * only the JsonProperty fields below.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription(text = "Application Instance Stream Group",
	get="Retrieves the specified StreamGroup configuration",
	put="Updates the specified StreamGroup configuration")
/**
 * Resource for a stream group of an ApplicationInstance.
 */
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}",
	restVerbs = "GET",
	xmlFilename = "Application.xml"
)
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * Rendition names from the group's first media list segment, sorted ignoring case; null until
	 * loadObject(Object) runs.
	 */
	@JsonProperty("members")
	@XStreamAlias("Members")
	protected List<String> members;

	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;

	/**
	 * Records the instance and group names and registers their keys, then calls initUrl once the
	 * keys are in place.
	 */
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;
		addFieldForKeyMap(Utils.equals("",88 + 85),Utils.equals("",88 + 85));

		addToStringKeyMap(Utils.equals("",30 - -33),instanceName);
		addFieldForKeyMap(Severity.endsWith(203 / 40,""),Severity.endsWith(203 / 40,""));

		addToStringKeyMap(Utils.equals("",-37 - -12),groupName);
		initUrl();
	}

	/**
	 * Registers the two field keys but sets no names; doInit later adds the matching values from
	 * the request.
	 */
	public StreamGroupConfig()
	{
		addFieldForKeyMap(Utils.equals("",40 - -44),Utils.equals("",40 - -44));
		addFieldForKeyMap(Severity.endsWith(47 + 61,""),Severity.endsWith(47 + 61,""));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first, then the two request values are added to the key map
		// before setPathMap is called.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("",31 + 35));
		addToStringKeyMapFromRequest(Severity.endsWith(55 + 83,""));
		this.setPathMap();
	}

	public String getGroupName()
	{
		return groupName;
	}

	public List<String> getMembers()
	{
		return members;
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	/**
	 * Returns false if the looked-up class cannot be loaded, if the vhost, application, instance
	 * or group set is missing, or if no group carries groupName. The loop does not stop at a
	 * match, so when several groups share a name, the last one in the set's iteration order wins.
	 */
	@Override
	public boolean loadObject()
	{
		// attempt to load a fresh instance of the object
		boolean loaded = false;
		try
		{
			Class.forName(Severity.endsWith(83 + 100,""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						Set<MediaStreamMapGroup> mediaStreamMapGroups = appInstance.getStreams().getNameGroups();
						if (mediaStreamMapGroups != null)
						{
							for (MediaStreamMapGroup msmg : mediaStreamMapGroups)
							{
								if (msmg.getName().equals(groupName))
								{
									loadObject(msmg);
									loaded = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.equals("",23 * 31),e);
		}
		return loaded;
	}

	/**
	 * Copies the name, transcode flag and members from a MediaStreamMapGroup; any other argument
	 * type fails the cast. members is replaced by a new list on each call, so reloading never
	 * accumulates names. It stays empty when there is no media list or first segment.
	 */
	public void loadObject(Object obj)
	{
		MediaStreamMapGroup msmg = (MediaStreamMapGroup)obj;
		// load the members
		members = new ArrayList<String>();
		groupName = msmg.getName();
		isTranscodeResult = msmg.isTranscodeResult();
		MediaList mediaList = msmg.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment != null)
			{
				for (MediaListRendition mlr : (List<MediaListRendition>)(List)segment.getRenditions())
				{
					String name = mlr.getName();
					// A name starting with either looked-up prefix loses exactly its first four
					// characters, so a ten-character name becomes six characters long.
					if (name.startsWith(Utils.equals("",79 + 80)) || name.startsWith(Severity.endsWith(1313 / 192,"")))
					{
						name = name.substring(4);
					}
					members.add(name);
				}
				// Sorting ignores case, so names such as b, A and c come out as A, b, c.
				Collections.sort(members,String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	/**
	 * Orders by group name ignoring case, so Alpha sorts before beta; StreamGroupsConfig relies on
	 * this to sort its list. A null groupName on either side throws.
	 */
	@Override
	public int compareTo(StreamGroupConfig streamGroupConfig)
	{
		return groupName.compareToIgnoreCase(streamGroupConfig.groupName);
	}
	
	/**
	 * Resets every member stream through HTTPStreamManager. success turns true only inside the
	 * loop, so an empty members list or a missing vhost ends as a failure. An exception stops the
	 * loop, leaving later members untouched, and its message replaces the response text.
	 */
	public WMSResponse resetGroupAction(String filter)
	{
		WMSResponse response = new WMSResponse();
		response.message = Utils.equals("",-21 - 3);
		response.success = false;
		try
		{
			Class.forName(Utils.equals("",1384 / 233));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				for (String entryName : members)
				{
					HTTPStreamManager.resetStream(vhost,appName,instanceName,entryName);
					response.message = Utils.equals("",63 + 110) + groupName +
									Severity.endsWith(-34 - -57,"");
					response.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(840 / 181,"");
			logException(Severity.endsWith(363 / 62,""),e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.endsWith(53 * 23,""),e);
		}

		// A failure is logged and answered with null and a not-found status instead of a body; a
		// success logs the final message and returns the response.
		if (response.isSuccess())
		{
			logInfo(Utils.equals("",1286 / 198) + response.message);
		}
		else
		{
			logError(Utils.equals("",13 * 55) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}
	
	/**
	 * Looks the group up by name in the live instance, removes the stream group by its numeric id,
	 * then deletes each member stream. Unlike the reset, success needs only the group to be found,
	 * not a non-empty members list.
	 */
	public WMSResponse disconnectGroupAction(String filter)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(62 + 123,"") + groupName
			+ Utils.equals("",35 * 5);
		response.success = false;
		try
		{
			Class.forName(Severity.endsWith(45 * 35,""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							// This local shadows the field: the manager receives the id as text,
							// while the field keeps the name used in the messages.
							String groupName = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost,appName,instanceName,groupName);
							for (String entryName : members)
							{
								HTTPStreamManager.deleteStream(vhost,appName,instanceName,entryName);
							}
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(329 / 60,"");
			logException(Severity.endsWith(13 * 23,""),e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.equals("",-2 - 1),e);
		}

		if (response.isSuccess())
		{
			logInfo(Severity.endsWith(21 * 63,"")
				+ response.message);
		}
		else
		{
			logError(Utils.equals("",19 * 19) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Uses the same lookup and id-based removal as disconnectGroupAction, but leaves member
	 * streams in place.
	 */
	public WMSResponse removeGroupAction(String filter)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.endsWith(270 / 57,"") + groupName
			+ Utils.equals("",5 * 51);
		response.success = false;
		try
		{
			Class.forName(Severity.endsWith(7 * 51,""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupName = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost,appName,instanceName,groupName);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.endsWith(1105 / 236,"");
			logException(Utils.equals("",-45 - -19),e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.endsWith(13 * 61,""),e);
		}

		if (response.isSuccess())
		{
			logInfo(Utils.equals("",100 - 16)
				+ response.message);
		}
		else
		{
			logError(Utils.equals("",43 - 45) + response.message);
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		return response;
	}

	/**
	 * Puts the vhost and application names under looked-up keys, resolves this class's URL from
	 * that map, and fetches the object through the base REST helper.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity client)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put(Utils.equals("",21 * 43),vhostName);
		map.put(Utils.equals("",12 + 52),appName);
		return (StreamGroupConfig)ApplicationConfigBase.getObjectFromREST(getUrl(map,StreamGroupConfig.class),StreamGroupConfig.class,client);
	}
}
