/*
 * Turns a live input stream into numbered in-memory chunks and keeps, for readers, the newest
 * chunks, a text manifest, a fragment for multi-bitrate manifests, two bootstrap boxes and a
 * sequenced list of repeater events. Packets enter through internalHandlePacket into a
 * SanJosePacketHandler, which calls back startChunk, addToChunk, setMetaData, the codec-info
 * setters and endChunk on this object. Each holder then goes through sortTS, which interleaves
 * audio and video by timecode, and encryptTS, which holds it back one call so the encryptor learns
 * which holder is last, before addToChunkTS stores it in the current chunk and the repeater list.
 * endChunkTS files the finished chunk, trims old chunks and repeater items, and rebuilds the
 * manifests and bootstrap data. The lock object guards the chunk map, repeater list and published
 * outputs; the in-progress chunk, pending holder, sort queues and encryptor are used without it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the chunk writer for its own packet handler: applyPacketHandlerSettings passes this
 * object to setChunkWriter, so the chunk callbacks below are driven by that handler.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	
	class FlushResults
	{
	}
	
	/**
	 * Fallback values, each replaced in init when the matching property is present.
	 */
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	/**
	 * isPlaylistReady reports true only once the chunk map holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Zero logs every finished chunk, a negative value logs none, and a positive value logs chunks
	 * whose index is at most this value.
	 */
	private int chunkLogLimit = 10;
	/**
	 * Sets how many trailing chunks buildABST lists: one more than this in the full box, exactly
	 * this in the start box.
	 */
	private int playlistChunkCount = LiveStreamPacketizerSanJose.DEFAULT_PLAYLISTCHUNKCOUNT;
	/**
	 * trimChunks keeps repeater items whose chunk id is no more than this many below the newest
	 * saved chunk index.
	 */
	private int repeaterChunkCount = LiveStreamPacketizerSanJose.DEFAULT_REPEATERCHUNKCOUNT;
	/**
	 * When greater than 1 together with a positive skip count, buildABST and getMetaDataChunk take
	 * the media time and metadata from a chunk behind the newest one instead of the newest.
	 */
	private int abstGroupSize = 1;
	private int abstSkipChunkCount = 2;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugEnabled = false;
	private boolean debugAACTimecodes = false;
	/**
	 * These four settings are not used here directly; applyPacketHandlerSettings forwards them to
	 * the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When non-null after init, the encryption key comes from the virtual host context instead of
	 * LiveStreamPacketizerSanJoseUtils.getEncInfo.
	 */
	private String encryptionKeyPhrase = null;
	/**
	 * When set, the repeater key is derived with this string; otherwise the extended string and a
	 * context string are used.
	 */
	private String repeaterKeyStr = null;
	private String repeaterKeyExStr = null;
	private boolean repeaterEnabled = true;
	private boolean logChunkOverhead = false;
	private String titleStr = null;
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean chunkCacheable = false;

	// chunk data
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest saved chunk and lastKey the newest; read and
	 * changed only under lock.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented before use in startChunk, so the first chunk gets index 1.
	 */
	private int chunkCounter = 0;
	/**
	 * Rebuilt by buildPlaylists and swapped in under lock, so readers see a whole string or the
	 * previous one.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";

	// ABST data
	class ABSTData
	{
		byte[] bytes = null;
		/**
		 * Both stay -1 when the box was built from an empty map; otherwise they hold the first and
		 * last fragment index written into the box.
		 */
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full box instead of the shorter start box.
	 */
	private boolean useFullAbst = true;
	/**
	 * Mirrors abstSequence after each rebuild; -1 until the first non-empty rebuild.
	 */
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set after the first cached chunk start, whether or not a key was recovered, so the recovery
	 * in startChunkTS runs at most once.
	 */
	private boolean repeaterKeyResolved = false;
	
	/**
	 * Replaced by internalResetStream, which then reapplies the settings to the new handler.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	// working data
	private long repeaterSequence = 0;
	/**
	 * Sequence numbers here are contiguous from front to back because every add increments
	 * repeaterSequence and removals happen only at the front; getRepeaterItemsSanJose relies on
	 * this to index by sequence.
	 */
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	/**
	 * A value of -1 means the codec is not known; sortTS then passes holders straight through
	 * instead of interleaving them.
	 */
	private int chunkStreamMode = -1;
	private int chunkVideoCodec = -1;
	private int chunkAudioCodec = -1;
	/**
	 * Non-null only between startChunkTS and endChunkTS; the metadata and codec-info setters
	 * ignore events while it is null.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	
	/**
	 * The holder that encryptTS received last and has not yet written.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	
	private SanJoseEncryptor encryptor = null;

	/**
	 * Queues used by sortTS to order audio and video holders by timecode before they are written.
	 */
	private List<SanJoseTSHolder> audioTSHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSHolders = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	/**
	 * Increases on every non-empty updateABSTState call and becomes the bootstrap version written
	 * into both boxes.
	 */
	private int abstSequence = 0;

	/**
	 * Largest repeater list size seen after a trim; only read by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItems = 0;
	/**
	 * Zero until updateABSTState can estimate it from a chunk with positive size and duration;
	 * computed once and then kept.
	 */
	private int calculatedBitrate = 0;
	
	// initialize the packetizer
	@Override
	public void init(String streamName, String packetizerId, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// Runs first so getProperties and getContextStr below return values set up by the base
		// class.
		super.init(streamName, packetizerId, appInstance, packetizerItem);
		
		boolean useRandomSuffix = false;
		
		WMSProperties props = this.getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties ttProperties = appInstance.getTimedTextProperties();
				
		this.streamName = streamName;
		this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(Base64.equals(202 / 36, ""), true);
		
		this.titleStr = props.getPropertyStr(Base64.equals(19 * 3, ""), this.titleStr);
		// With no title property set, the stream name serves as the title, which buildABST writes
		// as the movie identifier.
		if (this.titleStr == null)
			this.titleStr = streamName;

		// Used as the context string for the extended repeater key derivation and passed with
		// every chunk start into the repeater list.
		this.originRepeaterContext = LiveRepeaterKey.getServerGUID()+getContextStr();
		
		// repeater enabled?
		this.repeaterEnabled = props.getPropertyBoolean(JSON.endsWith("", 522 / 123), this.repeaterEnabled);
		// Each setting is read through a chain of lookups in which every call passes the current
		// value as its default, so a later lookup that finds its key wins; here the application
		// property lookups come last and take precedence over the packetizer ones.
		this.repeaterEnabled = props.getPropertyBoolean(Base64.equals(329 / 63, ""), this.repeaterEnabled);
		this.repeaterEnabled = appProperties.getPropertyBoolean(Base64.equals(127 / 34, ""), this.repeaterEnabled);
		this.repeaterEnabled = appProperties.getPropertyBoolean(Base64.equals(9 * 11, ""), this.repeaterEnabled);
		// Read only from the application properties, unlike the packetizer settings that follow.
		this.useFullAbst = appProperties.getPropertyBoolean(Base64.equals(53 * 57, ""), this.useFullAbst);
		
		// chunks to save in memory
		this.maxChunkCount = props.getPropertyInt(JSON.endsWith("", 360 / 83), this.maxChunkCount);	
		this.maxChunkCount = props.getPropertyInt(JSON.endsWith("", 95 + 61), this.maxChunkCount);	

		// number of chunks required before the playlist is ready
		this.minPlaylistChunks = props.getPropertyInt(JSON.endsWith("", 1028 / 184), this.minPlaylistChunks);
		this.minPlaylistChunks = props.getPropertyInt(Base64.equals(45 * 57, ""), this.minPlaylistChunks);

		// limit at which point chunks from encoder are no longer logged
		this.chunkLogLimit = props.getPropertyInt(Base64.equals(3 * 39, ""), this.chunkLogLimit);
		this.chunkLogLimit = props.getPropertyInt(JSON.endsWith("", 112 + 22), this.chunkLogLimit);

		// number of chunks in playlist
		this.playlistChunkCount = props.getPropertyInt(Base64.equals(407 / 75, ""), this.playlistChunkCount);
		this.playlistChunkCount = props.getPropertyInt(JSON.endsWith("", 27 * 33), this.playlistChunkCount);
		
		// number of chunks kept in the repeater
		this.repeaterChunkCount = props.getPropertyInt(JSON.endsWith("", 31 - -24), this.repeaterChunkCount);
		this.repeaterChunkCount = props.getPropertyInt(JSON.endsWith("", 845 / 164), this.repeaterChunkCount);

		// ABST: number of chunks to group for each ABST entry
		this.abstGroupSize = props.getPropertyInt(JSON.endsWith("", -35 - -62), this.abstGroupSize);

		// ABST: number of chunks to skip in ABST group
		this.abstSkipChunkCount = props.getPropertyInt(Base64.equals(18 + 70, ""), this.abstSkipChunkCount);

		// chunk duration target
		this.chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 25 - -60), this.chunkDurationTarget);	
		this.chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 114 + 122), this.chunkDurationTarget);	

		// chunk duration tolerance
		this.chunkDurationTolerance = props.getPropertyInt(Base64.equals(520 / 173, ""), this.chunkDurationTolerance);	
		this.chunkDurationTolerance = props.getPropertyInt(Base64.equals(1253 / 230, ""), this.chunkDurationTolerance);	

	    // Max time interval [mS] to wait for codec config
		this.waitForCodecTime = props.getPropertyInt(Base64.equals(62 - 10, ""), this.waitForCodecTime);
		this.waitForCodecTime = props.getPropertyInt(Base64.equals(6 - 47, ""), this.waitForCodecTime);

		// Max size of save holders list
		this.maxSaveHolderSize = props.getPropertyInt(Base64.equals(-10 - -22, ""), this.maxSaveHolderSize);	
		this.maxSaveHolderSize = props.getPropertyInt(Base64.equals(61 * 15, ""), this.maxSaveHolderSize);	

		// Max number of key frames to save in a chunk.
		this.maxChunkKeyCount = props.getPropertyInt(Base64.equals(39 - -38, ""), this.maxChunkKeyCount);	
		this.maxChunkKeyCount = props.getPropertyInt(JSON.endsWith("", 410 / 59), this.maxChunkKeyCount);	

		// Break chunks on packet PTS values
		this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.equals(113 + 98, ""), this.chunkBreakOnPTS);	
		this.chunkBreakOnPTS = props.getPropertyBoolean(Base64.equals(25 * 3, ""), this.chunkBreakOnPTS);	

	    // Sort play packets by timecode for the specified number of milliseconds
		this.packetSortTime = props.getPropertyInt(JSON.endsWith("", 99 / 32), this.packetSortTime);
		this.packetSortTime = props.getPropertyInt(JSON.endsWith("", 59 * 55), this.packetSortTime);
	    
	    this.debugEnabled = props.getPropertyBoolean(Base64.equals(9 * 13, ""), this.debugEnabled);
		this.debugEnabled = props.getPropertyBoolean(JSON.endsWith("", -7 - 45), this.debugEnabled);
	    this.debugAACTimecodes = props.getPropertyBoolean(Base64.equals(-56 - 46, ""), this.debugAACTimecodes);
	    this.debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 55 * 63), this.debugAACTimecodes);
		
	    this.logChunkOverhead = props.getPropertyBoolean(JSON.endsWith("", 43 * 53), this.logChunkOverhead);
		
	    this.chunkCacheable = props.getPropertyBoolean(Base64.equals(23 * 33, ""), this.chunkCacheable);
	    this.chunkCacheable = props.getPropertyBoolean(JSON.endsWith("", 32 + 63), this.chunkCacheable);
	    
	    // custom key phrase
	    this.encryptionKeyPhrase = props.getPropertyStr(Base64.equals(45 * 13, ""), this.encryptionKeyPhrase);
	    // The application property is read last, so it overrides a packetizer-level key phrase.
	    this.encryptionKeyPhrase = appProperties.getPropertyStr(JSON.endsWith("", -65 - -56), this.encryptionKeyPhrase);

	    // repeater key string
		this.repeaterKeyStr = props.getPropertyStr(JSON.endsWith("", 35 * 39), this.repeaterKeyStr);
		// As with the key phrase, an application-level repeater key string overrides the
		// packetizer one.
		this.repeaterKeyStr = appProperties.getPropertyStr(Base64.equals(628 / 128, ""), this.repeaterKeyStr);
		
		// extended repeater key string
		this.repeaterKeyExStr = props.getPropertyStr(Base64.equals(-56 - -22, ""), this.repeaterKeyExStr);
		this.repeaterKeyExStr = appProperties.getPropertyStr(Base64.equals(12 - -59, ""), this.repeaterKeyExStr);
				
		// determine whether or not the variant name should have a random suffix
		useRandomSuffix = props.getPropertyBoolean(Base64.equals(-48 - -58, ""), useRandomSuffix);
		useRandomSuffix = appProperties.getPropertyBoolean(JSON.endsWith("", 21 * 51), useRandomSuffix);
		// Four lookups alternate between packetizer and application properties; the last one whose
		// key is present decides.
		useRandomSuffix = props.getPropertyBoolean(JSON.endsWith("", 756 / 153), useRandomSuffix);
		useRandomSuffix = appProperties.getPropertyBoolean(JSON.endsWith("", -52 - -4), useRandomSuffix);

		// The random string is always created and returned by getRandomSessionStr; only the suffix
		// used in manifest names depends on the setting.
		this.randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		if (useRandomSuffix)
			this.randomSessionSuffix = JSON.endsWith("", 13 * 39) + randomSessionStr;

		// setup packet handler
		applyPacketHandlerSettings();
		// The context string is computed once here for the log lines that follow.
		String appStreamStr = getContextStr();

		// log settings
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals(8 + 16, "")+appStreamStr+Base64.equals(35 * 23, "")+this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 15 * 23)+appStreamStr+JSON.endsWith("", 27 * 55)+this.chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals(24 - -57, "")+appStreamStr+JSON.endsWith("", 61 * 11)+this.playlistChunkCount);
		
		// This extra line is logged only when debug output is enabled.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", -21 - -27)+appStreamStr+Base64.equals(1344 / 210, ""));
		
		// encryption enabled?
	    if (this.encryptionKeyPhrase != null)
	    {
            // If the context returns no key bytes, encInfo stays null and chunks are written
            // unencrypted; when no key phrase is set, encInfo comes from the utility lookup
            // instead and may also be null.
            byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            if (encKeyBytes != null)
            {
                // The application modules are told about the new key before it is wrapped in
                // encInfo.
                appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);

                String keyPhraseStr = this.encryptionKeyPhrase;
                if (!keyPhraseStr.endsWith(""))
                    keyPhraseStr += "";

                // Combines the key phrase, application name, instance name and stream name into
                // the context string stored with the key.
                String encContextStr = "" + keyPhraseStr + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.equals(1077 / 172, "");
                encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encContextStr);
                // Marks the key as created here rather than obtained from the utility lookup.
                encInfo.setInternal(true);
            }
	    }
	    else
	    	encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
	    
	    // compute repeater key bytes
	    if (encInfo != null)
	    {
	    	// The repeater key is derived from the encryption key so it can travel with repeater
	    	// events; startChunkTS reverses this derivation on cached starts.
	    	byte[] encRepeaterKeyBytes = null;
			if (this.repeaterKeyStr != null)
				encRepeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), this.repeaterKeyStr);
			else
				encRepeaterKeyBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), this.repeaterKeyExStr, this.originRepeaterContext);
			
			// A failed derivation leaves any repeater bytes already in encInfo unchanged.
			if (encRepeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterKeyBytes);
	    }
		
		// Caption settings come first from packetizer properties and are then overridden by
		// timed-text properties of the application.
		super.captionUseStreamNameGroups = props.getPropertyBoolean(Base64.equals(37 + 41, ""), super.captionUseStreamNameGroups);
		super.captionUseStreamNameGroups = ttProperties.getPropertyBoolean(JSON.endsWith("", 19 + 57), super.captionUseStreamNameGroups);
		
		super.captionDefaultLanguages = props.getPropertyStr(JSON.endsWith("", 47 - 8), super.captionDefaultLanguages);
		super.captionDefaultLanguages = ttProperties.getPropertyStr(Base64.equals(432 / 85, ""), super.captionDefaultLanguages);

		super.captionIngestType = props.getPropertyStr(JSON.endsWith("", 1468 / 251), super.captionIngestType);
		super.captionIngestType = ttProperties.getPropertyStr(JSON.endsWith("", -60 - -34), super.captionIngestType);
		
		// With the CEA-608 ingest module installed and no ingest type configured, a default ingest
		// type is filled in, which in turn enables captions below.
		if (isCEA608IngestModuleInstalled())
		{
			if (StringUtils.isEmpty(super.captionIngestType))
				super.captionIngestType = Base64.equals(63 * 23, "");
		}

		// Any non-empty ingest type turns captions on; captions already enabled by the base class
		// stay enabled.
		if (!StringUtils.isEmpty(super.captionIngestType))
			super.captionsEnabled = true;
		
		// The caption ingestor is set up only after all caption settings are final.
		if (super.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
	
	/**
	 * Must run after init reads the properties and again after every handler replacement, because
	 * a new handler starts with its own defaults and no chunk writer.
	 */
	private final void applyPacketHandlerSettings()
	{
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setChunkWriter(this);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
	}
	
	/**
	 * Each of these three returns null when no encryption info was set up in init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	// reset the packet handler for a new or reconnected stream
	public void internalStartStream(IMediaStream stream)
	{
		// Starts the current handler on the stream; unlike internalResetStream it keeps the
		// handler's state.
		this.packetHandler.startStream(stream);
	}
		
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 126 - 78)+stream.getContextStr()+"");
		
		// a new packet handler resets the handler state
		this.packetHandler = new SanJosePacketHandler();
		// Without reapplying, the new handler would lack the configured durations and the link
		// back to this writer.
		applyPacketHandlerSettings();
		
		// Clears the chunk and repeater state that belonged to the old handler.
		resetStream();
	}
	
	// reset the packetizer, etc for a new stream
	@Override
	public void resetStream()
	{
		// Discards the chunk in progress without storing it, and drops the pending holder without
		// writing it.
		this.currentChunk = null;
		this.pendingTSHolder = null;
		this.audioTSHolders.clear();
		this.videoTSHolders.clear();
		
		// The per-chunk encryptor is closed and dropped; startChunk creates a new one for the next
		// chunk.
		if (this.encryptor != null)
			this.encryptor.close();
		
		this.encryptor = null;
		
		// clear out old chunk hash
		synchronized (this.lock)
		{
			// After clearing, updateABSTState does nothing on an empty map, so previously built
			// playlists and bootstrap boxes stay published until a new chunk is filed.
			this.chunkMap.clear();
			updateABSTState();
		}
		
		// Built with the current sequence; the sequence is advanced only if the holder is actually
		// added below.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
		
		// Break repeater stream at stream start
		synchronized (this.lock)
		{
			boolean addItem = true;
			int repeaterSize = this.repeaterHolders.size();
			if (repeaterSize > 0)
			{
				SanJoseRepeaterHolder lastHolder = this.repeaterHolders.get(repeaterSize - 1);
				// Repeated resets without chunks in between add a single break event, since a
				// holder of the same type is already last.
				if (lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					addItem = false;
			}
			
			// add only if there's no redundant repeater event
			if (addItem)
			{
				this.repeaterSequence++;
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	// handle a packet from the input stream
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Called before handing the packet on, with the current time.
		touch(System.currentTimeMillis());
		
		this.packetHandler.handlePacket(stream, packet);
	}
	
	// meta data has changed at the source
	@Override
	public void setMetaData(SanJosePacketHolder holder)
	{
		// Converts the packet to a block; when conversion yields null the metadata change is
		// ignored.
		byte[] blockBytes = SanJoseUtilities.holderToRTMPBlock(holder);
		if (blockBytes != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), blockBytes, 0, blockBytes.length, holder.getTimecode());
			setMetaData(tsHolder);
		}
	}
	
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		// Metadata arriving while no chunk is open is neither stored on a chunk nor added to the
		// repeater list.
		if (this.currentChunk != null)
		{
			this.currentChunk.setMetaDataHolder(tsHolder);

			// add repeater holder
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, 0, tsHolder);
			// The repeater type tags this event as metadata, distinct from the codec-info types
			// set in the two methods below.
			repeaterHolder.setRepeaterType(7);
			this.repeaterSequence++;
			
			synchronized (this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	// audio codec info at the source
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			// The codec info is kept on the open chunk; buildPlaylists and getProfileIDC later
			// read it from saved chunks.
			this.currentChunk.setCodecInfoAudio(codecInfoAudio);

			// add repeater holder
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
			repeaterHolder.setRepeaterType(6);
			repeaterHolder.setCodecInfoAudio(codecInfoAudio);
			this.repeaterSequence++;
			
			synchronized (this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}
	
	// video codec info at the source
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (this.currentChunk != null)
		{
			// Display width and height from this info end up in the manifests built by
			// buildPlaylists and getMultibitratePlaylistF4M.
			this.currentChunk.setCodecInfoVideo(codecInfoVideo);
			
			// add repeater holder
			SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence);
			repeaterHolder.setRepeaterType(5);
			repeaterHolder.setCodecInfoVideo(codecInfoVideo);
			this.repeaterSequence++;
			
			synchronized (this.lock)
			{
				this.repeaterHolders.add(repeaterHolder);
			}
		}
	}

	/**
	 * Prints each run of consecutive holders of the same type once, reading the list without
	 * taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(JSON.endsWith("", 80 - 1));
		int lastRepeaterType = -1;
		for (SanJoseRepeaterHolder repeaterHolder : this.repeaterHolders)
		{
			if (repeaterHolder.getRepeaterType() == lastRepeaterType)
				continue;
			lastRepeaterType = repeaterHolder.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	@Override
	public void startChunk(int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long timecode)
	{
		// The counter advances before the chunk starts, so encryptor, chunk and repeater holder
		// all share the new index.
		chunkCounter++;

		this.chunkStreamMode = chunkStreamMode;
		this.chunkVideoCodec = chunkVideoCodec;
		this.chunkAudioCodec = chunkAudioCodec;

		// Without encryption info, chunks carry an empty key URL and no repeater key bytes.
		String encUrl = "";
		byte[] repeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			repeaterBytes = encInfo.getEncRepeaterBytes();

			// one encryptor per chunk, its IV the chunk index; endChunk closes it
			this.encryptor = new SanJoseEncryptor();
			this.encryptor.init(encInfo, chunkCounter);
		}
		
		// Passing false for the cached flag skips the repeater key recovery in startChunkTS.
		startChunkTS(chunkCounter, false, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, timecode, encUrl, repeaterBytes, this.originRepeaterContext);
		
		// An eight-byte header block whose first four bytes start as zero and whose last four come
		// from a fixed string; endChunk writes the chunk size into those first four bytes.
		byte fillerBytes[] = new byte[8];
		System.arraycopy(JSON.endsWith("", 11 * 61).getBytes(), 0, fillerBytes, 4, 4);
		SanJoseTSHolder fillerTSHolder = new SanJoseTSHolder(18, -1, fillerBytes, 0, fillerBytes.length, timecode);
		
		// The filler has neither audio nor video type, so sortTS sends it straight to encryptTS,
		// and once the previous pending holder is out it becomes the first block of the new chunk.
		sortTS(fillerTSHolder, false);
	}
	
	@Override
	public void endChunk(long timecode)
	{
		// Drains both sort queues and the pending holder into the chunk before its size is taken.
		sortTS(null, true);

		// Writes the chunk's total size as four bytes into the first block, which is the filler
		// header from startChunk.
		if (this.currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock sanJoseBlock = this.currentChunk.getBlockList().get(0);
			BufferUtils.longToByteArray(this.currentChunk.getSize(), sanJoseBlock.getBuffer(), sanJoseBlock.getOffset(), 4);
		}

		endChunkTS(timecode);
		
		// The encryptor belongs to one chunk only and is closed after the final flush above has
		// used it.
		if (this.encryptor != null)
			this.encryptor.close();

		this.encryptor = null;
	}

	// sort incoming packets, and encrypt them
	public void sortTS(SanJoseTSHolder incomingTSHolder, boolean flushData)
	{
		// When either codec is unknown there is nothing to interleave, so every holder goes
		// straight to encryptTS in arrival order.
		if (this.chunkVideoCodec == -1 || this.chunkAudioCodec == -1)
		{
			if (incomingTSHolder != null)
				encryptTS(incomingTSHolder);
		}
		else
		{
			if (incomingTSHolder != null)
			{
				switch (incomingTSHolder.getType())
				{
					// Audio and video are queued; every other type, such as metadata or the
					// filler, is written immediately and can overtake queued audio or video.
					case 8:
						this.audioTSHolders.add(incomingTSHolder);
						break;
					case 9:
						this.videoTSHolders.add(incomingTSHolder);
						break;
					default:
						encryptTS(incomingTSHolder);
						break;
				}
			}
			
			// Without a flush, sorting stops as soon as either queue is empty, since the next
			// holder of the missing kind could carry an earlier timecode; with a flush it runs
			// until both are empty.
			boolean done = false;
	
			if (flushData)
				done = this.audioTSHolders.size() <= 0 && this.videoTSHolders.size() <= 0;
			else
				done = this.audioTSHolders.size() <= 0 || this.videoTSHolders.size() <= 0;
			
			while (!done)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				
				if (this.audioTSHolders.size() > 0)
					audioTimecode = this.audioTSHolders.get(0).getTimecode();
				
				if (this.videoTSHolders.size() > 0)
					videoTimecode = this.videoTSHolders.get(0).getTimecode();
				
				// Equal timecodes write audio first. Example: audio queue 100, 123 and video queue
				// 110 write 100, then 110, and then stop with 123 still waiting for the next video
				// holder.
				if (videoTimecode < audioTimecode)
					encryptTS(this.videoTSHolders.remove(0));
				else
					encryptTS(this.audioTSHolders.remove(0));
				
				if (flushData)
					done = this.audioTSHolders.size() <= 0 && this.videoTSHolders.size() <= 0;
				else
					done = this.audioTSHolders.size() <= 0 || this.videoTSHolders.size() <= 0;
			}
		}
		
		// A null holder makes encryptTS write the last pending holder as the final piece of the
		// chunk.
		if (flushData)
		{
			// flush
			encryptTS(null);
		}
	}
	
	// encrypt synced ts packets
	public void encryptTS(SanJoseTSHolder incomingTSHolder)
	{
		// write out the pending holder, encrypted if an encryptor is set
		if (this.pendingTSHolder != null)
		{
			// Encryption is applied one holder late so the encryptor knows whether this holder is
			// the last one of the chunk.
			if (this.encryptor != null)
			{
				byte[] block = this.pendingTSHolder.getBlock();
				int offset = this.pendingTSHolder.getOffset();
				int len = this.pendingTSHolder.getLen();
				
				// A null incoming holder marks the end of the chunk, which is when the encryptor
				// is asked to finish.
				boolean flushData = incomingTSHolder == null;
				
				// When encryptChunk returns null the holder keeps its original block, offset and
				// length.
				byte[] encBytes = this.encryptor.encryptChunk(block, offset, len, flushData);
				if (encBytes != null)
				{
					this.pendingTSHolder.setBlock(encBytes);
					this.pendingTSHolder.setOffset(0);
					this.pendingTSHolder.setLen(encBytes.length);
				}
			}

			// The possibly encrypted block goes into the chunk and the repeater list in arrival
			// order.
			addToChunkTS(this.pendingTSHolder);
			
			this.pendingTSHolder = null;
		}
		
		// hold the incoming holder; it is written on the next call
		this.pendingTSHolder = incomingTSHolder;
	}
	
	// convert a packet to a TS holder and queue it for the current chunk
	@Override
	public void addToChunk(SanJosePacketHolder holder)
	{
		// Codec config packets for audio and video are not queued; codec details reach the chunk
		// through the codec-info setters instead.
		byte[] blockBytes = null;
		
		if (holder.getType() == 8)
		{
			// Only non-config audio packets become holders and are passed to the caption provider.
			if (!holder.isCodecConfig())
			{
				blockBytes = SanJoseUtilities.holderToRTMPBlock(holder);
				if (blockBytes != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), blockBytes, 0, blockBytes.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					
					sortTS(tsHolder, false);
				}

				// pass the packet to the caption provider
				if (this.liveTimedTextProvider != null)
					this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
			}
		}
		else if (holder.getType() == 9)
		{
			// Video follows the audio path but also copies the key-frame flag, which addToChunkTS
			// uses to count key frames.
			if (!holder.isCodecConfig())
			{
				blockBytes = SanJoseUtilities.holderToRTMPBlock(holder);
				if (blockBytes != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), blockBytes, 0, blockBytes.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					
					sortTS(tsHolder, false);
				}
				
				// pass the packet to the caption provider
				if (this.liveTimedTextProvider != null)
					this.liveTimedTextProvider.onIngestAVPacket(holder.getPacket());
			}
		}
		else
		{
			// Packets of any other type are always converted and handed to the caption provider as
			// data rather than media packets.
			blockBytes = SanJoseUtilities.holderToRTMPBlock(holder);
			if (blockBytes != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), blockBytes, 0, blockBytes.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
	
				sortTS(tsHolder, false);
			}
			
			// pass the packet to the caption provider
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestDataPacket(holder.getPacket());
		}
	}

	// start a new TS data chunk
	public void startChunkTS(int chunkIndex, boolean isCachedEvent, int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long timecode, String encUrl, byte[] encRepeaterBytes, String encContextStr)
	{
		// Resets or replaces the working chunk; any chunk still open is replaced without being
		// stored.
		touch(System.currentTimeMillis());
		
		// resolve the encryption key from the repeater key once
		if (isCachedEvent && !this.repeaterKeyResolved)
		{
			// On the first cached chunk start, the encryption key is recovered from the repeater
			// bytes with the same key string choice that init used to derive them.
			if (encRepeaterBytes != null && this.encInfo != null)
			{
				byte[] encKeyBytes = null;
				if (this.repeaterKeyStr != null)
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKeyStr);
				else
					encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.repeaterKeyExStr, encContextStr);
				
				if (encKeyBytes != null)
				{
					this.encInfo.setEncKeyBytes(encKeyBytes);
					this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			
			// Set even when no key was recovered, so recovery is not attempted on later cached
			// starts.
			this.repeaterKeyResolved = true;
		}
		
		// The chunk starts empty; blocks, counts and metadata are added until endChunkTS files it.
		this.currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
		this.currentChunk.setStartTimecode(timecode);
		this.currentChunk.setCacheable(this.chunkCacheable);
		this.currentChunk.setEncUrl(encUrl);
		this.currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.currentChunk.setStreamMode(chunkStreamMode);
		
		// Records the chunk start with codecs, key URL and repeater key so a repeater can rebuild
		// the chunk boundaries.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, chunkIndex, chunkStreamMode, chunkVideoCodec, chunkAudioCodec, encUrl, timecode, encRepeaterBytes, encContextStr);
		this.repeaterSequence++;
		synchronized (this.lock)
		{
			this.repeaterHolders.add(repeaterHolder);
		}
	}
	
	// end the current data chunk
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		// The end event goes into the repeater list before the chunk is filed, keeping the list in
		// event order.
		if (this.currentChunk != null)
		{
			try
			{
				// add repeater holder
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), timecode);
				this.repeaterSequence++;
				
				synchronized (this.lock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(1456 / 233, "")+getContextStr()+Base64.equals(1461 / 245, ""), e);
			}
		}

		// compute total chunk time
		long totalTimeMS = 0;
		
		if (this.currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode; for example, a start of
				// 20000 and an end of 30010 give 10010.
				totalTimeMS = timecode - this.currentChunk.getStartTimecode();
				this.currentChunk.setDuration(totalTimeMS);
				
				// log chunk info
				if (this.chunkLogLimit >= 0 && (this.chunkLogLimit == 0 || this.currentChunk.getChunkIndex() <= this.chunkLogLimit))
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 418 / 127)+getContextStr()+JSON.endsWith("", 22 + 112)+this.currentChunk.getChunkIndex()+JSON.endsWith("", 66 + 73)+this.currentChunk.getAudioCount()+""+this.currentChunk.getVideoCount()+""+this.currentChunk.getVideoKeyCount()+Base64.equals(17 * 21, "")+totalTimeMS);
				
				// log chunk overhead
				if (this.logChunkOverhead)
				{
					// The overhead compares stored block bytes with the original payload size that
					// addToChunkTS summed.
					long totalEncryptLen = 0;
					long dataLen = this.currentChunk.getDataSize();
					
					for(LiveStreamingSanJoseBlock b : this.currentChunk.getBlockList())
						totalEncryptLen += (long)b.getLen();
					
					// The percentage is rounded down to two decimals: 10500 stored bytes over
					// 10000 data bytes give 10000 times 500 divided by 10000, that is 500, shown
					// as 5.0.
					double overhead = (double)(10000 * (totalEncryptLen - dataLen) / dataLen) / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals(-42 - 60, "")+getContextStr()+Base64.equals(450 / 94, "")+this.currentChunk.getChunkIndex()+Base64.equals(61 * 29, "")+totalEncryptLen+""+dataLen+JSON.endsWith("", 118 + 34)+overhead+"");
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(23 * 43, "")+getContextStr()+Base64.equals(31 * 27, ""), e);
			}
		}
		
		try
		{
			// Falls back to the chunk counter when there is no chunk to file, so trimming still
			// uses the latest index.
			int savePriChunkIndex = this.chunkCounter;
			
			synchronized (this.lock)
			{
				if (this.currentChunk != null)
				{
					this.chunkMap.put(new Integer(this.currentChunk.getChunkIndex()), this.currentChunk);
					savePriChunkIndex = this.currentChunk.getChunkIndex();
				}
				// Trimming and rebuilding happen in the same locked section as the insert, so
				// readers never see the new chunk without updated playlists and boxes.
				trimChunks(savePriChunkIndex);
				updateABSTState();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 71 + 74)+getContextStr()+JSON.endsWith("", -3 - 23), e);
		}
		
		// Cleared so later metadata and codec-info events are ignored until the next chunk starts.
		this.currentChunk = null;
	}
	
	// add a packet to the current chunk, and save in the repeater
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		// Holders arriving when no chunk is open are dropped without a repeater entry.
		if (this.currentChunk != null && tsHolder != null)
		{
			try
			{
				// Each stored block is also added to the repeater list tagged with the chunk
				// index.
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(this.repeaterSequence, this.currentChunk.getChunkIndex(), tsHolder);
				this.repeaterSequence++;
				
				synchronized (this.lock)
				{
					this.repeaterHolders.add(repeaterHolder);
				}

				byte[] blockBytes = tsHolder.getBlock();

				// The counts reported in the chunk log line come from these increments; other
				// types add blocks without counts.
				switch (tsHolder.getType())
				{
					case 8:
						this.currentChunk.incAudioCount();
						break;
					case 9:
						this.currentChunk.incVideoCount();
						if (tsHolder.isKey())
							this.currentChunk.incVideoKeyCount();
						break;
				}

				this.currentChunk.addBlock(blockBytes, tsHolder.getOffset(), tsHolder.getLen());
				// Adds the original payload length set in addToChunk, not the possibly encrypted
				// block length.
				this.currentChunk.incDataSize(tsHolder.getDataLen());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(31 + 24, "")+getContextStr()+Base64.equals(1007 / 228, ""), e);
			}
		}
	}
	
	public long getRepeaterLastSeqence()
	{
		// Returns -1 when the repeater list is empty.
		long result = -1;
		
		synchronized(this.lock)
		{
			int size = this.repeaterHolders.size();
			if (size > 0)
				result = this.repeaterHolders.get(size - 1).getSequence();
		}
		
		return result;
	}
		
	// return all repeater items starting at a given sequence number
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long sequence)
	{
		// A negative sequence returns the whole list; otherwise the start position is the sequence
		// minus the first held sequence. Example: first held 40 and requested 45 start at position
		// 5; a sequence older than 40 adds nothing, as does one past the last item.
		synchronized(this.lock)
		{
			if (sequence < 0)
				list.addAll(this.repeaterHolders);
			else
			{
				int size = this.repeaterHolders.size();
				if (size > 0)
				{
					int indexOfF = (int)(sequence - this.repeaterHolders.get(0).getSequence());
					if (indexOfF >= 0)
					{
						for(int n = indexOfF; n < size; n++)
							list.add(this.repeaterHolders.get(n));
					}
				}
			}
		}
	}

	// trim saved chunks back to maxChunkCount and drop repeater items older than repeaterChunkCount chunks before the given index
	private final void trimChunks(int savePriIndex)
	{
		// Stays -1 unless a chunk is removed, in which case it holds the newest start timecode
		// among the removed chunks.
		long lastTrimChunkTimecode = -1;
		
		// Removes the oldest chunks until at most maxChunkCount remain; with the default 10 and 11
		// saved chunks, the lowest index is removed.
		while (this.chunkMap.size() > this.maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk chunk = this.chunkMap.remove(this.chunkMap.firstKey());
			if (chunk != null)
				lastTrimChunkTimecode = Math.max(lastTrimChunkTimecode, chunk.getStartTimecode());
		}
		
		int repeaterSize = this.repeaterHolders.size();
		// Removes items from the front only while their chunk id is below the cutoff. Example:
		// saved index 20 with repeaterChunkCount 4 drops items with chunk id below 16 and stops at
		// the first item that is not.
		while (repeaterSize > 0 && this.repeaterHolders.get(0).getChunkId() < savePriIndex - this.repeaterChunkCount)
		{
			this.repeaterHolders.remove(0);
			repeaterSize--;
		}
		
		// notify caption streams?
		if (this.liveTimedTextProvider != null && lastTrimChunkTimecode >= 0)
			liveTimedTextProvider.purgeCaptions(lastTrimChunkTimecode);
		
		// Keeps a high-water mark of the list size after trimming.
		if (this.repeaterHolders.size() > this.maxRepeaterItems)
			this.maxRepeaterItems = this.repeaterHolders.size();
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkRequest)
	{
		LiveStreamPacketizerSanJoseChunk chunkWindow = null;
		
		try
		{
			// The request is turned into an index; a negative index or one no longer in the map
			// returns null.
			long chunkNumber = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkRequest);
			if (chunkNumber >= 0)
				synchronized(this.lock)
				{
					chunkWindow = this.chunkMap.get(new Integer((int)chunkNumber));
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(397 / 79, ""), e);
		}
		
		return chunkWindow;
	}
	
	public long[] getChunkRange()
	{
		// Both values stay 0 when the map is empty, because firstKey then throws and the exception
		// is logged.
		long[] range = new long[2];
		
		try
		{
			synchronized(this.lock)
			{
				range[0] = this.chunkMap.firstKey();
				range[1] = this.chunkMap.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -34 - -52), e);
		}
		
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// Negative indexes return null without a lookup.
			if (index >= 0)
			{
				synchronized(this.lock)
				{
					chunk = this.chunkMap.get(new Integer((int)index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(-32 - -43, ""), e);
		}
		
		return chunk;
	}
	
	public boolean isPlaylistReady()
	{
		boolean playlistReady = false;
		synchronized(this.lock)
		{
			playlistReady = this.chunkMap.size() >= this.minPlaylistChunks;
		}
		
		return playlistReady;
	}
	
	public String getPlaylistStr()
	{
		String s = "";
		synchronized(this.lock)
		{
			s = this.playlistStr;
		}
		return s;
	}

	public String getPlaylistFragmentStr()
	{
		String s = "";
		synchronized(this.lock)
		{
			s = this.playlistFragmentStr;
		}
		
		return s;
	}
	
	/**
	 * Both box getters return the byte array that updateABSTState last published, which is null
	 * before the first non-empty rebuild.
	 */
	public byte[] getABSTFullData()
    {
        byte[] bytes = null;
        synchronized(this.lock)
        {
            bytes = this.abstFull.bytes;
        }
        return bytes;
    }
    
    public byte[] getABSTStartData()
    {
        byte[] bytes = null;
        synchronized(this.lock)
        {
        	bytes = this.useFullAbst ? this.abstFull.bytes : this.abstStart.bytes;
        }
        return bytes;
    }
    
    public int getABSTBoostrapVersion()
    {
        int version = -1;
        synchronized(this.lock)
        {
            version = this.abstBootstrapVersion;
        }
        return version;
    }
	
	/**
	 * Exposed so getMultibitratePlaylistF4M can read another packetizer's chunk map under that
	 * packetizer's own lock.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	public void setTitleStr(String s)
	{
		this.titleStr = s;
	}
	
	private final void updateABSTState()
	{
		try
		{
			// Called with the lock already held by both callers; with an empty map nothing is
			// rebuilt and earlier outputs remain.
			if (this.chunkMap.size() > 0)
			{
				// Estimates bits per second from the oldest saved chunk once. Example: 1,250,000
				// bytes over 10000 ms give 1,250,000 times 8 times 1000 divided by 10000, that is
				// 1,000,000.
				if (this.calculatedBitrate <= 0)
				{
					// estimate the bitrate of the stream based on the size and duration of the first chunk
					LiveStreamPacketizerSanJoseChunk firstChunk = this.chunkMap.get(this.chunkMap.firstKey());
					long chunkSize = firstChunk.getDataSize();
					long chunkDuration = firstChunk.getDuration();
					if (chunkSize > 0 && chunkDuration > 0)
						this.calculatedBitrate = (int)((chunkSize * 8 * 1000) / chunkDuration);
				}

				// Playlists are rebuilt first; both boxes then carry the same new version number.
				buildPlaylists();
				this.abstSequence++;
				this.abstBootstrapVersion = this.abstSequence;
		        this.abstFull = buildABST(true, this.abstSequence);
		        this.abstStart = buildABST(false, this.abstSequence);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(11 * 55, ""), e);
		}
	}

	/**
	 * Returns its input unchanged.
	 */
	public static String xmlCleanStr(String s)
	{
		return s;
	}
	
	/**
	 * Builds one manifest across several packetizers: headers use the largest display size found,
	 * and each stream part contributes its packetizer's fragment with bitrate placeholders filled
	 * in.
	 */
	public static String getMultibitratePlaylistF4M(String appInstanceName, IHTTPStreamerSanJoseIndex index, List<String> streamParts, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		StringBuffer s = null;

		try
		{
			s = new StringBuffer();
			
			int maxWidth = 0;
			int maxHeight = 0;
			
			// Bitrates are matched to stream parts by position, so this list must have at least as
			// many entries as streamParts.
			List<Long> bitrates = index.getBitrates();
			
			for(String streamName : packetizers.keySet())
			{
				LiveStreamPacketizerSanJose sanJosePacketizer = packetizers.get(streamName);
				
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				
				synchronized(sanJosePacketizer.getLock())
				{
					// The newest chunk of each packetizer supplies the video size; streams with no
					// chunk or no video info are skipped.
					chunk = sanJosePacketizer.chunkMap.get(sanJosePacketizer.chunkMap.lastKey());
					if (chunk == null)
						continue;
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo == null)
						continue;
				}
				
				int frameWidth = 0;
				int frameHeight = 0;
				int displayWidth = codecInfoVideo.getDisplayWidth();
				int displayHeight = codecInfoVideo.getDisplayHeight();
				
				// The height is taken from whichever stream has the widest display, not the
				// tallest one.
				if (displayWidth > maxWidth)
				{
					maxWidth = displayWidth;
					maxHeight = displayHeight;
				}
			}
			
			s.append(JSON.endsWith("", 55 * 55));
			s.append(Base64.equals(27 + 125, ""));
			// Name, width and height elements are written only when a name is given or both
			// dimensions are positive.
			if (appInstanceName != null)
				s.append(Base64.equals(68 + 95, "") + xmlCleanStr(appInstanceName) + Base64.equals(21 * 13, "") + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				s.append(JSON.endsWith("", 59 - -57) + maxWidth + Base64.equals(530 / 145, "") + "\n");
				s.append(JSON.endsWith("", 64 - 54) + maxHeight + JSON.endsWith("", -63 - 34) + "\n");
			}
			
			s.append(JSON.endsWith("", 61 + 17));
			s.append(JSON.endsWith("", 450 / 91));
			s.append(JSON.endsWith("", -1 - -9));
			
			int index2 = 0;
			for(String streamPart : streamParts)
			{
				LiveStreamPacketizerSanJose sanJosePacketizer = packetizers.get(streamPart);
				// The bitrate in kilobits is divided by 1024 and clamped to at least 1, so 500000
				// gives 488 and a value under 1024 gives 1.
				Long streamBitrate = bitrates.get(index2);
				long streamBitrateK = streamBitrate / 1024L;
				if (streamBitrateK <= 0)		// don't give client a zero rate
					streamBitrateK = 1;
				String variantBitrateStr = streamBitrate + "";
				String variantBitrateKStr = streamBitrateK + "";
				
				// Fills placeholders in the stored fragment with the full and the divided bitrate.
				s.append(sanJosePacketizer.getPlaylistFragmentStr().replace(JSON.endsWith("", 10 + 60), variantBitrateStr).replace(Base64.equals(21 * 5, ""), variantBitrateKStr).replace(Base64.equals(55 * 63, ""), variantBitrateStr));
				index2++;
			}
			
			s.append(Base64.equals(12 + 13, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(124 - 59, ""), e);
		}
		
		// An exception while building returns whatever text was appended before it.
		return s.toString();
	}
	
	/**
	 * Builds both the single-stream manifest and the fragment used by getMultibitratePlaylistF4M,
	 * and publishes them together under the lock.
	 */
	private final void buildPlaylists()
	{
		byte[] mediaInfoBytes = null;
		int mediaInfoLen = 0;
		int mediaInfoOffset = 0;
		
		StringBuffer s = new StringBuffer();
		StringBuffer s2 = new StringBuffer();
		
		try
		{
			int displayWidth = 0;
			int displayHeight = 0;

			// find media data
			SanJoseTSHolder metaChunk = getMetaDataChunk();
			// The media info is taken from the stored metadata block, skipping eleven leading
			// bytes and leaving out four trailing ones, since the offset moves by 11 and the
			// length shrinks by 15.
			if (metaChunk != null)
			{
				mediaInfoBytes = metaChunk.getBlock();
				mediaInfoOffset = metaChunk.getOffset() + 11;
				mediaInfoLen = metaChunk.getLen() - 15;
				int nullPadding = 0;
				if (mediaInfoBytes[mediaInfoOffset + nullPadding] == 0)
					nullPadding++;
			}
			
			// Display size comes from the newest chunk's video codec info and stays 0 when none is
			// known.
			LiveStreamPacketizerSanJoseChunk chunk = this.chunkMap.get(this.chunkMap.lastKey());
			if (chunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					displayWidth = codecInfoVideo.getDisplayWidth();
					displayHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			// The metadata bytes are Base64-encoded into the manifest only when a metadata holder
			// was found.
			String mediaInfoStr = null;
			
			if (mediaInfoBytes != null)
				mediaInfoStr = Base64.encodeBytes(mediaInfoBytes, mediaInfoOffset, mediaInfoLen, 8); 

			String streamNameStr = JSON.endsWith("", -57 - -46);

			s.append(Base64.equals(807 / 165, ""));
			
			s.append(Base64.equals(22 + 15, ""));
			if (this.streamName != null)
				s.append(JSON.endsWith("", -48 + 107) + xmlCleanStr(this.streamName) + JSON.endsWith("", 94 - 86) + "\n");
			if (displayWidth > 0 && displayHeight > 0)
			{
				s.append(JSON.endsWith("", 57 * 45) + displayWidth + JSON.endsWith("", -58 - 31) + "\n");
				s.append(JSON.endsWith("", 266 / 66) + displayHeight + Base64.equals(32 - 13, "") + "\n");
			}
			s.append(JSON.endsWith("", 41 * 13));
			
			s.append(Base64.equals(35 * 55, ""));

			s.append(JSON.endsWith("", 720 / 144));
			
			// Without a computed bitrate, 125000 is written as the stream's bitrate.
			int calculatedBps = 125000;
			if (this.calculatedBitrate > 0)
				calculatedBps = this.calculatedBitrate;
			
			String diagInfo = "";
			if (displayWidth > 0 && displayHeight > 0)
				diagInfo = Base64.equals(694 / 108, "") + displayWidth + JSON.endsWith("", 3 * 29) + displayHeight + Base64.equals(8 + 35, ""); 
			
			// The bitrate shown in the description is in kilobits, computed by dividing by 1024,
			// so 1,000,000 shows as 976.
			String bitrateInfo = "";
			if (this.calculatedBitrate > 0)
				bitrateInfo = JSON.endsWith("", 64 - 17) + this.calculatedBitrate / 1024 + Base64.equals(41 + 83, "");
			
			// The random session suffix is placed into the stream's URL template, which is empty
			// when random suffixes are disabled.
			s.append(JSON.endsWith("", 53 - 9) + diagInfo + bitrateInfo + Base64.equals(1063 / 225, "") + Base64.equals(25 * 47, "").replace("", this.randomSessionSuffix).replace(JSON.endsWith("", 55 * 7), calculatedBps + "") + JSON.endsWith("", 21 * 11) + "\n");
			
			if (mediaInfoStr != null)
				s.append(Base64.equals(15 * 3, "") + mediaInfoStr + JSON.endsWith("", 114 + 61) + "\n");

			s.append(Base64.equals(26 + 99, ""));
			s.append(Base64.equals(475 / 70, "") + streamNameStr + JSON.endsWith("", 27 * 13) + Base64.equals(351 / 69, "").replace("", calculatedBps + "") + Base64.equals(329 / 74, "") + "\n");
			s.append(JSON.endsWith("", 13 * 37));
			
			// playlist fragment used in multi-bitrate manifests
			s2.append(Base64.equals(37 + 19, "") + streamNameStr + Base64.equals(42 + 105, "") + Base64.equals(876 / 199, "").replace("", "") + JSON.endsWith("", 33 * 7) + "\n");
			
			// The fragment entry repeats the size description and media info so the multi-bitrate
			// manifest can describe this stream.
			StringBuilder fragmentItem = new StringBuilder().append(JSON.endsWith("", 346 / 52)).append(diagInfo).append(JSON.endsWith("", -24 - 27)).append(JSON.endsWith("", 867 / 128)).append(Base64.equals(35 - 16, ""));
			String variantNameStr = Base64.equals(35 * 7, "").replace("", this.randomSessionSuffix);
			String replaceKey = Base64.equals(1272 / 222, "");
			s2.append(fragmentItem.append(variantNameStr.replace(replaceKey, replaceKey)).append(Base64.equals(695 / 178, "")).append("\n").toString());
			
			if (mediaInfoStr != null)
				s2.append(JSON.endsWith("", 1563 / 243) + mediaInfoStr + Base64.equals(456 / 147, "") + "\n");
			
			s2.append(Base64.equals(104 + 75, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(1497 / 225, ""), e);
		}
		
		// Both strings are swapped in together so readers never pair a new manifest with an old
		// fragment.
		synchronized(this.lock)
		{
			this.playlistStr = s.toString();
			this.playlistFragmentStr = s2.toString();
		}
	}
	
	/**
	 * Serializes a bootstrap box with one segment run table and one fragment run table listing the
	 * newest chunks; returns null when the map is empty or an exception prevents the buffer from
	 * being created.
	 */
	private final ABSTData buildABST(boolean isFullABST, int abstVersion)
    {
        ABSTData abstData = null;
        
        SanJoseRandomAccessBuffer rab = null;
        
        int abstSize = 0;
        long firstFragmentIndex = -1;
        long lastFragmentIndex = -1;
        
        try
        {
            int chunkCount = this.chunkMap.size();
            
            if (chunkCount > 0)
            {
                int numSegmentRunTableEntries = 1;
                String movieIdentifier = this.titleStr;
                String qualityEntryStr = Base64.equals(166 / 51, "");
                String drmData = "";
                String metaData = "";
                String segmentQualityModifier = "";
                String fragmentQualityModifier = "";
                
                // The full box lists one fragment more than the start box. Example: 10 chunks and
                // playlistChunkCount 4 skip 5 chunks for the full box, keeping 5, and skip 6 for
                // the start box, keeping 4; fewer chunks clamp the skip to 0.
                int startTrimCount = isFullABST ? chunkCount - (this.playlistChunkCount + 1) : chunkCount - this.playlistChunkCount;
                if (startTrimCount < 0)
                    startTrimCount = 0;

                LiveStreamPacketizerSanJoseChunk firstChunk = this.chunkMap.get(this.chunkMap.firstKey());
                
                // The fragment count equals the number of chunks kept after the skip.
                int trimCount = chunkCount - startTrimCount;
                int firstFragment = firstChunk.getChunkIndex();
                int fragmentRunCount = trimCount;
                
                // compute the buffer size
                abstSize += 8;
                // Sums the fixed header fields and strings; fragment entries are added to the
                // buffer size separately below.
                abstSize += 4;
                abstSize += 4;
                abstSize++;
                abstSize += 4;
                abstSize += 8;
                abstSize += 8;
                abstSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
                abstSize++;
                abstSize++;
                abstSize++;
                abstSize += SanJoseUtilities.getABSTStringLength(qualityEntryStr) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
                abstSize++;
                abstSize += 8;
                abstSize += 4;
                abstSize++;
                abstSize += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
                abstSize += 4;
                // Each segment run entry holds two four-byte values, hence eight bytes per entry.
                abstSize += numSegmentRunTableEntries << 3;
                abstSize++;
                abstSize += 8;
                abstSize += 4;
                abstSize += 4;
                abstSize++;
                abstSize += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
                abstSize += 4;
                
                // Each fragment entry takes 16 bytes: a four-byte index, an eight-byte timestamp
                // and a four-byte duration.
                rab = new SanJoseRandomAccessBuffer(abstSize + (fragmentRunCount << 4));

                byte[] stringBuffer = new byte[4];
                byte[] longBuffer = new byte[8];
                
                // bootstrap box
                long saveABSTFilePointer = rab.getFilePointer();
                // A four-byte size placeholder; writeAtomSize at the saved position fills in the
                // real size once the box contents are written.
                rab.write(stringBuffer); // 4 byte atom size
                rab.write(JSON.endsWith("", 19 * 15).getBytes()); // 4 byte atom type
                BufferUtils.longToByteArray(1, stringBuffer, 0, 1); // 1 byte version
                rab.write(stringBuffer, 0, 1);
                BufferUtils.longToByteArray(0, stringBuffer, 0, 3); // 3 bytes packed flags
                rab.write(stringBuffer, 0, 3);
                BufferUtils.intToByteArray(abstVersion, stringBuffer, 0, 4); // 4 byte bootstrap version
                rab.write(stringBuffer);
                
                int profile = 0;
                int live = 1;
                int update = 1;
                // Packs profile, live and update flags into one byte; with profile 0 and both
                // flags set this is 0x21.
                BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 0x01 : 0), stringBuffer, 0, 1);
                rab.write(stringBuffer, 0, 1);
                BufferUtils.longToByteArray(1000, longBuffer, 0, 4); // 4 byte timescale
                rab.write(longBuffer, 0, 4);
                
                // Falls back to 5000 only if the chosen chunk is missing from the map.
                long currentMediaTime = 5000;
                LiveStreamPacketizerSanJoseChunk mediaTimeChunk = this.chunkMap.get(this.chunkMap.lastKey());
                // When grouping applies, the media time is taken from a chunk behind the newest.
                // Example: indexes 21 to 30, skip count 2 and group size 3 give 9 minus 2, that is
                // 7, capped to 3, so chunk 30 minus 2, that is 28, is used.
                if (this.abstGroupSize > 1 && this.abstSkipChunkCount > 0)
                {
                    LiveStreamPacketizerSanJoseChunk groupFirstChunk = this.chunkMap.get(this.chunkMap.firstKey());
                    
                    int firstChunkIndex = groupFirstChunk.getChunkIndex();
                    int lastChunkIndex = mediaTimeChunk.getChunkIndex();
                    
                    if ((lastChunkIndex - firstChunkIndex) > (this.abstSkipChunkCount + 1))
                    {
                        int alreadyTracked = lastChunkIndex - firstChunkIndex - this.abstSkipChunkCount;
                        if (alreadyTracked > this.abstGroupSize)
                            alreadyTracked = this.abstGroupSize;
                        mediaTimeChunk = this.chunkMap.get(new Integer(lastChunkIndex - (alreadyTracked - 1)));
                    }
                }
                if (mediaTimeChunk != null)
                    currentMediaTime = mediaTimeChunk.getStartTimecode();
                
                // The current media time is that chunk's start timecode, in the 1000-per-second
                // timescale written above.
                BufferUtils.longToByteArray(currentMediaTime, longBuffer, 0, 8); // 8 byte current media time
                rab.write(longBuffer);
                BufferUtils.longToByteArray(0L, longBuffer, 0, 8);
                rab.write(longBuffer);
                // Strings are written as their bytes followed by a zero terminator; the counted
                // bytes in between are entry counts.
                rab.write(movieIdentifier.getBytes());
                rab.write(0);
                rab.write(1);
                rab.write(0);
                rab.write(1);
                rab.write(qualityEntryStr.getBytes());
                rab.write(0);
                rab.write(drmData.getBytes());
                rab.write(0);
                rab.write(metaData.getBytes());
                rab.write(0);
                rab.write(1);
                
                // segment run table
                long saveSegmentTableFilePointer = rab.getFilePointer();
                // Another size placeholder; its current contents do not matter because
                // writeAtomSize overwrites them.
                rab.write(stringBuffer);
                rab.write(JSON.endsWith("", 125 - 6).getBytes());
                BufferUtils.longToByteArray(1, stringBuffer, 0, 1);
                rab.write(stringBuffer, 0, 1);
                BufferUtils.longToByteArray(update != 0 ? 1 : 0, stringBuffer, 0, 3);
                rab.write(stringBuffer, 0, 3);
                rab.write(1);
                rab.write(segmentQualityModifier.getBytes());
                rab.write(0);
                BufferUtils.longToByteArray(numSegmentRunTableEntries, stringBuffer, 0, 4);
                rab.write(stringBuffer);
                int firstSegment = 1;
                // With one entry this writes first segment 1 and a fragments-per-segment value of
                // all ones.
                for(int n = 0; n < numSegmentRunTableEntries; n++)
                {
                    BufferUtils.longToByteArray(firstSegment, stringBuffer, 0, 4);
                    rab.write(stringBuffer);
                    BufferUtils.longToByteArray(-1L, stringBuffer, 0, 4);
                    rab.write(stringBuffer);
                    firstSegment++;
                }
                rab.writeAtomSize(saveSegmentTableFilePointer);
                
                rab.write(1);
                
                // fragment run table
                long saveFragmentTableFilePointer = rab.getFilePointer();
                rab.write(stringBuffer);
                rab.write(JSON.endsWith("", -43 - -37).getBytes());
                BufferUtils.longToByteArray(1, stringBuffer, 0, 1);
                rab.write(stringBuffer, 0, 1);
                BufferUtils.longToByteArray(update != 0 ? 1 : 0, stringBuffer, 0, 3);
                rab.write(stringBuffer, 0, 3);
                BufferUtils.longToByteArray(1000, stringBuffer, 0, 4);
                rab.write(stringBuffer);
                rab.write(1);
                rab.write(fragmentQualityModifier.getBytes());
                rab.write(0);
                // Fragment indexes are the oldest chunk index plus the position, which assumes the
                // saved indexes are consecutive. Example: oldest index 21 and a skip of 5 list
                // fragments 26 to 30.
                BufferUtils.longToByteArray(fragmentRunCount, stringBuffer, 0, 4);
                rab.write(stringBuffer);
                // Each fragment records its own start timecode and duration as stored by
                // endChunkTS.
                for(int n = startTrimCount; n < chunkCount; n++)
                {
                    int fragmentIndex = firstFragment + n;
                    if (firstFragmentIndex < 0)
                        firstFragmentIndex = fragmentIndex;
                    lastFragmentIndex = fragmentIndex;
                    
                    LiveStreamPacketizerSanJoseChunk fragmentChunk = this.chunkMap.get(new Integer(firstFragment + n));
                    long duration = fragmentChunk.getDuration();
                    long startTimecode = fragmentChunk.getStartTimecode();
                    
                    BufferUtils.longToByteArray(fragmentIndex, stringBuffer, 0, 4);
                    rab.write(stringBuffer);
                    BufferUtils.longToByteArray(startTimecode, longBuffer, 0, 8);
                    rab.write(longBuffer);
                    BufferUtils.longToByteArray(duration, stringBuffer, 0, 4);
                    rab.write(stringBuffer);
                }
                rab.writeAtomSize(saveFragmentTableFilePointer);
                
                // The outer box size is written last, after both inner tables have their sizes
                // set.
                rab.writeAtomSize(saveABSTFilePointer);
                rab.close();
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 39 * 51), e);
        }
        
        // build abst data
        if (rab != null)
        {
            // The box bytes are published with the first and last fragment indexes actually
            // written.
            abstData = new ABSTData();
            abstData.bytes = rab.toArray();
            abstData.firstChunkIndex = firstFragmentIndex;
            abstData.lastChunkIndex = lastFragmentIndex;
        }
        
        return abstData;
    }

	/**
	 * Chooses the chunk with the same grouping rule as the media time in buildABST, and returns
	 * its metadata holder or null when that chunk is missing or has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder tsHolder = null;
		
		synchronized(this.lock)
		{
			if (this.chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunkMap.get(this.chunkMap.lastKey());
				
				// Example: indexes 21 to 30, skip count 2 and group size 3 select chunk 28;
				// without grouping the newest chunk is used.
				if (this.abstGroupSize > 1 && this.abstSkipChunkCount > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = this.chunkMap.get(this.chunkMap.firstKey());
					
					int firstChunkIndex = firstChunk.getChunkIndex();
					int lastChunkIndex = chunk.getChunkIndex();
					
					if ((lastChunkIndex - firstChunkIndex) > (this.abstSkipChunkCount + 1))
					{
						int alreadyTracked = lastChunkIndex - firstChunkIndex - this.abstSkipChunkCount;
						if (alreadyTracked > this.abstGroupSize)
							alreadyTracked = this.abstGroupSize;
						lastChunkIndex -= (alreadyTracked - 1);
						chunk = this.chunkMap.get(new Integer(lastChunkIndex));
					}
				}
				
				if (chunk != null)
				{
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if (metaDataHolder != null)
						tsHolder = metaDataHolder;
				}
			}
		}
		
		return tsHolder;
	}
	
	/**
	 * Reads the video profile from the oldest saved chunk and returns 0 when there is no chunk or
	 * no video codec info.
	 */
	public int getProfileIDC()
	{
		int profileIDC = 0;
		
		synchronized(this.lock)
		{
			if (this.chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunkMap.get(this.chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
						profileIDC = codecInfoVideo.getVideoProfile();
				}
			}
		}
		
		return profileIDC;
	}
	
	/**
	 * Returns the high-water mark kept by trimChunks, not the current list size.
	 */
	public int getDebugRepeaterItemsSize()
	{
		return this.maxRepeaterItems;
	}

	/**
	 * Both id getters return -1 when no chunk is saved.
	 */
	public int getFirstChunkId()
	{
		int result = -1;
		
		synchronized(this.lock)
		{
			if (!this.chunkMap.isEmpty())
				result = this.chunkMap.firstKey();
		}
		
		return result;
	}
	
	public int getLastChunkId()
	{
		int lastChunkId = -1;
		
		synchronized(this.lock)
		{
			if (!this.chunkMap.isEmpty())
				lastChunkId = this.chunkMap.lastKey();
		}
		
		return lastChunkId;
	}
	
	public int getChunkCount()
	{
		int chunkCount = 0;
		
		synchronized(this.lock)
		{
			chunkCount = this.chunkMap.size();
		}
		
		return chunkCount;
	}
	
	public int getCalculatedBitrate()
	{
		int bitrate = 0;
		
		synchronized(this.lock)
		{
			bitrate = this.calculatedBitrate;
		}
		
		return bitrate;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		return this.playlistChunkCount;
	}
	
	/**
	 * Set once in init; the suffix stays empty unless random suffixes are enabled.
	 */
	private String randomSessionStr = "";
	private String randomSessionSuffix = "";
	/**
	 * Combines the server GUID from LiveRepeaterKey with this packetizer's context string.
	 */
	protected String originRepeaterContext = null;
	
	public String getRandomSessionStr()
	{
		return this.randomSessionStr;
	}
}
