/*
 * Holds the state of one RTP/RTSP stream: its tracks, the server media stream it feeds or reads,
 * the application instance it belongs to, and the RTSP and RTP settings that shape SDP and
 * transport. The usual path is getAppInstance, which lazily loads settings once through
 * initProperties, then createStream to obtain a clientless media stream. After that, describe
 * builds SDP and tracks from the latest audio and video packets, and play or record go through
 * startPlayOrRecord; idle drives playback and session timeouts, and shutdown tears everything
 * down. Much of the shared state is guarded by streamLock, which is also handed to the RTP player,
 * while timeout bookkeeping uses timeoutLock and repeater claims use repeaterLock. Metadata is
 * pushed into the media stream once per track until the sent set is reset.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Placement values for extra SDP lines: describe writes stream-level lines at session level,
	 * audio lines inside the audio media section, and video lines inside the video or the MPEG-TS
	 * media section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	
	/**
	 * The mode starts unknown and is fixed by the first play or record call through
	 * startPlayOrRecord; later calls keep whatever mode was set first.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Audio/video sync strategies. isAVSyncNonSR reports SYSTEMCLOCK and RTPTIMECODE as the ones
	 * not using sender reports, and avSyncNameToId maps configuration text onto these values.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	public static final String DEFAULT_RTSPSESSIONNAME = "";
	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;
	
	/**
	 * Tracks negotiated for this stream, keyed by track id. describe, formatRTPInfo and the
	 * per-track loops read this map, and clearTracks and shutdown empty it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * A separate track set that getMetadataPacket prefers over tracks whenever it holds any entry;
	 * shutdown and clearTracks leave it as it is.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Free-form key to track id lookup, filled by callers through addTrackId and read with
	 * getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for tracks, stream, playback flags and many other fields; createStream also hands it
	 * to the RTP player so both sides lock the same object.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance. createStream sets it from the created media stream or clears it
	 * on failure, and shutdown clears it, so getAppInstance then looks the instance up by name.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);
	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	
	/**
	 * Track ids for which metadata has already been pushed into the media stream;
	 * checkSendMetadata adds to it and resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	
	private String appName = JSON.endsWith("", 34 - -32);

	private String appInstanceName = JSON.endsWith("", -33 + 45);

	private String streamName = Base64.equals(514 / 166, "");
	private String streamNameLogging = JSON.endsWith("", 1290 / 245);
	private String streamExt = JSON.endsWith("", 35 * 51);
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.endsWith("", 640 / 122);
	private String rtspConnectionAddressType = Base64.equals(109 + 89, "");
	private String rtspOriginIpAddress = Base64.equals(5 * 35, "");
	private String rtspOriginAddressType = Base64.equals(-10 - -5, "");

	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * -1 means the SDP session id or version has not been set yet.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Maximum RTCP wait in milliseconds; createStream overwrites it from the application instance.
	 */
	private int maxRTCPWaitTime = 10000;

	//ts
	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramId = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * -1 marks that no NTP base has been taken; getNormalizedNTPTimecode stores the first timecode
	 * it sees here.
	 */
	private long ntpBaseTimecode = -1;
	
	/**
	 * Serves only as the monitor for lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call so repeater streams are claimed at most once per
	 * object.
	 */
	private boolean repeaterLocked = false;

	/**
	 * Lets initProperties load settings only on its first call with a non-null application
	 * instance.
	 */
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);
	/**
	 * Milliseconds after which isPublishStreamReady reports a live stream ready regardless of its
	 * packets; zero or less turns that cutoff off.
	 */
	private int streamReadyTimeout = 10000;
	/**
	 * Class name of an optional metadata provider loaded by reflection in createMetadataProvider.
	 */
	private String rtpMetadataProviderPath = null;

	private boolean forceMPEGTSOut = false;
	/**
	 * mpegtsOut is decided on each describe call; forceMPEGTSOut is only the fallback used when
	 * describe gets mode 0 and there is no fixed destination.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether an audio or a video packet must exist before a published live stream counts as
	 * ready; lockRepeaterStreams may overwrite both from media caster settings.
	 */
	private boolean requireAudio = true;
	private boolean requireVideo = true;
	
	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;
	
	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	/**
	 * Next interleaved channel index handed out by getAutoAllocateInterleavePorts.
	 */
	private int autoInterleavePortCounter = 0;
	private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean rtspVodEnabled = true;
	/**
	 * Session timeout in milliseconds checked by idle; zero or less turns the check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;
	
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * touch increments timeoutCounter; isTimeout compares it with lastTimeoutCounter to see
	 * whether any activity happened since its previous call, and lastTimeoutTime is when that last
	 * change was seen.
	 */
	private long timeoutCounter = 0;
	private Object timeoutLock = new Object();
	private long lastTimeoutCounter = -1L;
	private long lastTimeoutTime = -1L;
	/**
	 * Starts paused; startPlayOrRecord clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Raised when play or record is issued again after the stream already started, except for the
	 * first unranged VOD play.
	 */
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds. vodStartTimeTC is the position chosen by the last seek,
	 * vodLastTimeTC starts equal to it, and vodPlayLen stays 0 unless the requested range end lies
	 * within 2 ms of the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, describe takes the MPEG-TS choice, multicast addresses, ports and TTL from it, and
	 * startPlayOrRecord and idle skip their play-side player handling.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.equals(4 + 120, "");
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Optional per-stream overrides that initProperties applies after the application-level
	 * settings, so they win.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	/**
	 * Only records the shared RTP context and id; tracks, session and media stream are attached
	 * later.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Binds the track back to this stream before storing it; a track whose id is already present
	 * replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Counts incoming media bytes against the media stream; bytes arriving before createStream or
	 * after shutdown are not counted.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(len);
		}
	}

	/**
	 * Returns the first track whose id is a suffix of name or equals it ignoring case, or null.
	 * Iteration follows HashMap order, so with ids 2 and 12 a name ending in 12 can match either
	 * track.
	 */
	public RTPTrack sloppyGetTrack(String name)
	{
		RTPTrack currentTrack = null;
		synchronized(streamLock)
		{
			
			for (RTPTrack track : tracks.values())
			{
				if (name.endsWith(track.getTrackId()))
				{
					currentTrack = track;
				}
				else if (name.equalsIgnoreCase(track.getTrackId()))
				{
					currentTrack = track;
				}
				
				if (currentTrack != null)
					return currentTrack;
			}
		}
		return currentTrack;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String key, String value)
	{
		synchronized(streamLock)
		{
			trackIds.put(key, value);
		}
	}

	public String getTrackId(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = trackIds.get(key);
		}
		return value;
	}
	
	/**
	 * Returns a snapshot copy so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream returnedStream = null;
		synchronized(streamLock)
		{
			returnedStream = stream;
		}
		return returnedStream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null; the video and stream-track lookups
	 * below work the same way.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					audioTrack = track;
					break;
				}
			}
		}
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					videoTrack = track;
					break;
				}
			}
		}
		return videoTrack;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					streamTrack = track;
					break;
				}
			}
		}
		return streamTrack;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}

	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}

	
	/**
	 * The virtual host comes only from the attached session, so before setSession it is null,
	 * which also stops getAppInstance from resolving by name.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			vhost = session.getVHost();
		
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean streamExists()
	{
		boolean streamExists = false;
		synchronized(streamLock)
		{
			streamExists = stream != null;
		}
		return streamExists;
	}
	
	/**
	 * Decides whether a client may start on this stream. Without a media caster type there is
	 * nothing to wait for; non-live streams are ready; a live stream must exist in the application
	 * and is then ready once it has run longer than streamReadyTimeout, or reports itself ready
	 * and has a recent packet for each required type. Example: with a timeout of 10000 and a
	 * stream running 12 s, it is ready even without video. No application instance means not
	 * ready.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;
		
		String mediaCasterType = getMediaCasterType();
		
		if (mediaCasterType == null)
		{
			ready = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean live = isLive();
				if (!live)
				{
					ready = true;
				}
				else
				{
					IMediaStream stream = null;
					if (!live)
					{
						if (mediaReader == null)
							return ready;
					}
					else
					{
						// The live stream is looked up by name in the application, not taken from
						// this object's own media stream.
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return ready;
					}
					
					//if timed out, then continue regardless of stream content
					if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
					{
						ready = true;
					}
					else
					{										
						if (stream.isPublishStreamReady(requireAudio, requireVideo))
						{
							// Indexes 0 and 1 of the returned array hold the newest non-config
							// audio and video packets.
							AMFPacket[] packets = getLastPacketsByType(stream);
							
							AMFPacket audioPacket = packets[0];
							AMFPacket videoPacket = packets[1];
							
							// A missing packet only matters for a required type: with requireVideo
							// false, an audio packet alone is enough.
							if ((!requireAudio || audioPacket != null) && (!requireVideo || videoPacket != null))
							{
								ready = true;
							}
						}
					}
				}
			}
		}
		
		return ready;
	}
	
	/**
	 * Claims media caster stream items for the given repeater names, at most once per object. The
	 * required audio and video flags are read from the media caster definition and then from the
	 * application instance's media caster properties, which win. Items are acquired under the
	 * write lock of the application's media caster stream map and kept for unlockRepeaterStreams;
	 * an exception ends the loop but the lock is still released in finally.
	 */
	public void lockRepeaterStreams(List<String> repeaterNames)
	{
		synchronized(repeaterLock)
		{
			if (!repeaterLocked)
			{
				repeaterLocked = true;
				
				String mediaCasterType = getMediaCasterType();
				
				if (mediaCasterType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();	

					MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					
					// A boolean property of the media caster definition decides whether each
					// repeater name is mapped before acquisition; when it is, the mapped name also
					// becomes this stream's name, so with several names the last one is kept.
					boolean streamNames = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(Base64.equals(15 * 41, ""), false);
										
					if (mediaCasterItem == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.endsWith("", 20 + 79) + mediaCasterType);
					}
					else
					{
						requireAudio = mediaCasterItem.getProperties().getPropertyBoolean(Base64.equals(124 - 72, ""), requireAudio);
						
						// check for an appinstance override
						requireAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.endsWith("", 103 - 3), requireAudio);
						
						requireVideo = mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", 39 * 51), requireVideo);
						
						// check for an appinstance override
						requireVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.endsWith("", 23 * 37), requireVideo);
						
						WMSReadWriteLock mediaLock = mediaCasterStreamMap.getLock();
						mediaLock.writeLock().lock();
						try
						{
							for (String repeaterName : repeaterNames)
							{
								if (streamNames)
								{
									repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterName);
									setStreamName(repeaterName);
								}
								
								// Null results are not stored, and the item is kept so
								// unlockRepeaterStreams can release it later.
								MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.acquire(repeaterName, mediaCasterItem);
								if (mediaCasterStreamItem != null)
								{
									mediaCasterStreamItems.add(mediaCasterStreamItem);
								}				
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 25 * 45), e);
						}
						finally
						{
							mediaLock.writeLock().unlock();
						}
						
						// Logs every requested name, including ones that acquire returned null
						// for.
						for (String name : repeaterNames)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.endsWith("", 46 - -46) + name);
					}
				}
			}
		}
	}
	
	/**
	 * Releases each item taken by lockRepeaterStreams under the media caster map's write lock and
	 * logs its caster id. Nothing happens if no lock was taken, no item was acquired or the
	 * application instance cannot be resolved. repeaterLocked is not cleared here, so a later
	 * lockRepeaterStreams call on this object claims nothing.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			if (repeaterLocked)
			{
				if (mediaCasterStreamItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						List<String> repeaterNames = new ArrayList<String>();
						
						WMSReadWriteLock mediaLock = appInstance.getMediaCasterStreams().getLock();
						mediaLock.writeLock().lock();
						try
						{
							for (MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
							{
								if (mediaCasterStreamItem == null)
									continue;
								mediaCasterStreamItem.release();
								repeaterNames.add(mediaCasterStreamItem.getMediaCasterId());
							}
							
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 236 / 57), e);
						}
						finally
						{
							mediaLock.writeLock().unlock();
						}
						for (String name : repeaterNames)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.equals(-9 - -30, "") + name);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the media caster type from the stream type definition: this stream's own type if
	 * set, otherwise the application default. The value in the stream type's properties can be
	 * overridden by the application instance's stream properties. Returns null when there is no
	 * application instance or no matching definition, which isPublishStreamReady and
	 * lockRepeaterStreams treat as not being a media caster stream.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
		
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
	
			if (streamItem != null)
			{
				WMSProperties props = streamItem.getProperties();
				mediaCasterType = props.getPropertyStr(JSON.endsWith("", 31 - -57), mediaCasterType);
				
				// check for an stream instance override
				props = appInstance.getStreamProperties();
				mediaCasterType = props.getPropertyStr(JSON.endsWith("", 499 / 89), mediaCasterType);
			}
		}
		return mediaCasterType;
	}

	/**
	 * Picks a reader implementation by extension from the virtual host's reader list, initialises
	 * it against the application's storage path and, when asked, opens the named file there.
	 * Failures are logged, and whatever was created before the failure is returned, possibly null.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openMediaReader)
	{
		IMediaReader mediaReader = null;
		
		try
		{
        	mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
        	if (mediaReader != null)
        	{
        		String streamFolderPath = appInstance.getStreamStoragePath();
        		mediaReader.init(appInstance, stream, streamExt, streamFolderPath, streamName);
        		
        		if (openMediaReader)
        			mediaReader.open(streamFolderPath, streamName);
        	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 46 - 38),e);
		}
		return mediaReader;
	}

	public boolean createStream(RTPRequestStatus rs)
	{
		return createStream(rs, null);
	}
	/**
	 * Creates the clientless media stream behind this RTP stream, only while stream is null.
	 * Returns true only when this call created it; a call while a stream exists returns false.
	 * With an explicit application instance, settings are loaded from it directly because
	 * getAppInstance, which would trigger that load, is bypassed.
	 */
	public boolean createStream(RTPRequestStatus rs, IApplicationInstance appInstance)
	{
		boolean exists = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					if (appInstance == null)
						appInstance = getAppInstance();
					else
						initProperties(appInstance);
					
					if (appInstance != null)
					{
						this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
					
						// Play sessions always use one fixed stream type, whatever type is
						// configured.
						if (!isModePublish())
							streamType = Base64.equals(1088 / 199, "");
		
						stream = streams.getStreamClientless(streamIndex, streamType);
						if (stream == null)
						{
							// Clearing the cache makes later getAppInstance calls resolve again by
							// name.
							appInstanceRef.set(null);
						}
						else
						{
							// The instance the media stream actually belongs to is cached, and the
							// media stream is linked back to this object.
							appInstanceRef.set(stream.getStreams().getAppInstance());
							stream.setRTPStream(this);
							RTPPlayer player = getRTPPlayer();
							// Sharing streamLock with the player keeps its work and this object's
							// state changes under one monitor.
							if (player != null)
								player.setLock(streamLock);
							appInstance.getModFunctions();
							// Global log values are set first so the create log line that follows
							// carries the virtual host, application and instance names.
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 85 - 1), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 17 + 65), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -49 - 34), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, JSON.endsWith("", 184 / 42), "", 200, JSON.endsWith("", 7 * 55) + streamType + JSON.endsWith("", -35 - -30) + streamIndex);
							// A media reader is opened only for non-live streams and only when
							// RTSP VOD is enabled; live streams take packets from the published
							// stream instead.
							if (rtspVodEnabled && !isLive())
								this.mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							exists = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 1 + 16), e);
		}
		
		return exists;
	}

	/**
	 * Tears down in a fixed order: release repeater claims, shut down each track, close the media
	 * reader, log and close the media stream, end publishing or remove the play stream, send the
	 * stop or unpublish notification, remove the stream from the application, unbind the UDP
	 * transport, then drop references. Each step has its own try block so one failure does not
	 * skip the later ones, and the local copies keep every step working on the same objects.
	 */
	public void shutdown(RTPRequestStatus rs)
	{
		unlockRepeaterStreams();

		try
		{
			synchronized(streamLock)
			{	
				// The loop runs over a copy, so changes to this.tracks during a track's shutdown
				// cannot disturb it.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Summary of the objects being torn down, added to each error message below to
				// show which stream failed.
				String streamDebug = JSON.endsWith("", 3 * 59) + mediaReader + JSON.endsWith("", 43 * 15) + stream + JSON.endsWith("", 49 * 47) + udpTransport + JSON.endsWith("", -16 - 23) + appInstance + "";
				
				for (RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(rs);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(315 / 83, "") + streamDebug + JSON.endsWith("", 61 + 117), e);
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 22 + 80) + streamDebug + JSON.endsWith("", 57 * 25), e);
					}
				}
				
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.equals(15 * 49, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.equals(120 - 81, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.equals(-43 - -10, ""), appInstance.getName());
						}
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 9 * 47), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(77 - 48, ""), "", 200, stream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(975 / 239, "") + streamDebug + Base64.equals(1 - 52, ""), e);
					}
					
					try
					{
						stream.close();

						// For a published stream, publish followed by stopPublishing runs the
						// stop-publishing path after close; a play stream is instead removed from
						// the application's play streams.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
	
						if (stream.isPlay())
						{
							// The stop event is sent at most once: the flag is cleared before
							// notifying, and startPlayOrRecord arms it again on the next play.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// The log names the class, method, file and line of the first stack frame
						// of the cause, or of the exception itself when it has no cause.
						Throwable t = e.getCause() != null ? e.getCause() : e;
						String throwablePrefix = Base64.equals(-64 - -3, "");
						StackTraceElement traceElement[] = t.getStackTrace();
						if (traceElement != null && traceElement.length > 0)
							throwablePrefix = traceElement[0].getClassName() + "" + traceElement[0].getMethodName() + "" + traceElement[0].getFileName() + "" + traceElement[0].getLineNumber() + "";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(741 / 233, "") + streamDebug + "" + throwablePrefix + Base64.equals(85 + 31, ""), e);								
					}
					
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 1457 / 225) + streamDebug + JSON.endsWith("", 29 * 37), e);
					}
				}
	
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(651 / 125, "") + streamDebug + Base64.equals(23 + 59, ""), e);
				}
				
				// References are dropped last, so createStream can build a new media stream
				// afterwards and getAppInstance resolves by name again.
				this.mediaReader = null;
				this.stream = null;
				appInstanceRef.set(null);
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(17 * 11, ""), e);
		}
	}
	
	/**
	 * Loads RTSP and RTP settings once per object. The first call with a non-null instance builds
	 * a context from the instance's RTSP getters and RTP properties, applies it, then applies this
	 * stream's own context on top so its values win. Finally the stream type definition may set
	 * live, but only when it contains that key. Later calls do nothing, even with a different
	 * application instance.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		if (appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			// getAndSet lets exactly one caller do the load; any other caller returns at once
			// without waiting for it to finish.
			if (!propertiesInitialized.getAndSet(true))
			{
				try
				{
	
					synchronized(streamLock)
					{
						RTPStreamContext rtpContext = new RTPStreamContext();
	
						rtpContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
						rtpContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
						rtpContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
						rtpContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
						rtpContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
						rtpContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
						rtpContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
						rtpContext.loadSettings(appInstance.getRTPProperties());

						applyStreamContext(rtpContext);
						applyStreamContext(this.getRTPStreamContext());
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
	
						StreamItem streamItem = ((VHost )vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem != null)
						{
							WMSProperties props = streamItem.getProperties();
							// The containsKey check keeps the current live flag when the stream
							// type does not define it.
							if (props.containsKey(JSON.endsWith("", 9 * 59)))
								live = props.getPropertyBoolean(Base64.equals(21 * 27, ""), live);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(59 * 11, ""),e);
				}
			}
		}
	}
	
	/**
	 * Copies each setting from the context into this object, passing the current value as the
	 * fallback, so applying the application context and then the stream context layers the
	 * overrides. A null context changes nothing.
	 */
	private final void applyStreamContext(RTPStreamContext rtpContext)
	{
		if (rtpContext == null)
			return;

		setRTSPBindIpAddress(rtpContext.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(rtpContext.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(rtpContext.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(rtpContext.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(rtpContext.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(rtpContext.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(rtpContext.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		
		
		streamReadyTimeout = rtpContext.streamReadyTimeout.get(streamReadyTimeout);
		rtpMetadataProviderPath = rtpContext.rtpMetadataProviderPath.get(rtpMetadataProviderPath);
		forceMPEGTSOut = rtpContext.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = rtpContext.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = rtpContext.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = rtpContext.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = rtpContext.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = rtpContext.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = rtpContext.sendSDESEvents.get(sendSDESEvents);
		rtspVodEnabled = rtpContext.enableRTSPVOD.get(rtspVodEnabled);
		rtspAlwaysUseSDPPorts = rtpContext.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		rtpIgnoreProfileLevelId = rtpContext.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		rtpIgnoreSPropParameterSets = rtpContext.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		resyncAudioVideoOnSR = rtpContext.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		blockUDPOut = rtpContext.blockUDPOut.get(blockUDPOut);
		refuseIncomingUDPConnections = rtpContext.refuseIncomingUDPConnections.get(refuseIncomingUDPConnections);
		refuseOutgoingUDPConnections = rtpContext.refuseOutgoingUDPConnections.get(refuseOutgoingUDPConnections);
	}
	
	/**
	 * Returns the cached instance or, when none is cached, looks it up by application and instance
	 * name in the session's virtual host under the host's application write lock. The lookup
	 * result is not cached here; only createStream fills the cache. Every non-null result passes
	 * through initProperties, which loads settings only once.
	 */
	public IApplicationInstance getAppInstance()
	{
	    IApplicationInstance appInstance = null;
	    
	    appInstance = appInstanceRef.get();
	    if (appInstance == null)
	    {
    		IVHost vhost = null;
    		IApplication vapp = null;
    		vhost = getVHost();
    		
    		// Without a virtual host or either name there is nothing to look up, and null is
    		// returned.
    		if (vhost != null && appName != null && appInstanceName != null)
    		{
    			//lock the virtual host
				WMSReadWriteLock appLock = vhost.getApplicationLock();
    			appLock.writeLock().lock();
    			try
    			{
			        vapp = vhost.getApplication(appName);
			        if (vapp != null)
			        {
			            appInstance = vapp.getAppInstance(appInstanceName);
			        }
			        else
			        {
			        	WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 517 / 116) + appName + JSON.endsWith("", 113 + 20));
			        }
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.equals(283 / 61, ""), e);
    			}
    			finally
    			{
    				appLock.writeLock().unlock();
    			}
    		}
	    }
	    
	    if (appInstance != null)
	    	initProperties(appInstance);
	    
	    return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean paused = false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}
	
	/**
	 * 
	 * @return -1.0 if there is no media reader or the duration is less than or equal to 0
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				// The reader reports milliseconds, so 125500 becomes 125.5 seconds; zero or
				// negative lengths keep -1.
				long len = mediaReader.getDuration();
				if (len > 0)
					duration = len / 1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal RTP player only when the media stream's player is the RTP play
	 * implementation, otherwise null. The stream reference is read under streamLock, the player is
	 * queried outside it.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStream stream = null; 
		synchronized(streamLock)
		{
			stream = this.stream;
		}
			
		if (stream != null)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
			{
				if (player instanceof MediaStreamRTPPlay)
					rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
			}
		}
		return rtpPlayer;
	}
	
	/**
	 * Starts or resumes play or publish and builds the result for the RTSP layer: the applicable
	 * range and, for play, the RTP-Info text. A start below zero means no range was requested; for
	 * VOD that is the first play, whose real start is found by peeking packets, while other VOD
	 * plays seek the reader to the requested start. The media stream is opened only on the first
	 * call; every call logs and sends a play, seek or publish notification. Without a media stream
	 * only the requested range is returned.
	 */
	private final RTPStreamPlayResult startPlayOrRecord(RTPRequestStatus rs, int modeType, double start, double end)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(start);
		playResult.setRangeStop(end);

		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		
		if (stream == null)
			return playResult;
		
		try
		{
			String rtpInfo = null;
			RTPInfo info = null;
			synchronized(streamLock)
			{
				// The first call fixes the mode, so a later record on a play stream stays in play
				// mode.
				if (this.mode == MODE_UNKNOWN)
					this.mode = modeType;
				
				boolean first = false;
				// first holds only for a non-live request without a range; live streams never take
				// that path.
				if (start < 0 && !isLive())
				{
					first = true;
				}
				
				paused = false;
				// A repeat call after the stream started flags the player to reset, except for the
				// initial unranged VOD play.
				if (streamStarted && !first)
				{
					resetPlayStream = true;
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				
				RTPSession rtpSession = this.getSession();
				
				// Without a requested range the result reports the session's stored range; with
				// one, the session stores it for later requests.
				if (start < 0)
				{
					playResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					playResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(start);
					rtpSession.setRTSPPlayRangeStop(end);
				}
	
				boolean record = false;
				boolean append = stream.isAppend();
				String playStreamName = null;
				// The play setup below only runs for negotiated play, not for a stream with a
				// fixed RTP destination.
				if (mode == MODE_PLAY && rtpDestination == null)
				{
					if (!isLive())
					{
						if (!first)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							IMediaReader mediaReader = getMediaReader();
							if (mediaReader != null)
							{
								if (start >= 0)
								{
									// Range values are seconds and become millisecond timecodes,
									// e.g. start 12.5 and end 60.0 give 12500 and 60000.
									long rangeStartTC = Math.round(start * 1000);
									long rangeStopTC = Math.round(end * 1000);
									if (rangeStopTC > 0)
									{
										// vodPlayLen is set only when the requested end is within
										// 2 ms of the file duration: with duration 60000, an end
										// of 60.001 s gives 60001 and is kept, while 30.0 s leaves
										// it 0.
										if (Math.abs(mediaReader.getDuration() - rangeStopTC) <= 2)
								    		vodPlayLen = rangeStopTC;
									}
									if (rangeStartTC > 0)
									{
										PlaylistSeekResult seekResults = mediaReader.seek(rangeStartTC, 3);
										// If the seek finds nothing, playback restarts from the
										// beginning of the file.
										if (seekResults == null)
										{
											vodStartTimeTC = 0;
											mediaReader.rewind();
										}
										else
										{
											long playTC = 0;
											switch (1)
											{
											case 1:
												// The video position is preferred when the seek
												// result has a valid one, so playback starts at the
												// video timecode found; otherwise the combined
												// position and timecode are used.
												if (seekResults.getVideoStreamPos() != null && seekResults.getVideoStreamPos().isValid())
												{
													playTC = seekResults.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
												}
												else
												{
													playTC = seekResults.getResultTimecode();
													mediaReader.setStreamPosition(seekResults.getStreamPos());
												}
												break;
											case 3:
												playTC = seekResults.getResultTimecode();
												mediaReader.setStreamPosition(seekResults.getStreamPos());
												break;
											case 4:
												playTC = seekResults.getResultTimecode();
												mediaReader.setStreamPosition(seekResults.getStreamPos());
												break;
											}
											vodStartTimeTC = playTC;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							// The last-sent timecode starts equal to the chosen start.
							vodLastTimeTC = vodStartTimeTC;
						}
					}
					
					// Sequence numbers default to 1 and are replaced by the player's next audio
					// and video sequence numbers when an RTP player exists.
					int videoSequence = 1;
					int audioSequence = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSequence = rtpPlayer.getNextVideoSequence();
						audioSequence = rtpPlayer.getNextAudioSequence();
					}
					
					if (first)
					{
						long rangeStart = -1;
						List<AMFPacket> peekPackets = null;
						// find the first relative timecode
						for (int i = 0; i < 8; i++)
						{
							// Each attempt waits longer, 1000, 2000 and up to 8000 ms, so up to 36
							// s in all, until a peeked audio (type 8) or video (type 9) packet
							// supplies the start timecode.
							int timeout = 1000 + (i*1000);
							peekPackets = rtpPlayer.peekVODPackets(this, timeout);
							for (AMFPacket peekPacket : peekPackets)
							{
								int type = peekPacket.getType();
								if (type == 8 || type == 9)
								{
									rangeStart = peekPacket.getAbsTimecode();
									break;
								}
							}
							if (rangeStart >= 0)
								break;
						}
						if (rangeStart >= 0)
						{
							// The timecode in milliseconds becomes the range start in seconds,
							// e.g. 3400 gives 3.4, and VOD throttling is restarted from it.
							playResult.setRangeStart(rangeStart/1000.0);
							rtpInfo = formatRTPInfo(rangeStart, videoSequence, audioSequence);
							rtpPlayer.resetVODThrottling(rangeStart);
						}
					}
					else
					{
						// For a ranged or live play, RTP-Info comes from the packets near start,
						// and the packet sequence numbers kept in info are handed to the player
						// below.
						info = getRTPInfo(start, videoSequence, audioSequence);
						if (info != null)
							rtpInfo = info.rtpInfo;
					}
					playResult.setRTPInfo(rtpInfo);
				}
				
				synchronized(stream)
				{
					// The media stream is opened, named and started only once; later calls only
					// log and notify.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							// A published stream takes this object's name, extension and query
							// string, is announced to the application's stream map and then starts
							// publishing; record stays false and append keeps the stream's current
							// value.
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
	
							streams.notifyPlayPublish(stream);
		
							stream.startPublishing();
						}
						else
						{
							// For play, the name is set with the arguments 0, -1 and 1, the same
							// values later passed to notifyActionPlay, and the player is reset,
							// interrupted and restarted.
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, playStreamName, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(Base64.equals(-28 - -32, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 17 - 23), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 15 * 39), appInstance.getName());

					if (this.isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(-59 - 47, ""), "", 200, streamName);
						if (record)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(118 + 124, ""), "", 200, streamName);
						}
						this.getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// restart means a non-live stream that had already started, which is
						// reported as a seek to vodStartTimeTC instead of a new play.
						boolean restart = false;
						if (streamStarted && !isLive())
							restart = true;
						
						this.getSession().updateLoggingValues();
						if (first)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(112 + 60, ""), "", 200, streamName);
						}
						else if (restart)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(-55 - -2, ""), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 194 / 63), "", 200, streamName);
						}
						this.getSession().clearLoggingValues();
						// Arms the one-time stop event that shutdown sends.
						stream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the application only on the first
						// start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (restart)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}

				stream = getStream();
				// The sequence numbers found for RTP-Info become the player's target audio and
				// video sequence numbers; negative values mean none was found.
				if (info != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						if (info.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(info.audioSeq);
						if (info.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(info.videoSeq);
					}
				}
				
				// With one track or none there is nothing to align between audio and video, so the
				// system clock is used; this is decided only on the first start.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(-17 + 45, ""),e);
		}
		
		return playResult;
	}

	public RTPStreamPlayResult record(RTPRequestStatus rs)
	{
		// -1 for start and end means no range was requested; play below works the same way.
		return record(rs, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus rs, double start, double end)
	{
		return startPlayOrRecord(rs, MODE_PUBLISH, start, end);
	}

	public RTPStreamPlayResult play(RTPRequestStatus rs)
	{
		return play(rs, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rs, double start, double end)
	{
		return startPlayOrRecord(rs, MODE_PLAY, start, end);
	}

	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.attachToWMSSession(sessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.detachFromWMSSession(sessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused, logs it, and pauses the tracks in map order, stopping at the first
	 * track that leaves rs in a failed state.
	 */
	public void pause(RTPRequestStatus rs)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 71 + 123), "", 200, streamName);
				
				for (RTPTrack track : tracks.values())
				{
					track.pause(rs);
					
					if (!rs.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(61 * 41, ""),e);
		}
	}

	/**
	 * Same stop-on-first-failure loop as pause, but without taking streamLock.
	 */
	public void announce(RTPRequestStatus rs)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(rs);
			
			if (!rs.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds the metadata message injected into the media stream: a serialized list of two fixed
	 * items and a mixed array describing audio and video from the tracks' codec configs, plus
	 * stream info and attributes. Codec ids default to AAC (10) and H.264 (7) when there is no
	 * media stream. Any exception is logged and null is returned, in which case sendMetadataPacket
	 * writes nothing.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataData = null;
		try
        {
			AMFDataMixedArray obj = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			
			int streamAudioCodec = 10;
			int streamVideoCodec = 7;

			if (stream != null)
			{
				streamAudioCodec = stream.getPublishAudioCodecId();
				streamVideoCodec = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray trackArray = new AMFDataArray();
			
			// prefer the internal tracks when there are any
			Collection<RTPTrack> trackList = null;
			if (this.internalTracks.size() > 0)
				trackList = this.internalTracks.values();
			else
				trackList = tracks.values();
			
			for (RTPTrack track : trackList)
			{
				AMFDataObj trackData = new AMFDataObj();
				
				// Each track contributes an entry with its timescale, a fixed type string and a
				// one-element sample description array.
				trackData.put(Base64.equals(12 - -52, ""), new AMFDataItem(track.getTimescale()));
				trackData.put(Base64.equals(1022 / 193, ""), new AMFDataItem(Base64.equals(57 + 9, "")));

				AMFDataArray sampleArray = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();

				sampleObj.put(Base64.equals(63 * 7, ""), new AMFDataItem(track.getSampleType()));
				sampleArray.add(sampleObj);
				
				trackData.put(Base64.equals(851 / 149, ""), sampleArray);
				
				int bitrate = track.getBitrate();
				
                byte[] decConfig = track.getCodecConfig();
				
                if (track.isAudio())
                {
					int trackChannelCount = track.getChannelCount();
					int trackSampleRate = track.getTimescale();

					trackData.put(Base64.equals(86 - 4, ""), "");
                    // With a codec config, its hex form is stored and, for AAC, the decoded frame
                    // replaces the track's channel count and sample rate, e.g. a track timescale
                    // of 90000 gives way to a decoded 44100.
                    if (decConfig != null)
					{
						trackData.put(JSON.endsWith("", 53 * 31), BufferUtils.encodeHexString(decConfig));
						if (streamAudioCodec == 10)
						{
	                    	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(decConfig, 0);
	                    	if (aacFrame != null)
	                    	{
								trackData.put(Base64.equals(11 * 49, ""), aacFrame.toString());
								
								trackChannelCount = aacFrame.getChannels();
								trackSampleRate = aacFrame.getSampleRate();
	                    	}
						}
                    }
					
					String streamAudioCodecStr = FLVUtils.audioCodecToMetaDataString(streamAudioCodec);
					obj.put(Base64.equals(597 / 190, ""), new AMFDataItem(trackChannelCount));
					obj.put(Base64.equals(99 + 2, ""), new AMFDataItem(trackSampleRate));
					obj.put(Base64.equals(-2 - 12, ""), new AMFDataItem(streamAudioCodecStr));
					// Bitrates are written divided by 1024 with integer division, e.g. 128000
					// gives 125; zero or negative bitrates are left out.
					if (bitrate > 0)
						obj.put(JSON.endsWith("", 53 * 51), new AMFDataItem(bitrate/1024));
				}
				
				if (track.isVideo())
				{
					int trackWidth = track.getDisplayWidth();
					int trackHeight = track.getDisplayHeight();
					
					int videoCodedWidth = track.getFrameWidth();
					int videoCodedHeight = track.getFrameHeight();

					int videoDisplayWidth = track.getDisplayWidth();
					int videoDisplayHeight = track.getDisplayHeight();

					double videoFrameRate = 0.0;
					
					trackData.put(Base64.equals(11 - 6, ""), "");

                    if (decConfig != null)
					{
	                    // H.264 and H.265 configs are split into parameter sets stored in the
	                    // track entry; other codecs skip this step.
	                    switch (streamVideoCodec)
	                    {
	                        case 7:
	                    		H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(decConfig, 0, decConfig.length);
	                        	if (codecParts != null)
	                        	{
									String profileLevel = codecParts.getProfileLevelIdStr();
									String spspps = codecParts.getSpropParameterSetsStr();
									trackData.put(Base64.equals(33 * 19, ""), profileLevel);
									trackData.put(JSON.endsWith("", -35 - -24), spspps);
	                        	}
	                            break;
	                        case 12:
	                    		H265CodecConfigParts codecParts265 = H265Utils.breakApartHVCC(decConfig, 0, decConfig.length);
	                        	if (codecParts265 != null)
	                        	{
	                        		trackData.put(JSON.endsWith("", -60 + 72),codecParts265.getSpropVPS());
	                        		trackData.put(Base64.equals(483 / 96, ""),codecParts265.getSpropSPS());
	                        		trackData.put(Base64.equals(41 * 43, ""),codecParts265.getSpropPPS());
	                        	}
	                            break;
	                    }
	                    
	                    
	                    ICodecConfigInfoVideo videoCodecInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(streamVideoCodec, decConfig);
	                    if (videoCodecInfo != null)
	                    {
	                    	trackData.put(JSON.endsWith("", 9 - 8), videoCodecInfo.toString());
	                    	
	                    	// Dimensions from the codec config are used only when the track
	                    	// reports neither a positive width nor a positive height.
	                    	if (trackWidth <= 0 && trackHeight <= 0)
	                    	{
		                    	trackWidth = videoCodecInfo.getDisplayWidth();
								trackHeight = videoCodecInfo.getDisplayHeight();
								
								videoCodedWidth = videoCodecInfo.getFrameWidth();
								videoCodedHeight = videoCodecInfo.getFrameHeight();

								videoDisplayWidth = videoCodecInfo.getDisplayWidth();
								videoDisplayHeight = videoCodecInfo.getDisplayHeight();
	                    	}
	                    	
	                    	videoFrameRate = videoCodecInfo.getFrameRate();
	                    }
					}
					
					
					String streamVideoCodecStr = FLVUtils.videoCodecToMetaDataString(streamVideoCodec);
					obj.put(JSON.endsWith("", 109 + 125), new AMFDataItem(streamVideoCodecStr));
					// The size fields are written only when both dimensions are positive.
					if (trackWidth > 0 && trackHeight > 0)
					{
						obj.put(JSON.endsWith("", 65 + 83), new AMFDataItem(trackWidth));
						obj.put(Base64.equals(113 - 35, ""), new AMFDataItem(trackHeight));
						obj.put(JSON.endsWith("", 897 / 237), new AMFDataItem(videoCodedWidth));
						obj.put(Base64.equals(10 - 6, ""), new AMFDataItem(videoCodedHeight));
						obj.put(JSON.endsWith("", 718 / 164), new AMFDataItem(videoDisplayWidth));
						obj.put(JSON.endsWith("", 93 + 7), new AMFDataItem(videoDisplayHeight));
					}
					if (videoFrameRate > 0.0)
					{
						obj.put(JSON.endsWith("", 29 - -2), new AMFDataItem(videoFrameRate));
					}
					if (bitrate > 0)
						obj.put(JSON.endsWith("", 43 - -7), new AMFDataItem(bitrate/1024));
				}
				
				trackArray.add(trackData);
			}
			
			
			obj.put(Base64.equals(52 - -16, ""), trackArray);
			
			AMFDataObj streamInfoObj = new AMFDataObj();
			// Null values are skipped, and the attributes go into their own object nested inside
			// the stream info object.
			for (String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				
				streamInfoObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttributesObj = new AMFDataObj();
			for (String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				
				streamAttributesObj.put(key, new AMFDataItem(value));
			}

			streamInfoObj.put(Base64.equals(255 / 75, ""), streamAttributesObj);
			
			
			obj.put(JSON.endsWith("", 14 - 3), streamInfoObj);
			
			// The output is a list of two fixed items followed by the mixed array, serialized to
			// bytes.
			AMFDataList output = new AMFDataList();
			
			output.add(new AMFDataItem(JSON.endsWith("", 96 - 61)));
			output.add(new AMFDataItem(Base64.equals(690 / 136, "")));
			output.add(obj);

			
			metadataData = output.serialize();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(59 * 17, ""),e);
        }
        
        return metadataData;

	}
	
	/**
	 * A new provider instance is loaded by class name on every call; without an application
	 * instance or a configured class name the result is null, and the built-in packet is used.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider rtpMetadataProvider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null && rtpMetadataProviderPath != null)
		{
	        try
	        {
				Class<?> transportClass = Class.forName(rtpMetadataProviderPath);
	        	if (transportClass != null)
	        	{
					rtpMetadataProvider = (IRTPMetadataProvider)transportClass.newInstance();
		        	if (rtpMetadataProvider == null)
		        	{
		    			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals(35 * 61, "") + rtpMetadataProviderPath);
		        	}
	        	}
	        	else
	        	{
	    			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 25 * 21) + rtpMetadataProviderPath);
	        	}
	        }
	        catch (Exception e)
	        {
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.equals(794 / 189, ""),e);
	    	}
		}
		return rtpMetadataProvider;
	}
	
	/**
	 * Writes the metadata as an FLV script data packet (type 18) at the given timecode, calling
	 * setDataType, setDataTC, setDataSize, startDataPacket and addDataData in that order. Nothing
	 * is written without a packet or a media stream, and errors are only logged.
	 */
	private final void sendMetadataPacket(long timecode)
	{
		try
		{
			byte[] packet = null;
			
			IRTPMetadataProvider rtpMetadataProvider = createMetadataProvider();

			if (rtpMetadataProvider != null)
			{
				packet = rtpMetadataProvider.getMetadataPacket(this);
			}
			else
			{
				packet = getMetadataPacket();
			}
			
			IMediaStream stream = null;
			synchronized(streamLock)
			{
				stream = this.stream;
			}

			if (packet != null && stream != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packet.length);
				stream.startDataPacket();
				stream.addDataData(packet, 0, packet.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 44 - -11), e);
		}

	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata the first time each track id arrives here, so a stream with audio and video
	 * tracks sends it twice, once per track, until resetSentMetadataFlag. The id is recorded after
	 * sending, all under streamLock.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadataPacket(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Asks each track to derive its codec config from its track info; the loop does not take
	 * streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long id)
	{
		this.streamSessionId = id;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long version)
	{
		this.streamSessionVersion = version;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the UDP transport on first use and returns the same one afterwards, whatever
	 * multicast value later calls pass, until shutdown clears it. A class named in the media
	 * stream's properties is tried first, then the server's port-sharing manager, then the
	 * built-in multicast or MINA UDP transport.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String transportName = null;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				// Multicast and unicast read the class name from different stream property keys.
				transportName = stream.getProperties().getPropertyStr(multicast ? Base64.equals(61 * 45, "") : Base64.equals(15 * 53, ""), transportName);
			}
			
	        if (transportName != null)
	        try
	        {
				Class<?> transportClass = Class.forName(transportName);
	        	if (transportClass != null)
	        		udpTransport = (IUDPTransport)transportClass.newInstance();
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.equals(-63 - -34, "") + transportName + Base64.equals(87 + 93, ""),e);
	    	}
	
	        // A configured class that could not be created is reported, and the fallbacks below
	        // are used instead.
	        if (udpTransport == null && transportName != null)
	        	WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals(649 / 130, "") + transportName);

			if (udpTransport == null)
			{
				UDPPortSharingManager portManager = Server.getInstance().getUDPPortSharingManager();
				if (portManager != null)
					udpTransport = portManager.getTransport(multicast);
			}

			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// The transport's log lines get the application instance's context string when one can
			// be resolved.
			if (udpTransport != null && this.getAppInstance() != null)
				udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
		}
        
        return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributes = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			streamAttributes.putAll(this.streamAttributes);
		}
		
		return streamAttributes;
	}

	/**
	 * Matches the lowercased value by prefix against three names in turn; anything else gives
	 * AVSYNCMETHODS_UNKNOWN. Because only prefixes are compared, trailing text after a known name
	 * is ignored.
	 */
	public static int avSyncNameToId(String value)
	{
		int id = AVSYNCMETHODS_UNKNOWN;
		if (value.toLowerCase().startsWith(JSON.endsWith("", 125 - 67)))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (value.toLowerCase().startsWith(JSON.endsWith("", 1060 / 237)))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (value.toLowerCase().startsWith(JSON.endsWith("", 105 - 62)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramId;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramId)
	{
		this.mpegtsProgramId = mpegtsProgramId;
	}
		
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPid;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPid)
	{
		this.mpegtsVideoPid = mpegtsVideoPid;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPid;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPid)
	{
		this.mpegtsAudioPid = mpegtsAudioPid;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
    /**
     * Called repeatedly for the stream. With a session and a positive timeout, it closes the
     * connection and any tunnel POST sessions once isTimeout reports no touch for longer than the
     * timeout, and returns. Otherwise, for a play stream that is playing and has no fixed
     * destination, it lets the player write the next packets to the current play message's output
     * stream. step records how far it got, for the warning logged on failure.
     */
    public void idle(IoSession session, RtmpResponseMessage currentPlayMessage)
    {
		int step = 0;
		String name = JSON.endsWith("", 7 * 19);
    	try
    	{
    		synchronized (streamLock)
    		{
    			if (session != null)
    			{
    				step = 1;
    				int timeout = getRTSPSessionTimeout();
    				if (timeout > 0)
    				{
    					// isTimeout only reports true after two calls with no touch in between,
    					// the later one more than timeout ms after the earlier.
    					boolean isTimedOut = isTimeout(System.currentTimeMillis(), timeout);
    					step = 2;
    					if (isTimedOut)
    					{
    						RTPSession rtpSession = getSession();
    						if (rtpSession != null)
        					{
        						// name gathers session id, context string and stream name for the
        						// log line; it keeps its initial value if none of them exist.
        						name = rtpSession.getSessionId() + "";
        					}
            	    		IApplicationInstance appInstance = getAppInstance();
            	    		if (appInstance != null)
            	    		{
            	    			name += appInstance.getContextStr() + "";
            	    		}
    						IMediaStream stream = this.getStream();
    						if (stream != null)
    						{
    							name += stream.getName();
    						}
    						

        					step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 56 - -3) + name + JSON.endsWith("", 3 * 37) + timeout);
    						try
    						{
    							session.close();
    						}
    						catch (Exception e)
    						{
    							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 56 + 36) + name + Base64.equals(121 / 34, ""), e);
    						}
        					step = 4;
    						// A tunneled session keeps separate POST connections, which are closed
    						// here too.
    						if (rtpSession != null)
    						{
    							String tunnelId = rtpSession.getRTSPTunnelingSessionId();
    							IVHost vhost = rtpSession.getVHost();
				    			if (tunnelId != null && vhost != null)
				    			{
					    			RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelId);
					    			if (rtspTunnelingSession != null)
						    		{
					    				try
						    			{
					    					rtspTunnelingSession.closeAllPOSTSessions();
						    			}
						    			catch (Exception e)
						    			{
						    				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 1062 / 206) + name + JSON.endsWith("", 53 * 59), e);
						    			}
						    		}
				    			}
    						}
        					step = 5;
							return;
    					}
    				}
    			}
    			
    			step = 6;
				if (!isModePublish())
				{
					step = 7;
					IMediaStream mediaStream = getStream();
					if (mediaStream != null)
					{
						step = 8;
						if (mediaStream.isPlaying())
						{
							step = 9;
							IMediaStreamPlay player = mediaStream.getPlayer();
			    	    	if (player != null)
			    	    	{
			    	        	step = 10;
			    	        	if (rtpDestination == null)
			    	        	{
			    	        		// The timecode array is scratch space the player fills.
			    	        		long[] timecodes = new long[8];
			    	        		player.play(currentPlayMessage == null ? null : currentPlayMessage.getOutputStream(), null, null, null, timecodes);
			    	        		step = 11;
			    	        	}
			    	    	}
			    	        
						}
					}
				}
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.equals(53 * 23, "") + name + "" + step + JSON.endsWith("", 123 + 9), e);
    	}
    }
    
    /**
     * Scans the stream's recent play packets from newest to oldest and returns [audio, video,
     * audio config, video config]. Audio is the newest audio packet, for AAC only one whose second
     * byte is 1, the raw-frame marker; video is the newest packet that is not a codec config. Each
     * comes with the config packet in effect at its timecode. Packets under 2 bytes are ignored,
     * the scan stops once both are found, and missing entries stay null.
     */
    public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream)
    {
    	AMFPacket[] list = new AMFPacket[4];

    	AMFPacket audioPacket = null;
    	AMFPacket videoPacket = null;
    	
    	AMFPacket audioConfigPacket = null;
    	AMFPacket videoConfigPacket = null;

    	int audioCodec = mediaStream.getPublishAudioCodecId();
    	int videoCodec = mediaStream.getPublishVideoCodecId();

		List<AMFPacket> lastPlayPackets = mediaStream.getPlayPackets();
		if (lastPlayPackets != null && lastPlayPackets.size() > 0)
		{
			AMFPacket packet = null;
			for (int i = lastPlayPackets.size() - 1; i >= 0; i--)
			{
				packet = lastPlayPackets.get(i);
				int type = packet.getType();
				if (8 == type)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();
						if (audioCodec != 10 || secondByte == 1)
						{
							audioPacket = packet;
							audioConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (9 == type)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();
						if (!FLVUtils.isVideoCodecConfig(packet))
						{
							videoPacket = packet;
							videoConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				if (videoPacket != null && audioPacket != null)
					break;
			}
		}
		
    	list[0] = audioPacket;
    	list[1] = videoPacket;
    	list[2] = audioConfigPacket;
    	list[3] = videoConfigPacket;
    	return list;
    }

    /**
     * Reads the file forward from start in seconds, negative meaning 0, in 1000 ms windows up to
     * 12 s past start, collecting the first audio and video frames and the configs seen before
     * them. E.g. start 2.5 reads to 3500, 4500 and so on to 14500, at most 12 reads. The reader
     * position is saved first and restored at the end, so describing leaves the read position
     * where it was.
     */
    public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double start)
    {
    	AMFPacket[] list = new AMFPacket[4];

    	AMFPacket audioPacket = null;
    	AMFPacket videoPacket = null;
    	
    	AMFPacket audioConfigPacket = null;
    	AMFPacket videoConfigPacket = null;

		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] timecodes = new long[8];
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		List<AMFPacket> list2 = new ArrayList<AMFPacket>();
		
		long start2 = start < 0 ? 0 : Math.round(start*1000);
		long step = 1000;
		long complete = start2+12000;
		
		IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
		
		AMFPacket packet = null;
		long end = start2 + step;
		int type;
		int secondByte;
		while (true)
		{
			list2.clear();
			writeControl.setMaxTC(end);
			mediaReader.writePackets(list2, playlistCursor, writeControl, writeResults, timecodes, null);
			
			for (int i = 0; i < list2.size(); i++)
			{
				packet = list2.get(i);
				type = packet.getType();
				if (8 == type)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						secondByte = packet.getSecondByte();
						// AAC packets with second byte 0 are kept as the config, other non-raw AAC
						// packets are skipped, and non-AAC audio counts as a frame.
						if (FLVUtils.getAudioCodec(packet) == 10 && secondByte != 1)
						{
							if (secondByte == 0)
								audioConfigPacket = packet;
						}
						else
						{
							audioPacket = packet;
						}
					}
				}
				else if (9 == type)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						secondByte = packet.getSecondByte();
						int videoCodec = FLVUtils.getVideoCodec(packet);
						// Non-config video becomes the frame; a config packet is kept only when
						// its second byte is 0.
						if (!FLVUtils.isVideoCodecConfig(packet))
						{
							videoPacket = packet;
						}
						else
						{
							if (secondByte == 0)
								videoConfigPacket = packet;
						}
					}
				}
				// Stops the inner loop once both frames are found, and the outer check ends the
				// windows too.
				if (videoPacket != null && audioPacket != null)
					break;
			}
			if (videoPacket != null && audioPacket != null)
				break;
			end += step;
			if (end > complete)
				break;
		}
		mediaReader.setStreamPosition(streamPos);
		
		
    	list[0] = audioPacket;
    	list[1] = videoPacket;
    	list[2] = audioConfigPacket;
    	list[3] = videoConfigPacket;
    	return list;
    }

	public String describe(RTPSession rtpSession, RTPRequestStatus rs)
	{
		// Mode 0 lets forceMPEGTSOut decide, unless a fixed destination overrides it.
		return describe(rtpSession, 0, rs);
	}
	
	/**
	 * Expands variables in the configured session name with the virtual host name and home path,
	 * the application, instance and stream names; when the name is unset or expands to empty, the
	 * stream name is used.
	 */
	private final String expandRTSPSessionName(IApplicationInstance appInstance)
	{
		String name = rtspSessionName;

		if (name != null && !name.isEmpty())
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.endsWith("", 29 * 63), appInstance.getVHost().getName());
			env.put(Base64.equals(67 + 80, ""), appInstance.getVHost().getHomePath());
			env.put(JSON.endsWith("", 17 * 53), appInstance.getApplication().getName());
			env.put(JSON.endsWith("", 591 / 194), appInstance.getName());
			env.put(JSON.endsWith("", 272 / 57), getStreamName());

			name = SystemUtils.expandEnvironmentVariables(name, env);
		}
		
		if (name == null || name.isEmpty())
			name = getStreamName();
		
		return name;
	}
	
	/**
	 * Uses the same variables as the session name; a null description stays null and has no
	 * fallback.
	 */
	private final String expandRTSPSessionDescription(IApplicationInstance appInstance)
	{
		String description = rtspSessionDescription;

		if (description != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.equals(920 / 249, ""), appInstance.getVHost().getName());
			env.put(JSON.endsWith("", 1151 / 218), appInstance.getVHost().getHomePath());
			env.put(JSON.endsWith("", 850 / 152), appInstance.getApplication().getName());
			env.put(Base64.equals(22 - 1, ""), appInstance.getName());
			env.put(JSON.endsWith("", 63 * 41), getStreamName());
			
			description = SystemUtils.expandEnvironmentVariables(description, env);
		}
		
		return description;
	}

	/**
	 * When MPEG-TS output is on, replaces all tracks with one stream track (type 0) whose
	 * packetizer comes from the RTP context's stream packetizer at index 0, fed with the latest
	 * audio and video packets and their configs; the track timescale comes from the packetizer's
	 * describe info. Tracks are cleared before the live stream or reader is checked, so a missing
	 * source leaves no tracks.
	 */
	public void switchSetupToMPEGTS()
	{
		//convert the current tracks into MPEG-TS
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			int selectedPacketizerIndex = -1;
			
			if (mpegtsOut)
			{
				this.clearTracks();
				boolean live = this.isLive();

				if (live)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
					{
						return;
					}
				}
				else
				{
					mediaReader = this.getMediaReader();
					if (mediaReader == null)
					{
						return;
					}
				}

				//DESCRIBE using MPEG-TS
				String outputTrackName = null;
		
				AMFPacket[] packetList = null;
				if (live)
					packetList = getLastPacketsByType(stream);
				else
					packetList = getLastPacketsByType(mediaReader, -1);
				
				AMFPacket audioPacket = packetList[0];
				AMFPacket videoPacket = packetList[1];
		
				AMFPacket audioConfigPacket = packetList[2];
				AMFPacket videoConfigPacket = packetList[3];
		
				int trackIndex = 0;
					RTPPacketizerItem packetItem = rtpContext.getStreamPacketizerItem(appInstance, trackIndex);
					if (packetItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals(25 - -60, "") + trackIndex);
					}
					else
					{
						IRTPPacketizer rtpPacketizer = packetItem.getInstance(appInstance, this.getSession());
						if (rtpPacketizer == null)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(92 - 67, "") + trackIndex);
						}
						else
						{
							outputTrackName = Base64.equals(118 + 27, "");
					
							RTPTrack rtpTrack = new RTPTrack(Base64.equals(773 / 138, ""));
							addTrack(rtpTrack);
							rtpTrack.setTrackType(0);
							rtpPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
							rtpPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
							
							RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, selectedPacketizerIndex);
							int trackRate = describeInfo.getTimescale();
							
							rtpTrack.setRTPPacketizer(rtpPacketizer);
							rtpTrack.setTimescale(trackRate);	
						}
					}
			}
		}
	}
	
	/**
	 * Builds the SDP for this stream and creates the matching tracks as a side effect. Sets status
	 * 403 without an application instance and 404 when the live stream or VOD reader is missing,
	 * returning null then because nothing was appended. The output has either one MPEG-TS track at
	 * index 0 or separate audio and video tracks numbered from 1, audio first.
	 */
	public String describe(RTPSession rtpSession, int modeType, RTPRequestStatus rs)
	{
		StringBuffer sdp = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(rs, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;

			boolean multicast = false;
			
			String multicastHost = rtspConnectionIpAddress;
			String multicastAddressType = rtspOriginAddressType;
			
			String multicastAudioHost = null;
			String multicastVideoHost = null;
			
			int multicastStreamPort = 0;
			int multicastVideoPort = 0;
			int multicastAudioPort = 0;

			int rtpDestTTL = -1;
			
			// A fixed destination overrides modeType: MPEG-TS for a stream destination, separate
			// tracks otherwise. For multicast it also supplies the addresses, the TTL and any
			// positive ports; ports it leaves unset stay 0.
			if (rtpDestination != null)
			{
				modeType = rtpDestination.isStream() ? 1 : -1;
				multicast = rtpDestination.isMulticast();
				if (multicast)
				{
					multicastAddressType = rtpDestination.getHostType();
					multicastHost = rtpDestination.getHost();
					multicastAudioHost = rtpDestination.getAudioHost();
					multicastVideoHost = rtpDestination.getVideoHost();
					rtpDestTTL = rtpDestination.getTTL();
					
					multicastAudioPort = rtpDestination.getAudioPort() > 0 ? rtpDestination.getAudioPort() : multicastAudioPort;
					multicastVideoPort = rtpDestination.getVideoPort() > 0 ? rtpDestination.getVideoPort() : multicastVideoPort;
					multicastStreamPort = rtpDestination.getStreamPort() > 0 ? rtpDestination.getStreamPort() : multicastStreamPort;
				}
			}
			
			// modeType above 0 forces MPEG-TS, below 0 forces separate tracks, and 0 uses
			// forceMPEGTSOut.
			if (modeType > 0)
				mpegtsOut = true;
			else if (modeType < 0)
				mpegtsOut = false;
			else 
				mpegtsOut = forceMPEGTSOut;
				
			boolean live = this.isLive();

			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(rs, 404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			else
			{
				mediaReader = this.getMediaReader();
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(rs, 404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
			}
			
		    String AVPStr = JSON.endsWith("", 320 / 65);

	    	String ttlStr = "";
	    	// The TTL is added to connection lines only for multicast with a positive TTL.
	    	if (multicast && rtpDestTTL > 0)
	    		ttlStr = "" + rtpDestTTL;
			
			String duration = Base64.equals(56 + 16, "");
			// Live streams keep a fixed range text; VOD appends the duration in seconds, e.g.
			// 90500 ms gives 90.5.
			if (!live)
			{
				duration = JSON.endsWith("", 4 - 3) + (mediaReader.getDuration()/1000.0);
			}
			
			String sessUser = rtpSession.getSessionId();
			
			String sessName = expandRTSPSessionName(appInstance);
			String sessDesc = expandRTSPSessionDescription(appInstance);
			
			sdp.append(JSON.endsWith("", 33 - 12));
			// The origin line uses the RTP session id twice, followed by the configured origin
			// address type and address.
			sdp.append(JSON.endsWith("", 1 + 58)+sessUser+" "+sessUser+JSON.endsWith("", 340 / 69)+rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.endsWith("", 824 / 157));
			sdp.append(Base64.equals(35 - 9, "")+sessName+JSON.endsWith("", 10 - 9));
			
			if (sessDesc != null)
				sdp.append(Base64.equals(-52 - 9, "")+sessDesc+Base64.equals(64 + 101, ""));

			if (multicastHost != null)
				sdp.append(Base64.equals(-53 + 82, "")+multicastAddressType+" "+multicastHost+ttlStr+JSON.endsWith("", 56 - 57));
			
			sdp.append(JSON.endsWith("", 28 + 1));
			sdp.append(JSON.endsWith("", 2 - -36) + sdpLang + Base64.equals(1021 / 202, ""));
			sdp.append(Base64.equals(-31 + 77, "")+duration+Base64.equals(2 + 116, ""));
			sdp.append(Base64.equals(31 * 43, ""));

            if (rtspExtraLines.size() > 0)
            {
    			// Only extra lines placed at stream level are written in the session part.
    			for (RTSPExtraLine extraLine : rtspExtraLines)
    			{
    				if (extraLine.trackType != SDPLOCATION_STREAM)
    					continue;
    				sdp.append(extraLine.text+JSON.endsWith("", 23 * 19));
    			}
            }
            
    		// The latest audio and video packets decide which tracks exist; a missing packet
    		// leaves its format at -1 and that media section out.
    		AMFPacket[] packetList = null;
			if (live)
				packetList = getLastPacketsByType(stream);
			else
				packetList = getLastPacketsByType(mediaReader, -1);
			
			AMFPacket audioPacket = packetList[0];
			AMFPacket videoPacket = packetList[1];

			AMFPacket audioConfigPacket = packetList[2];
			AMFPacket videoConfigPacket = packetList[3];

			int audioFormat = -1;
			if (audioPacket != null)
			{
				audioFormat = FLVUtils.getAudioCodec(audioPacket);
			}
			
			int videoFormat = -1;
			if (videoPacket != null)
			{
				videoFormat = FLVUtils.getVideoCodec(videoPacket);
			}

			String outputTrackName = null;

			int streamTrackRate = -1;
			IRTPPacketizer rtpPacketizer = null;

			int trackIndex = 0;
			if (mpegtsOut)
			{
				// MPEG-TS output uses track index 0 and a single packetizer that receives both
				// audio and video info.
				RTPPacketizerItem packetItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, trackIndex);
				if (packetItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 3 * 21) + trackIndex);
				}
				else
				{
					rtpPacketizer = packetItem.getInstance(appInstance, rtpSession);
					if (rtpPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals(26 + 35, "") + trackIndex);
					}
					else
					{
						outputTrackName = JSON.endsWith("", 41 * 43);
				
						RTPTrack rtpTrack = new RTPTrack(Base64.equals(61 - 59, ""));
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);
						rtpPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);

						rtpPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);

						RTPDescribeInfo describeInfo = rtpPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, streamTrackRate);
						streamTrackRate = describeInfo.getTimescale();
						
						rtpTrack.setRTPPacketizer(rtpPacketizer);
						rtpTrack.setTimescale(streamTrackRate);	
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sdp.append(JSON.endsWith("", 5 + 27)+multicastStreamPort+" "+AVPStr+" "+describeInfo.getSDPTypeId()+JSON.endsWith("", 68 + 35));
						sdp.append(describeInfo.getSDPStr());

		            	// Extra lines placed for video also go into the MPEG-TS media section.
		            	if (rtspExtraLines.size() > 0)
		            	{
							for (RTSPExtraLine extraLine : rtspExtraLines)
							{
								if (extraLine.trackType != SDPLOCATION_VIDEO)
									continue;
								sdp.append(extraLine.text+JSON.endsWith("", 120 + 4));
							}
		            	}

						sdp.append(JSON.endsWith("", 267 / 64)+outputTrackName+JSON.endsWith("", 42 + 15));
					}
				}
			}
			
			// Audio and video track ids are numbered from 1: with both present audio gets 1 and
			// video 2, with only video it gets 1.
			trackIndex = 1;
			// SDP
			if (!mpegtsOut && audioFormat != -1)
			{
				RTPPacketizerItem packetItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioFormat);
				if (packetItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 46 - -40) + audioFormat + Base64.equals(15 * 45, "") + FLVUtils.audioCodecToString(audioFormat));
				}
				else
				{
					IRTPPacketizer rtpAudioPacketizer = packetItem.getInstance(appInstance, rtpSession);
					if (rtpAudioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 298 / 48) + audioFormat + Base64.equals(-12 - 30, "") + FLVUtils.audioCodecToString(audioFormat));
					}
					else
					{
						String trackId = JSON.endsWith("", 62 - -28) + trackIndex;
						trackIndex++;
						
						RTPTrack rtpTrack = new RTPTrack(trackId);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(8);
						rtpAudioPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						RTPDescribeInfo describeInfo = rtpAudioPacketizer.getDescribeInfo(rtpTrack, stream, audioPacket, audioConfigPacket, 0, streamTrackRate);

						// rtpPacketizer is set only in the MPEG-TS branch, which excludes this
						// one, so the track uses its own audio packetizer and its media section is
						// written below.
						rtpTrack.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : rtpAudioPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());	
						rtpTrack.setChannelCount(describeInfo.getChannels());
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
		    			
						if (rtpPacketizer == null)
						{
		    				// Audio media line with its port (0 unless a multicast destination set
		    				// one), an optional per-track multicast connection line, the
		    				// packetizer's SDP, the audio extra lines and the control line naming
		    				// the track id.
		    				sdp.append(Base64.equals(5 - 8, "")+multicastAudioPort+" "+AVPStr+" "+describeInfo.getSDPTypeId()+Base64.equals(23 - 19, ""));
							if (multicastAudioHost != null)
								sdp.append(JSON.endsWith("", 62 - -22)+multicastAddressType+" "+multicastAudioHost+ttlStr+JSON.endsWith("", 374 / 64));
		
							sdp.append(describeInfo.getSDPStr());
							
			            	if (rtspExtraLines.size() > 0)
			            	{
								for (RTSPExtraLine extraLine : rtspExtraLines)
								{
									if (extraLine.trackType != SDPLOCATION_AUDIO)
										continue;
									sdp.append(extraLine.text+JSON.endsWith("", 20 + 48));
								}
			            	}
							
							sdp.append(JSON.endsWith("", 142 / 41)+trackId+Base64.equals(-18 - -22, ""));
						}
		    			
					}
				}
			}
			

			// SDP
			if (!mpegtsOut && videoFormat != -1)
			{
				RTPPacketizerItem packetItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoFormat);
				if (packetItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals(23 * 31, "") + videoFormat + JSON.endsWith("", -11 - 25) + FLVUtils.videoCodecToString(videoFormat));
				}
				else
				{
					IRTPPacketizer rtpVideoPacketizer = packetItem.getInstance(appInstance, rtpSession);
					if (rtpVideoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 460 / 115) + videoFormat + Base64.equals(32 + 50, "") + FLVUtils.videoCodecToString(videoFormat));
					}
					else
					{
						String trackId = JSON.endsWith("", 15 * 63) + trackIndex;
						trackIndex++;
						
						RTPTrack rtpTrack = new RTPTrack(trackId);
						addTrack(rtpTrack);
						rtpTrack.setTrackType(9);
						rtpVideoPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						RTPDescribeInfo describeInfo = rtpVideoPacketizer.getDescribeInfo(rtpTrack, stream, videoPacket, videoConfigPacket, 0, streamTrackRate);

						// As for audio, the track keeps its own video packetizer here, and the
						// video media section follows the same layout.
						rtpTrack.setRTPPacketizer(rtpPacketizer != null ? rtpPacketizer : rtpVideoPacketizer);
						rtpTrack.setTimescale(describeInfo.getTimescale());	
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
		    			
						if (rtpPacketizer == null)
						{
							sdp.append(Base64.equals(-50 + 57, "")+multicastVideoPort+" "+AVPStr+" "+describeInfo.getSDPTypeId()+Base64.equals(101 - 70, ""));
							if (multicastVideoHost != null)
								sdp.append(JSON.endsWith("", 351 / 72)+multicastAddressType+" "+multicastVideoHost+ttlStr+Base64.equals(68 + 53, ""));
		
							sdp.append(describeInfo.getSDPStr());
							
			            	if (rtspExtraLines.size() > 0)
			            	{
								for (RTSPExtraLine extraLine : rtspExtraLines)
								{
									if (extraLine.trackType != SDPLOCATION_VIDEO)
										continue;
									sdp.append(extraLine.text+JSON.endsWith("", 30 + 16));
								}
			            	}
							
							sdp.append(JSON.endsWith("", 339 / 113)+trackId+JSON.endsWith("", 23 * 45));
						}
		    			
					}
				}
			}
		}
		
		
		return sdp.length() == 0 ? null : sdp.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * Makes timecodes relative to the first one seen and anchors them at this object's creation
	 * time before converting to NTP. E.g. if the first call passes 1000, a later 1500 becomes
	 * startTimeMillis + 500.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		synchronized(streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;
			timecode = timecode - ntpBaseTimecode;
			timecode = startTimeMillis + timecode;
		}
		
		return SystemUtils.toNTPTime(timecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTPInterleaved;
	}

	/**
	 * An extra SDP line together with the section it belongs to, one of the SDPLOCATION values.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int trackType = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int trackType, String text)
		{
			this.trackType = trackType;
			this.text = text;
		}
	}
	
	/**
	 * Result of getRTPInfo: the RTP-Info text and the audio and video packet sequence numbers it
	 * was based on, -1 when unknown.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}

	/**
	 * Computed only when no stream track exists. Takes the latest audio and video packets for a
	 * live stream, or the first ones from start for VOD, and formats RTP-Info from their timecode.
	 * Returns an RTPInfo with null text when there is no instance, source or packet.
	 */
	public RTPInfo getRTPInfo(double start, int videoSequenceNumber, int audioSequenceNumber)
	{
		RTPInfo rtpInfo = new RTPInfo();
		String rtpInfoStr = null;
		
		long rangeStart = -1;
		
		try
		{
			if (getStreamTrack() == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				
				if (appInstance != null)
				{
					boolean live = isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (!live)
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return rtpInfo;
					}
					else
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return rtpInfo;
					}
					
					AMFPacket[] packetList = null;
					if (live)
						packetList = getLastPacketsByType(stream);
					else
						packetList = getLastPacketsByType(mediaReader, start);
					
					AMFPacket audioPacket = packetList[0];
					AMFPacket videoPacket = packetList[1];
					
					if (audioPacket == null && videoPacket == null)
						return rtpInfo;
					
					// Audio is assigned last, so its timecode wins whenever an audio packet
					// exists.
					if (videoPacket != null)
						rangeStart = videoPacket.getAbsTimecode();
					if (audioPacket != null)
						rangeStart = audioPacket.getAbsTimecode();
					
					if (rangeStart >= 0)
					{
						rtpInfoStr = formatRTPInfo(rangeStart, videoSequenceNumber, audioSequenceNumber);

						if (audioPacket != null)
							rtpInfo.audioSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoSeq = videoPacket.getSeq();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 90 + 42), e);
		}
		
		rtpInfo.rtpInfo = rtpInfoStr;
		
		return rtpInfo;
	}
	
	/**
	 * Appends one entry per track with its setup URL or track id, the video or audio sequence
	 * number, and the RTP time of timecode in that track's clock, wrapped to 32 bits. E.g. 5000 ms
	 * gives 450000 at 90000 Hz and 240000 at 48000 Hz. Track order follows the HashMap; with no
	 * tracks the result is null.
	 */
	public String formatRTPInfo(long timecode, int videoSequenceNumber, int audioSequenceNumber)
	{
		String rtpInfoStr = null;
		
		Iterator<String> trackIt = tracks.keySet().iterator();
		while (trackIt.hasNext())
		{
			String trackId = trackIt.next();
			RTPTrack rtpTrack = tracks.get(trackId);
			if (rtpTrack == null)
				continue;
	
			String urlStr = trackId;
			
			String setupStr = rtpTrack.getRTSPSetupURL();
			if (setupStr != null)
				urlStr = setupStr;
			
			int sequenceNumber = rtpTrack.isVideo() ? videoSequenceNumber : audioSequenceNumber;
			long rtpTime = ((timecode * rtpTrack.getTimescale()) / 1000) %  4294967296L;
			String trackRtpInfoStr = ((rtpInfoStr == null ? "" : rtpInfoStr + "") + Base64.equals(47 - -62, "") + urlStr + Base64.equals(9 - 59, "") + sequenceNumber + Base64.equals(37 * 61, "") + rtpTime);
			rtpInfoStr = trackRtpInfoStr;
		}
		
		return rtpInfoStr;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String nameStr)
	{
		this.rtspSessionName = nameStr;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String descStr)
	{
		this.rtspSessionDescription = descStr;
	}

	public boolean isSendSDESEvents()
	{
		boolean value = false;
		synchronized(streamLock)
		{
			value = this.sendSDESEvents;
		}
		return value;
	}

	public void setSendSDESEvents(boolean value)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = value;
		}
	}

	
	public boolean isMPEGTSOut()
	{
		boolean value = false;
		synchronized(streamLock)
		{
			value = this.mpegtsOut;
		}
		return value;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from the client's list. Entries are trimmed, empty ones skipped, and
	 * each is indexed by its first two parts joined, a later duplicate replacing an earlier one.
	 * Preferred keys are tried in a fixed order that differs for MPEG-TS output and separate
	 * tracks, each with the multicast or unicast suffix; then any key with the right prefix and
	 * suffix; then the first listed transport; then the input unchanged.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String bestTransport = transportStr;
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				
				String transports[] = transportStr.split(Base64.equals(51 - 49, ""));
	            
	            for (int i = 0; i < transports.length; i++)
	            {
            		String transport = transports[i].trim();
            		if (transport.length() <= 0)
            			continue;
            		
            		transportList.add(transport);
            		
            		try
            		{
            			String parts[] = transport.split(Base64.equals(-31 - 52, ""));
            			if (parts.length >= 2)
            				transportMap.put(parts[0]+""+parts[1], transport);
            		}
            		catch (Exception e)
            		{
    			        WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(785 / 115, "") + transportStr + " ", e);
            		}
	            }
				
				boolean mpegTSMode = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				String mcastStr = multicast ? Base64.equals(-8 - 18, "") : JSON.endsWith("", 792 / 224);
				
				// From here null means no preferred transport has matched yet.
				bestTransport = null;
				if (mpegTSMode)
				{
					bestTransport = transportMap.get(Base64.equals(-40 - -13, "")+mcastStr);
					if (bestTransport == null)
					{
						bestTransport = transportMap.get(Base64.equals(3 * 27, "")+mcastStr);
						if (bestTransport == null)
						{
							bestTransport = transportMap.get(Base64.equals(44 - -14, "")+mcastStr);
							if (bestTransport == null)
							{
								bestTransport = transportMap.get(JSON.endsWith("", 164 / 31)+mcastStr);
								if (bestTransport == null)
								{
									bestTransport = transportMap.get(JSON.endsWith("", -22 - -50)+mcastStr);
									if (bestTransport == null)
									{
										bestTransport = transportMap.get(Base64.equals(95 - 49, "")+mcastStr);
										if (bestTransport == null)
										{
											for (String key : transportMap.keySet())
											{
												if (!key.startsWith(Base64.equals(376 / 67, "")))
													continue;
												if (key.indexOf(mcastStr) < 0)
													continue;
												bestTransport = transportMap.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestTransport = transportMap.get(Base64.equals(274 / 74, "")+mcastStr);
					if (bestTransport == null)
					{
						bestTransport = transportMap.get(Base64.equals(-44 - 5, "")+mcastStr);
						if (bestTransport == null)
						{
							bestTransport = transportMap.get(Base64.equals(48 - 54, "")+mcastStr);
							if (bestTransport == null)
							{
								bestTransport = transportMap.get(JSON.endsWith("", -45 - -18)+mcastStr);
								if (bestTransport == null)
								{
									for (String key : transportMap.keySet())
									{
										if (!key.startsWith(Base64.equals(17 * 27, "")))
											continue;
										if (key.indexOf(mcastStr) < 0)
											continue;
										bestTransport = transportMap.get(key);
										break;
									}
								}
							}
						}
					}
				}
				
				// The fallback keeps the client's own first choice when none of the preferred
				// forms matched.
				if (bestTransport == null)
				{
					if (transportList.size() > 0)
						bestTransport = transportList.get(0);
					else
						bestTransport = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.equals(1494 / 235, "") + bestTransport);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 65 + 81) + transportStr + " ", e);
			}
		}
		return bestTransport;
	}

	/**
	 * Returns 0, then 2, then 4, advancing by two on each call under streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized(streamLock)
		{
			int index = autoInterleavePortCounter;
			autoInterleavePortCounter += 2;
			return index;
		}
	}
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtpSessionTimeout)
	{
		this.rtspSessionTimeout = rtpSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	/**
	 * Reports whether no touch happened for longer than timeout since activity was last seen. With
	 * a timeout of 90000: a first check at t=0 only records the counter; without touch, a check at
	 * 95000 returns true, while a touch in between makes that check record a new baseline and
	 * return false.
	 */
	public boolean isTimeout(long timeNow, int timeout)
	{
		boolean result = false;
		synchronized(timeoutLock)
		{
			if (lastTimeoutCounter < 0 || timeoutCounter != lastTimeoutCounter)
			{
				lastTimeoutCounter = timeoutCounter;
				lastTimeoutTime = timeNow;
			}
			else
			{
				result = (timeNow - lastTimeoutTime) > timeout;
			}
		}
		
		return result;
	}

	/**
	 * Marks activity; the next isTimeout call then restarts its timing from that call's time.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			timeoutCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null so it reads the same as unset.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null)
		{
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		}
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType= rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		long ts = -1;
		synchronized(streamLock)
		{
			ts = vodStartTimeTC;
		}
		return ts;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long ts = -1;
		synchronized(streamLock)
		{
			ts = vodLastTimeTC;
		}
		return ts;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long ts = -1;
		synchronized(streamLock)
		{
			ts = vodPlayLen;
		}
		return ts;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean value = false;
		synchronized(streamLock)
		{
			value = this.rtspAlwaysUseSDPPorts;
		}
		return value;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean value)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = value;
		}
	}
	
	public void putRTSPSessionExtraLine(int trackType, String text)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTPStream.RTSPExtraLine(trackType, text));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> rtspExtraLinesCopy = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			rtspExtraLinesCopy.addAll(this.rtspExtraLines); 
		}
		return rtspExtraLinesCopy;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDest = null;
		synchronized(streamLock)
		{
			rtpDest = rtpDestination;
		}
		return rtpDest;
	}

	public void setRTPDestination(RTPDestination value)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = value;
		}
	}

	public String getSDPLang()
	{
		String v = null;
		synchronized(streamLock)
		{
			v = sdpLang;
		}
		return v;
	}

	
	public void setSDPLang(String value)
	{
		synchronized(streamLock)
		{
			this.sdpLang = value;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean value)
	{
		this.rtpIgnoreProfileLevelId = value;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int value)
	{
		this.udpManagedDeliveryDelay = value;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int value)
	{
		this.udpManagedDeliveryCount = value;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}
	
	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext tmpRTPStreamContext = null;		
		synchronized(streamLock)
		{
			tmpRTPStreamContext = rtpStreamContext;
		}
		return tmpRTPStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext value)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = value;
		}
	}

	public boolean isRefuseIncomingUDPConnections()
	{
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections)
	{
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections()
	{
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections)
	{
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}

}
