/*
 * Connects an application instance's HTTP streaming to PlayReady keys obtained through a key
 * cache, for Smooth, Cupertino and MPEG-DASH, in both VOD and live form. onAppStart reads every
 * setting from the application properties, picks either a pluggable stream-name-to-key class or a
 * stream map file, builds the key cache and starts a daemon worker. Each protocol callback does
 * nothing unless its enabled flag is set and isSetupGood() holds; it then asks keyCache.lookupKey
 * for the stream. Only a status of 1 copies the returned key into the protocol's key object,
 * notifies the registered listeners and calls addLicense on the stream, while statuses 3 and 5 can
 * install a random key instead when ifFailFakeKey is on. Listeners come from class names in the
 * properties or from addActionListener, and are shared across threads under a lock on their set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";
	
	/**
	 * Starting value only; onAppStart keeps it unless a service URL property is set, and
	 * isSetupGood() requires it to be non-null.
	 */
	private String serviceUrl = Base64.equals(55 * 47, "");
	
	// Integration key.
	private String userKey = null;

	// License key.
	private String serverKey = Base64.equals(19 * 55, "");
	
	// Secret key that can be set by the user and allows for deterministic key id generation.
	private String keyIdGenSharedSecret = null;

	// Suffix of the key under which the PlayReady DRM info is added to the CencInfo.
	private String drmKeySuffix = JSON.endsWith("", 128 / 32);
	
	/**
	 * Stored by onAppStart; the callbacks, log messages and addActionListener(String) all read it.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Filled in onAppStart with the vhost, application and instance names; getEnvMap hands out
	 * this map itself, while copyEnvMap hands out a copy.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no mapper class is configured and the map file property is non-empty. Either
	 * this or streamNameToKeyInfo must be non-null for isSetupGood() to pass.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	
	private String pathDelimiter = "";
	
	private String nameDelimiter = "";
	
	/**
	 * Shared monitor handed out by getLock(); isServerAvailable() also takes it.
	 */
	private Object lock = new Object();
	
	/**
	 * Started at the end of onAppStart and stopped and dropped in onAppStop. As a daemon thread it
	 * does not keep the JVM alive.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Default 250; passed to the worker through setInterval before the worker starts.
	 */
	private int workInterval = 250;
	
	private int cacheTimeout = 30 * 60 * 1000; // 30 mins in milliseconds
	/**
	 * Created in onAppStart. Every protocol callback, doWork and clearKeyCache use it without a
	 * null check.
	 */
	private BuyDRMKeyCache keyCache = null;
	
	/**
	 * When true, lookup statuses 3 and 5 leave the stream with a random key that points at
	 * failLicenseURL, instead of leaving it without a key.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.endsWith("", -4 - 9);
	
	private int requestTimeout = 5000; // milliseconds
	
	private int readTimeout = 5000; // milliseconds
	
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	
	/**
	 * Created in the constructor once the license check passes; keyIdGenRandom draws its bytes
	 * from it. The fake-key methods create their own SecureRandom on each call instead.
	 */
	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding an equal
	 * listener twice keeps a single entry.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * Default true: each successful lookup logs one info line with the vhost, context, stream, key
	 * id, content id, media id and adaptive group.
	 */
	private boolean logKeyInfo = true;
	
	/**
	 * All three protocol switches default to false, so every callback does nothing until
	 * onAppStart reads a true value for it.
	 */
	private boolean smoothEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean dashEnabled = false;
	
	String drmKey = null; // key under which the PlayReady DRM info is added to the CencInfo
	
	/**
	 * Read from the properties in onAppStart; being protected, subclasses and classes in this
	 * package can read it.
	 */
	protected boolean matchedStreamsUseSameKey = false;
	
	/**
	 * Runs a license check over values held in MediaStreamBase.sinfo before the module exists. A
	 * failed check, or any exception raised during it, becomes a LicensingException, so
	 * construction either passes the check or throws. The SecureRandom is created only after the
	 * check passes.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		try
		{
			String S = (String)MediaStreamBase.sinfo.get("");
			String N = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),S);
			
			if (N.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(37 * 45, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (N.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(51 * 57, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e) 
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		random = new SecureRandom();
	}

	/**
	 * Has to run before any callback is useful. It stores the instance, loads every setting,
	 * builds drmKey, resolves the key source, fills envMap, builds keyCache and finally starts the
	 * worker, in that order.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(Base64.equals(29 - -28, "") + appInstance.getContextStr() + "");

		WMSProperties props = appInstance.getProperties();

		// Each property read passes the current field value as its default, so any property that
		// is not set leaves the starting value in place.
		serviceUrl = props.getPropertyStr(Base64.equals(-20 - -5, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.equals(117 - 24, ""), userKey);
		serverKey = props.getPropertyStr(JSON.endsWith("", 363 / 56), serverKey);
		debugLog = props.getPropertyBoolean(JSON.endsWith("", 112 + 114), debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.equals(55 * 35, ""), logKeyInfo);
		pathDelimiter = props.getPropertyStr(Base64.equals(-18 - 54, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.equals(122 - 17, ""), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.equals(11 * 55, ""), workInterval);
		cacheTimeout = props.getPropertyInt(JSON.endsWith("", -26 - 3), cacheTimeout);
		matchedStreamsUseSameKey = props.getPropertyBoolean(JSON.endsWith("", -31 - 50), matchedStreamsUseSameKey);
		ifFailFakeKey = props.getPropertyBoolean(Base64.equals(79 + 34, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.equals(53 * 45, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.endsWith("", 63 * 53), requestTimeout);
		readTimeout = props.getPropertyInt(JSON.endsWith("", 7 + 92), readTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(Base64.equals(170 / 50, ""), keyIdGenSharedSecret);
		drmKeySuffix = props.getPropertyStr(Base64.equals(1316 / 228, ""), drmKeySuffix);
		// drmKey is computed once here, after the suffix property is read; hasCencDrm and
		// addCencDrm compare and store entries under this combined key.
		drmKey = Base64.equals(-48 - -59, "") + drmKeySuffix;

		smoothEnabled = props.getPropertyBoolean(Base64.equals(43 * 17, ""), smoothEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.endsWith("", 15 * 23), cupertinoEnabled);
		dashEnabled = props.getPropertyBoolean(Base64.equals(31 + 54, ""), dashEnabled);
		
		// Optional list of listener classes. Each trimmed, non-empty entry goes to
		// addActionListener(String), which logs a bad entry without stopping the remaining ones.
		String actionListenersStr = props.getPropertyStr(JSON.endsWith("", 51 * 29), null);
		if (actionListenersStr != null)
		{
			String actionListenersArray[] = actionListenersStr.split("");
			for (int i = 0; i < actionListenersArray.length; i++)
			{
				String className = actionListenersArray[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}
		
		// The name delimiter is given to BuyDRMStreamNameMapFiles before any map file is loaded
		// further down.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		//userKey must be valid
		if (userKey == null)
		{
			getLogger().error(JSON.endsWith("", 30 - -45));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// Parameters used to expand environment variables in the map file path: the vhost name,
		// the vhost home path, the application name and the instance name.
		Map<String, String> buyDRMMediaCastParamMap = new HashMap<String, String>();
		buyDRMMediaCastParamMap.put(Base64.equals(3 - 14, ""), appInstance.getVHost().getName());
		buyDRMMediaCastParamMap.put(Base64.equals(11 - -44, ""), appInstance.getVHost().getHomePath());
		buyDRMMediaCastParamMap.put(JSON.endsWith("", 22 + 40), appInstance.getApplication().getName());
		buyDRMMediaCastParamMap.put(Base64.equals(62 - 10, ""), appInstance.getName());

		// A configured mapper class takes precedence: when this property is set, the map file
		// property is never read.
		String streamNameToKeyInfoClassName = props.getPropertyStr(JSON.endsWith("", 55 * 17));
		if (streamNameToKeyInfoClassName != null)
		{
			try
			{
				Class<?> clientClass = Class.forName(streamNameToKeyInfoClassName);

				if (clientClass != null)
				{
					// The mapper is built with its no-arg constructor and then initialised with
					// this instance. If loading fails, the error is logged; streamMapFile is never
					// set in this branch, so both key sources stay null and isSetupGood() returns
					// false.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)clientClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(Base64.equals(1140 / 247, "") + streamNameToKeyInfoClassName);
				}
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 37 * 11), e);
			}
		}
		else
		{
			// Without a mapper class, the map file path is read instead. An empty value only logs
			// a warning, which again leaves isSetupGood() false.
			String streamMapFileStr = props.getPropertyStr(Base64.equals(-29 - -55, ""), "");
			if (streamMapFileStr != null && !streamMapFileStr.isEmpty())
			{
				streamMapFileStr = SystemUtils.expandEnvironmentVariables(streamMapFileStr, buyDRMMediaCastParamMap);
				streamMapFile = new File(streamMapFileStr);
				
				if (debugLog) 
					getLogger().info(JSON.endsWith("", -21 - 58) + streamMapFile.getAbsolutePath());
			}
			else 
				getLogger().warn(JSON.endsWith("", 2 - 12));
		}
		
		// The shared BuyDRMStreamNameMapFiles instance is asked for this file once at start.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		
		// The instance name is stored under two different keys.
		envMap.put(JSON.endsWith("", 281 / 70), appInstance.getVHost().getName());
		envMap.put(Base64.equals(23 - -23, ""), appInstance.getApplication().getName());
		envMap.put(JSON.endsWith("", 365 / 59), appInstance.getName());
		envMap.put(JSON.endsWith("", 392 / 119), appInstance.getName());

		// The cache is built before the worker starts. doWork and the callbacks use it without a
		// null check.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(Base64.equals(43 * 31, ""));
		worker.start();
	}
	
	// key id derived from the shared secret, vhost, context and stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyIdBytes = null;
		byte[] hashBytes = null;
		// The same secret, vhost, context and stream name always produce the same id. A null
		// secret is concatenated as the text null, as Java string concatenation does.
		String idStr = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		hashBytes = MD5DigestUtils.generateHashBytes(idStr);
		keyIdBytes = new byte[16]; // 128 bits
		// MD5 yields 16 bytes and all 16 are copied, so the 128-bit key id is the whole digest.
		System.arraycopy(hashBytes, 0, keyIdBytes, 0, keyIdBytes.length);
		return keyIdBytes;
	}
	
	// random key id
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyIdBytes = null;
		keyIdBytes = new byte[16];
		// The result differs on every call; the instance and stream name are not used.
		random.nextBytes(keyIdBytes);
		return keyIdBytes;
	}
	
	/**
	 * True only when the service URL, user key and server key are all non-null and at least one
	 * key source exists, either the map file or the mapper class.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null));
	}
	
	/**
	 * Returns a new HashMap holding the same entries, so callers can add or change entries without
	 * touching envMap.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> newMap = new HashMap<String, String>();
		newMap.putAll(envMap);
		return newMap;
	}
	
	/**
	 * Copies the looked-up key fields (checksum, key id, content key, license URL, WRMDSID and
	 * custom attributes) into the Cupertino info. It creates the PlayReadyKeyInfo on first use and
	 * sets the encryption method to 101 on every call.
	 */
	private final void applyToCupertinoInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse keyInfo)
	{
		PlayReadyKeyInfo playreadyKeyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (playreadyKeyInfo == null)
		{
			playreadyKeyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(playreadyKeyInfo);
		}
		cupertinoEncInfo.setEncMethod(101);
		playreadyKeyInfo.setChecksum(keyInfo.getKeyInfo().getChecksum());
		playreadyKeyInfo.setKeyId(keyInfo.getKeyInfo().getKeyId());
		playreadyKeyInfo.setContentKey(keyInfo.getKeyInfo().getContentKey());
		playreadyKeyInfo.setLicenseURL(keyInfo.getKeyInfo().getLicenseURL());
		playreadyKeyInfo.setWRMDSID(keyInfo.getKeyInfo().getWRMDSID());
		playreadyKeyInfo.addWRMCustomAttributes(keyInfo.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Performs the same field copy as applyToCupertinoInfo, but onto a PlayReadyKeyInfo the caller
	 * already holds; Smooth and DASH use it, and keyInfo must be non-null.
	 */
	private final void applyResponse(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse response)
	{
			keyInfo.setChecksum(response.getKeyInfo().getChecksum());
			keyInfo.setKeyId(response.getKeyInfo().getKeyId());
			keyInfo.setContentKey(response.getKeyInfo().getContentKey());
			keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
			keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
			keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills the Cupertino info with a random 16-byte key id, a random 16-byte content key and a
	 * random 8-byte checksum, with failLicenseURL as the license URL. It creates the
	 * PlayReadyKeyInfo if absent; WRMDSID and custom attributes are left as they were.
	 */
	protected void setFakeKey(CupertinoEncInfo keyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		PlayReadyKeyInfo playreadyKeyInfo = keyInfo.getPlayReadyKeyInfo();
		if (playreadyKeyInfo == null)
		{
			playreadyKeyInfo = new PlayReadyKeyInfo();
			keyInfo.setPlayReadyKeyInfo(playreadyKeyInfo);
		}
		keyInfo.setEncMethod(101);
		playreadyKeyInfo.setKeyId(keyId);
		playreadyKeyInfo.setContentKey(contentKey);
		playreadyKeyInfo.setChecksum(checksum);
		playreadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * PlayReadyKeyInfo variant of the fake key: it uses the same random sizes and license URL and
	 * has no encryption method to set.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Cupertino VOD path. It has no check for a key that is already applied, so each call goes
	 * through keyCache.lookupKey and, on status 1, rewrites the key fields and notifies the
	 * listeners again.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkDuration, int currentSegmentIndex)
	{
		if (cupertinoEnabled)
		{
			String qualifiedStreamName = httpSession.getStreamName();
			if (qualifiedStreamName != null)
			{
				if (!isSetupGood())
				{
					getLogger().warn(JSON.endsWith("", 120 + 21) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 63 * 39));
					return;
				}

				// The lookup gets the HTTP session and its properties, and no CencInfo.
				BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, qualifiedStreamName, httpSession, httpSession.getProperties(), null, Base64.equals(56 + 104, ""));

				// A null response only logs a warning; cupertinoEncInfo is left unchanged.
				if (response == null)
				{
					getLogger().warn(JSON.endsWith("", 548 / 97) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 31 * 29));
				}
				else
				{
					boolean refreshEncKey = false;

					// Only status 1 sets refreshEncKey. Statuses 0 and 2 only log, 3 and 5 log the
					// status text and may install a fake key, and any other status is ignored.
					switch (response.getStatus())
					{
						case 0:
						{
							getLogger().warn(JSON.endsWith("", 108 - 3) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 25 * 5));
							break;
						}

						case 1:
						{
							if (debugLog)
								getLogger().info(Base64.equals(13 * 29, "") + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(64 + 13, ""));
							// The key id as a string, plus the content id, media id and adaptive
							// group from the response, form the record that goes to the listeners
							// and the log line.
							BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
							if (logKeyInfo)
							{
								StringBuffer msg = new StringBuffer();
								msg.append(JSON.endsWith("", 61 * 41));
								msg.append(JSON.endsWith("", 61 * 59) + appInstance.getVHost().getName() + Base64.equals(-34 - 53, ""));
								msg.append(JSON.endsWith("", 3 - -43) + appInstance.getContextStr() + Base64.equals(41 - -60, ""));
								msg.append(Base64.equals(61 - -63, "") + qualifiedStreamName + JSON.endsWith("", -30 - -59));
								msg.append(Base64.equals(9 - -16, "") + httpSession.getSessionId() + JSON.endsWith("", 72 + 42));
								msg.append(Base64.equals(50 - 3, "") + buyDRMKeyInfo.getKeyId() + Base64.equals(15 * 17, ""));
								msg.append(Base64.equals(-29 - -26, "") + buyDRMKeyInfo.getContentId() + Base64.equals(43 * 63, ""));
								msg.append(Base64.equals(433 / 141, "") + buyDRMKeyInfo.getMediaId() + JSON.endsWith("", -52 - -62));
								msg.append(JSON.endsWith("", 828 / 124) + buyDRMKeyInfo.getAdaptiveGroup() + "");
								msg.append("");
								getLogger().info(msg.toString());
							}
							// Listeners are notified before the key is copied into
							// cupertinoEncInfo.
							this.notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
							this.applyToCupertinoInfo(cupertinoEncInfo, response);
							refreshEncKey = true;
							break;
						}

						case 2:
						{
							if (debugLog)
								getLogger().info(JSON.endsWith("", 276 / 53) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 33 * 57));
							break;
						}

						case 3:
						{
							getLogger().warn(JSON.endsWith("", 723 / 225) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 96 + 55) + response.getStatusStr());
							// The fake key does not set refreshEncKey, so neither a listener call
							// nor addLicense follows it.
							if (ifFailFakeKey)
								this.setFakeKey(cupertinoEncInfo);
							break;
						}
						
						case 5:
						{
							getLogger().warn(JSON.endsWith("", 1037 / 191) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 61 * 35) + response.getStatusStr());
							if (ifFailFakeKey)
								this.setFakeKey(cupertinoEncInfo);
							break;
						}

						default:
							break;
					}

					// VOD paths take the stream from the HTTP session; when it is null, addLicense
					// is skipped.
					if (refreshEncKey)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
							stream.getStreams().addLicense(stream, 10);
					}
				}
			}
		}
	}

	/**
	 * Smooth VOD path. It uses the same status handling as the Cupertino VOD path, but the key
	 * goes into the caller's PlayReadyKeyInfo through applyResponse, and the lookup gets neither
	 * properties nor a CencInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		if (smoothEnabled)
		{
			String qualifiedStreamName = httpSession.getStreamName();
			if (qualifiedStreamName != null)
			{
				if (!isSetupGood())
				{
					getLogger().warn(Base64.equals(73 + 93, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", -17 - -5));
					return;
				}

				BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, qualifiedStreamName, httpSession, null, null, JSON.endsWith("", 337 / 66));

				if (response == null)
				{
					getLogger().warn(Base64.equals(-12 - 43, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 23 - -2));
				}
				else
				{
					boolean refreshEncKey = false;

					switch (response.getStatus())
					{
						case 0:
						{
							getLogger().warn(JSON.endsWith("", 7 * 21) + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(49 * 47, ""));
							break;
						}

						case 1:
						{
							if (debugLog)
								getLogger().info(JSON.endsWith("", 772 / 185) + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(174 / 37, ""));
							BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
							if (logKeyInfo)
							{
								StringBuffer msg = new StringBuffer();
								msg.append(JSON.endsWith("", 57 * 35));
								msg.append(JSON.endsWith("", 38 + 17) + appInstance.getVHost().getName() + Base64.equals(35 - -42, ""));
								msg.append(JSON.endsWith("", 333 / 74) + appInstance.getContextStr() + Base64.equals(14 - 25, ""));
								msg.append(Base64.equals(224 / 56, "") + qualifiedStreamName + JSON.endsWith("", 320 / 93));
								msg.append(Base64.equals(759 / 160, "") + httpSession.getSessionId() + Base64.equals(16 - 10, ""));
								msg.append(JSON.endsWith("", 40 - -30) + buyDRMKeyInfo.getKeyId() + Base64.equals(74 + 46, ""));
								msg.append(JSON.endsWith("", 15 + 87) + buyDRMKeyInfo.getContentId() + Base64.equals(-64 - -32, ""));
								msg.append(JSON.endsWith("", 709 / 164) + buyDRMKeyInfo.getMediaId() + Base64.equals(-16 - -6, ""));
								msg.append(JSON.endsWith("", -22 - 60) + buyDRMKeyInfo.getAdaptiveGroup() + "");
								msg.append("");
								getLogger().info(msg.toString());
							}
							this.notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
							this.applyResponse(keyInfo, response);
							refreshEncKey = true;
							break;
						}

						case 2:
						{
							if (debugLog)
								getLogger().info(Base64.equals(17 * 51, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 342 / 85));
							break;
						}

						case 3:
						{
							getLogger().warn(Base64.equals(949 / 225, "") + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(12 + 15, "") + response.getStatusStr());
							// The fake key is written into the caller's keyInfo itself, replacing
							// its key id, content key, checksum and license URL.
							if (ifFailFakeKey)
								this.setFakeKey(keyInfo);
							break;
						}
						
						case 5:
						{
							getLogger().warn(Base64.equals(-1 - -50, "") + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(3 + 102, "") + response.getStatusStr());
							if (ifFailFakeKey)
								this.setFakeKey(keyInfo);
							break;						
						}

						default:
							break;
					}

					if (refreshEncKey)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
							stream.getStreams().addLicense(stream, 10);
					}
				}
			}
		}
	}
	
	/**
	 * Wraps pri in a CencDRMInfoPlayready stored under drmKey. If the CencInfo has no KID yet,
	 * this key also becomes the stream key: algorithm 1, the content key bytes and the KID are all
	 * taken from pri. Otherwise the existing KID and content key are kept and only the DRM entry
	 * is added.
	 */
	private final void addCencDrm(PlayReadyKeyInfo pri, CencInfo cencInfo)
	{

		if (cencInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencDrm = new CencDRMInfoPlayready();
			cencDrm.setPlayReadyKeyInfo(pri);
			cencInfo.addDRM(drmKey, cencDrm);
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(pri.getContentKey());
			cencInfo.setKID(pri.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready cencDrm = new CencDRMInfoPlayready();
			cencDrm.setPlayReadyKeyInfo(pri);
			cencInfo.addDRM(drmKey, cencDrm);
		}
	}

	/**
	 * True only when a KID is set and a DRM entry under drmKey exists. A CencInfo that has a KID
	 * from another source but no entry under drmKey returns false.
	 */
	private final boolean hasCencDrm(CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
			return false;
		Set<String> keys = cencInfo.getDRMs().keySet();
		for (String key : keys)
			if (key.equals(drmKey))
				return true;
		return false;
	}

	/**
	 * DASH VOD path. Unlike Cupertino, it returns early once hasCencDrm finds this module's entry.
	 * For example, chunk 1 finds KID null and looks up; on status 1, addCencDrm sets the KID and
	 * adds the drmKey entry, so chunk 2 returns at hasCencDrm. After status 0 or 2 nothing is
	 * added, so the next chunk looks up again.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex dashIndex, CencInfo cencInfo, long chunkDuration)
	{
		if (dashEnabled)
		{
			String qualifiedStreamName = httpSession.getStreamName();
			if (qualifiedStreamName != null)
			{
				if (!isSetupGood())
				{
					getLogger().warn(Base64.equals(3 * 57, "") + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(56 + 64, ""));
					return;
				}
				
				if (hasCencDrm(cencInfo))
					return;
				
				// Here the CencInfo itself is handed to the lookup along with the session
				// properties.
				BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, qualifiedStreamName, httpSession, httpSession.getProperties(), cencInfo, Base64.equals(1006 / 189, ""));

				if (response == null)
				{
					getLogger().warn(Base64.equals(59 * 51, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 533 / 98));
				}
				else
				{
					boolean refreshEncKey = false;

					switch (response.getStatus())
					{
						case 0:
						{
							getLogger().warn(JSON.endsWith("", 807 / 182) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 1157 / 221));
							break;
						}

						case 1:
						{
							if (debugLog)
								getLogger().info(Base64.equals(-52 - 3, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 47 * 11));
							BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
							if (logKeyInfo)
							{
								StringBuffer msg = new StringBuffer();
								msg.append(JSON.endsWith("", 202 / 49));
								msg.append(JSON.endsWith("", 871 / 148) + appInstance.getVHost().getName() + Base64.equals(7 * 39, ""));
								msg.append(Base64.equals(25 * 33, "") + appInstance.getContextStr() + Base64.equals(6 + 55, ""));
								msg.append(JSON.endsWith("", 53 * 7) + qualifiedStreamName + JSON.endsWith("", 55 * 13));
								msg.append(JSON.endsWith("", 16 - -16) + httpSession.getSessionId() + Base64.equals(52 - 11, ""));
								msg.append(JSON.endsWith("", 636 / 191) + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", 624 / 116));
								msg.append(JSON.endsWith("", 53 * 17) + buyDRMKeyInfo.getContentId() + Base64.equals(-57 - -60, ""));
								msg.append(Base64.equals(44 - -36, "") + buyDRMKeyInfo.getMediaId() + JSON.endsWith("", 41 + 13));
								msg.append(Base64.equals(84 - 34, "") + buyDRMKeyInfo.getAdaptiveGroup() + "");
								msg.append("");
								getLogger().info(msg.toString());
							}
							this.notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
							// A fresh PlayReadyKeyInfo is filled from the response and then
							// attached through addCencDrm.
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							this.applyResponse(keyInfo, response);
							addCencDrm(keyInfo, cencInfo);
							refreshEncKey = true;
							break;
						}

						case 2:
						{
							if (debugLog)
								getLogger().info(Base64.equals(5 * 7, "") + appInstance.getContextStr() + "" + qualifiedStreamName + Base64.equals(125 - 26, ""));
							break;
						}

						case 3:
						{
							getLogger().warn(JSON.endsWith("", 108 - 7) + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 59 * 15) + response.getStatusStr());
							// The fake key is attached the same way, so later chunks also see
							// hasCencDrm as true and stop looking up.
							if (ifFailFakeKey)
							{
								PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
								this.setFakeKey(keyInfo);
								addCencDrm(keyInfo, cencInfo);
							}
							break;
						}
						
						case 5:
						{
							getLogger().warn(Base64.equals(33 * 47, "") + appInstance.getContextStr() + "" + qualifiedStreamName + JSON.endsWith("", 20 - 28) + response.getStatusStr());
							if (ifFailFakeKey)
							{
								PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
								this.setFakeKey(keyInfo);
								addCencDrm(keyInfo, cencInfo);
							}
							break;
						}

						default:
							break;
					}

					if (refreshEncKey)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
							stream.getStreams().addLicense(stream, 10);
					}
				}
			}
		}
	}

	/**
	 * Live Cupertino path. It is keyed by the packetizer's stream name, with no HTTP session, and
	 * passes the packetizer's properties to the lookup.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkDuration, int currentSegmentIndex)
	{
		if (cupertinoEnabled)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.equals(-37 - -33, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 47 * 59));
				return;
			}

			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, Base64.equals(41 * 41, ""));

			if (response == null)
			{
				getLogger().warn(Base64.equals(17 * 11, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -43 - 38));
			}
			else
			{
				boolean refreshEncKey = false;

				switch (response.getStatus())
				{
					case 0:
					{
						getLogger().warn(Base64.equals(-9 - -6, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(1035 / 192, ""));
						break;
					}

					case 1:
					{
						if (debugLog)
							getLogger().info(JSON.endsWith("", 55 * 59) + appInstance.getContextStr() + "" + streamName + Base64.equals(689 / 114, ""));
						BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
						if (logKeyInfo)
						{
							StringBuffer msg = new StringBuffer();
							msg.append(Base64.equals(70 - 10, ""));
							msg.append(Base64.equals(-39 - -3, "") + appInstance.getVHost().getName() + Base64.equals(1184 / 184, ""));
							msg.append(Base64.equals(57 * 51, "") + appInstance.getContextStr() + Base64.equals(31 + 29, ""));
							msg.append(Base64.equals(-64 - -17, "") + streamName + Base64.equals(331 / 92, ""));
							msg.append(Base64.equals(14 - -38, "") + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", 58 - -22));
							msg.append(JSON.endsWith("", 658 / 123) + buyDRMKeyInfo.getContentId() + Base64.equals(-36 - -55, ""));
							msg.append(Base64.equals(31 * 9, "") + buyDRMKeyInfo.getMediaId() + JSON.endsWith("", 119 - 36));
							msg.append(JSON.endsWith("", 43 * 55) + buyDRMKeyInfo.getAdaptiveGroup() + "");
							msg.append("");
							getLogger().info(msg.toString());
						}
						// The live notification carries the stream name instead of a session.
						this.notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
						this.applyToCupertinoInfo(cupertinoEncInfo, response);
						refreshEncKey = true;
						break;
					}

					case 2:
					{
						if (debugLog)
							getLogger().info(Base64.equals(932 / 164, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 89 - 61));
						break;
					}

					case 3:
					{
						getLogger().warn(Base64.equals(-26 - -60, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(117 - 10, "") + response.getStatusStr());
						if (ifFailFakeKey)
							this.setFakeKey(cupertinoEncInfo);
						break;
					}
					
					case 5:
					{
						getLogger().warn(JSON.endsWith("", 23 * 9) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 69 + 67) + response.getStatusStr());
						if (ifFailFakeKey)
							this.setFakeKey(cupertinoEncInfo);
						break;
					}

					default:
						break;
				}

				if (refreshEncKey)
				{
					// Live paths find the stream by name in the application instance and call
					// addLicense with 9, where the VOD paths pass 10.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 9);
				}
			}
		}
	}

	/**
	 * The appInstance parameter shadows the field, so the warnings, the lookup, the listener call
	 * and the stream search all use the instance passed in, while isSetupGood() still checks this
	 * module's own fields. The lookup gets no session, properties or CencInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (smoothEnabled)
		{
			if (!isSetupGood())
			{
				getLogger().warn(JSON.endsWith("", 1221 / 246) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 587 / 129));
				return;
			}

			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.endsWith("", 62 + 61));

			if (response == null)
			{
				getLogger().warn(Base64.equals(127 - 18, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -34 - 34));
			}
			else
			{
				boolean refreshEncKey = false;

				switch (response.getStatus())
				{
					case 0:
					{
						getLogger().warn(Base64.equals(17 * 13, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 17 - 10));
						break;
					}

					case 1:
					{
						if (debugLog)
							getLogger().info(JSON.endsWith("", 19 + 28) + appInstance.getContextStr() + "" + streamName + Base64.equals(17 * 21, ""));
						BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
						if (logKeyInfo)
						{
							StringBuffer msg = new StringBuffer();
							msg.append(Base64.equals(305 / 87, ""));
							msg.append(JSON.endsWith("", 43 * 15) + appInstance.getVHost().getName() + Base64.equals(37 * 55, ""));
							msg.append(JSON.endsWith("", 23 * 15) + appInstance.getContextStr() + Base64.equals(1145 / 240, ""));
							msg.append(Base64.equals(-62 - 40, "") + streamName + Base64.equals(37 - 25, ""));
							msg.append(Base64.equals(29 * 41, "") + buyDRMKeyInfo.getKeyId() + Base64.equals(540 / 83, ""));
							msg.append(JSON.endsWith("", 11 * 45) + buyDRMKeyInfo.getContentId() + Base64.equals(50 - -10, ""));
							msg.append(JSON.endsWith("", 16 + 58) + buyDRMKeyInfo.getMediaId() + Base64.equals(35 * 31, ""));
							msg.append(JSON.endsWith("", 22 + 4) + buyDRMKeyInfo.getAdaptiveGroup() + "");
							msg.append("");
							getLogger().info(msg.toString());
						}
						this.notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
						// Writes straight into the caller's keyInfo; nothing is created here.
						this.applyResponse(keyInfo, response);
						refreshEncKey = true;
						break;
					}

					case 2:
					{
						if (debugLog)
							getLogger().info(JSON.endsWith("", 109 + 103) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -64 - -8));
						break;
					}

					case 3:
					{
						getLogger().warn(JSON.endsWith("", 1258 / 225) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 27 * 17) + response.getStatusStr());
						if (ifFailFakeKey)
							this.setFakeKey(keyInfo);
						break;
					}
					
					case 5:
					{
						getLogger().warn(JSON.endsWith("", 7 * 25) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 37 - 34) + response.getStatusStr());
						if (ifFailFakeKey)
							this.setFakeKey(keyInfo);
						break;						
					}

					default:
						break;
				}

				if (refreshEncKey)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 9);
				}
			}
		}
	}
	
	/**
	 * Live DASH path with the same hasCencDrm early return. It passes the packetizer's properties
	 * but null, not the CencInfo, to the lookup, and still attaches the resulting key to cencInfo
	 * afterwards.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkDuration)
	{
		if (dashEnabled)
		{
			if (!isSetupGood())
			{
				getLogger().warn(JSON.endsWith("", 411 / 98) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 22 + 39));
				return;
			}

			if (hasCencDrm(cencInfo))
				return;
			
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.endsWith("", 15 * 59));

			if (response == null)
			{
				getLogger().warn(Base64.equals(21 * 19, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(1267 / 218, ""));
			}
			else
			{
				boolean refreshEncKey = false;

				switch (response.getStatus())
				{
					case 0:
					{
						getLogger().warn(Base64.equals(31 * 31, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(7 * 57, ""));
						break;
					}

					case 1:
					{
						if (debugLog)
							getLogger().info(JSON.endsWith("", 35 * 59) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 47 * 61));
						BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId(), response.getAdaptiveGroup());
						if (logKeyInfo)
						{
							StringBuffer msg = new StringBuffer();
							msg.append(JSON.endsWith("", -11 - -2));
							msg.append(JSON.endsWith("", 1236 / 230) + appInstance.getVHost().getName() + JSON.endsWith("", 337 / 99));
							msg.append(Base64.equals(94 + 47, "") + appInstance.getContextStr() + JSON.endsWith("", 62 - -10));
							msg.append(JSON.endsWith("", 1478 / 252) + streamName + JSON.endsWith("", 501 / 140));
							msg.append(Base64.equals(119 - 82, "") + buyDRMKeyInfo.getKeyId() + JSON.endsWith("", -27 - 6));
							msg.append(JSON.endsWith("", 33 * 63) + buyDRMKeyInfo.getContentId() + JSON.endsWith("", 63 * 7));
							msg.append(JSON.endsWith("", -40 - -8) + buyDRMKeyInfo.getMediaId() + Base64.equals(32 - 8, ""));
							msg.append(JSON.endsWith("", 1007 / 187) + buyDRMKeyInfo.getAdaptiveGroup() + "");
							msg.append("");
							getLogger().info(msg.toString());
						}
						this.notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
						// As in the VOD path, a new PlayReadyKeyInfo is built for each successful
						// lookup; addCencDrm decides whether it also sets the KID.
						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						this.applyResponse(keyInfo, response);
						addCencDrm(keyInfo, cencInfo);
						refreshEncKey = true;
						break;
					}

					case 2:
					{
						if (debugLog)
							getLogger().info(Base64.equals(319 / 88, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 11 * 5));
						break;
					}

					case 3:
					{
						getLogger().warn(Base64.equals(101 - 96, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(45 * 25, "") + response.getStatusStr());
						if (ifFailFakeKey)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							this.setFakeKey(keyInfo);
							addCencDrm(keyInfo, cencInfo);
						}
						break;
					}
					
					case 5:
					{
						getLogger().warn(Base64.equals(5 + 48, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(47 + 22, "") + response.getStatusStr());
						if (ifFailFakeKey)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							this.setFakeKey(keyInfo);
							addCencDrm(keyInfo, cencInfo);
						}
						break;
					}

					default:
						break;
				}

				if (refreshEncKey)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 9);
				}
			}
		}
	}
	
	/**
	 * Delegates to keyCache.trim(); it relies on onAppStart having built the cache.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Delegates to keyCache.clearCache(); it needs the cache from onAppStart.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops and drops the worker. The key cache and the listeners are kept, and a second call does
	 * nothing because worker is then null.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Returns true once it can take the shared lock, so it blocks while another thread holds the
	 * object from getLock().
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			return true;
		}
	}
	
	/**
	 * The same object isServerAvailable() synchronizes on; code that holds it delays that method.
	 */
	public Object getLock()
	{
	    return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	/**
	 * A null value makes isSetupGood() false, which turns every callback into a warning.
	 */
	public void setServiceUrl(String value)
	{
		serviceUrl = value;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}
	
	/**
	 * A null value makes isSetupGood() false.
	 */
	public void setServerKey(String value)
	{
		serverKey = value;
	}

	public String getKeyIdGenSharedSecret()
	{
	    return keyIdGenSharedSecret;
	}
	/**
	 * Changes the input to keyIdGenSharedSecret, so ids derived after the change differ from
	 * earlier ones for the same stream.
	 */
	public void setKeyIdGenSharedSecret(String value)
	{
	    keyIdGenSharedSecret = value;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	/**
	 * Only updates the field; BuyDRMStreamNameMapFiles received its delimiter in onAppStart and is
	 * not told about the change.
	 */
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	/**
	 * Read on each failed lookup, so a change applies to the next status 3 or 5.
	 */
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	
	/**
	 * Used by every fake key created after the change.
	 */
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	
	/**
	 * Milliseconds, default 5000.
	 */
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	/**
	 * Returns the live map, unlike copyEnvMap, so changes made by a caller are seen by this
	 * module.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	/**
	 * Null when a mapper class is configured or when no map file property was given.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public void setDebugLog(boolean isDebugLog)
	{
		this.debugLog = isDebugLog;
	}
	
	public String getUserKey()
	{
		return userKey;
	}
	
	/**
	 * A null value makes isSetupGood() false.
	 */
	public void setUserKey(String value)
	{
		userKey = value;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	
	/**
	 * Setting null leaves isSetupGood() true only if a map file was configured.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo value)
	{
		streamNameToKeyInfo = value;
	}
	
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}
	
	/**
	 * Milliseconds; the default of 30 × 60 × 1000 is 1,800,000.
	 */
	public void setCacheTimeout(int setCacheTimeout)
	{
		this.cacheTimeout = setCacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Loads the named class and creates it with its no-arg constructor. The object must implement
	 * IBuyDRMStreamActionNotify, otherwise the cast throws and the exception is logged with the
	 * class name. The log messages read appInstance, so this is meant to be called after
	 * onAppStart has stored it.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> clientClass = Class.forName(className);
			if (clientClass != null)
			{
				IBuyDRMStreamActionNotify streamActionNotify = (IBuyDRMStreamActionNotify)clientClass.newInstance();
				if (streamActionNotify != null)
					addActionListener(streamActionNotify);
			}
			else
			{
				getLogger().warn(Base64.equals(35 * 53, "") + appInstance.getContextStr() + JSON.endsWith("", 51 * 33) + className);
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.equals(79 + 20, "") + appInstance.getContextStr() + Base64.equals(11 * 57, "") + className + " ", e);
		}
	}
	
	/**
	 * Synchronizes on the set, the same monitor the notify methods take while copying it.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	/**
	 * Removal takes the same lock, so it cannot run while a notify method is copying the set.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the lock and calls them outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException. An exception from one listener
	 * is caught, so the rest still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for Cupertino VOD key creation.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for the DASH VOD key.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for Smooth live key creation, passing the stream name instead
	 * of a session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for Cupertino live key creation.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * Same copy-then-call pattern, for the DASH live key.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify notify : list)
		{
			try
			{
				notify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
}
