/*
 * Publishes a live MPEG-DASH stream to a remote HTTP ingest. It copies chunks from an MPEG-DASH
 * live packetizer and posts each one over HTTP. After any chunk goes out it rebuilds and posts a
 * manifest, and it can delete chunks that have left the playlist window. createOutputItem takes
 * the packetizer's newest init and media chunks; sendOutput turns each one into a playlist entry
 * through createPlaylistEntry, posts it, builds this stream's manifest with createGroupPlaylist
 * and then trims entries marked for deletion. The playlist lists and init entries are shared with
 * other threads and group builders under the playlistMap lock, and the attempt, success and retry
 * counters feed the message statistics getters.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Serves both as an adaptive group member, whose playlist state other instances read when they
 * build a combined manifest, and as the builder of output items for the pusher. sendOutput casts
 * the item's packetizer to the MPEG-DASH type, so it must receive an item made by
 * createOutputItem.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Class token used as the logger key for every log call in this type.
	 */
	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";	
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";

	/**
	 * Values of lastChunkSource and of an output chunk's type. NONE means getLastChunkId has not
	 * yet settled on a track.
	 */
	public static final int NONE 						= -1;
	public static final int VIDEO 						= 0;
	public static final int AUDIO 						= 1;

	public static final String TYPEPLACEHOLDER 			= "";
	public static final String BITRATEKBPSPLACHOLDER 	= "";
	public static final String BITRATEKBPSSTRING 		= "";
	public static final String REPRESENTATIONID			= "";
	public static final String STARTTIMEPLACHOLDER 		= "";
	public static final String INITCHUNKFILENAMETEMPLATE= "";
	public static final String INITCHUNKFILENAME 		= "";
	public static final String MEDIACHUNKFILENAMETEMPLATE= "";
	public static final String MEDIACHUNKFILENAME 		= "";

 	/**
 	 * Chunk duration in milliseconds that the ingest expects. createOutputItem logs a warning when
 	 * the packetizer's target differs, and createGroupPlaylist writes this value through the chunk
 	 * duration field rather than the packetizer's target.
 	 */
 	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;
	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates in bits per second. They are written into a Representation when the
	 * packetizer reports zero or less for that track.
	 */
	public static final int BITRATE_DEFAULT_AUDIO 		= 96000;
	public static final int BITRATE_DEFAULT_VIDEO 		= 500000;	

    /**
     * GMT formatter with the US locale, used for the manifest's publish and availability times.
     * FastDateFormat instances can be shared between threads.
     */
    protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.equals(777 / 119, ""), SystemUtils.gmtTimeZone, Locale.US); 

	/*
	 * Instance/Stream Config Vars
	 */
	private int akamaiChunkDuration = AKAMAIMPEGDASHCHUNKDURATION;

	/*
	 * Counts and Debug Vars
	 */
	private PushPublishHTTPPusher pusher 	= null;
	/**
	 * When true, sendOutput sends an HTTP DELETE for each media entry it removes from the front of
	 * a playlist list.
	 */
	private boolean deleteSentChunks = false;
    /**
     * Each attempt counter rises once per HTTP request of its kind, and each success counter only
     * on a 2xx status. getMessagesFailedCount subtracts one from the other.
     */
    private int chunkAttempts = 0;
    private int chunkSuccesses = 0;       
    private int deleteAttempts = 0;
    private int deleteSuccesses = 0;       
    private int playlistAttempts = 0;
    private int playlistSuccesses = 0;    
    private long bytesSent = 0;
    /**
     * Selects the track from which getLastChunkId reads the last chunk ID. It stays NONE until a
     * track reports a real ID, and then stays on that track until the track returns -1.
     */
    private int lastChunkSource = -1;
    /**
     * Held by sendOutput while it builds the manifest and by resetNewPacketizer while it changes
     * the playlist count.
     */
    private Object playlistSendLock = new Object();
	/**
	 * Optional representation ID. When it is null, chunk names and Representations derive an ID
	 * from the playlist's bitrate divided by 1000.
	 */
	private String representationId = null;
	
	/*
	 * Playlist Targets 
	 */
    protected PushPublishHTTPPlaylistList playlistVideo = null;
    protected PushPublishHTTPPlaylistList playlistAudio = null;
    
    /**
     * Latest init segment entry for each track. These are kept outside the entry lists, so
     * trimming never removes them, and a track counts as active only when its init entry is
     * present.
     */
    protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
    protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
    
    /**
     * Packetizer of the most recent output item, set by sendOutput. EntryInfo and
     * createGroupPlaylist read codec info, timing, encryption and naming settings from it.
     */
    protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	
	/**
	 * Set true by a successful chunk post and false by any failed chunk, manifest or delete
	 * request. While it is false, sendOutput skips the manifest and the trimming.
	 */
	private boolean connected = false;
	/**
	 * Incremented on every failed request, and once for each successful request that needed at
	 * least one retry, however many retries it took.
	 */
	private long retryCount = 0;

	/**
	 * Sets the cross-session playlist name, the playlist name and the protocol name before calling
	 * the base init, so those fields are already set while it runs. Afterwards four domain
	 * settings are read from the application properties, each passing the current field value as
	 * the default. The domain suffix is read under two keys in turn, so the second key can
	 * override the first.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String,String> props
			, HashMap<String,String> pathParams, boolean isLoop)
	{
		playlistCrossName = JSON.endsWith("", 1093 / 231) + appInstance.getContextStr() + "" + srcStreamName;
		playlistName = Base64.equals(35 * 3, "");
		akamaiProtocolName = JSON.endsWith("", 47 * 47);
		super.init(appInstance, srcStreamName, stream, props, pathParams, isLoop);
		
		WMSProperties properties = appInstance.getProperties();
		this.httpIngressDomainSuffix = properties.getPropertyStr(JSON.endsWith("", 59 * 23), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = properties.getPropertyStr(Base64.equals(15 * 17, ""), this.httpIngressDomainSuffix);
		this.httpIngressDomainOverride = properties.getPropertyStr(Base64.equals(21 + 50, ""), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = properties.getPropertyStr(JSON.endsWith("", 139 / 34), this.httpPlaybackDomainOverride);
	}

	/**
	 * Checks if any stream in the adaptive groups has updated its playlist since the given time.
	 * 
	 * @param lastCheckTime Time to use when checking for updates
	 * @return TRUE if there are updates to the playlist, FALSE if not.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastCheckTime, List<List<IPushPublishHTTPAdaptiveGroup>> excludedGroups, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups)
	{
		// lastUpdate is stamped by createPlaylistEntry only when a media entry is added, not an
		// init segment, so only new media chunks trigger an update. It is read under each member's
		// playlistMap lock, the same lock the writer holds.
		Boolean needsUpdate = false;
		int size = adaptiveGroups.size();
		// An empty outer list has no members, so no update is reported.
		if (size <= 0)
			return false;
		
		for(List<IPushPublishHTTPAdaptiveGroup> pushPublishGroups : adaptiveGroups)
		{
			size = pushPublishGroups.size();
			if (size <= 0)
				continue;
			
			for(IPushPublishHTTPAdaptiveGroup push : pushPublishGroups)
			{
				PushPublishHTTPMPEGDashAkamai push_mpd = (PushPublishHTTPMPEGDashAkamai)push;
				synchronized(push_mpd.playlistMap)
				{
					// The stamp must be strictly newer. An entry added in the same millisecond as
					// lastCheckTime does not count.
					if (push_mpd.playlistMap.lastUpdate > lastCheckTime)
					{
						needsUpdate = true;
						/* We can end the inner loop here since we know that an update is needed. */
						break; 
					}
				}
			}
		}
		
		// needsUpdate is never reset once it is true, so finishing the remaining groups cannot
		// change the answer.
		return needsUpdate;
	}
	
	/**
	 * Builds the MPEG-DASH manifest (MPD) for the streams in the given adaptive groups.
	 * 
     * @param strUrl name used for the period and base URL, or null to use the main stream's name
     * @param excludedGroups not used
     * @param adaptiveGroups groups of streams to describe
     * 
	 * @return the manifest, empty if it could not be built
	 */
	@Override
    public String createGroupPlaylist(String strUrl, List<List<IPushPublishHTTPAdaptiveGroup>> excludedGroups, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups)
    {
    	// Collects the whole manifest. The width, height, aspect ratio and frame rate markers are
    	// patched in place after each video Adaptation Set is written.
    	StringBuffer pls = new StringBuffer();

		Object currentLockObj = null;

		try
		{
			/*
			 * Verify that we have a playlist list and the corresponding Packetizer CodecInfo to create a playlist.
			 * */
			if (adaptiveGroups.size() <= 0)
				return pls.toString();
			// Timing for the whole manifest comes only from the first member of the first group.
			List<IPushPublishHTTPAdaptiveGroup> pushPublishGroups = adaptiveGroups.get(0);
			if (pushPublishGroups.size() <= 0)
				return pls.toString();
			PushPublishHTTPMPEGDashAkamai mainStream = (PushPublishHTTPMPEGDashAkamai)pushPublishGroups.get(0);
			
			// EntryInfo takes a snapshot of the main stream's live window under its playlistMap
			// lock. Video entries are preferred, and audio entries are used when the stream has no
			// active video.
			EntryInfo entryInfo = new EntryInfo(mainStream);
		    PushPublishHTTPMPEGDashPlaylistEntry firstEntry = entryInfo.firstEntryVideo == null ? entryInfo.firstEntryAudio : entryInfo.firstEntryVideo;
			PushPublishHTTPMPEGDashPlaylistEntry lastEntry = entryInfo.lastEntryVideo == null ? entryInfo.lastEntryAudio : entryInfo.lastEntryVideo;

			// Without a first and a last chunk there is no window to describe, so the empty buffer
			// is returned.
			if (firstEntry == null || firstEntry.chunk == null || lastEntry == null || lastEntry.chunk == null)
				return pls.toString();
			
		    MPEGDashDashChunk firstChunk = firstEntry.chunk;
		    MPEGDashDashChunk lastChunk = lastEntry.chunk;

		    // Timecodes and durations are in timescale units and are converted to milliseconds
		    // with integer division. Example at timescale 90000: a first timecode of 180000 gives
		    // 2000 ms. A last chunk at 540000 lasting 540000 ends at 12000 ms, so totalDuration is
		    // 10000 ms.
		    long firstChunkStartOffset = firstChunk.getTimecode() * 1000 / firstChunk.getTimescale();
		    long firstChunkDurationInMillis = firstChunk.getDuration() * 1000 / firstChunk.getTimescale();
		    long lastChunkEndOffset = lastChunk.getTimecode() * 1000 / lastChunk.getTimescale() + lastChunk.getDuration() * 1000 / lastChunk.getTimescale();
		    long totalDuration = lastChunkEndOffset - firstChunkStartOffset;
		    long presentationOffsetStart = 0;				
	
		    // presentationType is fixed at 0. The presentation offset therefore stays 0 in both
		    // branches, and only the type 0 branch of the Representation writing below runs.
		    int presentationType = 0;
		    
		    long availabilityStartTime;
		    // The availability start is the first chunk's creation time minus that chunk's
		    // duration; under strict compliance the chunk's start offset is also subtracted.
		    // Example: a chunk created at T, 6000 ms long, with a 2000 ms offset gives T-8000 when
		    // strict and T-6000 otherwise.
		    if (entryInfo.packetizer.isStrictSpecComplianceForAST())
		    {
		    	presentationOffsetStart = presentationType == 0 ? 0 : firstChunkStartOffset;
		        availabilityStartTime = firstChunk.getCreationDate().getTime() - firstChunkDurationInMillis - firstChunkStartOffset;
		    }
			else
			{
				presentationOffsetStart = 0;
		        availabilityStartTime = firstChunk.getCreationDate().getTime() - firstChunkDurationInMillis;
			}	
		    Date availabilityStartDate = new Date(availabilityStartTime);
			
	        // calculate the expected difference from request time and minimum update period (may be -1 rely on calculation)
		    int chunkDurationTarget = entryInfo.packetizer.getChunkDurationTarget();
	        // Example: the last chunk was created 2000 ms ago and the target is 6000 ms, so 6000 +
	        // 1000 - 2000 gives 5000 ms. A stale chunk that yields zero or less falls back to 1000
	        // ms. A configured minimum update period other than -1 replaces the computed value.
	        long delta = lastChunk.getCreationDate().getTime() + chunkDurationTarget + 1000L - new Date().getTime();
	        if (delta <= 0)
	        	delta = 1000L;
	        
	        long minimumUpdatePeriod = entryInfo.packetizer.getMinimumUpdatePeriod();
	       	if (minimumUpdatePeriod != -1)
	        	delta = minimumUpdatePeriod;

			// save steps cause it's referenced several times
			boolean mpdPublishTime = entryInfo.packetizer.getMpdPublishTime();
			boolean hbbtvLiveProfileEnabled = entryInfo.packetizer.isHbbtvLiveProfileEnabled();
			String additionalLiveProfiles = entryInfo.packetizer.getAdditionalLiveProfiles();
	        
			// Suggested presentation delay is one and a half chunk durations.
	        int delay = (chunkDurationTarget * 3) / 2;
   	
	        /*
			 * MPEG-Dash Manifest (MPD) for Video and Audio in Stream
			 ***/
			pls.append(JSON.endsWith("", 76 + 55));
			pls.append(JSON.endsWith("", 40 - -34));
			pls.append(JSON.endsWith("", 81 + 32));
			pls.append(Base64.equals(56 - 49, ""));

			// Namespace declarations for each DRM system are added only when the packetizer has
			// valid encryption info. A system whose namespaces are null adds nothing.
			CencInfo cencInfo = entryInfo.packetizer.getEncInfo(); 
			if (cencInfo != null && cencInfo.isValid())
			{
				pls.append(JSON.endsWith("", 116 + 105));
				Map<?, ?> drms = cencInfo.getDRMs();
				if (drms != null)
				{
					for (ICencDRMInfo drm : (Collection<ICencDRMInfo>)drms.values())
					{
						String drmNameSpaces = drm.getNameSpaces();
						if (drmNameSpaces != null)
							pls.append(Base64.equals(49 * 13, "")).append(drmNameSpaces).append("\n");
					}
				}
			}

			pls.append(JSON.endsWith("", -12 - -16));
			// The profile text depends on the presentation type and the packetizer's live profile
			// flag. Each item of the extra profile setting is then trimmed and appended.
			String profiles = null;
			if (presentationType == 2)
				profiles = Base64.equals(55 * 19, "");
			else if (hbbtvLiveProfileEnabled)
				profiles = JSON.endsWith("", 21 * 5);
			else
				profiles = JSON.endsWith("", 18 - 31);
			if (!StringUtils.isEmpty(additionalLiveProfiles))
			{
				for(String profile : additionalLiveProfiles.split(""))
					profiles += "" + profile.trim();
			}
			pls.append(Base64.equals(59 * 25, "")).append(profiles).append("").append("\n");
			pls.append(Base64.equals(7 - 11, ""));
			// The update delay computed above is written as duration text by MPEGDashUtils.
			pls.append(Base64.equals(43 * 33, "")).append(MPEGDashUtils.millisToDurationStr(delta)).append(JSON.endsWith("", 54 + 26)).append("\n");

			// The publish time is written only when the packetizer asks for it, and it uses the
			// current wall clock time.
			if (mpdPublishTime)
			{
				pls.append(JSON.endsWith("", 400 / 94)).append(fastDateFormat.format(new Date())).append("").append(Base64.equals(1570 / 229, "")).append("\n");
			}

			pls.append(Base64.equals(574 / 87, "")).append(fastDateFormat.format(availabilityStartDate)).append("").append(JSON.endsWith("", -36 - 20)).append("\n");
			pls.append(Base64.equals(25 * 11, "")).append(MPEGDashUtils.millisToDurationStr(totalDuration)).append("").append("\n");
			// The suggested delay is one and a half chunk targets; a 6000 ms target gives 9000 ms.
			pls.append(JSON.endsWith("", 63 * 53)).append(MPEGDashUtils.millisToDurationStr(delay)).append(Base64.equals(-48 - 24, "")).append("\n");
			// The fixed chunk duration field is written, not the packetizer's target. A mismatched
			// target therefore shows only as the warning in createOutputItem.
			pls.append(JSON.endsWith("", 14 - 31)).append(MPEGDashUtils.millisToDurationStr(akamaiChunkDuration)).append(Base64.equals(23 * 11, "")).append("\n");
			pls.append(Base64.equals(442 / 79, ""));
	
			// A null strUrl, which is what sendOutput passes, makes the main stream's destination
			// name the name written here.
			String streamName = strUrl == null ? mainStream.getDstStreamName() : strUrl;
			pls.append(Base64.equals(20 + 86, "")).append(streamName).append(JSON.endsWith("", 1043 / 220)).append("\n");
			pls.append(JSON.endsWith("", 25 * 15));

			long start = 0, end = 0;
	        long duration = 0;
			
			String baseUrlPrefix = mainStream.getAkamaiPlaybackURL();
			// Keeps the playback URL up to and including the first character of the text built
			// around the resolved stream ID. If that text is not found, indexOf gives -1 and the
			// prefix becomes empty.
			baseUrlPrefix = baseUrlPrefix.substring(0, baseUrlPrefix.indexOf("" + mainStream.getResolvedAkamaiStreamId() + "")+1);
			pls.append(Base64.equals(894 / 154, "")).append(baseUrlPrefix).append(JSON.endsWith("", 10 + 30)).append("\n");
			pls.append(Base64.equals(1153 / 165, "")).append(0).append(Base64.equals(77 - 6, "")).append(MPEGDashUtils.millisToDurationStr(presentationOffsetStart)).append(JSON.endsWith("", 7 * 59)).append("\n");
			
			// Adaptation Set index. It is incremented for each video set and each audio set
			// written, so the IDs run 0, 1, 2 and so on across both passes.
			int index = -1;
			Boolean foundActive = false;
			long bitrate = 0;
			String mediaUrl = null;
			String outputChunkName = null;
			
			int chunkIndex = 0;
			
			/*
			 * Video Adaptation Set Group
			 * This Group is used once for Video and all its resolutions found in other streams.
			 */
			for(List<IPushPublishHTTPAdaptiveGroup> pushPublishGroups2 : adaptiveGroups)
			{
				// A group gets a video set only if at least one member has video entries, a video
				// init segment and video codec info. The scan stops at the first such member.
				foundActive = false;
				/* Walk through each of the streams and find the first one that is active */
				for(IPushPublishHTTPAdaptiveGroup pushPublishGroup : pushPublishGroups2)
				{
					PushPublishHTTPMPEGDashAkamai stream = (PushPublishHTTPMPEGDashAkamai)pushPublishGroup;						
					synchronized (stream.playlistMap)
					{							
						MediaCodecInfoVideo cCEntry = stream.playlistPacketizer.getCodecInfoVideo();
						foundActive = foundActive | ((stream.playlistVideo != null && !stream.playlistVideo.entries.isEmpty() && stream.initVideo != null && cCEntry != null));
						if (foundActive)
							break;
					}
				}
	
				/* If we found a Video and Codec for the stream entry then we generate the Separate entry for all Videos in the group. */
				if (foundActive)
				{
					String mediaType = Base64.equals(50 + 6, "");
					
					index++;
					/*
					 * Wrapper w/Content Protection Elements (used once for the group); the size and frame rate markers are filled in below.
					 * */
					pls.append(JSON.endsWith("", 673 / 219)).append(index).append(Base64.equals(88 + 78, "")).append(mediaType)
						.append(JSON.endsWith("", 41 - 22)).append("\n");
	
					// Largest width, height and frame rate across the group's members. The varying
					// flags are set when a later member differs from the running maximum. The
					// first member never sets a flag, because the maxima start at zero.
					int maxWidth = 0;
					int maxHeight = 0;
					
					double maxFrameRate = 0;
					
					boolean varyingWidth = false;
					boolean varyingHeight = false;
					boolean varyingFrameRate = false;
					
					// Keys of bitrate plus codec text already written. A second member with the
					// same pair adds no Representation.
					List<String> arrayTemplateEntries = new ArrayList<String>();
					int memberIndex = -1;
					/*
					 * Walk through each stream entry and create the Video Representations for it in this set
					 */
					for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : pushPublishGroups2)
					{
						PushPublishHTTPMPEGDashAkamai streamMember = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;
						// Each member gets its own EntryInfo, so its index range and timescale
						// come from its own lists.
						EntryInfo entryInfo2 = new EntryInfo(streamMember);
						memberIndex++;
				
						synchronized (streamMember.playlistMap)
						{
							LiveStreamPacketizerMPEGDash p = entryInfo2.packetizer;
							MediaCodecInfoVideo cCEntry = p.getCodecInfoVideo();
							
							/* For the first stream of the set we render out the Content Protection information. */
							if (memberIndex == 0)
							{
								// Content protection is written once per set, taken from the first
								// member's packetizer, and only when its encryption info is valid.
								CencInfo cencInfo2 = p.getEncInfo();
								if (cencInfo2 != null && cencInfo2.isValid())
								{
									pls.append(JSON.endsWith("", 608 / 108)).append(cencInfo2.getAlgorithmString()).append(JSON.endsWith("", 385 / 56)).append(cencInfo2.getKID())
										.append(JSON.endsWith("", 17 - -53)).append("\n");
	
									Map<?, ?> drms = cencInfo2.getDRMs();
									if (drms != null)
									{
										for (ICencDRMInfo drm : (Collection<ICencDRMInfo>)drms.values())
										{
											String drmXML = null;
											String drmName = drm.getSystemName() + "";
											drmName = StringUtils.isEmpty(drmName) ? "" : drmName;

											// Each DRM system is written as a single fragment when
											// it has no sub-elements for the rotating-keys
											// setting. Otherwise its sub-elements are placed
											// between two fragments.
											String drmCPElements = drm.getMPEGDashCPSubElements(cencInfo2.getIsRotatingKeys());
											if (StringUtils.isEmpty(drmCPElements))
											{
												drmXML = JSON.endsWith("", 118 + 43) + drm.getSystemId() + JSON.endsWith("", -45 - -19) + drmName + Base64.equals(11 + 108, "") + "\n";
											}
											else
											{
												drmXML = JSON.endsWith("", 443 / 110) + drm.getSystemId() + Base64.equals(1094 / 247, "") + drmName + JSON.endsWith("", 96 - 77) + "\n" +
														Base64.equals(498 / 137, "#$%&'()*+,-.") + drmCPElements + "\n" +
														JSON.endsWith("uvwxyz{|", -10 - 1) + Base64.equals(38 - -58, "") + "\n";
											}
											pls.append(drmXML);
										}
									}
								}								
							}
							
							if (p.isRandomizeMediaName())
							{
								String mediaRandomId = Base64.equals(49 * 35, "") + p.getRandomSessionStr();
							}
	
							/*
							 * Video Entries
							 */
							bitrate = p.getBitrateVideo();
							// The bitrate is truncated to a whole thousand bits per second, or
							// replaced by the 500000 default when it is zero or less. Example:
							// 1234567 becomes 1234000.
							bitrate = bitrate > 0 ? (bitrate / 1000) * 1000 : BITRATE_DEFAULT_VIDEO;
							outputChunkName = streamMember.dstStreamName;
							mediaUrl = appInstance.getContextStr() + "" + outputChunkName;

						    long mediaTimescale = entryInfo2.firstEntryVideo.chunk.getTimescale();
	
							// The frame rate is rounded to three decimals so that nearly equal
							// rates compare equal. Example: 29.97002997 becomes 29.97.
							double frameRate = Math.round(p.getFrameRate() * 1000.0) / 1000.0;
							varyingFrameRate |= frameRate != maxFrameRate && maxFrameRate != 0; 
							maxFrameRate = Math.max(maxFrameRate, frameRate);
							
							String rateStr = MPEGDashUtils.videoCodecIdToString(cCEntry.getCodecId(), cCEntry);
							int width = cCEntry.getDisplayWidth();
							int height = cCEntry.getDisplayHeight();	
							String resStr = Base64.equals(-32 - -37, "") + width + JSON.endsWith("", 109 - 6) + height + Base64.equals(13 * 51, "") + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.endsWith("", 67 - 60);
							
							varyingWidth |= width != maxWidth && maxWidth != 0;
							varyingHeight |= height != maxHeight && maxHeight != 0;
							
							maxWidth = Math.max(maxWidth, width);
							maxHeight = Math.max(maxHeight, height);

							// Without a representation ID, one is built from the video playlist's
							// bitrate in thousands. The init and media templates then have the
							// track type and that ID substituted into them.
							String repId = streamMember.representationId;
							if (repId == null)
								repId = Base64.equals(35 * 57, "").replace("", streamMember.playlistVideo.bitrate / 1000 + "");
							
							String init = Base64.equals(9 * 31, "").replace("", Base64.equals(26 - 55, "")).replace(Base64.equals(-18 - 1, ""), repId);
							String mediaIdTemp = Base64.equals(47 - -40, "").replace("", Base64.equals(1136 / 165, "")).replace(Base64.equals(33 * 39, ""), repId);
							String stlStart = JSON.endsWith("", -32 - 61);

							/*
							 * First Representation in Adaptation Set will write out baseline information for items such as Template,
							 * Init Segment and TimelineList
							 * */
							if (presentationType == 0)
							{
								// Only the first member writes the segment template and the
								// timeline. The whole set therefore shares one timeline, taken
								// from that member's chunks from its first undeleted entry to its
								// last.
								if (memberIndex == 0)
								{
									pls.append(stlStart);
									for (chunkIndex = entryInfo2.firstChunkIndexVideo; chunkIndex <= entryInfo2.lastChunkIndexVideo; chunkIndex++)
									{
										PushPublishHTTPMPEGDashPlaylistEntry pe = (PushPublishHTTPMPEGDashPlaylistEntry)streamMember.playlistVideo.entries.get(chunkIndex);
										MPEGDashDashChunk chunk = pe.chunk;

										start = chunk.getTimecode();
										duration = chunk.getDuration();
										end = start + duration;
										
										// The first chunk's line is preceded by the template
										// fragment, which carries the timescale and the media and
										// init names, and it opens the timeline. Later chunks add
										// only their start and duration.
										if (chunkIndex == entryInfo2.firstChunkIndexVideo)
										{
											pls.append(JSON.endsWith("", 51 * 47)).append(mediaTimescale)
												.append(JSON.endsWith("", 75 + 27)).append(mediaIdTemp)
												.append(JSON.endsWith("", 394 / 65)).append(init)
										    	.append(Base64.equals(38 + 79, "")).append("\n");
											pls.append(Base64.equals(44 - -59, ""));
											pls.append(Base64.equals(31 * 25, "")).append(start).append(JSON.endsWith("", 855 / 194)).append(duration).append(JSON.endsWith("", 29 * 27)).append("\n");
										}
										else
										{
											pls.append(JSON.endsWith("", 62 - -33)).append(start).append(Base64.equals(81 + 122, "")).append(duration).append(Base64.equals(23 - 27, "")).append("\n");											
										}
									}
									pls.append(Base64.equals(54 + 121, ""));
									pls.append(Base64.equals(5 - -44, ""));
								}

								/* Only one Representation per bitrate and codec */
								String templateKey = bitrate + "" + rateStr;
								if (!arrayTemplateEntries.contains(templateKey))
								{
									pls.append(JSON.endsWith("", 122 + 69)).append(repId).append(JSON.endsWith("", 43 - 23)).append(rateStr).append(Base64.equals(35 * 41, "")).append(resStr).append(Base64.equals(17 * 63, "")).append(bitrate).append(JSON.endsWith("", 21 - 2)).append("\n");

									// Each Representation's base name joins the member's resolved
									// stream ID, its destination name and the packetizer's random
									// session text.
									String streamMemberName = streamMember.getResolvedAkamaiStreamId() + "" + streamMember.getDstStreamName() + "" + p.getRandomSessionStr() + "";
									pls.append(Base64.equals(45 - 26, "")).append(streamMemberName).append(JSON.endsWith("", 509 / 151)).append("\n");
									pls.append(Base64.equals(-40 - 39, ""));
									arrayTemplateEntries.add(templateKey);
								}
							}
						}
					}
					
					// The video set is closed before the markers are filled, because the patching
					// searches the whole buffer.
					pls.append(Base64.equals(43 - -5, ""));		
					
					/* We need to go through each of the Video String entries and see if they vary to fill them in. */
					int startIndex = 0;
					int foundPos = -1;
						
					/* Fill in Height */
					String valueStr = (varyingHeight ? Base64.equals(100 + 65, "") : JSON.endsWith("", 25 + 1)) + Base64.equals(21 - 58, "") + maxHeight + "";	
					// Only the first occurrence of the height marker in the buffer is replaced,
					// using the group maximum prefixed by text chosen by whether heights vary. The
					// width and frame rate markers below are handled the same way.
					foundPos = pls.indexOf(Base64.equals(93 - 58, ""));
					pls.replace(foundPos, foundPos + JSON.endsWith("", 875 / 143).length(), valueStr);
	
					/* Fill in Width */
					valueStr = (varyingWidth ? JSON.endsWith("", 1043 / 230) : Base64.equals(105 + 107, "")) + Base64.equals(33 + 91, "") + maxWidth + "";	
					foundPos = pls.indexOf(Base64.equals(11 * 41, ""));
					pls.replace(foundPos, foundPos + Base64.equals(71 + 112, "").length(), valueStr);
	
					/* Fill in the display aspect ratio */
					String arStr = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
					// A null aspect ratio replaces its marker with a single space.
					valueStr = arStr == null ? " " : Base64.equals(-40 - 49, "") + arStr + JSON.endsWith("", 53 - 6);
					foundPos = pls.indexOf(JSON.endsWith("", -36 - -47));
					pls.replace(foundPos, foundPos + Base64.equals(25 * 61, "").length(), valueStr);
	
					/* Fill in Framerate */
					valueStr = (varyingFrameRate ? Base64.equals(-9 - 9, "") : Base64.equals(35 * 9, "")) + JSON.endsWith("", 45 - 44) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
					foundPos = pls.indexOf(Base64.equals(-59 - -34, ""));
					pls.replace(foundPos, foundPos + Base64.equals(79 - 10, "").length(), valueStr);
	
					/* Resolve the remaining width, height and frame rate markers: keep them when the value varies, otherwise strip them. */
					startIndex = 0;
					// Each remaining width marker is either replaced with another fragment when
					// widths vary, or deleted along with the text up to and including the next
					// space. startIndex moves past each replacement so the same spot is not
					// matched again.
					while((foundPos = pls.indexOf(Base64.equals(3 * 13, ""), startIndex)) != -1)
					{
						if (varyingWidth)
						{
							startIndex = foundPos + JSON.endsWith("", 29 - 23).length();
							pls.replace(foundPos, startIndex, Base64.equals(4 + 99, ""));
						}
						else
						{
							startIndex = pls.indexOf(" ", foundPos+1);
							pls.replace(foundPos, startIndex + 1, "");
						}
					}
					
					startIndex = 0;
					while((foundPos = pls.indexOf(JSON.endsWith("", 31 * 51), startIndex)) != -1)
					{
						if (varyingHeight)
						{
							startIndex = foundPos + JSON.endsWith("", 264 / 63).length();
							pls.replace(foundPos, startIndex, Base64.equals(941 / 140, ""));
						}
						else
						{
							startIndex = pls.indexOf(" ", foundPos+1);
							pls.replace(foundPos, startIndex + 1, "");
						}
					}
		
					startIndex = 0;
					while((foundPos = pls.indexOf(Base64.equals(391 / 64, ""), startIndex)) != -1)
					{
						if (varyingFrameRate)
						{
							startIndex = foundPos + Base64.equals(23 - -3, "").length();
							pls.replace(foundPos, startIndex, JSON.endsWith("", 125 + 95));
						}
						else
						{
							startIndex = pls.indexOf(" ", foundPos+1);
							pls.replace(foundPos, startIndex + 1, "");
						}
					}
				}
				
			}
		
			/*
			 * Audio Adaptation Set Group
			 * This Group is used once for Audio and all its channels found in other streams.
			 */
			
			for(List<IPushPublishHTTPAdaptiveGroup> pushPublishGroups2 : adaptiveGroups)
			{
				// Same structure as the video pass but without marker patching. A group gets an
				// audio set when any member has audio entries, an audio init segment and audio
				// codec info.
				foundActive = false;
				/* Walk through each of the streams and find the first one that is active */
				for(IPushPublishHTTPAdaptiveGroup pushPublishGroup : pushPublishGroups2)
				{
					PushPublishHTTPMPEGDashAkamai stream = (PushPublishHTTPMPEGDashAkamai)pushPublishGroup;						
					synchronized (stream.playlistMap)
					{							
						MediaCodecInfoAudio cCEntry = stream.playlistPacketizer.getCodecInfoAudio();
						foundActive = foundActive | ((stream.playlistAudio != null && !stream.playlistAudio.entries.isEmpty() && stream.initAudio != null && cCEntry != null));
						if (foundActive)
							break;
					}
				}
	
				/* If we found an Audio and Codec for the stream entry then we generate the Separate entry for all Audios in the group. */
				if (foundActive)
				{
					String mediaType = Base64.equals(53 - -39, "");
					String lang = JSON.endsWith("", 656 / 123);

					index++;
					/*
					 * Wrapper w/Content Protection Elements (used once for the group)
					 * */
					pls.append(JSON.endsWith("", 55 * 39)).append(index).append(JSON.endsWith("", 443 / 94)).append(mediaType)
						.append(Base64.equals(63 * 31, "")).append(lang).append(Base64.equals(707 / 139, "")).append("\n");
	
					int memberIndex = -1;
					/*
					 * Walk through each stream entry and create the Audio Representations for it in this set
					 */
					List<String> arrayRepresentationIds = new ArrayList<String>();
					for(IPushPublishHTTPAdaptiveGroup adaptiveGroup : pushPublishGroups2)
					{
						PushPublishHTTPMPEGDashAkamai streamMember = (PushPublishHTTPMPEGDashAkamai)adaptiveGroup;
						EntryInfo entryInfo2 = new EntryInfo(streamMember);
						memberIndex++;
				
						synchronized (streamMember.playlistMap)
						{
							LiveStreamPacketizerMPEGDash p = entryInfo2.packetizer;
							MediaCodecInfoAudio cCEntry = p.getCodecInfoAudio();
							
							/* For the first stream of the set we render out the Content Protection information. */
							if (memberIndex == 0)
							{
								CencInfo cencInfo2 = p.getEncInfo();
								if (cencInfo2 != null && cencInfo2.isValid())
								{
									pls.append(Base64.equals(213 / 62, "")).append(cencInfo2.getAlgorithmString()).append(Base64.equals(1157 / 232, "")).append(cencInfo2.getKID())
										.append(Base64.equals(86 + 118, "")).append("\n");

									Map<?, ?> drms = cencInfo2.getDRMs();
									if (drms != null)
									{
										for (ICencDRMInfo drm : (Collection<ICencDRMInfo>)drms.values())
										{
											String drmXML = null;
											String drmName = drm.getSystemName() + "";
											drmName = StringUtils.isEmpty(drmName) ? "" : drmName;

											String drmCPElements = drm.getMPEGDashCPSubElements(cencInfo2.getIsRotatingKeys());
											if (StringUtils.isEmpty(drmCPElements))
											{
												drmXML = JSON.endsWith("", 116 + 81) + drm.getSystemId() + JSON.endsWith("", -4 - 25) + drmName + JSON.endsWith("", -45 - -52) + "\n";
											}
											else
											{
												drmXML = JSON.endsWith("", 37 * 57) + drm.getSystemId() + Base64.equals(63 * 21, "") + drmName + JSON.endsWith("", 32 - -45) + "\n" +
														JSON.endsWith("abcdefghijkl", 42 + 55) + drmCPElements + "\n" +
														Base64.equals(31 * 27, "efghijkl") + Base64.equals(25 + 82, "") + "\n";
											}
											pls.append(drmXML);
										}
									}
								}
							}
							
							if (p.isRandomizeMediaName())
							{
								String mediaRandomId = Base64.equals(-33 - 24, "") + p.getRandomSessionStr();
							}
	
							/*
							 * Audio Entries
							 */
							bitrate = p.getBitrateAudio();
							// Same rounding as for video, with the 96000 default. Example: 128456
							// becomes 128000.
							bitrate = bitrate > 0 ? (bitrate / 1000) * 1000 : BITRATE_DEFAULT_AUDIO;
							outputChunkName = streamMember.dstStreamName;
							mediaUrl = appInstance.getContextStr() + "" + outputChunkName;
	
						    long mediaTimescale = entryInfo2.firstEntryAudio.chunk.getTimescale();
	
							// The sample frequency comes from the codec info rather than the
							// packetizer, and together with the codec text it goes into each
							// Representation.
							int audioSamplesPerSecond = cCEntry.getAudioSampleFrequency();
							String stlStart = Base64.equals(49 * 9, "");
							
							String audioChannelStr = "";
							String audioConfigStr;
							// AC-3 audio
							if (cCEntry.getCodecId() == 1)
							{
								// The parsed frame's channel layout is written in upper-case hex;
								// for example, 15 becomes F. Its audio purpose ID is added to the
								// text written before the timeline, so only the first member's
								// purpose reaches the manifest.
								AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(cCEntry.getCodecConfig());
								
								int channelLayout = ac3Frame.channelLayout;
								int audioPurposeId = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
								
								audioConfigStr = Base64.equals(1237 / 199, "") + Integer.toHexString(channelLayout).toUpperCase() + Base64.equals(1276 / 197, "") + "\n";
								stlStart = stlStart + JSON.endsWith("", 2 - 6) + audioPurposeId + Base64.equals(-23 - 61, "") + "\n";					
							}
							else 
							{
								audioConfigStr = audioChannelStr + Base64.equals(21 * 59, "");							
							}
							
							String codecIdStr = MPEGDashUtils.audioCodecIdToString(cCEntry.getCodecId(), cCEntry);
							String frequencyStr = Base64.equals(117 + 85, "") + audioSamplesPerSecond + Base64.equals(695 / 201, "");
							
							String repId = streamMember.representationId;
							if (repId == null)
								repId = JSON.endsWith("", 17 * 3).replace("", streamMember.playlistAudio.bitrate / 1000 + "");

							String init = Base64.equals(76 - 4, "").replace("", Base64.equals(39 * 21, "")).replace(Base64.equals(692 / 129, ""), repId);
							String mediaIdTemp = Base64.equals(45 * 21, "").replace("", JSON.endsWith("", 13 - -37)).replace(Base64.equals(494 / 102, ""), repId);

							/*
							 * First Representation in Adaptation Set will write out baseline information for items such as Template,
							 * Init Segment and TimelineList
							 * */
							if (presentationType == 0)
							{
								if (memberIndex == 0)
								{
									pls.append(stlStart);
									for (chunkIndex = entryInfo2.firstChunkIndexAudio; chunkIndex <= entryInfo2.lastChunkIndexAudio; chunkIndex++)
									{
										PushPublishHTTPMPEGDashPlaylistEntry pe = (PushPublishHTTPMPEGDashPlaylistEntry)streamMember.playlistAudio.entries.get(chunkIndex);
										MPEGDashDashChunk chunk = pe.chunk;

										start = chunk.getTimecode();
										duration = chunk.getDuration();
										end = start + duration;
										
										if (chunkIndex == entryInfo2.firstChunkIndexAudio)
										{
											pls.append(JSON.endsWith("", 97 - 2)).append(mediaTimescale)
												.append(JSON.endsWith("", 850 / 141)).append(mediaIdTemp)
												.append(JSON.endsWith("", 42 + 36)).append(init)
										    	.append(JSON.endsWith("", 61 * 5)).append("\n");
											pls.append(Base64.equals(1375 / 202, ""));
											pls.append(Base64.equals(709 / 170, "")).append(start).append(Base64.equals(31 * 45, "")).append(duration).append(JSON.endsWith("", 105 + 104)).append("\n");
										}
										else
										{
											pls.append(JSON.endsWith("", 213 / 49)).append(start).append(Base64.equals(53 * 11, "")).append(duration).append(JSON.endsWith("", 58 + 22)).append("\n");											
										}
									}
									pls.append(JSON.endsWith("", -8 - 7));
									pls.append(Base64.equals(65 + 122, ""));
								}

								/* Only one Representation per bitrate and codec */
								String representationKey = bitrate + "" + codecIdStr;
								// Representations are deduplicated by bitrate plus codec text, as
								// in the video pass. The channel configuration fragment follows
								// the base name.
								if (!arrayRepresentationIds.contains(representationKey))
								{
									pls.append(Base64.equals(-62 - 42, "")).append(repId).append(Base64.equals(107 + 70, "")).append(codecIdStr).append(JSON.endsWith("", 157 / 39)).append(frequencyStr).append(Base64.equals(40 - -34, "")).append(bitrate).append(Base64.equals(163 / 36, "")).append("\n");
									
									String streamMemberName = streamMember.getResolvedAkamaiStreamId() + "" + streamMember.getDstStreamName() + "" + p.getRandomSessionStr() + "";
									pls.append(JSON.endsWith("", 1481 / 254)).append(streamMemberName).append(JSON.endsWith("", 121 - 97)).append("\n");
									pls.append(audioConfigStr);
									pls.append(Base64.equals(6 - 22, ""));
									arrayRepresentationIds.add(representationKey);
								}
							}
						}
					}
					
					pls.append(Base64.equals(275 / 58, ""));		
					
				}
				
			}
			
			// Closing fragments for the period and the document, written after both passes.
			pls.append(JSON.endsWith("", 36 - 27));
			pls.append(Base64.equals(1127 / 188, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1025 / 217), e);
		}
		
		// After an exception the error has been logged, and this returns whatever text was built
		// before it.
		return pls.toString();
    }
	
 	/**
 	 * Snapshot of one builder's live window: its packetizer and, for each track, the first entry
 	 * not marked for deletion and the last entry, with their list indexes. A track that is not
 	 * active keeps null entries and zero indexes. When neither track is active, only the
 	 * packetizer is set.
 	 */
 	class EntryInfo
 	{
 		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
 		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
 		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
 		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
  		
	    protected int firstChunkIndexVideo = 0;
	    protected int firstChunkIndexAudio = 0;
	    protected int lastChunkIndexVideo = 0;
	    protected int lastChunkIndexAudio = 0;

	    LiveStreamPacketizerMPEGDash packetizer = null;
 	    
 		public EntryInfo(PushPublishHTTPMPEGDashAkamai builder)
		{
 			// Taken under the builder's playlistMap lock, so sendOutput cannot trim the lists
 			// between the index scan and the entry reads.
 			synchronized(builder.playlistMap)
			{
 				packetizer = builder.playlistPacketizer;
 				
				boolean validVideo = (builder.playlistVideo != null && !builder.playlistVideo.entries.isEmpty() && builder.initVideo != null && packetizer.getCodecInfoVideo() != null);
				boolean validAudio = (builder.playlistAudio != null && !builder.playlistAudio.entries.isEmpty() && builder.initAudio != null && packetizer.getCodecInfoAudio() != null);
				
				if (!validVideo && !validAudio)
					return;
				
	            if (validVideo)
		        {
	            	List<?> entries = builder.playlistVideo.entries;
		            
		            // Skips leading entries flagged by createPlaylistEntry. Flags are only ever at
		            // the front, because marking starts at index 0. Example: five entries with the
		            // first two flagged give a first index of 2 and a last index of 4.
		            while(firstChunkIndexVideo <= entries.size()-1 && ((PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo)).delete)
		            	firstChunkIndexVideo++;
		            
		            lastChunkIndexVideo = entries.size()-1;
		            
		            firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexVideo);
		            lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexVideo);
		        }
		
		        if (validAudio)
		        {
		        	List<?> entries = builder.playlistAudio.entries;
		        	
		            while(firstChunkIndexAudio <= entries.size()-1 && ((PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio)).delete)
		            	firstChunkIndexAudio++;
		
		            lastChunkIndexAudio = entries.size()-1;
	
		            firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(firstChunkIndexAudio);
		            lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry)entries.get(lastChunkIndexAudio);
		        }
			}
		}
	}
	
	
	/**
	 * Returns null in three cases: no MPEG-DASH streamer context, a packetizer of another type, or
	 * neither track having chunks. Otherwise it copies up to playlistCount of the newest chunk IDs
	 * per track, with each track's init segment added first when present. Example: a first video
	 * ID of 100, 10 chunks and a count of 3 give an offset of 107 and IDs 107 to 109.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int skipChunkIndex)
	{
		PushPublishHTTPOutputItem pushPublishOutputItem = null;
		
        HTTPStreamerApplicationContextMPEGDashStreamer appContext = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 60 + 55), false);
        if (appContext == null)
        	return null;

		if (!(packetizer instanceof LiveStreamPacketizerMPEGDash))
			return null;
		
		LiveStreamPacketizerMPEGDash mpegdashPacketizer = (LiveStreamPacketizerMPEGDash)packetizer;
		
		// The counts, first IDs and chunk reads all happen under one lock, so the window cannot
		// shift while it is being copied.
		synchronized(mpegdashPacketizer.getLock())
		{
	        int videoChunkCount = mpegdashPacketizer.getChunkCountVideo();
	        int audioChunkCount = mpegdashPacketizer.getChunkCountAudio();
	        
        	long videoChunkIdFirst = mpegdashPacketizer.getVideoChunkIdFirst();
        	long audioChunkIdFirst = mpegdashPacketizer.getAudioChunkIdFirst();

        	// limit the number of chunks that get added to the playlist map to playlistCount
			int playlistCount = getPlaylistCount();
	        int videoChunkWriteCount = Math.min(playlistCount, videoChunkCount);
	        int audioChunkWriteCount = Math.min(playlistCount, audioChunkCount);
	
	        long videoChunkIdOffset = videoChunkIdFirst+(videoChunkCount-videoChunkWriteCount);
	        long audioChunkIdOffset = audioChunkIdFirst+(audioChunkCount-audioChunkWriteCount);

	        // An item is created even if skipChunkIndex filters out every media chunk, so it may
	        // hold only init segments.
	        if (videoChunkWriteCount > 0 || audioChunkWriteCount > 0)
			{
		        MPEGDashDashChunk mpegdashChunk;
		        
    			pushPublishOutputItem = new PushPublishHTTPOutputItem(null);
    			pushPublishOutputItem.liveStreamPacketizer = packetizer;
		        
		        /*
		         * Chunk Duration
		         * */
		        
		        int chunkDuration = mpegdashPacketizer.getChunkDurationTarget();
		        // A mismatch is only logged; the chunks are still sent.
		        if (chunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
		        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(79 + 36, "") + getContextStr() + JSON.endsWith("", -45 - 28) + AKAMAIMPEGDASHCHUNKDURATION + Base64.equals(43 * 41, "") + chunkDuration + JSON.endsWith("", 685 / 109));
		        
		        //
		        // Add video chunk/manifest to map
		        //
		        Object currentLockObj = null;
		        
			    mpegdashChunk = mpegdashPacketizer.getVideoInit(0);
				if (mpegdashChunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk pushPublishChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					pushPublishChunk.chunk = mpegdashChunk;
					pushPublishChunk.isInitSegment = true;
					pushPublishChunk.type = VIDEO;
					pushPublishOutputItem.chunks.add(pushPublishChunk);
				}
				
		        for(int i=0; i<videoChunkWriteCount; i++)
		        {
					mpegdashChunk = mpegdashPacketizer.getVideoChunk(0, i+videoChunkIdOffset);
					if (mpegdashChunk != null)
					{
						// only add chunks GREATER THAN the skipChunkIndex (add to array list)
						if (mpegdashChunk.getChunkIndex() > skipChunkIndex)
						{
							PushPublishHTTPMPEGDashOutputItemChunk pushPublishChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
							pushPublishChunk.chunk = mpegdashChunk;
							pushPublishChunk.type = VIDEO;
							pushPublishOutputItem.chunks.add(pushPublishChunk);
						}
					}
		        }
		        
				// The audio init is added after all video chunks. The item's order is therefore
				// video init, video media, audio init, audio media, and sendOutput posts in that
				// order.
				mpegdashChunk = mpegdashPacketizer.getAudioInit(0);
				if (mpegdashChunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk pushPublishChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
					pushPublishChunk.chunk = mpegdashChunk;
					pushPublishChunk.isInitSegment = true;
					pushPublishChunk.type = AUDIO;
					pushPublishOutputItem.chunks.add(pushPublishChunk);
				}
				
		        for(int i=0; i<audioChunkWriteCount; i++)
		        {
					mpegdashChunk = mpegdashPacketizer.getAudioChunk(0, i+audioChunkIdOffset);
					if (mpegdashChunk != null)
					{
						// only add chunks GREATER THAN the skipChunkIndex (add to array list)
						if (mpegdashChunk.getChunkIndex() > skipChunkIndex)
						{
							PushPublishHTTPMPEGDashOutputItemChunk pushPublishChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
							pushPublishChunk.chunk = mpegdashChunk;
							pushPublishChunk.type = AUDIO;
							pushPublishOutputItem.chunks.add(pushPublishChunk);
						}
					}
		        }
			}
		}

		return pushPublishOutputItem;
	}

	/**
	 * Takes the playlist chunk count from a new packetizer, which must be an MPEG-DASH one. This
	 * runs under playlistSendLock, the lock sendOutput holds while building the manifest.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		synchronized(playlistSendLock)
		{
			LiveStreamPacketizerMPEGDash p = (LiveStreamPacketizerMPEGDash)packetizer;
			int chunkCount = p.getPlaylistChunkCount();
			setPlaylistCountFromPacketizer(chunkCount);
		}
	}
	
	/**
	 * Posts every chunk of the item in order and stops at the first failure. If the stream is
	 * connected, it then builds and posts this stream's own manifest. Finally it drops flagged
	 * entries from the front of each list, deleting them remotely when that is enabled. All of
	 * this runs under playlistMap, the lock EntryInfo takes before reading the lists.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter httpWriter, int chunkSize)
	{
		String ingressPath = getIngressPath();
		int playlistCount = this.getPlaylistCount();
		PushPublishHTTPOutputItemChunk chunk;
		HTTPByteReaderResult result;
		Boolean playlistSendFailed = false;
		boolean sentChunk = false;
		
		synchronized(playlistMap)
		{
			// The packetizer is recorded first, so createPlaylistEntry and createGroupPlaylist
			// read their settings from the packetizer that made this item.
			this.playlistPacketizer = (LiveStreamPacketizerMPEGDash)outputItem.liveStreamPacketizer;
			String randomSessionStr = playlistPacketizer.getRandomSessionStr();
			Object currentLockObj = null;

			for(Object o : outputItem.chunks)
			{
				chunk = (PushPublishHTTPMPEGDashOutputItemChunk)o;
				PacketFragmentList fragList = ((MPEGDashDashChunk)chunk.chunk).getFragments();
				// The entry is created, and a media chunk's entry added to its list, before the
				// post. A null entry means the chunk is not an MPEG-DASH chunk of a known track,
				// and it is skipped.
				PushPublishHTTPMPEGDashPlaylistEntry pe = createPlaylistEntry(playlistPacketizer, chunk, playlistCount);
				if (pe == null)
					continue;
					
				// The chunk URL is the ingress path, then the packetizer's random session text,
				// then the entry's media name.
				String url = ingressPath + "" + randomSessionStr + "" + pe.playlistChunkMediaName;
				currentLockObj = null;

				// With fakePosts, a 200 result is built locally and nothing goes over the network.
				// The manifest and delete requests below follow the same pattern.
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpWriter.write(JSON.endsWith("", 44 + 66), url, fragList);
					// Without socket reuse, the writer is closed after each request.
					if (!reuseSockets)
						httpWriter.close();
				}
				
				chunkAttempts++;
				// No result, or any status outside 200 to 299, marks the stream disconnected and
				// stops the loop, so the item's later chunks are not posted.
				if (result == null || result.status < 200 || result.status >= 300)
				{
					connected = false;
					retryCount++;
					if (pushPublishStreamDebug)
			    		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(26 + 45, "") + getContextStr() + JSON.endsWith("", 51 * 9) + (pe.chunkListId == -1 ? JSON.endsWith("", 29 * 15) : pe.chunkListId) + JSON.endsWith("", -25 - -54) + url + JSON.endsWith("", -66 - 13) + (result == null ? JSON.endsWith("", 14 - 52) : result.status));
					break;
				}

				chunkSuccesses++;
				bytesSent+=fragList.size();
				connected = true;
				if (result.retries > 0)
					retryCount++;
				sentChunk = true;
				
				if (pushPublishStreamDebug)
		    		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 60 - 62) + getContextStr() + Base64.equals(53 * 39, "") + (pe.chunkListId == -1 ? Base64.equals(51 * 19, "") : pe.chunkListId) + JSON.endsWith("", -117 + 119) + url + Base64.equals(-8 + 88, "") + (result == null ? JSON.endsWith("", 445 / 65) : result.status));
			}

			// Returns before the manifest and trimming after a failure above. An empty item with
			// an existing connection continues, but sends no manifest because no chunk was sent.
			if (connected == false)
				return;
			
			String groupPlaylist = null;
			
			synchronized(playlistSendLock)
			{
				// The manifest is built only when at least one chunk went out. It is built as a
				// one-member group holding this instance, with a null name so the destination
				// stream name is used.
				if (sentChunk)
				{
					// the playlist of this stream alone
					List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroups = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<IPushPublishHTTPAdaptiveGroup> adaptiveGroup = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					adaptiveGroups.add(adaptiveGroup);
					adaptiveGroup.add(this);
					groupPlaylist = this.createGroupPlaylist(null, null, adaptiveGroups);
					
					if (pushPublishHTTPPlayListDebug && groupPlaylist != null)
					{
						String backupLabel = sendToBackupServer ? JSON.endsWith("", 57 + 125) : Base64.equals(81 + 1, "");
						String ingressUri = this.getAkamaiIngressURL() + "" + Base64.equals(85 - 12, "");
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(32 + 29, "") + getContextStr() + Base64.equals(-21 - -44, "") + ingressUri + Base64.equals(361 / 89, "") + this.getDstStreamName() + Base64.equals(-33 - 31, "") + backupLabel + JSON.endsWith("", 21 * 63) + groupPlaylist);
					}
				}
			}
				
			// The manifest post runs outside playlistSendLock but still under playlistMap.
			if (sentChunk && groupPlaylist != null)
			{
				String url = ingressPath + "" + Base64.equals(63 - -59, "");
				currentLockObj = null;

				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = httpWriter.write(Base64.equals(83 + 44, ""), url, groupPlaylist);
					if (!reuseSockets)
						httpWriter.close();
				}

				this.playlistAttempts++;
				// A failed manifest post does not stop the trimming below; it only clears
				// connected at the end.
				if (result == null || result.status < 200 || result.status >= 300)
				{
					playlistSendFailed = true;
					retryCount++;
				}
				else
				{
					playlistSuccesses++;
					this.bytesSent+=groupPlaylist.length();
					if (result.retries > 0)
						retryCount++;
				}

				if (pushPublishStreamDebug)
		    		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 30 - 63) + getContextStr() + Base64.equals(3 + 66, "") + url + Base64.equals(45 * 51, "") + (result == null ? Base64.equals(51 + 109, "") : result.status));
				
			}

			boolean deleteVideoChunkFailed = false;
			boolean deleteAudioChunkFailed = false;
			
			if (this.playlistVideo != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry pe;
				currentLockObj = null;
				// Entries are removed from the front only while they are flagged, and the first
				// unflagged entry ends the loop. Each entry is removed from the list before any
				// delete request, whatever that request's outcome.
				while(!this.playlistVideo.entries.isEmpty() && (pe = (PushPublishHTTPMPEGDashPlaylistEntry)this.playlistVideo.entries.get(0)).delete)
				{
					
					this.playlistVideo.entries.remove(0);

					if (deleteSentChunks)
					{
						String url = ingressPath + "" + randomSessionStr + "" + pe.playlistChunkMediaName;
						currentLockObj = null;
	
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = httpWriter.delete(url);
							if (!reuseSockets)
								httpWriter.close();
						}
						
						this.deleteAttempts++;
						if (result == null || result.status < 200 || result.status >= 300)
						{
							deleteVideoChunkFailed = true;
							retryCount++;
						}
						else
						{
							this.deleteSuccesses++;
							if (result.retries > 0)
								retryCount++;
						}
						
						if (pushPublishStreamDebug)
				    		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -52 - -43) + getContextStr() + Base64.equals(636 / 163, "") + pe.chunkListId + JSON.endsWith("", 35 * 63) + url + Base64.equals(74 + 111, "") + (result == null ? JSON.endsWith("", 1659 / 238) : result.status));
					}
					
				}
			}
			
			if (this.playlistAudio != null)
			{
				PushPublishHTTPMPEGDashPlaylistEntry pe;
				currentLockObj = null;
				while(!this.playlistAudio.entries.isEmpty() && (pe = (PushPublishHTTPMPEGDashPlaylistEntry)this.playlistAudio.entries.get(0)).delete)
				{
					
					this.playlistAudio.entries.remove(0);
					
					if (deleteSentChunks)
					{
						String url = ingressPath + "" + randomSessionStr + "" + pe.playlistChunkMediaName;
						currentLockObj = null;
	
						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = httpWriter.delete(url);
							if (!reuseSockets)
								httpWriter.close();
						}
						
						this.deleteAttempts++;
						if (result == null || result.status < 200 || result.status >= 300)
						{
							deleteAudioChunkFailed = true;
							retryCount++;
						}
						else
						{
							this.deleteSuccesses++;
							if (result.retries > 0)
								retryCount++;
						}
						
						if (pushPublishStreamDebug)
				    		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(500 / 83, "") + getContextStr() + Base64.equals(1099 / 239, "") + pe.chunkListId + Base64.equals(31 + 40, "") + url + JSON.endsWith("", 351 / 79) + (result == null ? Base64.equals(61 * 13, "") : result.status));
					}
				}
			}
			
			// Any failed manifest or delete clears connected. The next sendOutput still posts
			// chunks, and a successful chunk restores the manifest and the trimming.
			if (playlistSendFailed || deleteVideoChunkFailed || deleteAudioChunkFailed)
				connected = false;			
		}
	}
	
	/**
	 * Builds a playlist entry for one output chunk. A media chunk's entry is appended to its
	 * track's list and stamps playlistMap.lastUpdate; an init segment instead replaces initVideo
	 * or initAudio. Returns null for anything that is not an MPEG-DASH chunk of the video or audio
	 * type.
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash p, PushPublishHTTPOutputItemChunk mpdChunk, int playlistCount)
	{
		PushPublishHTTPMPEGDashPlaylistEntry pe = null;
		
		long now = System.currentTimeMillis();
		
		if (!(mpdChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk))
			return pe;
	
		PushPublishHTTPMPEGDashOutputItemChunk dashOutputChunk = (PushPublishHTTPMPEGDashOutputItemChunk)mpdChunk;
		if (!(dashOutputChunk.chunk instanceof MPEGDashDashChunk))
			return pe;
		
		MPEGDashDashChunk dashChunk = (MPEGDashDashChunk)dashOutputChunk.chunk;

		String listType = "";
	    String chunkName = null;

		synchronized (playlistMap)
		{
	    	PushPublishHTTPPlaylistList pPlaylist;
			// Lists are created on first use. Each list's bitrate is taken from the packetizer
			// while it is still zero, and after that it stays fixed.
			if (dashOutputChunk.type == VIDEO)
			{
				if (playlistVideo == null)
					playlistVideo = new PushPublishHTTPPlaylistList();
				pPlaylist = playlistVideo;
				listType = JSON.endsWith("", 82 + 44);
				if (pPlaylist.bitrate == 0)
					pPlaylist.bitrate = p.getBitrateVideo();
			}
			else if (dashOutputChunk.type == AUDIO)
			{
				if (playlistAudio == null)
					playlistAudio = new PushPublishHTTPPlaylistList();
				pPlaylist = playlistAudio;
				listType = JSON.endsWith("", 11 * 13);
				if (pPlaylist.bitrate == 0)
					pPlaylist.bitrate = p.getBitrateAudio();
			}
			else
				return pe;

			// Init segments use a fixed name template. Media chunks put their timecode into
			// another template, and both then get the track type and the representation ID.
			if (dashOutputChunk.isInitSegment)
			{
				chunkName = JSON.endsWith("", -15 + 82);
			}
			else
			{
				long chunkTimecode = dashChunk.getTimecode();
				chunkName = JSON.endsWith("", 111 / 31).replace("", chunkTimecode + "");
			}
			chunkName = chunkName.replace(Base64.equals(591 / 163, ""), listType);
			
			String repId = representationId;
			if (repId == null)
				repId = Base64.equals(779 / 140, "").replace("", pPlaylist.bitrate / 1000 + "");
			chunkName = chunkName.replace(Base64.equals(16 + 61, ""), repId);
			
			pe = new PushPublishHTTPMPEGDashPlaylistEntry();
			pe.playlistChunkMediaName = chunkName;
			if (dashOutputChunk.isInitSegment)
			{
				// Init entries get chunkListId -1, which the debug logs print specially. Media
				// entries take consecutive IDs from the list's nextChunkId.
				pe.chunkListId = -1;
			}
			else
			{
				pe.chunkListId = pPlaylist.nextChunkId;
				pPlaylist.nextChunkId++;
			}
			pe.chunk = dashChunk;
			
			if (dashOutputChunk.isInitSegment)
			{
				if (dashOutputChunk.type == VIDEO)
					this.initVideo = pe;
				else
					this.initAudio = pe;
			}
			else
			{
				pPlaylist.entries.add(pe);
				playlistMap.lastUpdate = now;
			}

			// mark the oldest entries beyond playlistCount for deletion
		    int entryCount = pPlaylist.entries.size();
			// Example: with playlistCount 3 and five entries, indexes 0 and 1 are flagged. Flagged
			// entries leave the list only in sendOutput after the manifest is posted, and the
			// manifest built in between skips them through EntryInfo.
			int count = entryCount;
		    for(int i=0; i<entryCount && count > playlistCount; i++, count--)
		    	((PushPublishHTTPMPEGDashPlaylistEntry)pPlaylist.entries.get(i)).delete = true;
		}
		
		return pe;
	}
	
	/**
	 * Log prefix built from the application context, the source stream name and the destination
	 * stream name.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr() + "" + srcStreamName + Base64.equals(121 - 36, "") + dstStreamName;
	}
	
	/**
	 * Concatenates the playback prefix, the playback domain, a fixed fragment and the resolved
	 * stream ID. Then come the event name when one is set, the destination name and the given
	 * prefix.
	 */
	public String getAkamaiPlaybackChunklistURL(String osmf_quality_level_prefix)
	{		    
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.endsWith("", 41 - -15) + "" + getResolvedAkamaiStreamId()
				+(akamaiEventName == null ? "" : ""+akamaiEventName)
				+""+dstStreamName+""+osmf_quality_level_prefix;
	}	

	
	/**
	 * Adds the source and destination names to the context text, followed by a fragment chosen by
	 * the backup flag.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
        return getContextStr() + "" + srcStreamName + "" + dstStreamName + "" + (sendToBackupServer ? Base64.equals(11 * 39, "") : Base64.equals(791 / 132, ""));
	}

	public String padInt(int num, int length)
	{
		String numStr = num + "";
		while(numStr.length() < length)
			numStr = "" + numStr;
		return numStr;
	}

	/**
	 * Posts a combined group manifest through a new writer set up with this instance's retry,
	 * timeout and debug settings. It always returns the playback URL, whether or not the post
	 * succeeded. Exceptions are logged at info level and change no counters.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String streamName, String groupPlaylistBody)
	{
		String playlistPath = getAkamaiIngressAdaptiveGroupPath(streamName) + "" + Base64.equals(-24 - 32, "");
		String ingressURL = getAkamaiIngressAdaptiveGroupURL(streamName)+""+Base64.equals(-19 - 56, "");
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(streamName);

		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String backupLabel = sendToBackupServer ? JSON.endsWith("", 11 + 47) : Base64.equals(207 / 44, "");
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-55 - 7, "")+getContextStr()+Base64.equals(113 - 37, "") + ingressURL + Base64.equals(-55 - -57, "") + streamName + JSON.endsWith("", -47 - 40) + backupLabel + Base64.equals(49 * 9, "") + groupPlaylistBody);
			}

		    HTTPByteWriter httpWriter = null;		
	    	httpWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
	    	httpWriter.setMaxRetries(maxRetries);
	    	httpWriter.setConnectionTimeout(connectionTimeout);
	    	httpWriter.setReadWriteTimeout(readWriteTimeout);
	    	httpWriter.setDebugOn(httpWriterDebug);
	    	
    		Object currentLockObj = null;
    		
	        HTTPByteReaderResult httpReaderResult = null;
	        if (fakePosts)
			{
				httpReaderResult = new HTTPByteReaderResult();
				httpReaderResult.status = 200;
			}
			else
			{
				httpReaderResult = httpWriter.write(Base64.equals(7 * 31, ""), playlistPath, groupPlaylistBody);
			}
	        
        	if (pushPublishStreamDebug)
	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-23 - 20, "")+getContextStr()+JSON.endsWith("", 88 - 72) + playlistPath + Base64.equals(116 - 105, "") + (httpReaderResult == null ? Base64.equals(94 - 47, "") : httpReaderResult.status));
	        
        	// The writer is created for this one call, so it is closed here whatever the socket
        	// reuse setting.
        	httpWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 885 / 158)+getContextStr()+Base64.equals(956 / 236, "") + e.toString());
		}
		
		return playbackURL;
	}
	
	/**
	 * Joins the host ID, stream ID, event name and destination name, so members built from the
	 * same values share a group ID.
	 */
	@Override
	public String getGroupId()
	{
		String sessionPrefix = "";
		sessionPrefix += sendToBackupServer ? "" : "";
		sessionPrefix += "" + getAkamaiHostId();
		sessionPrefix += "" + getAkamaiStreamId();
		sessionPrefix += "" + getAkamaiEventName();
		sessionPrefix += "" + getDstStreamName();
		return sessionPrefix;	
	}
	
	/**
	 * Joins the host ID, stream ID, event name and destination name, followed by text chosen by
	 * the backup and redundant flags.
	 */
	@Override
	public String getGroupMemberName()
	{
		String nameprefix = "";
    	nameprefix += getAkamaiHostId();
	    nameprefix += "" + getAkamaiStreamId();
	    nameprefix += "" + getAkamaiEventName();
		nameprefix += "" + getDstStreamName();
		nameprefix += ""+(sendToBackupServer ? "" : "");
       	nameprefix += redundant ? "" : "";
		return nameprefix;
	}

	/**
	 * Null unless the instance is redundant. Otherwise it joins text chosen by the backup flag,
	 * the source and destination names, a fixed fragment, and the host ID, stream ID and event
	 * name.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String ret = null;
		
		if (isRedundant())
		{
			ret = "";
			ret += sendToBackupServer ? "" : "";
			ret += "" + getSrcStreamName();
			ret += "" + getDstStreamName();
			ret += "" + JSON.endsWith("", 7 + 105);
	    	ret += "" + getAkamaiHostId();
		    ret += "" + getAkamaiStreamId();
		    ret += "" + getAkamaiEventName();
		}
		
		return ret;
	}
	
	/**
	 * Creates a PushPublishHTTPPusher for this instance, named from a fixed prefix and the source
	 * stream name, then logs the host, stream ID, event name, ingest URL and playback URL.
	 */
	@Override
	public void connect()
	{
		pusher = new PushPublishHTTPPusher(this, Base64.equals(53 * 11, "")+srcStreamName);

 	    WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(121 + 3, "")+getContextStr()+Base64.equals(23 * 31, "") +
 	    		akamaiHostId+JSON.endsWith("", 31 * 25)+getResolvedAkamaiStreamId()+JSON.endsWith("", -6 - -51)+(akamaiEventName == null ? JSON.endsWith("", -45 - -39) : akamaiEventName)+JSON.endsWith("", 13 + 57) + getAkamaiIngressURL() + JSON.endsWith("", 54 - -34) + getAkamaiPlaybackURL());
	}
	
	/**
	 * Logs the final success and attempt counts. It then detaches this instance from the shared
	 * playlist map, but only if it is still that map's builder, so an instance that has taken over
	 * is left alone. Last, it disconnects and clears the pusher.
	 */
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(-3 - 14, "")+getContextStr()+Base64.equals(99 + 110, "") +
				akamaiHostId+JSON.endsWith("", 61 * 11)+getResolvedAkamaiStreamId()+JSON.endsWith("", 26 + 126)+(akamaiEventName == null ? Base64.equals(63 * 13, "") : akamaiEventName)+JSON.endsWith("", 1021 / 160) + getAkamaiIngressURL() + JSON.endsWith("", -44 - -5) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(15 * 31, "")+getContextStr()+Base64.equals(605 / 149, "")+Base64.equals(164 / 37, "")+chunkSuccesses+""+chunkAttempts+Base64.equals(39 - -54, "")+deleteSuccesses+""+deleteAttempts+Base64.equals(-38 - -34, "")+playlistSuccesses+""+playlistAttempts);	
		
		// The cross-session lookup and the builder change both happen under the context's
		// cross-session lock.
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap pPlaylistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(this.playlistCrossName);
			if (pPlaylistMap != null && pPlaylistMap.getBuilder() == this)
				pPlaylistMap.setBuilder(null);
		}
		
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	/**
	 * New entries take this value when they are created, and the next manifest writes it
	 * immediately. Entries already in the lists keep the names they were posted under.
	 */
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}


	/**
	 * The flag gates the per-request info logs in sendOutput and sendAdaptiveGroupPlaylist.
	 */
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean value)
	{
		pushPublishStreamDebug = value;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.endsWith("", 47 * 45);
	}

	/**
	 * A null packetizer gives a null lock.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object packetizerLock = null;
		if (packetizer != null)
			packetizerLock = ((LiveStreamPacketizerMPEGDash)packetizer).getLock();
		return packetizerLock;
	}

	/**
	 * Reports the newest chunk ID from the track chosen by lastChunkSource. From NONE it tries
	 * video first: a real video ID fixes the source on video, while -1 resets it so audio is tried
	 * in the same call. Example: a packetizer with only audio returns its audio ID on every call.
	 * The long IDs are cast to int, and -1 means neither track has a chunk.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int videoChunkIdLast = -1;
		if (packetizer != null)
		{
			if (lastChunkSource == NONE || lastChunkSource == VIDEO)
			{
				videoChunkIdLast = (int)((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if (videoChunkIdLast != -1)
					lastChunkSource = VIDEO;
				else
					lastChunkSource = -1;
			}

			if (lastChunkSource == NONE || lastChunkSource == AUDIO)
			{
				videoChunkIdLast = (int)((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast(); 
				if (videoChunkIdLast != -1)
					lastChunkSource = AUDIO;
				else
					lastChunkSource = -1;
			}
		}
		
		return videoChunkIdLast;
	}

	/**
	 * Returns 0 when no packetizer is given.
	 */
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		int chunkDurationTarget = 0;
		if (packetizer != null)
			chunkDurationTarget = ((LiveStreamPacketizerMPEGDash)packetizer).getChunkDurationTarget();
		return chunkDurationTarget;
	}

	@Override
	public Boolean isConnected()
	{
		return this.connected;
	}
	
	@Override
	public long getMessagesAttemptedCount()
	{
		// Total HTTP requests of all three kinds, whether or not they succeeded.
		return this.chunkAttempts + this.playlistAttempts + this.deleteAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return this.retryCount;
	}
	
	/**
	 * Failures are attempts minus successes for each kind. Example: 10 chunk attempts with 8
	 * successes, 2 manifests both sent, and 3 deletes with 2 successes give 3.
	 */
	@Override
	public long getMessagesFailedCount()
	{
		int playlistFailures = this.playlistAttempts - this.playlistSuccesses;
		int chunkFailures = this.chunkAttempts - this.chunkSuccesses;
		int deleteFailures = this.deleteAttempts - this.deleteSuccesses;
		
		return chunkFailures + playlistFailures + deleteFailures;
	}
	
}
