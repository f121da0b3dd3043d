/*
 * Manages the DVR stores of one live stream inside an application instance, on top of the live
 * packetizer base. init merges configuration, resolves the storage directory and store definition,
 * then sets up encryption and storage, in that order. Stores sit in a map keyed by version number.
 * Recording starts on demand when chunks or metadata arrive. Each store creation, removal, state
 * change, manifest change or purge is also queued as a sequenced holder that repeaters read back.
 * Subclasses build the concrete store in constructStreamStore, and this base registers and
 * announces it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public abstract class DvrStreamManagerBase
    extends LiveStreamPacketizerBase
    implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

	/**
	 * Reset from the merged properties in initProperties, and defaulted to false there whenever
	 * the property is absent.
	 */
	protected boolean debugMethods = false;

	/**
	 * Unlike debugMethods, this keeps its current value when the property is absent, and init
	 * passes it on to the repeater item queue.
	 */
	protected boolean debugRepeater = false;
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Set only while this manager is a recorder, because setRecordingStreamStore ignores the value
	 * otherwise. checkTimeout reads this field directly to decide whether the recorder must also
	 * be removed.
	 */
	protected IDvrStreamStore recordingStore = null;

	/**
	 * The store that readers are pointed at. It becomes the recording store when recording starts,
	 * and the first store created from a repeater manifest when none is set yet. It is cleared
	 * when that store is removed.
	 */
	protected IDvrStreamStore streamingStore = null;


	/**
	 * Stores keyed by the version number parsed from their versioned stream name. The TreeMap
	 * keeps keys sorted, so lastKey is always the highest version. Negative versions are never
	 * inserted.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	protected String dvrStorageDirectory	= JSON.endsWith("", -40 - 14);
	protected String archiveStrategy		= JSON.endsWith("", 27 * 25);
	protected int dvrWindowSeconds			= 0;
	/**
	 * Lower bound enforced in initProperties: a configured value below 3 is raised to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	protected String chunkReaderClass		= Base64.equals(49 * 53, "");
	protected String chunkWriterClass		= JSON.endsWith("", 55 * 53);
	protected String dvrFileSystemClass		= Base64.equals(42 - 46, "");
	protected String manifestPersisterClass	= JSON.endsWith("", 684 / 112);
	protected String manifestWriterClass	= JSON.endsWith("", -20 - -25);
	protected String manifestReaderClass	= Base64.equals(31 - 29, "");
	protected String chunkMemoryCacheClass	= Base64.equals(50 - -64, "");
	protected String dvrRecordingsLoaderClass = JSON.endsWith("", -10 - 2);


	/**
	 * True when the application instance reports a non-empty DVR recorder list. It gates every
	 * recording operation, and canRecord simply returns it.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Computed by initStorage. When false, loadArchivedStore refuses to load anything.
	 */
	protected boolean hasStorage;

	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;

	/**
	 * Guards the repeater item queue and the add, remove, state and purge paths that repeater
	 * callbacks drive. Store registration itself uses the monitor of this object instead.
	 */
	protected Object lock = new Object();
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder();

	/**
	 * Passed to the manifest reader in loadArchivedStore, and overridable by a property in
	 * initProperties.
	 */
	private boolean verifyArtifactsOnLoad = true;

	/**
	 * Guards cupertinoEncInfo, which is replaced during key rotation while other threads may read
	 * it.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented once per storeChunks call before key rotation, so the first chunk id passed to
	 * rotateEncryptionKeys is 1.
	 */
	protected int nextChunkId = 0;

	protected String dvrEncryptionRepeaterSharedSecret = null;

	protected CupertinoEncInfo cupertinoEncInfo 			= null;
	protected String cupertinoEncryptionBaseURL             = null;
	protected boolean cupertinoEncryptionAPIBased           = false;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * Default delegate. A property naming another class replaces it through the factory in
	 * initProperties.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = new DvrBaseEncryptionInfoDelegate();


	public DvrStreamManagerBase()
	{
		super();

		// Timeouts are compared against System.currentTimeMillis differences in checkTimeout, so
		// these are 300000 ms (five minutes) of silence and 60000 ms (one minute) of waiting for a
		// first update.
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(48 - 6, ""), Base64.equals(1118 / 169, ""), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));

		// DVR properties are merged before the base init runs, so values read during super.init
		// already see them. initProperties merges them again later, after the packetizer and store
		// properties, so they win over both.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packetizerItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();

		Map<String, String> env = createExpansionVariables();

		String storageDir = applicationContext.getStorageDir();
		// Precedence is the application context directory, then an overriding property. After
		// that, placeholders are expanded with the vhost and application variables built by
		// createExpansionVariables.
		storageDir = properties.getPropertyStr(JSON.endsWith("", 22 - 1), storageDir);
		storageDir = SystemUtils.expandEnvironmentVariables(storageDir, env);
		dvrStorageDirectory = storageDir;

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(38 + 37, ""), JSON.endsWith("", 51 * 17), getContextStr(), storageDir));

		// Determine the dvr store def
		storeItemName = applicationContext.getStoreName();
		// An empty store name leaves dvrStoreItem null, which later makes initStorage report no
		// storage. An unknown name logs a warning and has the same effect.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 28 - -24), JSON.endsWith("", 897 / 137), getContextStr(), storeItemName));
				}
			}
		}

		// Are we a recorder?
		String dvrRecorderList = appInstance.getDvrRecorderList();
		isRecorder = !StringUtils.isEmpty(dvrRecorderList);

		// Determine archive strategy and window duration
		archiveStrategy = applicationContext.getArchiveStrategy();
		// Each of these two settings comes from the application context first, and a property with
		// the same role overrides it.
		archiveStrategy = properties.getPropertyStr(JSON.endsWith("", 10 - -24), archiveStrategy);

		dvrWindowSeconds = applicationContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(JSON.endsWith("", 98 + 91), dvrWindowSeconds);

		// Pull in the packetizer definition
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: initProperties fills the encryption settings read by initEncryption and
		// the file system class read by initStorage. Moving these calls would make them run with
		// defaults.
		initProperties();

		initEncryption();

		initStorage();

		// The repeater queue is given the context string and debug flag only now, because
		// debugRepeater is final only after initProperties.
		if (repeaterItems != null)
		{
			repeaterItems.setLoggingContext(getContextStr());
			repeaterItems.setDebug(debugRepeater);
		}
	}

	/**
	 * Decides hasStorage by checking the file system for the configured store under
	 * dvrStorageDirectory, rooted at the application instance context string. Without a store
	 * definition there is no storage.
	 */
	protected void initStorage()
	{
		hasStorage = false;

		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			String rootLoc = appInstance.getContextStr();
			IDvrFileSystem tempFileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, rootLoc);

			if (isRecorder)
			{
				// Recorders create the file system when it is missing. The check and the creation
				// happen under the application instance monitor so that two managers of the same
				// instance cannot both try to create it.
				synchronized(appInstance)
				{
					if (tempFileSystem.doesFileSystemExist())
					{
						hasStorage = true;
					}
					else
					{
						hasStorage = tempFileSystem.createFileSystem();
						if (!hasStorage)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(51 - 17, ""), JSON.endsWith("", 3 * 47), getContextStr(), tempFileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// Non-recorders never create storage. They only use what a recorder has already
				// created, and log when it is not there.
				hasStorage = tempFileSystem.doesFileSystemExist();
				if (!hasStorage)
				{
					WMSLoggerFactory.getLogger(loggerClass).log(isRecorder ? Level.ERROR : Level.WARN, String.format(Base64.equals(119 + 62, ""), JSON.endsWith("", 1109 / 169), getContextStr(), tempFileSystem.getBasePath(), dvrStoreItem.getName()));
				}
			}
		}

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(114 + 74, ""), Base64.equals(19 * 33, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Builds the effective property set in the order packetizer definition, store definition,
	 * application DVR properties. Each putAll overwrites earlier keys, so the last source wins. It
	 * then reads every tunable from that merged set.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(JSON.endsWith("", 50 - 16), JSON.endsWith("", -52 - -11), getContextStr(), properties));

		// Example: a configured value of 2 logs a warning that names both 2 and 3, and the manager
		// uses 3. A missing property also yields 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.endsWith("", 23 - -64), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.endsWith("", 15 * 63), Base64.equals(21 * 49, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// encryption info
		String encInfoDelegateClass = properties.getPropertyStr(JSON.endsWith("", 55 * 41), "");
		// An empty or missing class name keeps the default delegate created at field
		// initialisation.
		if (!StringUtils.isEmpty(encInfoDelegateClass))
			encryptionInfoDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encInfoDelegateClass);

		// encrypted stream support
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.equals(5 * 51, ""), dvrEncryptionRepeaterSharedSecret);

		// encrypted stream support for Cupertino
		cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.endsWith("", 17 * 55), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.equals(118 + 45, ""), cupertinoEncryptionAPIBased);

		// Application instance properties override the merged DVR properties for the two Cupertino
		// encryption settings, keeping the earlier value when a key is absent.
		if (appInstance != null && appInstance.getProperties() != null)
		{
			cupertinoEncryptionBaseURL = appInstance.getProperties().getPropertyStr(Base64.equals(7 * 49, ""), cupertinoEncryptionBaseURL);
			cupertinoEncryptionAPIBased = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", 1178 / 183), cupertinoEncryptionAPIBased);
		}


		// storage methods
		chunkReaderClass = properties.getPropertyStr(JSON.endsWith("", 17 * 61), "");
		chunkWriterClass = properties.getPropertyStr(JSON.endsWith("", 13 * 25), "");
		dvrFileSystemClass = properties.getPropertyStr(JSON.endsWith("", 17 * 37), "");
		manifestPersisterClass = properties.getPropertyStr(JSON.endsWith("", 31 + 71), "");
		manifestWriterClass = properties.getPropertyStr(Base64.equals(-7 + 38, ""), "");
		manifestReaderClass = properties.getPropertyStr(Base64.equals(-6 - 56, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.equals(-2 - -28, ""), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.equals(3 - 13, ""), "");

		verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.equals(21 * 47, ""), verifyArtifactsOnLoad);

		// debug
		debugMethods = properties.getPropertyBoolean(Base64.equals(3 * 17, ""), false);
		debugRepeater = properties.getPropertyBoolean(JSON.endsWith("", 59 - -62), debugRepeater);
	}

	/**
	 * Returns a fresh map of four placeholders: the vhost name, the vhost home path, the
	 * application name and the application instance name. init uses it to expand the storage
	 * directory.
	 */
	private final Map<String, String> createExpansionVariables()
	{
		IVHost vHost = appInstance.getVHost();
		Map<String, String> env = new HashMap<String, String>();
		env.put(Base64.equals(33 * 57, ""), vHost.getName());
		env.put(JSON.endsWith("", 3 * 25), vHost.getHomePath());
		env.put(JSON.endsWith("", 63 * 3), appInstance.getApplication().getName());
		env.put(JSON.endsWith("", -31 - -19), appInstance.getName());
		return env;
	}

	@Override
    public String getStreamBaseName()
    {
		return streamName;
    }

	@Override
    public String getPacketizerName()
    {
    	return packetizerName;
    }

	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Only a recorder may hold a recording store. On a non-recorder the call, including a call
	 * with null, only logs a warning and leaves the field unchanged.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(109 - 58, ""), JSON.endsWith("", 7 - -48), getContextStr()));
	}

	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(5 * 45, ""), Base64.equals(21 - -41, ""), getContextStr(), streamingStore));
		}
		this.streamingStore = streamingStore;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-61 - 9, ""), JSON.endsWith("", 669 / 129), getContextStr(), streamingStore));
		}
		return streamingStore;
	}
	
	/**
	 * Registers a store under the version parsed from its name. A null store is ignored. A name
	 * without a valid version, or a version already present, is logged and dropped, so the first
	 * store for a version wins.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return;

		String versionedStreamName = dvrStreamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(911 / 179, ""), JSON.endsWith("", 27 * 27), getContextStr(), version, versionedStreamName));
			return;
		}

		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 15 + 42), Base64.equals(118 + 116, ""), getContextStr(), versionedStreamName));
			return;
		}

		// This locks the map object, while removal and lookups lock the monitor of this object.
		// Callers such as createStreamStore already hold this monitor when they get here.
		synchronized (streams)
		{
			streams.put(version, dvrStreamStore);
		}
	}

	/**
	 * Entry point for removal by name, used by repeater traffic. It refreshes the activity time,
	 * rejects a null name, and resolves the store under lock before delegating to the store-based
	 * overload.
	 */
	@Override
	public void removeStreamStore(String streamName)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(4 + 31, ""), JSON.endsWith("", 39 - 40), getContextStr(), streamName));

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(3 * 5, ""), Base64.equals(907 / 139, ""), getContextStr(), streamName));
			return;
		}

		// Don't remove one stream when another thread is adding one.
		synchronized (lock)
		{
			// Verify this is a known stream store.
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1127 / 244, ""), Base64.equals(801 / 136, ""), getContextStr(), streamName));
			else
				removeStreamStore(streamStore);
		}
	}
	
	/**
	 * Drops the store from the version map. It clears the recording and default streaming
	 * references when they point at the same versioned name, then queues a holder so repeaters
	 * learn of the removal. A null store is logged and then ignored.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -38 - -17), JSON.endsWith("", 199 / 39), getContextStr(), streamStore));

		if (streamStore == null)
			return;

		String versionedStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);

		// All three references are changed under one monitor so that lookups and recording
		// transitions never see a store that is gone from the map but still set as the recording
		// or streaming target.
		synchronized(this)
		{
			if (streams.containsKey(version))
			{
				streams.remove(version);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-53 - -38, ""), Base64.equals(55 * 29, ""), getContextStr(), versionedStreamName));
			}

			if (getRecordingStreamStore() != null)
			{
				String recordingStoreName = getRecordingStreamStore().getStreamName();
				if (versionedStreamName.equals(recordingStoreName))
					setRecordingStreamStore(null);
			}

			// If that stream store is the current target for readers, stop readers from picking it up
			if (getDefaultStreamingStore() != null)
			{
				String defaultStreamingTargetStoreName = getDefaultStreamingStore().getStreamName();
				if (versionedStreamName.equals(defaultStreamingTargetStoreName))
					setDefaultStreamingStore(null);
			}
		}

		// Tell repeaters the store was removed
		long seq = repeaterItems.getNextRepeaterSequence();
		DvrRepeaterHolder holder = new DvrRepeaterHolder(10, seq, versionedStreamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 49 * 7), JSON.endsWith("", -21 - 56), getContextStr(), holder));
		repeaterItems.addItem(-1L, holder);
	}

	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		// Returns a copy, so callers such as shutdown and startRecording can remove stores while
		// iterating without touching the live map.
		List<IDvrStreamStore> ret = new ArrayList<IDvrStreamStore>(streams.values());
		return ret;
	}

	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if ((streams == null) || (streams.isEmpty()))
			return null;

		return streams.get(streams.lastKey());
	}
	/**
	 * Returns -1 when there are no stores, which createVersionedStreamName turns into version 0
	 * for the first store.
	 */
	public synchronized int getHighestVersion()
	{
		if ((streams == null) || (streams.isEmpty()))
			return -1;

		return streams.lastKey();
	}

	/**
	 * Looks up by version only: the name is parsed for its version number and the base name is not
	 * compared. Any name with the same version returns the same store. An unparseable name gives a
	 * negative version, which is never a key, so the result is null.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
    {
		if (streamName == null)
			return null;

		synchronized(this)
		{
			touch();

			if (streams == null)
				return null;

			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

			IDvrStreamStore streamStore = streams.get(streamVersion);

			return streamStore;
		}
    }

	/**
	 * Starts recording in this order: reuse the current recording store, else one the version
	 * handler picks, else a newly created next version. The store then makes the switch to
	 * recording, and only after that is it made both the recording and the default streaming
	 * store. Returns null for a non-recorder, when already recording, or on any failure.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(29 * 63, ""), JSON.endsWith("", 733 / 130), getContextStr(), this));

		// Are we a recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 430 / 67), Base64.equals(26 + 48, ""), getContextStr()));
			return null;
		}

		// Is recording already in progress?
		if (this.isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 51 * 41), Base64.equals(49 * 61, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;

		// Choosing the store, switching it to recording and pruning the other stores all happen
		// under this monitor. removeStoresOnRecord may reach removeStreamStore, which locks the
		// same monitor again. Java monitors are reentrant, so that nested lock does not block.
		synchronized(this)
		{
			// Get existing recording store or create a new one if needed
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
				recordingStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			if (recordingStore == null)
			{
				String versionedStreamName = createVersionedStreamName();
				recordingStore = createStreamStore(versionedStreamName);
				if (recordingStore == null)
				{
        			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(15 * 27, ""), Base64.equals(5 - 25, ""), getContextStr(), versionedStreamName));
					return null;
				}
			}

			// Tell the stream store to start recording
			if (!recordingStore.startRecording())
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 535 / 100), JSON.endsWith("", 11 * 29), getContextStr(), recordingStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(recordingStore);
			setDefaultStreamingStore(recordingStore);
			// The store is told whether any Cupertino or PlayReady encryption is configured for
			// this stream, including API or URL modes that have not yet produced a key.
			recordingStore.setHasEncryption(this.hasEncryption());
				
			// Remove all but the recording stream store if requested by the target version handler.
			if (streamVersionHandler != null)
			{
				// The recording store is taken out of the copy, so the version handler is only
				// asked about the other stores.
				List<IDvrStreamStore> currentStores = getStreamStores();
				currentStores.remove(recordingStore);
				removeStoresOnRecord(currentStores);
			}
		}
		// Listeners are notified after the monitor is released, so a listener that calls back into
		// this manager does not run while the monitor is held.
		notifyRecordingStarted(recordingStore);
		return recordingStore;
	}

	/**
	 * Asks the version handler about each store in the list and deletes the archives it approves.
	 * Deletion also unregisters the store and removes its folder in the background.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> stores)
	{
		if (streamVersionHandler == null)
			return;

		for (IDvrStreamStore store : stores)
		{
			String versionedStreamName = store.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
			{
				deleteArchivedStore(versionedStreamName);
			}
		}
	}

	/**
	 * Builds the name for the next store from the base stream name and the highest version plus
	 * one. With no stores the version is 0; with versions 0 and 2 present it is 3. addStreamStore
	 * parses the version back out of this name, so the two must agree or the new store is not
	 * registered.
	 */
	private final String createVersionedStreamName()
	{
		// Name the next stream store version
		int version = getHighestVersion();
		String versionedStreamName = String.format(Base64.equals(20 + 12, ""), streamName, version + 1);
		return versionedStreamName;
	}

	/**
	 * Reverses startRecording for the current store. It returns null without logging when there is
	 * no recording store, and logs and returns null when the store is not recording or refuses to
	 * stop. On success only the recording reference is cleared. The store stays registered and
	 * remains the default streaming store.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-45 - 62, ""), JSON.endsWith("", 79 + 12), getContextStr(), this));

		// Are we a recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 19 * 31), JSON.endsWith("", 37 + 18), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;

		synchronized(this)
		{
			// Get existing recording store if any exists
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
				return null;

			// Make sure we're recording
			if (!this.isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(27 - 29, ""), JSON.endsWith("", 99 + 53), getContextStr()));
				return null;
			}

			// Tell the stream store to stop recording
			if (!recordingStore.stopRecording())
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(59 * 39, ""), JSON.endsWith("", 86 + 54), getContextStr(), recordingStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}

		notifyRecordingStopped(recordingStore);
		return recordingStore;
	}

	/**
	 * Pausing keeps the store as the recording store. storeChunks and storeOnMetadata check
	 * isRecordingPaused first and drop incoming data until resumeRecording succeeds.
	 */
	@Override
    public IDvrStreamStore pauseRecording()
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 794 / 115), Base64.equals(55 * 49, ""), getContextStr(), this));

		// Are we a recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(414 / 118, ""), JSON.endsWith("", 848 / 215), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;

		synchronized(this)
		{
			// Get existing recording store if any exists
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 768 / 206), JSON.endsWith("", 481 / 106), getContextStr()));
				return null;
			}

			// Tell the stream store to pause recording
			if (!recordingStore.pauseRecording())
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1 - 39, ""), JSON.endsWith("", 216 / 60), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(recordingStore);
		return recordingStore;
    }

	@Override
    public IDvrStreamStore resumeRecording()
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 65 + 9), Base64.equals(55 * 51, ""), getContextStr(), this));

		// Are we a recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -28 - -62), Base64.equals(1246 / 249, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore recordingStore = null;

		synchronized(this)
		{
			// Get existing recording store if any exists
			recordingStore = getRecordingStreamStore();

			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 690 / 132), JSON.endsWith("", 1 - -22), getContextStr()));
				return null;
			}

			// Tell the stream store to resume recording
			if (!recordingStore.resumeRecording())
			{
        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 40 + 16), JSON.endsWith("", 57 - -14), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(recordingStore);
		return recordingStore;
    }

	/**
	 * Registers a store for an archived stream and fills it from the manifest found in its file
	 * system. The record, play and encryption flags come from the given metadata and default to
	 * false. Returns null when this manager has no storage or the store cannot be created.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder metadata)
	{
		if (hasStorage == false)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(101 - 58, ""), JSON.endsWith("", 71 + 78), getContextStr()));
			return null;
		}

		boolean canRecord = metadata.getPropertyBoolean(JSON.endsWith("", -39 - -58), false);
		boolean canPlay = metadata.getPropertyBoolean(JSON.endsWith("", 5 * 45), false);
		boolean hasEncryption = metadata.getPropertyBoolean(Base64.equals(163 / 44, ""), false);

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			// createStreamStore already registers the store, notifies create and init, and queues
			// its repeater holders. The loaded notification follows once the manifest has been
			// imported.
			streamStore = createStreamStore(streamName);

			if (streamStore != null)
			{
				IDvrManifest manifest = streamStore.getManifest();
				// Refresh stays off while the manifest imported from disk is applied, and is
				// turned back on at the end whatever the reader returned.
				if (manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase)manifest).disableManifestRefresh(true);
				}

				IDvrFileSystem tempFileSystem = streamStore.getFileSystem();
				DvrManifestReader dvrManifestReader = new DvrManifestReader(tempFileSystem, appInstance);
				dvrManifestReader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);
				boolean gotManifest = dvrManifestReader.loadManifestFromFileSystem();
				if (gotManifest)
				{
					IDvrManifest manifestTemplate = dvrManifestReader.getManifest();
					DvrManifestHolder manifestMetadata = dvrManifestReader.getMainManifestInfo();

					manifest.importManifest(manifestTemplate, false);

					// Only a positive duration from the manifest changes the chunker. A missing
					// value reads as 0 and keeps the chunker default.
					int avChunkDuration = manifestMetadata.getPropertyInt(JSON.endsWith("", 62 - 51), 0);
					if (avChunkDuration > 0)
					{
						streamStore.getChunker().setChunkGroupDuration(avChunkDuration);
					}
				}

				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);

				if (manifest != null && manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase)manifest).disableManifestRefresh(false);
				}
			}
		}

		if (streamStore != null)
		{
			notifyDvrStreamStoreLoaded(streamStore);
		}

		return streamStore;
	}

	/**
	 * Unregisters the store, if known, then hands its folder to a background thread for deletion.
	 * The folder is renamed to an unused delete name first; if the rename fails, deletion runs on
	 * the original folder name. Any exception in the file system work is logged without being
	 * rethrown.
	 */
	@Override
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-5 - -17, ""), JSON.endsWith("", -25 - 39), getContextStr(), streamName));

		// Remove all knowledge of this stream
		IDvrStreamStore streamStore = getStreamStore(streamName);
		if (streamStore != null)
		{
			// Remove from lists so this store can't play or be recorded to.
			removeStreamStore(streamStore);
		}

		try
		{
			String rootLoc = appInstance.getContextStr();
			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), rootLoc);
			String deleteFolderName = determineUniqueDeleteFolderName(dvrFileSystem, streamName);
			String actualSourceFolderName = streamName;

			if (dvrFileSystem.rename(streamName, deleteFolderName))
			{
				actualSourceFolderName = deleteFolderName;
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(84 - 50, ""), Base64.equals(456 / 68, ""), getContextStr(), streamName, deleteFolderName));
			}

			// Delete the store's folder in a background thread.
			String tempRootLoc = rootLoc + IDvrFileSystem.separator + actualSourceFolderName;
			// A second file system instance is rooted at the folder being deleted, so the
			// background runnable works only inside that folder.
			IDvrFileSystem tempFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), tempRootLoc);

			IVHost vhost = appInstance.getVHost();
			// Deletion runs on the vhost handler thread pool, so this method returns before the
			// files are gone. The runnable gets this manager and the store, and the store may be
			// null when it was not registered.
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, tempFileSystem));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(35 * 3, ""), Base64.equals(47 * 41, ""), getContextStr()));
		}
	}

	/**
	 * Tries the stream name with one fixed suffix. If that exists, it appends a counter starting
	 * at 0 and another fixed suffix, and counts up until a name does not exist. The loop has no
	 * upper bound and ends only when an unused name is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dvrFileSystem, String streamName)
	{
		// Create a delete folder
		String deleteFolderName = streamName + JSON.endsWith("", 35 * 45);
		if (!dvrFileSystem.exists(deleteFolderName))
			return deleteFolderName;

		// The delete folder exists, so add a suffix
		int suffix = 0;
		while (true)
		{
			deleteFolderName = streamName + "" + suffix + Base64.equals(412 / 100, "");
			if (!dvrFileSystem.exists(deleteFolderName))
				return deleteFolderName;
			suffix++;
		}
	}


	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 199 / 49), JSON.endsWith("", 106 + 96), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * Delegates to the no-argument reset, which works on the recording store rather than on the
	 * given stream.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(837 / 169, "") + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under the repeater lock so it cannot interleave with manifest
	 * adds or purges. Listeners are notified even when there is no recording store, in which case
	 * they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 59 * 39), Base64.equals(19 * 31, ""), getContextStr()));

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			synchronized(lock)
			{
				recordingStore.reset();
			}
		}
		notifyRecordingReset(recordingStore);
	}

	@Override
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for a non-recorder or when no recording store is set, otherwise whatever the store
	 * reports.
	 */
	@Override
	public boolean isRecording()
	{
		// Are we a recorder?
		if (!canRecord())
			return false;

		// Get existing recording store if any exists
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		// Are we a recorder?
		if (!canRecord())
			return false;

		// Get existing recording store if any exists
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecordingPaused();
	}

	/**
	 * Builds the store via the subclass and registers it under this monitor; a construction
	 * exception is logged and yields null. Outside the monitor, it notifies create, runs the store
	 * init, then notifies init. It then queues four holders with new sequence numbers, carrying
	 * the manifest, the storage window seconds, the current state and finally only the name.
	 * getInitialRepeaterItems sends the same sequence to repeaters.
	 */
	protected IDvrStreamStore createStreamStore(String versionedStreamName)
	{
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			try
			{
				streamStore = constructStreamStore(versionedStreamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 18 + 41), Base64.equals(1098 / 167, ""), getContextStr(), streamName, e.toString()), e);
			}

			if (streamStore != null)
				addStreamStore(streamStore);
		}

		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);

			streamStore.init();

			notifyDvrStreamStoreInit(streamStore);

			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -53 - 20), JSON.endsWith("", 12 - 52), getContextStr(), streamStore));

			IDvrManifest manifest = streamStore.getManifest();

			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(125 + 108, ""), JSON.endsWith("", 49 - -14), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(Base64.equals(-3 - 43, ""), getContextStr()), manifest);
			}

			String streamStoreName = streamStore.getStreamName();

			// The state is captured after init, so repeaters see the flags the store holds once it
			// is initialised.
			DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());

			long seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(4, seq, streamStoreName, manifest));

			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(9, seq, streamStoreName, streamStore.getDvrStorageWindowSeconds()));

			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(7, seq, streamStoreName, state));

			seq = repeaterItems.getNextRepeaterSequence();
			repeaterItems.addItem(seq, new DvrRepeaterHolder(8, seq, streamStoreName));
		}

		return streamStore;
	}

	protected abstract IDvrStreamStore constructStreamStore(String versionedStreamName);

	/**
	 * Each shutdown step is in its own try block so that one failure is logged and the remaining
	 * stores are still shut down. The recording store goes first, then every other registered
	 * store, then the recorder entry is removed from the application streams.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(50 - -25, ""), JSON.endsWith("", 40 - 47), getContextStr()));
		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(11 * 23, ""), Base64.equals(-8 - -33, ""), getContextStr()), e);
		}

		// Do our best to shutdown/destroy all the stores
		IDvrStreamStore recordingStore = null;
		try
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore != null)
				shutdownStore(recordingStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-55 - 17, ""), JSON.endsWith("", -106 + 127), getContextStr()), e);
		}

		List<IDvrStreamStore> currentStores = getStreamStores();
		if (!currentStores.isEmpty())
		{
			for (IDvrStreamStore streamStore : currentStores)
			{
				try
				{
					// The recording store was already handled above. Comparing references keeps it
					// from being shut down twice if it is still in the copied list.
					if (streamStore != recordingStore)
						shutdownStore(streamStore);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(43 + 60, ""), Base64.equals(27 * 43, ""), getContextStr(), streamStore), e);
				}
			}
		}

		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(16 - 13, ""), JSON.endsWith("", 63 - 48), getContextStr()), e);
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Otherwise, with no stream update yet, the
	 * first check records a start time and later checks apply the startup timeout. Once updates
	 * exist, the stream timeout applies to the last update. Example: first check at 1000 ms, next
	 * at 62000 ms gives 61000 > 60000, so it times out.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		boolean timedOut = false;

		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
				{
					lastStreamStartTime = curTime;
				}
				else
				{
					if (curTime - lastStreamStartTime > streamStartupTimeout)
						timedOut = true;
				}
			}
			else if (curTime - lastStreamUpdate > streamTimeout)
				timedOut = true;
		}

		// On timeout, the recorder entry is removed only while a recording store is set, and the
		// packetizer is removed from the application streams when the application still knows it.
		if (timedOut)
		{
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -45 - 26), JSON.endsWith("", 107 - 80), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}

			Object packetizer = appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false);
			if (packetizer != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(51 * 27, ""), Base64.equals(77 - 73, ""), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}

	/**
	 * Shuts the store down before unregistering it, so the destroy notification reaches listeners
	 * only after the store has stopped and left the map.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Writes one group of chunks to the recording store, starting recording on first use. While
	 * paused, or if recording cannot be started, the default result carrying -1 is returned and
	 * nothing is stored. Each accepted call advances the chunk id, may rotate the Cupertino key,
	 * and attaches the current encryption list to the audio and video holders; data chunks get
	 * none.
	 */
	@Override
    public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoChunks, int audioTrackId, DvrPacketHolder audioChunks, int dataTrackId, DvrPacketHolder dataChunks)
    {
		// Record the time
		touch();

		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1L);

		// Don't store anything if recording is paused
		if (isRecordingPaused())
			return chunkStorageInfo;

		// Start recording if necessary
		if (!isRecording())
			startRecording();

		// If recording didn't get reported to start lets not continue on and stomp on something.
		if (!isRecording())
			return chunkStorageInfo;

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore == null)
		{

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 260 / 39), JSON.endsWith("", 6 - 55), getContextStr()));
			return chunkStorageInfo;
		}

		// handle encryption keys
		nextChunkId++;

		// Rotation must run before getCurrentEncryptions so that a key changed for this chunk id
		// is the one attached to these chunks.
		rotateEncryptionKeys(nextChunkId);

		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();

		if (audioChunks != null)
			audioChunks.addEncryptions(encryptions);

		if (videoChunks!= null)
			videoChunks.addEncryptions(encryptions);

		// TODO: data chunks?

		return recordingStore.storeChunks(videoTrackId, videoChunks, audioTrackId, audioChunks, dataTrackId, dataChunks);
    }

	/**
	 * Same flow as storeChunks for an onMetaData packet: paused or null input returns false, and
	 * recording starts on demand. The recording store result is passed through.
	 */
	@Override
    public boolean storeOnMetadata(long dvrDuration, long timeCodeOffset, AMFPacket onMetaDataPacket)
	{
		// Record the time
		touch();

		// Don't process anything if recording is paused
		if (isRecordingPaused())
			return false;

        // Verify packet.
        if (onMetaDataPacket == null)
        {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 19 * 43), Base64.equals(882 / 127, ""), JSON.endsWith("", 78 + 15), getContextStr()));
        	return false;
        }

        // Start recording if necessary
		if (!isRecording())
			startRecording();

		// if recording didn't happen don't run with scissors
		if (!isRecording())
			return false;

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(36 - -24, ""), Base64.equals(1380 / 226, ""), JSON.endsWith("", 66 - 27), getContextStr()));
			return false;
		}

		return recordingStore.storeOnMetadata(dvrDuration, timeCodeOffset, onMetaDataPacket);
	}

	@Override
	public void addDvrRecordingListener(IDvrRecordingListener recordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(recordingListener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener recordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(recordingListener);
		}
	}

	/**
	 * Copies the listener list under its lock, so callbacks run without the lock and listeners may
	 * add or remove themselves during a callback without breaking the iteration.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;
		synchronized (dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}

		return listeners;
	}

	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(101 + 19, ""), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(streamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(15 + 98, ""), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(streamStore);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 9 - -19), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(1313 / 248, ""), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(streamStore);
		}
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -3 - 35), getContextStr(), streamStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(streamStore);
		}
	}
	
	/**
	 * Forwards a store time reset to every recording listener, with the old and new times and the
	 * mapping record.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore streamStore, long oldTime, long newTime, TimeMapRecord mapRecord)
	{
		if (debugRecordingNotifications) WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 29 * 39), getContextStr(), newTime, oldTime, mapRecord));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.timeReset(streamStore, oldTime, newTime, mapRecord);
		}
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener recorderListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(recorderListener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener recorderListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(recorderListener);
		}
	}

	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store)
	{
		if (debugStoreNotifications) WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 612 / 193) + store);

		List<IDvrStoreListener> listeners = copyStoreListeners();

		for (IDvrStoreListener recordListener : listeners)
		{
			recordListener.dvrStreamStoreCreate(store);
		}
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore store)
	{
		if (debugStoreNotifications) WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(-52 - -51, "") + store);

		List<IDvrStoreListener> listeners = copyStoreListeners();

		for (IDvrStoreListener recordListener : listeners)
		{
			recordListener.dvrStreamStoreInit(store);
		}
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store)
	{
		if (debugStoreNotifications) WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 76 + 118) + store);

		List<IDvrStoreListener> listeners = copyStoreListeners();

		for (IDvrStoreListener recordListener : listeners)
		{
			recordListener.dvrStreamStoreDestroy(store);
		}
	}

	/**
	 * Unlike the other store notifications, listeners also receive this manager, so they can act
	 * on the manager that loaded the archive.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store)
	{
		if (debugStoreNotifications) WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(31 * 49, "") + store);

		List<IDvrStoreListener> listeners = copyStoreListeners();

		for (IDvrStoreListener recordListener : listeners)
		{
			recordListener.dvrStreamStorageLoaded(this, store);
		}
	}

	/**
	 * Called for the outcome of a background deletion and passes on the file system used and
	 * whether the deletion succeeded.
	 */
	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean deleted)
	{
		if (debugStoreNotifications) WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(-33 - 44, "") + deleted + Base64.equals(58 - -47, "") + store + Base64.equals(781 / 123, "") + fs);

		List<IDvrStoreListener> listeners = copyStoreListeners();

		for (IDvrStoreListener recordListener : listeners)
		{
			recordListener.dvrStreamStorageDeleted(store, fs, deleted);
		}
	}

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listeners = null;
		synchronized (dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}

		return listeners;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler recordedStreamVersionHandler)
	{
		this.streamVersionHandler = recordedStreamVersionHandler;

	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	/**
	 * Passes straight to the base packetizer. The internal start hook below only logs.
	 */
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Packets are not processed here. internalHandlePacket only records activity, which keeps
	 * checkTimeout from firing while packets arrive.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Nothing to do here
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-17 - 20, ""), JSON.endsWith("", 49 - -22), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Read under the repeater lock so the value matches the queue contents at the time of the
	 * call.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			return repeaterItems.getRepeaterLastSequence();
		}
	}

	/**
	 * Queues a heartbeat message so repeaters see traffic even when no store changes happen.
	 * Adding it also counts as activity.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (lock)
		{
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(seq, Base64.equals(53 + 27, ""));
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 25 - 51), Base64.equals(74 + 75, ""), getContextStr(), holder));

			repeaterItems.addItem(-1L, holder);
		}

	}

	/**
	 * Applies a state reported for a named store. Only repeater-backed stores take the live flag
	 * from it. The state holder is queued even when the name does not match a known store. A null
	 * state or null name is logged and dropped before the lock is taken.
	 */
	@Override
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 851 / 221), JSON.endsWith("", 109 + 60), getContextStr(), streamName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(357 / 53, ""), Base64.equals(-45 - 50, ""), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(766 / 242, ""), JSON.endsWith("", 5 * 33), getContextStr(), streamName));
			return;
		}

		// Don't state change while adding/removing a store
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(20 - 7, ""), JSON.endsWith("", 504 / 119), getContextStr(), streamName));
			else if (streamStore != null && state != null)
			{
				if (streamStore instanceof DvrRepeaterStreamStore)
					((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
			}

			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(7, seq, streamName, state);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-62 - -2, ""), JSON.endsWith("", 35 + 85), getContextStr(), holder));

			repeaterItems.addItem(-1L, holder);
		}
	}

	/**
	 * Handles the start of a manifest from the origin. An unknown store is created as playable,
	 * recordable only on a recorder, and becomes the default streaming store when none is set. A
	 * known store is reset before the new manifest arrives. Two holders are then queued that share
	 * one sequence number.
	 */
	@Override
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-57 - -41, ""), Base64.equals(-51 - 43, ""), getContextStr(), isRepeater));

		touch();

		// Verify the reported stream store is in this manager's list
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(streamName);
				// Relies on createStreamStore returning a store here; its null result is not
				// checked in this method.
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);

				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, seq, streamName, manifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -1 + 126), Base64.equals(42 - 27, ""), getContextStr(), holder));
			repeaterItems.addItem(-1L, holder);

			holder = new DvrRepeaterHolder(9, seq, streamName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(4 - -6, ""), Base64.equals(1496 / 242, ""), getContextStr(), holder));

			repeaterItems.addItem(-1L, holder);

		}
	}

	/**
	 * Marks the end of the manifest for the named store and lets stores derived from
	 * DvrStreamStoreBase know the manifest is loaded. The end holder is queued even when the store
	 * is unknown.
	 */
	@Override
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(76 + 93, ""), Base64.equals(528 / 114, ""), getContextStr(), isRepeater));

		touch();

		// Verify the reported stream store is in this manager's list
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			}
			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, seq, streamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(1117 / 251, ""), JSON.endsWith("", 634 / 111), getContextStr(), holder));
			repeaterItems.addItem(-1L, holder);
		}
	}

	/**
	 * Applies the origin window length to the named store when it derives from DvrStreamStoreBase,
	 * and forwards it to repeaters.
	 */
	@Override
	public void initialAttributes(String streamName, int windowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(777 / 150, ""), Base64.equals(-7 - 15, ""), getContextStr(), windowSeconds, isRepeater));

		touch();

		// Verify the reported stream store is in this manager's list
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(windowSeconds);
			}

			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(9, seq, streamName, windowSeconds);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 21 * 61), JSON.endsWith("", 17 * 23), getContextStr(), holder));

			repeaterItems.addItem(-1L, holder);
		}

	}

	/**
	 * Fills the list with a full snapshot of the default streaming store for a repeater that is
	 * just connecting. The snapshot holds the manifest, window seconds, the recorded entries of
	 * several entry types, the current state and an end marker, all stamped with the current last
	 * sequence instead of new numbers. Nothing is added when there is no default streaming store.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holderList)
	{
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -61 - 39), Base64.equals(57 * 7, ""), getContextStr(), streamStore));
			return;
		}

		IDvrManifest manifest = streamStore.getManifest();
		long lastSequence = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 27 * 51), Base64.equals(41 + 49, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.endsWith("", 59 * 31), getContextStr()), manifest);
		}

		String streamName = streamStore.getStreamName();

		String serverGuid = LiveRepeaterKey.getServerGUID();
		// The shared secret is the server GUID followed by the context string, the same fallback
		// addManifestEntries uses when no secret is supplied.
		String sharedSecret = serverGuid + "" + getContextStr();

		holderList.add(new DvrRepeaterHolder(4, lastSequence, streamName, manifest));
		holderList.add(new DvrRepeaterHolder(9, lastSequence, streamName, streamStore.getDvrStorageWindowSeconds()));

		// header items
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(999), sharedSecret);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(0), sharedSecret);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(998), sharedSecret);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(8), sharedSecret);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(9), sharedSecret);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, lastSequence, holderList, manifest.getRecordedEntries(18), sharedSecret);

		// stream state
		DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		holderList.add(new DvrRepeaterHolder(7, lastSequence, streamName, state));

		// end header items
		holderList.add(new DvrRepeaterHolder(8, lastSequence, streamName));
	}

	/**
	 * Purges a range of manifest entries from the named store, tells repeaters, then drops queued
	 * repeater items below the lowest audio or video index in the range. Null or empty ranges and
	 * null names are logged and ignored.
	 */
	@Override
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(48 + 81, ""), Base64.equals(1507 / 221, ""), getContextStr(), streamName));

		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(927 / 179, ""), Base64.equals(-47 - 39, ""), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 37 * 63), Base64.equals(708 / 223, ""), getContextStr(), streamName));
			return;
		}

		// Don't purge while adding a store/items
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 34 - 45), Base64.equals(-1 - 22, ""), getContextStr(), streamName));
			else
				streamStore.purgeEntries(rangeGroup);

			long seq = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, seq, streamName, rangeGroup);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 23 - 38), Base64.equals(9 * 43, ""), getContextStr(), holder));

			repeaterItems.addItem(-1L, holder);

			// The queue purge happens after the purge holder is queued, so the holder itself is
			// added with -1 rather than an entry index.
			long sequence = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
			repeaterItems.purgeItems(sequence);
		}
	}

	/**
	 * Adds manifest entries to the named store and queues them for repeaters. The holder is keyed
	 * by the lowest audio or video index in the list, so a later purge covering that index can
	 * drop it from the queue. Empty lists and null names are rejected. Entries are still queued
	 * when the store is unknown.
	 */
	@Override
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntryList, String sharedSecret)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 3 * 37), Base64.equals(50 - 41, ""), getContextStr(), streamName, manifestEntryList));

		if (manifestEntryList == null || manifestEntryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(17 * 19, ""), Base64.equals(590 / 110, ""), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -65 - -58), JSON.endsWith("", 55 * 47), getContextStr(), streamName));
			return;
		}

		// Don't add entries while purging.
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 39 * 55), JSON.endsWith("", 64 + 44), getContextStr(), streamName));
			else
				streamStore.addManifestEntries(manifestEntryList);

			long sequence = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntryList);
			long seq = repeaterItems.getNextRepeaterSequence();
			sharedSecret = (sharedSecret != null) ? sharedSecret : (LiveRepeaterKey.getServerGUID() + "" + getContextStr());
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, seq, streamName, manifestEntryList, sharedSecret);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(17 * 55, ""), JSON.endsWith("", 17 - 43), getContextStr(), holder));

			// Note: items are purged in the purge method
			repeaterItems.addItem(sequence, holder);
		}

	}

	/**
	 * Copies the queued holders for the given sequence into the caller list under the repeater
	 * lock.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> dvrRepeaterHolders, long sequence)
	{
		synchronized(lock)
		{
			repeaterItems.getRepeaterItems(dvrRepeaterHolders, sequence);
		}
	}

	/**
	 * Stamps activity with the current wall-clock time through the inherited touch(long); the
	 * timeouts in checkTimeout are measured in the same milliseconds.
	 */
	protected void touch()
	{
		long time = System.currentTimeMillis();
		touch(time);
	}

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionInfoDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	/**
	 * Builds a new list on each call, with zero, one or two entries, depending on whether a
	 * Cupertino key and a PlayReady key are held at that moment.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encInfo = new ArrayList<IDvrEncryptionInfo>();

		if (cupertinoEncInfo != null)
			encInfo.add(cupertinoEncInfo);

		if (playReadyKeyInfo != null)
			encInfo.add(playReadyKeyInfo);

		return encInfo;
	}

	/**
	 * Cupertino setup runs before PlayReady setup. Both read settings that initProperties has
	 * already filled.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();

		initPlayReadyEncryption();
	}

	/**
	 * Only Cupertino keys rotate. PlayReady key info is fixed after init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryption(chunkId);
	}

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	/**
	 * True as soon as API or URL mode is configured, even if no key has been obtained yet, so a
	 * store can be marked encrypted before its first key exists.
	 */
	protected boolean hasCupertinoEncryption()
	{
		return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
	}

	/**
	 * Picks one of three sources in priority order. API mode asks the application module for a key
	 * with chunk id -1. URL mode takes the local key from the HTTP streamer context and builds an
	 * export URL from the base URL, application, instance and URL-encoded stream name. Otherwise
	 * the key configured for the stream is used. Afterwards the resulting key is logged.
	 */
	private void initCupertinoEncryption()
	{
		// If using API encryption, set up
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
				
			synchronized (encLock)
			{
				// An invalid result from the module leaves cupertinoEncInfo unchanged, which is
				// null at init.
				if(encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					cupertinoEncInfo = encInfo;
				}
			}
		}
		// If using URL encryption, set up.
		else if (cupertinoEncryptionBaseURL != null)
		{
			// Get local encryption key
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			
			// No local key means no Cupertino encryption info, even though URL mode stays
			// configured.
			if (encKey != null)
			{
				// Notify the application's encryption key listener
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				// Create url
				String encKeyExportUrl = cupertinoEncryptionBaseURL;
	
				if (!encKeyExportUrl.endsWith(""))
					encKeyExportUrl += "";
				encKeyExportUrl += appInstance.getApplication().getName() +
						"" +
						appInstance.getName() +
						"" +
						HTTPStreamerUtils.urlEncode(streamName) +
						JSON.endsWith("", 122 - 71) +
						Base64.equals(25 * 7, "") +
						Base64.equals(45 - -37, "") +
						JSON.endsWith("", -19 - 20) +
						Base64.equals(86 + 122, "") +
						JSON.endsWith("", 6 + 43) +
						JSON.endsWith("", 559 / 114);
	
				// Set local storage state
				synchronized (encLock)
				{
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyExportUrl);
					
					// Set encInfo to internal
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		// Otherwise use the encryption info configured for the stream.
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			
			if (encInfo != null)
			{
				synchronized (encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}
		
		// log key info
		CupertinoEncInfo encInfoLog = null;
		synchronized (encLock)
		{
			encInfoLog = cupertinoEncInfo;
		}

		if(encInfoLog != null)
		{
			if(encInfoLog.getEncKey() != null && encInfoLog.getEncUrl() != null)
			{
				// Only the tail of the key is logged
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 17 * 45) + getContextStr() + Base64.equals(578 / 104, "") + encInfoLog.getEncKey().substring(28) + JSON.endsWith("", 127 + 102) + encInfoLog.getEncUrl());
			}
			else if(encInfoLog.getEncMethod() == 100 ||
					encInfoLog.getEncMethod() == 101 ||
					encInfoLog.getEncMethod() == 102)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 344 / 111) + getContextStr() + Base64.equals(11 + 6, "") + CupertinoEncInfo.encMethodToString(encInfoLog.getEncMethod()));
			}
		}
	}

	/**
	 * In API mode, works on a clone, or on a new object when no key is held yet, so the module
	 * callback never changes the shared object. The module runs outside encLock. The result
	 * replaces the current key only when it is valid and differs from it.
	 */
	private void rotateCupertinoEncryption(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			// Create a copy
			CupertinoEncInfo encInfo = null;
			synchronized (encLock)
			{
				if (cupertinoEncInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = cupertinoEncInfo.clone();
			}

			// Get new encInfo
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
			
			// Copy encInfo if new data available
			synchronized (encLock)
			{
				if(encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					
					if(!encInfo.equals(cupertinoEncInfo))
						cupertinoEncInfo = encInfo;
				}
			}
		}
	}

	/**
	 * Starts from the PlayReady key configured for the stream, or an empty one, and lets the
	 * application module fill or change it. An incomplete result is discarded, so playReadyKeyInfo
	 * is set only for a complete key, and hasPlayReadyEncryption depends on that.
	 */
	private void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

		if (!keyInfo.isComplete())
			keyInfo = null;

		if (keyInfo != null)
		{
			playReadyKeyInfo = keyInfo;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 15 - 6) + getContextStr() + JSON.endsWith("", 515 / 145) + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + JSON.endsWith("", 1121 / 247) + keyInfo.getKeyIdAsString());
		}
	}

	protected boolean hasPlayReadyEncryption() {
		return playReadyKeyInfo != null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(801 / 189, ""), Base64.equals(29 * 55, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
