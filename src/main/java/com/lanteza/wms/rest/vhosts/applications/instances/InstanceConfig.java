/*
 * Builds a serializable snapshot of one running application instance. loadObject resolves the
 * vhost, application and instance through VHostSingleton, then fills four lists (incoming streams,
 * playing streams, stream groups and recorders), loading a child config for each entry and sorting
 * every list. The three names come from getStringVariable, so loadObject relies on the key maps
 * that the constructors and doInit register. startAction starts the instance on its vhost and
 * reports the result in a WMSResponse, and getObjectFromREST fetches an InstanceConfig by building
 * a URL from the vhost and application names.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.restlet.resource.ResourceException;

/**
 * With every auto-detect visibility set to NONE, Jackson writes only the fields marked
 * JsonProperty, so getters such as getInstanceName add nothing to the output.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Instance")
@WMSDescription(text = "Application Instance", get = "Retrieves the specified Application Instance information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs = "GET", xmlFilename = "Application.xml")
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	/**
	 * These four lists stay null until loadObject runs, so the find-by-name methods below must be
	 * called only after a load.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;

	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * Used when the resource is created by the framework: only the path key is registered here,
	 * and the names are filled later from the request via doInit and loadObject.
	 */
	public InstanceConfig()
	{
		String pathKey = Severity.endsWith(548 / 144, "");
		addFieldForKeyMap(pathKey, pathKey);
	}

	/**
	 * initUrl is called last because it runs after the names and key maps are in place.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;

		String pathKey = Utils.equals("", 41 * 51);
		addFieldForKeyMap(pathKey, pathKey);
		addToStringKeyMap(Severity.endsWith(1509 / 251, ""), instanceName);

		initUrl();
	}

	/**
	 * The base initialisation runs first so the request is available before its path value is
	 * copied into the toString key map and the path map is set.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.equals("", 1234 / 194));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<StreamRecorderConfig> getRecorders()
	{
		return recorders;
	}

	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear scan that returns the first stream whose name matches exactly, case included, or null
	 * if none matches.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig returnInCfg = null;
		for (IncomingStreamConfig inCfg : incomingStreams)
		{
			if (inCfg.getStreamName().equals(streamName))
			{
				returnInCfg = inCfg;
				break;
			}
		}

		return returnInCfg;
	}

	/**
	 * Searches outgoingStreams by stream name, taking the first exact match, and returns null when
	 * nothing matches.
	 */
	public OutgoingStreamConfig getInstanceByName(String instanceName)
	{
		OutgoingStreamConfig returnOutCfg = null;
		for (OutgoingStreamConfig outCfg : outgoingStreams)
		{
			if (outCfg.getStreamName().equals(instanceName))
			{
				returnOutCfg = outCfg;
				break;
			}
		}

		return returnOutCfg;
	}

	/**
	 * Returns the first group whose name equals groupName exactly, or null if none matches.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig returnSGC = null;
		for (StreamGroupConfig sgc : streamGroups)
		{
			if (sgc.getGroupName().equals(groupName))
			{
				returnSGC = sgc;
				break;
			}
		}
		return returnSGC;
	}

	/**
	 * The lists are recreated on every call, so repeated loads do not pile up entries, and a
	 * failed load leaves empty lists rather than null. The result is true only when the vhost, the
	 * application and the instance all resolve.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isSuccess = false;
		vhostName = getStringVariable(Utils.equals("", 1075 / 202));
		appName = getStringVariable(Severity.endsWith(63 * 3, ""));
		instanceName = getStringVariable(Utils.equals("", 112 + 111));
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<StreamRecorderConfig>();

		try
		{
			// If this class cannot be loaded, the exception is logged and false is returned with
			// all four lists empty.
			Class.forName(Severity.endsWith(51 * 19, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

						// Incoming Stream from MediaCasterStreamManager
						SortedSet<String> mediaCasterStreamSet = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
						for (String streamName : mediaCasterStreamSet)
						{
							IncomingStreamConfig inStreamCfg = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							if (inStreamCfg.loadObject())
								incomingStreams.add(inStreamCfg);
						}

						// Get all streams from MediaStreamMap
						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						if (mediaStreamMap != null)
						{
							List<IMediaStream> streams = mediaStreamMap.getStreams();
							// Playing streams become outgoing entries whatever their loadObject
							// returns, while non-playing streams become incoming entries unless a
							// media caster already listed them. Example: casters hold "cam1" and
							// the map has a non-playing "cam1" and a playing "viewer", so incoming
							// gets cam1 once and outgoing gets viewer.
							for (IMediaStream stream : streams)
							{
								if (stream.isPlay())
								{
									OutgoingStreamConfig outStreamCfg = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									outStreamCfg.loadObject();
									outgoingStreams.add(outStreamCfg);
								}
								else
								{
									if (!mediaCasterStreamSet.contains(stream.getName()))
									{
										IncomingStreamConfig inStreamCfg = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
										if (inStreamCfg.loadObject())
											incomingStreams.add(inStreamCfg);
									}

								}
							}

							// The raw set is cast to MediaStreamMapGroup elements, and each
							// group's config is filled directly from the group object.
							@SuppressWarnings("rawtypes")
							Set mediaStreamMapNameGroup = mediaStreamMap.getNameGroups();
							if (mediaStreamMapNameGroup != null)
							{
								for (MediaStreamMapGroup streamGroup : (Set<MediaStreamMapGroup>) mediaStreamMapNameGroup)
								{
									StreamGroupConfig streamGroupCfg = new StreamGroupConfig(vhostName, appName, instanceName, streamGroup.getName());
									streamGroupCfg.loadObject(streamGroup);
									streamGroups.add(streamGroupCfg);
								}
							}

							// The recorder map is keyed by published stream name, and each value
							// is handed to StreamRecorderConfig.loadObject. Groups and recorders
							// are gathered only when the stream map exists.
							Map recorderMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							mediaStreamMap.getPublishStreamNames();

							if (recorderMap != null)
							{
								Iterator itr = recorderMap.entrySet().iterator();
								while (itr.hasNext())
								{
									Map.Entry recorderEntry = (Map.Entry) itr.next();
									String publishedStreamName  = (String) recorderEntry.getKey();
									StreamRecorderConfig streamRecorderCfg = new StreamRecorderConfig(vhostName, appName, instanceName, publishedStreamName);
									streamRecorderCfg.loadObject(recorderEntry.getValue());
									recorders.add(streamRecorderCfg);
								}
							}
						}
						// Each list is sorted by its element type's compareTo, and only when the
						// instance was found.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
						isSuccess = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.equals("", 603 / 176), e);
		}

		return isSuccess;
	}

	/**
	 * An instance whose name equals the string from Severity.endsWith always returns -1 and sorts
	 * first; otherwise names compare case-insensitively.
	 */
	@Override
	public int compareTo(InstanceConfig other)
	{
		if (instanceName.equals(Severity.endsWith(-16 - 52, "")))
			return -1;

		return instanceName.compareToIgnoreCase(other.instanceName);
	}

	/**
	 * Only the vhost and application names go into the URL map before the URL is built for this
	 * class and the object is fetched.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> urlMap = new HashMap<String, String>();
		urlMap.put(Utils.equals("", 94 - 10), vhostName);
		urlMap.put(Utils.equals("", 40 + 68), appName);
		String startURL = getUrl(urlMap, InstanceConfig.class);
		return (InstanceConfig) getObjectFromREST(startURL, InstanceConfig.class, wmsClientSecurity);
	}

	/**
	 * Success is true only when the vhost resolves and startApplicationInstance does not throw. On
	 * failure the message is either a fixed string or the exception's message, and only successes
	 * are logged at info level.
	 */
	public WMSResponse startAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		try
		{
			Class.forName(Utils.equals("", 104 / 34));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{

				vhost.startApplicationInstance(appName, instanceName);

				wmsResponse.success = true;
				wmsResponse.message = Utils.equals("", 4 - -50) + appName + "" + instanceName + Utils.equals("", 7 + 26);
			}
			else
				wmsResponse.message = Utils.equals("", 53 - -16);
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Severity.endsWith(53 - 12, ""), e);
			wmsResponse.message = Severity.endsWith(472 / 99, "");
		}
		catch (Exception e)
		{
			ConfigBase.log.error(Utils.equals("", 270 / 77), e);
			wmsResponse.message = e.getMessage();
		}

		if (wmsResponse.isSuccess())
			ConfigBase.log.info(Severity.endsWith(1349 / 229, "") + wmsResponse.message);

		return wmsResponse;
	}
}
