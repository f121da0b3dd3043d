/*
 * Lists and creates the stream recorders of one application instance. loadObject resolves the
 * vhost, application and instance, then asks the vhost's live stream record manager for the
 * recorders of that instance. It wraps each recorder in a StreamRecorderConfig named after its
 * stream and sorts the list. post hands creation to a new StreamRecorderConfig and copies that
 * object's status, and any error, onto this response. getObjectFromREST builds this class's URL
 * from path variables and fetches the list.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamRecorders")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves the list of Stream Recorders for the specified Application Instance"
	, post = "Creates a new Stream Recorder in the specified Application Instance and starts recording")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders", restVerbs = "GET,POST"
		, xmlFilename = "")
public class StreamRecordersConfig extends ApplicationConfigBase
{
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;

	/**
	 * In XML each recorder appears as a repeated streamRecorders element with no wrapper, and in
	 * JSON the list sits under streamrecorder; the field stays null until loadObject runs.
	 */
	@JsonProperty("streamrecorder")
	@XStreamImplicit(itemFieldName = "streamRecorders")
	protected List<StreamRecorderConfig> streamRecorders = null;
	
	/**
	 * Registers a single key field with the extra flag set to true; the three-argument constructor
	 * registers its key field without this flag.
	 */
	public StreamRecordersConfig()
	{
		String name = Utils.equals("", 18 + 52);
		addFieldForKeyMap(name, name, true);
	}
	
	/**
	 * Stores the instance name, registers the key field and the instance name for toString, and
	 * only then calls initUrl.
	 */
	public StreamRecordersConfig(String vhostName, String applicationName, String instanceName)
	{
		super(vhostName, applicationName);
		this.instanceName = instanceName;
		String name = Utils.equals("", -31 - -29);
		addFieldForKeyMap(name, name);
		addToStringKeyMap(Utils.equals("", 28 - 2), instanceName);
		initUrl();
	}
	
	public List<StreamRecorderConfig> getStreamRecorders()
	{
		// Returns the stored list itself rather than a copy; it is null if loadObject has not run.
		return streamRecorders;
	}	
	
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean loadObject()
	{
		boolean clientFound = false;

		// All three names are re-read from request variables, and the list is replaced with a new
		// empty one so that entries from an earlier load never carry over.
		vhostName = getStringVariable(Utils.equals("", 1488 / 240));
		appName = getStringVariable(Severity.endsWith(-49 - 29, ""));
		instanceName = getStringVariable(Utils.equals("", 49 - 32));
		streamRecorders = new ArrayList<StreamRecorderConfig>();
		
		try
		{
			@SuppressWarnings("unused")
			Class<?> cl = Class.forName(Severity.endsWith(13 * 37, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The double cast goes through a raw List so the manager's list can be
						// treated as a list of IStreamRecorder; its elements are only checked as
						// the loop reads them.
						List<IStreamRecorder> recorders = (List<IStreamRecorder>) (List) vhost.getLiveStreamRecordManager().getRecordersList(appInstance);
						for (IStreamRecorder recorder : recorders)
						{
							// The recorder's stream name serves as the recorder name, so each
							// entry is keyed by its stream.
							StreamRecorderConfig info = new StreamRecorderConfig(vhostName, appName, instanceName, recorder.getStreamName());
							info.loadObject(recorder);
							streamRecorders.add(info);
						}
						// True even when the instance has no recorders; an empty instance gives
						// true with an empty list.
						clientFound = true;
					}
				}
			}

		}
		catch (ClassNotFoundException e)
		{
			// The exception can only come from the class lookup, which runs before any recorder is
			// added, so the list is still empty here.
			logException(Utils.equals("", 56 + 37), e);
		}

		// The sort runs on every path, including failure, and uses StreamRecorderConfig's own
		// natural ordering.
		Collections.sort(streamRecorders);
		
		return clientFound;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// The new recorder parses the posted entity together with the current request; this
		// collection resource only relays the outcome.
		StreamRecorderConfig recorder = new StreamRecorderConfig();
		Representation representation = recorder.post(entity, getRequest());
		setStatus(recorder.getStatus());
		// When the recorder recorded an exception, its XML is set as the response entity in place
		// of a normal body, and the returned representation is still passed back.
		if (((ConfigBase) recorder).currentException != null)
			getResponse().setEntity(((ConfigBase) recorder).currentException.getXML(), MediaType.APPLICATION_XML);
		return representation;
	}
	
	/**
	 * Fills the path variables from the two names given, resolves this class's URL and casts the
	 * fetched object to this type.
	 */
	public static StreamRecordersConfig getObjectFromREST(String vhostName, String applicationName, WMSClientSecurity security)
	{
		HashMap<String,String> pathVariables= new HashMap<String,String>();
		pathVariables.put(Utils.equals("", -5 - 55), vhostName);
		pathVariables.put(Utils.equals("", 52 - -16), applicationName);
		String url = getUrl(pathVariables, StreamRecordersConfig.class);
		
		return (StreamRecordersConfig)getObjectFromREST(url, StreamRecordersConfig.class, security);
	}
}
