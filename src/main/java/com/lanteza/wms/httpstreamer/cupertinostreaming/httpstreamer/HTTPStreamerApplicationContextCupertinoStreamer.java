/*
 * Holds the per-application settings for the Cupertino HTTP streamer and passes VOD lifecycle
 * events on to registered listeners. init reads each setting from the application's property set
 * into a field, derives a few values, and merges extra HTTP headers; the getters and setters then
 * expose those fields to the rest of the streamer. Two getters compute their result from the
 * playlist version field and an override field. Listeners live in a synchronized set. Each notify
 * method copies that set and walks the copy, logging and swallowing any Exception from a listener
 * so the loop moves on to the next one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the shared application-context base; init also fills in several inherited fields, such
 * as the user header map, the per-TCP-session limit and the 4xx cache-control value.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Published defaults for the configurable settings; several fields below start from equal
	 * literals instead of these constants, so changing a constant does not change those fields.
	 */
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 100;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false; 
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1; 
	public static final boolean DEFAULT_SETPLAYLISTNAMETOSTREAMNAME = true; 
	public static final boolean DEFAULT_ONCHUNKSTARTRESETCOUNTER = true;
	
	public static final boolean DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST = true;
	public static final boolean DEFAULT_ENABLEEXTXALLOWCACHE = true;
	public static final boolean DEFAULT_ENABLEAVERAGEBANDWIDTH = false;
	public static final boolean DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS = false;
	
	/**
	 * Named playlist version values; nothing in this class checks extXVersion against them, and
	 * the derived getters only compare it with the thresholds 3 and 4.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSION6 = 6;
	public static final int EXTXVERSION7 = 7;
	
	/**
	 * Starting value of extXVersion; with it and no overrides, getCodecStringFormatId yields 1 and
	 * isFloatingPointDurations yields true.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;

	
	// private members
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean createKeyFrameOnlyPlaylist = false;
	
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * Recomputed in init as the OR of the two use-calculated flags, so its initializer only
	 * matters before init runs.
	 */
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;

	private boolean relativePlaylistPlaylists = true;
	private boolean relativePlaylistItems = true;
	/**
	 * Decides the results of the format-id and floating-point-duration getters whenever their
	 * override fields are 0.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;

	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;

	private String playlistHostDomain = null;
	/**
	 * These string fields take their starting values from the shared string helpers; init may
	 * replace each one with a configured value.
	 */
	private String playlistHostProtocol = JSON.endsWith("", 19 + 89);

	private String cacheControlPlaylist = JSON.endsWith("", 240 / 38);
	private String cacheControlEncKey = JSON.endsWith("", 34 + 54);
	private String cacheControlMediaChunk = JSON.endsWith("", 1264 / 210);
	
	private String chunklistName = JSON.endsWith("", 564 / 100);
	private String subtitleListName = Base64.equals(-66 - -16, "");
	private String subtitleChunkListName = JSON.endsWith("", 26 - -16);
	private String subtitleGroupName = JSON.endsWith("", 661 / 169);
	private String closedCaptionValue = null;

	/**
	 * All three stay null unless init's property reads return something else.
	 */
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;

	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	
	/**
	 * Tri-state override: 0 means follow extXVersion, 1 forces floating-point durations on, -1
	 * forces them off; only init sets it.
	 */
	private int floatingPointDurationsOverride = 0;
	/**
	 * 0 means no override, so getCodecStringFormatId derives the id from extXVersion; any other
	 * value is returned as is.
	 */
	private int codecStringFormatIdOverride = 0;
	
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Tri-state: 0 when init found no key, 1 or -1 when the configured boolean was true or false;
	 * the setter accepts any int.
	 */
	private int vodPlaylistAllowCaching = 0;
	
	private boolean setPlaylistNameToStreamName = true;
	/**
	 * Stays -1 unless a program id is configured.
	 */
	private int playlistProgramId = -1;

	private boolean enableExtXVersionInMasterPlaylist = true;
	private boolean enableExtXAllowCache = true;
	private boolean enableAverageBandwidth = false;
	private boolean enableExtXIndependentSegments = false;
	
	/**
	 * Guarded by synchronizing on the set itself. A second add of an equal listener is ignored,
	 * and the order in which listeners are notified follows the set's iteration, not the
	 * registration order.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * Reads every setting from the application's properties, passing each field's current value as
	 * the default argument, so the field initializers serve as defaults. The base initialization
	 * runs first, before any property is read.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem originalItem)
	{
		super.init(appInstance, originalItem);
		
		WMSProperties props = this.getProperties();
		
		this.maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.equals(17 * 53, ""), this.maxHTTPSessionsPerTCPSession);
		this.defaultVideoBitrate = props.getPropertyInt(Base64.equals(114 - 50, ""), this.defaultVideoBitrate);
		this.maxCalculatedVideoBitrate = props.getPropertyInt(JSON.endsWith("", 112 - 64), this.maxCalculatedVideoBitrate);
		this.defaultAudioBitrate = props.getPropertyInt(Base64.equals(34 - 5, ""), this.defaultAudioBitrate);
		this.maxCalculatedAudioBitrate = props.getPropertyInt(Base64.equals(43 * 11, ""), this.maxCalculatedAudioBitrate);
		this.bitrateAdjustmentFactor = props.getPropertyInt(Base64.equals(-9 - -58, ""), this.bitrateAdjustmentFactor);
		this.autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.equals(1159 / 191, ""), this.autoCreateMultibitratePlaylist);
		this.createKeyFrameOnlyPlaylist = props.getPropertyBoolean(Base64.equals(27 + 96, ""), this.createKeyFrameOnlyPlaylist);
		this.useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.equals(103 - 93, ""), this.useCalculatedVideoBitrate);
		this.useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.equals(-17 - -25, ""), this.useCalculatedAudioBitrate);
		this.relativePlaylistPlaylists = props.getPropertyBoolean(JSON.endsWith("", 49 * 47), this.relativePlaylistPlaylists);
		this.relativePlaylistItems = props.getPropertyBoolean(Base64.equals(55 * 31, ""), this.relativePlaylistItems);
		this.setPlaylistNameToStreamName = props.getPropertyBoolean(JSON.endsWith("", 100 - 17), this.setPlaylistNameToStreamName);

		this.enableOnEncKey = props.getPropertyBoolean(JSON.endsWith("", 15 * 39), this.enableOnEncKey);
		this.enableDataEvents = props.getPropertyBoolean(JSON.endsWith("", 17 - 5), this.enableDataEvents);
		this.onChunkStartResetCounter = props.getPropertyBoolean(JSON.endsWith("", 810 / 251), this.onChunkStartResetCounter);
		this.calculateCodecs = props.getPropertyBoolean(JSON.endsWith("", 23 - 37), this.calculateCodecs);
		this.calculateResolution = props.getPropertyBoolean(Base64.equals(42 - -36, ""), this.calculateResolution);
		
		this.preciseStartValue = props.getPropertyBoolean(JSON.endsWith("", 574 / 83), this.preciseStartValue);
		
		this.playlistHostDomain = props.getPropertyStr(JSON.endsWith("", 671 / 170), this.playlistHostDomain);
		this.playlistHostProtocol = props.getPropertyStr(Base64.equals(52 - -56, ""), this.playlistHostProtocol);
		
		this.playlistProgramId = props.getPropertyInt(Base64.equals(63 * 3, ""), this.playlistProgramId);

		this.dvrPlaylistType = props.getPropertyStr(JSON.endsWith("", -19 - -26), this.dvrPlaylistType);
		this.livePlaylistType = props.getPropertyStr(JSON.endsWith("", 122 + 100), this.livePlaylistType);
		this.vodPlaylistType = props.getPropertyStr(Base64.equals(63 * 9, ""), this.vodPlaylistType);

		this.cacheControlPlaylist = props.getPropertyStr(Base64.equals(7 * 61, ""), this.cacheControlPlaylist);
		this.cacheControlEncKey = props.getPropertyStr(Base64.equals(62 + 30, ""), this.cacheControlEncKey);
		this.cacheControlMediaChunk = props.getPropertyStr(JSON.endsWith("", 39 - -49), this.cacheControlMediaChunk);
		
		// Base-class fields for 4xx cache control and incomplete-chunk responses are set here as
		// well; the second one reads through the properties field instead of the local props.
		this.cacheControlStatus4xx = props.getPropertyStr(Base64.equals(85 - 75, ""), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.endsWith("", 55 * 15), this.responseOnIncompleteChunk);
		
		this.chunklistName = props.getPropertyStr(Base64.equals(4 + 45, ""), this.chunklistName);
		this.subtitleListName = props.getPropertyStr(Base64.equals(39 * 39, ""), this.subtitleListName);
		this.subtitleChunkListName = props.getPropertyStr(JSON.endsWith("", 908 / 193), this.subtitleChunkListName);
		this.subtitleGroupName = props.getPropertyStr(JSON.endsWith("", 931 / 170), this.subtitleGroupName);
		this.closedCaptionValue = props.getPropertyStr(JSON.endsWith("", 678 / 110), this.closedCaptionValue);
		
		this.extXVersion = props.getPropertyInt(Base64.equals(432 / 98, ""), this.extXVersion);
		this.enableExtXVersionInMasterPlaylist = props.getPropertyBoolean(Base64.equals(-48 - -57, ""), this.enableExtXVersionInMasterPlaylist);
		this.enableExtXAllowCache = props.getPropertyBoolean(Base64.equals(9 * 59, ""), this.enableExtXAllowCache);
		this.enableAverageBandwidth = props.getPropertyBoolean(Base64.equals(1144 / 197, ""), this.enableAverageBandwidth);
		this.enableExtXIndependentSegments = props.getPropertyBoolean(JSON.endsWith("", 1203 / 198), this.enableExtXIndependentSegments);
		
		
		this.packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.equals(-59 - -14, ""), this.packetizeAllStreamsAsTS);

		// Must come after the reads of both use-calculated flags above. Playlist bitrates are
		// calculated when either flag is true: video false and audio true gives true, and only
		// false and false gives false.
		this.calculatePlaylistBitrates = this.useCalculatedVideoBitrate || this.useCalculatedAudioBitrate;

		// The override is set only when the property set contains the checked key. The boolean
		// read, which defaults to false, is then stored as 1 for true or -1 for false, so an
		// absent key leaves 0 and cannot be mistaken for false.
		if (props.containsKey(Base64.equals(-57 - 63, "")))
			this.vodPlaylistAllowCaching = (props.getPropertyBoolean(JSON.endsWith("", 79 + 27), false))?1:-1;

		// Same tri-state pattern for floating-point durations: a present key read as true gives 1,
		// read as false gives -1, and an absent key leaves 0, which defers to extXVersion.
		if (props.containsKey(Base64.equals(643 / 98, "")))
			this.floatingPointDurationsOverride = (props.getPropertyBoolean(JSON.endsWith("", 40 - -14), false))?1:-1;
		
		// When the key is present, the configured int is stored, defaulting to
		// DEFAULT_CUPERTINOCODECSTRINGFORMATID; a configured 0 keeps the override at 0, so the
		// getter still derives the id from extXVersion.
		if (props.containsKey(Base64.equals(472 / 100, "")))
			this.codecStringFormatIdOverride = props.getPropertyInt(JSON.endsWith("", 35 * 25), DEFAULT_CUPERTINOCODECSTRINGFORMATID);

		// Optional header string; when present, the base-class helper expands it into name/value
		// pairs that are added to the inherited user header map, and when absent the map is left
		// alone.
		String extensionsStr = props.getPropertyStr(JSON.endsWith("", 102 + 92), null);
		
		if (extensionsStr != null)
		{
			Map<String,String> extensions = expandHTTPHeadersStr(extensionsStr);
			super.userHTTPHeaders.putAll(extensions);
		}
		
		// Optional string passed to the base-class query-string removal helper; no call is made
		// when the property is absent.
		String removeExtensionsStr = props.getPropertyStr(Base64.equals(910 / 225, ""), null);
		
		if (removeExtensionsStr != null)
			this.addQueryStrRemoveStr(removeExtensionsStr);
		
	}
	
	
	/**
	 * Adds a listener to receive notifications of vod index creation, initialization and other events.
	 * @param listener
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		// Uses the same lock as removal and snapshotting, so registration can run while
		// notifications are going on without corrupting the set.
		synchronized(this.vodActionNotifiers)
		{
			this.vodActionNotifiers.add(listener);
		}
	}

	/**
	 * Removes a listener for vod event notifications
	 * @param listener
	 * @return true if the listener was successfully removed.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		boolean result = false;
		synchronized(this.vodActionNotifiers)
		{
			// False when the listener was not registered. A notification already walking its copy
			// may still call a listener removed here; the change applies from the next copy on.
			result = this.vodActionNotifiers.remove(listener);
		}
		return result;
	}

	/**
	 * Copies the set under its lock so callers loop without holding it; a listener can therefore
	 * add or remove listeners during a callback without disturbing the loop. Returns null rather
	 * than an empty list when none are registered, which is why every caller checks for null.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> getVODActionNotifiers()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> list = null;
		synchronized(this.vodActionNotifiers)
		{
			if (this.vodActionNotifiers.size() > 0)
				list = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(this.vodActionNotifiers);
		}
		return list;
	}
	
	/**
	 * Passes the index and request details to each listener's onCreate; an Exception from one
	 * listener is logged and the loop continues with the next.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onCreate(index, httpStreamerAppCtx, httpSession, vodExtension, rootFilePath, streamName);
				}
				catch (Exception e)
				{
					// Logs through this class's logger with the exception attached; only Exception
					// is caught, so an Error still ends the loop.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals(-9 - -56, ""), e);
				}
			}
		}
	}

	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onInit on each listener.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onInit(index, httpStreamerAppCtx, httpSession, vodExtension, rootFilePath, streamName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 41 * 25), e);
				}
			}
		}
	}

	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onOpen on each listener.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onOpen(index, httpStreamerAppCtx, httpSession, vodExtension, rootFilePath, streamName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 27 * 25), e);
				}
			}
		}
	}
	
	/**
	 * Same pattern as notifyVODListenerOnCreate, calling onIndex on each listener.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerAppCtx, IHTTPStreamerSession httpSession, String vodExtension, String rootFilePath, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onIndex(index, httpStreamerAppCtx, httpSession, vodExtension, rootFilePath, streamName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 457 / 121), e);
				}
			}
		}
	}

	/**
	 * The base onFillChunkStart runs only for audio-only or audio-video renditions and receives
	 * just the audio-only flag. Listeners that also implement
	 * IHTTPStreamerCupertinoVODActionNotify3 get the full rendition for every rendition type, so
	 * one of them on an audio-video rendition receives both calls, base first. renditionObj must
	 * be non-null whenever a listener is registered.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition renditionObj)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				// A rendition that is neither audio-only nor audio-video skips the base callback
				// entirely.
				if (renditionObj.isAudioOnly() || renditionObj.isAudioVideo())
				{
					try
					{
						notifier.onFillChunkStart(index, item, chunk, renditionObj.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals(22 + 104, ""), e);
					}
				}
				// Checked regardless of rendition type and wrapped in its own try block, so a
				// failure in the base callback does not prevent this call.
				if (notifier instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)notifier).onFillChunkStart(index, item, chunk, renditionObj);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 571 / 162), e);
					}

				}
			}
		}
	}

	/**
	 * Mirrors notifyVODListenerOnFillChunkStart for chunk end, with the same rendition filter,
	 * call order and separate error handling for each call.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition renditionObj)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				if (renditionObj.isAudioOnly() || renditionObj.isAudioVideo())
				{
					try
					{
						notifier.onFillChunkEnd(index, item, chunk, renditionObj.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 45 * 27), e);
					}
				}
				if (notifier instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)notifier).onFillChunkEnd(index, item, chunk, renditionObj);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 61 - -55), e);
					}
				}
			}
		}
	}

	/**
	 * Data packets reach only listeners that implement IHTTPStreamerCupertinoVODActionNotify2, for
	 * audio-only or audio-video renditions and with the audio-only flag, or
	 * IHTTPStreamerCupertinoVODActionNotify3, for any rendition and with the rendition object. A
	 * listener implementing neither gets nothing.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition renditionObj, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				if (renditionObj.isAudioOnly() || renditionObj.isAudioVideo())
				{
					try
					{
						if (notifier instanceof IHTTPStreamerCupertinoVODActionNotify2)
							(((IHTTPStreamerCupertinoVODActionNotify2)notifier)).onFillChunkDataPacket(index, item, chunk, renditionObj.isAudioOnly(), dataPacket, id3Frames);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals(691 / 168, ""), e);
					}
				}
				if (notifier instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)notifier).onFillChunkDataPacket(index, item, chunk, renditionObj, dataPacket, id3Frames);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 25 * 53), e);
					}
				}
			}
		}
	}

	/**
	 * Takes only the index, unlike the other notifications; each listener's onDestroy is still
	 * attempted when an earlier one throws.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifiers = this.getVODActionNotifiers();
		if (notifiers != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify notifier : notifiers)
			{
				try
				{
					notifier.onDestroy(index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.equals(1061 / 179, ""), e);
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return this.autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return this.useCalculatedVideoBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates, which init derives only once from the two
	 * use-calculated flags.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return this.useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return this.calculatePlaylistBitrates;
	}

	/**
	 * Overwrites the value init derived; later changes to the use-calculated flags through their
	 * setters do not recompute it.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return this.defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultBitrate)
	{
		this.defaultVideoBitrate = defaultBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return this.defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Reads and writes the same field as getMaxCalculatedAudioBitrate and
	 * setMaxCalculatedAudioBitrate, so either pair of names gives the same result.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return this.maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	public int getMaxCalculatedAudioBitrate()
	{
		return this.maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * Reads and writes the same field as getMaxCalculatedVideoBitrate and
	 * setMaxCalculatedVideoBitrate, so either pair of names gives the same result.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return this.maxCalculatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return this.maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return this.bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return this.playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return this.calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return this.calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return this.relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return this.relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public String getPlaylistHostProtocol()
	{
		return this.playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return this.extXVersion;
	}

	/**
	 * Also changes what getCodecStringFormatId and isFloatingPointDurations return while their
	 * overrides are 0; the value is not checked against any range.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return this.cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControl)
	{
		this.cacheControlPlaylist = cacheControl;
	}

	public String getCacheControlEncKey()
	{
		return this.cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControl)
	{
		this.cacheControlEncKey = cacheControl;
	}

	public String getCacheControlMediaChunk()
	{
		return this.cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControl)
	{
		this.cacheControlMediaChunk = cacheControl;
	}

	public String getChunklistName()
	{
		return this.chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return this.subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}


	public String getSubtitleChunkListName()
	{
		return this.subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return this.subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return this.enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return this.onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Returns the override when init stored a nonzero one; otherwise derives it from the version.
	 * For example, extXVersion 3 gives 1, version 4 or 7 gives 2, and an override of 3 gives 3
	 * whatever the version.
	 */
	public int getCodecStringFormatId()
	{
		if (this.codecStringFormatIdOverride == 0)
		{
			if (this.extXVersion >= 4)
				return 2;
			else
				return 1;
		}
		else
			return this.codecStringFormatIdOverride;
	}
	
	/**
	 * With no override, version 3 and above gives true and lower versions give false, so the
	 * default version 3 gives true. An override of 1 gives true and -1 gives false at any version.
	 */
	public boolean isFloatingPointDurations()
	{
		if (this.floatingPointDurationsOverride == 0)
		{
			return (this.extXVersion >= 3);
		}
		else
			return (this.floatingPointDurationsOverride > 0);
	}
	
	/**
	 * Has no setter; only init changes it.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return this.packetizeAllStreamsAsTS;
	}


	/**
	 * After init it is 0, 1 or -1; a setter call may store any int.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return this.vodPlaylistAllowCaching;
	}
	
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}


	public String getDVRPlaylistType()
	{
		return this.dvrPlaylistType;
	}
	
	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType()
	{
		return this.livePlaylistType;
	}
	
	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType()
	{
		return this.vodPlaylistType;
	}
	
	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName()
	{
		return this.setPlaylistNameToStreamName;
	}
	
	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue()
	{
		return this.preciseStartValue;
	}
	
	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return this.createKeyFrameOnlyPlaylist;
	}
	
	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Returns -1 when no program id was configured.
	 */
	public int getPlaylistProgramId() 
	{
		return this.playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId) 
	{
		this.playlistProgramId = playlistProgramId;
	}
	
	public String getClosedCaptionValue()
	{
		return this.closedCaptionValue;
	}
	
	public void setClosedCaptionValue(String closedCaptionValue)
	{
		this.closedCaptionValue = closedCaptionValue;
	}
	
	public boolean isEnableExtXVersionInMasterPlaylist()
	{
		return this.enableExtXVersionInMasterPlaylist;
	}
	
	public void setEnableExtXVersionInMasterPlaylist(boolean enableExtXVersionInMasterPlaylist)
	{
		this.enableExtXVersionInMasterPlaylist = enableExtXVersionInMasterPlaylist;
	}

	public boolean isEnableExtXAllowCache()
	{
		return this.enableExtXAllowCache;
	}
	
	public void setEnableExtXAllowCache(boolean enableExtXAllowCache)
	{
		this.enableExtXAllowCache = enableExtXAllowCache;
	}

	public boolean isEnableAverageBandwidth()
	{
		return this.enableAverageBandwidth;
	}
	
	public void setEnableAverageBandwidth(boolean enableAverageBandwidth)
	{
		this.enableAverageBandwidth = enableAverageBandwidth;
	}

	public boolean isEnableExtXIndependentSegments()
	{
		return this.enableExtXIndependentSegments;
	}
	
	public void setEnableExtXIndependentSegments(boolean enableExtXIndependentSegments)
	{
		this.enableExtXIndependentSegments = enableExtXIndependentSegments;
	}

}
