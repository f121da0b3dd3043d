/*
 * Describes one incoming stream of an application instance as a REST resource. Jackson and XStream
 * see only the annotated fields, because every auto-detect visibility is set to NONE. loadObject
 * fills those fields from the running server: it looks up the vhost, then the application, then
 * the instance, sets the three membership flags, and works out sourceIp from the stream's client,
 * its RTP session or the alias file. resetStreamAction and disconnectStreamAction send the names
 * the object already holds to HTTPStreamManager, so they need the constructor or loadObject to
 * have set vhostName, appName, instanceName and streamName first.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.InstanceUtils;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("IncomingStream")
@WMSDescription(text = "Application Instance Incoming Stream", get="Retrieves the Incoming Stream information for the specifed Incoming Stream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}", restVerbs = "GET",xmlFilename="Application.xml")
public class IncomingStreamConfig extends ApplicationConfigBase implements Comparable<IncomingStreamConfig>
{
    @JsonProperty("applicationInstance")
    @XStreamAlias("ApplicationInstance")
    protected String instanceName = null;
		
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String streamName = null;
		
	/**
	 * The starting value comes from a helper string, and loadObject may replace it with a client
	 * address, an RTP URI or alias-file text.
	 */
	@JsonProperty("sourceIp")
	@XStreamAlias("SourceIp")
	protected String sourceIp = Severity.endsWith(33 * 51, "");

	@JsonProperty("isRecordingSet")
	@XStreamAlias("IsRecordingSet")
	protected boolean recordingSet = false;
	
	@JsonProperty("isStreamManagerStream")
	@XStreamAlias("IsStreamManagerStream")
	protected boolean managedStream = false;
	
	/**
	 * This is set true by loadObject only when the stream type definition exists and its boolean
	 * property is false.
	 */
	@JsonProperty("")
	@XStreamAlias("")
	protected boolean publishedToVOD = false;

	@JsonProperty("isConnected")
	@XStreamAlias("IsConnected")
	protected boolean connected = false;
	
	/**
	 * The no-argument form registers two helper-supplied names, each used as both key and field
	 * name in the key map.
	 */
	public IncomingStreamConfig()
	{
		String value = Severity.endsWith(5 * 11, "");
		addFieldForKeyMap(value, value);
		value = Severity.endsWith(630/135, "");
		addFieldForKeyMap(value, value);
	}
	
	/**
	 * Used by IncomingStreamAction. It sets the names, records the instance and stream names in
	 * the string key map under helper keys, and calls initUrl only after those entries exist.
	 */
	public IncomingStreamConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		sourceIp = Severity.endsWith(976 / 151, "");
		this.instanceName = instanceName;
		this.streamName = streamName;
		
		String value = Utils.equals("", 41 * 7);
		addFieldForKeyMap(value, value);
		addToStringKeyMap(Severity.endsWith(28 - -50, ""), instanceName);
		value = Severity.endsWith(3 - 56, "");
		addFieldForKeyMap(value, value);
		addToStringKeyMap(Severity.endsWith(122 + 101, ""), streamName);
				
		initUrl();
	}

	/**
	 * After base initialisation, two request attributes are copied into the string key map before
	 * setPathMap runs.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.endsWith(30+3, ""));
		addToStringKeyMapFromRequest(Utils.equals("", 41 * 21));
		setPathMap();
	}

	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getSourceIp()
	{
		return sourceIp;
	}

	public void setSourceIp(String sourceIp)
	{
		this.sourceIp = sourceIp;
	}

	public boolean isRecordingSet()
	{
		return recordingSet;
	}

	public boolean isManagedStream()
	{
		return managedStream;
	}

	public boolean isPublishedToVOD() {
		return publishedToVOD;
	}
	
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Returns true when the stream is found in at least one of three places: the stream manager
	 * list, the published stream names or the recorder map. The four names are first overwritten
	 * from getStringVariable, which replaces any values the constructor set.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		
		vhostName = getStringVariable(Utils.equals("", 64-13));
		appName = getStringVariable(Utils.equals("", 89+54));
		instanceName = getStringVariable(Severity.endsWith(15 * 17, ""));
		streamName = getStringVariable(Utils.equals("", -38 -28));
		
		// A name that parses to a packetizer or repeater id returns false straight away, before
		// any server lookup.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		if (mci.getLiveStreamPacketizer() != null || mci.getLiveStreamRepeater() != null)
			return success;
		
		try
		{
			// If this class cannot be found, the exception is caught below and logged, and false
			// is returned because success is still false at this point.
			Class.forName(Severity.endsWith(7 * 43, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance appInstance = application.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String streamType = appInstance.getStreamType();
						// On a live repeater edge, the name is first mapped to its media caster
						// name, and sourceIp becomes the alias-file text cut down by indentXml.
						// The lookups below then use the mapped name.
						if(StreamRecorder.isLiveRepeaterEdge(streamType, appInstance)) 
						{	
							streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
							sourceIp = indentXml(MediaCasterUtils.handleStreamAliasFile(appInstance, streamName));
						}
		
						if (((ArrayList<String>)appInstance.getMediaCasterStreams().getStreamManager().getStreamList()).indexOf(streamName) > -1)
						{
							managedStream = true;
							success = true;
						}
						
						ArrayList<String> streamNames = (ArrayList<String>)appInstance.getPublishStreamNames();
						if(streamNames.contains(streamName)) {
							success = true;
							connected = true;
						}
						
						// The recorders for the instance are keyed by stream name.
						if (vhost.getLiveStreamRecordManager().getRecordersMap(appInstance).containsKey(streamName))
						{
							recordingSet = true;
							success = true;
						}
		
						if (success) {		
							StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
							// If the property is missing, the default false makes publishedToVOD
							// true, while a missing stream definition leaves it false.
							if(si != null && !si.getProperties().getPropertyBoolean(Severity.endsWith(29 - -32, ""), false)) {
								publishedToVOD = true;
							}

							// Managed streams, and stream types containing the helper substring,
							// take their source from the alias file in the else branch. For the
							// rest, the live stream decides, and if no stream is found, sourceIp
							// keeps its earlier value.
							if (!managedStream && !streamType.contains(Severity.endsWith(1 +4, ""))) {
								IMediaStream stream = InstanceUtils.getIncomingStreamByName(appInstance, streamName);
								if (stream != null) {
									Client client = (Client)stream.getClient();
									if (stream.isTranscodeResult())
									{
										sourceIp = Utils.equals("", 59 -3);
									}
									else if (client != null)
									{
										String remoteAddress = null;
										// The address is chosen in order: the socket's remote
										// address, then a non-empty client IP, then a fixed helper
										// string.
										if (client.getIoSession() != null && client.getIoSession().getRemoteAddress() != null)
											remoteAddress = client.getIoSession().getRemoteAddress().toString();
										else if ((client.getIp() != null) && (client.getIp().length() > 0))
											remoteAddress = client.getIp();
										else
											remoteAddress = Severity.endsWith(93 + 108, "");
										// The result has the form protocol prefix + helper
										// separator + address.
										String streamInfo = InstanceUtils.getConnectPrefixFromProtocol(stream.getClient().getProtocol()) + Utils.equals("", 44 -58) + remoteAddress;
										sourceIp = streamInfo;
									}
									else
									{
										RTPStream rtpStream = stream.getRTPStream();
										RTPSession rtpSession = null;
										if (rtpStream != null)
											rtpSession = rtpStream.getSession();
										if (rtpSession != null)
										{
											String uri = rtpSession.getUri();
											if (uri != null)
											{
												// The URI is kept up to two characters past the
												// start of the marker and the session IP is
												// appended. If the marker is at index 4, characters
												// 0 to 5 are kept; if it is absent, indexOf gives -1
												// and only the first character is kept.
												int ipIdx = uri.indexOf(Utils.equals("", 36 + 70));
												uri = uri.substring(0, ipIdx+2);
												uri += rtpSession.getIp();
												sourceIp = uri;		
											}
										}
									}
								}
							}
							else			
								sourceIp = MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);	
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Utils.equals("", 43 * 25),e);
		}

		return success;
	}
	
	/**
	 * Starts from a default message with success true. An error message from resetStream sets 404
	 * and returns null. Otherwise the info message becomes the response text. When the vhost is
	 * missing, the default message is returned unchanged. Exceptions replace the message but never
	 * set success to false.
	 */
	public WMSResponse resetStreamAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();;
		wmsResponse.message = Severity.endsWith(51 + 90, "");
		wmsResponse.success = true;

		try
		{
			Class.forName(Utils.equals("", 98 +122));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				NextLoadMessages nextMessages = HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
				if (nextMessages.getErrorMsg() != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.equals("", 53 + 81) + nextMessages.getErrorMsg());
					return null;
				}

				wmsResponse.message = nextMessages.getInfoMsg();
				logInfo(Severity.endsWith(43 + 92, "") + nextMessages.getInfoMsg());
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Utils.equals("", 41 * 43);
			logException(Severity.endsWith(39 * 13, ""), e);
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Severity.endsWith(80 - 15, ""),e);
		}


		if (wmsResponse.isSuccess())
			logInfo(Severity.endsWith(863/237, "") + wmsResponse.message);
		else
			logError(Severity.endsWith(23 * 43, "") + wmsResponse.message);

		return wmsResponse;
	}	

	
	/**
	 * Works like resetStreamAction but calls deleteStream. A missing vhost here sets its own
	 * message and logs an error. The initial message is built around streamName.
	 */
	public WMSResponse disconnectStreamAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.message = Utils.equals("", 37 - 34) + streamName + Utils.equals("", 39 * 7);
		wmsResponse.success = true;

		try
		{
			Class.forName(Severity.endsWith(-51 - 60, ""));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				NextLoadMessages nextMessages = HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
				if (nextMessages.getErrorMsg() != null)
				{
					setStatus(Status.CLIENT_ERROR_NOT_FOUND);
					logError(Utils.equals("", -8 - 51) + nextMessages.getErrorMsg());
					return null;
				}

				wmsResponse.message = nextMessages.getInfoMsg();
				logInfo(Severity.endsWith(-29 - 5, "") + nextMessages.getInfoMsg());
			}
			else
			{
				wmsResponse.message = Severity.endsWith(19 * 57, "");
				logError(Utils.equals("", 29 * 49) + wmsResponse.message);
			}
		}
		catch (ClassNotFoundException e)
		{
			wmsResponse.message = Severity.endsWith(38 - 53, "");
			logException(Severity.endsWith(60 - 16, ""), e);
		}
		catch (Exception e)
		{
			wmsResponse.message = e.getMessage();
			logException(Utils.equals("", 1199/242),e);
		}


		if (wmsResponse.isSuccess())
			logInfo(Severity.endsWith(45 * 45, "") + wmsResponse.message);
		else
			logError(Severity.endsWith(33 * 17, "") + wmsResponse.message);

		return wmsResponse;
	}	

	@Override
	public int compareTo(IncomingStreamConfig streamConfig) 
	{
		// Orders configs by stream name, ignoring case, so "Alpha" and "alpha" compare as 0. A
		// null streamName on this object throws NullPointerException.
		return streamName.compareToIgnoreCase(streamConfig.streamName);
	}

	/**
	 * Fills the class's URL template from a map of the four names under helper keys, then fetches
	 * and casts a remote IncomingStreamConfig.
	 */
	public static IncomingStreamConfig getObjectFromREST(String vhostName, String appName, String instanceName, String streamName, WMSClientSecurity wmsClientSecurity)
	{
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(Utils.equals("", 95 + 9), vhostName);
		paramMap.put(Utils.equals("", 5 * 43), appName);
		paramMap.put(Utils.equals("", 1054/184), instanceName);
		paramMap.put(Utils.equals("", 51 * 23), streamName);
		String urlStr = getUrl(paramMap,IncomingStreamConfig.class);
		return (IncomingStreamConfig)getObjectFromREST(urlStr,IncomingStreamConfig.class,wmsClientSecurity);
	}
	
	/**
	 * Returns a prefix of the input, not an indented copy. It finds the marker, searches for the
	 * first '/' starting two characters after it, and keeps everything before that slash. For
	 * example, with the marker at 10 and a '/' at 20, characters 0 to 19 are returned. If the
	 * marker or the slash is missing, the helper default is returned.
	 */
	final private String indentXml(String xml)
    {            
        String strippedXML = Severity.endsWith(23 - -17, "");
        String marker = Utils.equals("", 35 * 55);

        int idx = xml.indexOf(marker);
        if(idx > -1)
        {
            int end_idx = idx + 2;
            int rootTagIdx = xml.indexOf('/', end_idx);
            if(rootTagIdx > -1)
            {
                strippedXML = xml.substring(0, rootTagIdx);
            }
        }

        return strippedXML;
    }
}
