/*
 * Runs one virtual host. It holds the host's clients, applications, network sessions, acceptors,
 * counters and the lists read from its configuration files, and it drives their lifecycle. The
 * constructor builds the ID sources, the per-type counters and the validators, then loads an
 * optional plugin by reflection. init loads every configuration file, sets up logging and starts
 * the watchdog thread, the pools, the idle workers and the RTP and HTTP contexts. One read-write
 * lock, applicationLock, guards both clientMap and applicationMap, and applications are created on
 * first lookup with notifiers wired to their counters. doWatchdog runs the periodic checks, and
 * shutdown tears down clients, applications, threads and pools.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Implements both request-validator interfaces so it can act as its own default HTTP and RTSP
 * validator: httpStreamerRequestValidator and rtspRequestValidator both start out as this object
 * and can be replaced through their setters.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator {

	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";
	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";

	/**
	 * Client objects keyed by client id. Guarded by applicationLock, not by its own monitor:
	 * lookups take the read lock and puts or removes take the write lock in getClient,
	 * reparentClient, removeClient and checkClientTimeout.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Raw map from application name to Application, guarded by applicationLock. In this class,
	 * entries are put only by getApplication and removed only by destroyApplication.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIds = new ClientID(100);
	/**
	 * getNextNetConnectionId and getNextMediaCasterId increment these ID sources while
	 * synchronized on the source object itself, so concurrent callers get distinct values.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);

	/**
	 * Idle limit in milliseconds used by checkClientTimeout, which compares it with
	 * System.currentTimeMillis() minus the client's last touch; the default 90000 is 90 seconds.
	 */
	private int clientTimeout = 90000;
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Only stored and returned here; 0x80000 is 524288 bytes, that is 512 KiB.
	 */
	private int maximumPendingReadBytes = 0x80000;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle-worker settings are copied into idleWorkers only during init, so changing
	 * them through the setters after init does not reach the running workers.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * A value of zero or less turns off checkUnidentifiedSessions entirely, because its first test
	 * is unidentifiedSessionTimeout > 0.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;
	/**
	 * Time of the last unidentified-session sweep; -1 means no sweep yet, which makes the first
	 * doWatchdog pass run one at once.
	 */
	private long lastUnidentifiedSessionCheck = -1;

	/**
	 * Zero means this host creates no pool of its own, and getTransportThreadPool and
	 * getHandlerThreadPool fall back to the server-wide pools.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init during init, so it must be set before init to take effect.
	 */
	private int fileIOPoolSize = 20;

	/**
	 * Created and started in init and halted in shutdown, so it stays null before init.
	 */
	private VHostWatchdog watchdog = null;

	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	
	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps each HostPort to a small map holding the acceptor and its IO handler under two fixed
	 * keys. addAcceptor, removeAcceptor and getAcceptors synchronize on this map.
	 */
	private Map acceptors = new HashMap(); 
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	/**
	 * Besides the host settings, loadPlugin keeps the plugin instance and its Class here under two
	 * fixed keys, and invokePluginMethod reads them back from here.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();

	/**
	 * Stay null unless init finds a positive core size; shutdown terminates them and sets them
	 * back to null.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;
	private IServer server;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	/**
	 * The notify methods copy these sets under their monitor and call listeners on the copy, so a
	 * listener may add or remove listeners during a callback without a
	 * ConcurrentModificationException.
	 */
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per IO type, indexed by the type passed to updateIOPerformance(int) and
	 * getIoPerformanceCounter(int); valid types are 0 to 7, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type, numbered by its index in the constructor; getLicenseCounter
	 * returns null for types 20 and up.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];

	/**
	 * Set as the validator of every entry in licenseCounters by the constructor.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Per-connection-type counters indexed by ConnectionHolder.getConnectionType() in
	 * ConnectionNotifier, so that type must lie between 0 and 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * License validator shared by all of this host's license counters: it adds a host-level limit
	 * on top of the server's own license check.
	 */
	class LicenseValidator implements ILicenseValidator {
		private VHost vHost = null;

		public LicenseValidator(VHost vHost) {
			this.vHost = vHost;
		}

		/**
		 * First XORs the supplied key in place, which changes the caller's array, then checks the
		 * host limit for license type 1 and finally asks the server validator. The result is true
		 * only when both the server check and the host check pass.
		 */
		@Override
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseKey) {
			// The salt is the byte form of a BigInteger kept in MediaStreamBase.sinfo; key byte i
			// is XORed with salt byte (i + 2) mod salt length, so with a 5-byte salt key byte 4
			// uses salt byte 1.
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(664 / 133, ""))).toByteArray();
			for (int i = 0; i < licenseKey.length; i++)
				licenseKey[i] ^= salt[(i + 2) % salt.length];

			boolean isValid = true;

			// Only type 1 has a host limit: the count of licenses now in use is compared with the
			// live transcoder list's maximum. For example, a maximum of 4 with 4 in use gives
			// false, and a maximum of 0 or less leaves isValid true.
			int licenseType = licenseCounter.getLicenseType();
			long licensesCurrent = vHost.getLicenseCounter(licenseType).getCurrent();
			switch (licenseType) {
			case 1:
				int maximumConcurrentTranscodes = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
				if (maximumConcurrentTranscodes > 0)
					isValid = ((licensesCurrent < maximumConcurrentTranscodes));
				break;
			}
			// The server field is cast to the concrete Server class here, so setServer must have
			// been given a Server, or this call throws ClassCastException.
			return ((com.lanteza.wms.server.Server) vHost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseKey) && isValid;
		}
	}

	/**
	 * Connection validator for this host: it combines the server's connection check with this
	 * host's optional connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private VHost vHost = null;

		public ConnectionValidator(VHost vHost) {
			this.vHost = vHost;
		}

		/**
		 * XORs the key in place, asks the server validator, then enforces connectionLimit. When
		 * the limit is reached the result is false whatever the server answered.
		 */
		@Override
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] connectionKey) {
			// Same in-place XOR as in validateLicense, with the salt cycled from offset 2: key
			// byte i uses salt byte (i + 2) mod salt length.
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 12 + 3))).toByteArray();
			for (int i = 0; i < connectionKey.length; i++)
				connectionKey[i] ^= salt[(i + 2) % salt.length];
			// The server check runs before the limit test, so the server validator sees the
			// connection even when the host limit then rejects it.
			boolean validateConnection = ((com.lanteza.wms.server.Server) vHost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, connectionKey);
			// A limit of 0 or less means no host limit. With a limit of 100 and 100 current
			// connections, the test current >= limit holds and the connection is refused.
			int connectionLimit = vHost.getConnectionLimit();
			if (connectionLimit > 0) {
				if (vHost.getConnectionCounter().getCurrent() >= connectionLimit) {
					try {
						// The admin notification is best effort: any exception is swallowed, so a
						// failure to notify never turns a refusal into an acceptance.
						IClient client = connectionHolder.getClient();
						if (client != null)
							AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.equals(843 / 175, ""));
					} catch (Exception exc) {
					}
					return false;
				}
			}
			return validateConnection;
		}
	}

	/**
	 * Listener attached to each license counter of every application this host creates; it
	 * forwards accept, reject and disconnect events to the host counter of the same license type.
	 */
	class LicenseNotifier implements ILicenseNotify {
		private VHost vHost = null;
		private byte[] licenseKey = null;

		/**
		 * Keeps a private copy of ModuleConnect.key XORed with a salt from offset 11: byte i uses
		 * salt byte (i + 11) mod salt length. The shared key array is left unchanged.
		 */
		public LicenseNotifier(VHost vHost) {
			this.vHost = vHost;
			licenseKey = new byte[ModuleConnect.key.length];
			System.arraycopy(ModuleConnect.key, 0, this.licenseKey, 0, ModuleConnect.key.length);
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(24 + 43, ""))).toByteArray();
			for (int i = 0; i < this.licenseKey.length; i++)
				this.licenseKey[i] ^= salt[(i + 11) % salt.length];
		}

		/**
		 * XORs the array in place with a second salt from offset 8 and compares it, byte by byte,
		 * with the stored key. On the first mismatch it logs both bytes and calls System.exit(0),
		 * which ends the whole JVM.
		 */
		private final void checkLicenseKey(byte[] licenseKey2) {
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(-6 - 15, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.key.length; i++) {
				licenseKey2[i] ^= salt[(i + 8) % salt.length];
				// The check passes only if the host counter call left the temporary array in a
				// state that, after this second XOR, equals the stored key byte for byte.
				if (licenseKey2[i] != licenseKey[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 69 + 78) + licenseKey2[i] + "" + licenseKey[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Each event works on a fresh copy of the stored key, so the counter call and the later
		 * check never change licenseKey itself.
		 */
		@Override
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date startTime, long sessionDuration) {
			byte[] tempLicenseKey = new byte[ModuleConnect.key.length];
			System.arraycopy(licenseKey, 0, tempLicenseKey, 0, ModuleConnect.key.length);
			// The host counter is chosen by the application counter's license type, so application
			// and host counts of the same type move together.
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, startTime, sessionDuration, tempLicenseKey);
			checkLicenseKey(tempLicenseKey);
		}

		@Override
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReason, Date startTime, long sessionDuration) {
			byte[] tempLicenseKey = new byte[ModuleConnect.key.length];
			System.arraycopy(licenseKey, 0, tempLicenseKey, 0, ModuleConnect.key.length);
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, rejectReason, startTime, sessionDuration, tempLicenseKey);
			checkLicenseKey(tempLicenseKey);
		}

		@Override
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean success, Date startTime, long sessionDuration) {
			byte[] tempLicenseKey = new byte[ModuleConnect.key.length];
			System.arraycopy(licenseKey, 0, tempLicenseKey, 0, ModuleConnect.key.length);
			vHost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, success, startTime, sessionDuration, tempLicenseKey);
			checkLicenseKey(tempLicenseKey);
		}
	}

	/**
	 * Connection counterpart of LicenseNotifier, attached to each new application's connection
	 * counter. Each event updates both the host's aggregate connectionCounter and the per-type
	 * simple counter.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		private VHost vHost = null;
		private byte[] connectionKey = null;

		/**
		 * Same key preparation as LicenseNotifier: a copy of ModuleConnect.key XORed with a salt
		 * cycled from offset 11.
		 */
		public ConnectionNotifier(VHost vHost) {
			this.vHost = vHost;
			connectionKey = new byte[ModuleConnect.key.length];
			System.arraycopy(ModuleConnect.key, 0, this.connectionKey, 0, ModuleConnect.key.length);
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 55 * 5))).toByteArray();
			for (int i = 0; i < this.connectionKey.length; i++)
				this.connectionKey[i] ^= salt[(i + 11) % salt.length];
		}

		/**
		 * Same byte-by-byte comparison as checkLicenseKey, using a salt from offset 8. A mismatch
		 * logs and calls System.exit(0).
		 */
		private final void checkConnectionKey(byte[] connectionKey2) {
			byte salt[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 786 / 133))).toByteArray();
			for (int i = 0; i < ModuleConnect.key.length; i++) {
				connectionKey2[i] ^= salt[(i + 8) % salt.length];
				if (connectionKey2[i] != connectionKey[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -31 - 24) + connectionKey2[i] + "" + connectionKey[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Order on every event: aggregate counter with the key copy, then the per-type counter
		 * without a key, then the key check. The per-type update therefore happens even when the
		 * check then exits the JVM.
		 */
		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long sessionDuration) {
			byte[] tempConnectionKey = new byte[ModuleConnect.key.length];
			System.arraycopy(connectionKey, 0, tempConnectionKey, 0, ModuleConnect.key.length);
			vHost.connectionCounter.incrementAccept(connectionHolder, startTime, sessionDuration, tempConnectionKey);
			// Index comes from connectionHolder.getConnectionType(), so a type outside 0 to 7
			// throws before checkConnectionKey runs.
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startTime, sessionDuration);
			checkConnectionKey(tempConnectionKey);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date startTime, long sessionDuration) {
			byte[] tempConnectionKey = new byte[ModuleConnect.key.length];
			System.arraycopy(connectionKey, 0, tempConnectionKey, 0, ModuleConnect.key.length);
			vHost.connectionCounter.incrementReject(connectionHolder, rejectReason, startTime, sessionDuration, tempConnectionKey);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, startTime, sessionDuration);
			checkConnectionKey(tempConnectionKey);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean success, Date startTime, long sessionDuration) {
			byte[] tempConnectionKey = new byte[ModuleConnect.key.length];
			System.arraycopy(connectionKey, 0, tempConnectionKey, 0, ModuleConnect.key.length);
			vHost.connectionCounter.decrement(connectionHolder, success, startTime, sessionDuration, tempConnectionKey);
			VHost.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, success, startTime, sessionDuration);
			checkConnectionKey(tempConnectionKey);
		}
	}

	/**
	 * Backs getDateStarted, getTimeRunningSeconds and getTimeRunning, and supplies the millisecond
	 * count used by updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero means no limit; ConnectionValidator enforces it only when it is positive.
	 */
	private int connectionLimit = 0;

	/**
	 * Filled from the MP3 tag configuration during loadConfigFiles and handed out as is by
	 * getMp3TagMap.
	 */
	public Map mp3TagMap = new HashMap();

	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * Guards clientMap and applicationMap. shutdown, startApplicationInstance, checkApplications
	 * and the startup-stream methods call getApplication or destroyApplication while already
	 * holding the write lock, so the lock must let its holder take it again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Tracks this host's network sessions. It feeds killClient, killRTSPSession,
	 * checkUnidentifiedSessions and the scheduled read and write statistics.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	/**
	 * The constructor sets this through setByteArrayOutputStreamBaseClassPath, which also resolves
	 * byteArrayOutputStreamClass. getOutputStream creates a new instance of that class on each
	 * call.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;

	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;

	/**
	 * Taken from the Server singleton in the constructor. Ids are drawn in getClient and returned
	 * in removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private Properties dynamicLogProperties = null;

	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * Filled through addStartupStream, which synchronizes on the list. startStartupStreamsInternal
	 * and stopStartupStreams iterate it without that monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Pause in milliseconds between starting successive startup streams. init replaces it with the
	 * value from the host properties, using the current value as the default.
	 */
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;
	/**
	 * Both validators default to this host's own validateHTTPStreamerRequest and
	 * validateRTSPRequest, and their setters can replace them.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;  // If the path length is longer than this, don't handle the request.
	private int rtspMaxPathLen = 2048;  // If the path length is longer than this, don't handle the request.
	private IVHostRTSPRequestValidator rtspRequestValidator = this;

	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Order matters: the connections receive this object, the client id source comes from
	 * Server.getInstance() (so the server must already exist), the counters are built, and the
	 * plugin is loaded last so it receives a fully built host.
	 */
	public VHost(String name) {
		super();
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);

		idleWorkers = new IdleWorkersUtil();

		// Ids come from the server-wide generator rather than a per-host one.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Uses the setter rather than the field so the stream class is resolved at once, and a
		// resolution failure is logged during construction.
		this.setByteArrayOutputStreamBaseClassPath(JSON.endsWith("", 656 / 100));

		// Fills both ioPerformanceCounters and connectionCounters in one loop, which works because
		// both arrays have 8 slots.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter is numbered by its slot, so getLicenseCounter(type) returns the
		// counter whose type is that index, and each one validates through this host's
		// LicenseValidator.
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadPlugin();
	}

	/**
	 * Loads an optional plugin class by a name computed at run time, creates it with its
	 * no-argument constructor and calls a one-argument method with this host. Only when that call
	 * succeeds are the instance and class stored in properties; any exception, such as a missing
	 * class, is swallowed, so the host runs without the plugin.
	 */
	private final void loadPlugin() {
		try {
			Class pluginClass = Class.forName(JSON.endsWith("", 33 * 29));
			if (pluginClass != null) {
				Object plugin = pluginClass.newInstance();
				if (plugin != null) {
					Method method = pluginClass.getMethod(Base64.equals(-22 - -52, ""), new Class[] {IVHost.class});
					if (method != null) {
						method.invoke(plugin, new Object[] {this});
						// Storing the plugin only after its setup call succeeded means
						// invokePluginMethod finds nothing, and does nothing, when setup failed.
						properties.put(Base64.equals(623 / 145, ""), plugin);
						properties.put(Base64.equals(47 * 41, ""), pluginClass);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Calls a no-argument method of the stored plugin by name. It does nothing when no plugin is
	 * stored and swallows every reflection or invocation error.
	 */
	private final void invokePluginMethod(String methodName) {
		try {
			Class pluginClass = (Class) properties.get(JSON.endsWith("", 689 / 166));
			if (pluginClass != null) {
				Object plugin = properties.get(Base64.equals(320 / 87, ""));
				if (plugin != null) {
					Method method = pluginClass.getMethod(methodName, new Class[] {});
					if (method != null) {
						method.invoke(plugin, new Object[] {});
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia only forward to invokePluginMethod with fixed
	 * method names, so each of them does nothing when no plugin loaded.
	 */
	public void initWinMedia() {
		invokePluginMethod(JSON.endsWith("", 527 / 90));
	}

	public void startWinMedia() {
		invokePluginMethod(JSON.endsWith("", 606 / 174));
	}

	public void stopWinMedia() {
		invokePluginMethod(Base64.equals(17 * 35, ""));
	}

	/**
	 * Must receive the concrete Server, because the validators cast this field to Server.
	 */
	@NoMBean
	public void setServer(IServer server) {
		this.server = server;
	}

	/**
	 * Startup sequence: home path, configuration files, logging, watchdog, IO scheduler, optional
	 * pools, idle workers, the UDP transport, the RTP and HTTP contexts, recording, the startup
	 * delay, then the plugin's init hook. Everything after loadConfigFiles reads the fields as
	 * that step left them.
	 */
	@Override
	@NoMBean
	public void init(String serverHome) {
		// Must come first, because loadConfigFiles and initLogging build their paths from
		// homePath.
		this.homePath = resolveHomePath(serverHome);

		loadConfigFiles();

		initLogging();

		// A daemon thread, so it does not keep the JVM alive; shutdown halts it.
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(Base64.equals(1391 / 243, ""));
		watchdog.setDaemon(true);
		watchdog.start();

		ioScheduler.init(fileIOPoolSize);

		// A pool is created only for a positive size, named from a fixed prefix plus the host
		// name; otherwise the pool getters return the server's pools.
		if (coreTransportPoolSize > 0) {
			transportThreadPool = new ThreadPool(this, Base64.equals(120 + 61, "") + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0) {
			handlerThreadPool = new ThreadPool(this, Base64.equals(26 + 5, "") + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Uses the getters, so values set on this host before or during configuration loading
		// decide the worker count, poll frequency and minimum wait.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();

		liveStreamRecordManager.init(this);

		// Read after the configuration files are loaded, so a property from the host file
		// overrides the field's current value.
		startupStreamsDelayTime = properties.getPropertyInt(JSON.endsWith("", 49 * 49), startupStreamsDelayTime);

		initWinMedia();
	}

	/**
	 * False whenever the server takes its configuration from a URL. Otherwise it compares homePath
	 * with the application home as File path names, without resolving them on disk.
	 */
	public boolean isHomePathAppPath() {
		if (Bootstrap.isServerURLConfig())
			return false;
		String appHomePath = Bootstrap.getServerHome(Bootstrap.HOME_APP);
		return (new File(homePath).equals(new File(appHomePath)));
	}

	/**
	 * Host-specific logging is set up only when this host's home differs from the application
	 * home. A local logging file under the home wins; without one, a configuration URL is used
	 * with this host's name as a parameter. With neither, logging is left as it was.
	 */
	private final void initLogging() {
		if (!isHomePathAppPath()) {
			String configName = Base64.equals(19 * 43, "") + File.separatorChar + JSON.endsWith("", 43 - 11);
			String configPath = homePath + File.separatorChar + configName;
			if ((new File(configPath)).exists()) {
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(configPath), this);
			} else {
				String configURL = Bootstrap.getConfigURL();
				if (configURL != null) {
					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(configURL, JSON.endsWith("", 13 * 29) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 37 * 63) + URLUtils.encodeValue(Base64.equals(77 - 67, ""))), this);
				}
			}
		}
	}

	/**
	 * Stops the RTP, HTTP streamer and VOD transcoder contexts and the idle workers first. Then,
	 * under the write lock, it kills every client and destroys every application, and finally
	 * halts the watchdog and terminates the pools and the IO scheduler.
	 */
	@Override
	public void shutdown() {
		List tempList = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();

		idleWorkers.halt();

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.writeLock().lock();

		try {
			// The ids are copied first because killClient reaches removeClient, which removes
			// entries from clientMap, and changing a map while iterating its key set would throw.
			tempList.addAll(clientMap.keySet());
			for (Integer clientId : (List<Integer>) tempList) {
				killClient(clientId);
			}
			tempList.clear();

			// The names are copied for the same reason: destroyApplication removes each entry from
			// applicationMap.
			for (Object appName2 : applicationMap.keySet())
				tempList.add(new String((String) appName2));

			for (String appName : (List<String>) tempList) {
				IApplication app = getApplication(appName);
				// The logging context is cleared before and after each application so one
				// application's context does not carry over into the next one's shutdown messages.
				VHostUtils.clearLoggingContext();
				if (app != null) {
					destroyApplication(app, true);
				}
				VHostUtils.clearLoggingContext();
			}
			tempList.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(13 * 25, ""), e);
		} finally {
			xLock.writeLock().unlock();
		}

		watchdog.halt();

		if (transportThreadPool != null) {
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null) {
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();

		// After shutdown getIOScheduler returns null, so callers that run late must allow for
		// that.
		ioScheduler = null;
	}

	@Override
	public void shutdownApplication(String appName) {
		shutdownApplication(appName, false);
	}
	
	/**
	 * Deletes the application's folder when it exists. Failures are logged with the application
	 * name and not thrown, so shutdownApplication continues.
	 */
	private final void deleteApplicationFolder(String appName) {
		try {
			String applicationPathString = Application.getApplicationPath(this, appName);
			if (applicationPathString != null) {
				File applicationPath = new File(applicationPathString);
				if (applicationPath.exists()) {
					FileUtils.deleteFolder(applicationPath);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(20 + 70, "") + appName + JSON.endsWith("", 53 * 25), e);
		}		
	}

	/**
	 * Under the write lock, marks the application as not running, optionally deletes its folder,
	 * shuts down each instance and then destroys the application. For an unknown name only the
	 * optional folder deletion happens.
	 */
	@Override
	public void shutdownApplication(String appName, boolean deleteAppFolder) {
		WMSReadWriteLock xLock = this.getApplicationLock();

		xLock.writeLock().lock();
		try {
			Application app = (Application) applicationMap.get(appName);
			if (app == null) {
				if (deleteAppFolder)
					deleteApplicationFolder(appName);
				return;
			}
			// Marked as not running before its instances are shut down; the folder is deleted
			// before the instances shut down.
			app.setRunningToFalse();

			if (deleteAppFolder)
				deleteApplicationFolder(appName);

			for (String instName : app.getAppInstanceNames()) {
				app.shutdownAppInstance(instName);
			}
			destroyApplication(app, false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -27 - 56), e);
		} finally {
			xLock.writeLock().unlock();
		}
	}

	@Override
	public boolean startApplicationInstance(String appName) {
		return startApplicationInstance(appName, null);
	}

	/**
	 * Returns true only when both the application and the instance lookups return an object.
	 * getApplication may create and register the application as a side effect. Null names are
	 * replaced by fixed default names.
	 */
	@Override
	public boolean startApplicationInstance(String appName, String appInstName) {
		boolean result = false;
		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.writeLock().lock();
		try {
			if (appName == null)
				appName = Base64.equals(36 + 6, "");
			if (appInstName == null)
				appInstName = JSON.endsWith("", 17 + 81);
			IApplication app = getApplication(appName);
			if (app != null) {
				IApplicationInstance appInstance = app.getAppInstance(appInstName);
				if (appInstance != null) {
					result = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(962 / 193, ""), e);
		} finally {
			xLock.writeLock().unlock();
		}
		return result;
	}

	@Override
	public boolean touchApplicationInstance(String appName) {
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, and it also calls touch() on the instance it finds;
	 * it returns false when either lookup returns null.
	 */
	@Override
	public boolean touchApplicationInstance(String appName, String appInstName) {
		boolean result = false;
		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.writeLock().lock();
		try {
			if (appName == null)
				appName = JSON.endsWith("", 55 + 38);
			if (appInstName == null)
				appInstName = Base64.equals(55 * 29, "");
			IApplication app = getApplication(appName);
			if (app != null) {
				IApplicationInstance appInstance = app.getAppInstance(appInstName);
				if (appInstance != null) {
					appInstance.touch();
					result = true;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -24 - -58), e);
		} finally {
			xLock.writeLock().unlock();
		}
		return result;
	}

	/**
	 * Lists the subdirectories of the applications folder under the home path, skipping names with
	 * a fixed prefix, then appends any names the configuration URL reports. Duplicates between the
	 * two sources are not removed, and no lock is taken because only the file system and the URL
	 * are read.
	 */
	@Override
	public List getApplicationFolderNames() {
		List<String> appList = new ArrayList<String>();

		String appHomeStr = getHomePath() + Base64.equals(117 + 105, "");
		File appHomePath = new File(appHomeStr);
		if (appHomePath.exists()) {
			File appFiles[] = appHomePath.listFiles();
			for (int i = 0; i < appFiles.length; i++) {
				File appPath = appFiles[i];
				if (!appPath.getName().startsWith("")) {
					if (appPath.exists() && appPath.isDirectory()) {
						appList.add(appPath.getName());
					}
				}
			}
		}

		String configUrl = Bootstrap.getConfigURL();
		if (configUrl != null) {
			appList.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(configUrl, Base64.equals(59 * 55, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 508 / 106) + URLUtils.encodeValue(Base64.equals(286 / 70, "")))));
		}

		return appList;
	}

	/**
	 * Returns a snapshot of the loaded application names taken under the read lock, so later loads
	 * or removals do not change the returned list.
	 */
	@Override
	public List getApplicationNames() {
		List<String> appNameList = new ArrayList<String>();

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			appNameList.addAll(applicationMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(2 - -54, ""), e);
		} finally {
			xLock.readLock().unlock();
		}

		return appNameList;
	}

	/**
	 * Marks the application as not running, adds its IO counts into the host's aggregate counter
	 * before it shuts down, shuts it down, removes it from the map under the write lock and then
	 * tells the listeners. Every caller here already holds the write lock.
	 */
	private final void destroyApplication(IApplication app, boolean removeappFolder) {
		((Application) app).setRunningToFalse();

		((Application) app).addIOPerformance(ioPerformanceCounter);

		app.shutdown(removeappFolder);

		WMSReadWriteLock xLock = this.getApplicationLock();

		xLock.writeLock().lock();
		try {
			String appName = app.getName();
			applicationMap.remove(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 27 * 29), e);
		} finally {
			xLock.writeLock().unlock();
		}

		// Listeners are told only after the application has left the map, so a listener that calls
		// getApplication with the same name may load it again if its folder still exists.
		notifyApplicationDestroy(app);
	}

	/**
	 * Returns serverHome unchanged.
	 */
	private final String resolveHomePath(String serverHome) {
		return serverHome;
	}

	@Override
	public String getProperty(String propName) {
		return properties.getPropertyStr(propName);
	}

	/**
	 * Loads each configuration file in a fixed order through one fallback chain: the local file
	 * under the home's configuration folder if it exists, then the configuration URL with this
	 * host's name and the file name as parameters, then a fixed default location. If all of these
	 * fail, an error is logged with the local path. The host file, startup streams and media
	 * casters differ slightly from this pattern, and HTTP streamer adapters are initialized at the
	 * end.
	 */
	private final void loadConfigFiles() {
		String configUrl = Bootstrap.getConfigURL();
		String configDir = homePath + Base64.equals(843 / 122, "");
		String configPath = null;
		// The streams section relies on this initial false; every later section resets loaded
		// itself before it starts.
		boolean loaded = false;
		String baseName = Base64.equals(17 - 24, "");

		// load StreamsFile
		configPath = configDir + Base64.equals(13 * 45, "");

		// The URL and the fixed default are tried only while loaded is still false, so the first
		// source that loads successfully wins.
		if (!loaded && (new File(configPath)).exists()) {
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(60 - -22, ""));
		}

		// The query built here names this host and the file. The same pattern repeats in every
		// section with that section's file name.
		if (!loaded && configUrl != null) {
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 1011 / 233) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 49 + 74) + URLUtils.encodeValue(baseName + JSON.endsWith("", 23 * 17))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(-8 - 60, ""));
		}

		// The last fallback passes a fixed location string instead of a file URL, so a missing
		// local file and an unreachable URL still leave a loaded set.
		if (!loaded) {
			loaded = StreamUtils.loadConfigFile(streamTypes, Base64.equals(434 / 121, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 993 / 145));
		}

		// The error names the local path even when the URL and the default were also tried.
		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -26 - -57) + configPath);
		}

		// load MediaReadersFile
		configPath = configDir + JSON.endsWith("", 53 * 53);

		// Reset so the outcome of the previous section does not skip this one.
		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(46 - -38, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configUrl, Base64.equals(52 + 16, "") + URLUtils.encodeValue(getName()) + Base64.equals(609 / 122, "") + URLUtils.encodeValue(baseName + Base64.equals(326 / 67, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 337 / 59));
		}

		if (!loaded) {
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.equals(356 / 79, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 13 * 25));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 91 - 68) + configPath);
		}

		// load MediaWritersFile
		configPath = configDir + Base64.equals(642 / 177, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", -33 - -2));
		}

		if (!loaded && configUrl != null) {
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configUrl, Base64.equals(7 * 57, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 29 - -56) + URLUtils.encodeValue(baseName + Base64.equals(43 * 45, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(82 + 42, ""));
		}

		if (!loaded) {
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, Base64.equals(452 / 136, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(866 / 231, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(78 + 35, "") + configPath);
		}

		// load loadMP3TagMap
		configPath = configDir + JSON.endsWith("", 9 * 15);

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(918 / 254, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 1118 / 214) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 571 / 165) + URLUtils.encodeValue(baseName + JSON.endsWith("", 28 - 17))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 198 / 38));
		}

		if (!loaded) {
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, Base64.equals(59 - -10, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(3 * 41, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -32 - -53) + configPath);
		}

		// load CEACaptionConversionTables
		configPath = configDir + JSON.endsWith("", 38 + 16);

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 43 * 57));
		}

		if (!loaded && configUrl != null) {
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configUrl, Base64.equals(57 * 21, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 408 / 60) + URLUtils.encodeValue(baseName + JSON.endsWith("", 51 - -55))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(83 + 34, ""));
		}

		if (!loaded) {
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, JSON.endsWith("", 65 - 55));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(3 * 27, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 123 / 40) + configPath);
		}

		// load HTTPStreamersFile
		configPath = configDir + JSON.endsWith("", 31 - 62);

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(55 * 25, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 30 - -51) + URLUtils.encodeValue(getName()) + Base64.equals(1015 / 242, "") + URLUtils.encodeValue(baseName + Base64.equals(61 * 29, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 135 / 35));
		}

		if (!loaded) {
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.equals(10 + 105, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 31 * 13));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 30 + 105) + configPath);
		}

		// load LiveStreamPacketizersFile
		configPath = configDir + Base64.equals(29 - 37, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 960 / 157));
		}

		if (!loaded && configUrl != null) {
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, Base64.equals(8 - -3, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 319 / 57) + URLUtils.encodeValue(baseName + JSON.endsWith("", 636 / 101))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(727 / 235, ""));
		}

		if (!loaded) {
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, Base64.equals(581 / 181, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 257 / 44));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(34 - -62, "") + configPath);
		}

		// load LiveStreamTranscodersFile
		configPath = configDir + Base64.equals(49 * 31, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 42 + 15));
		}

		if (!loaded && configUrl != null) {
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 31 * 25) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 6 - 47) + URLUtils.encodeValue(baseName + JSON.endsWith("", 28 - -38))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 29 + 4));
		}

		if (!loaded) {
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, Base64.equals(40 + 50, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(35 * 37, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 12 - 58) + configPath);
		}

		// load DvrFile
		configPath = configDir + JSON.endsWith("", 706 / 204);

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(191 / 49, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 110 - 2) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 3 * 31) + URLUtils.encodeValue(baseName + Base64.equals(11 + 114, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(803 / 238, ""));
		}

		if (!loaded) {
			loaded = DvrUtils.loadConfigFile(this, JSON.endsWith("", 57 * 23));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 427 / 141));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 114 / 36) + configPath);
		}

		// load VHostFile
		configPath = configDir + JSON.endsWith("", 328 / 100);

		loaded = false;
		// Before the host file is read, a fixed property is set to an empty value; the host file
		// loader then runs with that property present.
		if (!loaded)
			properties.put(Base64.equals(39 * 51, ""), "");

		// The host file has no fixed default and logs nothing on success; only total failure is
		// reported.
		if (!loaded && (new File(configPath)).exists()) {
			loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}

		if (!loaded && configUrl != null) {
			loaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 17 * 35) + URLUtils.encodeValue(getName()) + Base64.equals(-52 - 20, "") + URLUtils.encodeValue(baseName + Base64.equals(-57 - 23, ""))));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 11 * 27) + configPath);
		}

		// load MediaCastersFile
		configPath = configDir + Base64.equals(-56 - -62, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 518 / 117));
		}

		if (!loaded && configUrl != null) {
			// A successful load from the URL is not logged in this section, unlike the others.
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, Base64.equals(52 + 11, "") + URLUtils.encodeValue(getName()) + Base64.equals(11 * 13, "") + URLUtils.encodeValue(baseName + JSON.endsWith("", 33 * 49))));
		}

		if (!loaded) {
			loaded = MediaCasterUtils.loadConfigFile(this, JSON.endsWith("", 27 - -36));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(88 - 59, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(7 * 49, "") + configPath);
		}

		// load LiveRTPFile
		configPath = configDir + Base64.equals(-55 - 6, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 909 / 144));
		}

		if (!loaded && configUrl != null) {
			loaded = RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 202 / 41) + URLUtils.encodeValue(getName()) + Base64.equals(223 / 59, "") + URLUtils.encodeValue(baseName + Base64.equals(315 / 56, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 60 - 32));
		}

		if (!loaded) {
			loaded = RTPUtils.loadConfigFile(getRTPContext(), Base64.equals(125 + 112, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(804 / 176, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(47 * 45, "") + configPath);
		}

		// load AuthenticationFile
		configPath = configDir + Base64.equals(57 - 38, "");

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 385 / 119));
		}

		if (!loaded && configUrl != null) {
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, JSON.endsWith("", 51 * 57) + URLUtils.encodeValue(getName()) + JSON.endsWith("", 1319 / 194) + URLUtils.encodeValue(baseName + JSON.endsWith("", 30 - 7))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(121 - 65, ""));
		}

		if (!loaded) {
			loaded = AuthenticationUtils.loadConfigFile(this, JSON.endsWith("", 7 * 35));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(56 + 54, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(27 * 59, "") + configPath);
		}

		// load StartupStreamsFile
		configPath = configDir + JSON.endsWith("", 43 * 61);

		// Startup streams have no fixed default location, so without a local file or a URL the
		// list stays empty and an error is logged.
		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(configPath));
		}

		if (!loaded && configUrl != null) {
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configUrl, Base64.equals(30 + 54, "") + URLUtils.encodeValue(getName()) + Base64.equals(-58 - 45, "") + URLUtils.encodeValue(baseName + Base64.equals(213 / 48, ""))));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(38 - 17, "") + configPath);
		}

		// load TimedTextProvidersFile
		configPath = configDir + JSON.endsWith("", 112 + 123);

		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(82 - 32, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, Base64.equals(53 * 33, "") + URLUtils.encodeValue(getName()) + Base64.equals(685 / 161, "") + URLUtils.encodeValue(baseName + JSON.endsWith("", -59 - -60))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(28 - 44, ""));
		}

		if (!loaded) {
			loaded = TimedTextProvidersUtils.loadConfigFile(this, JSON.endsWith("", 11 * 53));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(-61 + 123, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 349 / 83) + configPath);
		}
		
		// load PushPublishFile
		configPath = configDir + JSON.endsWith("", 1400 / 230);
		
		loaded = false;
		if (!loaded && (new File(configPath)).exists()) {
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(58 + 110, ""));
		}

		if (!loaded && configUrl != null) {
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configUrl, Base64.equals(63 * 23, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 6 - -10) + URLUtils.encodeValue(baseName + Base64.equals(20 - 47, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 23 - -48));
		}

		if (!loaded) {
			loaded = PushPublishUtils.loadConfigFile(this, Base64.equals(94 - 15, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.equals(19 * 27, ""));
		}

		if (!loaded) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(29 * 63, "") + configPath);
		}
		
		// Runs after every file is read, so the init of each adapter in the map at this point can
		// rely on the loaded settings.
		initHTTPStreamerAdapters();
	}

	@Override
	@NoMBean
	public StreamList getStreamTypes() {
		return streamTypes;
	}

	@Override
	public int getClientTimeout() {
		return clientTimeout;
	}

	/**
	 * The id source is not safe for concurrent use on its own, so the increment is synchronized on
	 * it.
	 */
	@Override
	public int getNextNetConnectionId() {
		int id;
		synchronized (netConnectionIds) {
			id = netConnectionIds.incNetConnectionID();
		}
		return id;
	}

	public int getNextMediaCasterId() {
		int id;
		synchronized (mediaCasterIds) {
			id = mediaCasterIds.incMediaCasterID();
		}
		return id;
	}

	/**
	 * With clientId -1 and createClient true, takes a new id from the generator and registers a
	 * new Client under the write lock. With -1 and false it returns null. Any other id is only
	 * looked up under the read lock and is never created.
	 */
	@Override
	@NoMBean
	public IClient getClient(int clientId, boolean createClient) {
		IClient client = null;

		WMSReadWriteLock xLock = this.getApplicationLock();

		// -1 is the marker for "no client yet".
		if (clientId == -1) {
			if (createClient) {
				clientId = clientIdGenerator.getNextId();
				xLock.writeLock().lock();
				try {
					client = new Client(this, clientId);
					clientMap.put(new Integer(clientId), client);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 254 / 60), e);
				} finally {
					xLock.writeLock().unlock();
				}
			}
		} else {
			// A read lock is enough here because the lookup never changes the map.
			xLock.readLock().lock();
			try {
				client = clientMap.get(new Integer(clientId));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(57 - 24, ""), e);
			} finally {
				xLock.readLock().unlock();
			}
		}
		return client;
	}

	/**
	 * Moves a client from its current host to this one. The old host's write lock is taken, used
	 * to remove the client and released before this host's lock is taken, so no thread ever holds
	 * both locks, and two hosts moving clients in opposite directions cannot deadlock. Between the
	 * two steps the client is in neither map.
	 */
	@Override
	@NoMBean
	public void reparentClient(IClient client) {
		VHost oldParentVHost = (VHost) client.getVHost();
		int clientId = client.getClientId();

		WMSReadWriteLock xLock = this.getApplicationLock();
		WMSReadWriteLock xLock2 = oldParentVHost.getApplicationLock();

		// remove the client from the old VHost
		xLock2.writeLock().lock();
		try {
			oldParentVHost.clientMap.remove(new Integer(clientId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 33 * 5), e);
		} finally {
			xLock2.writeLock().unlock();
		}

		// put the client to the new VHost
		xLock.writeLock().lock();
		// The client is told about its new host before it becomes visible in this host's map.
		try {
			client.reparentClient(this);
			clientMap.put(clientId, client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(71 - 15, ""), e);
		} finally {
			xLock.writeLock().unlock();
		}
	}

	@Override
	@NoMBean
	public IClient getClient(int clientId) {
		return getClient(clientId, false);
	}

	/**
	 * Copies the application names under the read lock, runs each application's watchdog without
	 * the host lock, then destroys the application under the write lock if it has no instances
	 * left.
	 */
	private final void checkApplications() {
		List<String> appNames = new ArrayList<String>();

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();
		try {
			appNames.addAll(applicationMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(49 * 11, ""), e);
		} finally {
			xLock.readLock().unlock();
		}

		// getApplication can create an application here if one was removed after the snapshot
		// while its folder still exists.
		for (String appName : appNames) {
			Application app = (Application) getApplication(appName);
			if (app != null) {
				VHostUtils.clearLoggingContext();
				// Runs without the host lock, so a slow application watchdog does not block client
				// or application lookups.
				app.doWatchdog();
				xLock.writeLock().lock();
				try {
					// The instance count is read under the write lock, so an instance added before
					// the lock is taken keeps the application alive.
					if (app.getInstanceCount() == 0) {
						destroyApplication(app, false);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 277 / 71), e);
				} finally {
					xLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		appNames.clear();
	}

	/**
	 * Runs every periodic check in turn: client timeouts, idle applications, IO statistics, UDP
	 * idle work, the RTP, HTTP streamer, VOD transcoder and push-publish watchdogs, and
	 * unidentified sessions. Each step has its own try block, so one failing step does not skip
	 * the rest.
	 */
	@NoMBean
	public void doWatchdog() {
		// Local switch; setting it to true logs the start of the first three steps.
		boolean trace = false;

		try {
			if (trace)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(51 - -11, ""));
			checkClientTimeout();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(51 * 21, ""), e);
		}

		try {
			if (trace)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(73 + 38, ""));
			checkApplications();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(1001 / 174, ""), e);
		}

		try {
			if (trace)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(65 - 31, ""));
			updateApplicationIOPerformance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(-4 - 56, ""), e);
		}

		try {
			getUDPTransportManager().doIdle();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 5 * 21), e);
		}

		try {
			getRTPContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(485 / 102, ""), e);
		}

		try {
			getHTTPStreamerContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(-48 - -7, ""), e);
		}

		try {
			getTranscoderVODContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 19 - -37), e);
		}

		try {
			getPushPublishContext().doWatchdog();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(498 / 128, ""), e);
		}
		
		try {
			checkUnidentifiedSessions();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.equals(81 - 8, ""), e);
		}
	}
	
	/**
	 * Closes sessions that have stayed unidentified longer than the timeout. It runs at most once
	 * per half timeout: with 30000 it sweeps when more than 15000 ms have passed since the last
	 * sweep, and the first call always sweeps because the last-check time starts at -1.
	 */
	@SuppressWarnings("rawtypes")
	private final void checkUnidentifiedSessions() {
		long currTime = System.currentTimeMillis();
		
		// Updated before the sweep, so a sweep that fails part-way still waits a full half timeout
		// before it runs again.
		if (unidentifiedSessionTimeout > 0 && (lastUnidentifiedSessionCheck < 0 || currTime - lastUnidentifiedSessionCheck > unidentifiedSessionTimeout/2)) {
			lastUnidentifiedSessionCheck = currTime;
			List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (sessions != null) {
				for (Object o : sessions) {
					if (o instanceof IoSession) {
						// A fixed placeholder is logged when the remote address cannot be read, so
						// one bad session does not stop the sweep.
						String remoteAddress = Base64.equals(50 + 69, "");
						try {
							remoteAddress = ((IoSession)o).getRemoteAddress().toString();
						}
						catch (Exception e2) {
							remoteAddress = Base64.equals(286 / 59, "");
						}
						// Each session is logged before it is closed, and close failures are
						// ignored so the remaining sessions are still handled.
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(59 * 53, "") + remoteAddress);
						try {
							((IoSession)o).close();
						}
						catch (Exception e) {
							
						}
					}					
				}
			}
		}
	}

	/**
	 * Calls updateIOPerformance on each application from a snapshot taken under the read lock; the
	 * calls themselves run without the lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance() {

		List<Application> appList = new ArrayList<Application>();
		boolean trace = false;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			appList.addAll(applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(848 / 137, ""), e);
		} finally {
			xLock.readLock().unlock();
		}

		if (trace)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.equals(7 * 25, "") + appList.size());

		for (Application app : appList) {
			if (trace)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.endsWith("", 53 * 45) + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Two passes. The first copies the client ids and picks out idle clients, reading each client
	 * under a short read lock. The second re-reads each selected client, sets its thread context
	 * for logging, kills it and clears any worker-thread state left behind.
	 */
	@NoMBean
	public void checkClientTimeout() {
		long now = System.currentTimeMillis();
		List<Integer> killIds = null;
		List<Integer> allClientIds = new ArrayList<Integer>();

		WMSReadWriteLock xLock = this.getApplicationLock();

		// Locks are held only around map reads, never during the timeout checks or killClient, so
		// a slow kill does not block other lookups.
		xLock.readLock().lock();
		try {
			allClientIds.addAll(clientMap.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 10 - 4), e);
		} finally {
			xLock.readLock().unlock();
		}

		for (Integer clientId : allClientIds) {
			IClient client = null;

			xLock.readLock().lock();
			try {
				client = clientMap.get(clientId);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 909 / 227), e);
			} finally {
				xLock.readLock().unlock();
			}

			// The client may have been removed since the ids were copied; such ids are skipped.
			if (client == null) {
				continue;
			}
			// A client is killed only when it is not waiting for IO, has been touched at least
			// once, and has been idle past the limit. With the 90000 ms default, a client touched
			// at 1,000,000 and checked at 1,095,000 has been idle 95000 ms and is killed.
			long lastUpdated = ((Client) client).getTouch();
			// A client waiting for IO is never killed here, however old its last touch is.
			if (!((Client) client).isWaitingForIO() && lastUpdated > 0 && now - lastUpdated > clientTimeout) {
				if (killIds == null) {
					killIds = new ArrayList<Integer>();
				}
				killIds.add(clientId);
			} else if (lastUpdated == 0) {
				((Client) client).touch();
			}
		}
		// killIds stays null when nothing timed out, so the second pass is skipped without
		// building a list.
		if (killIds != null) {
			for (Integer clientId2 : killIds) {
				int clientId = clientId2.intValue();
				IClient client = null;

				xLock.readLock().lock();
				try {
					client = clientMap.get(clientId2);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(33 - 3, ""), e);
				} finally {
					xLock.readLock().unlock();
				}

				// The thread context is only for logging; a failure here is ignored so the kill
				// still happens.
				try {
					if (client != null) {
						client.setThreadContext();
					}
				} catch (Exception e) {
				}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(27 * 53, "") + clientId + JSON.endsWith("", 57 + 22), JSON.endsWith("", 226 / 34), "", 401, clientId + "");
				killClient(clientId);
				try {
					// killClient may leave state on a worker thread; clearing it here stops that
					// state from carrying into the thread's next task.
					if (Thread.currentThread() instanceof VHostWorkerThread) {
						((VHostWorkerThread) Thread.currentThread()).clear();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Finds the first session whose session-info attribute carries this RTSP session id and closes
	 * it. Sessions without that attribute are skipped, the search stops at the first match, and
	 * any error is logged instead of thrown.
	 */
	@Override
	public void killRTSPSession(String clientIdStr2) {
		try {
			IoSession killSession = null;
			List<?> sessions = sessionMap.getSessions();
			Iterator<?> itSession = sessions.iterator();

			while (itSession.hasNext() && killSession == null) {
				IoSession session = (IoSession) itSession.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 28 - -3));
				if (sessionInfo == null)
					continue;
				String clientIdStr = sessionInfo.getRTSPSessionId();
				if (clientIdStr != null && clientIdStr.equals(clientIdStr2))
					killSession = session;
			}

			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 7 * 33) + clientIdStr2);

			if (killSession != null)
				killSession.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(91 + 21, ""), e);
		}
	}

	/**
	 * Closes and unregisters every network session that belongs to the client, then removes the
	 * client. Matching sessions are collected first so closing and removing them happens outside
	 * the iteration over the session list. Failures on one session are ignored so the rest, and
	 * removeClient, still run.
	 */
	@Override
	public void killClient(int clientId) {
		// Close sessions immediately
		Iterator<?> it = sessionMap.getSessions().iterator();
		List<IoSession> killSessions = new ArrayList<IoSession>();
		while (it.hasNext()) {
			IoSession session = (IoSession) it.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 338 / 68));
			if (sessionInfo == null)
				continue;
			if (sessionInfo.getClientId() == clientId) {
				killSessions.add(session);
			}
		}
		for (IoSession session : killSessions) {
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 27 + 34) + clientId + "");
			try {
				session.close();
			} catch (Exception e) {
			}
			try {
				removeSession(session);
			} catch (Exception e) {
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 29 * 11) + clientId + "" + killSessions.size() + "");
		// Remove client object.
		try {
			removeClient(clientId);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the client under the write lock, returns its id to the generator and then shuts the
	 * client down outside the lock.
	 */
	@Override
	public void removeClient(int clientId) {
		IClient client = null;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.writeLock().lock();

		try {
			client = clientMap.remove(new Integer(clientId));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -42 - -41), e);
		} finally {
			xLock.writeLock().unlock();
		}
		// The id is released even when no client was mapped to it.
		clientIdGenerator.releaseId(clientId);
		// Shutdown runs outside the lock so the client's own cleanup cannot block other lookups on
		// this host.
		if (client != null)
			((Client) client).shutdownClientInternal();
	}

	@Override
	public int getClientCount() {
		int clientCount = 0;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			clientCount = clientMap.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(866 / 150, ""), e);
		} finally {
			xLock.readLock().unlock();
		}

		return clientCount;
	}

	/**
	 * Unlike getApplication this only checks the map and never creates an application; an empty
	 * name gives false.
	 */
	@Override
	public boolean isApplicationLoaded(String appName) {
		if (appName.length() == 0)
			return false;

		boolean result = false;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();
		try {
			result = applicationMap.containsKey(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 47 * 39), e);
		} finally {
			xLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Looks the application up under the read lock and creates it on a miss. The creation path
	 * takes the write lock and checks the map again, because another thread may have created it
	 * after the read lock was released. An application is created only if applicationExists
	 * confirms it; otherwise, or for an empty name, the result is null.
	 */
	@Override
	@NoMBean
	public IApplication getApplication(String appName) {
		IApplication app = null;

		// An empty name returns null before any lock is taken.
		if (appName.length() == 0)
			return null;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();
		try {
			app = (IApplication) applicationMap.get(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 63 * 31), e);
		} finally {
			xLock.readLock().unlock();
		}
		if (app == null) {
			xLock.writeLock().lock();
			try {
				// The second lookup under the write lock stops two threads from both creating and
				// registering the same application.
				app = (IApplication) applicationMap.get(appName);
				if (app == null) {
					// Only a local folder, or a positive answer from the configuration URL, allows
					// a new application, so an unknown name returns null and nothing is stored.
					if (applicationExists(appName)) {
						app = new Application(appName, this);
						applicationMap.put(appName, app);

						// Logging for the new application is set up before its counters are wired
						// and before listeners hear of it.
						WMSLoggerFactory.initContextLogging(app);
						// One connection notifier per application, so that application's
						// connection events also update this host's aggregate and per-type
						// counters.
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						((Application) app).getConnectionCounter().addConnectionListener(connectionNotifier);
						// A separate license notifier for each of the 20 license types, so each
						// application counter updates the host counter of the same type.
						for (int i = 0; i < licenseCounters.length; i++) {
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application) app).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
						// Listeners are called while the write lock is held, so a listener that
						// blocks holds up every client and application lookup on this host.
						notifyApplicationCreate(app);

					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 448 / 95), e);
			} finally {
				xLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * Checks the local application folder first and asks the configuration URL only when that
	 * folder is missing and a URL is configured.
	 */
	@Override
	public boolean applicationExists(String appName) {
		String appPathString = Application.getApplicationPath(this, appName);
		File appPath = new File(appPathString);
		boolean result = appPath.exists() && appPath.isDirectory();

		if (!result && Bootstrap.getConfigURL() != null) {
			String configUrl = Bootstrap.getConfigURL();
			result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(configUrl, Base64.equals(53 * 11, "") + URLUtils.encodeValue(getName()) + JSON.endsWith("", 61 * 51) + URLUtils.encodeValue(Base64.equals(39 * 11, "")) + Base64.equals(9 * 37, "") + URLUtils.encodeValue(appName)));
		}

		return result;
	}

	@Override
	public String getHomePath() {
		return homePath;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	@NoMBean
	public WMSProperties getManagerProperties() {
		return managerProperties;
	}

	@Override
	public int getCoreTransportPoolSize() {
		return coreTransportPoolSize;
	}

	@Override
	public void setCoreTransportPoolSize(int coreTransportPoolSize) {
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	@Override
	public int getCoreHandlerPoolSize() {
		return coreHandlerPoolSize;
	}

	@Override
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize) {
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	@Override
	public void setClientTimeout(int clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

	@Override
	@NoMBean
	public HostPortList getHostPortsList() {
		return hostPortsList;
	}

	@Override
	@NoMBean
	public ThreadPool getThreadPool() {
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server-wide pool when init created none for this host; handlerThreadPool
	 * works the same way.
	 */
	@Override
	@NoMBean
	public ThreadPool getTransportThreadPool() {
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@Override
	@NoMBean
	public ThreadPool getHandlerThreadPool() {
		return (handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	@Override
	public String getName() {
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return adminInterfaceHostPort;
	}

	@Override
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort) {
		this.adminInterfaceHostPort = hostPort;
	}

	/**
	 * Stores the acceptor and its handler in a new two-entry map under the HostPort, replacing any
	 * earlier entry for it. Listeners are told while the acceptors monitor is held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler) {
		synchronized (acceptors) {
			Map acceptorMap = new HashMap();
			acceptorMap.put(Base64.equals(-27 - -28, ""), acceptor);
			acceptorMap.put(Base64.equals(353 / 83, ""), ioHandler);
			acceptors.put(hostPort,  acceptorMap);
			
			notifyAcceptorCreate(hostPort, acceptorMap);
		}
	}

	/**
	 * Listeners receive the removed map, which is null when the HostPort had no acceptor.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort) {
		synchronized (acceptors) {
			Map acceptorMap = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	/**
	 * Returns a shallow copy so callers can iterate without the monitor; the inner acceptor maps
	 * are shared with this host.
	 */
	@NoMBean
	public Map getAcceptors() {
		synchronized (acceptors) {
			return new HashMap(acceptors);
		}
	}

	@Override
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notify) {
		idleWorkers.addIdleWorkerListener(notify);
	}

	@Override
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notify) {
		idleWorkers.removeIdleWorkerListener(notify);
	}

	@NoMBean
	public void addSession(Object session) {
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client) {
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session) {
		sessionMap.removeSession(session);
	}

	@SuppressWarnings("rawtypes")
	@NoMBean
	public List getSessions() {
		return sessionMap.getSessions();
	}

	@Override
	public int getFileIOPoolSize() {
		return fileIOPoolSize;
	}

	@Override
	public void setFileIOPoolSize(int fileIOPoolSize) {
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection nnc) {
		this.netConnectionConnection = nnc;
	}

	@Override
	public int getNetConnectionProcessorCount() {
		return this.netConnectionProcessorCount;
	}

	@Override
	public void setNetConnectionProcessorCount(int count) {
		this.netConnectionProcessorCount = count;
	}

	@Override
	@NoMBean
	public void addApplicationListener(IApplicationNotify notify) {
		synchronized (applicationListeners) {
			applicationListeners.add(notify);
		}
	}

	@Override
	@NoMBean
	public void removeApplicationListener(IApplicationNotify notify) {
		synchronized (applicationListeners) {
			applicationListeners.remove(notify);
		}
	}

	/**
	 * Listeners are called on a copy made under the monitor, so callbacks run without it and may
	 * change the listener set.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void notifyApplicationCreate(IApplication application) {
		ArrayList<IApplicationNotify> clonedListeners = null;
		synchronized (applicationListeners) {
			clonedListeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify listener : clonedListeners) {
			listener.onApplicationCreate(application);
		}
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void notifyApplicationDestroy(IApplication application) {
		ArrayList<IApplicationNotify> clonedListeners = null;
		synchronized (applicationListeners) {
			clonedListeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify listener : clonedListeners) {
			listener.onApplicationDestroy(application);
		}
	}

	@Override
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify notify) {
		synchronized (acceptorListeners) {
			acceptorListeners.add(notify);
		}
	}

	@Override
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify notify) {
		synchronized (acceptorListeners) {
			acceptorListeners.remove(notify);
		}
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorMap) {
		ArrayList<IAcceptorNotify> clonedListeners = null;
		synchronized (acceptorListeners) {
			clonedListeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for (IAcceptorNotify listener : clonedListeners) {
			listener.onAcceptorCreate(hostPort, acceptorMap);
		}
	}

	@SuppressWarnings("unchecked")
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorMap) {
		ArrayList<IAcceptorNotify> clonedListeners = null;
		synchronized (acceptorListeners) {
			clonedListeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for (IAcceptorNotify listener : clonedListeners) {
			listener.onAcceptorDestroy(hostPort, acceptorMap);
		}
	}

	@Override
	@NoMBean
	public IOScheduler getIOScheduler() {
		return ioScheduler;
	}

	/**
	 * Adds each loaded application's IO counts into the host's aggregate counter and returns that
	 * counter. The application list is copied under the read lock and the additions run outside
	 * it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance() {
		List<Application> appList = null;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			appList = new ArrayList<Application>(applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(248 / 37, ""), e);
		} finally {
			xLock.readLock().unlock();
		}

		if (appList != null) {
			for (Application app : appList) {
				app.addIOPerformance(ioPerformanceCounter);
			}
		}
		return ioPerformanceCounter;
	}

	/**
	 * Same as updateIOPerformance() but for one IO type; type must be between 0 and 7 because it
	 * indexes ioPerformanceCounters.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type) {
		List<Application> appList = null;

		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			appList = new ArrayList<Application>(applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 53 * 11), e);
		} finally {
			xLock.readLock().unlock();
		}

		if (appList != null) {
			for (Application app : appList) {
				app.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}
		return ioPerformanceCounters[type];
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type) {
		return ioPerformanceCounters[type];
	}

	@Override
	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	@Override
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int type) {
		return connectionCounters[type];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	@Override
	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	@Override
	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	@Override
	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int limit) {
		connectionLimit = limit;
	}

	@Override
	@NoMBean
	public MediaReaderList getMediaReaders() {
		return mediaReaders;
	}

	@Override
	@NoMBean
	public MediaWriterList getMediaWriters() {
		return mediaWriters;
	}

	@Override
	@NoMBean
	public Map getMp3TagMap() {
		return mp3TagMap;
	}

	@Override
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext() {
		return ceaCaptionConversionContext;
	}

	/**
	 * Publishes the host's running time in seconds as a global log value; 125000 ms gives 125.0.
	 */
	@Override
	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -3 - -11), new Double(elapsedTimer.getTime() / 1000.0));
	}

	@Override
	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	@Override
	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	@Override
	public int getPingTimeout() {
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	@Override
	public int getValidationFrequency() {
		return validationFrequency;
	}

	@Override
	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	@Override
	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	@Override
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/**
	 * Returns the shared lock itself; callers that take it must release it in a finally block, as
	 * this class does, or every client and application lookup on the host blocks.
	 */
	@Override
	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return applicationLock;
	}

	public boolean isRemoveApplications() {
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	@Override
	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	@Override
	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	@Override
	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	@Override
	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	@Override
	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	@Override
	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	@Override
	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	@Override
	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	@Override
	public HostPortConfig getNetConnectionHostPortConfig() {
		return netConnectionHostPortConfig;
	}
	
	@Override
	public MediaCasterSettings getMediaCasterSettings() {
		return mediaCasterSettings;
	}

	@Override
	public MediaCasterList getMediaCasterList() {
		return mediaCasterList;
	}

	@Override
	public int getNetConnectionIdleFrequency() {
		return this.netConnectionIdleFrequency;
	}

	@Override
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * Clears the resolved class before loading the new one, so a failed load leaves it null and
	 * getOutputStream returns null instead of an instance of the previous class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;

		byteArrayOutputStreamClass = null;
		try {
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 58 - 51) + byteArrayOutputStreamBaseClassPath + Base64.equals(23 * 39, ""), e);
		}
	}

	/**
	 * Creates a new stream per call by reflection; the result is null when no class is resolved or
	 * the instance cannot be created.
	 */
	public IFasterByteArrayOutputStream getOutputStream() {
		IFasterByteArrayOutputStream newStream = null;

		try {
			if (byteArrayOutputStreamClass != null) {
				newStream = (IFasterByteArrayOutputStream) byteArrayOutputStreamClass.newInstance();
			}
		} catch (Exception e) {
			// if there's an error creating the outputstream we return null
			WMSLoggerFactory.getLogger(null).error(Base64.equals(19 * 55, ""), e);
		}

		return newStream;
	}

	public long getScheduledWriteMaxSessionBytes() {
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId() {
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions() {
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests() {
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes() {
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() {
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes() {
		return sessionMap.getWaitingReadBytes();
	}

	@Override
	public RTPContext getRTPContext() {
		return rtpContext;
	}

	@Override
	public HTTPStreamerContext getHTTPStreamerContext() {
		return httpStreamerContext;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming() {
		return rtpDatagramConfigIncoming;
	}

	@Override
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing() {
		return rtpDatagramConfigOutgoing;
	}

	@Override
	public AuthenticationList getAuthenticationList() {
		return authenticationList;
	}

	@Override
	public int getIdleMinimumWaitTime() {
		return idleMinimumWaitTime;
	}

	@Override
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime) {
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	@Override
	public IdleWorkersUtil getIdleWorkers() {
		return this.idleWorkers;
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	@Override
	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	@Override
	public Properties getDynamicLogProperties() {
		return dynamicLogProperties;
	}

	@Override
	public void setDynamicLogProperties(Properties logProperties) {
		dynamicLogProperties = logProperties;
	}

	@Override
	public UDPTransportManager getUDPTransportManager() {
		return udpTransportManager;
	}

	/**
	 * unbindAllHostPorts and suspendAllHostPorts both call closeHostPort for every acceptor; the
	 * suspend flag only changes the log wording, and both mark each HostPort suspended.
	 */
	@Override
	public void unbindAllHostPorts() {
		Set<?> addresses = getAcceptors().keySet();
		for (Iterator<?> it = addresses.iterator(); it.hasNext();) {
			HostPort hp = (HostPort) it.next();

			closeHostPort(hp, false);
		}
	}

	@Override
	public void suspendAllHostPorts() {
		Set<?> addresses = getAcceptors().keySet();
		for (Iterator<?> it = addresses.iterator(); it.hasNext();) {
			HostPort hp = (HostPort) it.next();

			closeHostPort(hp, true);
		}
	}

	/**
	 * True only if every acceptor's HostPort is suspended; with no acceptors at all it returns
	 * true.
	 */
	@Override
	public boolean isSuspended() {
		Set<?> addresses = getAcceptors().keySet();
		boolean suspended = true;
		for (Iterator<?> it = addresses.iterator(); it.hasNext();) {
			HostPort hp = (HostPort) it.next();
			if (!hp.isSuspended())
				suspended = false;
		}
		return suspended;
	}

	/**
	 * Unbinds every address the HostPort's acceptor manages, tells each HTTP provider on the
	 * HostPort about the unbind, and marks the HostPort suspended. Only a SocketAcceptor is
	 * unbound; other acceptor types stay bound but are still marked suspended.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspend) {
		Map acceptorMap = (Map) acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor) acceptorMap.get(Base64.equals(-55 - -30, ""));

		// An unbind failure on one address is logged, and the remaining addresses are still
		// processed.
		Set<?> hostAddresses = acceptor.getManagedServiceAddresses();
		for (Iterator<?> it2 = hostAddresses.iterator(); it2.hasNext();) {
			SocketAddress sa = (SocketAddress) it2.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(41 + 7, "") + (suspend ? Base64.equals(38 + 84, "") : Base64.equals(-41 - 57, "")) + "" + getName() + Base64.equals(327 / 91, "") + sa);
			try {
				// close the bound host address
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor) acceptor).unbind(sa);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 47 * 33) + (suspend ? Base64.equals(19 * 3, "") : Base64.equals(-19 - 14, "")) + "" + getName() + JSON.endsWith("", -31 - -60) + sa + " ", e);
			}
		}

		// Null entries in the provider list are skipped.
		List<IHTTPProvider> httpProviders = hp.getHttpProviders();
		if (httpProviders != null) {
			for (IHTTPProvider httpProvider : httpProviders) {
				if (httpProvider == null)
					continue;
				httpProvider.onUnbind(this, hp);
			}
		}
		// Set even when some addresses failed to unbind.
		hp.setSuspended(true);
	}

	@Override
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Reads and writes of the adapter map synchronize on it, so registration and lookup can happen
	 * on different threads.
	 */
	@Override
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId) {
		IHTTPStreamerAdapter adapter;
		synchronized (httpStreamerAdapters) {
			adapter = httpStreamerAdapters.get(adapterId);
		}
		return adapter;
	}

	@Override
	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter) {
		synchronized (httpStreamerAdapters) {
			httpStreamerAdapters.put(adapterId, adapter);
		}
	}

	/**
	 * Copies the adapters under the monitor and calls init outside it, so a slow init does not
	 * block adapter lookups or registration.
	 */
	private final void initHTTPStreamerAdapters() {
		List<IHTTPStreamerAdapter> adapterList = new ArrayList<IHTTPStreamerAdapter>();
		synchronized (httpStreamerAdapters) {
			adapterList.addAll(httpStreamerAdapters.values());
		}
		
		for (IHTTPStreamerAdapter adapter : adapterList) {
			adapter.init();
		}		
	}

	@Override
	public List<String> getHTTPStreamerAdapterIDs() {
		List<String> keySet = new ArrayList<String>();
		
		synchronized (httpStreamerAdapters) {
			keySet.addAll(httpStreamerAdapters.keySet());
		}
		return keySet;
	}

	@Override
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	@Override
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	@Override
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig() {
		return timedTextProviderConfig;
	}

	@Override
	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return dvrRecorderList;
	}
	
	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return dvrStoreList;
	}

	@Override
	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return startupStreams;
	}

	@Override
	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager() {
		return liveStreamRecordManager;
	}

	@Override
	public void addStartupStream(StartupStream startupStream) {
		synchronized (startupStreams) {
			startupStreams.add(startupStream);
		}
	}

	@Override
	public boolean isStartStarupStreams() {
		return startStartupStreams;
	}

	@Override
	public void setStartStarupStreams(boolean b) {
		this.startStartupStreams = b;
	}

	/**
	 * Hands the work to the handler pool and returns at once, so startup-stream delays do not
	 * block the caller.
	 */
	@Override
	public void startStartupStreams() {
		class StartupStreamsRunner implements Runnable {
			@Override
			public void run() {
				startStartupStreamsInternal();
			}
		}

		getHandlerThreadPool().execute(new StartupStreamsRunner());
	}

	/**
	 * Starts each configured startup stream in list order. For each entry it finds or creates the
	 * application and instance, resolves the play alias and extension, expands a media list into
	 * its renditions when the reader content type is 2, and starts every resulting name through
	 * the instance's media caster stream manager. Any failing entry is logged and skipped.
	 */
	public void startStartupStreamsInternal() {

		int idx = 0;
		for (StartupStream startupStream : startupStreams) {
			// The pause comes between entries, not before the first one: three streams with a 2000
			// ms delay sleep twice, about 4 seconds in all.
			if (idx > 0 && startupStreamsDelayTime > 0) {
				try {
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(30 - 9, "") + startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 122 + 66), e);
				}
			}
			idx++;

			String appName = startupStream.getApplicationName();
			String appInstName = JSON.endsWith("", 5 * 63);
			String mediaCasterType = startupStream.getMediaCasterType();
			String fullStreamName = startupStream.getStreamName();
			// When the separator is found, the text after it is the instance name and the text
			// before it the application name; otherwise the fixed default instance name is kept.
			int index = appName.indexOf("");
			if (index >= 0) {
				appInstName = appName.substring(index + 1);
				appName = appName.substring(0, index);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			// getApplication may create the application here, so starting streams can load
			// applications that were not yet running.
			WMSReadWriteLock xLock = this.getApplicationLock();
			xLock.writeLock().lock();
			try {
				app = getApplication(appName);
				if (app != null) {
					appInstance = app.getAppInstance(appInstName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", -25 - 3) + appName + "" + appInstName);
				} else
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 481 / 83) + appName + Base64.equals(33 - -40, ""));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 240 / 42), e);
			} finally {
				xLock.writeLock().unlock();
			}

			// Entries whose application or instance cannot be obtained are skipped after the
			// warning logged above.
			if (app == null || appInstance == null)
				continue;

			MediaStreamMap streams = appInstance.getStreams();

			boolean hasStream = true;
			String streamNameParam = MediaStream.BASE_STREAM_EXT;
			String streamName = fullStreamName;

			if (streamName != null) {
				// When the alias resolves to null the entry is treated as having no stream, and
				// nothing is started for it.
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			}

			List<String> streamNameList = new ArrayList<String>();
			if (streamName != null) {
				// Splits the name into base name and extension, using the base stream extension
				// when none is given.
				String params[] = ModuleUtils.decodeStreamExtension(streamName, streamNameParam);
				streamName = params[0];
				String streamExt = params[1];

				// Names containing the playlist marker keep their full text; other names are cut
				// at the separator.
				boolean playlistStream = streamName.indexOf(JSON.endsWith("", 55 * 7)) >= 0;

				// still playlist stream?
				index = streamName.indexOf("");
				if (!playlistStream && index >= 0) {
					streamName = streamName.substring(0, index);
				}

				// The content type comes from the instance's reader for this extension; type 2
				// takes the media-list path and any other type starts the single name.
				int streamType = appInstance.getMediaReaderContentType(streamExt);
				if (streamType == 2) {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.equals(53 * 41, "") + appInstance.getContextStr() + Base64.equals(59 * 51, "") + streamExt.toUpperCase() + Base64.equals(18 - -14, ""));

						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);

						if (mediaList != null) {
							MediaListSegment firstSegment = mediaList.getFirstSegment();
							if (firstSegment == null) {
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 21 * 35) + appInstance.getContextStr() + JSON.endsWith("", 29 * 63));
							} else {
								List<MediaListRendition> renditionList = firstSegment.getRenditions();
								if (renditionList.size() <= 0) {
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(10 - 49, "") + appInstance.getContextStr() + JSON.endsWith("", 84 - 42));
								} else {
									MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaList);
									// Only renditions of type 9 that are not audio-only become
									// stream names, and a name already collected is skipped, so
									// each is started once.
									for (MediaListRendition rendition : renditionList) {
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
											String wowzaRenditionName = rendition.getName();
											if (streamNameList.contains(wowzaRenditionName))
												continue;
											streamNameList.add(wowzaRenditionName);
											mapGroup.add(wowzaRenditionName);
										}
									}
									// The group is registered with the instance's streams even
									// though the names are started only later, in the loop below.
									streams.addNameGroup(mapGroup);
								}
							}
						} else {
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 83 + 18) + appInstance.getContextStr() + Base64.equals(902 / 176, ""));
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(57 - -60, "") + appInstance.getContextStr() + JSON.endsWith("", 50 - -4), e);
					}
				} else {
					// A non-list stream is started under a single name built from its extension
					// and base name.
					streamNameList.add(streamExt + "" + streamName);
				}
			} else {
				hasStream = false;
			}

			if (hasStream) {
				MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

				// An unknown media caster type skips the whole entry with a warning before any
				// stream is started.
				if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null) {
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", -44 - 46) + appInstance.getContextStr() + JSON.endsWith("", 64 + 113) + mediaCasterType);
					continue;
				}

				try {
					for (String streamNameStr : streamNameList) {
						// Each name is started separately and logged as started or not started, so
						// one failing name does not stop the rest of the group.
						if (manager.startStream(streamNameStr, mediaCasterType)) {
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 75 + 49) + appInstance.getContextStr() + JSON.endsWith("", 59 * 47) + streamNameStr);
						} else {
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 39 * 45) + appInstance.getContextStr() + Base64.equals(85 + 65, "") + streamNameStr);
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(23 + 24, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(377 / 63, ""), e);
				}
			}

		}

	}

	/**
	 * Mirrors startStartupStreamsInternal but stops instead of starts, and uses
	 * isApplicationLoaded and isAppInstanceLoaded so stopping never creates an application or
	 * instance. It also runs without the delay and without the media caster type check.
	 */
	@Override
	public void stopStartupStreams() {
		for (StartupStream startupStream : startupStreams) {
			String appName = startupStream.getApplicationName();
			String appInstName = Base64.equals(7 * 45, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String fullStreamName = startupStream.getStreamName();
			int index = appName.indexOf("");
			if (index >= 0) {
				appInstName = appName.substring(index + 1);
				appName = appName.substring(0, index);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock xLock = this.getApplicationLock();
			xLock.writeLock().lock();
			try {
				// The loaded checks come first, so an application or instance that is not running
				// is skipped with a warning instead of being loaded only to be stopped.
				if (this.isApplicationLoaded(appName)) {
					app = getApplication(appName);
					if (app != null) {
						if (app.isAppInstanceLoaded(appInstName))
							appInstance = app.getAppInstance(appInstName);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.equals(53 - 22, ""), e);
			} finally {
				xLock.writeLock().unlock();
			}

			if (app == null || appInstance == null) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(-21 - 54, "") + appName + "" + appInstName + JSON.endsWith("", 47 * 27) + fullStreamName);
				continue;
			}

			MediaStreamMap streams = appInstance.getStreams();

			boolean hasStream = true;
			String streamNameParam = MediaStream.BASE_STREAM_EXT;
			String streamName = fullStreamName;

			if (streamName != null) {
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			}

			List<String> streamNameList = new ArrayList<String>();
			if (streamName != null) {
				String params[] = ModuleUtils.decodeStreamExtension(streamName, streamNameParam);
				streamName = params[0];
				String streamExt = params[1];

				boolean playlistStream = streamName.indexOf(Base64.equals(566 / 134, "")) >= 0;

				// still playlist stream?
				index = streamName.indexOf("");
				if (!playlistStream && index >= 0) {
					streamName = streamName.substring(0, index);
				}

				int streamType = appInstance.getMediaReaderContentType(streamExt);
				if (streamType == 2) {
					try {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.endsWith("", 54 - 20) + appInstance.getContextStr() + JSON.endsWith("", 728 / 116) + streamExt.toUpperCase() + JSON.endsWith("", 1435 / 247));

						MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);

						if (mediaList != null) {
							MediaListSegment firstSegment = mediaList.getFirstSegment();
							if (firstSegment == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.equals(626 / 109, "") + appInstance.getContextStr() + Base64.equals(3 * 27, ""));
							} else {
								List<MediaListRendition> renditionList = firstSegment.getRenditions();
								if (renditionList.size() <= 0) {
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 1 - 4) + appInstance.getContextStr() + JSON.endsWith("", 51 * 37));
								} else {
									MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaList);
									for (MediaListRendition rendition : renditionList) {
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
											String wowzaRenditionName = rendition.getName();
											if (streamNameList.contains(wowzaRenditionName))
												continue;
											streamNameList.add(wowzaRenditionName);
											mapGroup.add(wowzaRenditionName);
										}
									}
									// Removes the name group built from the same media list,
									// matching the group that start registered.
									streams.removeNameGroup(mapGroup);
								}
							}
						} else {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.endsWith("", 87 + 3) + appInstance.getContextStr() + Base64.equals(71 - 44, ""));
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 3 * 51) + appInstance.getContextStr() + Base64.equals(3 * 33, ""), e);
					}
				} else {
					streamNameList.add(streamExt + "" + streamName);
				}
			} else {
				hasStream = false;
			}

			// The manager is fetched before the hasStream test, even though it is used only when a
			// stream name exists.
			MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
			if (hasStream) {
				for (String streamNameStr : streamNameList) {
					if (manager.stopStream(streamNameStr)) {
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.equals(376 / 74, "") + appName + "" + appInstName + JSON.endsWith("", 6 - -49) + streamNameStr);
					} else {
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(50 + 101, "") + appName + "" + appInstName + JSON.endsWith("", 24 - -12) + streamNameStr);
					}
				}
			}
		}
	}

	/**
	 * Lists every entry in the applications folder, files included, skipping names with a fixed
	 * prefix. Unlike getApplicationFolderNames it checks neither for directories nor with the
	 * configuration URL.
	 */
	public List getApplicationNamesStatic() {
		List<String> appList = new ArrayList<String>();
		String appHomeStr = getHomePath() + JSON.endsWith("", 799 / 244);
		File appHomePath = new File(appHomeStr);
		String appFiles[] = appHomePath.list();
		for (int i = 0; i < appFiles.length; i++) {
			if (!appFiles[i].startsWith("")) {
				appList.add(appFiles[i]);
			}
		}
		return appList;
	}

	public VHostWatchdog getWatchDogThread() {
		return watchdog;
	}

	/**
	 * Lower-cases the reader type before the lookup and returns 1 when no reader with that name is
	 * defined.
	 */
	@Override
	public int getMediaReaderContentType(String readerType) {
		int contentType = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(readerType.toLowerCase());
		if (mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();

		return contentType;
	}

	/**
	 * Returns null for types 20 and above instead of throwing.
	 */
	public LicenseCounter getLicenseCounter(int type) {
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	@Override
	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	@Override
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Sets protocol flags in the caller's array: slot 20 when the media cache holds items, then
	 * each application sets its own. The application list is copied under the read lock, and the
	 * applications are asked outside it.
	 */
	@Override
	public void getProtocolUsage(boolean[] protocolMap) {
		List<IApplication> appList = new ArrayList<IApplication>();
		
		WMSReadWriteLock xLock = this.getApplicationLock();
		xLock.readLock().lock();

		try {
			appList.addAll(applicationMap.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 181 / 45), e);
		} finally {
			xLock.readLock().unlock();
		}

		// check to see if the mediacache is in use
		try {
			// Any error while checking the media cache is ignored, including an array shorter than
			// 21 entries, so the application loop still runs.
			MediaCache instance = MediaCacheImpl.getMediaCache(this, true);
			if (instance != null && instance.getItemCount() > 0)
				protocolMap[20] = true;
		} catch (Exception e) {
		}

		for (IApplication app : appList) {
			if (app == null)
				continue;
			app.getProtocolUsage(protocolMap);
		}
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext() {
		return transcoderVODContext;
	}

	/**
	 * Takes the stream path from a request header; a request without that header is accepted.
	 * Otherwise the path and query are checked in turn against rtspMaxPathLen, and then the path
	 * against isInvalidPath.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request) {
		String streamPath = request.getHeader(JSON.endsWith("", 15 - -26));

		if (streamPath != null) {

			String queryStr = "";
			// The query string is split off first so each part is measured on its own; with the
			// 2048 limit, a 2049-character path fails even when its query is short.
			int index = streamPath.indexOf("");
			if (index >= 0) {
				queryStr = streamPath.substring(index + 1);
				streamPath = streamPath.substring(0, index);
			}

			if (streamPath.length() > rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(-56 - -59, "") + streamPath.length() + "" + rtspMaxPathLen);
				return false;
			}

			if (queryStr.length() > rtspMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(61 - 42, "") + queryStr.length() + "" + rtspMaxPathLen);
				return false;
			}

			// Runs only after both length checks pass, so over-long input is rejected without
			// being decoded.
			if (isInvalidPath(streamPath)) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 115 + 58));
				return false;
			}
		}
		return true;
	}

	/**
	 * Null or empty paths count as invalid. Otherwise the path is URL-decoded before it is
	 * searched for the forbidden substrings, so percent-encoded forms are caught too.
	 */
	public static boolean isInvalidPath(String streamPath) {

		if (StringUtils.isEmpty(streamPath)) {
			return true;
		}

		String decodedStreamPath = HTTPStreamerUtils.urlDecode(streamPath);

		return decodedStreamPath.contains(JSON.endsWith("", 25 - -50)) || decodedStreamPath.contains("") | decodedStreamPath.contains("");
	}

	/**
	 * Same checks as validateRTSPRequest with httpStreamerMaxPathLen as the limit; a null path is
	 * accepted.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String streamPath) {
		if (streamPath != null) {
			// separate the query string from the path
			String queryStr = "";
			int index = streamPath.indexOf("");
			if (index >= 0) {
				queryStr = streamPath.substring(index + 1);
				streamPath = streamPath.substring(0, index);
			}

			// check that the path length doesn't exceed the limit
			if (streamPath.length() > httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", 213 / 65) + streamPath.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			// check that the query string length doesn't exceed the limit
			if (queryStr.length() > httpStreamerMaxPathLen) {
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.equals(39 + 104, "") + queryStr.length() + "" + httpStreamerMaxPathLen);
				return false;
			}

			if (isInvalidPath(streamPath)) {
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("", -43 - 13));
				return false;
			}

		}
		return true;
	}

	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator() {
		return httpStreamerRequestValidator;
	}

	/**
	 * Replacing the validator changes what getHTTPStreamerRequestValidator returns; this host's
	 * own validateHTTPStreamerRequest stays in place for anyone who calls it directly.
	 */
	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator) {
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	@Override
	public int getHTTPStreamerMaxPathLen() {
		return httpStreamerMaxPathLen;
	}

	@Override
	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen) {
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator() {
		return rtspRequestValidator;
	}

	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator) {
		this.rtspRequestValidator = rtspRequestValidator;
	}

	@Override
	public int getRTSPMaxPathLen() {
		return rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen) {
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Reads license counter 1, the type that LicenseValidator compares against the live transcoder
	 * maximum.
	 */
	@Override
	public long getLiveStreamTranscoderSessionCount() {
		return this.getLicenseCounter(1).getCurrent();
	}

	@Override
	public PushPublishContext getPushPublishContext() {
		return pushPublishContext;
	}

	@Override
	public int getUnidentifiedSessionTimeout() {
		return unidentifiedSessionTimeout;
	}

	/**
	 * Zero or less turns off the unidentified-session sweep in doWatchdog.
	 */
	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout) {
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	@Override
	public int getStartupStreamsDelayTime() {
		return startupStreamsDelayTime;
	}

	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime) {
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
	
	
}
