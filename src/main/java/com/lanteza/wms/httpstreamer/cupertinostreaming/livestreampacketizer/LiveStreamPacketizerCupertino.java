package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The class is its own default chunk writer, because the chunkWriter field starts as this, so the
 * packet handler's callbacks land in startChunk, addToChunk and endChunk below unless
 * setChunkWriter swaps in another writer before the handler is configured.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	public static final boolean DEFAULT_ENABLEWEBVTTCAPTIONS = false;	
	public static final boolean DEFAULT_CREATEAUDIOONLYRENDITION = false;
	public static final boolean DEFAULT_ALWAYSSENDZEROPACKETLEN = false;
	
	/**
	 * These mode codes are the literal values 1 to 4 compared throughout the class and stored on
	 * each chunk with setStreamMode; a mode field holding -1 means no chunk has started yet.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Defaults copied into the instance fields below; init may replace each of them from
	 * properties, so the fields, not these constants, govern behaviour after init.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Target chunk length in milliseconds; the static getChunkDurationTarget also uses 10000 as
	 * its literal fallback.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int KEYFRAMEONLYDURATIONTARGET = 2000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;



	/**
	 * How many finished chunks each rendition keeps; the trim methods drop the lowest index while
	 * a map is larger than this, and init also sizes the three bitrate windows from it.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Caps the per-chunk info log lines: a negative value turns them off, 0 logs every chunk, and
	 * N logs while the per-rendition counter is at most N, which gives N + 1 lines.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * How many of the newest kept chunks each playlist lists; with 10 kept and 3 listed only the
	 * last 3 appear.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * When above 1, the isEmpty*Playlist methods report empty until muxedChunks holds at least
	 * this many chunks, whatever the playlist text says.
	 */
	private int minChunkCount = 1;
	/**
	 * How many chunk ids behind the newest muxed chunk the repeater list keeps; trimMuxedChunks
	 * drops holders older than that.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	/**
	 * Also the divisor for time-based chunk ids and the starting point and reset bound for each
	 * playlist's target duration.
	 */
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = DEFAULT_CREATEAUDIOONLYRENDITION;
	private boolean videoOnlyRendition = false;
	private boolean audioVideoRendition = true;
	/**
	 * A value below 0 leaves the AAC profile untouched; init logs the forced profile only when it
	 * is 0 or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encKeyUrlPrefix = null;
	private boolean modEncryptionEnabled = false;
	private String repeaterKey = null;
	private String repeaterKeyEx = null;
	/**
	 * Picks which of two fixed segment line templates the playlist builders fill in.
	 */
	private boolean useAltSegmentTags = true;
	private boolean debugChunkSize = false;
	/**
	 * Appended after the duration on every segment duration line of every playlist.
	 */
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, the rendition's packetizer counters are reset just before each chunk's TS header
	 * is produced.
	 */
	private boolean onChunkStartResetCounter = true;
	/**
	 * When true and no chunkIdHandler is loaded, playlist chunk ids become timecode divided by
	 * chunkDurationTarget.
	 */
	private boolean chunkIdByTime = false;
	/**
	 * Optional plug-in that assigns playlist chunk ids; when set it takes precedence over
	 * chunkIdByTime.
	 */
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * When true, each playlist build restarts its target duration from chunkDurationTarget instead
	 * of keeping the largest value seen.
	 */
	private boolean alwaysResetTargetDuration = false;

	/**
	 * Guards the chunk maps, the repeater list and the bitrate getters; every build*Playlist call
	 * runs inside it and then takes playlistLock, so code must not take chunkLock while holding
	 * playlistLock.
	 */
	private Object chunkLock = new Object();
	/**
	 * Finished chunks keyed by internal chunk index, so firstKey is the oldest and lastKey the
	 * newest; the playlist builders assume the keys are consecutive from firstKey.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> muxedChunks = new TreeMap();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap();
	private SortedMap<Integer, LiveStreamPacketizerWebVTTChunk> subtitleChunks = new TreeMap();
	/**
	 * Maps a playlist-facing chunk id to the internal index; each map is cleared and refilled on
	 * every trim, and only when hasCustomChunkId is true.
	 */
	private Map<Long, Integer> muxedChunkIdsByTime = new HashMap();
	private Map<Long, Integer> audioChunkIdsByTime = new HashMap();
	private Map<Long, Integer> videoChunkIdsByTime = new HashMap();
	/**
	 * Incremented at the top of each startChunk, so the first chunk gets index 1 and every
	 * rendition's chunk shares that index.
	 */
	private int currentChunkIndex = 0;
	
	/**
	 * Per-rendition count of finished chunks, compared against maxChunkLogCount to limit info
	 * logging; resetStream sets them back to 0.
	 */
	private int muxedLogCount = 0;
	private int audioLogCount = 0;
	private int videoLogCount = 0;
	/**
	 * Counts finished muxed chunks only; resetStream does not clear it.
	 */
	private int totalChunkCount = 0;

	/**
	 * Published playlist texts; each is replaced as a whole under playlistLock by the matching
	 * build method, and the isEmpty* checks compare them against fixed marker strings.
	 */
	String playlistStr = Base64.equals(63 * 45, "");
	String playlistAudioStr = JSON.endsWith("", 121 + 15);
	String playlistVideoStr = JSON.endsWith("", 74 - 24);
	String playlistSubtitleStr = JSON.endsWith("", 580 / 153);

	/**
	 * Codec and resolution strings taken from the first listed segments; both buildVideoPlaylist
	 * and buildMuxedPlaylist write resolutionStr, so the most recent build wins.
	 */
	String codecsStr = null;
	String resolutionStr = null;

	String codecsAudioStr = null;
	String codecsVideoStr = null;

	/**
	 * Guards the playlist, codecs and resolution strings so readers never see a half-updated set.
	 */
	private Object playlistLock = new Object();
	private boolean pendingPlaylistUpdate = false;

	/**
	 * One packetizer per rendition, so each rendition keeps its own counters, codec config and
	 * encryptor.
	 */
	private CupertinoPacketizerLive muxPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();
	/**
	 * Replaced with a fresh handler by internalResetStream, which then reapplies all settings
	 * through configurePacketHandler.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

	/**
	 * With the defaults the PIDs are 256 for video, 257 for audio, 258 for data and 512 for ECM;
	 * the derived ones use the default video PID at construction, and init reads each one from its
	 * own property, so configuring videoPID alone does not move the others.
	 */
	private int videoPID = 256;
	private int audioPID = videoPID + 1;
	private int dataPID = videoPID + 2;
	private int ecmPID = videoPID * 2;
	/**
	 * Next sequence number to hand out; each holder added to repeaterHolders takes the current
	 * value and then increments it, which keeps the list's sequences consecutive.
	 */
	private long repeaterSequence = 0L;
	/**
	 * Ordered by sequence; trimMuxedChunks removes only from the front, and getRepeaterItems
	 * relies on that to turn a sequence into a list index.
	 */
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList();
	private int muxedStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoStreamMode = -1;
	/**
	 * Both start at -1; while either is -1, sortTS skips interleaving and passes muxed blocks
	 * straight through.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * The chunk currently being filled for each rendition; null before the first startChunk and
	 * after that rendition's end method runs.
	 */
	private LiveStreamPacketizerCupertinoChunk muxedChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk = null;
	/**
	 * Codec info of the previous finished muxed chunk, compared with the next one to set its
	 * new-codec flag.
	 */
	private MediaCodecInfoVideo muxedCodecInfoVideo = null;
	private MediaCodecInfoAudio muxedCodecInfoAudio = null;
	/**
	 * Same comparison state for the audio-only and video-only renditions, kept apart from the
	 * muxed values.
	 */
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoVideo lastVideoCodecInfo = null;

	/**
	 * Guards encInfo and the three encryptors, which are read from the packet thread and replaced
	 * by key refreshes.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * Encryptors live for one chunk only: createEncryptors makes them in startChunk and
	 * closeEncryptors drops them at the end of endChunk and in resetStream.
	 */
	private ICupertinoEncryptor muxEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	private ICupertinoEncryptor videoEncryptor = null;

	

	class FlushResults
	{
		FlushResults()
		{
		}
	}

	/**
	 * The single block each encrypt*TS method holds back; it is written out only when the next
	 * block or the end-of-chunk null arrives.
	 */
	private CupertinoTSHolder muxTSHolder = null;
	private CupertinoTSHolder audioTSHolder = null;
	private CupertinoTSHolder videoTSHolder = null;
	/**
	 * Muxed-only queues used by sortTS to interleave audio and video blocks by timecode when both
	 * codec ids are known.
	 */
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList();
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList();

	/**
	 * Keeps the sizes and durations of the last N chunks in a ring and derives average and peak
	 * bitrates in bits per second; for example a 250000-byte chunk lasting 10000 ms gives 250000 *
	 * 8 * 1000 / 10000 = 200000 bits per second.
	 */
	class BitrateCalculator
	{
		long averageBitrate = -1L;
		long peakBitrate = -1L;
		int chunkCount = 0;
		long sumChunkSize = 0L;
		long sumChunkDuration = 0L;
		int[] chunkSizes = null;
		long[] chunkDurations = null;
		Object lock = new Object();

		/**
		 * The capacity is the window length; init passes maxChunkCount, and a capacity of 0 makes
		 * addChunk throw ArithmeticException on its modulo.
		 */
		public BitrateCalculator(int chunkCount)
		{
			this.chunkSizes = new int[chunkCount];
			this.chunkDurations = new long[chunkCount];
		}

		/**
		 * The slot is chunkCount modulo capacity; once the ring is full the old slot's values are
		 * subtracted from the running sums before being overwritten, so the sums always cover only
		 * the values currently stored.
		 */
		public void addChunk(int chunkSize, long chunkDuration)
		{
			if (this.chunkCount >= this.chunkSizes.length)
			{
				this.sumChunkSize -= this.chunkSizes[(this.chunkCount % this.chunkSizes.length)];
				this.sumChunkDuration -= this.chunkDurations[(this.chunkCount % this.chunkSizes.length)];
			}
			this.chunkSizes[(this.chunkCount % this.chunkSizes.length)] = chunkSize;
			this.chunkDurations[(this.chunkCount % this.chunkSizes.length)] = chunkDuration;
			this.sumChunkSize += chunkSize;
			this.sumChunkDuration += chunkDuration;
			this.chunkCount += 1;

			// Peak is recomputed over the filled slots each time, skipping any slot with zero size
			// or zero duration.
			long peakBitrate = 0L;
			for (int i = 0; i < Math.min(this.chunkSizes.length, this.chunkCount); i++) 
			{
				if ((this.chunkDurations[i] > 0L) && (this.chunkSizes[i] > 0))
				{
					long chunkBitrate = this.chunkSizes[i] * 8L * 1000L / this.chunkDurations[i];
					if (chunkBitrate > peakBitrate)
						peakBitrate = chunkBitrate;
				}
			}
			// Only the published results are taken under this lock; the arrays and sums are not,
			// so callers feed addChunk from one thread, which the end*TS methods do inside
			// chunkLock.
			synchronized (this.lock)
			{
				long averageBitrate;
				if (this.sumChunkDuration > 0L)
				{
					averageBitrate = this.sumChunkSize * 8L * 1000L / this.sumChunkDuration;
				} else
				{
					// With no total duration yet the average is set to 1 rather than dividing by
					// zero.
					averageBitrate = 1L;
				}

				this.averageBitrate = averageBitrate;

				// If no slot qualifies, the peak keeps its previous value, which starts at -1.
				if (peakBitrate > 0L)
					this.peakBitrate = peakBitrate;
			}
		}

		public long getBitrateAverage()
		{
			synchronized (this.lock)
			{
				return this.averageBitrate;
			}
		}

		public long getBitratePeak()
		{
			synchronized (this.lock)
			{
				return this.peakBitrate;
			}
		}
	}

	private BitrateCalculator muxBitrate = null;
	private BitrateCalculator audioBitrate = null;
	private BitrateCalculator videoBitrate = null;

	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	private ID3Frames id3HeaderVideo = new ID3Frames();
	private ID3Frames id3FooterVideo = new ID3Frames();
	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	private long muxedTargetDuration = -1L;
	private long audioTargetDuration = -1L;
	private long videoTargetDuration = -1L;
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	private String sessionIdTag = Base64.equals(718 / 239, "");
	private int initialChunkCount = 1;
	private boolean webVTTCaptionTarget = DEFAULT_ENABLEWEBVTTCAPTIONS;
	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;
	private long subtitleTargetDuration = -1L;
	private long subtitleStartTimecode = -1L;
	private long subtitleEndTimecode = -1L;

	/**
	 * Looks up the chunk duration target that init would see, without building a packetizer, by
	 * checking two keys in turn, each first on the stream's packetizer definition and then on the
	 * application's packetizer properties. Each lookup uses the previous result as its default, so
	 * the last source that sets a value wins and the application value for the second key ranks
	 * highest; with nothing set the result is 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (item != null)
			streamProps = item.getProperties();

		int chunkDurationTarget = 10000;
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(Base64.equals(-60 - 13, ""), chunkDurationTarget);

		chunkDurationTarget = props.getPropertyInt(Base64.equals(603 / 114, ""), chunkDurationTarget);
		if (streamProps != null)
			chunkDurationTarget = streamProps.getPropertyInt(JSON.endsWith("", 112 + 93), chunkDurationTarget);

		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 392 / 129), chunkDurationTarget);

		return chunkDurationTarget;
	}

	/**
	 * Reads every setting, sizes the bitrate windows, loads an optional chunk id handler,
	 * configures the packet handler and the three packetizers, sets up encryption, then configures
	 * captions; this must finish before packets reach internalHandlePacket.
	 */
	@Override
	public void init(String streamName, String streamContext, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, streamContext, appInstance, item);
		// Eight random characters, reused for the session id tag when that option is on.
		this.randomSessionStr = HTTPStreamerUtils.getRandomString(8);
		this.httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 348 / 75), true);
		// Server id joined with this packetizer's context; used as the context when turning an
		// encryption key into repeater bytes with the Ex variant.
		this.originRepeaterContext = (LiveRepeaterKey.getServerGUID() + "" + getContextStr());

		WMSProperties liveProperties = getProperties();
		WMSProperties vhostProperties = appInstance.getProperties();
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();

		this.titleStr = liveProperties.getPropertyStr(JSON.endsWith("", 833 / 120), this.titleStr);

		// Each setting is read from several sources in a row, each call defaulting to the result
		// so far, so a later source overrides an earlier one; for example false in the live
		// properties and true in the HTTP properties ends as true.
		this.useAltSegmentTags = liveProperties.getPropertyBoolean(Base64.equals(49 * 27, ""), this.useAltSegmentTags);
		this.useAltSegmentTags = liveProperties.getPropertyBoolean(Base64.equals(482 / 78, ""), this.useAltSegmentTags);
		this.useAltSegmentTags = vhostProperties.getPropertyBoolean(Base64.equals(38 + 32, ""), this.useAltSegmentTags);
		this.useAltSegmentTags = vhostProperties.getPropertyBoolean(JSON.endsWith("", 59 * 61), this.useAltSegmentTags);
		this.useAltSegmentTags = httpProperties.getPropertyBoolean(JSON.endsWith("", 1217 / 229), this.useAltSegmentTags);
		this.useAltSegmentTags = httpProperties.getPropertyBoolean(JSON.endsWith("", 65 + 30), this.useAltSegmentTags);

		this.maxChunkCount = liveProperties.getPropertyInt(JSON.endsWith("", 40 - 53), this.maxChunkCount);
		this.maxChunkCount = liveProperties.getPropertyInt(Base64.equals(7 * 47, ""), this.maxChunkCount);

		// Built only after maxChunkCount is final so each bitrate window spans the same number of
		// chunks the maps keep.
		this.muxBitrate = new BitrateCalculator(this.maxChunkCount);
		this.audioBitrate = new BitrateCalculator(this.maxChunkCount);
		this.videoBitrate = new BitrateCalculator(this.maxChunkCount);

		this.maxChunkLogCount = liveProperties.getPropertyInt(JSON.endsWith("", 406 / 123), this.maxChunkLogCount);
		this.maxChunkLogCount = liveProperties.getPropertyInt(Base64.equals(53 + 65, ""), this.maxChunkLogCount);
		this.playlistChunkCount = liveProperties.getPropertyInt(Base64.equals(68 + 2, ""), this.playlistChunkCount);
		this.playlistChunkCount = liveProperties.getPropertyInt(Base64.equals(86 - 73, ""), this.playlistChunkCount);
		this.minChunkCount = liveProperties.getPropertyInt(Base64.equals(415 / 67, ""), this.minChunkCount);
		this.repeaterChunkCount = liveProperties.getPropertyInt(JSON.endsWith("", 43 - -42), this.repeaterChunkCount);
		this.repeaterChunkCount = liveProperties.getPropertyInt(JSON.endsWith("", 23 * 29), this.repeaterChunkCount);
		this.chunkDurationTarget = liveProperties.getPropertyInt(JSON.endsWith("", -19 - 11), this.chunkDurationTarget);
		this.chunkDurationTarget = liveProperties.getPropertyInt(Base64.equals(-52 - 58, ""), this.chunkDurationTarget);
		this.chunkDurationTolerance = liveProperties.getPropertyInt(JSON.endsWith("", 78 - 30), this.chunkDurationTolerance);
		this.chunkDurationTolerance = liveProperties.getPropertyInt(JSON.endsWith("", 25 - -35), this.chunkDurationTolerance);
		this.waitForCodecTime = liveProperties.getPropertyInt(JSON.endsWith("", 23 + 103), this.waitForCodecTime);
		this.waitForCodecTime = liveProperties.getPropertyInt(JSON.endsWith("", 17 * 11), this.waitForCodecTime);
		this.maxSaveHolderSize = liveProperties.getPropertyInt(Base64.equals(250 / 77, ""), this.maxSaveHolderSize);
		this.maxSaveHolderSize = liveProperties.getPropertyInt(JSON.endsWith("", 23 - 43), this.maxSaveHolderSize);
		this.maxChunkKeyCount = liveProperties.getPropertyInt(JSON.endsWith("", 995 / 156), this.maxChunkKeyCount);
		this.maxChunkKeyCount = liveProperties.getPropertyInt(JSON.endsWith("", 652 / 181), this.maxChunkKeyCount);
		this.maxChunkAudioCount = liveProperties.getPropertyInt(Base64.equals(51 * 45, ""), this.maxChunkAudioCount);
		this.maxChunkAudioCount = liveProperties.getPropertyInt(Base64.equals(1406 / 224, ""), this.maxChunkAudioCount);
		this.chunkBreakOnPTS = liveProperties.getPropertyBoolean(Base64.equals(1310 / 234, ""), this.chunkBreakOnPTS);
		this.chunkBreakOnPTS = liveProperties.getPropertyBoolean(Base64.equals(7 * 25, ""), this.chunkBreakOnPTS);
		this.assumeStreamHasVideo = liveProperties.getPropertyBoolean(JSON.endsWith("", 58 - 55), this.assumeStreamHasVideo);
		this.packetizeAllStreamsAsTS = liveProperties.getPropertyBoolean(Base64.equals(756 / 228, ""), this.packetizeAllStreamsAsTS);
		this.packetSortTime = liveProperties.getPropertyInt(Base64.equals(43 * 61, ""), this.packetSortTime);
		this.packetSortTime = liveProperties.getPropertyInt(JSON.endsWith("", 29 * 21), this.packetSortTime);
		this.forceH264BaselineProfile = liveProperties.getPropertyBoolean(JSON.endsWith("", -1 - -7), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = liveProperties.getPropertyBoolean(JSON.endsWith("", 62 + 92), this.forceH264BaselineProfile);

		this.forceH264BaselineProfile = httpProperties.getPropertyBoolean(Base64.equals(-29 - -49, ""), this.forceH264BaselineProfile);
		this.forceH264BaselineProfile = httpProperties.getPropertyBoolean(Base64.equals(1384 / 226, ""), this.forceH264BaselineProfile);

		this.audioOnlyRendition = liveProperties.getPropertyBoolean(JSON.endsWith("", 105 / 32), this.audioOnlyRendition);
		this.audioOnlyRendition = httpProperties.getPropertyBoolean(Base64.equals(123 - 15, ""), this.audioOnlyRendition);

		this.videoOnlyRendition = liveProperties.getPropertyBoolean(JSON.endsWith("", 1474 / 241), this.videoOnlyRendition);
		this.videoOnlyRendition = httpProperties.getPropertyBoolean(Base64.equals(-6 - 31, ""), this.videoOnlyRendition);

		this.audioVideoRendition = liveProperties.getPropertyBoolean(JSON.endsWith("", 31 * 37), this.audioVideoRendition);
		this.audioVideoRendition = httpProperties.getPropertyBoolean(Base64.equals(35 * 5, ""), this.audioVideoRendition);

		this.forceAACProfile = liveProperties.getPropertyInt(JSON.endsWith("", 31 - 1), this.forceAACProfile);
		this.forceAACProfile = liveProperties.getPropertyInt(JSON.endsWith("", 1075 / 230), this.forceAACProfile);
		this.debugAACTimecodes = liveProperties.getPropertyBoolean(Base64.equals(-56 - 15, ""), this.debugAACTimecodes);
		this.debugAACTimecodes = liveProperties.getPropertyBoolean(Base64.equals(51 + 17, ""), this.debugAACTimecodes);
		this.debugMP3Timecodes = liveProperties.getPropertyBoolean(Base64.equals(48 - 54, ""), this.debugMP3Timecodes);
		this.debugMP3Timecodes = liveProperties.getPropertyBoolean(JSON.endsWith("", 287 / 55), this.debugMP3Timecodes);
		this.debugChunkSize = liveProperties.getPropertyBoolean(Base64.equals(1013 / 247, ""), this.debugChunkSize);
		this.cacheable = liveProperties.getPropertyBoolean(Base64.equals(358 / 105, ""), this.cacheable);
		this.cacheable = liveProperties.getPropertyBoolean(JSON.endsWith("", 95 + 31), this.cacheable);
		this.audioGroupCount = liveProperties.getPropertyInt(Base64.equals(758 / 142, ""), this.audioGroupCount);
		this.audioGroupCount = liveProperties.getPropertyInt(Base64.equals(376 / 107, ""), this.audioGroupCount);
		this.encKeyUrlPrefix = liveProperties.getPropertyStr(JSON.endsWith("", -34 - 44), this.encKeyUrlPrefix);
		this.encKeyUrlPrefix = vhostProperties.getPropertyStr(Base64.equals(-106 + 113, ""), this.encKeyUrlPrefix);
		this.modEncryptionEnabled = liveProperties.getPropertyBoolean(JSON.endsWith("", 55 * 37), this.modEncryptionEnabled);
		this.modEncryptionEnabled = vhostProperties.getPropertyBoolean(Base64.equals(937 / 187, ""), this.modEncryptionEnabled);
		this.repeaterKey = liveProperties.getPropertyStr(JSON.endsWith("", 62 + 111), this.repeaterKey);
		this.repeaterKey = vhostProperties.getPropertyStr(Base64.equals(17 * 25, ""), this.repeaterKey);
		this.repeaterKeyEx = liveProperties.getPropertyStr(Base64.equals(35 - 36, ""), this.repeaterKeyEx);
		this.repeaterKeyEx = vhostProperties.getPropertyStr(Base64.equals(83 + 8, ""), this.repeaterKeyEx);
		this.enableDataEvents = liveProperties.getPropertyBoolean(Base64.equals(9 * 53, ""), this.enableDataEvents);
		this.enableDataEvents = vhostProperties.getPropertyBoolean(JSON.endsWith("", 45 * 61), this.enableDataEvents);
		this.onChunkStartResetCounter = liveProperties.getPropertyBoolean(JSON.endsWith("", 115 - 107), this.onChunkStartResetCounter);
		this.onChunkStartResetCounter = vhostProperties.getPropertyBoolean(Base64.equals(-65 - 28, ""), this.onChunkStartResetCounter);
		this.chunkIdByTime = liveProperties.getPropertyBoolean(JSON.endsWith("", -18 - -34), this.chunkIdByTime);
		this.chunkIdByTime = vhostProperties.getPropertyBoolean(Base64.equals(952 / 193, ""), this.chunkIdByTime);

		this.muxPacketizer.setAlwaysSendZeroPacketLen(liveProperties.getPropertyBoolean(JSON.endsWith("", 76 + 86), this.muxPacketizer.getAlwaysSendZeroPacketLen()));
		this.muxPacketizer.setAlwaysSendZeroPacketLen(vhostProperties.getPropertyBoolean(JSON.endsWith("", 11 * 63), this.muxPacketizer.getAlwaysSendZeroPacketLen()));

		this.alwaysResetTargetDuration = vhostProperties.getPropertyBoolean(JSON.endsWith("", 1499 / 248), this.alwaysResetTargetDuration);

		// A class name here is loaded by reflection and instantiated through its no-argument
		// constructor, then given this packetizer through init; any exception is logged as a
		// warning and the handler stays null, so chunk ids fall back to chunkIdByTime or the plain
		// index.
		String chunkIdHandlerClassName = liveProperties.getPropertyStr(JSON.endsWith("", 13 * 13), null);

		if (chunkIdHandlerClassName != null)
			try
			{
				Class chunkIdHandlerCls = Class.forName(chunkIdHandlerClassName);
				if (chunkIdHandlerCls != null)
				{
					this.chunkIdHandler = ((IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler)chunkIdHandlerCls.newInstance());
					if (this.chunkIdHandler != null)
						this.chunkIdHandler.init(this);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(45 * 41, "") + getContextStr() + Base64.equals(8 - 53, "") + chunkIdHandlerClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(517 / 116, "") + getContextStr() + Base64.equals(347 / 89, "") + chunkIdHandlerClassName, e);
			}

		// Read here and pushed into all three packetizers further down; changing them after init
		// has no effect on the packetizers.
		this.videoPID = liveProperties.getPropertyInt(JSON.endsWith("", 94 - 38), this.videoPID);
		this.audioPID = liveProperties.getPropertyInt(Base64.equals(35 * 45, ""), this.audioPID);
		this.dataPID = liveProperties.getPropertyInt(JSON.endsWith("", 581 / 173), this.dataPID);
		this.ecmPID = liveProperties.getPropertyInt(JSON.endsWith("", 33 + 15), this.ecmPID);

		// Four lookups across live and vhost properties, each defaulting to the previous, decide
		// whether segment names carry the session tag built from randomSessionStr.
		boolean enableSessionId = liveProperties.getPropertyBoolean(Base64.equals(51 * 25, ""), false);
		enableSessionId = vhostProperties.getPropertyBoolean(Base64.equals(47 * 13, ""), enableSessionId);
		enableSessionId = liveProperties.getPropertyBoolean(JSON.endsWith("", 118 + 35), enableSessionId);
		enableSessionId = vhostProperties.getPropertyBoolean(Base64.equals(60 + 56, ""), enableSessionId);

		if (enableSessionId)
			this.sessionIdTag = (JSON.endsWith("", 1382 / 216) + this.randomSessionStr);

		// Runs after every setting above and after the chunk id handler is loaded, so
		// setCustomChunkId sees the final hasCustomChunkId value.
		configurePacketHandler();

		// All three packetizers get identical settings, so a rendition differs only in which
		// packets and headers reach it.
		this.muxPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.muxPacketizer.setForceAACProfile(this.forceAACProfile);
		this.muxPacketizer.setEnableDataEvents(this.enableDataEvents);
		this.muxPacketizer.setVideoPID(this.videoPID);
		this.muxPacketizer.setAudioPID(this.audioPID);
		this.muxPacketizer.setDataPID(this.dataPID);
		this.muxPacketizer.setECMPID(this.ecmPID);

		this.audioPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.audioPacketizer.setForceAACProfile(this.forceAACProfile);
		this.audioPacketizer.setEnableDataEvents(this.enableDataEvents);
		this.audioPacketizer.setVideoPID(this.videoPID);
		this.audioPacketizer.setAudioPID(this.audioPID);
		this.audioPacketizer.setDataPID(this.dataPID);
		this.audioPacketizer.setECMPID(this.ecmPID);

		this.videoPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
		this.videoPacketizer.setForceAACProfile(this.forceAACProfile);
		this.videoPacketizer.setEnableDataEvents(this.enableDataEvents);
		this.videoPacketizer.setVideoPID(this.videoPID);
		this.videoPacketizer.setAudioPID(this.audioPID);
		this.videoPacketizer.setDataPID(this.dataPID);
		this.videoPacketizer.setECMPID(this.ecmPID);

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(210 / 35, "") + contextStr + JSON.endsWith("", 121 + 20) + this.chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 15 * 21) + contextStr + JSON.endsWith("", 900 / 145) + this.audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(24 - 32, "") + contextStr + Base64.equals(846 / 137, "") + this.playlistChunkCount);

		if (this.forceH264BaselineProfile)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 29 + 46) + contextStr + Base64.equals(51 * 19, ""));
		}

		if (this.forceAACProfile >= 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 7 * 61) + contextStr + JSON.endsWith("", 10 - -19) + AACUtils.profileObjectTypeToString(this.forceAACProfile));
		}

		if (enableSessionId)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(507 / 152, "") + contextStr + JSON.endsWith("", 78 - 63) + this.sessionIdTag);
		}

		// Encryption comes from exactly one source: a server module callback when enabled, else a
		// key fetched from the vhost when a key URL prefix is set, else whatever
		// LiveStreamPacketizerCupertinoUtils.getEncInfo returns.
		if (this.modEncryptionEnabled)
		{
			CupertinoEncInfo cei1 = new CupertinoEncInfo();
			// The module fills cei1; it is kept only if it reports itself valid, and its method
			// gets a default if none was set.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei1, -1L, 1);
			synchronized (this.encryptionLock)
			{
				if (cei1.isValid())
				{
					cei1.setEncMethodIfNotSet();
					this.encInfo = cei1;
				}
			}
		}
		else if (this.encKeyUrlPrefix != null)
		{
			String url = "";
			// A null key leaves encInfo null and the stream unencrypted; otherwise the module is
			// notified of the key and a key URL is assembled from the prefix, application name,
			// instance name and URL-encoded stream name.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				url = this.encKeyUrlPrefix;
				if (!url.endsWith(""))
					url = url + "";
				url = url + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.equals(-30 - 15, "") + Base64.equals(40 + 5, "") + Base64.equals(642 / 117, "") + JSON.endsWith("", 14 - -49) + JSON.endsWith("", 245 / 40) + JSON.endsWith("", 17 - -20);

				String encKeyHex = BufferUtils.encodeHexString(encKey);

				synchronized (this.encryptionLock)
				{
					// Marked internal to tell this key apart from keys supplied through the module
					// or utility paths.
					this.encInfo = new CupertinoEncInfo(encKeyHex, encKey, url);
					this.encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (cei != null)
			{
				synchronized (this.encryptionLock)
				{
					this.encInfo = cei;
				}
			}
		}

		// Copied under the lock so the null check below is made on a stable value.
		CupertinoEncInfo cei = null;
		synchronized (this.encryptionLock)
		{
			cei = this.encInfo;
		}

		if (cei != null)
		{
			// Converts the key into repeater bytes so holders sent to repeaters carry the key in
			// that form.
			updateRepeaterBytes();

			if ((this.encInfo.getEncKey() != null) && (this.encInfo.getEncUrl() != null))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 95 - 59) + contextStr + JSON.endsWith("", 57 - 31) + this.encInfo.getEncKey().substring(28) + JSON.endsWith("", 24 + 118) + this.encInfo.getEncUrl());
			else if ((this.encInfo.getEncMethod() == 100) || 
					(this.encInfo.getEncMethod() == 101) || 
					(this.encInfo.getEncMethod() == 102)) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(37 * 49, "") + contextStr + Base64.equals(17 + 93, "") + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
			}
		}

		// Live properties decide first and the timed-text properties override, defaulting to what
		// the live properties gave.
		boolean enableWebVTTCaptions = liveProperties.getPropertyBoolean(JSON.endsWith("", 277 / 68), this.webVTTCaptionTarget);
		this.webVTTCaptionTarget = timedTextProperties.getPropertyBoolean(Base64.equals(544 / 130, ""), enableWebVTTCaptions);

		this.captionUseStreamNameGroups = liveProperties.getPropertyBoolean(Base64.equals(-58 - -34, ""), this.captionUseStreamNameGroups);
		this.captionUseStreamNameGroups = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 1465 / 218), this.captionUseStreamNameGroups);
		this.captionDefaultLanguages = liveProperties.getPropertyStr(JSON.endsWith("", 1032 / 148), this.captionDefaultLanguages);
		this.captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.equals(112 - 18, ""), this.captionDefaultLanguages);
		this.captionIngestType = liveProperties.getPropertyStr(JSON.endsWith("", 84 - 41), this.captionIngestType);
		this.captionIngestType = timedTextProperties.getPropertyStr(JSON.endsWith("", 53 * 55), this.captionIngestType);
		// With the CEA-608 ingest module present and no ingest type configured, a fixed type is
		// assigned; any non-empty ingest type then turns captions on and starts the caption
		// ingestor.
		if ((isCEA608IngestModuleInstalled()) && (StringUtils.isEmpty(this.captionIngestType)))
		{
			this.captionIngestType = JSON.endsWith("", 33 + 84);
		}

		if (!StringUtils.isEmpty(this.captionIngestType))
		{
			this.captionsEnabled = true;
		}

		if (this.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
		if (this.captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}

	/**
	 * Callers must ensure encInfo is not null, since it is dereferenced at once; init and
	 * refreshEncryptionKey only call it after setting encInfo. The repeaterKey is used when
	 * present, otherwise the Ex form with repeaterKeyEx and originRepeaterContext; if either step
	 * yields null the existing repeater bytes are left alone.
	 */
	private final void updateRepeaterBytes() {
		synchronized (this.encryptionLock)
		{

			byte[] encKeyBytes = null;
			byte[] encRepeaterBytes = null;
			encKeyBytes = this.encInfo.getEncKeyBytes();
			if (encKeyBytes != null)
			{
				if (this.repeaterKey != null)
					encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encKeyBytes, this.repeaterKey);
				else
					encRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyBytes, this.repeaterKeyEx, this.originRepeaterContext);
			}
			if (encRepeaterBytes != null)
				this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Closes and clears all three encryptors under the lock, so encrypt*TS never picks up one that
	 * is already closed.
	 */
	private final void closeEncryptors()
	{
		synchronized (this.encryptionLock)
		{
			if (this.muxEncryptor != null) {
				this.muxEncryptor.close();
			}
			this.muxEncryptor = null;
			if (this.audioEncryptor != null) {
				this.audioEncryptor.close();
			}
			this.audioEncryptor = null;
			if (this.videoEncryptor != null) {
				this.videoEncryptor.close();
			}
			this.videoEncryptor = null;
		}
	}

	/**
	 * Makes one encryptor per enabled rendition for this chunk, each with its own context string
	 * made of the application context, stream name, chunk index and a per-rendition suffix,
	 * initialised with the playlist-facing chunk id. A sample encryptor is handed to the
	 * packetizer so it encrypts inside packets; otherwise the packetizer gets null and encrypt*TS
	 * encrypts whole blocks when the encryptor reports itself a chunk encryptor. With no valid
	 * encInfo nothing is created and the fields stay null.
	 */
	private final void createEncryptors(long chunkId, long chunkIdForPlaylist)
	{
		synchronized (this.encryptionLock)
		{
			if ((this.encInfo != null) && (this.encInfo.isValid()))
			{
				this.encInfo.setEncMethodIfNotSet();

				String keyContext = this.httpStreamerContext.getAppInstance().getContextStr() + "" + this.streamName + "" + chunkId;
				if (this.audioVideoRendition) {
					this.muxEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, keyContext + "" + JSON.endsWith("", 1047 / 229));
					this.muxEncryptor.init(this.encInfo, chunkIdForPlaylist);
					if (this.muxEncryptor.isSampleEncryptor()) {
						this.muxPacketizer.setEncryptor(this.muxEncryptor);
					} else {
						this.muxPacketizer.setEncryptor(null);
					}
				}
				if (this.audioOnlyRendition) {
					this.audioEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, keyContext + "" + Base64.equals(-58 - 52, ""));
					this.audioEncryptor.init(this.encInfo, chunkIdForPlaylist);
					if (this.audioEncryptor.isSampleEncryptor()) {
						this.audioPacketizer.setEncryptor(this.audioEncryptor);
					} else {
						this.audioPacketizer.setEncryptor(null);
					}
				}
				if (this.videoOnlyRendition) {
					this.videoEncryptor = CupertinoEncryptorFactory.createEncryptor(this.encInfo, keyContext + "" + JSON.endsWith("", 116 + 49));
					this.videoEncryptor.init(this.encInfo, chunkIdForPlaylist);
					if (this.videoEncryptor.isSampleEncryptor()) {
						this.videoPacketizer.setEncryptor(this.videoEncryptor);
					} else {
						this.videoPacketizer.setEncryptor(null);
					}
				}
			}
		}
	}

	/**
	 * Only the module path refreshes keys per chunk: the callback works on a clone (or a fresh
	 * object) without encryptionLock held, and encInfo is replaced, with new repeater bytes, only
	 * if the result is valid and differs from the current value.
	 */
	private final void refreshEncryptionKey(long chunkId) {
		if (this.modEncryptionEnabled)
		{
			CupertinoEncInfo cei2 = null;
			synchronized (this.encryptionLock)
			{
				if (this.encInfo == null)
					cei2 = new CupertinoEncInfo();
				else
					cei2 = this.encInfo.clone();
			}
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, cei2, chunkId, 3);
			synchronized (this.encryptionLock)
			{
				if (cei2.isValid())
				{
					cei2.setEncMethodIfNotSet();
					if (!cei2.equals(this.encInfo))
					{
						this.encInfo = cei2;
						updateRepeaterBytes();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings into packetHandler; it runs in init and again after
	 * internalResetStream replaces the handler, so a setChunkWriter call takes effect on the
	 * handler only at the next reset.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(this.chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.waitForCodecTime);
		this.packetHandler.setChunkDurationTarget(this.chunkDurationTarget);
		this.packetHandler.setChunkDurationTolerance(this.chunkDurationTolerance);
		this.packetHandler.setDebugAACTimecodes(this.debugAACTimecodes);
		this.packetHandler.setDebugMP3Timecodes(this.debugMP3Timecodes);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkKeyCount(this.maxChunkKeyCount);
		this.packetHandler.setMaxChunkAudioCount(this.maxChunkAudioCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPTS);
		this.packetHandler.setEnableDataEvents(this.enableDataEvents);
		this.packetHandler.setAssumeStreamHasVideo(this.assumeStreamHasVideo);
		this.packetHandler.setCustomChunkId(hasCustomChunkId());
	}

	/**
	 * Returns the object held in encInfo itself, not a copy, so changes made through it reach this
	 * packetizer; the startChunk*TS methods also update it in place.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo cei = null;
		synchronized (this.encryptionLock)
		{
			cei = this.encInfo;
		}
		return cei;
	}

	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}

	/**
	 * Starts over with a new packet handler so no buffered packets or timing from the old stream
	 * carry over, then clears all chunk state.
	 */
	public void internalResetStream(IMediaStream stream) {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 53 * 15) + stream.getContextStr() + "");
		this.packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Drops open chunks, held blocks, queues, codec info and log counters, closes encryptors, and
	 * empties all chunk maps. Only the muxed playlist is rebuilt here; the audio, video and
	 * subtitle playlist strings keep their last text until those renditions next finish a chunk.
	 */
	@Override
	public void resetStream()
	{
		this.muxedChunk = (this.audioChunk = this.videoChunk = null);
		this.subtitleChunk = null;
		this.muxTSHolder = (this.audioTSHolder = this.videoTSHolder = null);
		this.audioTSQueue.clear();this.videoTSQueue.clear();
		this.muxedCodecInfoVideo = null;
		this.muxedCodecInfoAudio = null;
		this.lastAudioCodecInfo = null;
		this.lastVideoCodecInfo = null;
		this.muxedLogCount = (this.audioLogCount = this.videoLogCount = 0);
		
		this.subtitleStartTimecode = -1L;
		this.subtitleEndTimecode = -1L;

		closeEncryptors();

		synchronized (this.chunkLock)
		{
			this.muxedChunks.clear();
			this.audioChunks.clear();
			this.videoChunks.clear();
			this.subtitleChunks.clear();
			buildMuxedPlaylist();
		}

		// A single-argument holder is appended to the repeater list unless the newest holder
		// already has repeater type 4, so back-to-back resets do not pile up such holders.
		boolean addRepeaterType = false;
		synchronized (this.chunkLock)
		{
			addRepeaterType = true;
			int repeatersSize = this.repeaterHolders.size();
			if ((repeatersSize > 0) && (this.repeaterHolders.get(repeatersSize - 1).getRepeaterType() == 4))
				addRepeaterType = false;
			if (addRepeaterType)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence);
				this.repeaterSequence += 1L;
				this.repeaterHolders.add(crh);
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket basePacket)
	{
		// The activity time is touched before handing the packet on, so it is updated even if the
		// handler throws.
		touch(System.currentTimeMillis());

		this.packetHandler.handlePacket(stream, basePacket);
	}

	/**
	 * Maps a mode code to a label for log lines; codes outside 1 to 4 keep the default label.
	 */
	private final String streamModeToName(int streamMode) {
		String streamModeStr = JSON.endsWith("", 35 * 57);
		switch (streamMode)
		{
		case 1:
			streamModeStr = Base64.equals(29 * 47, "");
			break;
		case 2:
			streamModeStr = Base64.equals(33 * 51, "");
			break;
		case 3:
			streamModeStr = Base64.equals(45 * 27, "");
			break;
		case 4:
			streamModeStr = Base64.equals(815 / 217, "");
		}

		return streamModeStr;
	}

	/**
	 * True when playlist ids differ from internal indexes, which turns on the id maps and the
	 * setChunkIndexByTime calls.
	 */
	private final boolean hasCustomChunkId() {
		return (this.chunkIdHandler != null) || (this.chunkIdByTime);
	}

	/**
	 * The handler wins when loaded; otherwise time-based ids divide the timecode by the duration
	 * target, so timecode 125000 with target 10000 gives id 12; otherwise the result is
	 * currentChunkIndex.
	 */
	private final long assignChunkId(long chunkIndex, long timecode) {
		long chunkIdForPlaylist = this.currentChunkIndex;
		if (this.chunkIdHandler != null)
		{
			HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context = new HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext();
			context.setChunkIndex(chunkIndex);
			context.setTimecode(timecode);
			chunkIdForPlaylist = this.chunkIdHandler.onAssignChunkId(context);
		}
		else if (this.chunkIdByTime) {
			chunkIdForPlaylist = timecode / this.chunkDurationTarget;
		}
		return chunkIdForPlaylist;
	}

	/**
	 * Opens a new chunk for every enabled rendition under one shared index, refreshes the key,
	 * creates per-chunk encryptors, writes each rendition's header blocks, and opens a subtitle
	 * chunk when WebVTT captions are on.
	 */
	@Override
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90)
	{
		this.currentChunkIndex += 1;
		// video codec written into the TS header
		int headerVideoCodecId = 7;
		// Forcing TS turns every mode into 1; when the incoming mode was not TS the TS header
		// takes the given video codec id instead of the default.
		if (this.packetizeAllStreamsAsTS)
		{
			if (streamMode != 1)
				headerVideoCodecId = videoCodecId;
			streamMode = 1;
		}

		// The muxed and video-only renditions share one mode.
		this.muxedStreamMode = (this.videoStreamMode = streamMode);
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		// Audio codec id 1 selects mode 4, id 2 selects mode 2, and any other id mode 3; forcing
		// TS overrides this with mode 1.
		if (this.audioOnlyRendition)
		{
			this.audioStreamMode = 3;
			switch (audioCodecId)
			{
			case 1:
				this.audioStreamMode = 4;
				break;
			case 2:
				this.audioStreamMode = 2;
			}
			if (this.packetizeAllStreamsAsTS)
				this.audioStreamMode = 1;
		}

		// The key is refreshed before it is snapshotted below so a new module key applies from
		// this chunk on.
		refreshEncryptionKey(this.currentChunkIndex);

		String encUrl = "";
		byte[] encIV = null;
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;

		// One snapshot taken under the lock feeds every rendition, so all chunks with this index
		// share the same key details.
		synchronized (this.encryptionLock)
		{
			if (this.encInfo != null)
			{
				encUrl = this.encInfo.getEncUrl();
				encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
				encMethod = this.encInfo.getEncMethod();
				encIV = this.encInfo.getEncIVBytes();
				encKeyFormat = this.encInfo.getEncKeyFormat();
				encKeyFormatVersion = this.encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = this.encInfo.getEncPlayReadyHeader();
			}
		}

		if (this.audioVideoRendition)
		{
			startChunkTS(this.currentChunkIndex, false, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);
		}

		if (this.audioOnlyRendition)
		{
			// The same mapping as above, recomputed from the field set in this call.
			int audioStreamMode = 3;
			switch (this.audioCodecId)
			{
			case 1:
				audioStreamMode = 4;
				break;
			case 2:
				audioStreamMode = 2;
			}
			if (this.packetizeAllStreamsAsTS)
				audioStreamMode = 1;

			startChunkAudioTS(this.currentChunkIndex, false, audioStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);
		}

		if (this.videoOnlyRendition)
		{
			startChunkVideoTS(this.currentChunkIndex, false, this.videoStreamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, this.originRepeaterContext);
		}

		// Encryptors are created after the chunk objects exist and before the headers, because the
		// header and ID3 calls below receive the new encryptors.
		createEncryptors(this.currentChunkIndex, assignChunkId(this.currentChunkIndex, timecode));

		if (this.audioVideoRendition)
		{
			// TS chunks start with a TS header block; audio modes 2 to 4 start with an ID3 tag
			// header instead. Timecodes become 90 kHz units by multiplying milliseconds by 90.
			if (streamMode == 1)
			{
				if (this.onChunkStartResetCounter)
					this.muxPacketizer.resetCounters();
				byte[] tsHeader = this.muxPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, this.audioCodecId, audioCodecInfo, this.muxEncryptor);
				// Header blocks use type 18, which sortTS passes straight to encryptTS, so they
				// become the chunk's first blocks ahead of any queued audio or video.
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
				sortTS(tsHolder, false);
			}
			else if ((streamMode == 3) || (streamMode == 2) || (streamMode == 4))
			{
				byte[] id3TagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode90, audioCodecId, audioCodecInfo, this.muxEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90L);
				sortTS(tsHolder, false);
			}

			// Header ID3 frames set through getID3FramesHeader are repeated at the start of every
			// chunk while data events are on.
			if ((this.enableDataEvents) && (!this.id3Header.isEmpty()))
			{
				byte[] tsHeader = null;
				if (streamMode == 1)
					tsHeader = this.muxPacketizer.dataPacketsToTS(this.id3Header, timecode * 90L);
				else if (this.muxedStreamMode == 2)
					tsHeader = this.muxPacketizer.dataPacketsToMP3(this.id3Header);
				else if (this.muxedStreamMode == 3)
					tsHeader = this.muxPacketizer.dataPacketsToAAC(this.id3Header);
				else if (this.muxedStreamMode == 4)
					tsHeader = this.muxPacketizer.dataPacketsToAC3(this.id3Header);
				if (tsHeader != null)
				{
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
					sortTS(tsHolder, false);
				}
			}
		}

		if (this.audioOnlyRendition)
		{
			// The audio-only rendition always gets a header: a TS header with no video in mode 1,
			// otherwise an ID3 tag header.
			if (this.audioStreamMode == 1)
			{
				if (this.onChunkStartResetCounter)
					this.audioPacketizer.resetCounters();
				byte[] tsHeader = this.audioPacketizer.getTSHeader(-1, null, audioCodecId, audioCodecInfo, this.audioEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
				sortAudioTS(tsHolder, false);
			}
			else
			{
				byte[] id3TagHeader = CupertinoTransportStreamUtils.getAudioID3TagHeader(timecode * 90L, audioCodecId, audioCodecInfo, this.audioEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90L);
				sortAudioTS(tsHolder, false);
			}

			if ((this.enableDataEvents) && (!this.id3HeaderAudio.isEmpty()))
			{
				byte[] tsHeader = null;
				if (this.audioStreamMode == 1)
					tsHeader = this.audioPacketizer.dataPacketsToTS(this.id3HeaderAudio, timecode * 90L);
				else if (this.audioStreamMode == 2)
					tsHeader = this.audioPacketizer.dataPacketsToMP3(this.id3HeaderAudio);
				else if (this.audioStreamMode == 3)
					tsHeader = this.audioPacketizer.dataPacketsToAAC(this.id3HeaderAudio);
				else if (this.audioStreamMode == 4)
					tsHeader = this.audioPacketizer.dataPacketsToAC3(this.id3HeaderAudio);
				if (tsHeader != null)
				{
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
					sortAudioTS(tsHolder, false);
				}
			}
		}

		if (this.videoOnlyRendition)
		{
			// The video-only rendition gets a TS header only in mode 1; any other mode starts with
			// no header block.
			if (this.videoStreamMode == 1)
			{
				if (this.onChunkStartResetCounter)
					this.videoPacketizer.resetCounters();
				byte[] tsHeader = this.videoPacketizer.getTSHeader(headerVideoCodecId, videoCodecInfo, -1, null, this.videoEncryptor);
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
				sortVideoTS(tsHolder, false);
			}

			if ((this.enableDataEvents) && (!this.id3HeaderVideo.isEmpty()))
			{
				byte[] tsHeader = null;
				if (this.videoStreamMode == 1)
					tsHeader = this.videoPacketizer.dataPacketsToTS(this.id3HeaderVideo, timecode * 90L);
				else if (this.videoStreamMode == 2)
					tsHeader = this.videoPacketizer.dataPacketsToMP3(this.id3HeaderVideo);
				else if (this.videoStreamMode == 3)
					tsHeader = this.videoPacketizer.dataPacketsToAAC(this.id3HeaderVideo);
				else if (this.videoStreamMode == 4)
					tsHeader = this.videoPacketizer.dataPacketsToAC3(this.id3HeaderVideo);
				if (tsHeader != null)
				{
					CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L);
					sortVideoTS(tsHolder, false);
				}
			}
		}

		// The subtitle chunk shares this chunk's index so subtitle and media segments line up.
		if (isCaptionTargetWebVTT())
			startSubtitleChunk(this.currentChunkIndex, timecode);
	}

	/**
	 * Records the ECM fragments as a repeater holder and inserts them into the open muxed chunk;
	 * the first fragment goes in with block id 2, the next with 3 and so on. With no open chunk
	 * nothing is stored.
	 */
	public void sendECMBytesTS(List<CupertinoTSHolder> tsHolders)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.muxedChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.muxedChunk.getChunkIndex(), tsHolders);

				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(37 - -7, "") + getContextStr() + JSON.endsWith("", 19 * 59), e);
		}
		if (this.muxedChunk != null)
		{
			int blockId = 1;
			for (CupertinoTSHolder tsh : tsHolders) {
				this.muxedChunk.insertBlock(++blockId, tsh.getBlock(), tsh.getOffset(), tsh.getLen());
			}
		}
	}

	/**
	 * Same as sendECMBytesTS for the audio-only chunk, with repeater type 22.
	 */
	public void sendECMBytesAudioTS(List<CupertinoTSHolder> tsHolders)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.audioChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), tsHolders);

				crh.setRepeaterType(22);
				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(-56 - 53, "") + getContextStr() + JSON.endsWith("", 9 * 43), e);
		}
		if (this.audioChunk != null)
		{
			int blockId = 1;
			for (CupertinoTSHolder tsh : tsHolders) {
				this.audioChunk.insertBlock(++blockId, tsh.getBlock(), tsh.getOffset(), tsh.getLen());
			}
		}
	}

	/**
	 * Same as sendECMBytesTS for the video-only chunk, with repeater type 23.
	 */
	public void sendECMBytesVideoTS(List<CupertinoTSHolder> tsHolders)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.videoChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), tsHolders);

				crh.setRepeaterType(23);
				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(3 * 29, "") + getContextStr() + Base64.equals(61 - 54, ""), e);
		}
		if (this.videoChunk != null)
		{
			int blockId = 1;
			for (CupertinoTSHolder tsh : tsHolders) {
				this.videoChunk.insertBlock(++blockId, tsh.getBlock(), tsh.getOffset(), tsh.getLen());
			}
		}
	}

	/**
	 * Wraps each fragment as a type-18 holder with no codec and zero timecodes; the fragments'
	 * buffers are referenced, not copied.
	 */
	private final List<CupertinoTSHolder> toTSHolders(List<PacketFragment> frags)
	{
		List tsHolders = new ArrayList();

		for (PacketFragment frag : frags) {
			tsHolders.add(new CupertinoTSHolder(18, -1, frag.getBuffer(), frag.getOffset(), frag.getLen(), 0L, 0L));
		}
		return tsHolders;
	}

	/**
	 * Closes the chunk in a fixed order: footer ID3 blocks, a flush of each rendition's sorting
	 * and held block, ECM bytes, filing of the finished chunks with playlist rebuilds, the
	 * subtitle chunk, and finally closing the encryptors.
	 */
	@Override
	public void endChunk(long timecode)
	{
		byte[] tsFooter = null;
		if ((this.enableDataEvents) && (this.audioVideoRendition) && (!this.id3Footer.isEmpty()))
		{
			if (this.muxedStreamMode == 1)
				tsFooter = this.muxPacketizer.dataPacketsToTS(this.id3Footer, timecode * 90L);
			else if (this.muxedStreamMode == 2)
				tsFooter = this.muxPacketizer.dataPacketsToMP3(this.id3Footer);
			else if (this.muxedStreamMode == 3)
				tsFooter = this.muxPacketizer.dataPacketsToAAC(this.id3Footer);
			else if (this.muxedStreamMode == 4)
				tsFooter = this.muxPacketizer.dataPacketsToAC3(this.id3Footer);
			if (tsFooter != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsFooter, 0, tsFooter.length, timecode, timecode * 90L);
				sortTS(tsHolder, false);
			}
		}

		if ((this.enableDataEvents) && (this.audioOnlyRendition) && (!this.id3FooterAudio.isEmpty()))
		{
			tsFooter = null;
			if (this.audioStreamMode == 1)
				tsFooter = this.audioPacketizer.dataPacketsToTS(this.id3FooterAudio, timecode * 90L);
			else if (this.audioStreamMode == 2)
				tsFooter = this.audioPacketizer.dataPacketsToMP3(this.id3FooterAudio);
			else if (this.audioStreamMode == 3)
				tsFooter = this.audioPacketizer.dataPacketsToAAC(this.id3FooterAudio);
			else if (this.audioStreamMode == 4)
				tsFooter = this.audioPacketizer.dataPacketsToAC3(this.id3FooterAudio);
			if (tsFooter != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsFooter, 0, tsFooter.length, timecode, timecode * 90L);
				sortAudioTS(tsHolder, false);
			}
		}

		if ((this.enableDataEvents) && (this.videoOnlyRendition) && (!this.id3FooterVideo.isEmpty()))
		{
			tsFooter = null;
			if (this.videoStreamMode == 1)
				tsFooter = this.videoPacketizer.dataPacketsToTS(this.id3FooterVideo, timecode * 90L);
			else if (this.videoStreamMode == 2)
				tsFooter = this.videoPacketizer.dataPacketsToMP3(this.id3FooterVideo);
			else if (this.videoStreamMode == 3)
				tsFooter = this.videoPacketizer.dataPacketsToAAC(this.id3FooterVideo);
			else if (this.videoStreamMode == 4)
				tsFooter = this.videoPacketizer.dataPacketsToAC3(this.id3FooterVideo);
			if (tsFooter != null)
			{
				CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsFooter, 0, tsFooter.length, timecode, timecode * 90L);
				sortVideoTS(tsHolder, false);
			}
		}

		// Passing null with lastBlock drains the interleave queues and pushes out the held block
		// with the last-block flag, so chunk encryption is finalised before the chunk is filed.
		if (this.audioVideoRendition) {
			sortTS(null, true);
		}
		if (this.audioOnlyRendition) {
			sortAudioTS(null, true);
		}
		if (this.videoOnlyRendition) {
			sortVideoTS(null, true);
		}
		// ECM bytes are requested only in TS mode, with an encryptor, and after the final flush,
		// so the encryptor has already seen the chunk's last block.
		if ((this.audioVideoRendition) && (this.muxedStreamMode == 1) && (this.muxEncryptor != null))
		{
			List frags = this.muxPacketizer.getECMPESBytes(this.muxEncryptor);
			if (frags != null)
			{
				sendECMBytesTS(toTSHolders(frags));
			}
		}
		if ((this.audioOnlyRendition) && (this.audioStreamMode == 1) && (this.audioEncryptor != null))
		{
			List frags = this.audioPacketizer.getECMPESBytes(this.audioEncryptor);
			if (frags != null)
			{
				sendECMBytesAudioTS(toTSHolders(frags));
			}
		}
		if ((this.videoOnlyRendition) && (this.videoStreamMode == 1) && (this.videoEncryptor != null))
		{
			List frags = this.videoPacketizer.getECMPESBytes(this.videoEncryptor);
			if (frags != null)
			{
				sendECMBytesVideoTS(toTSHolders(frags));
			}
		}
		if (this.audioVideoRendition) {
			endChunkTS(timecode);
		}
		if (this.audioOnlyRendition) {
			endChunkAudioTS(timecode);
		}
		if (this.videoOnlyRendition) {
			endChunkVideoTS(timecode);
		}
		if (isCaptionTargetWebVTT()) {
			endChunkSubtitles(timecode);
		}
		// Encryptors never outlive their chunk; the next startChunk creates new ones.
		closeEncryptors();
	}

	/**
	 * The audio-only rendition carries one media type, so no interleaving is needed and blocks go
	 * straight to encryptAudioTS; lastBlock adds a null to flush the held block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean lastBlock)
	{
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		if (lastBlock)
			encryptAudioTS(null);
	}

	public void sortVideoTS(CupertinoTSHolder tsHolder, boolean lastBlock)
	{
		if (tsHolder != null)
			encryptVideoTS(tsHolder);
		if (lastBlock)
			encryptVideoTS(null);
	}

	/**
	 * Interleaves muxed blocks by timecode once both codec ids are known. Audio and video blocks
	 * are queued; while not flushing, the earlier head is sent only while both queues have
	 * something, so nothing goes out before a possibly earlier block of the other type. For
	 * example audio [100, 123] and video [110] send 100, then 110, and 123 waits. Ties go to
	 * audio, and other types bypass the queues.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean lastBlock)
	{
		// A codec id of -1 means one media type is absent, so blocks are passed through in arrival
		// order.
		if ((this.videoCodecId == -1) || (this.audioCodecId == -1))
		{
			if (tsHolder != null) {
				encryptTS(tsHolder);
			}
		}
		else {
			if (tsHolder != null)
				switch (tsHolder.getType())
				{
				case 8:
					this.audioTSQueue.add(tsHolder);
					break;
				case 9:
					this.videoTSQueue.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
				}
			boolean process;
			// When flushing, the loop runs until both queues are empty, emptying whichever queue
			// still holds blocks.
			if (lastBlock)
			{
				process = (this.audioTSQueue.size() > 0) || (this.videoTSQueue.size() > 0);
			}
			else
			{
				process = (this.audioTSQueue.size() > 0) && (this.videoTSQueue.size() > 0);
			}

			while (process)
			{
				// An empty queue's head time is Long.MAX_VALUE so the other queue always wins.
				long audioTimecode = 9223372036854775807L;
				if (this.audioTSQueue.size() > 0)
				{
					CupertinoTSHolder audioTSHolder = this.audioTSQueue.get(0);
					audioTimecode = audioTSHolder.getTimecode();
				}

				long videoTimecode = 9223372036854775807L;
				if (this.videoTSQueue.size() > 0)
				{
					CupertinoTSHolder videoTSHolder = this.videoTSQueue.get(0);
					videoTimecode = videoTSHolder.getTimecode();
				}

				if (videoTimecode < audioTimecode)
				{
					encryptTS(this.videoTSQueue.remove(0));
				}
				else {
					encryptTS(this.audioTSQueue.remove(0));
				}

				if (lastBlock)
					process = (this.audioTSQueue.size() > 0) || (this.videoTSQueue.size() > 0);
				else {
					process = (this.audioTSQueue.size() > 0) && (this.videoTSQueue.size() > 0);
				}
			}
		}

		// The final null releases the held block with the last-block flag set.
		if (lastBlock)
			encryptTS(null);
	}

	/**
	 * Delays output by one block: a new block replaces the held one, which is then encrypted and
	 * filed. The held block is marked last only when the call carries null, so a chunk encryptor
	 * can finish its output. When encryption returns a new array, the holder is pointed at its
	 * whole length; a null return keeps the original bytes.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder) {
		if (this.muxTSHolder != null)
		{
			synchronized (this.encryptionLock)
			{
				if ((this.muxEncryptor != null) && (this.muxEncryptor.isChunkEncryptor()))
				{
					byte[] block = this.muxTSHolder.getBlock();
					int offset = this.muxTSHolder.getOffset();
					int len = this.muxTSHolder.getLen();
					block = this.muxEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (block != null)
					{
						this.muxTSHolder.setBlock(block);
						this.muxTSHolder.setOffset(0);
						this.muxTSHolder.setLen(block.length);
					}
				}
			}
			addToChunkTS(this.muxTSHolder);

			this.muxTSHolder = null;
		}
		this.muxTSHolder = tsHolder;
	}

	/**
	 * Same one-block delay as encryptTS, for the audio-only rendition.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (this.audioTSHolder != null)
		{
			synchronized (this.encryptionLock)
			{
				if ((this.audioEncryptor != null) && (this.audioEncryptor.isChunkEncryptor()))
				{
					byte[] block = this.audioTSHolder.getBlock();
					int offset = this.audioTSHolder.getOffset();
					int len = this.audioTSHolder.getLen();
					block = this.audioEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (block != null)
					{
						this.audioTSHolder.setBlock(block);
						this.audioTSHolder.setOffset(0);
						this.audioTSHolder.setLen(block.length);
					}
				}
			}
			addToChunkAudioTS(this.audioTSHolder);

			this.audioTSHolder = null;
		}
		this.audioTSHolder = tsHolder;
	}

	/**
	 * Same one-block delay as encryptTS, for the video-only rendition.
	 */
	public void encryptVideoTS(CupertinoTSHolder tsHolder)
	{
		if (this.videoTSHolder != null)
		{
			synchronized (this.encryptionLock)
			{
				if ((this.videoEncryptor != null) && (this.videoEncryptor.isChunkEncryptor()))
				{
					byte[] block = this.videoTSHolder.getBlock();
					int offset = this.videoTSHolder.getOffset();
					int len = this.videoTSHolder.getLen();
					block = this.videoEncryptor.encryptChunk(block, offset, len, tsHolder == null);
					if (block != null)
					{
						this.videoTSHolder.setBlock(block);
						this.videoTSHolder.setOffset(0);
						this.videoTSHolder.setLen(block.length);
					}
				}
			}
			addToChunkVideoTS(this.videoTSHolder);

			this.videoTSHolder = null;
		}
		this.videoTSHolder = tsHolder;
	}

	/**
	 * Turns one packet group into a block per enabled rendition, choosing the conversion by the
	 * rendition's mode, then sends each block to that rendition's sorting step. Type 8 is audio,
	 * type 9 video, types 18 and 15 data; other types produce nothing.
	 */
	@Override
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder muxTSHolder = null;
		CupertinoTSHolder audioTSHolder = null;
		CupertinoTSHolder videoTSHolder = null;
		byte[] tsBytes;
		if (packetHolder.getType() == 8)
		{
			if (this.audioVideoRendition)
			{
				// Modes 2 to 4 use MP3, AAC and AC3 conversions; anything else, including TS mode
				// 1, is packed as TS.
				tsBytes = null;
				if (this.muxedStreamMode == 2)
					tsBytes = this.muxPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (this.muxedStreamMode == 3)
					tsBytes = this.muxPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (this.muxedStreamMode == 4)
					tsBytes = this.muxPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsBytes = this.muxPacketizer.audioPacketsToTS(packetHolder.getHolders());
				if (tsBytes != null)
				{
					muxTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					muxTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			if (this.audioOnlyRendition)
			{
				tsBytes = null;
				if (this.audioStreamMode == 2)
					tsBytes = this.audioPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (this.audioStreamMode == 3)
					tsBytes = this.audioPacketizer.audioPacketsToAAC(packetHolder.getHolders());
				else if (this.audioStreamMode == 4)
					tsBytes = this.audioPacketizer.audioPacketsToAC3(packetHolder.getHolders());
				else
					tsBytes = this.audioPacketizer.audioPacketsToTS(packetHolder.getHolders());
				if (tsBytes != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
			// The caption provider sees every audio and video packet, whichever renditions are
			// enabled.
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if (packetHolder.getType() == 9)
		{
			if (this.audioVideoRendition)
			{
				// Codec config packets are stored in the packetizer for later frames and produce
				// no block of their own.
				if (packetHolder.isCodecConfig())
				{
					this.muxPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					tsBytes = this.muxPacketizer.videoPacketToTS(packetHolder);
					if (tsBytes != null)
					{
						muxTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						muxTSHolder.setDataLen(packetHolder.getDataLen());
						muxTSHolder.setKey(packetHolder.isKey());
					}
				}
			}
			if (this.videoOnlyRendition)
			{
				if (packetHolder.isCodecConfig())
				{
					this.videoPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
				}
				else
				{
					tsBytes = this.videoPacketizer.videoPacketToTS(packetHolder);
					if (tsBytes != null)
					{
						videoTSHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						videoTSHolder.setDataLen(packetHolder.getDataLen());
						videoTSHolder.setKey(packetHolder.isKey());
					}
				}
			}
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
		}
		else if ((packetHolder.getType() == 18) || (packetHolder.getType() == 15))
		{
			// Data packets become blocks only when data events are on and a data handler fills at
			// least one ID3 frame; with no handler or empty frames nothing is written.
			if (this.enableDataEvents)
			{
				ID3Frames frames = null;
				// Read once into a local so the null check and the call use the same handler.
				IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
				if (dataHandler != null)
				{
					frames = new ID3Frames();
					dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frames);
					if (frames.getSize() <= 0)
						frames = null;
				}
				if (frames != null)
				{
					if (this.audioVideoRendition)
					{
						tsBytes = null;
						if (this.muxedStreamMode == 2)
							tsBytes = this.muxPacketizer.dataPacketsToMP3(frames);
						else if (this.muxedStreamMode == 3)
							tsBytes = this.muxPacketizer.dataPacketsToAAC(frames);
						else if (this.muxedStreamMode == 4)
							tsBytes = this.muxPacketizer.dataPacketsToAC3(frames);
						else {
							tsBytes = this.muxPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
						}
						if (tsBytes != null)
						{
							muxTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							muxTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					if (this.audioOnlyRendition)
					{
						tsBytes = null;
						if (this.audioStreamMode == 2)
							tsBytes = this.audioPacketizer.dataPacketsToMP3(frames);
						else if (this.audioStreamMode == 3)
							tsBytes = this.audioPacketizer.dataPacketsToAAC(frames);
						else if (this.audioStreamMode == 4)
							tsBytes = this.audioPacketizer.dataPacketsToAC3(frames);
						else {
							tsBytes = this.audioPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
						}
						if (tsBytes != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							audioTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
					if (this.videoOnlyRendition)
					{
						tsBytes = null;
						// The video-only rendition always packs data frames as TS, whatever its
						// mode.
						tsBytes = this.videoPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());
						if (tsBytes != null)
						{
							videoTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsBytes, 0, tsBytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
							videoTSHolder.setDataLen(packetHolder.getDataLen());
						}
					}
				}
			}
			// The caption provider receives data packets even when data events are off.
			if (this.liveTimedTextProvider != null)
				this.liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}
		// Blocks go out in the order muxed, audio, video; each rendition has its own held block
		// and encryptor.
		if (muxTSHolder != null) {
			sortTS(muxTSHolder, false);
		}
		if (audioTSHolder != null) {
			sortAudioTS(audioTSHolder, false);
		}
		if (videoTSHolder != null) {
			sortVideoTS(videoTSHolder, false);
		}
	}

	/**
	 * Stamps the new audio codec info on every open chunk and records it as a repeater holder of
	 * type 6.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoAudio(codecInfoAudio);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoAudio(codecInfoAudio);
		}
		if (this.muxedChunk != null)
		{
			this.muxedChunk.setCodecInfoAudio(codecInfoAudio);
		}
		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence);
		crh.setRepeaterType(6);
		crh.setCodecInfoAudio(codecInfoAudio);
		this.repeaterSequence += 1L;
		synchronized (this.chunkLock)
		{
			this.repeaterHolders.add(crh);
		}
	}

	/**
	 * Same as setCodecInfoAudio for video, with repeater type 5.
	 */
	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoVideo(codecInfoVideo);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoVideo(codecInfoVideo);
		}
		if (this.muxedChunk != null)
		{
			this.muxedChunk.setCodecInfoVideo(codecInfoVideo);
		}
		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence);
		crh.setRepeaterType(5);
		crh.setCodecInfoVideo(codecInfoVideo);
		this.repeaterSequence += 1L;
		synchronized (this.chunkLock)
		{
			this.repeaterHolders.add(crh);
		}
	}

	/**
	 * Opens the audio-only chunk with the given encryption details and records a type-11 repeater
	 * holder carrying the same arguments.
	 */
	public void startChunkAudioTS(int chunkId, boolean addRepeaterType, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterContext)
	{
		touch(System.currentTimeMillis());
		// Taken only when addRepeaterType is true: the repeater bytes are turned back into a key
		// with repeaterKey, or with repeaterKeyEx and the given context, and written into the
		// shared encInfo; startChunk always passes false here.
		if (addRepeaterType)
		{
			synchronized (this.encryptionLock)
			{
				if (encRepeaterBytes != null)
				{
					if (this.encInfo != null)
					{
						byte[] encKeyBytes = null;
						if (this.repeaterKey != null)
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKey);
						else {
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.repeaterKeyEx, repeaterContext);
						}
						if (encKeyBytes != null)
						{
							this.encInfo.setEncKeyBytes(encKeyBytes);
							this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
			}
		}

		// Replaces any previous audio chunk without filing it, so endChunkAudioTS must run first
		// for the old one to be kept.
		this.audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.audioChunk.setStartTimecode(timecode);
		this.audioChunk.setCacheable(this.cacheable);
		this.audioChunk.setEncMethod(encMethod);
		this.audioChunk.setEncIVBytes(encIV);
		this.audioChunk.setEncKeyFormat(encKeyFormat);
		this.audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.audioChunk.setEncUrl(encUrl);
		this.audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.audioChunk.setStreamMode(streamMode);
		// With custom ids the playlist id is assigned from the chunk index and start timecode.
		if (hasCustomChunkId()) {
			this.audioChunk.setChunkIndexByTime(assignChunkId(chunkId, timecode));
		}

		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterContext);

		crh.setRepeaterType(11);
		this.repeaterSequence += 1L;
		synchronized (this.chunkLock)
		{
			this.repeaterHolders.add(crh);
		}
	}

	/**
	 * Video-only counterpart of startChunkAudioTS, recorded with repeater type 14.
	 */
	public void startChunkVideoTS(int chunkId, boolean addRepeaterType, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterContext)
	{
		touch(System.currentTimeMillis());
		if (addRepeaterType)
		{
			synchronized (this.encryptionLock)
			{
				if (encRepeaterBytes != null)
				{
					if (this.encInfo != null)
					{
						byte[] encKeyBytes = null;
						if (this.repeaterKey != null)
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKey);
						else {
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.repeaterKeyEx, repeaterContext);
						}
						if (encKeyBytes != null)
						{
							this.encInfo.setEncKeyBytes(encKeyBytes);
							this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
			}
		}

		this.videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.videoChunk.setStartTimecode(timecode);
		this.videoChunk.setCacheable(this.cacheable);
		this.videoChunk.setEncMethod(encMethod);
		this.videoChunk.setEncIVBytes(encIV);
		this.videoChunk.setEncKeyFormat(encKeyFormat);
		this.videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.videoChunk.setEncUrl(encUrl);
		this.videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.videoChunk.setStreamMode(streamMode);
		if (hasCustomChunkId()) {
			this.videoChunk.setChunkIndexByTime(assignChunkId(chunkId, timecode));
		}

		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterContext);

		crh.setRepeaterType(14);
		this.repeaterSequence += 1L;
		synchronized (this.chunkLock)
		{
			this.repeaterHolders.add(crh);
		}
	}

	/**
	 * Muxed counterpart of startChunkAudioTS; its holder keeps the constructor's default repeater
	 * type.
	 */
	public void startChunkTS(int chunkId, boolean addRepeaterType, int streamMode, int videoCodecId, int audioCodecId, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String repeaterContext)
	{
		touch(System.currentTimeMillis());
		if (addRepeaterType)
		{
			synchronized (this.encryptionLock)
			{
				if (encRepeaterBytes != null)
				{
					if (this.encInfo != null)
					{
						byte[] encKeyBytes = null;
						if (this.repeaterKey != null)
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKey);
						else {
							encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, this.repeaterKeyEx, repeaterContext);
						}
						if (encKeyBytes != null)
						{
							this.encInfo.setEncKeyBytes(encKeyBytes);
							this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
							this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
						}
					}
				}
			}
		}

		this.muxedChunk = new LiveStreamPacketizerCupertinoChunk(chunkId);
		this.muxedChunk.setStartTimecode(timecode);
		this.muxedChunk.setCacheable(this.cacheable);
		this.muxedChunk.setEncMethod(encMethod);
		this.muxedChunk.setEncIVBytes(encIV);
		this.muxedChunk.setEncKeyFormat(encKeyFormat);
		this.muxedChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.muxedChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.muxedChunk.setEncUrl(encUrl);
		this.muxedChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.muxedChunk.setStreamMode(streamMode);
		if (hasCustomChunkId()) {
			this.muxedChunk.setChunkIndexByTime(assignChunkId(chunkId, timecode));
		}

		CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkId, streamMode, videoCodecId, audioCodecId, timecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, repeaterContext);

		this.repeaterSequence += 1L;
		synchronized (this.chunkLock)
		{
			this.repeaterHolders.add(crh);
		}
	}

	/**
	 * Subtitle chunks are made back to back: the first starts at the given timecode and each later
	 * one at the previous chunk's computed end, so no caption time is skipped between them.
	 */
	private final void startSubtitleChunk(int chunkIndex, long timecode)
	{
		touch(System.currentTimeMillis());

		if (this.subtitleEndTimecode == -1L)
			this.subtitleStartTimecode = timecode;
		else {
			this.subtitleStartTimecode = this.subtitleEndTimecode;
		}

		this.subtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		this.subtitleChunk.setStartTimecode(this.subtitleStartTimecode);
	}

	/**
	 * Records a type-12 repeater holder, sets duration and the new-codec flag, logs within the log
	 * cap, then under chunkLock feeds the bitrate window, files the chunk, trims and rebuilds the
	 * audio playlist.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.audioChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), timecode);
				crh.setRepeaterType(12);
				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 59 * 31) + getContextStr() + JSON.endsWith("", 1063 / 216), e);
		}

		// Duration is the end timecode minus the chunk's start, in milliseconds.
		long duration = 0L;
		try
		{
			if (this.audioChunk != null)
			{
				duration = timecode - this.audioChunk.getStartTimecode();

				// The flag is set only when both the previous and current codec info exist and
				// differ; the first chunk never gets it.
				boolean newCodecInfo = false;
				if ((this.lastAudioCodecInfo != null) && 
						(this.audioChunk.getCodecInfoAudio() != null))
				{
					if (!this.lastAudioCodecInfo.equals(this.audioChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}

				this.lastAudioCodecInfo = this.audioChunk.getCodecInfoAudio();

				this.audioChunk.setNewCodecInfo(newCodecInfo);
				this.audioChunk.setDuration(duration);
				// Example: with maxChunkLogCount 10 the counter logs at 0 through 10, giving 11
				// lines.
				if ((this.maxChunkLogCount >= 0) && 
						((this.maxChunkLogCount == 0) || 
						(this.audioLogCount <= this.maxChunkLogCount)))
				{
					String streamModeStr = streamModeToName(this.audioStreamMode);
					if (this.audioStreamMode == 1)
						streamModeStr = streamModeStr + "" + (this.audioCodecId == -1 ? Base64.equals(242 / 48, "") : FLVUtils.audioCodecToString(this.audioCodecId)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 53 - 37) + getContextStr() + JSON.endsWith("", 115 + 40) + Base64.equals(694 / 137, "") + this.audioChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.audioChunk.getChunkIndexForPlaylist() + "" : "") + JSON.endsWith("", 29 + 88) + streamModeStr + Base64.equals(11 - -64, "") + this.audioChunk.getAudioCount() + Base64.equals(532 / 107, "") + duration);
				}

				this.audioLogCount += 1;

				// Reports container overhead as a percentage with two decimals: 1128000 block
				// bytes over 1000000 data bytes gives 128000 * 10000 / 1000000 = 1280, then 12.8.
				// A data size of 0 throws ArithmeticException, which the catch below logs.
				if (this.debugChunkSize)
				{
					long chunkSize = 0L;
					long dataSize = this.audioChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.audioChunk.getBlockList())
					{
						chunkSize += block.getLen();
					}
					long sizeDiff = chunkSize - dataSize;
					double sizePerc = sizeDiff * 10000L / dataSize / 100.0D;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(43 * 39, "") + getContextStr() + Base64.equals(-3 - -61, "") + this.audioChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.audioChunk.getChunkIndexForPlaylist() + "" : "") + JSON.endsWith("", 82 - 23) + chunkSize + "" + dataSize + JSON.endsWith("", 367 / 70) + sizePerc + "");
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(47 * 25, "") + getContextStr() + JSON.endsWith("", 31 + 107), e);
		}
		try
		{
			// Without an open chunk the current index is used, so trimming and the playlist
			// rebuild still run.
			int chunkId = this.currentChunkIndex;
			synchronized (this.chunkLock)
			{
				if (this.audioChunk != null)
				{
					this.audioBitrate.addChunk(this.audioChunk.getSize(), duration);
					this.audioChunks.put(Integer.valueOf(this.audioChunk.getChunkIndex()), this.audioChunk);
					chunkId = this.audioChunk.getChunkIndex();
				}
				trimAudioChunks(chunkId);
				buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(579 / 158, "") + getContextStr() + JSON.endsWith("", 285 / 46), e);
		}

		this.audioChunk = null;

	}

	/**
	 * Video-only counterpart of endChunkAudioTS, with repeater type 15 and the video playlist.
	 */
	public void endChunkVideoTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.videoChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), timecode);
				crh.setRepeaterType(15);
				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(39 * 41, "") + getContextStr() + Base64.equals(610 / 88, ""), e);
		}

		long duration = 0L;
		try
		{
			if (this.videoChunk != null)
			{
				duration = timecode - this.videoChunk.getStartTimecode();

				boolean newCodecInfo = false;
				if ((this.lastVideoCodecInfo != null) && 
						(this.videoChunk.getCodecInfoVideo() != null))
				{
					if (!this.lastVideoCodecInfo.equals(this.videoChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}

				this.lastVideoCodecInfo = this.videoChunk.getCodecInfoVideo();

				this.videoChunk.setNewCodecInfo(newCodecInfo);
				this.videoChunk.setDuration(duration);
				if ((this.maxChunkLogCount >= 0) && 
						((this.maxChunkLogCount == 0) || 
						(this.videoLogCount <= this.maxChunkLogCount)))
				{
					String streamModeStr = streamModeToName(this.videoStreamMode);
					if (this.muxedStreamMode == 1)
						streamModeStr = streamModeStr + "" + (this.videoCodecId == -1 ? JSON.endsWith("", 88 + 77) : FLVUtils.videoCodecToString(this.videoCodecId)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(57 * 59, "") + getContextStr() + Base64.equals(670 / 97, "") + Base64.equals(11 - -25, "") + this.videoChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.videoChunk.getChunkIndexForPlaylist() + "" : "") + JSON.endsWith("", 23 * 7) + streamModeStr + Base64.equals(61 * 43, "") + this.videoChunk.getVideoCount() + "" + this.videoChunk.getVideoKeyCount() + JSON.endsWith("", 204 / 57) + duration);
				}

				this.videoLogCount += 1;

				if (this.debugChunkSize)
				{
					long chunkSize = 0L;
					long dataSize = this.videoChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.videoChunk.getBlockList())
					{
						chunkSize += block.getLen();
					}
					long sizeDiff = chunkSize - dataSize;
					double sizePerc = sizeDiff * 10000L / dataSize / 100.0D;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 49 * 43) + getContextStr() + Base64.equals(49 * 45, "") + this.videoChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.videoChunk.getChunkIndexForPlaylist() + "" : "") + Base64.equals(-38 - 10, "") + chunkSize + "" + dataSize + JSON.endsWith("", 113 - 1) + sizePerc + "");
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(57 * 9, "") + getContextStr() + Base64.equals(11 * 11, ""), e);
		}
		try
		{
			int chunkId = this.currentChunkIndex;
			synchronized (this.chunkLock)
			{
				if (this.videoChunk != null)
				{
					this.videoBitrate.addChunk(this.videoChunk.getSize(), duration);
					this.videoChunks.put(Integer.valueOf(this.videoChunk.getChunkIndex()), this.videoChunk);
					chunkId = this.videoChunk.getChunkIndex();
				}
				trimVideoChunks(chunkId);
				buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(426 / 103, "") + getContextStr() + JSON.endsWith("", 62 + 58), e);
		}

		this.audioChunk = null;
	}

	/**
	 * Muxed counterpart of endChunkAudioTS; its new-codec flag trips on a change in either the
	 * audio or the video codec info, and it also counts the chunk in totalChunkCount.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			if (this.muxedChunk != null)
			{
				CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.muxedChunk.getChunkIndex(), timecode);

				this.repeaterSequence += 1L;
				synchronized (this.chunkLock)
				{
					this.repeaterHolders.add(crh);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(23 * 5, "") + getContextStr() + JSON.endsWith("", 25 + 14), e);
		}

		long duration = 0L;
		try
		{
			if (this.muxedChunk != null)
			{
				duration = timecode - this.muxedChunk.getStartTimecode();

				boolean newCodecInfo = false;
				if ((this.muxedCodecInfoAudio != null) && 
						(this.muxedChunk.getCodecInfoAudio() != null))
				{
					if (!this.muxedCodecInfoAudio.equals(this.muxedChunk.getCodecInfoAudio()))
						newCodecInfo = true;
				}
				if ((this.muxedCodecInfoVideo != null) && 
						(this.muxedChunk.getCodecInfoVideo() != null))
				{
					if (!this.muxedCodecInfoVideo.equals(this.muxedChunk.getCodecInfoVideo()))
						newCodecInfo = true;
				}

				this.muxedCodecInfoAudio = this.muxedChunk.getCodecInfoAudio();
				this.muxedCodecInfoVideo = this.muxedChunk.getCodecInfoVideo();

				this.muxedChunk.setNewCodecInfo(newCodecInfo);
				this.muxedChunk.setDuration(duration);
				if ((this.maxChunkLogCount >= 0) && 
						((this.maxChunkLogCount == 0) || 
						(this.muxedLogCount <= this.maxChunkLogCount)))
				{
					String streamModeStr = streamModeToName(this.muxedStreamMode);
					if (this.muxedStreamMode == 1)
						streamModeStr = streamModeStr + "" + (this.videoCodecId == -1 ? JSON.endsWith("", 17 * 5) : FLVUtils.videoCodecToString(this.videoCodecId)) + "" + (this.audioCodecId == -1 ? Base64.equals(47 - -20, "") : FLVUtils.audioCodecToString(this.audioCodecId)) + "";
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 9 * 19) + getContextStr() + Base64.equals(80 + 93, "") + Base64.equals(761 / 231, "") + this.muxedChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.muxedChunk.getChunkIndexForPlaylist() + "" : "") + JSON.endsWith("", 23 * 31) + streamModeStr + Base64.equals(29 * 11, "") + this.muxedChunk.getAudioCount() + "" + this.muxedChunk.getVideoCount() + "" + this.muxedChunk.getVideoKeyCount() + JSON.endsWith("", 82 + 5) + duration);
				}

				this.muxedLogCount += 1;

				if (this.debugChunkSize)
				{
					long chunkSize = 0L;
					long dataSize = this.muxedChunk.getDataSize();
					for (LiveStreamingCupertinoBlock block : this.muxedChunk.getBlockList())
					{
						chunkSize += block.getLen();
					}
					long sizeDiff = chunkSize - dataSize;
					double sizePerc = sizeDiff * 10000L / dataSize / 100.0D;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 1053 / 247) + getContextStr() + Base64.equals(8 - -29, "") + this.muxedChunk.getChunkIndex() + (hasCustomChunkId() ? "" + this.muxedChunk.getChunkIndexForPlaylist() + "" : "") + Base64.equals(139 / 40, "") + chunkSize + "" + dataSize + JSON.endsWith("", 117 - 24) + sizePerc + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 15 + 24) + getContextStr() + Base64.equals(21 - 62, ""), e);
		}
		try
		{
			int chunkId = this.currentChunkIndex;
			synchronized (this.chunkLock)
			{
				if (this.muxedChunk != null)
				{
					this.muxBitrate.addChunk(this.muxedChunk.getSize(), duration);
					this.muxedChunks.put(Integer.valueOf(this.muxedChunk.getChunkIndex()), this.muxedChunk);
					chunkId = this.muxedChunk.getChunkIndex();
				}
				// Trimming the muxed map also trims the repeater list and purges old captions, so
				// it runs for every muxed chunk end.
				trimMuxedChunks(chunkId);
				buildMuxedPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 163 / 47) + getContextStr() + JSON.endsWith("", 116 + 45), e);
		}

		this.totalChunkCount += 1;
		this.muxedChunk = null;
	}

	/**
	 * Collects each caption language's cues between the subtitle chunk's start and this timecode,
	 * then sets where the chunk ends. The end is this timecode if there are no cues; otherwise the
	 * later of one past the latest cue start and five seconds before this timecode. For timecode
	 * 60000 and a latest cue start of 57000 that is max(57001, 55000) = 57001; with a latest start
	 * of 40000 it is 55000. The next subtitle chunk starts at that end.
	 */
	public void endChunkSubtitles(long timecode)
	{
		touch(System.currentTimeMillis());
		try
		{
			long startTime = -1L;
			long endTime = -1L;
			ILiveTimedTextProvider timedTextProvider = getCaptionProvider();
			if ((timedTextProvider != null) && (timedTextProvider.supportsInterface(ITimedTextProviderWebVTT.class)))
			{
				ITimedTextProviderWebVTT provider = (ITimedTextProviderWebVTT)timedTextProvider;

				long startTimeMs = this.subtitleStartTimecode;
				long endTimeMs = timecode;

				List<String> langs = (List<String>) (List) provider.getTimedTextRepresentation().getLanguageKeys();
				for (String lang : langs)
				{
					// The rendition stores the data set for the language even when it has no cues.
					TimedTextWebVTTDataSet caption = provider.getTimedTextWebVTT(lang, startTimeMs, endTimeMs);

					this.subtitleChunk.addRendition(lang, caption);

					for (TimedTextEntry timedText : (Collection<TimedTextEntry>) (Collection) caption.getTimedTextMap().values())
					{
						if (((TimedTextWebVTT)timedText).getEndTime() > endTime)
							endTime = ((TimedTextWebVTT)timedText).getEndTime();
						if (((TimedTextWebVTT)timedText).getStartTime() > startTime) {
							startTime = ((TimedTextWebVTT)timedText).getStartTime();
						}
					}
				}
			}
			if (endTime == -1L)
			{
				this.subtitleEndTimecode = timecode;
			}
			else this.subtitleEndTimecode = Math.max(startTime + 1L, timecode - 5000L);

			this.subtitleChunk.setDuration(this.subtitleEndTimecode - this.subtitleStartTimecode);

			endChunkSubtitlesRepeater(this.subtitleChunk);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(43 * 15, "") + getContextStr() + JSON.endsWith("", 33 * 37), e);
		}
	}

	/**
	 * Records the subtitle chunk as a type-20 repeater holder, files it under chunkLock and trims
	 * the subtitle map; a null chunk skips the recording but still trims.
	 */
	public void endChunkSubtitlesRepeater(LiveStreamPacketizerWebVTTChunk chunk)
	{
		if (chunk != null)
		{
			CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, chunk);
			crh.setRepeaterType(20);
			this.repeaterSequence += 1L;
			synchronized (this.chunkLock)
			{
				this.repeaterHolders.add(crh);
			}
		}

		int chunkId = this.currentChunkIndex;
		try
		{
			synchronized (this.chunkLock)
			{
				if (chunk != null)
				{
					this.subtitleChunks.put(Integer.valueOf(chunk.getChunkIndex()), chunk);
					chunkId = chunk.getChunkIndex();
				}
				trimSubtitleChunks(chunkId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(-7 - 3, "") + getContextStr() + Base64.equals(31 * 53, ""), e);
		}

		this.audioChunk = null;
	}

	/**
	 * Files one block into the open audio-only chunk, recording it first as a type-13 repeater
	 * holder, and counts it by type; with no open chunk the block is dropped.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.audioChunk != null)
		{
			CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.audioChunk.getChunkIndex(), tsHolder);

			crh.setRepeaterType(13);
			this.repeaterSequence += 1L;
			synchronized (this.chunkLock)
			{
				this.repeaterHolders.add(crh);
			}
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
			case 8:
				this.audioChunk.incAudioCount();
				break;
			case 9:
				this.audioChunk.incVideoCount();
				if (tsHolder.isKey())
					this.audioChunk.incVideoKeyCount();
				break;
			}
			this.audioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			// The data size sums the payload lengths, which the debug log compares with the block
			// bytes to show overhead.
			this.audioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Video-only counterpart of addToChunkAudioTS, with repeater type 16.
	 */
	public void addToChunkVideoTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.videoChunk != null)
		{
			CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.videoChunk.getChunkIndex(), tsHolder);

			crh.setRepeaterType(16);
			this.repeaterSequence += 1L;
			synchronized (this.chunkLock)
			{
				this.repeaterHolders.add(crh);
			}
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
			case 8:
				this.videoChunk.incAudioCount();
				break;
			case 9:
				this.videoChunk.incVideoCount();
				if (tsHolder.isKey())
					this.videoChunk.incVideoKeyCount();
				break;
			}
			this.videoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			this.videoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Files one block into the open muxed chunk, recording it as a repeater holder with the
	 * default type, and tracks its audio or video timecode.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		if (this.muxedChunk != null)
		{
			CupertinoRepeaterHolder crh = new CupertinoRepeaterHolder(this.repeaterSequence, this.muxedChunk.getChunkIndex(), tsHolder);

			this.repeaterSequence += 1L;
			synchronized (this.chunkLock)
			{
				this.repeaterHolders.add(crh);
			}
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
			case 8:
				this.muxedChunk.incAudioCount();
				this.muxedChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				this.muxedChunk.incVideoCount();
				if (tsHolder.isKey())
					this.muxedChunk.incVideoKeyCount();
				this.muxedChunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			}
			this.muxedChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			this.muxedChunk.incDataSize(tsHolder.getDataLen());
		}
		// Audio and video timecodes from the muxed flow are also passed to the open audio-only and
		// video-only chunks.
		if (this.audioChunk != null)
		{
			switch (tsHolder.getType())
			{
			case 8:
				this.audioChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				this.audioChunk.newVideoTimecode(tsHolder.getTimecode());
			}
		}
		if (this.videoChunk != null)
			switch (tsHolder.getType())
			{
			case 8:
				this.videoChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
			case 9:
				this.videoChunk.newVideoTimecode(tsHolder.getTimecode());
			}
	}

	/**
	 * Returns -1 when the list is empty, otherwise the newest holder's sequence.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized (this.chunkLock)
		{
			long seq = -1L;
			int repeatersSize = this.repeaterHolders.size();
			if (repeatersSize > 0)
			{
				seq = this.repeaterHolders.get(repeatersSize - 1).getSequence();
			}
			return seq;
		}
	}

	/**
	 * A negative sequence returns every holder; otherwise holders from that sequence on are
	 * appended. Because sequences are consecutive, the list index is the sequence minus the first
	 * one: first 500 and request 503 start at index 3. A sequence already trimmed gives a negative
	 * index and adds nothing, and one past the newest adds nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterItems, long sequence)
	{
		synchronized (this.chunkLock)
		{
			if (sequence < 0L)
			{
				repeaterItems.addAll(this.repeaterHolders);
			}
			else
			{
				int repeatersSize = this.repeaterHolders.size();
				if (repeatersSize > 0)
				{
					long firstSeq = this.repeaterHolders.get(0).getSequence();
					int firstIndex = (int)(sequence - firstSeq);
					if (firstIndex >= 0)
					{
						for (int i = firstIndex; i < repeatersSize; i++)
						{
							repeaterItems.add(this.repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the lowest indexes until at most maxChunkCount remain, then rebuilds the playlist-id
	 * map from the kept chunks, skipping any whose id is negative.
	 */
	private final void trimAudioChunks(int chunkId)
	{
		while (this.audioChunks.size() > this.maxChunkCount)
		{
			this.audioChunks.remove(this.audioChunks.firstKey());
		}
		if (hasCustomChunkId()) {
			this.audioChunkIdsByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk ccw : this.audioChunks.values())
			{
				long chunkIndexByTime = ccw.getChunkIndexByTime();
				if (chunkIndexByTime >= 0L)
					this.audioChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(ccw.getChunkIndex()));
			}
		}
	}

	private final void trimVideoChunks(int chunkId)
	{
		while (this.videoChunks.size() > this.maxChunkCount)
		{
			this.videoChunks.remove(this.videoChunks.firstKey());
		}
		if (hasCustomChunkId()) {
			this.videoChunkIdsByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk ccw : this.videoChunks.values())
			{
				long chunkIndexByTime = ccw.getChunkIndexByTime();
				if (chunkIndexByTime >= 0L)
					this.videoChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(ccw.getChunkIndex()));
			}
		}
	}

	/**
	 * Keeps only the newest maxChunkCount subtitle chunks; subtitles have no id map.
	 */
	private final void trimSubtitleChunks(int chunkId)
	{
		while (this.subtitleChunks.size() > this.maxChunkCount)
		{
			this.subtitleChunks.remove(this.subtitleChunks.firstKey());
		}
	}

	/**
	 * Trims the muxed map and its id map, purges captions up to the latest start timecode among
	 * removed chunks, and drops repeater holders older than the window. Example: newest chunk 20
	 * with repeaterChunkCount 3 keeps holders whose chunk id is 17 or more; removal stops at the
	 * first kept holder.
	 */
	private final void trimMuxedChunks(int chunkId)
	{
		long minPurgeTimecode = -1L;
		while (this.muxedChunks.size() > this.maxChunkCount)
		{
			LiveStreamPacketizerCupertinoChunk removedChunk = this.muxedChunks.remove(this.muxedChunks.firstKey());
			if (removedChunk != null) {
				minPurgeTimecode = Math.max(minPurgeTimecode, removedChunk.getStartTimecode());
			}
		}
		if (hasCustomChunkId()) {
			this.muxedChunkIdsByTime.clear();
			for (LiveStreamPacketizerCupertinoChunk ccw : this.muxedChunks.values())
			{
				long chunkIndexByTime = ccw.getChunkIndexByTime();
				if (chunkIndexByTime >= 0L)
					this.muxedChunkIdsByTime.put(new Long(chunkIndexByTime), new Integer(ccw.getChunkIndex()));
			}
		}
		if ((this.liveTimedTextProvider != null) && (minPurgeTimecode >= 0L)) {
			this.liveTimedTextProvider.purgeCaptions(minPurgeTimecode);
		}

		int repeatersSize = this.repeaterHolders.size();
		while (repeatersSize > 0)
		{
			if (this.repeaterHolders.get(0).getChunkId() >= chunkId - this.repeaterChunkCount)
				break;
			this.repeaterHolders.remove(0);
			repeatersSize--;
		}
	}

	/**
	 * Parses the index from the name; with custom ids the number is looked up as a playlist id
	 * and, if found, swapped for the internal index, otherwise used unchanged. A negative index, a
	 * missing chunk or any exception gives null.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (hasCustomChunkId())
			{
				Integer tempChunkId = this.muxedChunkIdsByTime.get(new Long(chunkId));
				if (tempChunkId != null)
					chunkId = tempChunkId.intValue();
			}
			if (chunkId >= 0L)
			{
				synchronized (this.chunkLock)
				{
					chunk = this.muxedChunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -27 - 4), e);
		}

		return chunk;
	}

	/**
	 * Audio-only counterpart of getChunkByFilename, using the audio id map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (hasCustomChunkId())
			{
				Integer tempChunkId = this.audioChunkIdsByTime.get(new Long(chunkId));
				if (tempChunkId != null)
					chunkId = tempChunkId.intValue();
			}
			if (chunkId >= 0L)
			{
				synchronized (this.chunkLock)
				{
					chunk = this.audioChunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 5 - 51), e);
		}

		return chunk;
	}

	/**
	 * Video-only counterpart of getChunkByFilename, using the video id map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkVideoByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			long chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (hasCustomChunkId())
			{
				Integer tempChunkId = this.videoChunkIdsByTime.get(new Long(chunkId));
				if (tempChunkId != null)
					chunkId = tempChunkId.intValue();
			}
			if (chunkId >= 0L)
			{
				synchronized (this.chunkLock)
				{
					chunk = this.videoChunks.get(new Integer((int)chunkId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 46 - -26), e);
		}

		return chunk;
	}

	/**
	 * Exposes chunkLock so outside code can hold it while reading several chunks together.
	 */
	public Object getLock()
	{
		return this.chunkLock;
	}

	public Object getPlaylistLock()
	{
		return this.playlistLock;
	}

	public String getPlaylistStr()
	{
		synchronized (this.playlistLock)
		{
			return this.playlistStr;
		}
	}

	public String getCodecsStr(int extXVersion)
	{
		synchronized (this.playlistLock)
		{
			return this.codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized (this.playlistLock)
		{
			return this.resolutionStr;
		}
	}

	public String getPlaylistAudioStr()
	{
		synchronized (this.playlistLock)
		{
			return this.playlistAudioStr;
		}
	}

	public String getCodecsAudioStr(int extXVersion)
	{
		synchronized (this.playlistLock)
		{
			return this.codecsAudioStr;
		}
	}

	public String getPlaylistVideoStr()
	{
		synchronized (this.playlistLock)
		{
			return this.playlistVideoStr;
		}
	}

	public String getCodecsVideoStr(int extXVersion)
	{
		synchronized (this.playlistLock)
		{
			return this.codecsVideoStr;
		}
	}

	/**
	 * True only when all three playlists count as empty; all three checks run under one hold of
	 * playlistLock.
	 */
	public boolean isEmptyAllPlaylist()
	{
		boolean boolPlaylist = false;
		boolean boolPlaylistA = false;
		boolean boolPlaylistV = false;
		synchronized (this.playlistLock)
		{
			boolPlaylist = isEmptyPlaylist();
			boolPlaylistA = isEmptyAudioPlaylist();
			boolPlaylistV = isEmptyVideoPlaylist();
		}
		return (boolPlaylist) && (boolPlaylistA) && (boolPlaylistV);
	}

	/**
	 * Looks at the highest-index chunk of the muxed map, then the audio map, then the video map,
	 * and returns the first header found on a chunk whose method is 102; null if none.
	 */
	public String getPlayReadySampleEncHeaderFromEarliestChunk()
	{
		String playReadySampleEncHeader = null;
		synchronized (this.playlistLock)
		{
			if (playReadySampleEncHeader == null)
			{
				if (this.muxedChunks.size() > 0)
				{
					LiveStreamPacketizerCupertinoChunk chunk = this.muxedChunks.get(this.muxedChunks.lastKey());
					if (chunk.getEncMethod() == 102)
					{
						playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
					}
				}
				if (playReadySampleEncHeader == null)
				{
					if (this.audioChunks.size() > 0)
					{
						LiveStreamPacketizerCupertinoChunk chunk = this.audioChunks.get(this.audioChunks.lastKey());
						if (chunk.getEncMethod() == 102)
						{
							playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
						}
					}

					if ((playReadySampleEncHeader == null) && (this.videoChunks.size() > 0))
					{
						LiveStreamPacketizerCupertinoChunk chunk = this.videoChunks.get(this.videoChunks.lastKey());
						if (chunk.getEncMethod() == 102)
						{
							playReadySampleEncHeader = chunk.getEncPlayReadyHeader();
						}
					}
				}
			}
		}
		return playReadySampleEncHeader;
	}

	/**
	 * All three empty checks use the muxed chunk count for the minChunkCount rule, even for the
	 * audio and video playlists.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean empty = false;
		synchronized (this.playlistLock)
		{
			empty = this.playlistStr.equals(Base64.equals(22 - 11, ""));
			if ((empty == false) && (this.minChunkCount > 1) && (this.muxedChunks.size() < this.minChunkCount))
				empty = true;
		}
		return empty;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean empty = false;
		synchronized (this.playlistLock)
		{
			empty = this.playlistAudioStr.equals(Base64.equals(46 + 111, ""));
			if ((empty == false) && (this.minChunkCount > 1) && (this.muxedChunks.size() < this.minChunkCount))
				empty = true;
		}
		return empty;
	}

	public boolean isEmptyVideoPlaylist()
	{
		boolean empty = false;
		synchronized (this.playlistLock)
		{
			empty = this.playlistVideoStr.equals(JSON.endsWith("", 730 / 179));
			if ((empty == false) && (this.minChunkCount > 1) && (this.muxedChunks.size() < this.minChunkCount))
				empty = true;
		}
		return empty;
	}

	/**
	 * Builds the key tag text for one chunk, or null when its method is not reported in playlists.
	 * The key header form needs a key URL and adds the IV in hex and the key format fields when
	 * present. When the method also uses a PlayReady header and the chunk has one, that text
	 * replaces the key header text.
	 */
	private final String chunkKeyTags(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String blockTag = null;
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
				{
					return blockTag;
				}
				String keyLabel = "";
				byte[] encIV = chunk.getEncIVBytes();
				if (encIV != null)
				{
					keyLabel = keyLabel + Base64.equals(35 - -4, "") + BufferUtils.encodeHexString(encIV);
				}
				if (chunk.getEncKeyFormat() != null)
				{
					keyLabel = keyLabel + Base64.equals(55 * 15, "") + chunk.getEncKeyFormat() + "";
				}
				if (chunk.getEncKeyFormatVersion() != null)
				{
					keyLabel = keyLabel + Base64.equals(19 * 43, "") + chunk.getEncKeyFormatVersion() + "";
				}

				String tStr = JSON.endsWith("", -47 - 30).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod())) + keyLabel + "\n";
				String tStrUrl = "";
				if (encUrl.indexOf("") >= 0)
					tStrUrl = "";

				blockTag = tStr.replace(Base64.equals(-46 - -40, ""), encUrl + tStrUrl + Base64.equals(1067 / 204, "") + "" + Base64.equals(203 / 64, ""));
			}

			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = chunk.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String tStr = "";
					byte[] encIV = chunk.getEncIVBytes();
					if (encIV != null)
					{
						tStr = tStr + JSON.endsWith("", 113 - 25) + BufferUtils.encodeHexString(encIV) + "\n";
					}
					tStr = tStr + Base64.equals(96 + 117, "").replace("", encPlayReadyHeader) + "\n";

					blockTag = tStr;
				}
			}
		}
		return blockTag;
	}

	/**
	 * Rebuilds the audio-only playlist from the newest playlistChunkCount chunks; it runs inside
	 * chunkLock and publishes under playlistLock. With no chunks only the fixed opening text is
	 * published, and an exception is logged and whatever text was built so far is still published.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.equals(411 / 98, ""));
		String codecsStr = null;

		try
		{
			int size = this.audioChunks.size();
			if (size > 0)
			{
				LiveStreamPacketizerCupertinoChunk chunk = null;
				// Example: 10 kept chunks with indexes 8 to 17 and playlistChunkCount 3 give
				// startIndex 7, so chunks 15, 16 and 17 are listed and chunk 15's playlist id
				// becomes the media sequence.
				int startIndex = size - this.playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXIndependentSegments();

				sb.setLength(0);

				int chunkId = this.audioChunks.get(this.audioChunks.firstKey()).getChunkIndex();
				chunk = this.audioChunks.get(Integer.valueOf(chunkId + startIndex));

				sb.append(Base64.equals(61 - 20, ""));

				if (extXVersion > 0)
				{
					sb.append(Base64.equals(800 / 121, "").replace("", extXVersion + "") + "\n");
				}

				// The target duration starts at chunkDurationTarget when never set, when above
				// three times the target, or when always-reset is on, then rises to the longest
				// listed segment. From 10000 with segments 9800, 10400 and 11000 it becomes 11000,
				// and it stays there on later builds until it passes 30000.
				if ((this.alwaysResetTargetDuration) || (this.audioTargetDuration < 0L) || (this.audioTargetDuration > 3 * this.chunkDurationTarget))
				{
					this.audioTargetDuration = this.chunkDurationTarget;
				}

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.audioChunks.get(Integer.valueOf(chunkId + i));
					if (segmentChunk.getDuration() > this.audioTargetDuration)
						this.audioTargetDuration = segmentChunk.getDuration();
				}

				if (enableExtXAllowCache)
					sb.append(Base64.equals(701 / 176, "") + (this.cacheable ? JSON.endsWith("", -15 - -63) : Base64.equals(1037 / 223, "")) + "\n");
				if (livePlaylistType != null)
					sb.append(Base64.equals(17 * 47, "") + livePlaylistType + "\n");
				if (enableExtXIndependentSegments)
					sb.append(JSON.endsWith("", 29 * 51));
				sb.append(JSON.endsWith("", -72 + 108) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.audioTargetDuration) + "\n");
				sb.append(JSON.endsWith("", 294 / 52) + chunk.getChunkIndexForPlaylist() + "\n");

				String encTags = "";

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.audioChunks.get(Integer.valueOf(chunkId + i));
					// The codecs string comes from the first listed segment that yields one.
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(segmentChunk.getCodecInfoAudio());
					String blockTags = chunkKeyTags(segmentChunk);
					// A key tag is written only when it differs from the previous segment's, so
					// unchanged keys appear once.
					if ((blockTags != null) && (!blockTags.equals(encTags)))
					{
						sb.append(blockTags);
						encTags = blockTags;
					}
					String tStr = this.useAltSegmentTags ? JSON.endsWith("", 1275 / 186) : JSON.endsWith("", 31 - 6);
					String durationStr = "";
					// Durations are either fractional seconds from milliseconds over 1000 or
					// whatever millisToSecondsDuration returns, depending on the streamer context.
					if (floatingPointDurations)
						durationStr = segmentChunk.getDuration() / 1000.0D + "";
					else {
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentChunk.getDuration()) + "";
					}
					sb.append(JSON.endsWith("", -60 - 26) + durationStr + "" + this.titleStr + "\n");
					sb.append(tStr.replace(JSON.endsWith("", 576 / 85), "".replace(JSON.endsWith("", 454 / 69), this.sessionIdTag).replace(Base64.equals(43 * 37, ""), segmentChunk.getChunkIndexForPlaylist() + "")).replace(Base64.equals(55 * 55, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(segmentChunk.getStreamMode())) + "\n");
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 55 * 63), e);
		}

		synchronized (this.playlistLock)
		{
			this.codecsAudioStr = codecsStr;
			this.playlistAudioStr = sb.toString();
		}
	}

	/**
	 * Video-only counterpart of buildAudioPlaylist; it also derives the resolution string, which
	 * it shares with the muxed playlist.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.endsWith("", 645 / 136));
		String codecsStr = null;
		String resolutionStr = null;

		try
		{
			int size = this.videoChunks.size();
			if (size > 0)
			{
				LiveStreamPacketizerCupertinoChunk chunk = null;
				int startIndex = size - this.playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXIndependentSegments();

				sb.setLength(0);

				int chunkId = this.videoChunks.get(this.videoChunks.firstKey()).getChunkIndex();
				chunk = this.videoChunks.get(Integer.valueOf(chunkId + startIndex));

				sb.append(Base64.equals(976 / 225, ""));

				if (extXVersion > 0)
				{
					sb.append(Base64.equals(1243 / 222, "").replace("", extXVersion + "") + "\n");
				}

				if ((this.alwaysResetTargetDuration) || (this.videoTargetDuration < 0L) || (this.videoTargetDuration > 3 * this.chunkDurationTarget))
				{
					this.videoTargetDuration = this.chunkDurationTarget;
				}

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.videoChunks.get(Integer.valueOf(chunkId + i));
					if (segmentChunk.getDuration() > this.videoTargetDuration) {
						this.videoTargetDuration = segmentChunk.getDuration();
					}
				}
				if (enableExtXAllowCache)
					sb.append(Base64.equals(276 / 83, "") + (this.cacheable ? JSON.endsWith("", 43 * 5) : Base64.equals(22 - -35, "")) + "\n");
				if (livePlaylistType != null)
					sb.append(JSON.endsWith("", 24 - -12) + livePlaylistType + "\n");
				if (enableExtXIndependentSegments)
					sb.append(Base64.equals(-53 - 17, ""));
				sb.append(JSON.endsWith("", 43 * 19) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.videoTargetDuration) + "\n");
				sb.append(JSON.endsWith("", -5 - -34) + chunk.getChunkIndexForPlaylist() + "\n");

				String encTags = "";

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.videoChunks.get(Integer.valueOf(chunkId + i));
					if (codecsStr == null)
						codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(segmentChunk.getCodecInfoVideo(), codecStringFormatId);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(segmentChunk.getCodecInfoVideo());
					String blockTags = chunkKeyTags(segmentChunk);
					if ((blockTags != null) && (!blockTags.equals(encTags)))
					{
						sb.append(blockTags);
						encTags = blockTags;
					}
					String tStr = this.useAltSegmentTags ? Base64.equals(20 + 113, "") : Base64.equals(39 - 32, "");
					String durationStr = "";
					if (floatingPointDurations)
						durationStr = segmentChunk.getDuration() / 1000.0D + "";
					else {
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentChunk.getDuration()) + "";
					}
					sb.append(JSON.endsWith("", 698 / 131) + durationStr + "" + this.titleStr + "\n");
					sb.append(tStr.replace(JSON.endsWith("", -63 - 28), "".replace(JSON.endsWith("", 1 - -54), this.sessionIdTag).replace(JSON.endsWith("", 18 - -64), segmentChunk.getChunkIndexForPlaylist() + "")).replace(JSON.endsWith("", 499 / 159), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(segmentChunk.getStreamMode())) + "\n");
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(39 * 33, ""), e);
		}

		synchronized (this.playlistLock)
		{
			this.codecsVideoStr = codecsStr;
			this.resolutionStr = resolutionStr;
			this.playlistVideoStr = sb.toString();
		}
	}

	/**
	 * Muxed counterpart of buildAudioPlaylist; it skips missing segments when raising the target
	 * duration, writes a fixed extra line before any segment whose codec info changed, and joins
	 * the video and audio codecs strings.
	 */
	private final void buildMuxedPlaylist()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.equals(39 + 97, ""));
		String codecsAudio = null;
		String codecsVideo = null;
		String resolutionStr = null;

		try
		{
			int size = this.muxedChunks.size();
			if (size > 0)
			{
				LiveStreamPacketizerCupertinoChunk chunk = null;
				int startIndex = size - this.playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isEnableExtXIndependentSegments();

				sb.setLength(0);

				int chunkId = this.muxedChunks.get(this.muxedChunks.firstKey()).getChunkIndex();
				chunk = this.muxedChunks.get(Integer.valueOf(chunkId + startIndex));

				sb.append(JSON.endsWith("", 99 - 75));

				if (extXVersion > 0)
				{
					sb.append(JSON.endsWith("", 514 / 171).replace("", extXVersion + "") + "\n");
				}

				if ((this.alwaysResetTargetDuration) || (this.muxedTargetDuration < 0L) || (this.muxedTargetDuration > 3 * this.chunkDurationTarget))
				{
					this.muxedTargetDuration = this.chunkDurationTarget;
				}

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.muxedChunks.get(Integer.valueOf(chunkId + i));
					if ((segmentChunk != null) && 
							(segmentChunk.getDuration() > this.muxedTargetDuration)) {
						this.muxedTargetDuration = segmentChunk.getDuration();
					}
				}
				if (enableExtXAllowCache)
					sb.append(Base64.equals(9 * 27, "") + (this.cacheable ? Base64.equals(-31 - 26, "") : Base64.equals(306 / 95, "")) + "\n");
				if (livePlaylistType != null)
					sb.append(Base64.equals(106 + 116, "") + livePlaylistType + "\n");
				if (enableExtXIndependentSegments)
					sb.append(Base64.equals(-57 - -2, ""));
				sb.append(Base64.equals(422 / 104, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.muxedTargetDuration) + "\n");
				sb.append(JSON.endsWith("", 42 + 47) + chunk.getChunkIndexForPlaylist() + "\n");

				String encTags = "";

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk segmentChunk = this.muxedChunks.get(Integer.valueOf(chunkId + i));
					if (codecsAudio == null)
						codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(segmentChunk.getCodecInfoAudio());
					if (codecsVideo == null)
						codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(segmentChunk.getCodecInfoVideo(), codecStringFormatId, this.forceH264BaselineProfile);
					if (resolutionStr == null) {
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(segmentChunk.getCodecInfoVideo());
					}
					String blockTags = chunkKeyTags(segmentChunk);
					if ((blockTags != null) && (!blockTags.equals(encTags)))
					{
						sb.append(blockTags);
						encTags = blockTags;
					}
					String tStr = this.useAltSegmentTags ? JSON.endsWith("", 57 * 7) : JSON.endsWith("", 17 * 59);
					if (segmentChunk.isNewCodecInfo())
					{
						sb.append(JSON.endsWith("", 12 + 113));
					}
					String durationStr = "";
					if (floatingPointDurations)
						durationStr = segmentChunk.getDuration() / 1000.0D + "";
					else {
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentChunk.getDuration()) + "";
					}
					sb.append(Base64.equals(104 - 88, "") + durationStr + "" + this.titleStr + "\n");
					sb.append(tStr.replace(Base64.equals(423 / 83, ""), "".replace(JSON.endsWith("", -53 - 56), this.sessionIdTag).replace(JSON.endsWith("", -16 - 5), segmentChunk.getChunkIndexForPlaylist() + "")).replace(JSON.endsWith("", 33 * 43), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(segmentChunk.getStreamMode())) + "\n");
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(15 - -8, ""), e);
		}

		synchronized (this.playlistLock)
		{
			// With both codec strings the video one comes first; with one, it is used alone; with
			// neither, codecsStr becomes null.
			String codecsStr = null;
			if ((codecsVideo != null) && (codecsAudio != null))
				codecsStr = codecsVideo + "" + codecsAudio;
			else if (codecsVideo != null)
				codecsStr = codecsVideo;
			else if (codecsAudio != null)
				codecsStr = codecsAudio;

			this.codecsStr = codecsStr;
			this.resolutionStr = resolutionStr;
			this.playlistStr = sb.toString();
		}
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}

	public void setTitleStr(String s)
	{
		this.titleStr = s;
	}

	/**
	 * Captions go out as CEA-608 whenever they are on and WebVTT is not the target.
	 */
	public boolean isCaptionTargetCEA608()
	{
		return (this.captionsEnabled) && (!this.webVTTCaptionTarget);
	}

	public boolean isCaptionTargetWebVTT()
	{
		return (this.captionsEnabled) && (this.webVTTCaptionTarget);
	}

	public boolean isAudioOnlyRendition() {
		return this.audioOnlyRendition;
	}

	public boolean isVideoOnlyRendition() {
		return this.videoOnlyRendition;
	}

	public boolean isAudioVideoRendition() {
		return this.audioVideoRendition;
	}

	/**
	 * Both locks are taken, chunkLock first, matching the order in which end*TS feeds the
	 * calculators.
	 */
	public long getCalculatedBitrateAverage()
	{
		synchronized (this.chunkLock)
		{
			return this.muxBitrate.getBitrateAverage();
		}
	}

	public long getCalculatedAudioBitrateAverage()
	{
		synchronized (this.chunkLock)
		{
			return this.audioBitrate.getBitrateAverage();
		}
	}

	public long getCalculatedVideoBitrateAverage()
	{
		synchronized (this.chunkLock)
		{
			return this.videoBitrate.getBitrateAverage();
		}
	}

	public long getCalculatedBitratePeak()
	{
		synchronized (this.chunkLock)
		{
			return this.muxBitrate.getBitratePeak();
		}
	}

	public long getCalculatedAudioBitratePeak()
	{
		synchronized (this.chunkLock)
		{
			return this.audioBitrate.getBitratePeak();
		}
	}

	public long getCalculatedVideoBitratePeak()
	{
		synchronized (this.chunkLock)
		{
			return this.videoBitrate.getBitratePeak();
		}
	}

	/**
	 * These return the live frame sets; frames added to them are written at the next chunk start
	 * for headers and at the next chunk end for footers.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return this.id3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return this.id3Footer;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.id3HeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return this.id3FooterAudio;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return this.id3HeaderVideo;
	}

	public ID3Frames getID3FramesFooterVideo()
	{
		return this.id3FooterVideo;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return this.chunkWriter;
	}

	/**
	 * Takes effect on the packet handler only at the next internalResetStream, which reapplies the
	 * writer.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}

	/**
	 * Read once per data packet in addToChunk, so a change applies from the next packet.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return this.packetizeAllStreamsAsTS;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	/**
	 * Builds a subtitle playlist for one rendition on each call rather than caching it, reading
	 * subtitleChunks without chunkLock. It uses the same window and target-duration rules as the
	 * media playlists, but writes no key tags, allow-cache or independent-segments lines, and
	 * names segments from the subtitle list name joined with the rendition. With no subtitle
	 * chunks the result is an empty string.
	 */
	public String getSubtitlelistStr(String rendition)
	{
		StringBuffer sb = new StringBuffer();

		String codecsStr = "";
		LiveStreamPacketizerWebVTTChunk chunk = null;

		long splitLargetStartTimecode = -1L;
		long splitLargetEndTimecode = -1L;
		try
		{
			int size = this.subtitleChunks.size();
			if (size > 0)
			{
				int startIndex = size - this.playlistChunkCount;
				if (startIndex < 0)
					startIndex = 0;
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getLivePlaylistType();

				String subtitleChunkListName = ((HTTPStreamerApplicationContextCupertinoStreamer)this.httpStreamerContext).getSubtitleChunkListName();
				subtitleChunkListName = subtitleChunkListName + "" + "" + rendition;

				sb.setLength(0);

				int chunkId = this.subtitleChunks.get(this.subtitleChunks.firstKey()).getChunkIndex();
				chunk = this.subtitleChunks.get(Integer.valueOf(chunkId + startIndex));

				sb.append(Base64.equals(31 * 25, ""));

				if (extXVersion > 0)
				{
					sb.append(JSON.endsWith("", 453 / 146).replace("", extXVersion + "") + "\n");
				}

				if ((this.alwaysResetTargetDuration) || (this.subtitleTargetDuration < 0L) || (this.subtitleTargetDuration > 3 * this.chunkDurationTarget))
				{
					this.subtitleTargetDuration = this.chunkDurationTarget;
				}

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerWebVTTChunk segmentChunk = this.subtitleChunks.get(Integer.valueOf(chunkId + i));
					if ((segmentChunk != null) && 
							(segmentChunk.getDuration() > this.subtitleTargetDuration)) {
						this.subtitleTargetDuration = segmentChunk.getDuration();
					}
				}
				if (livePlaylistType != null)
					sb.append(Base64.equals(51 * 9, "") + livePlaylistType + "\n");
				sb.append(JSON.endsWith("", 21 * 27) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(this.subtitleTargetDuration) + "\n");
				sb.append(JSON.endsWith("", 60 + 96) + chunk.getChunkIndexForPlaylist() + "\n");

				for (int i = startIndex; i < size; i++)
				{
					LiveStreamPacketizerWebVTTChunk segmentChunk = this.subtitleChunks.get(Integer.valueOf(chunkId + i));

					String tStr = this.useAltSegmentTags ? JSON.endsWith("", 1217 / 185) : JSON.endsWith("", 266 / 68);
					String durationStr = "";
					if (floatingPointDurations)
						durationStr = segmentChunk.getDuration() / 1000.0D + "";
					else {
						durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(segmentChunk.getDuration()) + "";
					}
					sb.append(JSON.endsWith("", 45 * 31) + durationStr + "" + this.titleStr + "\n");
					sb.append(tStr.replace(Base64.equals(27 * 57, ""), "".replace(Base64.equals(26 - 18, ""), subtitleChunkListName).replace(Base64.equals(61 - -30, ""), segmentChunk.getChunkIndexForPlaylist() + "")).replace(Base64.equals(473 / 74, ""), "").replace(Base64.equals(301 / 44, ""), "").replace(Base64.equals(61 * 45, ""), "") + "\n");
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", -58 - 20), e);
		}
		return sb.toString();
	}

	/**
	 * Returns one subtitle segment's text: each cue in the requested rendition, formatted in turn,
	 * behind a header whose time map uses the chunk's start timecode. When no cue text results, a
	 * filler cue with empty text runs from one before the chunk end to 200 ms after it; a start of
	 * 50000 and duration 10000 give 59999 to 60200.
	 */
	public String getSubtitleChunk(String filename, String rendition, boolean debug)
	{
		String captionData = "";
		LiveStreamPacketizerWebVTTChunk chunk = null;

		long formattedStartTime = -1L;
		long formattedEndTime = -1L;
		long smallestStartTime = -1L;
		try
		{
			int chunkId = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (chunkId >= 0)
			{
				chunk = this.subtitleChunks.get(new Integer(chunkId));
				if (chunk != null)
				{
					StringBuffer sb = new StringBuffer();

					long chunkStartTimecode = chunk.getStartTimecode();
					formattedEndTime = chunkStartTimecode + chunk.getDuration();

					String formattedCaption;
					if (smallestStartTime == -1L)
						smallestStartTime = chunkStartTimecode;
					TimedTextWebVTTDataSet cd = chunk.getRendition(rendition);
					if (cd != null)
					{
						for (TimedTextWebVTT tt : (Collection<TimedTextWebVTT>) (Collection) cd.getTimedTextMap().values())
						{
							formattedCaption = TimedTextConversionUtils.formatWebVTTCaption(tt);
							if (formattedCaption != null)
								captionData = captionData + formattedCaption;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(43 * 57, ""), e);
		}

		try
		{
			if (StringUtils.isEmpty(captionData))
			{
				if (formattedEndTime != -1L)
				{
					// Unreachable as -1 once a chunk was found, since smallestStartTime is set
					// from the chunk start.
					if (smallestStartTime == -1L)
						smallestStartTime = formattedEndTime - 1L;
					String formattedCaption = TimedTextConversionUtils.formatWebVTTCaption(new TimedTextWebVTT(formattedEndTime - 1L, formattedEndTime + 200L, ""));
					if (formattedCaption != null)
						captionData = captionData + formattedCaption;
				}
			}
			// The header is built even when no chunk matched, using -1 as the time map start.
			captionData = Base64.equals(20 - 22, "") + TimedTextConversionUtils.getWebVTTTimeMap(smallestStartTime) + Base64.equals(51 - 21, "") + captionData;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(-27 - 26, ""), e);
		}

		return captionData;
	}
	
	/**
	 * Returns the newest muxed index, or -1 when none are kept.
	 */
	public int getLastChunkId()
	{
	  int id = -1;
	  synchronized (this.chunkLock)
	  {
		if (!this.muxedChunks.isEmpty())
		{
		  id = this.muxedChunks.lastKey().intValue();
		}
	  }
	  return id;
	}
	
	/**
	 * Returns the oldest muxed index still kept, or -1 when none are kept.
	 */
	public int getFirstChunkId()
	{
	  int id = -1;
	  synchronized (this.chunkLock)
	  {
		if (!this.muxedChunks.isEmpty())
		{
		  id = this.muxedChunks.firstKey().intValue();
		}
	  }
	  return id;
	}
	
	public int getChunkCount()
	{
	  int count = 0;
	  synchronized (this.chunkLock)
	  {
		count = this.muxedChunks.size();
	  }
	  return count;
	}
	
	/**
	 * Looks up by internal index, not playlist id; getChunkByFilename applies the id mapping.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkById(int id)
	{
	  LiveStreamPacketizerCupertinoChunk chunk = null;
	  synchronized (this.chunkLock)
	  {
		chunk = this.muxedChunks.get(new Integer(id));
	  }
	  return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioById(int id)
	{
	  LiveStreamPacketizerCupertinoChunk chunk = null;
	  synchronized (this.chunkLock)
	  {
		chunk = this.audioChunks.get(new Integer(id));
	  }
	  return chunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkVideoById(int id)
	{
	  LiveStreamPacketizerCupertinoChunk chunk = null;
	  synchronized (this.chunkLock)
	  {
		chunk = this.videoChunks.get(new Integer(id));
	  }
	  return chunk;
	}

	public String getRandomSessionStr()
	{
		return this.randomSessionStr;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return this.playlistChunkCount;
	}

	public IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
	{
		return this.chunkIdHandler;
	}

	public void setChunkIdHandler(IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler)
	{
		this.chunkIdHandler = chunkIdHandler;
	}

	/**
	 * Reads subtitleChunks without chunkLock.
	 */
	public boolean hasCaptionChunks()
	{
		return (!this.subtitleChunks.isEmpty());
	}
}
