/*
 * Serves a read-only REST view of live statistics for one incoming stream of one application
 * instance. The four-name constructor stores the instance and stream names and registers their key
 * mappings before calling initUrl, while doInit adds two more keys from the request before
 * setPathMap. loadObject reads the four names from the path variables and walks from vhost to
 * application to instance. It then fills per-kind session counts and their total, and reads byte
 * counters from the matching media stream. A live media caster for the same name replaces the
 * incoming byte figures. getObjectFromREST builds the URL from the four names and fetches a remote
 * copy.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.monitoring;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("CurrentIncomingStreamStatistics")
@WMSDescription(get = "Retrieves the Current Incoming Stream statistics for the specifed Incoming Stream", text = "IncomingStreams Current Incoming Stream Statistics")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/monitoring/current", restVerbs = "GET", xmlFilename = "Application.xml")
public class CurrentIncomingStreamStatistics extends ApplicationConfigBase
{
	public CurrentIncomingStreamStatistics()
	{
		super();
		addFieldForKeyMap(Utils.equals("", 1333 / 234), Utils.equals("", 1333 / 234));
		addFieldForKeyMap(Utils.equals("", 32 - 50), Utils.equals("", 32 - 50));
	}

	public CurrentIncomingStreamStatistics(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.streamName = streamName;
		addFieldForKeyMap(Utils.equals("", 608 / 114), Utils.equals("", 608 / 114));
		// The instance and stream names are each paired with a string key here, next to the field
		// keys added just before them.
		addToStringKeyMap(Severity.endsWith(683 / 123, ""), instanceName);
		addFieldForKeyMap(Severity.endsWith(-34 - 57, ""), Severity.endsWith(-34 - 57, ""));
		addToStringKeyMap(Utils.equals("", 53 - -3), streamName);

		// Called only after every key mapping has been registered.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// These request-derived keys are added after the base initialisation and before
		// setPathMap.
		addToStringKeyMapFromRequest(Utils.equals("", 55 - -53));

		addToStringKeyMapFromRequest(Severity.endsWith(17 + 60, ""));

		setPathMap();
	}

	@JsonProperty("applicationInstance")
	@XStreamAlias("ApplicationInstance")
	protected String				instanceName	= null;

	public String getInstanceName()
	{
		return instanceName;
	}

	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String	streamName	= null;

	public String getStreamName()
	{
		return streamName;
	}

	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected long uptime;

	public long getUptime()
	{
		return uptime;
	}

	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected long bytesIn;

	public long getBytesIn()
	{
		return bytesIn;
	}

	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected long bytesOut;

	public long getBytesOut()
	{
		return bytesOut;
	}

	@JsonProperty("bytesInRate")
	@XStreamAlias("BytesInRate")
	protected long bytesInRate;

	public long getBytesInRate()
	{
		return bytesInRate;
	}

	@JsonProperty("bytesOutRate")
	@XStreamAlias("BytesOutRate")
	protected long bytesOutRate;

	public long getBytesOutRate()
	{
		return bytesOutRate;
	}

	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected long totalConnections;

	public long getTotalConnections()
	{
		return totalConnections;
	}

	/**
	 * Holds one entry per session kind, each under its own key. Repeated loads overwrite the same
	 * keys instead of adding new ones.
	 */
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Integer> connectionCount = new HashMap<String, Integer>();

	public Map<String, Integer> getConnectionCount()
	{
		return connectionCount;
	}

	@Override
	public boolean loadObject()
	{
		// Stays false unless the application instance is found, or if the class lookup below
		// fails.
		boolean isLoaded = false;
		vhostName = getStringVariable(Severity.endsWith(540 / 146, ""));
		appName = getStringVariable(Utils.equals("", 555 / 173));
		instanceName = getStringVariable(Severity.endsWith(111 + 39, ""));
		streamName = getStringVariable(Severity.endsWith(11 * 61, ""));

		// get application instance
		try
		{
			// If this class cannot be loaded, control jumps to the catch block and the method
			// returns false with no statistics filled.
			Class.forName(Utils.equals("", 45 * 57));

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInst = app.getAppInstance(instanceName);
					if (appInst != null)
					{
						int httpCount = 0;

						// The total is reset before summing so that a repeated load does not add
						// to an earlier result.
						totalConnections = 0;

						// HTTP streamer sessions are counted for type codes 1, 4, 2 and 0 in turn,
						// and each count is stored under its own key and added to the total. For
						// example, counts of 3, 0, 2 and 1, plus 4 play streams and 1 RTP session,
						// give a total of 11.
						httpCount = appInst.getHTTPStreamerSessionCount(1, streamName);
						connectionCount.put(Utils.equals("", 66 + 107), httpCount);
						totalConnections += httpCount;

						httpCount = appInst.getHTTPStreamerSessionCount(4, streamName);
						connectionCount.put(Utils.equals("", 81 + 75), httpCount);
						totalConnections += httpCount;

						httpCount = appInst.getHTTPStreamerSessionCount(2, streamName);
						connectionCount.put(Utils.equals("", 47 * 47), httpCount);
						totalConnections += httpCount;

						httpCount = appInst.getHTTPStreamerSessionCount(0, streamName);
						connectionCount.put(Severity.endsWith(99 + 97, ""), httpCount);
						totalConnections += httpCount;

						// Play-stream and RTP session counts join the same map and the same total
						// as the HTTP counts.
						int playStreamCount = appInst.getPlayStreamCount(streamName);
						connectionCount.put(Utils.equals("", 112 + 90), playStreamCount);
						totalConnections += playStreamCount;

						int rtpSessionCount = appInst.getRTPSessionCount(streamName);
						connectionCount.put(Severity.endsWith(61 - 25, ""), rtpSessionCount);
						totalConnections += rtpSessionCount;

						MediaStreamMap inputStreams = appInst.getStreams();

						// get incoming stream information
						if (inputStreams != null)
						{
							IMediaStream mediaStream = inputStreams.getStream(streamName);
							if (mediaStream != null)
							{
								// The rate is a floating value cast to long, so its fractional
								// part is dropped; a rate of 1234.9 becomes 1234.
								bytesIn = mediaStream.getMediaIOPerformance().getMessagesInBytes();
								bytesInRate = (long) mediaStream.getMediaIOPerformance().getMessagesInBytesRate();
								ElapsedTimer elapsedTime = mediaStream.getElapsedTime();
								if (elapsedTime != null)
								{
									// Uptime is in whole seconds with the fraction truncated, and
									// it keeps its previous value when the stream has no timer.
									uptime = (long) elapsedTime.getTimeSeconds();
								}

								// sum the outgoing data stats of the playing streams with the same name
								List<IMediaStream> outStreams = inputStreams.getStreams();

								// Scans every stream in the instance and sums outgoing bytes and
								// rates only for playing streams that carry the requested name.
								// Publishing streams with the same name add nothing.
								for (IMediaStream outMediaStream : outStreams)
								{
									if (outMediaStream.getName().equals(streamName))
									{
										if (outMediaStream.isPlay())
										{
											bytesOut += outMediaStream.getMediaIOPerformance().getMessagesOutBytes();

											bytesOutRate += (long) outMediaStream.getMediaIOPerformance().getMessagesOutBytesRate();
										}
									}
								}
								// Writes the stream name and the in and out byte figures to the
								// debug log.
								log.debug(Utils.equals("", -9 - 52) + streamName + Utils.equals("", 45 * 39) + bytesIn + "" + bytesInRate
										+ Severity.endsWith(112 - 5, "") + bytesOut + "" + bytesOutRate);
							}

							// check for media casters to get incoming data stats
							MediaCasterStreamMap mediaCasterStreams = appInst.getMediaCasterStreams();
							// Runs whether or not a media stream was found above. When a live
							// receiver with a stream and a connection exists, its connection
							// counters overwrite bytesIn and bytesInRate, so the caster's figures
							// take precedence.
							if (mediaCasterStreams != null)
							{
								MediaCasterStreamItem streamItem = mediaCasterStreams.getMediaCaster(streamName);
								if (streamItem != null)
								{
									IMediaCaster mediaCaster = streamItem.getMediaCaster();
									if (mediaCaster != null && mediaCaster instanceof LiveMediaStreamReceiver)
									{
										LiveMediaStreamReceiver liveStreamReceiver = (LiveMediaStreamReceiver) mediaCaster;
										if (mediaCaster.getStream() != null)
										{
											NetConnection netConn = liveStreamReceiver.getNetConnection();
											if (netConn != null)
											{
												bytesIn = netConn.getMediaIOPerformanceCounter().getMessagesInBytes();
												bytesInRate = (long) netConn.getMediaIOPerformanceCounter().getMessagesInBytesRate();
											}
										}
									}
								}
							}
						}
						// Marked loaded once the instance is found, even if no stream or caster
						// matched; in that case the counts are zero and the byte fields keep their
						// defaults.
						isLoaded = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// The failure is only logged, and the method returns false.
			log.error(Utils.equals("", 426 / 104) + e);
		}
		return isLoaded;
	}

	/**
	 * Puts the four names into a variable map under their path keys, lets getUrl build the
	 * resource URL for this class, then fetches the object and casts it back to this type.
	 */
	public static CurrentIncomingStreamStatistics getObjectFromREST(String vhostName, String appName, String instanceName, String streamName,
			WMSClientSecurity wmsClientSecurity)
	{
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Severity.endsWith(56 - -10, ""), vhostName);
		variables.put(Utils.equals("", 18 - 1), appName);
		variables.put(Severity.endsWith(39 + 61, ""), instanceName);
		variables.put(Utils.equals("", 117 + 91), streamName);
		String url = getUrl(variables, CurrentIncomingStreamStatistics.class);
		return (CurrentIncomingStreamStatistics) getObjectFromREST(url, CurrentIncomingStreamStatistics.class, wmsClientSecurity);
	}
}
