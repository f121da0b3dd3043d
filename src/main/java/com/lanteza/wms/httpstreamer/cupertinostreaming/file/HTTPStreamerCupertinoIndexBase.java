/*
 * Builds text playlists and serves media chunks and caption segments from two ordered index lists,
 * one for full chunks and one for keyframe-only chunks, which callers fill through addIndexItem
 * and addIndexKeyFrameItem. The context-taking init must run first, because it stores the context,
 * session and play window and resolves boolean settings from context, application and timed-text
 * properties. The no-argument init then reads the duration and caption-grouping settings once; the
 * playlist builders call it themselves. getPlaylistStr walks the chosen list twice: first to find
 * the longest rounded item duration for the target header, then to write per-item key tags,
 * duration lines and chunk URIs numbered from zero. getChunk and getSubtitleChunk turn a chunk
 * filename back into a list index, and fillChunk is left to subclasses to load the media.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract: subclasses supply fillChunk and fill the index lists, while playlist, caption and
 * accessor logic is shared here.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	protected IHTTPStreamerApplicationContext			appContext = null;
	protected IApplicationInstance						appInstance = null;

	/**
	 * List order is playback order. A chunk filename's parsed index addresses this list directly,
	 * playlist URIs are numbered by position, and durations are measured between consecutive stop
	 * timecodes.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem>		items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Keyframe-only counterpart of items, used whenever the rendition reports isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem>		itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String									titleStr = "";
	/**
	 * A non-null value turns on isDoEncryption or isDoKeyFrameEncryption. Playlist key tags are
	 * built from each item's own enc info, not from these two fields.
	 */
	protected CupertinoEncInfo							encInfo = null;
	protected CupertinoEncInfo							encKeyFrameInfo = null;
	protected String									streamExt = null;
	protected String									streamName = null;
	protected IMediaStream								stream = null;
	protected IHTTPStreamerSession						httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds. Its whole seconds, by integer division, seed the
	 * playlist target duration; multiplied by numberGroupedCaptionChunks, it seeds the subtitle
	 * target.
	 */
	protected int										chunkDurationTarget = 500;
	protected int										keyFrameOnlyDurationTarget = 2000;
	/**
	 * True until the no-argument init() has read the property overrides; after that it stays
	 * false, so later requests skip the lookups.
	 */
	protected boolean									init = true;
	protected boolean									relativePlaylistItems = true;
	protected boolean									relativePlaylistPlaylists = true;
	/**
	 * Default stream mode for chunk URIs; audio-only renditions may replace it per playlist
	 * according to audioCodec.
	 */
	protected int										streamMode = 1;
	protected int										audioBitrate = -1;
	/**
	 * Defaults to 10, the same id init gives codecInfoAudio; getPlaylistStr maps ids 1, 2 and 10
	 * to stream modes for audio-only renditions.
	 */
	protected int										audioCodec = 10;
	protected int										videoBitrateAverage = -1;
	protected int										videoBitratePeak = -1;
	protected int										keyFrameOnlyBitrate = -1;
	protected double									duration = 0;
	protected WMSProperties								properties = new WMSProperties();
	protected long										playStart = 0;
	protected long										playDuration = -1;
	protected long										playSeek = 0;
	protected boolean									reloadMediaList = false;
	protected MediaCodecInfoVideo						codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio						codecInfoAudio = new MediaCodecInfoAudio();
	protected TimedTextRequest							timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT					captionProviderWebVTT;
	protected ITimedTextProviderCEA608					captionProviderCEA608;
	/**
	 * Number of media chunks one caption segment spans. It must stay positive, because
	 * getSubtitlelistStr divides by it.
	 */
	protected int										numberGroupedCaptionChunks = 25;

	protected boolean									useWebVTTForVODCaptions = false;
	protected boolean									useWebVTTForLiveCaptions = false;

	protected boolean									createKeyFrameOnlyPlaylist = false;
	/**
	 * When true, every caption segment header is formatted with 900000 instead of 0.
	 */
	protected boolean									addTSOffset = false;

	public HTTPStreamerCupertinoIndexBase()
	{
	}

	/**
	 * Stores the request context, then resolves settings. Each lookup passes the current value as
	 * its default, so a later source overrides an earlier one, and an unset key keeps the field
	 * initializer.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String chunkPrefix, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		// Codec ids start at 7 for video and 10 for audio, the latter matching the audioCodec
		// default; getCodecsStr and getResolutionStr read these objects.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties props1 = appContext.getProperties();
    	WMSProperties props2 = appInstance.getProperties();
		WMSProperties captionProperties = appContext.getAppInstance().getTimedTextProperties();

		// The four lookups alternate context and application properties, each defaulting to the
		// running value, so among the sources that define a key, the one read last decides. For
		// example, context true and a later application false ends false.
		this.relativePlaylistItems = props1.getPropertyBoolean(JSON.endsWith("", 62 + 98), this.relativePlaylistItems);
		this.relativePlaylistItems = props2.getPropertyBoolean(Base64.equals(-9 - 46, ""), this.relativePlaylistItems);
		this.relativePlaylistItems = props1.getPropertyBoolean(Base64.equals(4 - 14, ""), this.relativePlaylistItems);
		this.relativePlaylistItems = props2.getPropertyBoolean(Base64.equals(19 + 93, ""), this.relativePlaylistItems);

		this.relativePlaylistPlaylists = props1.getPropertyBoolean(Base64.equals(19 + 51, ""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props2.getPropertyBoolean(JSON.endsWith("", 34 - 20), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props1.getPropertyBoolean(Base64.equals(1183 / 171, ""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = props2.getPropertyBoolean(Base64.equals(1189 / 188, ""), this.relativePlaylistPlaylists);

		// Timed-text properties are read after context properties, so they win when both define
		// the key.
		this.useWebVTTForVODCaptions = props1.getPropertyBoolean(JSON.endsWith("", 67 - 3), this.useWebVTTForVODCaptions);
		this.useWebVTTForVODCaptions = captionProperties.getPropertyBoolean(Base64.equals(-3 - 15, ""), this.useWebVTTForVODCaptions);

		this.useWebVTTForLiveCaptions = props1.getPropertyBoolean(JSON.endsWith("", 7 * 43), this.useWebVTTForLiveCaptions);
		this.useWebVTTForLiveCaptions = captionProperties.getPropertyBoolean(Base64.equals(280 / 49, ""), this.useWebVTTForLiveCaptions);
		
		// This cast requires the context to be the Cupertino streamer context, or it throws
		// ClassCastException; getPlaylistStr and getSubtitlelistStr cast the same way.
		HTTPStreamerApplicationContextCupertinoStreamer appCupertinoCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		this.createKeyFrameOnlyPlaylist = appCupertinoCtx.isCreateKeyFrameOnlyPlaylist();

		// Only context properties are consulted for this flag.
		this.addTSOffset = props1.getPropertyBoolean(Base64.equals(48 - -31, ""), this.addTSOffset);
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Delegates with no player type or user agent. The base three-argument form ignores every
		// argument and returns the single stream name, so any per-bitrate choice must come from an
		// override.
		return getStreamNameByBitrate(bitrate, null, null);
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate, String playerType, String userAgent)
	{
		return streamName;
	}
	
	/**
	 * Returns null when alias resolution yields null. The cast requires appInstance to be an
	 * ApplicationInstance, and the session is passed to the resolver along with the raw name.
	 */
	protected String adjustStreamName(String nameRaw)
	{
		/*
		 * resolve alias and strip the key part from the name
		 */		
		String keyStr = "";
		String baseName = JSON.endsWith("", 53 * 47);
    	String streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(nameRaw, httpStreamerSession);
    	if (streamName != null)
    	{
    		// Element 0 of the decoded pair becomes the working name.
    		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, baseName);
    		streamName =streamInfo[0];
    		String strExt = streamInfo[1];
    		
    		boolean isAlias = false;
    		if (streamName.indexOf(Base64.equals(11 * 33, "")) >= 0)
    		{
    			isAlias = true;
    		}
    			
    		int keyIndex = streamName.indexOf("");
    		if (!isAlias && keyIndex >= 0)
    		{
    			keyStr = streamName.substring(keyIndex + 1);
    			streamName = streamName.substring(0, keyIndex);
    		}
    	}
    	return streamName;
	}
	
	/**
	 * No-op hooks: nothing in this class acquires resources to open or release.
	 */
	@Override
	public void close()
	{
		
	}

	@Override
	public void open()
	{
		
	}
	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Unlike getStreamNames, this skips alias resolution and holds exactly one entry, even when
	 * streamName is null.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		ret.add(streamName);
		return ret;
	}
	
	/**
	 * Empty when alias resolution returns null; otherwise holds the one adjusted name.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		String streamName = adjustStreamName(this.streamName);
		if (streamName != null)
			ret.add(streamName);
		return ret;
	}

	/**
	 * Reports a single combined bitrate, the sum of the average video and audio bitrates set by
	 * callers.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		bitrates.add(Long.valueOf(videoBitrateAverage + audioBitrate));
		return bitrates;
	}

	/**
	 * Chooses items or itemKeyFrames by rendition. A negative parsed index, or one at or past the
	 * list end, returns null; for example, with 10 items, index 10 gives null. Otherwise a new
	 * chunk numbered by that index is handed to fillChunk.
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, CupertinoStreamingRendition rendition, long mediaSessionId, boolean doCache)
	{
		LiveStreamPacketizerCupertinoChunk ret = null; 
		
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;

			if (rendition.isKeyFrameOnly())
			{
				if (chunkIndex < itemKeyFrames.size())
					indexItem = itemKeyFrames.get(chunkIndex);
			}
			else
			{
				if (chunkIndex < items.size())
					indexItem = items.get(chunkIndex);
			}
			
			if (indexItem != null)
			{
				ret = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, ret, rendition, mediaSessionId, doCache);
			}
		}
		
		return ret;
	}

	/**
	 * Subclasses load the media for indexItem into chunk; getChunk calls this only for an item
	 * that exists.
	 */
	@Override
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long mediaSessionId, boolean doCache);

	/**
	 * Reads the chunk duration, keyframe-only duration and caption grouping once per instance.
	 * Property changes made after the first call are not picked up.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
	    	WMSProperties httpStreamProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties captionProperties = appContext.getAppInstance().getTimedTextProperties();
			
	    	// Two key names are each looked up in context properties, then HTTP streamer
	    	// properties, so the last of the four lookups that finds a value sets the chunk
	    	// target.
	    	chunkDurationTarget = props.getPropertyInt(Base64.equals(109 - 51, ""), chunkDurationTarget);
	    	chunkDurationTarget = httpStreamProps.getPropertyInt(Base64.equals(51 + 73, ""), chunkDurationTarget);

	    	chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 25 * 11), chunkDurationTarget);
	    	chunkDurationTarget = httpStreamProps.getPropertyInt(Base64.equals(-20 - -24, ""), chunkDurationTarget);

	    	keyFrameOnlyDurationTarget = props.getPropertyInt(JSON.endsWith("", -61 - -57), keyFrameOnlyDurationTarget);
	    	keyFrameOnlyDurationTarget = httpStreamProps.getPropertyInt(JSON.endsWith("", 925 / 168), keyFrameOnlyDurationTarget);
			
			// Timed-text properties are read last, so they override the other two sources for the
			// grouping count.
			numberGroupedCaptionChunks = props.getPropertyInt(JSON.endsWith("", 3 - 8), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = httpStreamProps.getPropertyInt(JSON.endsWith("", 749 / 131), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = captionProperties.getPropertyInt(JSON.endsWith("", 19 * 17), numberGroupedCaptionChunks);			
			
			init = false;
		}
	}

	/**
	 * Returns null when the item has no enc info, when its method is not reported in playlists, or
	 * when a key-header method lacks a URL. If a PlayReady header also applies, its text replaces
	 * the key-header text instead of being appended to it.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		String ret = null;
	    CupertinoEncInfo encInfo = indexItem.getEncInfo();
	    if (encInfo != null)
	    {
	    	int encMethod = encInfo.getEncMethod();
	    	if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
	    	{
	    		if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
	    		{
		        	String encUrl = encInfo.getEncUrl();
		        	if (encUrl == null)
		        		return ret;
		        	
		        	String params = "";

		        	// The IV is written as a hex string of its bytes, followed by the optional key
		        	// format and key format version attributes.
		        	byte[] iv = encInfo.getEncIVBytes();
		    		if (iv != null)
		    			params += Base64.equals(23 * 11, "") + BufferUtils.encodeHexString(iv);

		    		if (encInfo.getEncKeyFormat() != null)
		    			params += Base64.equals(89 - 29, "") + encInfo.getEncKeyFormat() + "";
		    		if (encInfo.getEncKeyFormatVersion() != null)
		    			params += JSON.endsWith("", 61 * 33) + encInfo.getEncKeyFormatVersion() + "";

		    		String encMethodStr = CupertinoEncInfo.encMethodToString(encInfo.getEncMethod());
		    		// The method name fills the template, the attributes follow, and the tag ends
		    		// with a newline.
		    		ret = JSON.endsWith("", 881 / 199).replace("", encMethodStr) + params + "\n";

		    		String urlParams = "";
		    		if (encUrl.indexOf("") >= 0)
		    			urlParams = "";
		        	// The key URL is put into the template's URL slot.
		        	ret = ret.replace(Base64.equals(38 + 110, ""), encUrl + urlParams + JSON.endsWith("", 242 / 80) + "" + JSON.endsWith("", 10 + 28));

	    		}

	    		if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
	    		{
	    			String playReadyHeader = encInfo.getEncPlayReadyHeader();
	    			if (playReadyHeader != null)
	    			{
			        	String params = "";

			        	// In the PlayReady form, the IV goes on its own line before the header
			        	// line.
			        	byte[] iv = encInfo.getEncIVBytes();
			    		if (iv != null)
			    			params += Base64.equals(10 + 124, "") + BufferUtils.encodeHexString(iv) + "\n";

			    		ret = params;

		    			ret += JSON.endsWith("", 17 + 119).replace("", playReadyHeader);
		        		ret += "\n";
	    			}
	    		}
	     	}
	    }
	    
		return ret;
	}
	
	/**
	 * Builds the media playlist from itemKeyFrames or items according to the rendition; an empty
	 * list still yields the header lines and the end line.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
    	boolean doKeyFrame = rendition.isKeyFrameOnly();		
		// Loads the duration properties on first use, since the target duration below depends on
		// them.
		init();
		StringBuffer ret = new StringBuffer(); 
		
		HTTPStreamerApplicationContextCupertinoStreamer appCupertinoCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		int extXVersion = appCupertinoCtx.getExtXVersion();
		appCupertinoCtx.getCodecStringFormatId();
		boolean floatingPointDurations = appCupertinoCtx.isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = appCupertinoCtx.isPacketizeAllStreamsAsTS();
		int vodPlaylistAllowCaching = appCupertinoCtx.getVODPlaylistAllowCaching();
		String vodPlaylistType = appCupertinoCtx.getVODPlaylistType();
		boolean enableExtXAllowCache = appCupertinoCtx.isEnableExtXAllowCache();
		boolean enableExtXIndependentSegments = appCupertinoCtx.isEnableExtXIndependentSegments();
		
		ret.append(Base64.equals(1251 / 195, ""));
		
		// The version line is written only for a positive configured version.
		if (extXVersion > 0)
		{
			ret.append(Base64.equals(190 / 38, "").replace("", extXVersion + "") + "\n");
		}

		// The 10-second value survives only if parsing fails; otherwise the configured target
		// replaces it.
		long duration = 10;		// default target duration in seconds
		
		String durationStr = "";

		List<IHTTPStreamerCupertinoIndexItem> indexItems = null;
		
		if (doKeyFrame)
		{
			indexItems = itemKeyFrames;
			// Integer division truncates before rounding: the default 2000 ms gives 2, and the
			// default 500 ms chunk target gives 0, which the loop below raises to at least 1 for
			// any non-empty list.
			durationStr  = Math.round(this.keyFrameOnlyDurationTarget/1000) + "";
		}
		else
		{
			indexItems = items;			
			durationStr  = Math.round(this.chunkDurationTarget/1000) + "";
		}
		
		try	{duration = Long.parseLong(durationStr);}
		catch(Exception e) {}

		// Each item is measured from a running start that begins at the first item's start
		// timecode. In integer mode the start advances by the rounded seconds, so errors do not
		// pile up. With start 0 and stops 4300, 8600 and 12000, rounding gives 4, 5 (measured from
		// 4000) and 3 (from 9000), so the target is 5. Ceiling mode advances by exact milliseconds
		// and gives 5, 5 and 4.
		long startTimeCode = 0;
		Iterator<? extends IHTTPStreamerCupertinoIndexItem> it = indexItems.iterator();
		if(indexItems.size() > 0)
			startTimeCode = indexItems.get(0).getStartTimecode();
				
		// find the longest item to use as target duration
		while(it.hasNext()) 
		{
			IHTTPStreamerCupertinoIndexItem indexItem = it.next();
			
			int itemDurationMS = (int)(indexItem.getStopTimecode() - startTimeCode);
			int itemDuration = (int)(floatingPointDurations ? Math.ceil(itemDurationMS/1000.0) : Math.round(itemDurationMS/1000.0));
			// Durations at or below zero are lifted to 1 second, so every item counts toward the
			// target.
			if (itemDuration <= 0)
				itemDuration = 1;
			
			if (itemDuration > duration)
				duration = itemDuration;
				
			if (floatingPointDurations)
				startTimeCode += itemDurationMS;
			else
				startTimeCode += itemDuration * 1000;
		}

		// Numbering starts at 0 and feeds both the sequence header below, which therefore always
		// shows 0, and each chunk URI.
		long sequence = 0;
		
		// The caching line needs both a nonzero setting and the feature enabled. A positive
		// setting selects the first value and a negative setting the second.
		if (vodPlaylistAllowCaching != 0 && enableExtXAllowCache)
		{
			ret.append(Base64.equals(37 * 27, "") + (vodPlaylistAllowCaching > 0 ? Base64.equals(13 * 11, "") : JSON.endsWith("", 93 - 82)) + "\n");
		}

		if (vodPlaylistType != null)
		{
			ret.append(JSON.endsWith("", 25 * 37) + vodPlaylistType + "\n");
		}

		if (enableExtXIndependentSegments)
		{
			ret.append(JSON.endsWith("", 19 + 83));
		}

		ret.append(Base64.equals(49 * 33, "") + duration + "" + "\n");
   	
		ret.append(JSON.endsWith("", 61 + 46) + sequence + "\n");
	    	
		// Keyframe-only playlists get one extra header line, plus an extra line after each
		// duration line.
		if (doKeyFrame)
			ret.append(JSON.endsWith("", 59 * 33));
		
		// A key tag is written only when it differs from the previous one, so a run of items
		// sharing a key yields a single tag.
		String lastKey = "";
    	String chunkExt = Base64.equals(-112 + 120, "");

    	Iterator<? extends IHTTPStreamerCupertinoIndexItem> itKey = indexItems.iterator();
    	startTimeCode = 0;
		if(indexItems.size() > 0)
			startTimeCode = indexItems.get(0).getStartTimecode();
		
    	while(itKey.hasNext()) 
		{
			IHTTPStreamerCupertinoIndexItem indexItem = itKey.next();

			String keyStr = buildKeyTag(indexItem);
			if (keyStr != null)
			{
				if (!keyStr.equals(lastKey))
				{
					ret.append(keyStr);
					lastKey = keyStr;
				}
			}
			
			
			String perItemDurationStr = "";
			// Floating-point mode prints exact seconds, for example 4300 ms as 4.3. Integer mode
			// prints rounded seconds, at least 1, and advances the start by that many whole
			// seconds, matching the first loop.
			if (floatingPointDurations)
			{
				long itemDurationMS = indexItem.getStopTimecode() - startTimeCode; 
				durationStr = (itemDurationMS/1000.0) + "";
				startTimeCode += itemDurationMS;
			}
			else
			{
				int itemDuration = (int)Math.round((indexItem.getStopTimecode() - startTimeCode)/1000.0);
				if (itemDuration <= 0)
					itemDuration = 1;
			
				startTimeCode += itemDuration * 1000;
				durationStr = itemDuration + "";
			}
			
			// relativePlaylistItems selects one of two URI templates.
			String playlistFormat = relativePlaylistItems ? JSON.endsWith("", 450 / 71) : Base64.equals(109 - 63, "");
			
			int streamMode = this.streamMode;
			// For audio-only renditions, codecs 1, 2 and 10 map to modes 4, 2 and 3; any other
			// codec keeps the index's own mode.
			if (rendition.isAudioOnly())
			{
    			switch (audioCodec)
    			{
					case 1:
						streamMode = 4;
						break;
						
					case 2:
						streamMode = 2;
						break;
						
					case 10:
						streamMode = 3;
						break;
    			}
    			// This setting overrides the codec mapping with mode 1.
    			if (packetizeAllStreamsAsTS)
					streamMode = 1;
			}
			
			// Each duration line carries the shared title string after the duration.
			ret.append(Base64.equals(700 / 108, "") + durationStr + "" + titleStr + "\n");
			if (doKeyFrame)
				ret.append(Base64.equals(7 + 72, "") + titleStr + "\n");
				
	    	// The template receives the chunk extension and the sequence number, then its
	    	// extension slot takes the file extension for the chosen stream mode. sequence
	    	// increments after each item, so URIs run 0, 1, 2 and on.
	    	ret.append(playlistFormat.replace(JSON.endsWith("", 21 - -30), "".replace(Base64.equals(11 + 115, ""), chunkExt).replace(Base64.equals(9 * 33, ""), sequence + "")).replace(JSON.endsWith("", 47 + 116), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode))+"\n");
			sequence ++;
		}
    	
		ret.append(Base64.equals(591 / 117, ""));
		
		return ret.toString();
	}
	
	/**
	 * Returns the new item's position, which is also the chunk index getChunk and the playlist
	 * sequence use for it.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		itemKeyFrames.add(item);
		return itemKeyFrames.size() - 1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount()
	{
		return itemKeyFrames.size();
	}

	/**
	 * Returns null for an index at or past the end. A negative index is not caught here and
	 * reaches List.get, which throws IndexOutOfBoundsException.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		IHTTPStreamerCupertinoIndexItem item = null;
		if (index < items.size())
			item = items.get(index);
		return item;
	}

	/**
	 * Same bounds rule as getIndexItem, applied to the keyframe-only list.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
	{
		IHTTPStreamerCupertinoIndexItem item = null;
		if (index < itemKeyFrames.size())
			item = itemKeyFrames.get(index);
		return item;
	}
	
	@Override
	public String getTitleStr()
	{
		return titleStr;
	}
	
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Encryption counts as on exactly when encInfo is set.
	 */
	@Override
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	@Override
	public boolean isDoKeyFrameEncryption()
	{
		return encKeyFrameInfo != null;
	}
	
	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo()
	{
		return encKeyFrameInfo;
	}
	
	@Override
	public String getEncURL()
	{
		// Null when no enc info is set; otherwise the info's own URL.
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	@Override
	public String getEncKeyFrameURL()
	{
		return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
	}
	
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * The base index reports no ID3 bitrate for any rendition.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		return 0;
	}
	
	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrateAverage()
	{
		return videoBitrateAverage;
	}

	@Override
	public void setVideoBitrateAverage(int videoBitrateAverage)
	{
		this.videoBitrateAverage = videoBitrateAverage;
	}

	@Override
	public int getVideoBitratePeak()
	{
		return videoBitratePeak;
	}

	@Override
	public void setVideoBitratePeak(int videoBitratePeak)
	{
		this.videoBitratePeak = videoBitratePeak;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}
	
	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	/**
	 * The base index has no ID3 frames to add at any position, for either the combined or the
	 * audio-only variants.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video codec string before the audio one; returns whichever single string is
	 * available, or null when neither codec yields one.
	 */
	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		String ret = null;

		String strCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(this.codecInfoAudio, codecStringFormatId);
		String strCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.codecInfoVideo, codecStringFormatId);
		
		if (strCodecsVideo != null && strCodecsAudio != null)
			ret = strCodecsVideo + "" + strCodecsAudio; 
		else if (strCodecsVideo != null)
			ret = strCodecsVideo;
		else if (strCodecsAudio != null)
			ret = strCodecsAudio;
		
		return ret;
	}
	
	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(this.codecInfoAudio, codecStringFormatId);
	}
	
	@Override
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.codecInfoVideo, codecStringFormatId);
	}

	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

	/**
	 * Returns null unless both display dimensions are positive; null codec info also gives null.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfo)
	{
		String ret = null;
		
		if (codecInfo != null)
		{
			int width = codecInfo.getDisplayWidth();
			int height = codecInfo.getDisplayHeight();
			
			if (width > 0 && height > 0)
				ret = width + "" + height;
		}
		
		return ret;
	}
	
	@Override
	public double getDuration()
	{
		return duration;
	}
	
	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}
	
	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT provider)
	{
		this.captionProviderWebVTT = provider;
	}
	
	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}
	
	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 provider)
	{
		this.captionProviderCEA608 = provider;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider()
	{
		return captionProviderCEA608;
	}
	
	/**
	 * Set by init from its last argument, or later through the setter.
	 */
	protected String vodTranscodeNGRP = null;

	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Each entry spans numberGroupedCaptionChunks chunks. Its URI carries the index of the group's
	 * first chunk, and getSubtitleChunk treats a parsed index as the first chunk of a group.
	 */
	@Override
	public String getSubtitlelistStr(String folderFileName, HTTPStreamerAdapterCupertinoStreamer.RequestInfo request)
	{
		init();
		//generate segmented WEBVTT
		String durationStr  = Math.round((this.numberGroupedCaptionChunks*this.chunkDurationTarget/1000)) + "";
		HTTPStreamerApplicationContextCupertinoStreamer appCupertinoCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;		
		int extXVersion = appCupertinoCtx.getExtXVersion();
		boolean floatingPointDurations = appCupertinoCtx.isFloatingPointDurations();
		
		// The value 250 survives only if parsing fails.
		long duration = 250;
		
		try	{duration = Long.parseLong(durationStr);}
		catch(Exception e) {}
		
		String chunkListName = appCupertinoCtx.getSubtitleChunkListName() + "" + "" + folderFileName;
		StringBuffer ret = new StringBuffer(); 
		long sequence = 0;
		
		long startTimeCode = 0;			
		
		boolean doKeyFrame = request.rendition.isKeyFrameOnly();
		int count = 0;
		if (doKeyFrame)
			count = itemKeyFrames.size();
		else
			count = items.size();
		
		// With no items, only a warning is logged, and the playlist has headers but no entries.
		int subtitleItems = 0;
		if(count <= 0)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(Base64.equals(618 / 105, "") + streamName + JSON.endsWith("", 47 + 107));			
		}
		else
		{
			startTimeCode = items.get(0).getStartTimecode();
			// Ceiling division: 60 chunks in groups of 25 give 3 entries.
			subtitleItems = (count + numberGroupedCaptionChunks - 1)/numberGroupedCaptionChunks;
		}
		
		int lastItem = 0;
				
		// For 60 chunks, lastItem walks 0, 25 and 50, with closing chunks 24, 49 and 59. Each
		// group's duration runs from the running start to its closing chunk's stop timecode, using
		// the same rounding rules as the media playlist.
		for(int s = 0; s< subtitleItems; s++)				
		{
			int currItem = Math.min(count - 1, lastItem + numberGroupedCaptionChunks - 1);
			long itemDurationMS = items.get(currItem).getStopTimecode() - startTimeCode;
			int itemDuration = (int)Math.round((itemDurationMS)/1000.0);
			
			// The target is the larger of the grouped estimate and the longest rounded group
			// duration.
			duration = Math.max(duration, itemDuration);
			
			String subtitleDurationStr = "";
			if (floatingPointDurations)
			{
				subtitleDurationStr = (itemDurationMS/1000.0) + "";
				startTimeCode += itemDurationMS;
			}
			else
			{
				if (itemDuration <= 0)
					itemDuration = 1;
				startTimeCode += itemDuration * 1000;
				subtitleDurationStr = itemDuration + "";
			}
			
			String languagePart = "";
			String titlePart = "";
			
			// The language and title parts are added only when the request sets them.
			if (request.languageStr != null)
				languagePart = JSON.endsWith("", 103 - 76) + request.languageStr;

			if (request.titleStr != null)
			{
				try
				{
					// The title is Base64-encoded from its bytes in the charset named by the key;
					// any encoding failure drops the title part instead of failing the playlist.
					String encodedTitle = Base64.encodeBytes(request.titleStr.getBytes(Base64.equals(43 + 16, "")), 8).replace("", "").replace("", "");
					titlePart = JSON.endsWith("", 45 * 49) + encodedTitle;
				}
				catch (Exception e)
				{
					titlePart = "";
				}
			}
			
			
			String playlistFormat = relativePlaylistItems ? Base64.equals(3 * 17, "") : JSON.endsWith("", 1286 / 185);

			ret.append(Base64.equals(39 * 57, "") + subtitleDurationStr + "" + titleStr + "\n");
			ret.append(playlistFormat.replace(Base64.equals(23 * 11, ""), "".replace(Base64.equals(331 / 101, ""), chunkListName).replace(JSON.endsWith("", 217 / 50), lastItem + "")).replace(Base64.equals(58 - 40, ""), "").replace(JSON.endsWith("", 27 + 42), languagePart).replace(JSON.endsWith("", 100 - 80), titlePart)+"\n");			
			// Clamped to the last chunk index, so the final group's start never runs past the
			// list.
			lastItem = Math.min(count - 1, lastItem + numberGroupedCaptionChunks);			
		}

		// The headers are assembled after the entries because the target duration is known only
		// once every group has been measured.
		StringBuffer subTitlesStr = new StringBuffer(); 
		subTitlesStr.append(Base64.equals(1206 / 240, ""));
		
		if (extXVersion > 0)
		{
			subTitlesStr.append(Base64.equals(26 - -58, "").replace("", extXVersion + "") + "\n");
		}
		subTitlesStr.append(JSON.endsWith("", 37 - -10) + duration + "" + "\n");
		
		subTitlesStr.append(JSON.endsWith("", 47 * 23));
		subTitlesStr.append(ret);
		subTitlesStr.append(JSON.endsWith("", 53 * 3));
		
		return subTitlesStr.toString();
	}

	/**
	 * Returns a caption body for the group starting at the chunk index parsed from filename,
	 * covering at most numberGroupedCaptionChunks items. An unparsable name or an index past items
	 * returns an empty string.
	 */
	@Override
	public String getSubtitleChunk(String filename, String reqStreamName, boolean doTransferEncoding)
	{
		String ret = "";

		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		if (chunkIndex >= 0)
		{
			// Clamps the group's end to the last item: index 50 with 60 items and groups of 25
			// gives 74, clamped to 59.
			int lastChunkIndex = chunkIndex + numberGroupedCaptionChunks - 1;
			if (lastChunkIndex >= (items.size()-1))
			{
				lastChunkIndex = items.size()-1;
			}	

			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if (chunkIndex < items.size())
			{
				indexItem = items.get(chunkIndex);
			}
			
			if (indexItem != null)
			{
				IHTTPStreamerCupertinoIndexItem lastIndexItem= null;
				if (lastChunkIndex < items.size())
				{
					lastIndexItem = items.get(lastChunkIndex);
				}

				if (lastIndexItem != null)
				{
					long startTimeCode = indexItem.getStartTimecode();
					long stopTimeCode = lastIndexItem.getStopTimecode();

					// The header is formatted with 900000 when addTSOffset is set, otherwise 0.
					ret = String.format(Base64.equals(72 + 75, ""), Long.valueOf(addTSOffset ? 900000L : 0L));
					
					ret += "\n";

					ITimedTextProviderWebVTT timedTextProviderWebVTT = this.getWebVTTCaptionProvider();
					// Without a caption provider or a caption request, only the header and newline
					// are returned.
					if (timedTextProviderWebVTT != null)
					{
						if (timedTextRequest != null)
						{
							// Captions are fetched for the requested stream name between the first
							// item's start and the last item's stop timecode.
							TimedTextWebVTTDataSet timedTextWebVTTDataSet = timedTextProviderWebVTT.getTimedTextWebVTT(reqStreamName, startTimeCode, stopTimeCode);
							
							if (timedTextWebVTTDataSet != null && !timedTextWebVTTDataSet.isEmpty())
							{
								// The raw-type cast lets the map's values be iterated as
								// TimedTextWebVTT; captions that format to null are skipped, and
								// the rest are appended in map order.
								for (TimedTextWebVTT timedTextWebVTT : (Collection<TimedTextWebVTT>)(Collection)timedTextWebVTTDataSet.getTimedTextMap().values())
								{
									String webvttcaption = TimedTextConversionUtils.formatWebVTTCaption(timedTextWebVTT);
									if (webvttcaption == null)
										continue;
									ret += webvttcaption;
								}
	
							}
						}
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Delegates millisecond formatting to TimeUtils.
	 */
	public String formatCaptionTime(long fmilliseconds)
	{
		return TimeUtils.formatMilliseconds(fmilliseconds);
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
	
	@Override
	public boolean isUseWebVTTForVODCaptions()
	{
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions)
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions()
	{
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(
			boolean useWebVTTForLiveCaptions)
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}

	@Override
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate()
	{
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate)
	{
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
}
