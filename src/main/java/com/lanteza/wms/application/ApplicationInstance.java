/*
 * Holds the runtime state of one named application instance: its stream map, connected clients,
 * RTP, HTTP streamer and push-publish sessions, publishers, shared objects, modules and
 * configuration values. The constructor seeds timeouts from the virtual host and then runs
 * loadConfig so the instance configuration wins, while init loads the persistent shared objects
 * from the RSO storage path. The session registries, publishers and the touch time share
 * clientsLock; play-name indexes, push-publish sessions and each listener set use their own
 * monitors. Events reach listeners through a copy of the set taken under its monitor and walked
 * outside it. Client teardown folds I/O counters into instance totals and releases the connection
 * through the counter under the virtual host's application lock.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Also serves as the default alias provider and the default packetizer, transcoder and DVR
 * recorder control: those fields start out pointing at this object, and their setters can swap in
 * another implementation.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Set through fixName in the constructor, so it is never empty there; setName stores its
	 * argument as given, without fixName.
	 */
	private String	appName						= "";
	private MediaStreamMap streams				= null;
	private IApplication application				= null;
	/**
	 * Default stream type, a string produced by JSON.endsWith; initClient copies it into each new
	 * client, and the constructor uses it to look up the stream definition.
	 */
	private String streamType						= JSON.endsWith("", -22 - 61);
	/**
	 * General instance properties; the constructor may copy one value into it from the virtual
	 * host before loadConfig runs, and reads two boolean flags from it afterwards.
	 */
	protected WMSProperties properties			= new WMSProperties();
	/**
	 * Stream-level properties; the constructor reads the name-group remove delay from here,
	 * falling back to the stream map's current delay.
	 */
	protected WMSProperties streamProperties		= new WMSProperties();
	protected WMSProperties mediaCasterProperties	= new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties	= new WMSProperties();
	protected WMSProperties rtpProperties			= new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	/**
	 * Copied into every client in initClient, so changing it affects only clients that connect
	 * afterwards.
	 */
	private boolean acceptConnection				= true;	
	/**
	 * An empty string means getStreamStoragePath derives a default under the application path;
	 * setStreamStorageDir stores the expanded form.
	 */
	private String streamStorageDir				= "";
	/**
	 * Empty means getRsoStoragePath builds the default path; a non-empty value has already been
	 * run through decodeStorageDir.
	 */
	private String rsoStorageDir					= "";	
	/**
	 * Empty means getStreamKeyPath builds the default path under the application directory.
	 */
	private String streamKeyDir					= "";	

	/**
	 * Live client list; read and written only under clientsLock, and readers get copies through
	 * getClients.
	 */
	private List<IClient> clients					= new ArrayList<IClient>();
	/**
	 * Cumulative count of sessions ever added: incremented by initClient, addRTPSession,
	 * registerPlayRTPSession and addHTTPStreamerSession, and never decremented by this class.
	 */
	private int clientCountTotal              	= 0;
	/**
	 * Guards clients, clientCountTotal, both RTP session indexes, all HTTP streamer session
	 * indexes, publishers and lastTouchTime.
	 */
	private WMSReadWriteLock clientsLock			= new WMSReentrantReadWriteLock();
	/**
	 * Non-persistent shared objects; getSharedObjects(false) and the listener methods with
	 * persistent false reach this one.
	 */
	private ISharedObjects sharedObjects			= new SharedObjects(false);
	/**
	 * Persistent shared objects; init points them at the RSO storage path and loads them.
	 */
	private ISharedObjects persistentSharedObjects= new SharedObjects(true);
		
	/**
	 * Listener sets are each guarded by their own monitor; notifications copy the set first so
	 * callbacks run without the lock held.
	 */
	private Set<IClientNotify> clientListeners	= new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners	= new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners	= new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners	= new HashSet<IModuleNotify>();

	/**
	 * Told when a media writer finishes a file or adds metadata.
	 */
	private Set<IMediaWriterActionNotify> mediaWriterListeners	= new HashSet<IMediaWriterActionNotify>();
	/**
	 * Told when push-publish sessions are created or destroyed.
	 */
	private Set<IPushPublishSessionNotify> pushPublishListeners = new HashSet<IPushPublishSessionNotify>();
	
	/**
	 * Aggregate I/O counter for all client, RTP and HTTP streamer sessions; updateIOPerformance
	 * folds each live session into it.
	 */
	private IOPerformanceCounter ioPerformance 			= new IOPerformanceCounter();
	/**
	 * Per-session-type counters, indexes 0 to 7: 0 for clients, 1 for RTP, 2 to 4 and 6 for HTTP
	 * streamer protocols, filled in the constructor.
	 */
	private IOPerformanceCounter ioPerformanceByType[] 	= new IOPerformanceCounter[8];
	/**
	 * Snapshot kept by addIOPerformance(IOPerformanceCounter); null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance			= null;
	/**
	 * Per-type snapshots kept by addIOPerformance(int, IOPerformanceCounter); each slot is null
	 * until that type is first asked for.
	 */
	private IOPerformanceCounter lastIoPerformanceByType[] 	= new IOPerformanceCounter[8];
	
	/**
	 * Counts connections; its listener updates the per-type counters and its validator is attached
	 * after loadConfig.
	 */
	private ConnectionCounter connectionCounter			= new ConnectionCounter();
	/**
	 * Twenty license counters, each created with its own index and sharing licenseValidator.
	 */
	private LicenseCounter licenseCounters[]				= new LicenseCounter[20];
	private LicenseValidator licenseValidator			= new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType(), so that value must lie in 0..7.
	 */
	private ConnectionCounterSimple connectionCounters[]	= new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator		= new ConnectionValidator(this);

	/**
	 * Backs getDateStarted, getTimeRunning and updateLoggingDuration.
	 */
	private ElapsedTimer uptimeTimer					= new ElapsedTimer();
	/**
	 * Time of the latest client, RTP or HTTP session removal, from System.currentTimeMillis.
	 */
	private long clientRemoveTime						= 0;
	
	/**
	 * Maps a play name to the streams currently playing it; playStreamNames is the reverse index
	 * and both change only under this map's monitor.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index so a stream can be taken out without knowing which name it was under.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	/**
	 * Built in the constructor with this instance as owner.
	 */
	private MediaCasterStreamMap mediaCasterStreams		= null;
	private Set<IMediaCasterNotify> mediaCasterListeners	= new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners	= new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners	= new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners	= new HashSet<ILiveStreamTranscoderNotify>();

	/**
	 * Module callbacks invoked on client disconnect and on application stop and destroy.
	 */
	private ModuleFunctions modFunctions				= new ModuleFunctions();
	/**
	 * Loaded modules keyed by name; notifyModuleLoadAll and notifyModuleUnloadAll walk its key
	 * set.
	 */
	private ModuleList moduleList						= new ModuleList();
	
	/**
	 * The defaults for this value and the next two are replaced in the constructor whenever the
	 * application has a virtual host.
	 */
	private int applicationTimeout						= 6000;
	private int pingTimeout								= 12000;
	private int validationFrequency						= 8000;
	private int maximumPendingWriteBytes				= 0;
	/**
	 * 524288 is 512 × 1024.
	 */
	private int maximumPendingReadBytes					= 524288;
	private int maximumSetBufferTime					= 0;
	private String repeaterOriginUrl					= null;
	private String repeaterQueryString					= null;
	/**
	 * Null when no domain list is set or parseAllowDomains found no non-empty entry.
	 */
	private String allowDomains[] 						= null;
	/**
	 * initClient applies this to a client only when it is greater than zero, so the default of -1
	 * leaves each client's own setting alone.
	 */
	private int clientIdleFrequency						= -1;
	private int rtpIdleFrequency						= -1;
	private String streamVideoSampleAccess				= "";
	private String streamAudioSampleAccess				= "";
	private String streamReadAccess					= "";
	private String streamWriteAccess						= "";
	private String sharedObjectReadAccess				= "";
	private String sharedObjectWriteAccess				= "";
	/**
	 * Fallback for both RTP authentication getters while their own value is null.
	 */
	private String defaultAuthMethod					= JSON.endsWith("", 43 * 13);
	/**
	 * Null means getRTPPublishAuthenticationMethod returns defaultAuthMethod.
	 */
	private String rtpPublishAuthMethod					= null;
	/**
	 * Null means getRTPPlayAuthenticationMethod returns defaultAuthMethod.
	 */
	private String rtpPlayAuthMethod					= null;
	private int rtpAvSyncMethod							= 1;
	private int rtpMaxRtcpWaitTime						= 10000;
	private int rtspSessionTimeout						= 90000;
	private int rtspMaximumPendingWriteBytes			= 0;
	/**
	 * Every registered RTP session; rtpSessionsByName holds those that registered a play stream
	 * name.
	 */
	private List<RTPSession> rtpSessions				= new ArrayList<RTPSession>();
	/**
	 * Lists are removed once they become empty, so a present key always has at least one session.
	 */
	private Map<String, List<RTPSession>> rtpSessionsByName	= new HashMap<String, List<RTPSession>>();
	/**
	 * Every HTTP streamer session, whatever its protocol.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * One list per session protocol 0..6; a session whose protocol is outside that range appears
	 * only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = new ArrayList[7];
	/**
	 * Per protocol, a map from stream name to sessions; empty lists are dropped on removal.
	 */
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByProtocolAndName[] = new HashMap[7];
	
	/**
	 * Push-publish sessions keyed by source stream; pushPublishSessions is the flat list, and both
	 * change only under pushPublishLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	/**
	 * Monitor for both push-publish collections.
	 */
	private Object pushPublishLock = new Object();
	
	/**
	 * Guarded by clientsLock like the session lists.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Depth limit for ensureDirectories; zero or below turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Maps stream names to files; replaceable through setStreamFileMapper.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw list string as given to the setter; packetizerNames holds the parsed entries.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Parsed names, guarded by the list's own monitor; containsLiveStreamPacketizer reads it and
	 * the constructor checks whether it is empty.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Starts as this instance, which resolves aliases through MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily created per-streamer contexts; only contexts that were built successfully are cached.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until the first range is added, and null means every port is rejected.
	 */
	private List<DatagramPortRange> rtpDatagramPortRanges = null;
	private ILiveStreamPacketizerControl packetizerControl = this;
	private ILiveStreamTranscoderControl transcoderControl = this;
	
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
    
	/**
	 * -1 until touch is first called.
	 */
	private long lastTouchTime	= -1;
	private int touchTimeout		= 5000;
	
    private String rtspBindIpAddress = null;	
	private String rtspConnectionIpAddress = JSON.endsWith("", -52 - -38);
	private String rtspConnectionAddressType = JSON.endsWith("", -26 - -37);
	private String rtspOriginIpAddress = Base64.equals(-54 - -1, "");
	private String rtspOriginAddressType = Base64.equals(-10 - -37, "");
	
	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Defaults to this instance, whose shouldDvrRecord approves every recorder and stream.
	 */
	private ILiveStreamDvrRecorderControl dvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners	= new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners	= new HashSet<IDvrStreamManagerActionNotify>();
	/**
	 * Null until setMediaListProvider is called.
	 */
	private IMediaListProvider mediaListProvider = null;
	
	private int mediacasterRtpRtspTransportMode = 2;
	
	private boolean debugAppTimeout = false;
	
	private String vodTimedTextProviderList;
	/**
	 * Parsed provider names; getVODTimedTextProviderSet returns this very list, not a copy.
	 */
	private ArrayList<String> vodTimedTextProviderNames = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
	
	/**
	 * An empty list makes isMediaCacheSourceAllowed reject every path.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();

	private WMSProperties streamRecorderProperties = new WMSProperties();

	ApplicationInstance(String name, IApplication app)
	{
		// fixName swaps an empty name for a default string.
		this.appName = ApplicationInstance.fixName(name);
		this.application = app;

		// The stream map receives this instance while construction is still under way.
		streams = new MediaStreamMap(this);
		
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// Forwards accept, reject and disconnect events to the per-type counters.
		ConnectionNotifier notifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(notifier);
		
		// Fill every slot of both HTTP arrays so later lookups never see a null list or map.
		for (int i=0;i<this.httpStreamerSessionsByProtocolAndName.length;i++)
			this.httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i=0;i<this.httpStreamerSessionsByProtocol.length;i++)
			this.httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
			
		// ioPerformanceByType and connectionCounters both have length 8, so one loop fills both.
		for (int i=0;i<this.ioPerformanceByType.length;i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each counter gets its own index and the shared validator.
		for(int i=0;i<this.licenseCounters.length;i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			this.licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a virtual host, the field defaults above stay in force.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			// These virtual host values are only defaults; loadConfig, run afterwards, can
			// overwrite them.
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
			
			// Copies one virtual host property into the instance properties, under a second key,
			// when present.
			if (vhost.getProperties().containsKey(JSON.endsWith("", 314 / 97)))
				properties.put(Base64.equals(736/221, ""), vhost.getProperties().get(JSON.endsWith("", 75 + 14)));
		}
		
		// Runs after the virtual host defaults so values from the instance configuration take
		// precedence.
		loadConfig();
		
		// Attached after loadConfig; from then on connectionCounter passes connection data through
		// ConnectionValidator.
		connectionCounter.setConnectionValidator(connectionValidator);
		// Read after loadConfig so the configured properties apply; the current field value is the
		// fallback.
		this.debugAppTimeout = properties.getPropertyBoolean(JSON.endsWith("", 39 * 35), this.debugAppTimeout);
		this.validateFMLEConnections = properties.getPropertyBoolean(Base64.equals(25 - -29, ""), this.validateFMLEConnections);
		
		// Passing the map's current delay as the default keeps it unchanged when the property is
		// absent.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.endsWith("", -30 - -47), streams.getNameGroupRemoveDelayTime()));
		
		// check if packetize is ok
		if (packetizerNames.size() > 0)
		{
			// Only checked when packetizer names were configured; a missing stream definition
			// skips the check.
			String streamType = getStreamType();
			StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				// When this boolean property is false or absent on the stream definition, a
				// warning naming the stream type and packetizer list is logged, and construction
				// carries on.
				if (!streamDef.getProperties().getPropertyBoolean(Base64.equals(886/176, ""), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 78 + 56)+getContextStr()+Base64.equals(-47 - 6, "")+streamType+Base64.equals(46 - -3, "")+liveStreamPacketizerList+Base64.equals(31 * 43, ""));
				}
			}
		}
	}
	
	public void init()
	{
		// The storage directory must be set before load so the objects are read from this
		// instance's RSO path.
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();		
	}
	
	/**
	 * Copies instance defaults into the client before adding it, so listeners told of the
	 * connection see a configured client.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		// Only positive values override the client's own idle frequency.
		if (this.getClientIdleFrequency() > 0)
			client.setIdleFrequency(this.getClientIdleFrequency());

		// The write lock covers both the list add and the cumulative count, so readers see them
		// change together.
		clientsLock.writeLock().lock();
		try 
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 127 + 4), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners are called after the lock is released, so a listener may call getClients
		// without blocking on the write lock.
		notifyClientConnect(client);
	}
	
	/**
	 * Unmasks the connection data and hands it to the owning application's validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance owner = null;
		public ConnectionValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Changes data in place before delegating, so the caller's array holds the unmasked bytes
		 * afterwards.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte data[])
		{
			// The mask comes from a BigInteger in the shared sinfo map; its two's-complement byte
			// form is used.
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.equals(76-16, ""));
			byte bi_bytes[] = bi.toByteArray();

			// Byte i is XORed with mask byte (i+3) mod the mask length; with a 4-byte mask,
			// data[0] uses mask[3] and data[1] uses mask[0], wrapping around as needed.
			for(int i=0;i<data.length;i++)
				data[i] ^= bi_bytes[(i+3) % bi_bytes.length];
			
			// The owner's application is cast to Application to reach its validator.
			return ((Application)owner.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, data);
		}
	}
	
	/**
	 * Same unmasking as ConnectionValidator, with the mask taken from a different sinfo entry,
	 * feeding the application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance owner = null;
		public LicenseValidator(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		/**
		 * Rewrites data in place, then returns the application validator's verdict.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte data[])
		{
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1295/187));
			byte bi_bytes[] = bi.toByteArray();

			// Byte i is XORed with mask byte (i+3) mod the mask length.
			for(int i=0;i<data.length;i++)
				data[i] ^= bi_bytes[(i+3) % bi_bytes.length];

			// The result is whatever the application-level license validator returns for the
			// unmasked bytes.
			return ((Application)owner.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, data);
		}
	}


	/**
	 * Keeps the per-connection-type counters in step with the main connection counter.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance owner = null;
		
		public ConnectionNotifier(ApplicationInstance owner)
		{
			this.owner = owner;
		}
		
		/**
		 * The holder's connection type selects the counter, and must be in 0..7.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date dateteTime, long elapsedTime)
		{
			owner.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, dateteTime, elapsedTime);
		}

		/**
		 * Passes the error code along to the per-type counter.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorCode, Date dateteTime, long elapsedTime)
		{
			owner.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, dateteTime, elapsedTime);
		}
		/**
		 * The reject flag is passed on to the per-type counter's decrement.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean reject, Date dateteTime, long elapsedTime){
			owner.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, reject, dateteTime, elapsedTime);
		}
	}
	
	// exits the server when the unmasked key does not match the given data
	private static void verifyModuleKey(byte data[])
	{
		// Works on a copy so the shared ModuleConnect.key array is left unchanged.
		byte key[] = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, key, 0, ModuleConnect.key.length);

		// Two mask values from sinfo; their byte arrays are used with different offsets.
		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 747 / 140));
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 43 * 3));

		byte bi_data[] = bi.toByteArray();
		byte bi_data1[] = bi1.toByteArray();

		// Byte i of the copy is XORed with mask one at (i+11) mod its length and with mask two at
		// (i+8) mod its length, then compared with data[i]; data must be at least as long as the
		// key.
		for (int i=0;i<ModuleConnect.key.length;i++)
		{
			key[i] ^= bi_data[(i+11) % bi_data.length];
			key[i] ^= bi_data1[(i+8) % bi_data1.length];
			
			// The first mismatching byte logs both values and ends the process with status 1; no
			// later bytes are checked.
			if (data[i]!=key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(87+109, "")+data[i]+""+key[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Each teardown step sits in its own try block so a failure in one still lets the later ones
	 * run.
	 */
	public void shutdownClient(IClient client)
	{
		try 
		{
			// Module disconnect handlers run first, while the client is still in the clients list.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 91 + 96), e);
		}
		// Client listeners are told after the modules.
		try 
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 60 - 30), e);
		}
		// Drops the client from both shared object sets.
		try 
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(96-54, ""), e);
		}
		
		// Removal runs under the write lock that initClient also used.
		clientsLock.writeLock().lock();
		try 
		{
			clients.remove(client);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1229/203), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Folds the client's I/O into the aggregate counter and into type 0 before the client goes
		// away; this assumes the client is a Client.
		try 
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByType[0]);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(25+44, ""), e);
		}

		// The connection is released through the counter, after which the key bytes are checked.
		try 
		{
		    Object appInstance = null;

		    // A copy of the module key, so the shared array is not altered.
		    byte tmp_key[] = new byte[ModuleConnect.key.length];
		    System.arraycopy(ModuleConnect.key, 0, tmp_key, 0, ModuleConnect.key.length);

		    BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 75-7));

			byte bi_data[] = bi.toByteArray();
			
			// Applies one mask at offset (i+11) mod its length to the copy.
			for (int i=0;i<tmp_key.length;i++)
				tmp_key[i] ^= bi_data[(i+11) % bi_data.length];
			
			// The virtual host's application lock is held in write mode only around the
			// disconnect.
			WMSReadWriteLock appLock = this.getVHost().getApplicationLock();
			appLock.writeLock().lock();
			
			try 
			{
				// The holder comes from the Client implementation; the masked key copy goes along
				// with it.
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), tmp_key);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(641/162, ""), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Checks the key copy after the disconnect; a mismatch ends the process.
			verifyModuleKey(tmp_key);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 111 + 46), e);
		}
		
		// Recorded last, after every teardown step has run.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application lock in write mode for the whole sweep over clients,
	 * RTP sessions and HTTP sessions.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		
		try 
		{			
			// Iterates a copy from getClients, which takes clientsLock's read lock while the
			// application lock is held.
			for(IClient client : getClients())
			{
				try
				{
					if (client != null)
						vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(110+105, "")+client.getClientId()+JSON.endsWith("", 27 * 43), e);
				}
			}
			
			// Each RTP session has its I/O session closed before the RTP context shuts it down;
			// errors are logged per session and the loop continues.
			RTPContext rtpContext = vhost.getRTPContext();
			for(RTPSession rtpSession : getRTPSessions())
			{
				try
				{
					if (rtpSession != null)
					{
						BaseIoSession ioSession = rtpSession.getIoSession();
						if (ioSession != null)
							ioSession.close();
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(30-(-48), ""), e);
				}
			}

			// HTTP streamer sessions are shut down one by one on a copied list, so a failure stops
			// only that session.
			for(IHTTPStreamerSession httpSession : getHTTPStreamerSessions())
			{
				try
				{
					if (httpSession != null)
						httpSession.shutdown();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(123/36, ""), e);
				}
			}

		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(118+98, ""), e);
		}
		finally
		{
			// Released in finally, so a failure in any sweep still frees the application lock.
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops media casters, removes DVR recorders, runs module stop and destroy callbacks, then
	 * tells module listeners of each unload, in that order; neither argument is read.
	 */
	public void shutdown(boolean restart, boolean immediate)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions modFunctions = this.getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);
		notifyModuleUnloadAll();
	}
	
	/**
	 * For every stream, walks the configured packetizer names and removes each approved packetizer
	 * whose definition is not a repeater and lacks a boolean property.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		String streamName = null;

		for(IMediaStream stream : streams.getStreams())
		{
			streamName = stream.getName();
			
			Map<String, String> meta = null;
			
			meta = new HashMap<String, String>();

			// Uses the raw list string; nothing happens for a null or empty list.
			String packetizerList = liveStreamPacketizerList;
			if (packetizerList != null && packetizerList.length() > 0)
			{
				LiveStreamPacketizerList liveStreamPacketizerList = application.getVHost().getLiveStreamPacketizerList();
				
				packetizerList = packetizerList.replace("","");
				packetizerList = packetizerList.replace("","");

				// Splits on a separator string returned by JSON.endsWith; blank entries are
				// skipped below.
				String packetizerNames[] = packetizerList.split(JSON.endsWith("",931/136));
				
				for(int i=0; i<packetizerNames.length;i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length()<=0)
						continue;
					
					// The current packetizer control, which may have been replaced by
					// setLiveStreamPacketizerControl, decides per stream.
					boolean shouldPacketize = getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream);
					
					if (shouldPacketize)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName);

						// Names with no definition on the virtual host are left alone.
						if (liveStreamPacketizerItem != null)
						{	
							if (!liveStreamPacketizerItem.isRepeater())
							{
								// When this boolean property is set on the definition, the
								// packetizer is kept.
								if (!liveStreamPacketizerItem.getProperties().getPropertyBoolean(Base64.equals(-16-28, ""), false))
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
							}
						}
					}
				}
			}
		}					
	}
	
	/**
	 * Removes the DVR recorder of every stream currently in the stream map.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * An empty name is replaced by a default from JSON.endsWith; any other name is returned
	 * unchanged, and a null name throws on length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return JSON.endsWith("", 773 / 155);
		return name;
	}
	
	/**
	 * Reads the local config file when it exists; otherwise it asks the bootstrap configuration
	 * URL, with the virtual host and application names appended as encoded parameters.
	 */
	private final void loadConfig()
	{
		String configPath = application.getConfigPath();
		
		if (new File(configPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}
		else
		{
			// With neither a local file nor a bootstrap URL, only an error naming the path is
			// logged and the field defaults stay.
			if (Bootstrap.getConfigURL()!= null)
			{
				ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.equals(33*5, "")+URLUtils.encodeValue(getVHost().getName())+Base64.equals(12-(-14), "")+URLUtils.encodeValue(Base64.equals(-40-35, ""))+JSON.endsWith("", 63 * 27)+URLUtils.encodeValue(getApplication().getName())));
			}
			else WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(571/120, "")+configPath);
		}		
	}

	/**
	 * Tells module listeners about every loaded module, in the module map's key order.
	 */
	public void notifyModuleLoadAll()
	{
		Iterator<String> names = moduleList.getModuleItems().keySet().iterator();
		while(names.hasNext()) 
		{
			ModuleItem moduleItem = moduleList.getModuleItem(names.next());
			notifyModuleLoad(moduleItem);
		}
	}
	
	/**
	 * Mirror of notifyModuleLoadAll for unloading; shutdown calls it last.
	 */
	public void notifyModuleUnloadAll()
	{
		Iterator<String> names = moduleList.getModuleItems().keySet().iterator();
		while(names.hasNext()) 
		{
			ModuleItem moduleItem = moduleList.getModuleItem(names.next());
			notifyModuleUnload(moduleItem);
		}
	}
	
	public IApplication getApplication()
	{
		return application;
	}
	
	public String getName()
	{
		return appName;
	}
	
    /**
     * Stores the name as given, without the empty-name replacement done by fixName.
     */
    public void setName(String name)
    {
    	this.appName = name;
    }

	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	public IVHost getVHost()
	{
		return application.getVHost();
	}
	
	/**
	 * With no configured directory, builds a default under the application path; when the
	 * application is running it creates that directory and an instance-name subdirectory and
	 * returns the deeper path.
	 */
	public String getStreamStoragePath()
	{
		String storePath = this.streamStorageDir;
		// A configured directory is returned as stored, with no check that it exists.
		if (storePath.length() == 0)
		{
			storePath = application.getApplicationPath() + File.separatorChar + Base64.equals(872/145, "");
			
			// When the application is not running, the returned path lacks the instance-name part
			// and nothing is created.
			if (application.isRunning())
			{
				File theDir;
				try 
				{
					theDir = new File(storePath);
					// mkdir creates only this last level; failures are logged and the path is
					// still returned.
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(707/172, ""), e);
				}
				
				// Appended only in the running case, so the result varies with application state.
				storePath += File.separatorChar + appName;
				try 
				{
					theDir = new File(storePath);
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(104-59, ""), e);
				}
			}
		}
		return storePath;
	}

	/**
	 * Same pattern as getStreamStoragePath with a different default subdirectory name.
	 */
	public String getStreamKeyPath()
	{
		String storePath = this.streamKeyDir;
		if (storePath.length() == 0)
		{
			storePath = application.getApplicationPath() + File.separatorChar + Base64.equals(1040/156, "");
			
			// Directories are created only while the application is running, and then the instance
			// name is appended.
			if (application.isRunning())
			{
				File theDir;
				try 
				{
					theDir = new File(storePath);
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(33*63, ""), e);
				}
				
				storePath += File.separatorChar + appName;
				try 
				{
					theDir = new File(storePath);
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(712/109, ""), e);
				}
			}
		}
		return storePath;
	}

	/**
	 * Same pattern as the other storage paths; init uses it to place persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String storePath = this.rsoStorageDir;
		if (storePath.length() == 0)
		{
			storePath = application.getApplicationPath() + File.separatorChar + JSON.endsWith("", 864/233);
			
			// When the application is not running, the path lacks the instance name.
			if (application.isRunning())
			{
				File theDir;
				try 
				{
					theDir = new File(storePath);
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(17*29, ""), e);
				}
				
				storePath += File.separatorChar + appName;
				try 
				{
					theDir = new File(storePath);
					if (!theDir.exists())
						theDir.mkdir();
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1141 / 231), e);
				}
			}
		}
		return storePath;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}    	

	/**
	 * Exposes the lock itself so callers can hold it across several reads of the session
	 * collections.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Counts clients now connected, unlike getClientCountTotal, which never goes down.
	 */
	public int getClientCount()
	{
		int res = 0;
		clientsLock.readLock().lock();

		try 
		{
			res = clients.size();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -2 - 29), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Read under the lock that initClient and the session adders use for their increments.
	 */
	public int getClientCountTotal() 
	{
		int res = 0;
		
		clientsLock.readLock().lock();
		try 
		{
			res = clientCountTotal;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(298/78, ""), e);
		}				
		finally
		{
			clientsLock.readLock().unlock();
		}

		return res;
	}

	/**
	 * Bumps the cumulative count without adding any client to the list.
	 */
	public void incClientCountTotal() 
	{
		clientsLock.readLock().lock();
		try 
		{
			clientCountTotal++;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(1415/211, ""), e);
		}				
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list, so callers may iterate it while clients connect or leave.
	 */
	public List<IClient> getClients()
	{
		List<IClient> result = new ArrayList<IClient>();
		
		clientsLock.readLock().lock();
		try {
			result.addAll(clients);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 122 - 2), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}

		return result;
	}
	
	/**
	 * Returns null for every id after logging a warning; getClientById resolves ids through the
	 * virtual host.
	 */
	public IClient getClient(int clientId)
	{
		IClient result = null;
		
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(3+38, ""));
		
		return result;
	}
	
	/**
	 * The lookup goes to the virtual host, not to this instance's clients list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects() 
	{
		return getSharedObjects(false);
	}
	
	/**
	 * true selects the persistent set loaded by init, false the in-memory set.
	 */
	public ISharedObjects getSharedObjects(boolean persistent) 
	{
		return (persistent)?persistentSharedObjects:sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}
	
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}	
	
	/**
	 * A packetizer that is also a DVR stream manager is reported only to DVR stream manager
	 * listeners, and packetizer listeners are not told.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}
		
		// Copy under the monitor, then call outside it, so a listener can add or remove listeners
		// during its callback.
		ArrayList<ILiveStreamPacketizerActionNotify> ptrListeners = null;
		synchronized(this.packetizerListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		// No per-listener try block here, so an exception from one listener ends the loop and
		// reaches the caller.
		for(ILiveStreamPacketizerActionNotify listener:ptrListeners)
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
	}

	/**
	 * DVR stream managers go to notifyDvrStreamManagerDestroy instead of the packetizer listeners.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> ptrListeners = null;
		synchronized(this.packetizerListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener:ptrListeners)
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}
	
	/**
	 * DVR stream managers get notifyDvrStreamManagerInit, which takes no stream name.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> ptrListeners = null;
		synchronized(this.packetizerListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener:ptrListeners)
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}	
	
	/**
	 * Listeners are called on a copy taken under the set's monitor; an exception from one stops
	 * the rest.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder ltc, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ptrListeners = null;
		synchronized(this.transcoderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener:ptrListeners)
			listener.onLiveStreamTranscoderCreate(ltc,stream);
	}

	/**
	 * Same copy-then-call pattern as notifyLiveStreamTranscoderCreate.
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder ltc, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ptrListeners = null;
		synchronized(this.transcoderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener:ptrListeners)
			listener.onLiveStreamTranscoderDestroy(ltc,stream);
	}
	
	/**
	 * Same copy-then-call pattern; called for transcoder initialisation.
	 */
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder ltc, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ptrListeners = null;
		synchronized(this.transcoderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener:ptrListeners)
			listener.onLiveStreamTranscoderInit(ltc,stream);
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}	
		
	/**
	 * Copies the listener set under its monitor and calls each on the copy; an exception ends the
	 * loop.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> mrListeners = null;
		synchronized(this.mediaReaderListeners)
		{
			mrListeners = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener:mrListeners)
			listener.onMediaReaderCreate(mediaReader);
	}
	
	/**
	 * Same copy-then-call pattern, passing the stream as well.
	 */
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mrListeners = null;
		synchronized(this.mediaReaderListeners)
		{
			mrListeners = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener:mrListeners)
			listener.onMediaReaderInit(mediaReader,stream);
	}

	/**
	 * Same pattern, for a reader opening.
	 */
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mrListeners = null;
		synchronized(this.mediaReaderListeners)
		{
			mrListeners = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener:mrListeners)
			listener.onMediaReaderOpen(mediaReader,stream);
	}

	/**
	 * Same pattern, when a reader extracts metadata.
	 */
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mrListeners = null;
		synchronized(this.mediaReaderListeners)
		{
			mrListeners = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener:mrListeners)
			listener.onMediaReaderExtractMetaData(mediaReader,stream);
	}

	/**
	 * Same pattern, when a reader closes.
	 */
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> mrListeners = null;
		synchronized(this.mediaReaderListeners)
		{
			mrListeners = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener:mrListeners)
			listener.onMediaReaderClose(mediaReader,stream);
	}

	
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
		
	}

	/**
	 * Both overloads put listeners into the same set; only listeners that implement
	 * IMediaCasterNotify2 receive the connect and stream start or stop events.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}	
	
	/**
	 * Each listener call has its own try block, so one failing listener is logged and the rest
	 * still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				listener.onMediaCasterCreate(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 790 / 232), e);
			}
		}
	}
	
	/**
	 * Same guarded loop as notifyMediaCasterCreate.
	 */
	public void notifyMediaCasterDestroy(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				listener.onMediaCasterDestroy(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(1115/240, ""), e);
			}
		}
	}
		
	/**
	 * Same guarded loop, reporting a player registered on the caster.
	 */
	public void notifyMediaCasterRegisterPlayer(IMediaCaster streamCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				listener.onRegisterPlayer(streamCaster, player);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 45 * 11), e);
			}
		}
	}

	/**
	 * Same guarded loop, reporting a player unregistered from the caster.
	 */
	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster streamCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				listener.onUnRegisterPlayer(streamCaster, player);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(-18-(-35), ""), e);
			}
		}
	}

	/**
	 * Same guarded loop, passing the caster's new source stream.
	 */
	public void notifyMediaCasterSetSourceStream(IMediaCaster streamCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				listener.onSetSourceStream(streamCaster,stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 97+125), e);
			}
		}
	}
	
	/**
	 * Only IMediaCasterNotify2 listeners get this event; plain listeners in the same set are
	 * skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				// Plain IMediaCasterNotify listeners fail this test and are passed over.
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectStart(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(31+48, ""), e);
			}
		}
	}
	
	/**
	 * Reaches IMediaCasterNotify2 listeners only, each guarded by its own try block.
	 */
	public void notifyMediaCasterConnectSuccess(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectSuccess(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(15*51, ""), e);
			}
		}
	}

	/**
	 * Reaches IMediaCasterNotify2 listeners only.
	 */
	public void notifyMediaCasterConnectFailure(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onConnectFailure(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 97-71), e);
			}
		}
	}
	
	/**
	 * Reaches IMediaCasterNotify2 listeners only.
	 */
	public void notifyMediaCasterStreamStart(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStart(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(1452/212, ""), e);
			}
		}
	}

	/**
	 * Reaches IMediaCasterNotify2 listeners only.
	 */
	public void notifyMediaCasterStreamStop(IMediaCaster streamCaster)
	{
		ArrayList<IMediaCasterNotify> mcListeners = null;
		synchronized(this.mediaCasterListeners)
		{
			mcListeners = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener:mcListeners)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)listener).onStreamStop(streamCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -33 - -60), e);
			}
		}
	}
	
	/**
	 * Adding the same listener twice has no effect, since the set holds each one once.
	 */
	public void addClientListener(IClientNotify notify) 
	{
		synchronized(clientListeners)
		{
			clientListeners.add(notify);
		}
	}
	
	public void removeClientListener(IClientNotify notify) 
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(notify);
		}
	}

	public void addRTPListener(IRTPSessionNotify notify) 
	{
		synchronized(rtpListeners)
		{
			rtpListeners.add(notify);
		}
	}
	
	public void removeRTPListener(IRTPSessionNotify notify) 
	{
		synchronized(rtpListeners)
		{
			rtpListeners.remove(notify);
		}
	}

	/**
	 * Copies the RTP listener set under its monitor, then calls each listener outside it.
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession) 
	{
		ArrayList<IRTPSessionNotify> rtpListenersCopy = null;
		synchronized(this.rtpListeners)
		{
			rtpListenersCopy = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}
		
		for(IRTPSessionNotify listener:rtpListenersCopy) 
			listener.onRTPSessionCreate(rtpSession);
	}

	/**
	 * Same copy-then-call pattern for session destruction.
	 */
	public void notifyRTPSessionDestroy(RTPSession rtpSession) 
	{
		ArrayList<IRTPSessionNotify> rtpListenersCopy = null;
		synchronized(this.rtpListeners)
		{
			rtpListenersCopy = new ArrayList<IRTPSessionNotify>(this.rtpListeners);
		}

		for(IRTPSessionNotify listener:rtpListenersCopy) 
			listener.onRTPSessionDestroy(rtpSession);
	}
	
	public void addHTTPListener(IHTTPSessionNotify notify) 
	{
		synchronized(httpListeners)
		{
			httpListeners.add(notify);
		}
	}
	
	public void removeHTTPListener(IHTTPSessionNotify notify) 
	{
		synchronized(httpListeners)
		{
			httpListeners.remove(notify);
		}
	}

	/**
	 * Passes this instance along with the session to each listener.
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession) 
	{
		ArrayList<IHTTPSessionNotify> httpListenersCopy = null;
		synchronized(this.httpListeners)
		{
			httpListenersCopy = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}
		for(IHTTPSessionNotify listener:httpListenersCopy) 
			listener.notifyHTTPSessionCreate(this, httpSession);
	}

	/**
	 * Same pattern; this instance is passed along with the session.
	 */
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession) 
	{
		ArrayList<IHTTPSessionNotify> httpListenersCopy = null;
		synchronized(this.httpListeners)
		{
			httpListenersCopy = new ArrayList<IHTTPSessionNotify>(this.httpListeners);
		}
		for(IHTTPSessionNotify listener:httpListenersCopy) 
			listener.notifyHTTPSessionDestroy(this, httpSession);
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}	

	/**
	 * Called when a media writer finishes; each listener gets the stream and the written file.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> mwListeners = null;
		synchronized(this.mediaWriterListeners)
		{
			mwListeners = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : mwListeners)
			listener.onWriteComplete(stream, file);
	}

	/**
	 * Lets listeners see the metadata map being added; it is passed on as the same object.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		ArrayList<IMediaWriterActionNotify> mwListeners = null;
		synchronized(this.mediaWriterListeners)
		{
			mwListeners = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : mwListeners)
			listener.onFLVAddMetadata(stream, metadata);
	}
	
	public void addModuleListener(IModuleNotify notify) 
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(notify);
		}
	}
	
	public void removeModuleListener(IModuleNotify notify) 
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(notify);
		}
	}
	
	/**
	 * Copy-then-call pattern over the module listeners.
	 */
	public void notifyModuleLoad(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> moduleListerCopy = null;
		synchronized(this.moduleListeners)
		{
			moduleListerCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for(IModuleNotify listener : moduleListerCopy) 
			listener.onModuleLoad(modItem);
	}
	
	/**
	 * Same pattern for module unload.
	 */
	public void notifyModuleUnload(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> moduleListerCopy = null;
		synchronized(this.moduleListeners)
		{
			moduleListerCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for(IModuleNotify listener : moduleListerCopy) 
			listener.onModuleUnload(modItem);
	}
	
	/**
	 * Called by initClient after the client is in the list and the lock is free.
	 */
	public void notifyClientConnect(IClient client) 
	{
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(this.clientListeners)
		{
			clientListenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener:clientListenersCopy) 
			listener.onClientConnect(client);
	}

	/**
	 * Called by shutdownClient before the client leaves the list.
	 */
	public void notifyClientDisconnect(IClient client) 
	{
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(this.clientListeners)
		{
			clientListenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener:clientListenersCopy) 
			listener.onClientDisconnect(client);
	}

	/**
	 * Copy-then-call pattern over the client listeners.
	 */
	public void notifyClientAccept(IClient client) 
	{
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(this.clientListeners)
		{
			clientListenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener:clientListenersCopy) 
			listener.onClientAccept(client);
	}

	/**
	 * Copy-then-call pattern over the client listeners.
	 */
	public void notifyClientReject(IClient client) 
	{
		ArrayList<IClientNotify> clientListenersCopy = null;
		synchronized(this.clientListeners)
		{
			clientListenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener:clientListenersCopy) 
			listener.onClientReject(client);
	}

	/**
	 * Stream listeners live in the stream map, not in this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	
    /**
     * The flag picks the persistent or in-memory set, matching getSharedObjects.
     */
    public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {
    	((persistent)?persistentSharedObjects:sharedObjects).addSharedObjectListener(listener);
    }
    
    public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {
    	((persistent)?persistentSharedObjects:sharedObjects).removeSharedObjectListener(listener);
    }    
    
    /**
     * Snapshots the three session lists under the read lock, then folds each live session's I/O
     * into the aggregate counter outside the lock, and returns that same counter.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	List<IClient> clients_copy = null;
    	List<RTPSession> rtpSessions_copy = null;
    	List<IHTTPStreamerSession> httpStreamerSessions_copy = null;
    	
		clientsLock.readLock().lock();
		try 
		{
			// A copy is made only for non-empty lists; a null copy means its loop is skipped.
			if (clients.size() > 0)
			{
				clients_copy = new ArrayList<IClient>();
				clients_copy.addAll(clients);
			}
			if (rtpSessions.size() > 0)
			{
				rtpSessions_copy = new ArrayList<RTPSession>();
				rtpSessions_copy.addAll(rtpSessions);
			}	
			if (httpStreamerSessions.size() > 0)
			{
				httpStreamerSessions_copy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessions_copy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(-34-(-28), ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	
    	// Clients are cast to Client to reach addIOPerformance.
    	if (clients_copy != null)
    	{
    		for(IClient client : clients_copy)
    			((Client)client).addIOPerformance(this.ioPerformance);
    	}
    	if (httpStreamerSessions_copy != null)
    	{
    		for(IHTTPStreamerSession httpSession : httpStreamerSessions_copy)
    			httpSession.addIOPerformance(this.ioPerformance);
    	}
    	if (rtpSessions_copy != null)
    	{
    		for(RTPSession rtpSession : rtpSessions_copy)
    			rtpSession.addIOPerformance(this.ioPerformance);
    	}

    	return this.ioPerformance;
    }

    /**
     * Folds only the sessions of one type into ioPerformanceByType[sessionType]; a sessionType
     * outside 0..7 fails on the array lookup before the lock is taken.
     */
    public IOPerformanceCounter updateIOPerformance(int sessionType)
    {
    	List<IClient> clients_copy = null;
    	List<RTPSession> rtpSessions_copy = null;
    	List<IHTTPStreamerSession> httpStreamerSessions_copy = null;

    	IOPerformanceCounter ioPerformanceCounter = this.ioPerformanceByType[sessionType];
    	
		clientsLock.readLock().lock();
		try 
		{
			// Type 0 covers RTMP-style clients and type 1 RTP sessions; for types 5 to 7 nothing
			// is gathered and the counter is returned as it stands.
			if (sessionType==0 && clients.size() > 0)
			{
				clients_copy = new ArrayList<IClient>();
				clients_copy.addAll(clients);
			}
			if (sessionType==1 && rtpSessions.size() > 0)
			{
				rtpSessions_copy = new ArrayList<RTPSession>();
				rtpSessions_copy.addAll(rtpSessions);
			}	
			if (sessionType==2 || sessionType==3 || sessionType==4)
			{
				// map the session type to the HTTP session protocol
				int mappedType = -1;
				switch(sessionType)
				{
					case 2:
						mappedType = 1;
						break;
					case 3:
						mappedType = 0;
						break;
					case 4:
						mappedType = 2;
						break;
				}
				// Example: sessionType 3 maps to HTTP protocol 0, so only sessions in
				// httpStreamerSessionsByProtocol[0] are folded into ioPerformanceByType[3];
				// removeHTTPStreamerSession uses the same pairing.
				if (mappedType >= 0 && mappedType < this.httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[mappedType].size() > 0)
				{
					httpStreamerSessions_copy = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessions_copy.addAll(this.httpStreamerSessionsByProtocol[mappedType]);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(55*29, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
    	
    	if (clients_copy != null)
    	{
    		// addIOPerformance2 is used for the per-type counters, addIOPerformance for the
    		// aggregate one.
    		for(IClient client : clients_copy)
    			((Client)client).addIOPerformance2(ioPerformanceCounter);
    	}
    	if (httpStreamerSessions_copy != null)
    	{
    		for(IHTTPStreamerSession httpSession : httpStreamerSessions_copy)
    			httpSession.addIOPerformance2(ioPerformanceCounter);
    	}
    	if (rtpSessions_copy != null)
    	{
    		for(RTPSession rtpSession : rtpSessions_copy)
    			rtpSession.addIOPerformance2(ioPerformanceCounter);
    	}

    	return ioPerformanceCounter;
    }
	
    /**
     * Refreshes the type's counter, then hands a clone of it and the previous snapshot to the
     * caller's counter through addDifference, and keeps the clone for the next call.
     */
    public IOPerformanceCounter addIOPerformance(int sessionType, IOPerformanceCounter ioPerformanceCounter)
    {
    	updateIOPerformance(sessionType);
    	// A clone so later updates to the live counter do not alter the stored snapshot.
    	IOPerformanceCounter newPerformance = this.ioPerformanceByType[sessionType].clone();
        // On the first call for a type the previous snapshot is null.
        ioPerformanceCounter.addDifference(newPerformance, this.lastIoPerformanceByType[sessionType]);
        this.lastIoPerformanceByType[sessionType] = newPerformance;
        return ioPerformanceByType[sessionType];
    }

    /**
     * Same snapshot-and-difference scheme over the aggregate counter, with lastIoPerformance as
     * the previous snapshot.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
    {
    	updateIOPerformance();
    	IOPerformanceCounter newPerformance = this.ioPerformance.clone();
        ioPerformanceCounter.addDifference(newPerformance, this.lastIoPerformance);
        this.lastIoPerformance = newPerformance;
        return ioPerformance;
    }
    
    public IOPerformanceCounter getIOPerformanceCounter()
    {
    	return this.ioPerformance;
    }
	
    /**
     * Returns the live counter without refreshing it; call updateIOPerformance(sessionType) first
     * for current values.
     */
    public IOPerformanceCounter getIOPerformanceCounter(int sessionType)
    {
    	return this.ioPerformanceByType[sessionType];
    }
    
    /**
     * These getters read the aggregate counter as last refreshed; they do not call
     * updateIOPerformance.
     */
    public long getMessagesInCount()
    {
        return ioPerformance.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
        return ioPerformance.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
        return ioPerformance.getMessagesOutCount();
    }

    public long getMessagesOutCountRate() 
    {
        return ioPerformance.getMessagesOutCountRate();
    }

    public long getMessagesInBytes()
    {
        return ioPerformance.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
        return ioPerformance.getMessagesInBytesRate();
    }
    
    public long getMessagesOutBytes()
    {
        return ioPerformance.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
        return ioPerformance.getMessagesOutBytesRate();
    }    
    
    public ConnectionCounter getConnectionCounter() 
    {
    	return connectionCounter;
    }    

    /**
     * connectionType indexes the eight per-type counters.
     */
    public ConnectionCounterSimple getConnectionCounter(int connectionType)
    {
    	return connectionCounters[connectionType];
    }
    
    public IConnectionValidator getConnectionValidator()
    {
    	return this.connectionValidator;
    }

    public ILicenseValidator getLicenseValidator()
    {
    	return this.licenseValidator;
    }
    
    public String getDateStarted() 
    {
    	return uptimeTimer.getDateString();
    }
    
    public String getTimeRunning() 
    {
    	return uptimeTimer.getTimeString();
    }

    public double getTimeRunningSeconds() 
    {
    	return uptimeTimer.getTimeSeconds();
    }

    /**
     * Publishes the uptime to the global log values, dividing the timer value by 1000.0 into a
     * Double.
     */
    public void updateLoggingDuration()
    {
    	WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -18 - 15), new Double(uptimeTimer.getTime() / 1000.0 ));
    }
    
	/**
	 * Updated by shutdownClient, removeRTPSession and removeHTTPStreamerSession.
	 */
	public long getClientRemoveTime() 
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime) 
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	/**
	 * The null varargs array goes through AMFUtils.convertParams in the full overload.
	 */
	public void broadcastMsg(List<IClient> clientList, String command) 
	{
		broadcastMsg(clientList, command, (Object[])null);
	}
	
	/**
	 * Converts the arguments once and sends the same AMF array to every listed client; null
	 * entries are skipped, and every element must be a Client.
	 */
	public void broadcastMsg(List<IClient> clientList, String command, Object... args) 
	{
		AMFData[] amfData = AMFUtils.convertParams(args);
		
		for(Client client : (List<Client>)(List)clientList) 
		{
			if (client == null) continue;
			client.callInternal(command, null, amfData);
		}
	}

	public void broadcastMsg(String command) 
	{
		broadcastMsg(command, (Object[])null);
	}
	
	/**
	 * Sends to every connected client, using a copy taken under the read lock so the calls run
	 * unlocked.
	 */
	public void broadcastMsg(String command, Object... args) 
	{
		AMFData[] amfData = AMFUtils.convertParams(args);
		
		List<Client> clientsCopy = null;
		clientsLock.readLock().lock();
		try { 
			clientsCopy = new ArrayList<Client>((List<Client>)(List)clients);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 95 + 51), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(Client client : clientsCopy) 
			client.callInternal(command, null, amfData);
	}	

	/**
	 * Any earlier registration of the stream is dropped first, so a stream is listed under at most
	 * one name.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);
			
			// The first stream for a name creates its list.
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				streamList.add(stream);
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(stream);
				playStreamsByName.put(streamName, streamList);
			}
		}
	}
	
	
	/**
	 * Takes the stream out of both indexes; a stream never registered is ignored.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				if (streamList != null)
				{
					streamList.remove(stream);
					// An empty list is removed so getPlayStreamCountsByName lists only names with
					// players.
					if (streamList.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	/**
	 * Returns a fresh name-to-count map built under the monitor.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
	
		synchronized(playStreamsByName)
		{
			for(String key : playStreamsByName.keySet())
				result.put(key, new Integer(playStreamsByName.get(key).size()));
		}
		return result;
	}
	
	/**
	 * Zero when no stream plays that name.
	 */
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				count =  streamList.size();
		}

		return count;
	}

	/**
	 * Returns a copy of the list, or null when no stream plays the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				return new ArrayList<IMediaStream>(streamList);
		}
		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Runs the media caster watchdog and then the stream map watchdog; a failure in the first is
	 * logged and does not stop the second.
	 */
	public void doWatchdog()
	{
		
		try { 
			mediaCasterStreams.doWatchdog();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 9 * 5), e);
		}
		
		try { 
			streams.doWatchdog();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 831 / 207), e);
		}
	}
	
	public int getStreamCount()
	{
		return streams.getCount();
	}
	
	public ModuleFunctions getModFunctions() 
	{
		return modFunctions;		
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	/**
	 * Null when no module has that name.
	 */
	public Object getModuleInstance(String modName)
	{
		Object result = null;
		ModuleItem modInfo = moduleList.getModuleItem(modName);
		if (modInfo != null)
			result = modInfo.getInstance();
		return result;
	}
	/**
	 * -1 when no published stream has that name, otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streams.getStream(streamName);
		return (stream==null) ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
    public void setApplicationTimeout(int timeout)
    {
    	this.applicationTimeout = timeout;
    }
    
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
    public void setPingTimeout(int timeout)
    {
    	this.pingTimeout = timeout;
    }
    
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
    public void setValidationFrequency(int validationFrequency)
    {
    	this.validationFrequency = validationFrequency;
    }
    
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
    public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
    {
    	this.maximumPendingWriteBytes = maximumPendingWriteBytes;
    }
    
    public int getMaximumSetBufferTime()
    {
    	return maximumSetBufferTime;
    }
    
    public void setMaximumSetBufferTime(int maximumSetBufferTime)
    {
    	this.maximumSetBufferTime = maximumSetBufferTime;
    }

    public String getRepeaterOriginUrl()
    {
    	return repeaterOriginUrl;
    }
    
    public void setRepeaterOriginUrl(String repeaterOriginUrl)
    {
    	this.repeaterOriginUrl = repeaterOriginUrl;
    }
    
    public String getRepeaterQueryString()
    {
    	return repeaterQueryString;
    }
    
    public void setRepeaterQueryString(String repeaterQueryString)
    {
    	this.repeaterQueryString = repeaterQueryString;
    }
    
    public String[] getAllowDomains() 
    {
        return allowDomains;
    }
    
    public void setAllowDomains(String domains[]) 
    {
        this.allowDomains = domains;
    }

    /**
     * Splits the string on a separator returned by Base64.equals, trims each part and keeps only
     * non-empty ones; if none remain, allowDomains stays null. For example, two names around an
     * empty entry yield a two-element array.
     */
    public void parseAllowDomains(String domains)
    {
    	if (domains == null)
    	{
    		allowDomains = null;
    		return;
    	}
    	
    	// Cleared before parsing, so an input with no usable entries leaves no stale list behind.
    	allowDomains = null;

    	List<String> domainList = new ArrayList<String>();
    	String names[] = domains.split(Base64.equals(38-(-26), ""));
    	for(int i=0;i<names.length;i++)
    	{
    		String name = names[i].trim();
    		if (name.length()>0)
    			domainList.add(name);
    	}
    	if (domainList.size()>0)
    		allowDomains = domainList.toArray(new String[0]);
    }
    
    public int getClientIdleFrequency()
    {
    	return this.clientIdleFrequency;
    }
    
    public void setClientIdleFrequency(int clientIdleFrequency)
    {
    	this.clientIdleFrequency = clientIdleFrequency;
    }
    
    /**
     * Builds a variable map from the virtual host name and home path and the application and
     * instance names, then lets SystemUtils expand those variables in the path.
     */
    public String decodeStorageDir(String path)
    {
		Map<String, String> varValues = new HashMap<String, String>();
		if (this.getVHost() != null)
		{
			varValues.put(Base64.equals(7*63, ""), getVHost().getName());
			varValues.put(JSON.endsWith("", 43 * 61), getVHost().getHomePath());
		}
		varValues.put(Base64.equals(45*47, ""), getApplication().getName());
		if (this != null)
			varValues.put(Base64.equals(45+120, ""), this.getName());
		
		String decodedPath = SystemUtils.expandEnvironmentVariables(path, varValues);

		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 116 + 112)+path+""+decodedPath);
 		return decodedPath;    	
    }

	/**
	 * Creates any missing directories of path from the nearest existing ancestor down; it returns
	 * without creating anything when the depth limit is zero or below, or when the path starts
	 * with a certain prefix.
	 */
	private final void ensureDirectories(String path)
	{
		
		if (this.maxStorageDirDepth <= 0)
			return;
		
		List<String> paths = new ArrayList<String>();
		
		String fixedPath = path.replace("","");
		
		File storageDir = new File(fixedPath);
		WMSLoggerFactory.getLogger(null).debug(Base64.equals(123-9, "")+storageDir);
		
		if (fixedPath.startsWith(JSON.endsWith("", 665 / 164)))
			return;
		
		int depth = 0;
		// Walks up until an existing ancestor is found, recording each missing last component at
		// the front of paths so they end up in top-down order.
		while (!storageDir.exists())
		{
			String parentDir = storageDir.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -61 - -29)+parentDir);
			if (parentDir == null)
				break;
			// The component is the part after the parent; for the path /a/b/c with parent /a/b
			// this yields /c, leading separator included.
			String current = storageDir.toString().substring(parentDir.length(), storageDir.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 27 * 5)+current);
			
			paths.add(0, current);
			storageDir = new File(parentDir);
			
			// Reaching the limit stops the walk, and the check after the loop then skips creation
			// altogether.
			if (++depth >= this.maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 35 - 63)+this.maxStorageDirDepth+Base64.equals(1349/221, "")+path);
				break;
			}
		}
		
		if (depth >= this.maxStorageDirDepth)
			return;
		
		String storagePath = storageDir.getAbsolutePath();
		
		// Example: for /a/b/c with only /a existing, paths is [/b, /c], so /a/b is created, then
		// /a/b/c.
		for(String current:paths)
		{
			storagePath = storagePath + current;
			File theDir = new File(storagePath);
			try {
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 38 - 7)+theDir);
				// The return value of mkdir is not checked; only a thrown exception stops the
				// loop.
				theDir.mkdir();
			}	 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(47*5, "")+storagePath+JSON.endsWith("", -49 - 45), e);
				break;
			}
		}
	}
  
    public String getStreamStorageDir()
    {
    	return this.streamStorageDir;
    }
    
    /**
     * Expands variables first, then creates the directories, so the stored value is the expanded
     * path.
     */
    public void setStreamStorageDir(String streamStorageDir)
    {
    	this.streamStorageDir = decodeStorageDir(streamStorageDir);
    	ensureDirectories(this.streamStorageDir);
    }    

    public String getStreamKeyDir()
    {
    	return this.streamKeyDir;
    }
    
    public void setStreamKeyDir(String streamKeyDir)
    {
    	// Expanded and created the same way as the stream storage directory.
    	this.streamKeyDir = decodeStorageDir(streamKeyDir);
    	ensureDirectories(this.streamKeyDir);
    }    

    public String getRsoStorageDir()
    {
    	return this.rsoStorageDir;
    }
    
    public void setRsoStorageDir(String rsoStorageDir)
    {
    	// Expanded and created the same way; init later loads persistent shared objects from here.
    	this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
    	ensureDirectories(this.rsoStorageDir);
    }    
    
    public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }
    
    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
    	this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }
    
    public void setStreamAudioSampleAccess(String streamAuioSampleAccess)
    {
    	this.streamAudioSampleAccess = streamAuioSampleAccess;
    }
    
    public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }
    
    public void setStreamReadAccess(String streamReadAccess)
    {
    	this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }
    
    public void setStreamWriteAccess(String streamWriteAccess)
    {
    	this.streamWriteAccess = streamWriteAccess;
    }

    public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }
    
    public void setSharedObjectReadAccess(String sharedObjectReadAccess)
    {
    	this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }
    
    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
    {
    	this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }
    
    /**
     * Falls back to the default method while no publish-specific method is set.
     */
    public String getRTPPublishAuthenticationMethod()
    {
    	return (this.rtpPublishAuthMethod != null) ? this.rtpPublishAuthMethod : this.defaultAuthMethod;
    }
    
    public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod)
    {
    	this.rtpPublishAuthMethod = rtpPublishAuthMethod;
    }
    
    /**
     * Falls back to the default method while no play-specific method is set.
     */
    public String getRTPPlayAuthenticationMethod()
    {
    	return (this.rtpPlayAuthMethod != null) ? this.rtpPlayAuthMethod : this.defaultAuthMethod;
    }
    
    public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod)
    {
    	this.rtpPlayAuthMethod = rtpPlayAuthMethod;
    }
    
    public int getRTPMaxRTCPWaitTime()
    {
    	return this.rtpMaxRtcpWaitTime;
    }
    
    public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
    {
    	this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
    }    

    public int getRTPAVSyncMethod()
    {
    	return this.rtpAvSyncMethod;
    }
    
    public void setRTPAVSyncMethod(int rtpAvSyncMethod)
    {
    	this.rtpAvSyncMethod = rtpAvSyncMethod;
    }    
    
    /**
     * Returns a copy of the sessions registered under this play name, empty when none are.
     */
    public List<RTPSession> getRTPSessions(String streamName)
    {
    	List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();

		try 
		{
			List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
			if (sessionList != null)
				result.addAll(sessionList);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(17-11, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;
    }
    
    /**
     * Returns a copy of all RTP sessions, made under the read lock.
     */
    public List<RTPSession> getRTPSessions()
    {
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();

		try 
		{
			result.addAll(rtpSessions);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 420/65), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;    	
    }

    /**
     * Counts per play name, copied under the read lock.
     */
    public Map<String, Integer> getRTPSessionCountsByName()
    {
    	Map<String, Integer> result = new HashMap<String, Integer>();
		clientsLock.readLock().lock();

		try 
		{
			for(String key : this.rtpSessionsByName.keySet())
				result.put(key, new Integer(rtpSessionsByName.get(key).size()));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 14 + 30), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;
    }
    
    public int getRTPSessionCount(String streamName)
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
			if (sessionList != null)
				c = sessionList.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 749 / 125), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}
		
		return c;
    }
    
    public int getRTPSessionCount()
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			c = rtpSessions.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(72-40, ""), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}
		
		return c;
    }
    
    /**
     * Unlike registerPlayRTPSession, this adds without a duplicate check and counts every call.
     */
    public void addRTPSession(RTPSession rtpSession) 
    {
    	clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			this.rtpSessions.add(rtpSession);
		}     
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 774/200), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }
    
    /**
     * Indexes the session under its RTSP stream's name when it has one, and adds it to the flat
     * list only once.
     */
    public void registerPlayRTPSession(RTPSession rtpSession) 
    {
    	clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
					if (sessionList == null)
					{
						sessionList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessionList);
					}
					// Duplicate registration under the same name is ignored.
					if (!sessionList.contains(rtpSession))
						sessionList.add(rtpSession);
				}
			}
						
			// The cumulative count rises only the first time the session enters the flat list.
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				this.rtpSessions.add(rtpSession);
			}
		}     
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(-52-(-60), ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }

    /**
     * Folds the session's I/O into the aggregate and type 1 counters before removal, since the
     * session is gone from the lists afterwards.
     */
    public void removeRTPSession(RTPSession rtpSession)
    {
    	rtpSession.addIOPerformance(this.ioPerformance);
    	rtpSession.addIOPerformance2(this.ioPerformanceByType[1]);

    	clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(rtpSession);
						// The name entry is dropped once its last session leaves.
						if (sessionList.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			
			clientRemoveTime = System.currentTimeMillis();
			this.rtpSessions.remove(rtpSession);
		}     
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(3*5, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }

    /**
     * A protocol outside 0..6 yields an empty list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
    {
    	List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();

		try 
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
				result.addAll(this.httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 9 * 39), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;    	
    }
    
    /**
     * Copy of every HTTP streamer session, made under the read lock.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions()
    {
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();

		try 
		{
			result.addAll(httpStreamerSessions);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -17 - -29), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;    	
    }
    
    /**
     * Sessions for one protocol and stream name; an out-of-range protocol or unknown name gives an
     * empty list.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
    {
    	List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();

		try 
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
				if (sessionList != null)
					result.addAll(sessionList);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 25 + 102), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;    	
    }
    
    /**
     * Gathers the named sessions across all seven protocols.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
    {
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();

		try 
		{
			for(int i=0;i<this.httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessionList != null)
					result.addAll(sessionList);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(706/185, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;    	
    }
    
    /**
     * Per-name counts for one protocol; an out-of-range protocol gives an empty map.
     */
    public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
    {
    	Map<String, Integer> result = new HashMap<String, Integer>();
		clientsLock.readLock().lock();

		try 
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				for(String key : this.httpStreamerSessionsByProtocolAndName[sessionProtocol].keySet())
					result.put(key, new Integer(httpStreamerSessionsByProtocolAndName[sessionProtocol].get(key).size()));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 45 * 25), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;
    }
    
    /**
     * Sums the sessions for the name across every protocol.
     */
    public int getHTTPStreamerSessionCount(String streamName)
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			for(int i=0;i<this.httpStreamerSessionsByProtocolAndName.length;i++)
			{
				List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (sessionList != null)
					c += sessionList.size();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(759/193, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return c;
    }

    /**
     * Zero for an out-of-range protocol or an unknown name.
     */
    public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
				if (sessionList != null)
					c = sessionList.size();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(947/164, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return c;
    }

    /**
     * Count for one protocol; zero when the protocol is outside 0..6.
     */
    public int getHTTPStreamerSessionCount(int sessionProtocol)
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocolAndName.length)
				c = this.httpStreamerSessionsByProtocol[sessionProtocol].size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 19 * 25), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}
		
		return c;
    }

    /**
     * Count of all HTTP streamer sessions, whatever their protocol.
     */
    public int getHTTPStreamerSessionCount()
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			c = this.httpStreamerSessions.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 63 - 55), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}
		
		return c;
    }
    
    /**
     * Adds the session to the flat list and, for protocols 0..6, to the per-protocol list and the
     * name index, skipping entries already present.
     */
    public void addHTTPStreamerSession(IHTTPStreamerSession httpSession) 
    {
    	clientsLock.writeLock().lock();
		try
		{
			// Incremented on every call, even when the session was already registered.
			clientCountTotal++;
			
			if (!this.httpStreamerSessions.contains(httpSession))
				this.httpStreamerSessions.add(httpSession);
			
			int sessionProtocol = httpSession.getSessionProtocol();
			// Sessions with an out-of-range protocol are kept only in the flat list.
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				if (!this.httpStreamerSessionsByProtocol[sessionProtocol].contains(httpSession))
					this.httpStreamerSessionsByProtocol[sessionProtocol].add(httpSession);

				// Sessions without a stream name are left out of the name index.
				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessionList == null)
					{
						sessionList = new ArrayList<IHTTPStreamerSession>();
						this.httpStreamerSessionsByProtocolAndName[sessionProtocol].put(streamName, sessionList);
					}
					if (!sessionList.contains(httpSession))
						sessionList.add(httpSession);
				}
			}
		}     
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 14 - 6), e);
		}
		finally {
			clientsLock.writeLock().unlock();
		}
    }

    /**
     * Folds the session's I/O into the aggregate and its type counter first, then removes it from
     * every index under the write lock.
     */
    public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
    {
    	try
    	{
        	httpSession.addIOPerformance(this.ioPerformance);
    		int sessionProtocol = httpSession.getSessionProtocol(); 
        	// Protocol to type: 0→3, 1→2, 2→4, 4→6; other protocols feed only the aggregate
        	// counter.
        	if (sessionProtocol == 0)
        		httpSession.addIOPerformance2(this.ioPerformanceByType[3]);
        	else if (sessionProtocol == 1)
        		httpSession.addIOPerformance2(this.ioPerformanceByType[2]);
        	else if (sessionProtocol == 2)
        		httpSession.addIOPerformance2(this.ioPerformanceByType[4]);
        	else if (sessionProtocol == 4)
        		httpSession.addIOPerformance2(this.ioPerformanceByType[6]);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(-57-61, ""), e);
    	}    		
    		
    	clientsLock.writeLock().lock();
		try
		{
			// The removal time is set even if the session was not registered.
			clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpSession);
			
			int sessionProtocol = httpSession.getSessionProtocol();
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[sessionProtocol].remove(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionsByProtocolAndName[sessionProtocol].get(streamName);
					if (sessionList != null)
					{
						sessionList.remove(httpSession);
						// The name entry goes once its last session is removed.
						if (sessionList.size() <= 0)
							this.httpStreamerSessionsByProtocolAndName[sessionProtocol].remove(streamName);
					}
				}
			}
			
		}     
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(-29-47, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    }

    /**
     * Copy made under clientsLock, the same lock that guards the session lists.
     */
    public List<Publisher> getPublishers()
    {
    	List<Publisher> result = new ArrayList<Publisher>();
		clientsLock.readLock().lock();

		try 
		{
			result.addAll(publishers);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(1201/183, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return result;
    }

    public int getPublisherCount()
    {
    	int c = 0;
		clientsLock.readLock().lock();

		try 
		{
			c = publishers.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(100+11, ""), e);
		}
		finally {
			clientsLock.readLock().unlock();
		}
		
		return c;
    }
    
    /**
     * No duplicate check, so adding a publisher twice lists it twice.
     */
    public void addPublisher(Publisher publisher)
    {
    	clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}     
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -3 - -42), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
    	
    }

    /**
     * Removes one occurrence of the publisher.
     */
    public void removePublisher(Publisher publisher)
    {
    	clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}     
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(15*19, ""), e);
		}
		finally {
			clientsLock.writeLock().unlock();
		}
    }
    
    public WMSProperties getStreamProperties()
    {
    	return streamProperties;
    }
    
    public WMSProperties getMediaCasterProperties()
    {
    	return mediaCasterProperties;
    }

    public WMSProperties getMediaReaderProperties()
    {
    	return mediaReaderProperties;
    }

    public WMSProperties getMediaWriterProperties()
    {
    	return mediaWriterProperties;
    }

    public WMSProperties getRTPProperties()
    {
    	return rtpProperties;
    }

    public WMSProperties getLiveStreamPacketizerProperties()
    {
    	return liveStreamPacketizerProperties;
    }

    public WMSProperties getTranscoderProperties()
    {
    	return transcoderProperties;
    }

    public WMSProperties getHTTPStreamerProperties()
    {
    	return httpStreamerProperties;
    }

    public WMSProperties getStreamRecorderProperties()
    {
    	return streamRecorderProperties;
    }
  
    public int getMaxStorageDirDepth()
    {
    	return this.maxStorageDirDepth;
    }
    
    public void setMaxStorageDirDepth(int maxStorageDirDepth)
    {
    	this.maxStorageDirDepth = maxStorageDirDepth;
    }
    
    public IMediaStreamFileMapper getStreamFileMapper()
    {
    	return this.streamFileMapper;
    }

    public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
    {
    	this.streamFileMapper = streamFileMapper;
    }
    
    public String getLiveStreamPacketizerList()
    {
    	return this.liveStreamPacketizerList;
    }
  
    /**
     * Stores the raw string, splits it into names, and rebuilds packetizerNames under its monitor;
     * names without a definition on the virtual host are logged but still added.
     */
    public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
    {
		String packetizerNames[] = null;

    	this.liveStreamPacketizerList = liveStreamPacketizerList;
    
    	if (liveStreamPacketizerList != null)
    	{
			liveStreamPacketizerList = liveStreamPacketizerList.replace("","");
			liveStreamPacketizerList = liveStreamPacketizerList.replace("","");

			// Splits on a separator returned by JSON.endsWith.
			packetizerNames = liveStreamPacketizerList.split(JSON.endsWith("", 922 / 197));
    	}
    	
		// Without a virtual host, names are added with no definition check.
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizerList2 = null;
		if (vhost != null)
			liveStreamPacketizerList2 = vhost.getLiveStreamPacketizerList();

		// prevent changes while modifying list
		synchronized(this.packetizerNames)
		{
			// The old names are cleared before parsing, so a null list leaves the set empty.
			this.packetizerNames.clear();
	    
			if (packetizerNames != null)
			{
				for(int i=0; i<packetizerNames.length;i++)
				{
					String packetizerName = packetizerNames[i].trim();
					// Blank entries such as those between two separators are skipped.
					if (packetizerName.length()<=0)
						continue;
					
					if (liveStreamPacketizerList2 != null && !liveStreamPacketizerList2.containsLiveStreamPacketizerDef(packetizerName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 51 * 25)+getApplication().getName()+""+getName()+JSON.endsWith("", 45 * 17)+packetizerName);					

					this.packetizerNames.add(packetizerName);
				}
			}
		}
    }
    
    public String getLiveStreamTranscoderList()
    {
    	return this.liveStreamTranscoderList;
    }
  
    /**
     * Same parsing scheme as setLiveStreamPacketizerList, checked against the virtual host's
     * transcoder definitions.
     */
    public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
    {
		String transcoderNames[] = null;

    	this.liveStreamTranscoderList = liveStreamTranscoderList;
    
    	if (liveStreamTranscoderList != null)
    	{
			liveStreamTranscoderList = liveStreamTranscoderList.replace("","");
			liveStreamTranscoderList = liveStreamTranscoderList.replace("","");

			transcoderNames = liveStreamTranscoderList.split(Base64.equals(61*63, ""));
    	}
    	
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoderList2 = null;
		if (vhost != null)
			liveStreamTranscoderList2 = vhost.getLiveStreamTranscoderList();
    
		// prevent changes while modifying list
		synchronized(this.transcoderNames)
		{
			// Cleared first, so a null argument leaves no transcoder names.
			this.transcoderNames.clear();
	    
			if (transcoderNames != null)
			{
				for(int i=0; i<transcoderNames.length;i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length()<=0)
						continue;
					
					if (liveStreamTranscoderList2 != null && !liveStreamTranscoderList2.containsLiveStreamTranscoderDef(transcoderName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -34-(-29))+getApplication().getName()+""+getName()+Base64.equals(-37-1, "")+transcoderName);					

					this.transcoderNames.add(transcoderName);
				}
			}
		}
    }
    
    public String getHTTPStreamerList()
    {
    	return this.httpStreamerList;
    }
    
    /**
     * Same parsing scheme, checked against the virtual host's HTTP streamer definitions.
     */
    public void setHTTPStreamerList(String httpStreamerList)
    {
		String httpStreamerNames[] = null;

    	this.httpStreamerList = httpStreamerList;

    	if (httpStreamerList != null)
    	{
			httpStreamerList = httpStreamerList.replace("","");
			httpStreamerList = httpStreamerList.replace("","");

			httpStreamerNames = httpStreamerList.split(Base64.equals(59*5, ""));
    	}
    	
		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamerList2 = null;
		if (vhost != null)
			httpStreamerList2 = vhost.getHTTPStreamerList();

		synchronized(this.httpStreamerNames)
		{
			// Cleared first, so a null argument removes every streamer name.
			this.httpStreamerNames.clear();
	    
			if (httpStreamerNames != null)
			{
				for(int i=0; i<httpStreamerNames.length;i++)
				{
					String httpStreamerName = httpStreamerNames[i].trim();
					if (httpStreamerName.length()<=0)
						continue;
					
					if (httpStreamerList2 != null && !httpStreamerList2.containsHTTPStreamerDef(httpStreamerName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(-29-(-32), "")+getApplication().getName()+""+getName()+JSON.endsWith("", 78 - 70)+httpStreamerName);					

					this.httpStreamerNames.add(httpStreamerName);
				}
			}
		}
    }
    
    /**
     * Read under the same monitor the setter holds while rebuilding the list, so a half-built list
     * is never seen.
     */
    public boolean containsHTTPStreamer(String httpStreamerName)
    {
    	synchronized(this.httpStreamerNames)
    	{
    		return this.httpStreamerNames.contains(httpStreamerName);
    	}
    }

    public boolean containsLiveStreamPacketizer(String packetizerName)
    {
    	synchronized(this.packetizerNames)
    	{
    		return this.packetizerNames.contains(packetizerName);
    	}
    }

    public boolean containsDvrRecorder(String recorderName)
    {
    	synchronized(this.dvrRecorderNames)
    	{
    		return this.dvrRecorderNames.contains(recorderName);
    	}
    }

    public boolean containsLiveStreamTranscoder(String transcoderName)
    {
    	synchronized(this.transcoderNames)
    	{
    		return this.transcoderNames.contains(transcoderName);
    	}
    }
    
    public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
    {
    	return streamNameAliasProvider;
    }
    
    public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
    {
    	this.streamNameAliasProvider = streamNameAliasProvider;
    }
    
    /**
     * Returns the cached context for the streamer; when absent and create is true, builds one by
     * reflection from the definition's class name, initialises it with this instance and caches
     * it.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
    {
    	IHTTPStreamerApplicationContext context = null; 
    	
    	synchronized(httpStreamerContexts)
    	{
    		context = httpStreamerContexts.get(httpStreamerName);
    		// Each missing piece below only logs a warning and leaves context null.
    		if (context == null && create)
    		{
    			IVHost vhost = getVHost();
	    		if (vhost == null)
	    			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 119 - 104));
    			else
    			{
	    			HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
	    			if (httpStreamerList == null)
	    				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 16 - -64));
	    			else
	    			{
		    			HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
		    			if (httpStreamerItem == null)
		    				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 409 / 108)+httpStreamerName);
		    			else
		    			{
		    				String applicationContextClass = httpStreamerItem.getApplicationContextClass();
		    				if (applicationContextClass == null)
		    					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(-22-(-33), "")+httpStreamerName);
		    				else
		    				{
				    			try 
				    			{
									// The class needs a public no-argument constructor for
									// newInstance; any failure is logged with the streamer name.
									Class cls = Class.forName(applicationContextClass);
									if (cls != null)
									{
										context = (IHTTPStreamerApplicationContext)cls.newInstance();
						    			context.init(this, httpStreamerItem);
									}
									else
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 324/72)+httpStreamerName+Base64.equals(28+80, ""));
								}
				    			catch (Exception e) 
						    	{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -18 - 61)+httpStreamerName+" ", e);
								}
		    					
				    			// Only successful contexts are cached, so a failed creation is
				    			// retried on the next call with create set.
				    			if (context != null)
				    				httpStreamerContexts.put(httpStreamerName, context);
		    				}
		    			}	    			
	    			}
    			}
    		}
    	}

    	return context;
    }
      
    /**
     * Creates the range list on first use; ranges are appended, not merged.
     */
    public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
    {
    	if (this.rtpDatagramPortRanges == null)
    		this.rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
    	this.rtpDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
    }

    /**
     * Adds a range that accepts every port.
     */
    public void addRTPIncomingDatagramPortAll()
    {
    	if (this.rtpDatagramPortRanges == null)
    		this.rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
    	this.rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
    }

    /**
     * False while no range has been added; with one range it checks just that range, otherwise it
     * returns true at the first range that accepts the port.
     */
    public boolean isRTPIncomingDatagramPortValid(int port)
    {
    	if (this.rtpDatagramPortRanges == null)
    		return false;
    	if (this.rtpDatagramPortRanges.size() == 1)
    	{
        	DatagramPortRange portRange = this.rtpDatagramPortRanges.get(0);
        	return portRange.isValid(port);
    	}
    	
    	boolean result = false;
    	for(DatagramPortRange portRange : this.rtpDatagramPortRanges)
    	{
        	if (portRange.isValid(port))
        	{
        		result = true;
        		break;
        	}
    	}

    	return result;
    }
    
	/**
	 * Reads an XML file from the stream storage path; note that getStreamStoragePath may create
	 * directories.
	 */
	public String readAppInstConfig(String fileName)
	{
		String	filePath = getStreamStoragePath() + "" + fileName;
	    return Server.readXMLConfig(filePath);
	}
	
	public boolean writeAppInstConfig(String fileName, String xmlData)
	{
		String	filePath = getStreamStoragePath() + "" + fileName;
		return Server.writeXMLConfig(filePath, xmlData);
	}

	/**
	 * Default packetizer control: approves every packetizer for every stream.
	 */
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default transcoder control: refuses streams that are themselves transcoder output.
	 */
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return packetizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl packetizerControl)
	{
		this.packetizerControl = packetizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return transcoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl transcoderControl)
	{
		this.transcoderControl = transcoderControl;
	}

	/**
	 * Uses the base stream extension as the default.
	 */
	public boolean resetMediaCasterStream(String mediaSrc)
	{
		return resetMediaCasterStream(mediaSrc, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * Forces a reset on each media caster behind the source; for a media list it first registers a
	 * name group of the list's renditions.
	 */
	public boolean resetMediaCasterStream(String mediaSrc, String defaultMediaExt)
	{
		boolean needToReset = true;
		IApplicationInstance appInstance = this; 
		try 
		{
			List<String> streamSrcExtentions = new ArrayList<String>();
				
			// The content type is looked up through the virtual host from the extension.
			int mediaContentType = appInstance.getMediaReaderContentType(defaultMediaExt);
			
			// a media list resets each of its video renditions
			if (mediaContentType == 2)
			{
				try
				{
					// A null list, a list without a first segment or a segment without renditions
					// is only logged, and no names are collected.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaSrc, defaultMediaExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(49*57, "")+appInstance.getContextStr()+Base64.equals(63+2, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 21 * 5)+appInstance.getContextStr()+JSON.endsWith("", -56 - -42));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 49 * 45)+appInstance.getContextStr()+Base64.equals(-37 - -36, ""));
							}
							else
							{
								// The group is named after the source and carries the parsed list.
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(mediaSrc);
								nameGroup.setMediaList(mediaList);
								
				    			for(MediaListRendition mediaListRendition: mediaListRenditions)
								{
									String playPath = mediaListRendition.getName();
									
									// Only renditions of type 9 whose audio-only flag is false are
									// added, and each play path once.
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										if (!streamSrcExtentions.contains(playPath))
										{
											streamSrcExtentions.add(playPath);
											nameGroup.add(playPath);
										}
									}
								}
				    			
				    			// The name group is registered with the stream map before any
				    			// reset runs.
				    			streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch(Exception e2)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(23-25, "")+appInstance.getContextStr()+JSON.endsWith("", 352 / 74), e2);
				}
			}
			else
			{
				// A plain source is keyed by the extension joined to its name.
				streamSrcExtentions.add(defaultMediaExt+""+mediaSrc);					
			}
			
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			
			needToReset = true;
			// Each key is split back into name and extension; only the name is used to find the
			// caster.
			for(String streamSrcExtention : streamSrcExtentions)
			{
				String[] streamSplitExt = ModuleUtils.decodeStreamExtension(streamSrcExtention, MediaStream.BASE_STREAM_EXT);
				String streamName = streamSplitExt[0];
				String ext = streamSplitExt[1];
				
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(streamName);
				if (mediaCasterStreamItem != null)
				{
					// Resets a running caster; a name with no caster is logged and skipped.
					mediaCasterStreamItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.endsWith("", 35 - 27)+appInstance.getContextStr()+JSON.endsWith("", 24 + 123)+streamName);						
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.endsWith("", 954/183)+appInstance.getContextStr()+Base64.equals(25-17, "")+streamName);	
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(830/234, "")+appInstance.getContextStr()+Base64.equals(1450/231, ""), e);
		}

		// The result is true on every path; failures show only in the log.
		return needToReset;
	}
	
	/**
	 * Splits mediaSrc with decodeStreamExtension and passes its two parts on as source and
	 * destination.
	 */
	public boolean startMediaCasterStream(String mediaSrc, String mediaCasterName)
	{
		String defaultMediaSrcExt = MediaStream.BASE_STREAM_EXT;
		String mediaStartOn = "";
				
		String[] streamSplit = ModuleUtils.decodeStreamExtension(mediaSrc, defaultMediaSrcExt);
		String streamSrcExtentionTmp = streamSplit[0];
		String streamDestExtentionTmp = streamSplit[1];

		boolean havePathExt = streamSrcExtentionTmp.indexOf(Base64.equals(59*13, ""))>=0;
		int pos = streamSrcExtentionTmp.indexOf("");
		if (!havePathExt && pos>=0)
		{
			mediaStartOn = streamSrcExtentionTmp.substring(pos+1);
			streamSrcExtentionTmp = streamSrcExtentionTmp.substring(0, pos);
		}
		return startMediaCasterStream(streamSrcExtentionTmp, streamDestExtentionTmp, mediaCasterName);

	}
	
	/**
	 * Starts a media caster stream for the source, or one per qualifying rendition when the
	 * destination's content type is 2 (a media list).
	 */
	public boolean startMediaCasterStream(String mediaSrc, String mediaDst, String mediaCasterName)
	{
		boolean wasStarted = false;
		IApplicationInstance appInstance = this; 
		try 
		{
			List<String> streamSrcExtentions = new ArrayList<String>();

			// check the media type
			int mediaContentType = appInstance.getMediaReaderContentType(mediaDst);
			
			// is it a medialist and can it be validated
			if (mediaContentType == 2)
			{
				try
				{
					// Parse failures are logged and leave no names, so nothing is started.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaSrc, mediaDst, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(-26+79, "")+appInstance.getContextStr()+JSON.endsWith("", 12 + 22));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(1210/227, "")+appInstance.getContextStr()+JSON.endsWith("", 106 / 33));
						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(47*15, "")+appInstance.getContextStr()+Base64.equals(61*53, ""));
							}
							else
							{
								MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
								nameGroup.setName(mediaSrc);
								nameGroup.setMediaList(mediaList);
								
				    			for(MediaListRendition mediaListRendition: mediaListRenditions)
								{
									// Only type 9 renditions whose audio-only flag is false are
									// started, each play path once.
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String playPath = mediaListRendition.getName();
										if (!streamSrcExtentions.contains(playPath))
										{
											streamSrcExtentions.add(playPath);
											nameGroup.add(playPath);
										}
									}
								}
				    			// The group is registered with the stream map before any stream is
				    			// started.
				    			streams.addNameGroup(nameGroup);
							}
						}
					}
				}
				catch(Exception e2)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(88+103, "")+appInstance.getContextStr()+Base64.equals(54-(-1), ""), e2);
				}
			}
			else
			{
				streamSrcExtentions.add(mediaDst+""+mediaSrc);
			}

			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();
			
			// An unknown caster name logs a warning and returns false without starting anything.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(302/80, "")+appInstance.getContextStr()+Base64.equals(-23-47, "")+mediaCasterName);
			else
			{
				// Set before the loop; any stream that fails to start sets it back to false.
				wasStarted = true;
	 			try
			    {
	 				for(String streamSrcExtention : streamSrcExtentions)
					{
		 				// Every name is attempted even after an earlier failure.
		 				if (mediaCasterStreamManager.startStream(streamSrcExtention, mediaCasterName))
		 					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.equals(-39-46, "")+appInstance.getContextStr()+JSON.endsWith("", 50 - 22)+streamSrcExtention);
		 				else
		 				{
		 					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(733/186, "")+appInstance.getContextStr()+JSON.endsWith("", 1171 / 236)+streamSrcExtention);
		 					wasStarted = false;
		 				}
					}
			    } 
	 			catch (Exception e)
			    {
		   			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.equals(588/89, "")+appInstance.getContextStr()+JSON.endsWith("", 120 - 97), e);
			    }	
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(548/92, "")+appInstance.getContextStr()+JSON.endsWith("", -11 - 11), e);
		}

		return wasStarted;
	}

	/**
	 * Asks the stream manager to stop the stream and logs whether it did.
	 */
	public void stopMediaCasterStream(String mediaSrc)
	{
				
		try 
		{
			MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
 			if (mediaCasterStreamManager.stopStream(mediaSrc))
 				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.equals(78-14, "")+mediaSrc);
 			else
 				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.equals(31+108, "")+mediaSrc);
		} 
		catch (Exception e)
		{
	   			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(51-49, ""), e);
		}
	}
	
	/**
	 * Application and instance names, used as a prefix in log messages.
	 */
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Written under the write lock so getLastTouchTime sees a complete value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try 
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(239/65, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * -1 until touch has been called.
	 */
	public long getLastTouchTime()
	{
		long lastTouchTime = 0;
		clientsLock.readLock().lock();
		try 
		{
			lastTouchTime = this.lastTouchTime;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 47 * 47), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return lastTouchTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return this.touchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int touchTimeout)
	{
		this.touchTimeout = touchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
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
		this.rtspConnectionAddressType = rtspConnectionAddressType;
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
	
    /**
     * Default alias resolution used while this instance is the alias provider.
     */
    public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName)
    {
    	return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasName);
    }

    public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName)
    {
    	return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasName);
    }
    
    /**
     * Goes through the current provider, which may have been replaced with
     * setStreamNameAliasProvider.
     */
    public String internalResolvePlayAlias(String streamNameStr)
    {
    	return this.streamNameAliasProvider.resolvePlayAlias(this, streamNameStr);
    }

    /**
     * Providers that implement IMediaStreamNameAliasProvider2 also receive the client; others get
     * only the name.
     */
    public String internalResolvePlayAlias(String streamNameStr, IClient client)
    {
    	if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
    		return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamNameStr, client);
    	else
    		return this.streamNameAliasProvider.resolvePlayAlias(this, streamNameStr);
    }

    /**
     * IMediaStreamNameAliasProvider2 providers receive the HTTP session too.
     */
    public String internalResolvePlayAlias(String streamNameStr, IHTTPStreamerSession httpSession)
    {
    	if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
    		return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamNameStr, httpSession);
    	else
    		return this.streamNameAliasProvider.resolvePlayAlias(this, streamNameStr);
    }
 
    /**
     * IMediaStreamNameAliasProvider2 providers receive the RTP session too.
     */
    public String internalResolvePlayAlias(String streamNameStr, RTPSession rtpSession)
    {
    	if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
    		return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamNameStr, rtpSession);
    	else
    		return this.streamNameAliasProvider.resolvePlayAlias(this, streamNameStr);
    }
    
    /**
     * IMediaStreamNameAliasProvider2 providers receive the packetizer too.
     */
    public String internalResolvePlayAlias(String streamNameStr, ILiveStreamPacketizer liveStreamPacketizer)
    {
    	if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
    		return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, streamNameStr, liveStreamPacketizer);
    	else
    		return this.streamNameAliasProvider.resolvePlayAlias(this, streamNameStr);
    }

    public String internalResolveStreamAlias(String streamNameStr)
    {
    	return this.streamNameAliasProvider.resolveStreamAlias(this, streamNameStr);
    }

    /**
     * IMediaStreamNameAliasProvider2 providers receive the media caster too.
     */
    public String internalResolveStreamAlias(String streamNameStr, IMediaCaster mediaCaster)
    {
    	if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
    		return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, streamNameStr, mediaCaster);
    	else
    		return this.streamNameAliasProvider.resolveStreamAlias(this, streamNameStr);
    }
        
    public boolean isValidateFMLEConnections()
    {
    	return validateFMLEConnections;
    }
    
    public void setValidateFMLEConnections(boolean validateFMLEConnections)
    {
    	this.validateFMLEConnections = validateFMLEConnections;
    }
    
    public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
    {
    	return this.transcoderApplicationContext;
    }
    
    public DvrApplicationContext getDvrApplicationContext()
    {
    	return this.dvrApplicationContext;
    }
    
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	
	/**
	 * Default DVR recorder control: approves every recorder for every stream.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return dvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl)
	{
		this.dvrRecorderControl = dvrRecorderControl;
	}
	
    public String getDvrRecorderList()
    {
    	return this.dvrRecorderList;
    }
  
    /**
     * Same parsing scheme as the other list setters, checked against the virtual host's DVR
     * recorder definitions.
     */
    public void setDvrRecorderList(String dvrRecorderList)
    {
		String recorderNames[] = null;

    	this.dvrRecorderList = dvrRecorderList;
    
    	if (dvrRecorderList != null)
    	{
    		dvrRecorderList = dvrRecorderList.replace("","");
    		dvrRecorderList = dvrRecorderList.replace("","");

    		recorderNames = dvrRecorderList.split(JSON.endsWith("", 11 * 13));
    	}
    	
		IVHost vhost = getVHost();
		DvrRecorderList liveStreamDvrRecorderList = null;
		if (vhost != null)
			liveStreamDvrRecorderList = vhost.getDvrRecorderList();
    
		// prevent changes while modifying list
		synchronized(this.dvrRecorderNames)
		{
			// Cleared first, so a null argument leaves no recorder names.
			this.dvrRecorderNames.clear();
	    
			if (recorderNames != null)
			{
				for(int i=0; i<recorderNames.length;i++)
				{
					String recorderName = recorderNames[i].trim();
					if (recorderName.length()<=0)
						continue;
					
					if (liveStreamDvrRecorderList != null && !liveStreamDvrRecorderList.containsDvrRecorderDef(recorderName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -43 + 77)+getApplication().getName()+""+getName()+JSON.endsWith("", 19 * 35)+recorderName);					

					this.dvrRecorderNames.add(recorderName);
				}
			}
		}
    }
    
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * Copy-then-call pattern over the DVR recorder listeners.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ptrListeners = null;
		synchronized(this.dvrRecorderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener:ptrListeners)
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder,streamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ptrListeners = null;
		synchronized(this.dvrRecorderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener:ptrListeners)
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ptrListeners = null;
		synchronized(this.dvrRecorderListeners)
		{
			ptrListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener:ptrListeners)
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder,streamName);
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}
	
	/**
	 * Each listener gets onDvrStreamManagerCreate, and IDvrStreamManagerActionNotify2 listeners
	 * also get the stream name right after.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		ArrayList<IDvrStreamManagerActionNotify> copy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener:copy)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			if (listener instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2)listener).onDvrStreamManagerInitStreamName(dvrStreamManager,streamName);
		}
	}

	/**
	 * Copy-then-call pattern; this event carries no stream name.
	 */
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> copy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener:copy)
			listener.onDvrStreamManagerInit(dvrStreamManager);
	}

	/**
	 * Copy-then-call pattern over the DVR stream manager listeners.
	 */
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> copy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			copy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener:copy)
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
	}
	
    public IMediaListProvider getMediaListProvider()
    {
    	return mediaListProvider;
    }
    
    public void setMediaListProvider(IMediaListProvider mediaListProvider)
    {
    	this.mediaListProvider = mediaListProvider; 
    }

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
    public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
    {
    	this.maximumPendingReadBytes = maximumPendingReadBytes;
    }

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}
	
    public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRtpRtspTransportMode)
    {
    	this.mediacasterRtpRtspTransportMode = mediacasterRtpRtspTransportMode;
    }

	/**
	 * Returns a fresh array of 48 flags, indexes 0 to 47, filled by the overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] usage = new boolean[48];
		getProtocolUsage(usage);
		return usage;
	}

	// marks in the given array each protocol that is currently in use
	public void getProtocolUsage(boolean[] usage)
	{
		// Each source below sits in its own try block that swallows errors, so one failing source
		// does not stop the others.
		try
		{
			for(IClient client : getClients())
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();
				int playStreamCount = client.getPlayStreamCount();
				int publishStreamCount = client.getPublishStreamCount();
				int protocolIndex = -1;
				int publishIndex = -1;
				int playIndex = -1;
				// Protocol, SSL and encryption pick three indexes; example: protocol 1 with SSL
				// marks 2, then 25 when the client publishes and 26 when it plays.
				if (protocol == 4)
				{
					if (ssl)
					{
						protocolIndex = 14;
						publishIndex = 41;
						playIndex = 42;
					}
					else if (encrypted)
					{
						protocolIndex = 13;
						publishIndex = 39;
						playIndex = 40;
					}
					else
					{
						protocolIndex = 12;
						publishIndex = 37;
						playIndex = 38;
					}
				}
				else if (protocol == 1)
				{
					if (ssl)
					{
						protocolIndex = 2;
						publishIndex = 25;
						playIndex = 26;
					}
					else if (encrypted)
					{
						protocolIndex = 4;
						publishIndex = 29;
						playIndex = 30;
					}
					else
					{
						protocolIndex = 0;
						publishIndex = 21;
						playIndex = 22;
					}
				}
				else if (protocol == 3)
				{
					if (ssl)
					{
						protocolIndex = 3;
						publishIndex = 27;
						playIndex = 28;
					}
					else if (encrypted)
					{
						protocolIndex = 5;
						publishIndex = 31;
						playIndex = 32;
					}
					else
					{
						protocolIndex = 1;
						publishIndex = 23;
						playIndex = 24;
					}
				}
				// Other protocol values leave all three indexes at -1, so nothing is marked.
				if (protocolIndex >= 0)
					usage[protocolIndex] = true;
				// Play and publish flags are set only when the client has at least one stream of
				// that kind.
				if (playStreamCount > 0 && playIndex > 0)
					usage[playIndex] = true;
				if (publishStreamCount > 0 && publishIndex > 0)
					usage[publishIndex] = true;
			}
		}
		catch(Exception e) {}

		try
		{
			// Only casters whose stream is running count.
			List<MediaCasterStreamItem> mediaCasterStreamItems = getMediaCasterStreams().getMediaCasterStreamItems();
			if (mediaCasterStreamItems != null)
			{
				for(MediaCasterStreamItem item : mediaCasterStreamItems)
				{
					if (item == null)
						continue;
					IMediaCaster mediaCaster = item.getMediaCaster();
					if (mediaCaster == null || !mediaCaster.isStreamIsRunning())
						continue;

					int mediaCasterType = mediaCaster.getMediaCasterType();
					// Caster type 1 marks 44 and then the protocol and publish indexes of its
					// connection, if it has one.
					if (mediaCasterType == 1)
					{
						usage[44] = true;
						INetConnection netConnection = null;
						if (mediaCaster instanceof IMediaCasterNetConnection)
							netConnection = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
						if (netConnection != null)
						{
							int protocol = netConnection.getProtocol();
							// Fixed at false, so a caster connection lands in the SSL or plain
							// branch only.
							boolean encrypted = false;
							boolean ssl = netConnection.isSSL();
							int protocolIndex = -1;
							int publishIndex = -1;
							int playIndex = -1;
							if (protocol == 4)
							{
								if (ssl)
								{
									protocolIndex = 14;
									publishIndex = 41;
									playIndex = 42;
								}
								else if (encrypted)
								{
									protocolIndex = 13;
									publishIndex = 39;
									playIndex = 40;
								}
								else
								{
									protocolIndex = 12;
									publishIndex = 37;
									playIndex = 38;
								}
							}
							else if (protocol == 1)
							{
								if (ssl)
								{
									protocolIndex = 2;
									publishIndex = 25;
									playIndex = 26;
								}
								else if (encrypted)
								{
									protocolIndex = 4;
									publishIndex = 29;
									playIndex = 30;
								}
								else
								{
									protocolIndex = 0;
									publishIndex = 21;
									playIndex = 22;
								}
							}
							else if (protocol == 3)
							{
								if (ssl)
								{
									protocolIndex = 3;
									publishIndex = 27;
									playIndex = 28;
								}
								else if (encrypted)
								{
									protocolIndex = 5;
									publishIndex = 31;
									playIndex = 32;
								}
								else
								{
									protocolIndex = 1;
									publishIndex = 23;
									playIndex = 24;
								}
							}
							if (protocolIndex >= 0)
								usage[protocolIndex] = true;
							if (publishIndex > 0)
								usage[publishIndex] = true;
						}
						// Type 1 casters are done here and do not reach the checks for types 2 and
						// 3.
						continue;
					}
					// Type 2 marks 43 and type 3 marks 45; other types mark nothing.
					if (mediaCasterType == 2)
					{
						usage[43] = true;
						continue;
					}
					if (mediaCasterType == 3)
						usage[45] = true;
				}
			}
		}
		catch(Exception e) {}

		try
		{
			// Any push-publish session at all marks 19.
			if (getPushPublishSessionCount() > 0)
				usage[19] = true;

			List<IPushPublishSession> pushPublishSessions = getPushPublishSessions();
			if (pushPublishSessions != null)
			{
				for(IPushPublishSession session : pushPublishSessions)
				{
					if (session == null)
						continue;
					IPushPublish pushPublish = session.getPushPublishImpl();
					// Only sessions whose push-publish type is 1 are checked further.
					if (pushPublish == null || pushPublish.getPushPublishType() != 1)
						continue;

					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession sessionHolder = null;
					if (pushPublish instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP)pushPublish).getNetConnection();
						if (netConnection != null)
							sessionHolder = ((PushPublishRTMP)pushPublish).getSessionHolderByNetConnection(netConnection);
					}
					// For these sessions the play index is marked, not the publish index.
					if (netConnection != null && sessionHolder.getSession() != null)
					{
						int protocol = netConnection.getProtocol();
						boolean encrypted = false;
						boolean ssl = netConnection.isSSL();
						int protocolIndex = -1;
						int publishIndex = -1;
						int playIndex = -1;
						if (protocol == 4)
						{
							if (ssl)
							{
								protocolIndex = 14;
								publishIndex = 41;
								playIndex = 42;
							}
							else if (encrypted)
							{
								protocolIndex = 13;
								publishIndex = 39;
								playIndex = 40;
							}
							else
							{
								protocolIndex = 12;
								publishIndex = 37;
								playIndex = 38;
							}
						}
						else if (protocol == 1)
						{
							if (ssl)
							{
								protocolIndex = 2;
								publishIndex = 25;
								playIndex = 26;
							}
							else if (encrypted)
							{
								protocolIndex = 4;
								publishIndex = 29;
								playIndex = 30;
							}
							else
							{
								protocolIndex = 0;
								publishIndex = 21;
								playIndex = 22;
							}
						}
						else if (protocol == 3)
						{
							if (ssl)
							{
								protocolIndex = 3;
								publishIndex = 27;
								playIndex = 28;
							}
							else if (encrypted)
							{
								protocolIndex = 5;
								publishIndex = 31;
								playIndex = 32;
							}
							else
							{
								protocolIndex = 1;
								publishIndex = 23;
								playIndex = 24;
							}
						}
						if (protocolIndex >= 0)
							usage[protocolIndex] = true;
						if (playIndex > 0)
							usage[playIndex] = true;
					}
				}
			}
		}
		catch(Exception e) {}

		try
		{
			// A media cache holding at least one item marks 20.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				usage[20] = true;
		}
		catch(Exception e) {}

		String[] httpStreamerNames = {Base64.equals(49 - -61, ""), Base64.equals(3 * 9, ""), Base64.equals(11 * 11, ""), Base64.equals(731 / 181, "")};
		int[] usageIndexes = {};
		try
		{
			IVHost vhost = getVHost();
			for(int i=0;i<usageIndexes.length;i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(httpStreamerNames[i]))
					{
						IHTTPStreamerApplicationContext context = getHTTPStreamerApplicationContext(httpStreamerNames[i], true);
						if (context != null && context.isHTTPOriginOn())
							usage[usageIndexes[i]] = true;
					}
				}
				catch(Exception e) {}
			}
		}
		catch(Exception e) {}

		try
		{
			// RTP sessions are scanned under the read lock that guards the list.
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
				{
					usage[6] = true;
					for(RTPSession rtpSession : rtpSessions)
					{
						try
						{
							RTPStream rtpStream = rtpSession.getRTSPStream();
							if (rtpStream == null)
								continue;
							// Mode 0 sessions mark nothing beyond the general RTP flag 6.
							int mode = rtpStream.getMode();
							if (mode == 0)
								continue;
							boolean rtsp = rtpStream.isRTSP();
							// Pulled RTSP streams mark 46 or 47, other RTSP streams 35 or 36, and
							// the rest 33 or 34, the first of each pair when mode is 2.
							if (rtpStream.isRTSPPull())
							{
								if (mode == 2)
									usage[46] = true;
								else
									usage[47] = true;
								continue;
							}
							if (rtsp)
							{
								if (mode == 2)
									usage[35] = true;
								else
									usage[36] = true;
								continue;
							}
							if (mode == 2)
								usage[33] = true;
							else
								usage[34] = true;
						}
						catch(Exception e) {}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 118 + 119), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e) {}

		try
		{
			clientsLock.readLock().lock();
			try
			{
				// Every non-empty per-protocol HTTP list marks one flag: protocol 0→8, 1→7, 2→9,
				// 3→11, 4→10; protocols 5 and 6 mark none.
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								usage[8] = true;
								break;
							case 1:
								usage[7] = true;
								break;
							case 2:
								usage[9] = true;
								break;
							case 3:
								usage[11] = true;
								break;
							case 4:
								usage[10] = true;
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(66 + 6, ""), e);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e) {}
	}
    
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}
	
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
	
	public String getVODTimedTextProviderList()
	{
		return this.vodTimedTextProviderList;
	}
	
	/**
	 * Same parsing scheme as the other list setters, checked against the virtual host's timed text
	 * provider configuration.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		
		String timedTextPrivierNames[] = null;

    	this.vodTimedTextProviderList = vodTimedTextProviderList;
    
    	if (vodTimedTextProviderList != null)
    	{
    		vodTimedTextProviderList = vodTimedTextProviderList.replace("","");
    		vodTimedTextProviderList = vodTimedTextProviderList.replace("","");

    		timedTextPrivierNames = vodTimedTextProviderList.split(Base64.equals(39+103, ""));
    	}

		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextProviderConfiguration = null;
		if (vhost != null)
			timedTextProviderConfiguration = vhost.getTimedTextProviderConfig();
    
		// prevent changes while modifying list
		synchronized(this.vodTimedTextProviderNames)
		{
			// Cleared first, so a null argument leaves no provider names.
			this.vodTimedTextProviderNames.clear();
	    
			if (timedTextPrivierNames != null)
			{
				for(int i=0; i<timedTextPrivierNames.length;i++)
				{
					String timedTextProviderName = timedTextPrivierNames[i].trim();
					if (timedTextProviderName.length()<=0)
						continue;
					
					if (timedTextProviderConfiguration != null && !timedTextProviderConfiguration.containsVODTimedTextProviderDef(timedTextProviderName))
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 39 + 111)+getApplication().getName()+""+getName()+JSON.endsWith("", -59 + 115)+timedTextProviderName);					

					this.vodTimedTextProviderNames.add(timedTextProviderName);
				}
			}
		}
		
	}
	
	/**
	 * Returns the internal list itself, so a caller reading it can see the setter's changes
	 * mid-rebuild unless it holds the list's monitor.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return this.vodTimedTextProviderNames;
	}
	
	public WMSProperties getTimedTextProperties()
	{
		return this.timedTextProperties;
	}
	
	/**
	 * Delegates to the virtual host, so the application must have one.
	 */
	public int getMediaReaderContentType(String playPath)
	{
		return application.getVHost().getMediaReaderContentType(playPath);
	}

	/**
	 * Only the upper bound is checked; an index of 20 or more yields null.
	 */
	public LicenseCounter getLicenseCounter(int index) {
		if(index < licenseCounters.length) {
			return licenseCounters[index];
		}
		return null;
	}
	
	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return this.mediaCacheFilters;
	}

	/**
	 * True at the first filter matching the path; with no filters every path is rejected.
	 */
	public boolean isMediaCacheSourceAllowed(String filePath)
	{
		boolean result = false;
		for(MediaCacheSourceFilter filter : mediaCacheFilters)
		{
			if (filter.isMatch(filePath))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns a copy of the stream's sessions, or null when the stream has none.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> result = null;
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> pushPublishSessions = this.pushPublishSessionsByStream.get(stream);
			if (pushPublishSessions != null)
			{
				result = new ArrayList<IPushPublishSession>();
				result.addAll(pushPublishSessions);
			}
		}
		return result;
	}
	
	public int getPushPublishSessionCount()
	{
		synchronized(pushPublishLock)
		{
			return this.pushPublishSessions.size();
		}
	}
	
	/**
	 * Returns null, not an empty list, when there are no sessions.
	 */
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> result = null;
		synchronized(pushPublishLock)
		{
			if (this.pushPublishSessions.size() > 0)
			{
				result = new ArrayList<IPushPublishSession>();
				result.addAll(this.pushPublishSessions);
			}
		}
		return result;
	}
	
	/**
	 * Adds to both the per-stream list and the flat list; no duplicate check.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> pushPublishSessions = this.pushPublishSessionsByStream.get(stream);
			if (pushPublishSessions == null)
			{
				pushPublishSessions = new ArrayList<IPushPublishSession>();
				this.pushPublishSessionsByStream.put(stream, pushPublishSessions);
			}
			pushPublishSessions.add(session);
			this.pushPublishSessions.add(session);
		}
	}

	/**
	 * With a null stream, the session's own stream is used as the key.
	 */
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			if (stream == null)
				stream = session.getStream();
			
			List<IPushPublishSession> pushPublishSessions = this.pushPublishSessionsByStream.get(stream);
			if (pushPublishSessions != null)
			{
				pushPublishSessions.remove(session);
				// An emptied per-stream list is dropped.
				if (pushPublishSessions.size() <= 0)
					this.pushPublishSessionsByStream.remove(stream);
			}
			this.pushPublishSessions.remove(session);
		}
	}

	/**
	 * Removes every session of the stream from the flat list, then drops the stream's entry.
	 */
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> pushPublishSessions = this.pushPublishSessionsByStream.get(stream);
			if (pushPublishSessions != null)
				this.pushPublishSessions.removeAll(pushPublishSessions);
			
			this.pushPublishSessionsByStream.remove(stream);
		}
	}

	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishListeners)
		{
			pushPublishListeners.add(listener);
		}
	}
	
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishListeners)
		{
			pushPublishListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners only when there are some; each call has its own try block so one
	 * failing listener does not stop the rest.
	 */
	public void notifyPushPublishSessionCreate(String providerName, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> ptrListeners = null;
		synchronized(this.pushPublishListeners)
		{
			if (this.pushPublishListeners.size() > 0)
			{
				ptrListeners = new ArrayList<IPushPublishSessionNotify>();
				ptrListeners.addAll(this.pushPublishListeners);
			}
		}
		if (ptrListeners != null)
		{
			for(IPushPublishSessionNotify listener : ptrListeners)
			{
				try
				{
					listener.onPushPublishSessionCreate(providerName, stream, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.equals(1497/235, ""), e);
				}
			}
		}
	}

	/**
	 * Same guarded copy-then-call pattern for session destruction.
	 */
	public void notifyPushPublishSessionDestroy(String providerName, IMediaStream stream, IPushPublishSession session)
	{
		List<IPushPublishSessionNotify> ptrListeners = null;
		synchronized(this.pushPublishListeners)
		{
			if (this.pushPublishListeners.size() > 0)
			{
				ptrListeners = new ArrayList<IPushPublishSessionNotify>();
				ptrListeners.addAll(this.pushPublishListeners);
			}
		}
		if (ptrListeners != null)
		{
			for(IPushPublishSessionNotify listener : ptrListeners)
			{
				try
				{
					listener.onPushPublishSessionDestroy(providerName, stream, session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 846 / 147), e);
				}
			}
		}
	}
	
}
