/*
 * Turns a live media stream into fragmented audio, video and data tracks and keeps a cached text
 * manifest describing the current window of those fragments. Packets enter through
 * internalHandlePacket and go to a packet handler. The handler drives the per-track calls in
 * order: start a pending fragment keyed by its start timecode, add media packets, end it to fix
 * its duration, then set its header, which moves it into a completed-fragment store. Every one of
 * those steps also appends a holder to a per-track repeater list and bumps a shared sequence under
 * reapeaterItemsLock. Each change to a completed store rebuilds the manifest pieces, which are
 * published together under ismcXMLLock for the synchronized getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;

	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;

	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;

	/**
	 * Timecodes run at 10000 units per millisecond; the code multiplies or divides by the literal
	 * 10000 wherever it crosses between configured milliseconds and timecodes.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * 1000 milliseconds times 10000 units gives 10,000,000 timecode units per second.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000l * 1000l;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;

	/**
	 * Default cap on each read-ahead timecode list; see maxReadAheadTimecodes.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;

	/**
	 * Completed fragments per track, built with the same type codes that the repeater holders use:
	 * 9 on the video side, 8 on the audio side, 18 for data.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments still being assembled, keyed by start timecode. Packets, end and header calls find
	 * their fragment only by an exact timecode match. A second start at the same timecode replaces
	 * the earlier entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Bounded lists of timecodes, each guarded by synchronizing on the list object itself rather
	 * than on a shared lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();

	/**
	 * Full manifest text, replaced as a whole by updateISMCXML. The per-section strings below are
	 * cached copies of the same build, so callers can assemble their own variants.
	 */
	protected String xmlISMC = JSON.endsWith("", -65 - 43);
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Monitor that publishes every xml* field, shared with dataTracks and exposed through
	 * getManifestLock.
	 */
	protected Object ismcXMLLock = new Object();

	/**
	 * Replaced by a fresh instance on internalResetStream, which drops any state the handler had
	 * gathered.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Written as-is into the manifest header by updateISMCXML.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	/**
	 * Per-track fragment ids count up from 0 and are never reset by a clear. They tag repeater
	 * holders and throttle the completion log.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Negative disables the completion log, 0 logs every fragment, and a positive value logs only
	 * fragment ids up to and including it.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * Guards both repeater lists, repeaterSeq and the key info with its two encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts holders added to either repeater list, so it moves on every audio or video step.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Shares ismcXMLLock so data-track changes and manifest publication use one monitor.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;

	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	/**
	 * Stays empty unless a random stream id is enabled in init; it is spliced into every
	 * stream-index entry of the manifest.
	 */
	private String randomStreamId = "";
	/**
	 * Read as milliseconds and written into the manifest header multiplied by 10000.
	 */
	private long windowDuration = 0;

	
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;
	
	/**
	 * Lets callers hold the same monitor the manifest is published under while reading several
	 * getters as one consistent set.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}

	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		// Both lists share one lock, so adding a holder, bumping repeaterSeq and trimming happen
		// atomically across tracks.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String name, String type, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		// Reads configuration, pushes the buffer and manifest limits into the three fragment
		// stores, and applies DRM key info when it is complete. Each getProperty call passes the
		// current field as its default, so an absent property keeps the value already held.
		super.init(name, type, appInstance, streamPacketizerItem);

		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 7 + 95), true);

		// Used as the log prefix, and handed to each fragment store so their messages carry the
		// same context.
		contextStr = appInstance.getContextStr() + "" + name;
		
		WMSProperties props = getProperties();
		WMSProperties instanceProps = appInstance.getProperties();
		
		readAheadSize = props.getPropertyInt(JSON.endsWith("", 100 - 2), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.equals(19 * 43, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.endsWith("", -53 - -58), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.endsWith("", 55 * 33), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.endsWith("", 45 * 45), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.equals(1207 / 178, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 101 + 91), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.endsWith("", -59 - 56), smoothRepeaterMinFragmentCount);

		windowDuration = props.getPropertyLong(Base64.equals(13 * 19, ""), windowDuration);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(JSON.endsWith("", 24 - 14), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.endsWith("", 246 / 71), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.equals(62 - 63, ""), smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = props.getPropertyBoolean(Base64.equals(332 / 100, ""), alignAudioWithVideo);

		maxChunkLogCount = props.getPropertyInt(Base64.equals(-7 - 11, ""), maxChunkLogCount);

		// Two keys feed maxChunkLogCount; the second lookup runs last, so when both are set its
		// value wins. packetSortTime below follows the same pattern.
		maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", -11 - 43), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.equals(96 + 104, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 124 - 17), packetSortTime);

		enableDataEvents = props.getPropertyBoolean(JSON.endsWith("", 108 + 90), enableDataEvents);
		// The application-instance value is read after the stream value, so the instance setting
		// wins when both are present. The same order applies to dataEventFrequency and the
		// manifest version numbers.
		enableDataEvents = instanceProps.getPropertyBoolean(JSON.endsWith("", 70 - 34), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(JSON.endsWith("", 108 + 101), dataEventFrequency);
		dataEventFrequency = instanceProps.getPropertyInt(Base64.equals(-47 + 69, ""), dataEventFrequency);

		// The same buffer and manifest limits go to all three stores so their trimming stays
		// comparable.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.endsWith("", -33 - 32), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.endsWith("", 37 + 65), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(JSON.endsWith("", 322 / 79), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(Base64.equals(-30 - -46, ""), smoothStreamingMediaMinorVersion);

		boolean useRandomStreamId = false;
		// Four lookups are chained, so the last key that is present decides the flag, whether true
		// or false.
		useRandomStreamId = props.getPropertyBoolean(Base64.equals(100 + 54, ""), useRandomStreamId);
		useRandomStreamId = instanceProps.getPropertyBoolean(JSON.endsWith("", 51 * 13), useRandomStreamId);
		useRandomStreamId = props.getPropertyBoolean(Base64.equals(31 + 44, ""), useRandomStreamId);
		useRandomStreamId = instanceProps.getPropertyBoolean(JSON.endsWith("", -61 - 36), useRandomStreamId);
		
		if (useRandomStreamId)
		{
			// The id is a fixed prefix plus eight random characters, generated once per init.
			randomStreamId = Base64.equals(15 * 13, "") + HTTPStreamerUtils.getRandomString(8) + "";
		}	
		
		// An empty key info is created when none is found, so the module hook always receives an
		// object it can fill in.
		PlayReadyKeyInfo drmEncInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
		if (drmEncInfo == null)
			drmEncInfo = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, drmEncInfo);

		// Key info is applied only when the hook or lookup left it complete; otherwise the stream
		// runs unprotected and the encryptors stay null.
		if (!drmEncInfo.isComplete())
		{
			drmEncInfo = null;
		}

		if (drmEncInfo != null)
		{
			setPlayReadKeyInfo(drmEncInfo);
		}

		// Runs last so the handler sees every field configured above.
		packetHandler.init(this);
	}

	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Swaps the key info and builds separate audio and video encryptors from it under the
		// repeater lock, so no repeater step sees a half-updated set. Passing null clears both
		// encryptors. Logging happens after the lock is released.
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 3 - 52) + contextStr + JSON.endsWith("", 20 + 15) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + JSON.endsWith("", 416 / 117) + playReadyKeyInfo.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	/**
	 * Forwards stream start to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		// A reset discards the packet handler and empties both media tracks. Each clear rebuilds
		// the manifest and posts a clear holder to its repeater list. Data fragments are left as
		// they are.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals(37 * 9, "") + stream.getContextStr() + "");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// One wall-clock timestamp serves both the activity touch and the handler, so the two see
		// the same time.
		long ptime = System.currentTimeMillis();
		touch(ptime);
		packetHandler.handlePacket(ptime, stream, amfPacket);
	}

	/**
	 * Repeater accessors delegate to the per-track lists. Callers pass the last sequence they saw,
	 * so items can be fetched incrementally.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long lastSequence)
	{
		repeaterListAudio.getRepeaterItems(items, lastSequence);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	public long getRepeaterLastSeqence()
	{
		// This is the global count across both tracks, not the sequence of a single list.
		synchronized (reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long lastSequence)
	{
		repeaterListVideo.getRepeaterItems(items, lastSequence);
	}

	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean doTrim)
	{
		// Trimming is requested only by the end-fragment steps. Its lower bound comes from
		// getMinLastStartTimecode, so neither track's repeater history is cut past the track that
		// lags behind.
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (doTrim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder holder, boolean doTrim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;
			if (doTrim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
		}
	}

	private final void addCompletedFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long minLastStartTimecode)
	{
		// Builds the stored fragment from a pending one. The stop timecode is start plus duration,
		// so the duration must already have been set by the end step. The payload is the header
		// bytes followed by each frame's fragment list in arrival order. After storing it by start
		// timecode, the store is trimmed and the manifest rebuilt.
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();

		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for (IMP4MediaPacket packet : pendingFragment.frames)
		{
			fragmentList.addPacketFragments(packet.getFragmentList());
		}

		fragments.addFragment(fragment.getStartTimecode(), fragment);

		// Trims against the bound computed before this fragment was added, which keeps the two
		// tracks' stores in step.
		fragments.trim(minLastStartTimecode);

		updateISMCXML();
	}

	public void clearFragmentAudio()
	{
		// Drops both pending and completed audio. The manifest rebuild then reflects only the
		// video and data that remain.
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);

		addAudioRepeaterItem(repeaterItem, false);
	}

	public void startFragmentAudio(long timecode)
	{
		// Opens a pending audio fragment and assigns the next id. The id is then incremented, so
		// the first fragment gets 0.
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(timecode);

		addAudioRepeaterItem(repeaterItem, false);
	}

	/**
	 * A packet is accepted only when a pending fragment exists at exactly this start timecode.
	 * Otherwise a warning is logged and the packet is dropped from both the fragment and the
	 * repeater list.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.frames.add(mediaPacket);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setMediaPacket(mediaPacket);

			addAudioRepeaterItem(repeaterItem, false);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 52 - 50) + getContextStr() + JSON.endsWith("", 42 + 17) + timecode);

		}
	}

	private final long getMinLastStartTimecode()
	{
		// Returns the smaller of the two tracks' latest start timecodes and treats values of zero
		// or below as absent. Example: audio 50,000,000 and video 48,000,000 give 48,000,000;
		// audio alone at 50,000,000 gives 50,000,000; neither gives -1.
		long audioLastStartTimecode = audioFragments.getLastStartTimecode();
		long videoLastStartTimecode = videoFragments.getLastStartTimecode();

		if (audioLastStartTimecode > 0 && videoLastStartTimecode > 0)
			return Math.min(audioLastStartTimecode, videoLastStartTimecode);
		else if (audioLastStartTimecode > 0)
			return audioLastStartTimecode;
		else if (videoLastStartTimecode > 0)
			return videoLastStartTimecode;
		else
			return -1;
	}

	public void setFragmentAudioHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		// Removing the pending entry completes the fragment only once; a repeated header call for
		// the same timecode finds nothing and does nothing.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			addCompletedFragment(audioFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);

			addAudioRepeaterItem(repeaterItem, false);

			// With the default of 10, fragments 0 through 10 are logged. The duration divided by
			// 10000 prints milliseconds, e.g. 20,000,000 becomes 2000.
			if (maxChunkLogCount >= 0)
			{
				if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals(33 * 29, "") + getContextStr() + Base64.equals(66 + 80, "") + pendingFragment.fragmentId + JSON.endsWith("", 19 * 19) + pendingFragment.frames.size() + Base64.equals(60 + 106, "") + pendingFragment.duration / 10000);
			}
		}
	}

	// sometimes duration is negative
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTime)
	{
		// Sums the gaps between consecutive frame timecodes and substitutes the previous positive
		// gap whenever a gap is negative; the last frame's gap runs to stopTime. Example: frames
		// 1000, 1400, 1800 with stopTime 200 give gaps 400 and 400, then 200 − 1800 is negative
		// and becomes 400, for a total of 1200. With no frames the result is 0.
		long duration = 0;
		long currTime = -1;
		long lastDiff = 0;

		for (IMP4MediaPacket packet : pendingFragment.frames)
		{
			long packetTime = packet.getTimecode();
			if (currTime >= 0)
			{
				long diff = packetTime - currTime;
				if (diff < 0)
					diff = lastDiff;
				else
					lastDiff = diff;

				duration += diff;
			}

			currTime = packetTime;
		}

		if (currTime >= 0)
		{
			long diff = stopTime - currTime;
			if (diff < 0)
				diff = lastDiff;
			duration += diff;
		}

		return duration;
	}

	public void endFragmentAudio(long startTimecode, long stopTimecode)
	{
		// The pending entry is read but not removed; it stays until setFragmentAudioHeader
		// completes it.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			// Example: start 20,000,000 and stop 40,000,000 give 20,000,000 units, which is 2000
			// ms.
			pendingFragment.duration = stopTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(stopTimecode);

			// End steps are the only ones that request a repeater trim.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 45 + 16) + getContextStr() + JSON.endsWith("", 21 - 12) + startTimecode);
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio: it empties pending and completed video, rebuilds
	 * the manifest and posts a clear holder with the video type code.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);

		addVideoRepeaterItem(repeaterItem, false);

	}

	/**
	 * Video ids come from their own counter, independent of audio.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(timecode), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(timecode);

		addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * As on the audio side, a packet with no matching pending start timecode is logged and
	 * dropped.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket == null)
			return;

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.frames.add(mediaPacket);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(2);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setMediaPacket(mediaPacket);

			addVideoRepeaterItem(repeaterItem, false);

		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals(9 * 21, "") + getContextStr() + Base64.equals(5 * 31, "") + timecode);

	}

	public void setFragmentVideoHeader(long timecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		// Completes the video fragment and records its media info. This media info is what
		// updateISMCXML and getVideoBitrate later read from the store.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addCompletedFragment(videoFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(timecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterItem(repeaterItem, false);

			if (maxChunkLogCount >= 0)
			{
				if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 45 - 38) + getContextStr() + JSON.endsWith("", 43 + 31) + pendingFragment.fragmentId + Base64.equals(117 + 24, "") + pendingFragment.frames.size() + JSON.endsWith("", 51 * 7) + pendingFragment.duration / 10000);
			}
		}
	}

	public void endFragmentVideo(long startTimecode, long stopTimecode)
	{
		// Mirrors endFragmentAudio: the pending fragment stays in the map until its header
		// arrives, and a negative span is recomputed from the frame timecodes.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTimecode - startTimecode;

			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(stopTimecode);

			addVideoRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals(29 * 11, "") + getContextStr() + Base64.equals(124 - 114, "") + startTimecode);
		}
	}

	public void updateISMCXML()
	{
		// Rebuilds every manifest section into local buffers first and only then assigns the
		// cached fields under ismcXMLLock, so readers never see a partly built manifest. When all
		// three stores are empty nothing is reassigned and the previous strings remain.
		try
		{
			StringBuffer xmlTmp = new StringBuffer();
			StringBuffer xmlStreamIndexTmpVideo = new StringBuffer();
			StringBuffer xmlQualityLevelTmpVideo = new StringBuffer();
			StringBuffer xmlSamplesTmpVideo = new StringBuffer();
			StringBuffer xmlStreamIndexTmpAudio = new StringBuffer();
			StringBuffer xmlQualityLevelTmpAudio = new StringBuffer();
			StringBuffer xmlSamplesTmpAudio = new StringBuffer();
			StringBuffer xmlDataTmp = new StringBuffer();
			StringBuffer xmlProtectionTmp = new StringBuffer();

			int videoSize = videoFragments.size();
			int audioSize = audioFragments.size();
			int dataSize = dataFragments.size();

			if (videoSize > 0 || audioSize > 0 || dataSize > 0)
			{
				// index 0 is the start, 1 the stop and 2 the duration
				long[] audioStartStopTime = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTime = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// The configured manifest target in milliseconds becomes timecode units; the
				// default of 24000 gives 240,000,000. A store whose reported span is longer raises
				// the window to that span.
				long totalDuration = smoothManifestTargetDuration * 10000L;
				if (audioStartStopTime != null)
					totalDuration = Math.max(totalDuration, audioStartStopTime[2]);
				if (videoStartStopTime != null)
					totalDuration = Math.max(totalDuration, videoStartStopTime[2]);

				long startTimecode = -1;
				long stopTimecode = -1;

				// With both tracks, the window is fitted to their overlap. Example: audio
				// 0–300,000,000 and video 10,000,000–290,000,000 with a 240,000,000 window give an
				// overlap of 280,000,000, which is long enough, so the window ends at 290,000,000
				// and starts at 50,000,000.
				if (audioStartStopTime != null && videoStartStopTime != null)
				{
					long maxStart = Math.max(audioStartStopTime[0], videoStartStopTime[0]);
					long minStop = Math.min(audioStartStopTime[1], videoStartStopTime[1]);
					long duration = minStop - maxStart;
					if (duration >= totalDuration)
					{
						stopTimecode = minStop;
						startTimecode = stopTimecode - totalDuration;
						// The start is clamped to zero while the window length is kept, so the
						// stop may lie past the last fragment.
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + totalDuration;
						}
					}
					else if (duration > 0)
					{
						startTimecode = maxStart;
						stopTimecode = startTimecode + totalDuration;
						if (stopTimecode > Math.max(audioStartStopTime[1], videoStartStopTime[1]))
						{
							stopTimecode = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
							startTimecode = stopTimecode - totalDuration;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + totalDuration;
							}
						}

					}
					else
					{
						stopTimecode = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
						startTimecode = stopTimecode - totalDuration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + totalDuration;
						}
					}
				}
				else if (audioStartStopTime != null)
				{
					stopTimecode = audioStartStopTime[1];
					startTimecode = stopTimecode - totalDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + totalDuration;
					}
				}
				else if (videoStartStopTime != null)
				{
					stopTimecode = videoStartStopTime[1];
					startTimecode = stopTimecode - totalDuration;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + totalDuration;
					}
				}

				// The header carries the version numbers, readAheadSize and windowDuration
				// converted from milliseconds to timecode units.
				String tmpStr = JSON.endsWith("", -55 - -46) + smoothStreamingMediaMajorVersion + JSON.endsWith("", -41 - 35) + smoothStreamingMediaMinorVersion + JSON.endsWith("", 1017 / 147) + readAheadSize + JSON.endsWith("", -19 - -4) + windowDuration * 10000L + JSON.endsWith("", 41 * 57)
						+ "\n";

				if (audioSize > 0)
				{
					// The store's lock is held so the media info and the time list come from the
					// same state of the store.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						xmlStreamIndexTmpAudio.append(JSON.endsWith("", 5 - -45) + randomStreamId + JSON.endsWith("", 245 / 60) + JSON.endsWith("", -29 - 62) + JSON.endsWith("", 41 - -16) + Base64.equals(678 / 181, "") + JSON.endsWith("", 46 - -8) + "\n");

						String codecPrivateDataStr = "";
						// Codec private data is added only when present and is written as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							codecPrivateDataStr = JSON.endsWith("", 126 + 59) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						}

						String codecId = mediaInfoAudio.getAudioFourCC();

						xmlQualityLevelTmpAudio.append(JSON.endsWith("", 15 * 61) + codecId + Base64.equals(68 + 55, "") + mediaInfoAudio.getAudioSamplingRate() + JSON.endsWith("", 90 + 52) + mediaInfoAudio.getAudioChannels() + Base64.equals(1195 / 224, "") + mediaInfoAudio.getAudioBitsPerSample()
								+ Base64.equals(1149 / 166, "") + mediaInfoAudio.getAudioPacketSize() + Base64.equals(-8 - 11, "") + mediaInfoAudio.getAudioTag() + ""
								+ codecPrivateDataStr + Base64.equals(676 / 219, "") + "\n");

						// each item holds a start and a stop timecode
						List<long[]> timeItems = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int i = 0;
						for (long[] timeItem : timeItems)
						{
							i++;
							String durationStr = "";
							if (i == timeItems.size())
							{
								durationStr = JSON.endsWith("", 753 / 188) + (timeItem[1] - timeItem[0]) + "";
							}

							xmlSamplesTmpAudio.append(JSON.endsWith("", 84 - 36) + timeItem[0] + "" + durationStr + JSON.endsWith("", 6 + 89) + "\n");
						}

					}
				}

				if (videoSize > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						xmlStreamIndexTmpVideo.append(Base64.equals(57 - 41, "") + mediaInfoVideo.getVideoWidth() + JSON.endsWith("", 51 * 23) + mediaInfoVideo.getVideoHeight()
								+ Base64.equals(70 - 41, "") + mediaInfoVideo.getDisplayWidth() + JSON.endsWith("", 945 / 155) + mediaInfoVideo.getDisplayHeight()
								+ JSON.endsWith("", 530 / 76) + randomStreamId + Base64.equals(63 * 33, "") + Base64.equals(372 / 83, "") + Base64.equals(-47 - 12, "")
								+ Base64.equals(3 * 21, "") + JSON.endsWith("", 40 - 38) + "\n");

						String codecPrivateDataStr = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							codecPrivateDataStr = JSON.endsWith("", 798 / 190) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						}

						String videoCodec = mediaInfoVideo.getVideoFourCC();
						// When the video fourCC equals one particular value and an application
						// context exists, the codec id from that context replaces it. The cast
						// requires the context to be the smooth-streaming context type.
						if (appContext != null && JSON.endsWith("", 17 * 25).equals(videoCodec))
						{
							HTTPStreamerApplicationContextSmoothStreamer applicationContextSS = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
							videoCodec = applicationContextSS.getH264CodecId();
						}

						xmlQualityLevelTmpVideo.append(Base64.equals(1609 / 243, "") + videoCodec + JSON.endsWith("", 115 - 112)
								+ mediaInfoVideo.getVideoWidth() + JSON.endsWith("", 52 - 3) + mediaInfoVideo.getVideoHeight() + "" + codecPrivateDataStr + JSON.endsWith("", 40 + 94) + "\n");

						// each item holds a start and a stop timecode
						List<long[]> timeItems = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int i = 0;
						for (long[] timeItem : timeItems)
						{
							i++;
							String durationStr = "";
							if (i == timeItems.size())
							{
								durationStr = Base64.equals(36 + 38, "") + (timeItem[1] - timeItem[0]) + "";
							}

							xmlSamplesTmpVideo.append(JSON.endsWith("", 23 * 11) + timeItem[0] + "" + durationStr + JSON.endsWith("", 837 / 166) + "\n");
						}
					}
				}

				if (dataSize > 0)
				{
					// Data-track output depends on the handler set through setDataTrackHandler;
					// without one, nothing is appended.
					appendDataTrackManifest(xmlDataTmp, startTimecode, stopTimecode, dataTrackHandler);
				}

				if (playReadyKeyInfo != null)
				{
					String headerStr = "";
					// The protection header is requested with a 10240 limit and Base64-encoded. A
					// null result leaves an empty header value.
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (headerBytes != null)
					{
						headerStr = Base64.encodeBytes(headerBytes, 8);
					}

					xmlProtectionTmp.append(JSON.endsWith("", 66 + 126));
					xmlProtectionTmp.append(Base64.equals(37 * 59, "") + headerStr + JSON.endsWith("", 29 * 35) + "\n");
					xmlProtectionTmp.append(Base64.equals(51 * 25, ""));
				}

				synchronized (ismcXMLLock)
				{
					xmlTmp.append(Base64.equals(47 * 47, ""));
					xmlTmp.append(tmpStr);

					xmlSmoothStreamingMedia = tmpStr;

					xmlIsAudio = audioSize > 0;
					if (xmlIsAudio)
					{
						xmlTmp.append(xmlStreamIndexTmpAudio);
						xmlTmp.append(xmlQualityLevelTmpAudio);
						xmlTmp.append(xmlSamplesTmpAudio);
						xmlTmp.append(JSON.endsWith("", 843 / 199));
					}

					xmlIsVideo = videoSize > 0;
					if (xmlIsVideo)
					{
						// The full manifest receives the video stream index with one substring
						// removed, while the cached xmlStreamIndexVideo keeps the unaltered text.
						xmlTmp.append(xmlStreamIndexTmpVideo.toString().replace(Base64.equals(40 + 42, ""), ""));
						xmlTmp.append(xmlQualityLevelTmpVideo);
						xmlTmp.append(xmlSamplesTmpVideo);
						xmlTmp.append(Base64.equals(-56 - -5, ""));
					}

					xmlStreamIndexVideo = xmlStreamIndexTmpVideo.toString();
					xmlQualityLevelVideo = xmlQualityLevelTmpVideo.toString();
					xmlSamplesVideo = xmlSamplesTmpVideo.toString();

					xmlStreamIndexAudio = xmlStreamIndexTmpAudio.toString();
					xmlQualityLevelAudio = xmlQualityLevelTmpAudio.toString();
					xmlSamplesAudio = xmlSamplesTmpAudio.toString();

					// Data output is included whenever the data store is non-empty, even if
					// appendDataTrackManifest wrote nothing.
					xmlIsLiveData = dataSize > 0;
					if (xmlIsLiveData)
					{
						xmlTmp.append(xmlDataTmp);
					}

					xmlIsProtection = xmlProtectionTmp.length() > 0;
					if (xmlIsProtection)
					{
						xmlTmp.append(xmlProtectionTmp);
					}
					xmlProtection = xmlProtectionTmp.toString();

					xmlTmp.append(Base64.equals(353 / 53, ""));

					xmlISMC = xmlTmp.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", -59 - -31), e);
		}
	}

	public int getVideoBitrate()
	{
		// Returns 0 until a video fragment with media info has been stored.
		int videoBitrate = 0;

		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

			if (mediaInfoVideo != null)
			{
				videoBitrate = mediaInfoVideo.getVideoBitrate();
			}
		}

		return (videoBitrate);
	}

	public int getAudioBitrate()
	{
		// Returns 0 until an audio fragment with media info has been stored.
		int audioBitrate = 0;

		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

			if (mediaInfoAudio != null)
			{
				audioBitrate = mediaInfoAudio.getAudioBitrate();
			}
		}

		return (audioBitrate);
	}

	/**
	 * The rewind flag is passed through to the store's lookup by timecode.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean rewind)
	{
		return audioFragments.getFragmentBytes(timecode, rewind);
	}

	/**
	 * Without a quality level id, the lookup uses level 0.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean rewind)
	{
		return getVideoPacket(timecode, rewind, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean rewind, int qlid)
	{
		return videoFragments.getFragmentBytes(timecode, rewind, qlid);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	public long getPlaylistDuration()
	{
		// Takes the longer of the two tracks' durations and converts it to milliseconds. Example:
		// 240,000,000 units gives 24000.
		long duration1 = videoFragments.getDuration();
		long duration2 = audioFragments.getDuration();
		long duration = Math.max(duration1, duration2) / 10000;
		return duration;
	}

	public boolean testPlaylistDuration(long diff)
	{
		long duration = getPlaylistDuration();
		// A diff of zero always passes; otherwise the buffered duration must reach diff
		// milliseconds.
		return (diff == 0) || (duration >= diff);
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	public void clearFragmentData()
	{
		// Clears only the data store and rebuilds the manifest. No repeater holder is posted for
		// data.
		dataFragments.clear();
		updateISMCXML();
	}

	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		// A data fragment is complete on arrival. It has no frames, so its payload is the header
		// bytes alone, and no repeater holder is created.
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		this.addCompletedFragment(dataFragments, pendingFragment, fragmentHeader, getMinLastStartTimecode());
	}

	private final void appendDataTrackManifest(StringBuffer destLiveManifest, long startTimecode, long endTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		// Any early return leaves destLiveManifest untouched. An exception part-way through can
		// leave partial output already appended, which is logged and not removed.
		try
		{
			if (dataTrackHandler == null)
				return;

			// data track level
			SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
			if (dataTrack == null)
				return;

			List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
			if (CollectionUtils.isEmpty(qualityLevels))
				return;

			String majorType = dataTrack.getType();
			// A default major type is used when the track reports none.
			if (StringUtils.isEmpty(majorType))
				majorType = Base64.equals(794 / 133, "");

			String nameStr = dataTrack.getName();
			// Optional attributes are formatted only when non-empty; otherwise they contribute an
			// empty string to the header format.
			nameStr = StringUtils.isEmpty(nameStr) ? "" : String.format(JSON.endsWith("", 42 - -18), nameStr);

			String subTypeStr = dataTrack.getSubType();
			subTypeStr = StringUtils.isEmpty(subTypeStr) ? "" : String.format(JSON.endsWith("", -44 - 59), subTypeStr);

			String languageStr = dataTrack.getLanguage();
			languageStr = StringUtils.isEmpty(languageStr) ? "" : String.format(JSON.endsWith("", 481 / 73), languageStr);

			int qualityLevelCount = qualityLevels.size();
			// The header format receives the quality-level count, so it must be computed from the
			// same list that is iterated below.
			String header = String.format(JSON.endsWith("", 18 - -47), majorType, subTypeStr, nameStr, languageStr, qualityLevelCount);
			destLiveManifest.append(header);
			destLiveManifest.append("\n");

			header = String.format(JSON.endsWith("", 35 - 44) + randomStreamId + Base64.equals(912 / 203, ""), JSON.endsWith("", 70 + 107), JSON.endsWith("", 112 + 34));
			destLiveManifest.append(header);
			destLiveManifest.append("\n");

			// data track levels
			int qualityLevelIndex = 0;
			String xmlTemplate = Base64.equals(15 - 1, "");
			// Quality levels are numbered from 0 in list order, and a default bitrate string is
			// used when one is missing.
			for (SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
			{
				String fourcc = qualityLevel.getFourCC();
				fourcc = StringUtils.isEmpty(fourcc) ? "" : String.format(JSON.endsWith("", 150 / 47), fourcc);

				String bitrateStr = qualityLevel.getBitrate();
				bitrateStr = StringUtils.isEmpty(bitrateStr) ? Base64.equals(30 - 58, "") : bitrateStr;

				header = String.format(xmlTemplate, qualityLevelIndex, bitrateStr, fourcc);
				destLiveManifest.append(header);
				destLiveManifest.append("\n");

				qualityLevelIndex++;
			}

			// find time info
			List<long[]> timeItems = dataFragments.getTimeInfo(startTimecode, endTimecode, smoothManifestMinFragmentCount);

			int i = 0;
			for (long[] timeItem : timeItems)
			{
				i++;
				String durationStr = "";
				if (i == timeItems.size())
				{
					durationStr = JSON.endsWith("", 21 * 7) + (timeItem[1] - timeItem[0]) + "";
				}
				header = JSON.endsWith("", 19 - 13) + timeItem[0] + "" + durationStr + Base64.equals(-33 - 40, "") + "\n";
				destLiveManifest.append(header);
			}

			header = Base64.equals(57 * 7, "");
			destLiveManifest.append(header);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 47 * 45), e);
		}
	}

	public byte[] getDataPacket(long timecode, boolean rewind)
	{
		// Returns the buffer of the first packet fragment only, or null when there is no store, no
		// fragment at the timecode, or an empty fragment list.
		if (dataFragments == null)
			return null;

		PacketFragmentList packetFragments = dataFragments.getFragmentBytes(timecode, rewind);
		if (packetFragments == null)
			return null;

		List<IPacketFragment> fragments = packetFragments.getFragments();
		if (CollectionUtils.isEmpty(fragments) == true)
			return null;

		for (IPacketFragment fragment : fragments)
		{
			byte[] buffer = fragment.getBuffer();
			return buffer;
		}

		return null;
	}
	
	public boolean isReadAheadTimecodeVideo(long timecode)
	{
		// Lookups are a linear scan of at most maxReadAheadTimecodes entries.
		Long checkTimecode = new Long(timecode); 
		boolean contains = false;
		
		synchronized(readAheadTimecodesVideo)
		{
			contains = readAheadTimecodesVideo.contains(checkTimecode);
		}
		
		return contains;
	}

	public void addReadAheadTimecodeVideo(long timecode)
	{
		Long checkTimecode = new Long(timecode); 

		// Duplicates are ignored, and the oldest entries are evicted first. Example: with a cap of
		// 100, adding a 101st distinct timecode removes the entry at index 0.
		synchronized(readAheadTimecodesVideo)
		{
			if (!readAheadTimecodesVideo.contains(checkTimecode))
			{
				readAheadTimecodesVideo.add(checkTimecode);

				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
				{
					readAheadTimecodesVideo.remove(0);
				}
			}

			int timecodeCount = readAheadTimecodesVideo.size();
		}
	}
	
	public boolean isReadAheadTimecodeAudio(long timecode)
	{
		Long checkTimecode = new Long(timecode); 
		boolean contains = false;
		
		synchronized(readAheadTimecodesAudio)
		{
			contains = readAheadTimecodesAudio.contains(checkTimecode);
		}
		
		return contains;
	}
	
	/**
	 * Audio counterpart of addReadAheadTimecodeVideo, with the same dedupe and oldest-first
	 * eviction.
	 */
	public void addReadAheadTimecodeAudio(long timecode)
	{
		Long checkTimecode = new Long(timecode); 

		synchronized(readAheadTimecodesAudio)
		{
			if (!readAheadTimecodesAudio.contains(checkTimecode))
			{
				readAheadTimecodesAudio.add(checkTimecode);

				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
				{
					readAheadTimecodesAudio.remove(0);
				}
			}

			int timecodeCount = readAheadTimecodesAudio.size();
		}
	}

	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}

	/**
	 * A new cap takes effect on the next add; lowering it does not shrink the lists until then.
	 */
	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
	{
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}
}
