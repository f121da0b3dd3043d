/*
 * Maintains one stream's DVR recording: it validates grouped audio, video and data chunks, maps
 * their packet timecodes onto a DVR timeline, writes each chunk as a file artifact and passes the
 * resulting manifest entries to the stream manager. init() must run first, since it reads
 * properties, calls the subclass hooks and builds the chunker, manifest and time mapper that the
 * other methods use. Recording flags gate storeChunks and storeOnMetadata, and each state change
 * is reported to the manager. Reads look up a manifest entry and then try the memory cache,
 * subclass storage, an optional media cache and repeater origins in turn.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, the purge controller, manifest creation, artifact removal
 * and raw chunk reads from their own storage; validation, time mapping, file naming and the
 * retrieval fallback chain are shared here.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every log call fetches its logger by this class, so subclasses log under the base class name
	 * as well.
	 */
	private final static Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	/**
	 * Set from properties in initProperties: logStateChanges gates logState, while the next two
	 * gate the per-source success logs and the failure log in retrieveChunk.
	 */
	private boolean logStateChanges = false; 
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;
	/**
	 * Turns packet holders into DvrChunk objects; every store method treats a null converter the
	 * same as a failed conversion and returns null.
	 */
	protected IDvrPacketConverter packetConverter;
	
	/**
	 * Created at the end of init from the manifest's latest channel DVR time and null until then,
	 * which is why resetTimeMap checks it before use.
	 */
	private DvrTimeMapper timeMapper;
	
	/**
	 * Milliseconds. It is the largest allowed gap between audio and video start timecodes, and
	 * also the most that audio duration may exceed video duration, before storeChunks rejects a
	 * group.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound in milliseconds for one channel's chunk duration; the default 120000 is two
	 * minutes.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	protected boolean logInvalidChunkDetails = false;
	/**
	 * A maximum of 0 removes the cap. The counter counts dumps, not rejections, and reset() sets
	 * it back to 0.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10; 
	protected int numValidChunksLogged = 0; 
	/**
	 * When an incoming chunk's start timecode differs from the expected one by more than this many
	 * milliseconds, storeChunks installs a new packet-to-DVR time mapping.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * A remap is reported to the manager only when the gap also exceeds this value; with both at
	 * 200, every remap caused by a gap is reported.
	 */
	protected int packetDeltaToNotify = 200;
	/**
	 * 120*60*15 = 108000 seconds. The base stopIfMaximumRecordingReached is empty and does not
	 * read this field.
	 */
	protected long maxRecordingLengthSeconds = 120*60*15L; // 30 hours
	/**
	 * Built only when a delegate class name is configured. When present, it has the final say on
	 * the UTC base time in determineUtcTimes.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	/**
	 * Handed to the chunker in init. initProperties runs before the chunker is built, so a
	 * configured value is the one that takes effect.
	 */
	protected int chunkGroupingSeconds = 10*60; // 10 minutes
	/**
	 * This default is replaced in initProperties by the configured name, or by an empty string
	 * when none is set, before initChunkCaching passes it to the cache factory.
	 */
	protected String chunkMemoryCacheClass = Base64.equals(75 - 69, "");
	protected String purgeControlClass = JSON.endsWith("", 814 / 207);
	/**
	 * Set by the subclass in initPurgeController. changeCurrentTime skips all purge bookkeeping
	 * while it is null.
	 */
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	/**
	 * Must be set by initializeStorageSystem, because createChunkArtifact uses it without a null
	 * check.
	 */
	protected IDvrFileSystem fileSystem;
	
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	
	/**
	 * storeChunks and storeOnMetadata accept data only while canRecord and isRecording are true
	 * and isRecordingPaused is false.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	/**
	 * Nothing in this class sets this flag; only isLoaded and toString read it.
	 */
	protected boolean isManifestLoaded = false;
	
	/**
	 * Prefix for every log message. init builds it from the manager's context string followed by
	 * the stream name, and it is empty before then.
	 */
	protected String contextString = "";
	
	/**
	 * Guarded by its own monitor rather than the store lock. The fire methods iterate over a copy,
	 * so a listener that adds or removes listeners during a callback does not disturb the loop.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * The timecode at which the next video or audio chunk should start, that is, the start plus
	 * duration of the last accepted one. The value -1 forces a remap on the next chunk of that
	 * channel.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	
	/**
	 * May be null when the factory yields no cache; each cache use checks for that.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	
	
	protected IDvrStreamManager dvrManager;
	/**
	 * Source of the origin list for repeater and media-cache reads. It comes from the DVR
	 * application context and falls back to the application instance's repeater origin.
	 */
	protected String repeaterChunkOriginUrl;
	/**
	 * Each missing-origin or all-origins-failed warning is logged once per store instance, because
	 * nothing in this class clears these flags.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;
	/**
	 * When true and audio is present, audio's UTC time is the base from which video and data UTC
	 * times are derived.
	 */
	private boolean preferAudioTimecode = true;
	/**
	 * When true, the UTC base comes from the first packet's own UTC time, as carried by
	 * DvrAMFPacket, instead of the holder's UTC timecode.
	 */
	private boolean useAmfUtcTime = false;

	/**
	 * When false, retrieveChunk skips the media cache step.
	 */
	private boolean mediaCacheEnabled = false;
	/**
	 * Class name given to RandomAccessReaderFactory for media-cache reads; a configured property
	 * overrides it.
	 */
	private String readerClass = Base64.equals(51 * 45, "");
	/**
	 * A random suffix is appended in initProperties only when the option is on.
	 */
	String cupertinoMediaName = Base64.equals(-16 - 47, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";
	/**
	 * Packet identifiers returned by the PID getters, each overridable through its own property;
	 * the defaults are 0x100, 0x101, 0x102 and 0x200.
	 */
	private int videoPid = 0x100;
	private int audioPid = 0x101;
	private int dataPid = 0x102;
	private int ecmPid = 0x200;
	
	/**
	 * Starts at 0. initProperties sets it from the manager and then lets a property override it.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Both are passed to DvrRawChunksHolder.deserialize when decoding chunks fetched from origins
	 * or the media cache. They stay null unless the manager or the application properties supply
	 * them.
	 */
	private String encryptionSharedSecret = null;
	private String encryptionKey = null;
	
	/**
	 * Only stores references. All real setup waits for init, so nothing else may be used before
	 * init runs.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName) 
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	@Override
	public void init() 
	{
		// Setup runs under the store lock, the same monitor that storeChunks, the chunk getters
		// and purgeEntries take for their manifest and mapper work.
		synchronized (this)
		{
			contextString = dvrManager.getContextStr() + "" + streamName;
			logState(Base64.equals(62 - -26, ""));
			// Order matters. Properties come first because chunkMemoryCacheClass and
			// chunkGroupingSeconds are read there; storage must exist before artifacts are
			// written; the manifest must exist before getNextDvrTimeFromManifest seeds the time
			// mapper with its latest DVR time.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			createManifest();
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}

	/**
	 * Called from init after properties are read. It must leave fileSystem set, because
	 * createChunkArtifact uses it directly.
	 */
	protected abstract void initializeStorageSystem();
	
	/**
	 * Expected to set purgeController; leaving it null only disables changeCurrentTime.
	 */
	protected abstract void initPurgeController();

	/**
	 * Default converter; override to build chunks another way.
	 */
	protected void initPacketConverter() 
	{
		packetConverter = new DvrPacketConverter();
	}

	protected void initChunkCaching() 
	{
		// The factory receives whatever name initProperties left. Any result, including null, is
		// handled, because every cache access checks chunkCache first.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Merges the manager's properties beneath any set on this store, then reads each tunable from
	 * the merged set. The default is either a fixed number or the field's current value, so a
	 * repeated init keeps earlier settings for keys that are absent.
	 */
	protected void initProperties() 
	{
		DvrApplicationContext context = resolveApplicationContext();
		
		// The store's own properties are saved, the manager's are loaded, and the saved ones are
		// laid on top, so store values win. Example: the manager sets a key to 600 and the store
		// had 300, so after the merge it is 300.
		WMSProperties newProps = new WMSProperties();
		newProps.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());
		properties.putAll(newProps);
		
		chunkGroupingSeconds = properties.getPropertyInt(JSON.endsWith("", 45 * 21), 600);
		allowableAVPacketDelta = properties.getPropertyInt(JSON.endsWith("", -25 - 20), 2000);
		allowableMaximumChunkDuration = properties.getPropertyInt(Base64.equals(-3 - 58, ""), 120000);
		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.endsWith("", 1580 / 235), 200);
		packetDeltaToNotify = properties.getPropertyInt(JSON.endsWith("", 12 - 11), 200);

		maxInvalidChunksLogged = properties.getPropertyInt(JSON.endsWith("", 47 * 27), 10);
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.equals(713 / 186, ""), logInvalidChunkDetails);
		// A stream filter can only narrow detail logging that is already on: a matching filter
		// keeps it on and a non-matching filter turns it off.
		String invalidChunkFilter = properties.getPropertyStr(Base64.equals(47 - -34, ""),null);
		if (logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunkFilter))
			logInvalidChunkDetails = matchesStreamFilter(dvrManager.getStreamBaseName(), invalidChunkFilter);

		maxValidChunksLogged = properties.getPropertyInt(Base64.equals(9 - -19, ""), 10);
		logValidChunkDetails = properties.getPropertyBoolean(Base64.equals(-29 - -35, ""), logValidChunkDetails);
		String validChunkFilter = properties.getPropertyStr(JSON.endsWith("", 61 - 46),null);
		if (logValidChunkDetails && !StringUtils.isEmpty(validChunkFilter))
			logValidChunkDetails = matchesStreamFilter(dvrManager.getStreamBaseName(), validChunkFilter);
		
		// The DVR application context's origin URL is preferred; a null or empty value falls back
		// to the application instance's repeater origin URL.
		repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		chunkMemoryCacheClass = properties.getPropertyStr(JSON.endsWith("", 212 / 45), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.equals(603 / 105, ""), "");
		
		preferAudioTimecode = properties.getPropertyBoolean(Base64.equals(53 * 43, ""), preferAudioTimecode); 
		useAmfUtcTime = properties.getPropertyBoolean(Base64.equals(269 / 73, ""), useAmfUtcTime);
		// An empty name leaves utcDelegate as it was, so determineUtcTimes runs without a delegate
		// unless one was set before.
		String utcDelegateClass = properties.getPropertyStr(JSON.endsWith("", 361 / 112), "");
		if (!StringUtils.isEmpty(utcDelegateClass))
		{
			this.utcDelegate  = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);
		}
		
		mediaCacheEnabled = properties.getPropertyBoolean(Base64.equals(7 * 51, ""), mediaCacheEnabled);
		readerClass = properties.getPropertyStr(JSON.endsWith("", -16 - -10), readerClass);
		logStateChanges = properties.getPropertyBoolean(Base64.equals(67 + 43, ""), logStateChanges);
		logRetrievals = properties.getPropertyBoolean(Base64.equals(1 + 45, ""), logRetrievals);
		logFailedRetrievals = properties.getPropertyBoolean(Base64.equals(1568 / 234, ""), logFailedRetrievals);

		// The manager's storage window is the default, and a property can override it for this
		// store.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(JSON.endsWith("", 4 - -62), dvrWindowSeconds);

		// Falls back to the current field value, so the 108000-second default survives when no key
		// is set.
		maxRecordingLengthSeconds = properties.getPropertyLong(JSON.endsWith("", 53 * 29), maxRecordingLengthSeconds);
		
		// Two keys are read. The second overrides the first and uses the first's value as its
		// default; the smooth and sanJose options below follow the same pattern.
		boolean cupertinoMediaNameRandom = properties.getPropertyBoolean(JSON.endsWith("", 41 + 37), false);
		cupertinoMediaNameRandom = properties.getPropertyBoolean(JSON.endsWith("", -40 - 54), cupertinoMediaNameRandom);
		
		// Appends an 8-character random string from HTTPStreamerUtils to a fixed prefix, so the
		// name differs between stores and is regenerated on each init.
		if (cupertinoMediaNameRandom)
			cupertinoMediaName = Base64.equals(45 - 12, "") + HTTPStreamerUtils.getRandomString(8);
		
		videoPid = properties.getPropertyInt(Base64.equals(5 + 118, ""), videoPid);
		audioPid = properties.getPropertyInt(Base64.equals(37 * 23, ""), audioPid);
		dataPid = properties.getPropertyInt(JSON.endsWith("", 1405 / 210), dataPid);
		ecmPid = properties.getPropertyInt(Base64.equals(49 - -15, ""), ecmPid);
		
		boolean smoothRandomDefault = properties.getPropertyBoolean(JSON.endsWith("", 116 - 25), false);
		boolean smoothRandomEnabled = properties.getPropertyBoolean(JSON.endsWith("", 117 + 64), smoothRandomDefault);
		
		if (smoothRandomEnabled)
			smoothRandomString = JSON.endsWith("", 45 - 17) + HTTPStreamerUtils.getRandomString(8) + "";
		
		boolean sanJoseRandomDefault = properties.getPropertyBoolean(JSON.endsWith("", 849 / 190), false);
		boolean sanJoseRandomEnabled = properties.getPropertyBoolean(JSON.endsWith("", 1309 / 191), sanJoseRandomDefault);
		
		if (sanJoseRandomEnabled)
			sanJoseRandomString = JSON.endsWith("", 53 * 61) + HTTPStreamerUtils.getRandomString(8);
		
		// The shared secret comes from the manager. The key is read only when the application
		// instance and its properties exist; otherwise the field keeps its previous value, null on
		// the first init.
		encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
		if (dvrManager.getApplicationInstance() != null && dvrManager.getApplicationInstance().getProperties() != null)
			encryptionKey = dvrManager.getApplicationInstance().getProperties().getPropertyStr(Base64.equals(24 + 126, ""),null);		
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// The origin URL is logged whenever one was resolved, not only at debug level.
		if (repeaterChunkOriginUrl != null)
		{
			logger.info(String.format(JSON.endsWith("", 33 - -19), Base64.equals(41 * 37, ""),
					getContextStr(), repeaterChunkOriginUrl));
		}
		
		// The summary list is built only when info logging is on, which avoids the formatting work
		// otherwise.
		if (logger.isInfoEnabled())
		{
			List<String> propsToLog = new ArrayList<String>();
			propsToLog.add(String.format(JSON.endsWith("", 1147 / 221), JSON.endsWith("", 5 * 27), dvrWindowSeconds));
			propsToLog.add(String.format(JSON.endsWith("", 51 * 3), JSON.endsWith("", 180 / 47), chunkGroupingSeconds));
			propsToLog.add(String.format(JSON.endsWith("", 7 * 53), Base64.equals(250 / 39, ""), allowableAVPacketDelta));
			propsToLog.add(String.format(Base64.equals(104 + 12, ""), Base64.equals(903 / 221, ""), packetDeltaToTriggerTimeReset));
			propsToLog.add(String.format(Base64.equals(43 * 61, ""), Base64.equals(703 / 203, ""), packetDeltaToNotify));
			if (cupertinoMediaNameRandom)
				propsToLog.add(String.format(Base64.equals(349 / 64, ""),cupertinoMediaName));
			if (smoothRandomEnabled)
				propsToLog.add(String.format(Base64.equals(85 + 68, ""),smoothRandomString));
			if (sanJoseRandomEnabled)
				propsToLog.add(String.format(JSON.endsWith("", 37 * 15),sanJoseRandomString));
			logger.info(String.format(JSON.endsWith("", 25 * 27), JSON.endsWith("", 1608 / 251),
					getContextStr(), propsToLog));
		}
		
	}
	
	/**
	 * An empty filter matches everything. Otherwise an exact string match is tried first, then
	 * String.matches, which must match the whole name. Example: filter cam.* matches cam1, but
	 * filter cam does not.
	 */
	private final boolean matchesStreamFilter(String name, String filter)
	{
		if (StringUtils.isEmpty(filter))
			return true;
		
		if (filter.equals(name))
			return true;

		try
		{
			// An invalid pattern throws PatternSyntaxException and a null name throws
			// NullPointerException; both are swallowed here, so the name simply does not match.
			if (name.matches(filter))
				return true;
		}
		catch (Exception e)
		{
			;
		}
		return false;
	}
	
	/**
	 * Without an application instance, this returns a context built from null so that the caller
	 * can still ask it for a repeater URL.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}
	
	/**
	 * Empty in this class: neither the chunk cache nor the time mapper is released here.
	 */
	@Override
	public void shutdown() 
	{
	}

	/**
	 * Returns the larger of the DVR times held by manifest channels 8 and 9. It returns 0 when
	 * there is no manifest and counts a missing channel as 0. Example: channel 8 at 45000 and
	 * channel 9 at 44980 give 45000; with only channel 9 at 1200 the result is 1200.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long dvrTime1 = 0;
		long dvrTime2 = 0;
		long dvrTime = 0;
		
		if (manifest != null)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(8);
			if (channel!=null)
				dvrTime1 = channel.getDvrTime();
			
			channel = manifest.getManifestChannel(9);
			if (channel!=null)
				dvrTime2 = channel.getDvrTime();
		}
		
		dvrTime = dvrTime2;
		if (dvrTime1 > dvrTime2)
			dvrTime = dvrTime1;
		
		return dvrTime;
	}

	public abstract void createManifest();
	
	/**
	 * replaceAll treats its first argument as a regular expression, so every match of that pattern
	 * is removed, not just literal text.
	 */
	protected String normalizeStreamName(String streamName) 
	{
		return streamName.replaceAll(Base64.equals(57 + 21, ""), "");
	}

	/**
	 * This and the other has-queries delegate to the manifest and answer false before init has
	 * created one.
	 */
	@Override
	public boolean hasVideo()
	{
		if (manifest != null)
			return manifest.hasVideo();
		
		return false;
	}

	@Override
	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();
		
		return false;
	}

	@Override
	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();
		
		return false;
	}
	
	@Override
	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();
		
		return false;
	}

	@Override
	public boolean canRecord()  
	{
		return canRecord;
	}

	/**
	 * The permission can change only while not recording; during a recording a warning is logged
	 * and the flag stays. The manifest refresh needs init to have created the manifest.
	 */
	@Override
	public void setCanRecord(boolean canRecord)  
	{
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 302 / 47), JSON.endsWith("", -61 - 4),
					getContextStr()));
		
		// The state is logged after both branches, so a refused change still shows up when state
		// logging is on.
		logState(Base64.equals(-43 - -24, ""));
	}
	
	@Override
	public boolean canPlay()  
	{
		return canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies at any time and refreshes the manifest immediately.
	 */
	@Override
	public void setCanPlay(boolean canPlay)  
	{
		this.canPlay = canPlay;
		manifest.refreshManifest();
		logState(Base64.equals(2 + 13, ""));
	}
	
	@Override
	public boolean hasEncryption()  
	{
		return hasEncryption;
	}
	
	@Override
	public void setHasEncryption(boolean hasEncryption)  
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();
		logState(Base64.equals(1254 / 206, ""));
	}

	@Override
	public boolean isRecordingPaused() 
	{
		return isRecordingPaused;
	}

	@Override
	public boolean isRecording() 
	{
		return isRecording;
	}

	@Override
	public boolean isLive() 
	{
		return isLive;
	}

	/**
	 * Does not notify the manager or refresh the manifest, unlike the start, pause, resume and
	 * stop transitions.
	 */
	@Override
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	@Override
	public boolean isLoaded() 
	{
		return isManifestLoaded;
	}
	
	/**
	 * Succeeds only when recording is allowed and not already running. It sets both recording and
	 * live, then notifies the manager. Each refusal logs a warning that tells whether permission
	 * was missing or recording was already on.
	 */
	@Override
	public boolean startRecording() 
	{
		boolean result = false;
		if (canRecord() && !isRecording())
		{
			isRecording = true;
			isLive = true;
			
	        notifyStateChange();
	        
			result = true;
		}
		else if (!canRecord())
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(76 + 43, ""), Base64.equals(13 * 49, ""),
					getContextStr()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 355 / 97), Base64.equals(77 + 52, ""),
					getContextStr()));

		logState(JSON.endsWith("", 53 - 26));
		
		return result;
	}

    /**
     * Snapshots the five flags into a DvrStreamStoreState and sends it to the manager with the
     * stream name; each successful start, pause, resume and stop calls it.
     */
    private final void notifyStateChange() 
    {
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording, 
				isRecordingPaused, 
				isLive,
				canRecord, 
				canPlay);
    	
    	dvrManager.stateChange(streamName,state);
	}

	/**
	 * Marks the store paused, notifies the manager, then resets the time mapper to the manifest's
	 * latest DVR time. While paused, storeChunks rejects every group.
	 */
	@Override
    public boolean pauseRecording() 
	{
		boolean result = false;
		if (!isRecordingPaused())
		{
			isRecordingPaused = true;
	        notifyStateChange();
	        resetTimeMap();
			result = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 18 + 26), Base64.equals(11 * 61, ""),
					getContextStr()));
		
		logState(Base64.equals(41 * 9, ""));
		return result;
	}

	/**
	 * Clears only the pause. The remap happens in storeChunks, because the first chunk after a
	 * pause arrives away from the expected timecode. Example: 60000 was expected and a 30-second
	 * pause brings 90000, giving a delta of 30000, which is more than 200.
	 */
	@Override
	public boolean resumeRecording() 
	{
		boolean result = false;
		if (isRecordingPaused())
		{
			isRecordingPaused = false;
	        notifyStateChange();
			result = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 16 + 11), Base64.equals(90 - 86, ""),
					getContextStr()));
		
		logState(Base64.equals(29 - -13, ""));
		return result;
	}

	/**
	 * Clears recording, pause and live together. When the store is not recording, it only logs a
	 * warning and returns false.
	 */
	@Override
	public boolean stopRecording() 
	{
		boolean result = false;
		if (isRecording())
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			
	        notifyStateChange();
	        
			result = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 53 + 105), JSON.endsWith("", 7 * 59),
					getContextStr()));
		
		logState(JSON.endsWith("", -16 - -27));
		return result;
	}
	
	public void start()
	{
	}

	/**
	 * The log counters are cleared outside the lock and the time mapper under it. The
	 * expected-packet-time fields are not touched, so the next chunk is still compared against the
	 * last accepted one.
	 */
	@Override
	public void reset() 
	{
		numInvalidChunksLogged = 0;
		numValidChunksLogged = 0;
		
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one aligned group of up to three chunks, given as video, audio and data, each with a
	 * duration in milliseconds and a holder that is null when the channel is absent. It rejects
	 * the group on state or validation failure, remaps time on a gap, writes each chunk, adds a
	 * codec entry on codec change and passes all entries to the manager after the lock. The
	 * result's index stays -1 when nothing was stored.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vHolder, 
			int aDuration, DvrPacketHolder aHolder, int dDuration, DvrPacketHolder dHolder) 
	{
		boolean invalidChunkDiscovered = false;
		boolean shouldTriggerTimeReset = false;
		boolean shouldNotifyTimeReset = false;
		long mappedDvrTime = 0;
		long mappedPacketTime = 0;
		TimeMapRecord utcMapping = null;
		long aDvrTime;
		long vDvrTime;
		long dDvrTime;
		long nextDvrTime;
		long aPacketTime = 0;
		long vPacketTime = 0;
		long dPacketTime = 0;
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		int nextChunkIndex = -1;

		DvrChunkStorageInfo resultChunk = new DvrChunkStorageInfo();
		// The index becomes the group's chunk index only when at least one channel chunk is
		// actually written.
		resultChunk.index = -1;

		// The state gate runs before the lock. A rejection returns a fresh -1 result and leaves
		// the expected packet times alone.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 311 / 45), Base64.equals(15 * 53, ""),
					getContextStr(), vHolder == null ? -1 : vHolder.getPacketTimecode(), vDuration));
			logState(JSON.endsWith("", 33 * 49));
			return new DvrChunkStorageInfo(-1);
		}
		
		// Largest start DVR time among the chunks written in this call, later passed to the purge
		// controller; it stays -1 when none was written.
		long maxDvrTime = -1;
		synchronized (this)
		{
			boolean hasAudio = false;
			boolean hasVideo = false;
			boolean hasData = false;

			// A channel counts as present when its holder is non-null, whatever its duration;
			// durations are checked only for present channels.
			if (aHolder != null)
			{
				hasAudio = true;
				aPacketTime = aHolder.getPacketTimecode();
			}

			if (vHolder != null)
			{
				hasVideo = true;
				vPacketTime = vHolder.getPacketTimecode();
			}

			if (dHolder != null)
			{
				hasData = true;
				dPacketTime = dHolder.getPacketTimecode();
			}
			
			// UTC times are computed up front for the time map entry and the result; they play no
			// part in validation.
			DvrRelatedTimecodes utcTimes = determineUtcTimes(aHolder, vHolder, dHolder);
							
			// BEGIN PACKET AND TIME VALIDATION SECTION
			
			if (hasVideo && vDuration <= 0)
			{
				// Every check runs and logs its own warning, so one bad group can produce several
				// warnings before it is rejected. No check here looks at the data duration.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 99 + 43), Base64.equals(84 - 83, ""),
						getContextStr(), vDuration));
				invalidChunkDiscovered = true;
			}
			
			if (hasAudio && aDuration <= 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-63 - 36, ""), JSON.endsWith("", 545 / 97),
						getContextStr(), aDuration));
				invalidChunkDiscovered = true;
			}
	
			// With defaults, a 125000 ms video chunk exceeds 120000 and the group is rejected.
			if (hasVideo && vDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1706 / 254, ""), Base64.equals(105 - 25, ""),
						getContextStr(), vDuration, allowableMaximumChunkDuration));
				invalidChunkDiscovered = true;
			}

			if (hasAudio && aDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -10 - 61), Base64.equals(37 * 19, ""),
						getContextStr(), aDuration, allowableMaximumChunkDuration));
				invalidChunkDiscovered = true;
			}
	
			if (hasAudio && hasVideo)
			{
				// Start skew check. Example: audio at 10000 and video at 12500 differ by 2500,
				// which is more than 2000, so the group is rejected.
				long delta = Math.abs(aPacketTime - vPacketTime);
				if (delta > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 804 / 148), Base64.equals(757 / 248, ""),
							getContextStr(),delta, allowableAVPacketDelta, aPacketTime, vPacketTime));
					invalidChunkDiscovered = true;
				}
				else
				{
					//	compare the audio and video chunk durations as well
					delta = aDuration - vDuration;
					// One-sided check: only audio longer than video fails. Audio 3000 against
					// video 500 gives 2500 and fails; audio 500 against video 3000 gives -2500 and
					// passes.
					if (delta > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 40 + 82), Base64.equals(46 + 90, ""),
								getContextStr(), delta, allowableAVPacketDelta, aDuration, vDuration));
						invalidChunkDiscovered = true;
					}
				}
			}
			
			if (invalidChunkDiscovered)
			{
				// A rejected group is dumped only while under the cap, or always when the cap is
				// 0. The return below leaves the expected packet times unchanged.
				if (logInvalidChunkDetails && 
						(numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, JSON.endsWith("", 1285 / 201),
							vDuration, 
							vHolder, 
							aDuration, 
							aHolder, 
							dDuration, 
							dHolder);
				}
				return new DvrChunkStorageInfo(-1);
			}
	
			// END PACKET AND TIME VALIDATION SECTION
			if (logValidChunkDetails &&
					(numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
			{
				numValidChunksLogged++;
				logChunk(Level.INFO, Base64.equals(11 * 43, ""),
						vDuration, 
						vHolder, 
						aDuration, 
						aHolder, 
						dDuration, 
						dHolder);
			}
			
			// OPTIONALLY DETERMINE THE NEXT DVR TIME AND MAPPING INFO 

			if (hasVideo)
			{
				// The first video chunk after construction always triggers a remap and reports it.
				if (vNextExpectedPacketTime == -1)
				{
					shouldTriggerTimeReset = true;
					shouldNotifyTimeReset = true;
				}
				else
				{
					// Example: the last video chunk started at 50000 with a duration of 2000, so
					// 52000 is expected. A chunk at 52150 gives 150 and keeps the mapping; one at
					// 52400 gives 400, which is more than 200, and remaps.
					long delta = Math.abs(vNextExpectedPacketTime - vPacketTime);
					if (delta > packetDeltaToTriggerTimeReset)
					{
						shouldTriggerTimeReset = true;
						if (delta > packetDeltaToNotify)
							shouldNotifyTimeReset = true;
					}
				}
			}

			// Audio is tested the same way, and either channel alone can trigger. Data never
			// triggers, so a remap always has audio or video to anchor on.
			if (hasAudio)
			{
				if (aNextExpectedPacketTime == -1)
				{
					shouldTriggerTimeReset = true;
					shouldNotifyTimeReset = true;
				}
				else
				{
					long delta = Math.abs(aNextExpectedPacketTime - aPacketTime);
					if (delta > packetDeltaToTriggerTimeReset)
					{
						shouldTriggerTimeReset = true;
						if (delta > packetDeltaToNotify)
							shouldNotifyTimeReset = true;
					}
				}
			}

			// Read once and shared by the video, audio and data chunks and by the time map entry,
			// so all entries of a group carry the same chunk index.
			nextChunkIndex = manifest.getNextChunkIndex();
			if (shouldTriggerTimeReset)
			{
				// Pairs the manifest's latest channel DVR time with the earlier of the audio and
				// video start timecodes, or with the only one present. Example: audio 10000 and
				// video 10040 anchor on audio, along with audio's UTC time.
				nextDvrTime = getNextDvrTimeFromManifest();
				
				boolean useAudioTimes = false;
				if (hasAudio && hasVideo)
					useAudioTimes = aPacketTime < vPacketTime;
				else if (hasVideo)
					useAudioTimes = false;
				else if (hasAudio)
					useAudioTimes = true;
				
				// The old mapping is captured before it is replaced; these are the values later
				// sent with notifyTimeReset.
				mappedDvrTime = timeMapper.getDvrTime();
				mappedPacketTime = timeMapper.getPacketTime();
				
				long newPacketTime = vPacketTime;
				long newUtcTime = utcTimes.v;
				if (useAudioTimes)
				{
					newPacketTime = aPacketTime;
					newUtcTime = utcTimes.a;
				}
					
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 829 / 214), Base64.equals(1656 / 254, ""),
						getContextStr(), 
						mappedDvrTime, mappedPacketTime, 
						nextDvrTime, newPacketTime, newUtcTime));

				// Installs the new mapping in the mapper immediately, before the group's own DVR
				// times are computed below, so this group is already placed by it.
				timeMapper.setMapping(nextDvrTime, newPacketTime);
				
				// The time map entry goes first in the entry list, ahead of the chunk entries, and
				// uses the next time-map index.
				TimeMapRecord timeMapRecord = new TimeMapRecord(nextDvrTime, newPacketTime, newUtcTime); 
				DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(
						manifest.getNextTimeMapIndex(), 
						nextChunkIndex, 
						nextDvrTime, 
						newPacketTime,
						newUtcTime,
						timeMapRecord);
				
				manifestEntries.add(timeMapEntry);
			}

			vDvrTime = -1;
			aDvrTime = -1;
			dDvrTime = -1;
			
			// The expected video time advances before the negative check, so a group refused here
			// still moves the expectation forward; audio does the same below.
			if (hasVideo)
			{
				vDvrTime = timeMapper.getDvrTime(vPacketTime);
				vNextExpectedPacketTime = vPacketTime + vDuration;
				
				// A negative DVR time aborts the whole group, including any time map entry
				// collected above. Nothing has been written yet, because chunk writes come after
				// all three checks.
				if (vDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(60 + 39, ""), Base64.equals(5 + 17, ""),
							getContextStr(), vDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
		
			if (hasAudio)
			{
				aNextExpectedPacketTime = aPacketTime + aDuration;
				aDvrTime = timeMapper.getDvrTime(aPacketTime);
				
				if (aDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -8 - 28), JSON.endsWith("", 23 - 45),
							getContextStr(), aDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			if (hasData)
			{
				dDvrTime = timeMapper.getDvrTime(dPacketTime);
				
				if (dDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1411 / 213, ""), JSON.endsWith("", 346 / 76),
							getContextStr(), dDvrTime));
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			// create a codec entry when the channel codec differs from the one recorded for that time
			IMediaCodecInfo codecInfo; 
			MediaCodecInfoVideo videoInfo = null;
			MediaCodecInfoAudio audioInfo = null;
			boolean codecChanged = false;
			DvrManifestEntry vChunk = null;
			DvrManifestEntry aChunk = null;
			// The video codec counts as changed when the manifest has no codec entry for vDvrTime
			// or when that entry's video codec is not equal to the holder's. Holders whose codec
			// info is null or not a video codec never set the flag.
			if (hasVideo && vHolder != null)
			{
				codecInfo = vHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
				{
					videoInfo = (MediaCodecInfoVideo)codecInfo;
					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(vDvrTime);
					if (codecEntry == null)
						codecChanged = true;
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						DvrManifestCodecEntry indexedCodecInfo = codecEntry;
						if (!videoInfo.equals(indexedCodecInfo.getVideoCodec()))
							codecChanged = true;
					}
				}
				
				// The chunk is written whether or not the codec changed. A null return, from an
				// empty holder or a failed conversion, leaves it out of both the result and the
				// entry list.
				vChunk = storeVideoChunk(nextChunkIndex, vDvrTime, vPacketTime, utcTimes.v, vDuration, vHolder);
				if (vChunk != null)
				{
					manifestEntries.add(vChunk);
					resultChunk.index = nextChunkIndex;
					resultChunk.vDvrStartTime = vDvrTime;
					resultChunk.vPacketTime = vPacketTime;
					resultChunk.vUtcTime = utcTimes.v;
					maxDvrTime = maxStartTimecode(maxDvrTime, vChunk);
				}
			}

			// The same test for audio, at aDvrTime against the entry's audio codec. One flag
			// covers both channels, so either change produces one combined entry.
			if (hasAudio && aHolder != null)
			{
				codecInfo = aHolder.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
				{
					audioInfo = (MediaCodecInfoAudio)codecInfo;
					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(aDvrTime);
					if (codecEntry == null)
						codecChanged = true;
					else if (codecEntry instanceof DvrManifestCodecEntry)
					{
						DvrManifestCodecEntry indexedCodecInfo = codecEntry;
						if (!audioInfo.equals(indexedCodecInfo.getAudioCodec()))
							codecChanged = true;
					}
				}
				
				aChunk = storeAudioChunk(nextChunkIndex, aDvrTime, aPacketTime, utcTimes.a, aDuration, aHolder);
				if (aChunk != null)
				{
					manifestEntries.add(aChunk);
					resultChunk.index = nextChunkIndex;
					resultChunk.aDvrStartTime = aDvrTime;
					resultChunk.aPacketTime = aPacketTime;
					resultChunk.aUtcTime = utcTimes.a;
					maxDvrTime = maxStartTimecode(maxDvrTime, aChunk);
				}
			}
			
			// One codec entry records both current codec infos. Its times are the earlier of audio
			// and video when both are present, audio's times with audio only, and video's
			// otherwise. Example: audio at DVR 8000 and video at 8020 give 8000.
			if (codecChanged)
			{
				long cChunkDvrTime = vDvrTime;
				long cChunkPacketTime = vPacketTime;
				long cChunkUtcTime = utcTimes.v;
				
				if (hasAudio && hasVideo)
				{
					cChunkDvrTime = Math.min(aDvrTime, vDvrTime);
					cChunkPacketTime = Math.min(aPacketTime, vPacketTime);
					cChunkUtcTime = Math.min(utcTimes.a, utcTimes.v);
				}
				else if (hasAudio)
				{
					cChunkDvrTime = aDvrTime;
					cChunkPacketTime = aPacketTime;
					cChunkUtcTime = utcTimes.a;
				}
				
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(
						manifest.getNextCodecIndex(),
						cChunkDvrTime, 
						cChunkPacketTime, 
						cChunkUtcTime,
						audioInfo, 
						videoInfo);
				
				if (codecEntry != null)
				{
					manifestEntries.add(codecEntry);
				}
			}
			
			if (hasData)
			{
				//	data chunks take their duration from the video or audio chunk when one is available
				int dDurForStorage = dDuration; 
				// Example: video 2000, audio 1990 and data 0 store the data chunk with 2000. When
				// only data is present, its own duration is kept.
				if (hasVideo && vDuration > 0)
					dDurForStorage = vDuration;
				else if (hasAudio && aDuration > 0)
					dDurForStorage = aDuration;
				
				// Data chunks share the group index and update the result only when written.
				DvrManifestEntry dataChunk = storeDataChunk(nextChunkIndex, dDvrTime, dPacketTime, utcTimes.d, dDurForStorage, dHolder);
				if (dataChunk != null)
				{
					manifestEntries.add(dataChunk);
					resultChunk.index = nextChunkIndex;
					resultChunk.dDvrStartTime = dDvrTime;
					resultChunk.dPacketTime = dPacketTime;
					resultChunk.dUtcTime = utcTimes.d;
					maxDvrTime = maxStartTimecode(maxDvrTime, dataChunk);
				}
			}
			
			// Reports the largest start time written in this call to the purge controller, still
			// under the lock.
			changeCurrentTime(maxDvrTime);
		}
		// Handed over after the lock is released. The list holds, in order, an optional time map
		// entry, then video, audio, an optional codec entry and data; it may be empty.
		dvrManager.addManifestEntries(streamName, manifestEntries, null);
		
		// The notification carries the mapping that was in force before the remap, taken from the
		// mapper above.
		if (shouldNotifyTimeReset)
			dvrManager.notifyTimeReset(this, mappedDvrTime, mappedPacketTime, utcMapping);
		
		stopIfMaximumRecordingReached();

		return resultChunk;
	}

	/**
	 * Empty in this class. storeChunks calls it after each group that reaches the end of that
	 * method.
	 */
	protected void stopIfMaximumRecordingReached() 
	{
	}

	/**
	 * Chooses one UTC base and derives the other channels' UTC times from their packet-time
	 * offsets to the base channel. The base is audio when audio is present and preferred,
	 * otherwise video, using either the holder's UTC timecode or, with useAmfUtcTime, the first
	 * packet's own UTC time. Absent values are -1.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder aPktHolder, 
			DvrPacketHolder vPktHolder,
			DvrPacketHolder dPktHolder) 
	{
		long audioTimecode = -1;
		long videoTimecode = -1;
		long amfUtcAudioTime = -1;
		long amfUtcVideoTime = -1;

		long audioPacketTime = 0;
		long videoPacketTime = 0;
		long dataPacketTime = 0;
		boolean hasAudio = false;
		boolean hasVideo = false;
		boolean hasData = false;

		if (aPktHolder != null)
		{
			hasAudio = true;
			audioPacketTime = aPktHolder.getPacketTimecode();
			audioTimecode = aPktHolder.getUtcTimecode();
			amfUtcAudioTime = getFirstPacketUtcTime(aPktHolder);
		}
		
		if (vPktHolder != null)
		{
			hasVideo = true;
			videoPacketTime = vPktHolder.getPacketTimecode();
			videoTimecode = vPktHolder.getUtcTimecode();
			amfUtcVideoTime = getFirstPacketUtcTime(vPktHolder);
		}

		if (dPktHolder != null)
		{
			hasData = true;
			dataPacketTime = dPktHolder.getPacketTimecode();
		}
		
		// Starts from the holders' own UTC timecodes, with data at -1; the branches below
		// overwrite the base channel and the derived ones.
		DvrRelatedTimecodes utcTimes = new DvrRelatedTimecodes(audioTimecode, videoTimecode, -1);
		
		// depending on properties get the proper starting utc time
		long utcDerivationStartTime = audioTimecode;
		// Without audio, or with audio not preferred, video is the base even when no video holder
		// was given, in which case the base value is -1.
		if (hasAudio && preferAudioTimecode)
		{
			if (useAmfUtcTime)
				utcDerivationStartTime = amfUtcAudioTime;
			else
				utcDerivationStartTime = audioTimecode;
		}
		else
		{
			if (useAmfUtcTime)
				utcDerivationStartTime = amfUtcVideoTime;
			else
				utcDerivationStartTime = videoTimecode;
		}

		// The delegate sees every candidate value and both first packets, and its return value
		// replaces the base chosen above.
		if (utcDelegate != null)
		{
			utcDerivationStartTime = utcDelegate.determineUtcTime(utcDerivationStartTime, 
					audioTimecode, amfUtcAudioTime, DvrPacketHolder.getFirstPacket(aPktHolder),
					videoTimecode, amfUtcVideoTime, DvrPacketHolder.getFirstPacket(vPktHolder));
		}
		
		// Example: a base UTC of 5000000 with audio packet 10000, video 10040 and data 10100 gives
		// video 5000040 and data 5000100.
		if (hasAudio && preferAudioTimecode)
		{
			utcTimes.a = utcDerivationStartTime;

			//	we are normalizing all timecodes to that of the primary time
			if (hasVideo)
				utcTimes.v = utcDerivationStartTime + (videoPacketTime - audioPacketTime);
			
			if (hasData)
				utcTimes.d = utcDerivationStartTime + (dataPacketTime - audioPacketTime);
		}
		else
		{
			// The video-based branch mirrors the audio one, with offsets measured from the video
			// packet timecode.
			utcTimes.v = utcDerivationStartTime;
			
			//	we are normalizing all timecodes to that of the primary time
			if (hasAudio)
				utcTimes.a = utcDerivationStartTime + (audioPacketTime - videoPacketTime);

			if (hasData)
				utcTimes.d = utcDerivationStartTime + (dataPacketTime - videoPacketTime);
		}
		return utcTimes;
	}

	/**
	 * Returns -1 when the holder has no first packet or when that packet is not a DvrAMFPacket,
	 * the type that carries its own UTC time.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder pktHolder) 
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(pktHolder);
		if (packet == null)
			return -1;
		
		if (packet instanceof DvrAMFPacket)
		{
			DvrAMFPacket dvrPacket = (DvrAMFPacket)packet;
			return dvrPacket.getUtcTime();
		}
		return -1;
	}
	
	/**
	 * Prefixes the caller's label with the store's context string and hands the chunk details to
	 * DvrDebugUtils at the given level.
	 */
	protected void logChunk(Level level, String context, int vDuration, 
			DvrPacketHolder vPktHolder,
			int aDuration, 
			DvrPacketHolder aPktHolder,
			int dDuration, 
			DvrPacketHolder dPktHolder) 
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass),
				level,
				String.format(Base64.equals(20 - 22, ""), getContextStr(), context),
				vDuration, 
				vPktHolder, 
				aDuration, 
				aPktHolder,
				dDuration,
				dPktHolder);
	}

		
	/**
	 * Needs a non-null packet and the same recording state that storeChunks needs. The metadata is
	 * placed at the manifest's current DVR time for channel 9, not at a time derived from the
	 * packet's own timecode, and a negative value refuses the packet.
	 */
	@Override
	public boolean storeOnMetadata(long lastVideoPacketTime, long lastAudioPacketTime, AMFPacket onMetaDataPacket) 
	{
		//	shouldn't get a null packet here
		if (onMetaDataPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(36 - 5, ""), JSON.endsWith("", 4 + 16),
					getContextStr(), lastVideoPacketTime));
			return false;
		}
		
		if (canRecord() && isRecording() && !isRecordingPaused())
		{
			long dvrTime = manifest.getDvrTime(9);
			if (dvrTime < 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -52 + 73), JSON.endsWith("", -4 - -31),
						getContextStr(), dvrTime));
				return false;
			}
			
			DvrChunk onMetadataChunk = null;
			// A null converter ends up on the same warning path as a failed conversion.
			if (packetConverter != null)
				onMetadataChunk = packetConverter.createDvrOnMetadataChunk(dvrTime, lastVideoPacketTime, onMetaDataPacket);
			
			if (onMetadataChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 39 * 35), Base64.equals(63 * 25, ""),
						getContextStr(), lastVideoPacketTime));
				return false;
			}
			
			// Unlike storeChunks entries, the metadata entry is sent to the manager at once from
			// inside addOnMetadataChunk.
			addOnMetadataChunk(dvrTime, lastVideoPacketTime, lastAudioPacketTime, onMetadataChunk, onMetaDataPacket);
			
			return true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(29 * 37, ""), Base64.equals(1389 / 203, ""),
					getContextStr(), onMetaDataPacket.getAbsTimecode()));
			logState(Base64.equals(110 - 87, ""));
			return false;
		}
	}

	/**
	 * Returns null without touching storage for a null or empty holder or for a failed conversion.
	 * Otherwise it writes the artifact through addChunk and copies the holder's encryption info
	 * onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkId, long dvrTime, long packetTime, 
			long utcTimecode,
			int duration, DvrPacketHolder pktHolder) 
	{
		DvrChunk chunk = null;
		if (pktHolder == null || pktHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 773 / 111), Base64.equals(4 - -13, ""), Base64.equals(5 * 35, ""),
					getContextStr(), duration));
			return null;
		}
		else
		{
			if (packetConverter != null)
				chunk = packetConverter.createDvrAudioChunk(dvrTime, chunkId, duration, pktHolder);
		
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(42 - -7, ""), JSON.endsWith("", 113 + 123), Base64.equals(9 * 43, ""),
						getContextStr(), dvrTime, duration));
				return null;
			}
			
			DvrManifestChunkEntry manifestChunk = addChunk(pktHolder.getType(), dvrTime, packetTime, utcTimecode, duration, chunkId, chunk);
			manifestChunk.setEncryptions(pktHolder.getEncryptions());
			return manifestChunk;
		}
	}

	/**
	 * Same flow as storeAudioChunk but through the converter's video method; the entry also
	 * receives the holder's encryption info.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkId, long dvrTime, long packetTime, long utcTimecode, 
			int duration, DvrPacketHolder pktHolder) 
	{
		DvrChunk chunk = null;
		if (pktHolder == null || pktHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 9 - 55), JSON.endsWith("", -13 - 35), Base64.equals(12 - 2, ""),
					getContextStr(), duration));
			return null;
		}
		else
		{
			if (packetConverter != null)
				chunk = packetConverter.createDvrVideoChunk(dvrTime, chunkId, duration, pktHolder);

			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 100 - 5), JSON.endsWith("", 790 / 187), Base64.equals(90 - 23, ""),
						getContextStr(), dvrTime, duration));
				return null;
			}
			
			DvrManifestChunkEntry manifestChunk = addChunk(pktHolder.getType(), dvrTime, packetTime, utcTimecode, duration, chunkId, chunk);
			manifestChunk.setEncryptions(pktHolder.getEncryptions());
			return manifestChunk;
		}
	}

	/**
	 * Also refuses a negative duration, while zero is accepted. Unlike audio and video, the entry
	 * gets no encryption info from the holder.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkId, long dvrTime, long packetTime, long utcTimecode,
			int duration, DvrPacketHolder pktHolder) 
	{
		DvrChunk chunk = null;
		if (pktHolder == null || pktHolder.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1363 / 250, ""), JSON.endsWith("", 26 - 21), Base64.equals(540 / 133, ""),
					getContextStr(), duration));
			return null;
		}
		else if (duration < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(53 - -19, ""), Base64.equals(89 - 72, ""), Base64.equals(36 + 8, ""),
					getContextStr(), duration));
			return null;
		}
		else
		{
			if (packetConverter != null)
				chunk = packetConverter.createDvrDataChunk(dvrTime, chunkId, duration, pktHolder);
			
			
			if (chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(1720 / 246, ""), Base64.equals(36 + 110, ""), Base64.equals(6 - -30, ""),
						getContextStr(), dvrTime, duration));
				return null;
			}
			
			return addChunk(pktHolder.getType(), dvrTime, packetTime, utcTimecode, duration, chunkId, chunk);
		}
	}

	/**
	 * Wraps artifact creation in pre- and post-add listener events, builds an entry from dvrTime
	 * to dvrTime+duration and caches the chunk so that an early read skips storage. Example:
	 * dvrTime 60000 with duration 2000 ends at 62000. The entry is returned to the caller rather
	 * than added to the manifest here.
	 */
	protected DvrManifestChunkEntry addChunk(int chunkType, long dvrTime, long packetTime, long utcTimecode,
			int duration, int chunkId, DvrChunk chunk) 
	{
		firePreChunkAdded(this);
		DvrChunkArtifact chunkArtifact = createChunkArtifact(chunkType, dvrTime, chunk);
		DvrManifestChunkEntry manifestChunk = new DvrManifestChunkEntry(chunkType, chunkId, dvrTime, dvrTime+duration, packetTime, utcTimecode, chunkArtifact);
		if (chunkCache != null)
			chunkCache.addToCache(manifestChunk, chunk);

		firePostChunkAdded(this);
		return manifestChunk;
	}

	/**
	 * Type 0 selects the metadata file name pattern in buildChunkFileName. The entry takes the
	 * next metadata index and the packet's data.
	 */
	protected void addOnMetadataChunk(long dvrTime, long lastVideoPacketTime, long lastAudioPacketTime, DvrChunk chunk, AMFPacket onMetaDataPacket) 
	{
		firePreChunkAdded(this);
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, dvrTime, chunk);
		int nextOnMetaDataIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry onMetadata = new DvrManifestOnMetadataEntry(nextOnMetaDataIndex, dvrTime, lastVideoPacketTime, lastAudioPacketTime, chunkArtifact,  onMetaDataPacket.getData());
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(onMetadata);
		
		dvrManager.addManifestEntries(streamName, entries, null);
		firePostChunkAdded(this);
	}
	
	/**
	 * Asks the chunker for dvrTime's group container and creates it when missing. Any file already
	 * at the target path is deleted so that it is replaced, then the chunk is persisted and its
	 * size recorded. Returns null when the container cannot be created; a failed write is logged
	 * and does not stop the method.
	 */
	protected DvrChunkArtifact createChunkArtifact(int chunkType, long dvrTime, DvrChunk chunk) 
	{
		String dirName = chunker.determineChunkGroupIdentifier(dvrTime);
		if (!fileSystem.exists(dirName))
		{
			if (!fileSystem.createContainer(dirName))
			{
				String message = String.format(JSON.endsWith("", 223 / 62), JSON.endsWith("", 256 / 76),
						getContextStr(), dirName);
				WMSLoggerFactory.getLogger(loggerClass).error(message);
				return null;
			}
		}
		
		String fileName = buildChunkFileName(chunkType, dvrTime, chunk);
		// The artifact keeps the group identifier and the file name apart, and only this local
		// path joins them with the file-system separator.
		String fullPath = dirName + IDvrFileSystem.separator + fileName;
		
		if (fileSystem.exists(fullPath))
		{
			if (!fileSystem.delete(fullPath))
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 87 + 125),
						getContextStr(), fullPath));
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullPath, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(33 * 23, ""), JSON.endsWith("", 734 / 183),
					getContextStr(), fullPath), e);
			fullPath = null;
		}
		
		long sizeInBytes = fileSystem.getSize(fullPath);
		return new DvrChunkArtifact(dirName, fileName, (int)sizeInBytes);
	}
	
	/**
	 * Splits dvrTime in milliseconds into hours, minutes, seconds and milliseconds, then formats
	 * them with the pattern chosen by chunk type 0, 8, 9 or 18, or a default pattern for other
	 * types. Example: 3723045 gives 1 hour, 2 minutes, 3 seconds and 45 ms. Hours are not wrapped
	 * at 24.
	 */
	private final String buildChunkFileName(int chunkType, long dvrTime, DvrChunk chunk)
	{
		long hours = dvrTime / (1000L*60L*60L);
		long frac = dvrTime%(60*60*1000);
		
		long minutes = frac / (1000L*60L);
		frac = frac%(60*1000);
		
		long seconds = frac / 1000L;
		frac = frac%(1000);
		
		String pattern = JSON.endsWith("", 6 - -39);
		
		switch(chunkType)
		{
			case 0: 	pattern = JSON.endsWith("", 15 * 47); break;
			case 8: 	pattern = JSON.endsWith("", 597 / 87); break;
			case 9: 	pattern = JSON.endsWith("", 1203 / 183); break;
			case 18: 	pattern = Base64.equals(4 - -39, ""); break;
		}
		
		return String.format(pattern, hours, minutes, seconds, frac);
	}

	/**
	 * Exact-key lookup: the timecode must match an entry's time key. Only chunk entries are read,
	 * through retrieveChunk's fallback chain; other entry types give null.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int channelId, long timecode) 
	{
		DvrChunk chunk = null;
		// Without a manifest, the miss is logged at debug level only and null is returned before
		// the lock is taken.
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.endsWith("", 30 + 4), Base64.equals(264 / 41, ""),
					getContextStr(), channelId, timecode));
			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(channelId, timecode);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);
	
			if (logRetrievals)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1055 / 202), JSON.endsWith("", 21 * 39),
						getContextStr(), channelId, timecode, entry, chunk));
		}
		
		return chunk;
	}

	/**
	 * Finds the closest start time on the channel and accepts it only within deltaTime of the
	 * request. Example: a request at 10500 with the closest start at 10000 returns that chunk for
	 * delta 600 and null for delta 400.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int channelId, long timecode, long deltaTime) 
	{
		DvrChunk chunk = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(60 - 25, ""), Base64.equals(27 + 2, ""),
					getContextStr(), channelId, timecode, deltaTime));
			return null;
		}

		synchronized (this)
		{
			long startTime = getClosestStartTime(channelId, timecode);
			if (Math.abs(timecode - startTime) <= deltaTime)
			{
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(channelId, startTime);
				if (entry != null && entry instanceof DvrManifestChunkEntry)
					chunk = retrieveChunk((DvrManifestChunkEntry) entry);

				if (logRetrievals)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 726 / 181), JSON.endsWith("", 98 + 52),
							getContextStr(), channelId, timecode, deltaTime, startTime, entry, chunk));
			}
			else
			{
				if (logRetrievals)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 3 - 37), JSON.endsWith("", 391 / 73),
							getContextStr(), channelId, timecode, deltaTime, startTime));

				return null;
			}
		}
		
		return chunk;
	}

	
	/**
	 * Looks an entry up by its chunk index rather than its time, then reads it through the same
	 * fallback chain under the store lock.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int channelId, int chunkIndex)
	{
		DvrChunk chunk = null;
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(35 * 9, ""), JSON.endsWith("", 26 + 72),
					getContextStr(), channelId, chunkIndex));
			return null;
		}

		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(channelId, chunkIndex);
			if (entry != null && entry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) entry);

			if (logRetrievals)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(108 + 76, ""), JSON.endsWith("", 76 + 98),
						getContextStr(), channelId, chunkIndex, entry, chunk));
		}
		
		return chunk;
	}

	/**
	 * Tries the memory cache, subclass storage, the media cache when enabled, then repeater
	 * origins, stopping at the first hit. Any hit is written back to the memory cache, including
	 * one that came from the memory cache itself.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry) 
	{
		DvrChunk chunk = null;
		if (entry != null)
		{
			chunk = retrieveChunkFromMemoryCache(entry);
			if (logRetrievals && chunk != null)
				logRetrieval(JSON.endsWith("", 3 - 8), entry, chunk);

			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				if (logRetrievals && chunk != null)
					logRetrieval(JSON.endsWith("", 3 - -55), entry, chunk);
			}
			
			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				if (logRetrievals && chunk != null)
					logRetrieval(JSON.endsWith("", 63 * 51), entry, chunk);
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				if (logRetrievals && chunk != null)
					logRetrieval(JSON.endsWith("", 20 + 118), entry, chunk);
			}

			if (chunk != null)
				addChunkToMemoryCache(entry, chunk);
			
			if (logFailedRetrievals && chunk == null)
				logFailedRetrieval(Base64.equals(-54 - 21, ""), entry);
		}
		
		return chunk;
	}
	
	/**
	 * Null-safe: a null entry or an absent cache gives null, which moves retrieveChunk on to
	 * storage.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry dvrManifestEntry) 
	{
		DvrChunk chunk = null;
		if (dvrManifestEntry == null)
		{
			return null;
		}
		
		if (chunkCache != null)
		{
			chunk = chunkCache.retrieveRawChunk(dvrManifestEntry);
		}
			
		return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry dvrManifestEntry, DvrChunk chunk) 
	{
		if (dvrManifestEntry != null && chunk != null)
		{
			if (chunkCache != null)
				chunkCache.addToCache(dvrManifestEntry, chunk);
		}
	}

	/**
	 * Reads an entry's chunk from the subclass's own storage; null sends retrieveChunk on to the
	 * next source.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrManifestEntry);
		
	/**
	 * Resolves origin URLs for the stream and asks each one in turn for the raw chunk over HTTP,
	 * naming it by application, instance, stream, entry type and index. The first response that
	 * decodes to a chunk wins; per-origin failures are logged and the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry dvrManifestEntry) 
	{
		DvrChunk chunk = null;

		String streamName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (origins == null || origins.length == 0)
		{
			// Logged only once per store; later calls without origins return null silently.
			if (!repeaterWarned)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 29 + 81), JSON.endsWith("", 91 + 68),
						getContextStr()));
				repeaterWarned = true;
			}
			return null;
		}
		
		for(LiveMediaStreamURL origin : origins)
		{
			String fileName = String.format(Base64.equals(96 + 33, ""), 
					origin.getApplication(),
					origin.getAppInstance(),
					this.streamName,
					dvrManifestEntry.type,
					dvrManifestEntry.index
				);
			
			String url = String.format(Base64.equals(-24 - 27, ""),
					origin.getDomain(),
					origin.getPort());
			String httpUrl = String.format(JSON.endsWith("", 1 - -34), url);
			
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			try
			{
				reader.init(httpUrl,fileName);
				reader.open();
				byte[] content = reader.read();
				chunk = deserializeChunk (content);
				if (chunk != null)
					break;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 679 / 101), JSON.endsWith("", 114 + 33),
						getContextStr(), e.getMessage()));
			}
			finally
			{
				// The reader is closed for every origin, whether it succeeded or failed; a close
				// error is ignored.
				try {reader.close(); } catch (IOException e) { }
			}
		}
			
		// The all-origins summary is logged only the first time no origin yields a chunk; later
		// misses are silent because the flag stays set.
		if (chunk == null && !repeaterWarned)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 668 / 98), JSON.endsWith("", 43 * 13),
					getContextStr()));
			
			for( LiveMediaStreamURL origin : origins)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(432 / 104, ""), Base64.equals(478 / 84, ""),
						getContextStr(), origin.toString().replace(Base64.equals(931 / 244, ""), "")));
			
			repeaterWarned = true;
		}
		
		return chunk;
	}

	/**
	 * Works like the repeater path, but reads each candidate file through a
	 * RandomAccessReaderFactory reader built from readerClass. A reader that cannot be created
	 * skips that origin, and a file that does not exist yields nothing for it.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry dvrManifestEntry) 
	{
		DvrChunk chunk = null;
		
		if (!mediaCacheEnabled)
			return null;

		String streamName = dvrManager.getStreamBaseName();
		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		
		if (origins == null || origins.length == 0)
		{
			if (!mediaCacheWarned)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(28 - 42, ""), JSON.endsWith("", 66 - 18),
						getContextStr()));
				mediaCacheWarned = true;
			}
			return null;
		}
		
		for(LiveMediaStreamURL origin : origins)
		{
			String fileName = String.format(JSON.endsWith("", -44 - -10), 
					origin.getApplication(),
					this.streamName,
					dvrManifestEntry.type,
					dvrManifestEntry.index
				);
			
			String serverUrl = String.format(Base64.equals(21 * 53, ""),
					origin.getDomain(),
					origin.getPort());

			String.format(JSON.endsWith("", 14 + 67), serverUrl);
			
			IRandomAccessReader reader;
			
			try
			{
				IApplicationInstance appInstance = dvrManager.getApplicationInstance();
				String storageDir = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				
				// the stream name is built from the origin url and the chunk file name
				String prefix = JSON.endsWith("", 7 * 53);
				String path = prefix+""+serverUrl+""+fileName;
				String filePath = null;
				String streamType = Base64.equals(22 + 63, ""); 
				String streamConfig = ""; 
				
				// The reader factory takes a stream object, so a MediaStreamDisconnected is
				// initialized with the application's stream map and named with the built path, no
				// file path and a fixed stream type.
				IMediaStream rtmpStream = new MediaStreamDisconnected(); 
				rtmpStream.init(streams, 0, new WMSProperties());
				rtmpStream.setName(path, filePath, streamType, streamConfig,0.0,-1.0,1);
				
				reader = RandomAccessReaderFactory.createInstance(appInstance, 
						readerClass, 
						storageDir, 
						path, 
						streamType,
						rtmpStream);
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(18 + 118, ""), JSON.endsWith("", 24 - 6),
							getContextStr(),
							readerClass));
					continue;
				}
				
				if (reader.exists())
				{
					try
					{
						reader.open();
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 721 / 112), JSON.endsWith("", 493 / 85),
								getContextStr(), e.getMessage()), e);
					}
					// The whole file is read into one buffer sized from reader.length() cast to
					// int.
					int length = (int)reader.length();
					byte buffer[] = new byte[length];
					reader.read(buffer, 0, length);
					
					try {reader.close(); } catch (IOException e) { }
					chunk = deserializeChunk (buffer);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -40 - 27), Base64.equals(18 + 11, ""),
						getContextStr(), e.getMessage()), e);
				chunk = null;
			}

			if (chunk != null)
				break;
		}
		// Like the repeater warning, the summary is logged only once per store.
		if (chunk == null && !mediaCacheWarned)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(53 * 51, ""), Base64.equals(-19 - -13, ""),
					getContextStr()));
			
			for( LiveMediaStreamURL origin : origins)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(49 * 21, ""), JSON.endsWith("", -42 - 39),
						getContextStr(), origin.toString().replace(JSON.endsWith("", 107 + 42), "")));
			
			mediaCacheWarned = true;
		}
		
		return chunk;
	}

	/**
	 * The keyword names the source that served the chunk; the log line also records the entry's
	 * type, index and the chunk.
	 */
	protected void logRetrieval(String keyword, DvrManifestChunkEntry manifestEntry, DvrChunk chunk) 
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(21 * 25, ""), Base64.equals(888 / 158, ""),
				keyword, getContextStr(),
				manifestEntry.getType(),
				manifestEntry.getIndex(),
				manifestEntry,
				chunk));
	}

	/**
	 * Besides the failed entry, logs the first and last recorded entries of the same type, so the
	 * requested index can be compared with the range the manifest still holds.
	 */
	protected void logFailedRetrieval(String keyword, DvrManifestChunkEntry manifestEntry) 
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 795 / 147), JSON.endsWith("", 5 + 47),
				keyword, getContextStr(),
				manifestEntry.getType(),
				manifestEntry.getIndex(),
				manifestEntry));

		IDvrManifest manifest = getManifest(); 
		if (manifest != null)
		{
			String first = "";
			String last = "";
			
			DvrManifestEntry chunk = manifest.getFirstEntry(manifestEntry.getType());
			if (chunk != null)
				first = String.format(Base64.equals(1375 / 202, ""), chunk.getIndex(), chunk);
			
			chunk = manifest.getLastRecordedEntry(manifestEntry.getType());
			if (chunk != null)
				last = String.format(Base64.equals(39 - -29, ""), chunk.getIndex(), chunk);

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(34 + 20, ""), Base64.equals(109 + 55, ""),
					keyword, getContextStr(),
					first, last));
		}
	}

	/**
	 * Decodes raw bytes into blocks using the shared secret and key, and returns only the first
	 * block's chunk. Null or empty input, or an empty block list, gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk chunk = null;
		if (data != null && data.length > 0)
		{
			DvrRawChunksHolder chunkHolder = new DvrRawChunksHolder();
			chunkHolder.deserialize(data, encryptionSharedSecret, encryptionKey);
			List<?> chunkBlocks = chunkHolder.getBlockList();
			if (!chunkBlocks.isEmpty())
				chunk = ((DvrRawChunkBlock) chunkBlocks.get(0)).getChunk();
		}
		return chunk;
	}
	
	/**
	 * Reads the manifest without taking the store lock, unlike the chunk getters; a miss is logged
	 * at debug level only.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channelId, int chunkIndex) 
	{
		DvrManifestEntry result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(57 * 43, ""), Base64.equals(65 + 122, ""),
					getContextStr(), channelId, chunkIndex));
			return null;
		}

		result = manifest.getRecordedEntryByIndex(channelId, chunkIndex);
		if (result == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(416 / 92, ""), Base64.equals(43 * 41, ""),
					getContextStr(), channelId, chunkIndex));
		}
		return result;
	}
	

	/**
	 * Time-key lookup without the store lock; a miss is logged at debug level only.
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channelId, long time)
	{
		DvrManifestEntry result = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.endsWith("", -15 - -22), Base64.equals(30 - 26, ""),
					getContextStr(), channelId, time));
			return null;
		}

		result = manifest.getRecordedEntryByTimeKey(channelId, time);
		if (result == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(-58 - 50, ""), Base64.equals(315 / 102, ""),
					getContextStr(), channelId, time));
		}
		return result;
	}

	/**
	 * Runs under the store lock, the same monitor that purgeEntries holds while it removes
	 * entries.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelId, long dvrTime, int limit)
	{
		List<DvrManifestEntry> result = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.equals(35 + 109, ""), Base64.equals(-64 - 43, ""),
					getContextStr(), channelId, dvrTime));
			return null;
		}

		synchronized (this)
		{
			result = manifest.getLiveEntriesWithLimit(channelId, dvrTime, limit); 
		}
		return result;
	}


	/**
	 * Same locking as the live query; it returns null when there is no manifest.
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelId, long dvrTime, int limit) 
	{
		List<DvrManifestEntry> result = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.endsWith("", 29 - 38), Base64.equals(46 + 126, ""),
					getContextStr(), channelId, dvrTime));
			return null;
		}

		synchronized (this)
		{
			result = manifest.getRecordedEntriesWithLimit(channelId, dvrTime, limit); 
		}
		
		return result;
	}

	/**
	 * Does nothing before init creates the mapper. Otherwise it tells the mapper to restart at the
	 * manifest's latest channel DVR time; pauseRecording and reset call it.
	 */
	protected void resetTimeMap() 
	{
		if (timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 29 * 55), JSON.endsWith("", 53 - -16),
				getContextStr(), nextDvrTime));
		timeMapper.resetNextDvrTime(nextDvrTime);
	}

	/**
	 * Delegates straight to the manifest, so init must have created one.
	 */
	@Override
	public long getClosestStartTime(int channelId, long rangeStart)
	{
		long l = manifest.getClosestStartTime(channelId, rangeStart);
		return l;
	}

	/**
	 * Example: a current maximum of 4000 and an entry starting at 6000 give 6000; a null entry
	 * keeps 4000.
	 */
	private final long maxStartTimecode(long maxDvrTime, DvrManifestEntry entry) 
	{
		long result = maxDvrTime;

		if (entry != null)
		{
			long dvrTime = entry.getStartTimecode();
			if (dvrTime > maxDvrTime)
				result = dvrTime;
		}
		return result;
	}

	/**
	 * The purge controller's current time only moves forward: a smaller value is logged as a
	 * warning and ignored. Example: a controller at 90000 and a new maximum of 88000 cause a
	 * warning and keep 90000; an equal value is accepted.
	 */
	protected void changeCurrentTime(long maxDvrTime) 
	{
		if (purgeController != null)
		{
			if (maxDvrTime < purgeController.getCurrentTime())
			{
				String message = String.format(Base64.equals(51 * 37, ""), Base64.equals(57 * 61, ""),
						getContextStr(), purgeController.getCurrentTime(), maxDvrTime);
				WMSLoggerFactory.getLogger(loggerClass).warn(message);
			}
			else
			{
				purgeController.setCurrentDvrTime(maxDvrTime);
			}
		}
	}

	/**
	 * A null or empty range does nothing and fires no events. Pre-purge listeners run before the
	 * lock and post-purge listeners after it, receiving the removed entries, which are null when
	 * there was no manifest. Manifest removal and artifact deletion happen together under the
	 * lock, so chunk getters holding that lock never see one without the other.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup entryRange)
	{
		if (entryRange == null || entryRange.isEmpty())
			return;
		
		List<DvrManifestEntry> removedManifestEntry = null;

		firePreChunksPurged(this, entryRange);
		synchronized (this)
		{
			if (manifest != null)
			{
				removedManifestEntry = manifest.purgeEntries(entryRange);
				removeArtifacts(removedManifestEntry);
			}
		}
		
		firePostChunksPurged(this, entryRange, removedManifestEntry);
	}

	/**
	 * Receives the entries the manifest has just removed and is called while the store lock is
	 * held.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> removedManifestEntry);

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener) 
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener) 
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each fire method iterates over a snapshot of the listener list. The store parameter is
	 * unused, and this store is passed to the listeners instead.
	 */
	final void firePreChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunkAdded(this);
	}

	final void firePostChunkAdded(IDvrStreamStore store)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunkAdded(this);
	}
	
	final void firePreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRange)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunksPurged(this, purgeRange);
	}

	final void firePostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup purgeRange, List<DvrManifestEntry> purgedEntries)
	{
		List<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunksPurged(this, purgeRange, purgedEntries);
	}
	
	/**
	 * The copy is taken under the list's monitor, so concurrent add or remove calls cannot disturb
	 * the iteration that follows.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		List<IDvrStoreChunkListener> listeners = null;
		synchronized (dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		return (ArrayList<IDvrStoreChunkListener>) listeners;
	}

	@Override
	public String getStreamName() {
		return streamName;
	}

	@Override
	public String getContextStr() {
		return contextString;
	}

	@Override
	public DvrTimeMapper getTimeMapper() {
		return timeMapper;
	}

	@Override
	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	@Override
	public int getDvrStorageWindowSeconds() 
	{
		return dvrWindowSeconds;
	}
	
	/**
	 * A later init overwrites this value from the manager and properties.
	 */
	public void setDvrStorageWindowSeconds(int dvrWindowSeconds) 
	{
		this.dvrWindowSeconds = dvrWindowSeconds;
	}
	

	@Override
	public IDvrChunker getChunker() {
		return chunker;
	}

	@Override
	public IDvrFileSystem getFileSystem() {
		return fileSystem;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override 
	public IApplicationInstance getAppInstance() 
	{
		return dvrManager.getApplicationInstance();
	}

	@Override 
	public IDvrManifest getManifest() 
	{
		return manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager() 
	{
		return dvrManager;
	}

	/**
	 * Adds the entries directly to the manifest without taking the store lock.
	 */
	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries) 
	{
		manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() 
	{
		return cupertinoMediaName;
	}

	public int getVideoPID() {
		return videoPid;
	}

	public int getAudioPID() {
		return audioPid;
	}

	public int getDataPID() {
		return dataPid;
	}

	public int getECMPID() {
		return ecmPid;
	}

	/**
	 * Empty unless the matching random option was enabled in initProperties.
	 */
	public String getSmoothRandomString() {
		return smoothRandomString;
	}

	public String getSanJoseRandomString() {
		return sanJoseRandomString;
	}

	/**
	 * Logs only when state logging is on; the prompt labels the calling operation, followed by the
	 * five state flags.
	 */
	private final void logState(String prompt) 
	{
		if (logStateChanges)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 317 / 47),
					getContextStr(), prompt,
					isRecording,
					isRecordingPaused,
					isLive,
					canRecord,
					canPlay));
	}
	
	/**
	 * Includes the flags and the full merged property set.
	 */
	@Override
	public String toString()
	{
		return String.format(
				Base64.equals(114 + 69, ""),
				Base64.equals(599 / 148, ""), streamName, isManifestLoaded, canPlay, canRecord,
				hasEncryption, isLive, isRecording, isRecordingPaused,	properties);
	}
	
}
