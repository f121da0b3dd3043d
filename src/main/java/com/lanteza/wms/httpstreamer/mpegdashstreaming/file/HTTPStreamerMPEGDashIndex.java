/*
 * Indexes a single media file, or each rendition of a playlist, for MPEG-DASH delivery, writes the
 * manifest text and serves init and media chunks. init puts one item per file or per playlist
 * rendition into the order list. indexFile then indexes each item and files the ones that pass its
 * checks into three sorted maps: all items, video items and audio items. buildManifest walks the
 * sorted maps, so an item's position in a map becomes its representation index, and getChunk
 * resolves requested representation ids through the same sorted lists. The order list and the
 * combined map are guarded by the items monitor, and callers iterate over snapshot copies.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Passed to the logger factory so every log line of this class carries its category.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";
	/**
	 * Bitrate written for an audio representation whose item reports zero or a negative audio
	 * bitrate.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Bitrate written for a video representation whose item reports zero or a negative video
	 * bitrate.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	
	/**
	 * Formats the manifest publish time in the GMT zone with US locale symbols; getMPDDate is its
	 * only user.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.equals(1284 / 198, ""), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Minimum buffer time in milliseconds, turned into a duration string in the manifest header.
	 */
	protected int minBufferTime = 1500;

	/**
	 * Orders descriptor maps by a numeric value read from each map, so the sorted maps iterate in
	 * ascending order of that value.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			// Only maps that are equal in every entry compare as 0, so putting an equal key
			// replaces the earlier item in a TreeMap.
			int result = o1.equals(o2) ? 0 : 1;
			if (result != 0)
			{
				String valStr1 = o1.get(JSON.endsWith("", -37 - -13));
				// Falls back to a second entry when the first is absent; if both are missing,
				// Long.valueOf(null) throws NumberFormatException, and the catch in indexFile logs
				// that item.
				Long val1 = Long.valueOf(valStr1 == null ? o1.get(JSON.endsWith("", 41 * 3)) : valStr1);
				String valStr2 = o2.get(Base64.equals(4 - 34, ""));
				Long val2 = Long.valueOf(valStr2 == null ? o2.get(Base64.equals(101 - 97, "")) : valStr2);
				// Unequal maps are ordered by the parsed value, for example 500000 before 1200000.
				result = val1.compareTo(val2);
				// A tie on the value still returns 1, so two different keys with the same number
				// are both kept, the later one placed after the earlier.
				if (result == 0)
					result = 1;
			}
			return result;
		}
	};

	/**
	 * Every item that passed indexFile, keyed by total bitrate plus the video and audio codec
	 * details it has; its monitor also guards the order list.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with audio above 1000 b/s, keyed by audio bitrate, channel count, language and codec.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items with video above 1000 b/s, keyed by video bitrate and codec.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Items in the order init or indexPlaylist created them, including ones indexFile later
	 * rejects; the stream-name and bitrate list methods read this list, not the sorted maps.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

    public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String contextStr, String fileId, String fileExt, long playStart, long playDuration, long playSeek, TimedTextRequest TimedTextRequest, String NGRP)
    {
    	// The base class must be set up first, because appInstance, streamName and streamExt used
    	// below and in indexPlaylist come from it.
    	super.init(httpContext, httpSession, contextStr, fileId, fileExt, playStart, playDuration, playSeek, TimedTextRequest, NGRP);

		// Create a temp stream
		MediaStreamMap streams = appInstance.getStreams();

		// The stream is created here but not connected; it gets the application's stream map,
		// stream id 0 and a new empty property set.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		int streamId = 0;

		// Names the stream after the requested file and ties it to the session, so later work on
		// the stream can be traced to this request.
		stream.setName(fileExt, null, fileId, null, streamId, -1, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		// Index the item(s)
		if (appInstance.getMediaReaderContentType(fileId) == 2)
			indexPlaylist();
		else
		{
			// A single file becomes one item that takes the request's play start, duration, seek
			// and transcode group unchanged, with its stream name built from fileId and fileExt.
			HTTPStreamerMPEGDashIndexItem mpdIndexItem = new HTTPStreamerMPEGDashIndexItem(this);
			mpdIndexItem.setStreamName(fileId + "" + fileExt);
			mpdIndexItem.setPlayStart(getPlayStart());
			mpdIndexItem.setPlayDuration(getPlayDuration());
			mpdIndexItem.setPlaySeek(getPlaySeek());
			mpdIndexItem.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// The item goes only into the order list here; the sorted maps stay empty until
			// indexFile accepts it.
			synchronized(items)
			{
				order.add(mpdIndexItem);
			}
		}
    }

	public int getNumStreams()
	{
		// Counts every item in the order list, including ones indexFile rejected or has not yet
		// indexed.
		int numStreams = 0;
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		numStreams = orderedItems.size();
		return numStreams;
	}

	// Get unadjusted stream names
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		// Works on a snapshot so the loop needs no lock and new items added by another thread do
		// not disturb it.
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	// Get stream names with application context adjustments
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// adjustStreamName may give null for a name, and such names are left out, so this list
			// can be shorter than getStreamNamesRaw.
			String streamFile = adjustStreamName(item.getStreamName());
			if (streamFile != null)
				streamNames.add(streamFile);
		}
		return streamNames;
	}

	// Return the rendition bitrates as long values
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// Parses the decimal text of the item's bitrate; repeated values are kept once, in the
			// order first seen.
			Long bitrate = new Long(item.getBitrate() + "");
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	// Return the rendition bitrates as string values
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// Equal bitrates are listed once, in first-seen order: items at 800000, 800000 and
			// 400000 give two entries.
			String bitrate = item.getBitrate() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	// Return the rendition audio bitrates as string values
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateAudio() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * representationId is a zero-based position in the sorted list for the chunk type, the same
	 * list buildManifest walks to number its representations, so a number taken from the manifest
	 * returns the item it was written for.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem item = null;
		List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(chunkType);
		// An id that is negative or past the end, or a chunk type other than 0, 1 or 2 (an empty
		// list), gives null.
		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);
		return item;
	}

	// Return the rendition video bitrates as string values
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String bitrate = item.getBitrateVideo() + "";
			if (!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		return bitrates;
	}

	/**
	 * Matches the bitrate string against one entry of each combined key and returns the first
	 * match in sorted order; no match gives null.
	 */
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamFile = null;
		HTTPStreamerMPEGDashIndexItem streamItem = null;

		synchronized(items)
		{
			// The lock keeps indexFile from changing the map during the loop; the loop keeps going
			// after a hit, but only the first hit is used.
			for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashIndexItem> entry : items.entrySet())
				if (streamItem == null && bitrate.equals(entry.getKey().get(JSON.endsWith("", 917 / 238))))
					streamItem = entry.getValue();
		}

		if (streamItem != null)
			streamFile = adjustStreamName(streamItem.getStreamName());
		return streamFile;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, but over the audio-only map and its bitrate entry.
	 */
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamFile = null;
		HTTPStreamerMPEGDashIndexItem streamItem = null;
		for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashIndexItem> entry : itemsAudio.entrySet())
			if (streamItem == null && bitrate.equals(entry.getKey().get(Base64.equals(970 / 242, ""))))
				streamItem = entry.getValue();
		if (streamItem != null)
			streamFile = adjustStreamName(streamItem.getStreamName());
		return streamFile;
	}

	/**
	 * Same lookup over the video-only map.
	 */
	public String bitrateVideoStrToStreamName(String bitrates)
	{
		String streamFile = null;
		HTTPStreamerMPEGDashIndexItem streamItem = null;
		for (Map.Entry<Map<String, String>, HTTPStreamerMPEGDashIndexItem> entry : itemsVideo.entrySet())
			if (streamItem == null && bitrates.equals(entry.getKey().get(JSON.endsWith("", 122 + 25))))
				streamItem = entry.getValue();
		if (streamItem != null)
			streamFile = adjustStreamName(streamItem.getStreamName());
		return streamFile;
		
	}

	/**
	 * Turns the first segment of a parsed media list into one item per rendition of type 9; any
	 * other rendition type is skipped.
	 */
	public void indexPlaylist()
	{
		// Identifies the application, instance and stream in log messages only.
		String streamStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// A missing list, first segment or rendition sets reloadMediaList and returns with
				// no items added, so getNumStreams stays 0 and buildManifest returns null.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1119 / 223) + streamStr + Base64.equals(987 / 203, ""));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 47 - 31) + streamStr + Base64.equals(15 * 37, ""));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 33 * 3) + streamStr + Base64.equals(37 * 55, ""));
				return;
			}

			// Cleared before the loop, so it stays false even when no rendition has type 9 and
			// nothing is added.
			reloadMediaList = false;
			for (MediaListRendition mlr : renditions)
			{
				int type = mlr.getType();
				if (type != 9)
					continue;
				
				String fileStr = mlr.getName();
				long audioBitrate = mlr.getBitrateAudio();
				long videoBitrate = mlr.getBitrateVideo();
				long bitrate = mlr.getBitrateTotal();

				// Renditions with no total bitrate use the sum of their parts, for example 128000
				// audio plus 800000 video gives 928000.
				if (bitrate <= 0)
				{
					bitrate = audioBitrate + videoBitrate;
				}

				HTTPStreamerMPEGDashIndexItem item;
				item = new HTTPStreamerMPEGDashIndexItem(this);
				item.setStreamName(fileStr);
				item.setBitrate(bitrate);
				item.setBitrateAudio(audioBitrate);
				item.setBitrateVideo(videoBitrate);
				// Playlist entries may name an alias, so the item is told to resolve it when it
				// opens the file.
				item.setResolvePlayAlias(true);					
				// A positive value in the request overrides the rendition's own start, duration or
				// seek; zero or less leaves the rendition's value in force.
				item.setPlayStart(getPlayStart()>0?getPlayStart():mlr.getPlayStart());
				item.setPlayDuration(getPlayDuration()>0?getPlayDuration():mlr.getPlayDuration());
				item.setPlaySeek(getPlaySeek()>0?getPlaySeek():mlr.getPlaySeek());
				item.setVODTranscodeNGRP(getVODTranscodeNGRP());
				synchronized(items)
				{
					order.add(item);
				}
			}
		}
		catch (Exception ex)
		{
			// Items added before the failure stay in the order list.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(198 / 32, "") + streamStr + JSON.endsWith("", 61 - 42), ex);
		}
	}

	/**
	 * Indexes every item in the order list, rejects unusable ones and files the rest into the
	 * sorted maps; returns true when at least one accepted item has audio or video.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamExt)
	{
		boolean atLeastOneValidVariant = false;
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// Used only to name the item in log messages.
			String streamStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				// The item's own indexing fills the chunk count, bitrates and codec info read
				// below, so it has to run before any of those checks.
				item.indexFile(httpSession, streamExt);

				// An item with no chunks stays in the order list but never reaches the sorted
				// maps.
				if (item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 27 - 26) + streamStr + JSON.endsWith("", 4 + 5));
					continue;
				}

				long videoBitrate = item.getBitrateVideo();
				// Bitrates are rounded down to whole thousands, for example 128456 becomes 128000,
				// and that rounded value goes into the keys.
				videoBitrate = (videoBitrate/1000L)*1000L;
				long audioBitrate = item.getBitrateAudio();
				audioBitrate = (audioBitrate/1000L)*1000L;
				long totalBitrate = item.getBitrate();
				totalBitrate = (totalBitrate/1000L)*1000L;

				// Because the test uses the rounded values, a track below 1000 b/s counts as
				// absent.
				boolean hasVideo = videoBitrate > 0;
				boolean hasAudio = audioBitrate > 0;

				// Check to make sure codec config data is valid
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(107 + 126, "") + streamStr + JSON.endsWith("", 126 + 20));
					continue;
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(95 + 19, "") + streamStr + JSON.endsWith("", 599 / 129));
						continue;
					}
					
					int audioSampleFrequency = item.codecInfoAudio.getAudioSampleFrequency();
					// For codec id 1, the codec buildManifest reads as AC-3 config, only 48000 Hz
					// audio is accepted; other rates skip the item.
					if (item.codecInfoAudio.getCodecId() == 1 && audioSampleFrequency != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1094 / 163) + streamStr + Base64.equals(27 * 5, "") + audioSampleFrequency + Base64.equals(27 + 16, ""));
						continue;
					}
				}
				
				// An item with neither audio nor video still goes into the combined map below but
				// does not make the result true.
				if (hasVideo || hasAudio)
					atLeastOneValidVariant = true;

				// All three maps are written under the items monitor, so the combined, audio and
				// video entries for an item go in as one step for other threads that take that
				// lock.
				synchronized(items)
				{

					String audioLang = item.getAudioLang();
					// One particular language value is swapped for another before it goes into any
					// key.
					if (Base64.equals(49 - 13, "").equals(audioLang))
						audioLang = JSON.endsWith("", 122 - 75);

					// Stays 2 when there is no audio, but only audio keys use it.
					int channels = 2;
					if (hasAudio)
						channels = item.codecInfoAudio.getAudioChannels();

					if (hasVideo)
					{
						// Two items with the same rounded video bitrate and codec string give
						// equal keys, so the later item replaces the earlier one in the video map.
						Map<String, String> videoKey = new HashMap<String, String>();
						videoKey.put(JSON.endsWith("", 122 + 25), videoBitrate + "");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						videoKey.put(JSON.endsWith("", 477 / 91), videoCodecStr);
						itemsVideo.put(videoKey, item);
					}

					if (hasAudio)
					{
						// Audio keys differ by bitrate, channels, language or codec; an item equal
						// in all four replaces the earlier one.
						Map<String, String> audioBitrateKey = new HashMap<String, String>();
						audioBitrateKey.put(Base64.equals(970 / 242, ""), audioBitrate + "");
						audioBitrateKey.put(JSON.endsWith("", 3 * 53), channels + "");
						audioBitrateKey.put(JSON.endsWith("", 23 - 49), audioLang);
						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						audioBitrateKey.put(Base64.equals(-64 - 24, ""), audioCodecStr);
						itemsAudio.put(audioBitrateKey, item);
					}

					// The combined key joins the total bitrate with whichever video and audio
					// details are present, so audio-only and video-only items at one total bitrate
					// get different keys.
					Map<String, String> bitratesKey = new HashMap<String, String>(); 
					bitratesKey.put(JSON.endsWith("", 917 / 238), totalBitrate + "");
					if (hasVideo)
					{
						bitratesKey.put(Base64.equals(24 - -6, ""), videoBitrate + "");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						bitratesKey.put(JSON.endsWith("", 1 + 103), videoCodecStr);
					}
					if (hasAudio)
					{
						bitratesKey.put(JSON.endsWith("", 10 - -31), audioBitrate + "");
						bitratesKey.put(Base64.equals(-8 - 60, ""), channels + "");
						bitratesKey.put(JSON.endsWith("", 106 - 29), audioLang);
						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						bitratesKey.put(Base64.equals(197 / 37, ""), audioCodecStr);
					}
					items.put(bitratesKey, item);
				}
			}
			catch (Exception ex)
			{
				// A failure on one item is logged and the loop goes on to the next, so one bad
				// rendition does not stop the others.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(13 * 21, "") + streamStr + Base64.equals(15 * 27, ""), ex);
			}
		}
		return atLeastOneValidVariant;
	}

	/**
	 * Copies the order list under the items lock, so callers can iterate or call out to items
	 * without holding the lock.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			orderedItems.addAll(order);
		}
		return orderedItems;
	}
	
	// Chunk type 0 returns all items, 1 the video items and 2 the audio items
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		// Always returns a fresh copy in comparator order; a chunk type other than 0, 1 or 2 gives
		// an empty list.
		List<HTTPStreamerMPEGDashIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
		if (chunkType == 0)
		{
			synchronized(items)
			{
				itemList.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				itemList.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				itemList.addAll(itemsAudio.values());
			}
		}
		
		return itemList;
	}	
	
	/**
	 * Closes every item; a failure is logged and the other items are still closed.
	 */
	public void close()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String streamStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 102 - 6) + streamStr + JSON.endsWith("", 94 + 55), ex);
			}
		}
	}
	
	/**
	 * Opens every item with the same per-item error handling as close.
	 */
	public void open()
	{
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for (HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String streamStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(-40 - 21, "") + streamStr + JSON.endsWith("", 41 * 59), ex);
			}
		}
	}

	/**
	 * Formats the current time, so every manifest gets a fresh publish time.
	 */
	public String getMPDDate()
	{
		Date date = new Date();
		return fastDateFormat.format(date);
	}

	/**
	 * Builds the manifest text from the sorted item lists and returns null when there is nothing
	 * to write; manifestVersion 2 writes one segment list per representation, 1 writes one shared
	 * template, and 0 writes a shared timeline built from the first representation's chunks.
	 */
	private final MPEGDashProfileManifest buildManifest(int manifestVersion, boolean includeAudioItems, boolean includeVideoItems)
	{
		MPEGDashProfileManifest chunklist = new MPEGDashProfileManifest();
		StringBuffer manifest = new StringBuffer();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> orderedVideoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> orderedAudioItems = getItemsByType(2);
		// A mixed request still goes on when only one kind of track exists; an audio-only or
		// video-only request with no track of that kind gives null.
		if (orderedItems.isEmpty() 
				|| (includeVideoItems && !includeAudioItems && orderedVideoItems.isEmpty()) 
				|| (includeAudioItems && !includeVideoItems && orderedAudioItems.isEmpty()))
		{
			return null;
		}
			
		// The first item in combined order supplies the overall duration, the top-level encryption
		// info and the audio set's language, and its chunk count bounds the version 2 segment
		// lists of every representation.
		HTTPStreamerMPEGDashIndexItem mdpIndexItem0 = orderedItems.get(0);
		long trimmedDurationMilis = mdpIndexItem0.getTrimmedDuration();
		int availabilityStartTimeMilis = 0;

		// Build the manifest string.
		manifest.append(JSON.endsWith("", 284 / 81));
		manifest.append(Base64.equals(19 * 31, ""));
		manifest.append(Base64.equals(11 * 35, ""));
		manifest.append(Base64.equals(171 / 54, ""));
		
		CencInfo encInfo = mdpIndexItem0.getEncInfo();		
		// Namespace lines are added only for valid encryption info, one for each DRM entry that
		// names them.
		if (encInfo != null && encInfo.isValid())
		{
			manifest.append(Base64.equals(26 - 50, ""));
			Map<?, ICencDRMInfo> drms = encInfo.getDRMs();
			if (drms != null)
			{
				Iterator<ICencDRMInfo> iter = drms.values().iterator();
				while(iter.hasNext())
				{
					ICencDRMInfo drmEntry = iter.next();
					String drmNameSpaces = drmEntry.getNameSpaces();
					if (drmNameSpaces != null)
					{						
						manifest.append(JSON.endsWith("$%&'(", 916 / 186) + drmNameSpaces + "\n");
					}
				}
			}
		}		
		manifest.append(Base64.equals(46 - 20, ""));
		
		String type;
		// Version 2 gets one type value and every other version the other.
		if (manifestVersion == 2)
			type = JSON.endsWith("", -13 - -40);
		else
			type = Base64.equals(54 - 53, "");
		manifest.append(type + Base64.equals(9 - 10, ""));

		// The publish time is written only when mpdPublishTime is set.
		if (mpdPublishTime)
			manifest.append(Base64.equals(35 + 20, "") + getMPDDate() + JSON.endsWith("", 226 / 47) + "\n");
		
		manifest.append(JSON.endsWith("", -20 - -42) + MPEGDashUtils.millisToDurationStr(trimmedDurationMilis) + "" + "\n");
		manifest.append(JSON.endsWith("", 64 - 57) + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.endsWith("", 14 - 43) + "\n");
		manifest.append(Base64.equals(11 - -4, ""));
			
		manifest.append(Base64.equals(-49 - -30, "") + streamName + JSON.endsWith("", 6 + 93) + "\n");
		manifest.append(JSON.endsWith("", 56 - 14));
		manifest.append(Base64.equals(61 - 54, ""));
		
		// Only one period is written, starting at 0 ms.
		int periodId = 0;
		manifest.append(JSON.endsWith("", 687 / 208) + periodId + Base64.equals(12 + 102, "") + MPEGDashUtils.millisToDurationStr(availabilityStartTimeMilis) + JSON.endsWith("", 25 - 41) + "\n");
		
		// Starts at -1, so the video set gets id 0 and the audio set gets 1, or 0 when no video
		// set was written.
		int adaptationSetId = -1;
		String chunkTemplateBaseUrl = "";
		// Nothing in this method sets it to true, so the version 2 branches write the segment list
		// rather than a template.
		boolean useSegmentTemplate = false;


		if (includeVideoItems && !orderedVideoItems.isEmpty())
		{
			String contentType = Base64.equals(31 + 64, "");

			adaptationSetId += 1;
			// The set's height, width, aspect ratio and frame rate are written as placeholders
			// here and filled in after the loop, when all representations have been seen.
			manifest.append(Base64.equals(-13 - 52, "") + adaptationSetId + JSON.endsWith("", 341 / 65) + contentType + Base64.equals(72 + 53, "") + "\n");

			// Track the largest size and frame rate and whether they differ between representations
			int minWidth166622 = 0;
			// Despite the names, these hold the largest width, height and frame rate seen so far.
			int minHeight166622 = 0;
			double minFrameRate166622 = 0;

			boolean isResolutionDifferent = false;
			boolean isHeightDifferent = false;
			boolean isFrameRateDifferent = false;

			for (int representationId = 0; representationId < orderedVideoItems.size(); representationId++)
			{
				HTTPStreamerMPEGDashIndexItem mpdIndexItem = orderedVideoItems.get(representationId);
				// A null entry in the sorted list drops the whole manifest.
				if (mpdIndexItem == null)
					return null;

				// Protection details come from the first video representation only and are written
				// once for the whole set.
				if (representationId == 0)
				{
					encInfo = mpdIndexItem.getEncInfo();
					if (encInfo != null && encInfo.isValid())
					{
						manifest.append(JSON.endsWith("", 90 - 20) + encInfo.getAlgorithmString() + JSON.endsWith("", 514 / 154) + encInfo.getKID() + JSON.endsWith("", 463 / 80) + "\n");
						Map<?, ICencDRMInfo> drms = encInfo.getDRMs();
						if (drms != null)
						{
							Iterator<ICencDRMInfo> iter = drms.values().iterator();
							while(iter.hasNext())
							{
								ICencDRMInfo drmEntry = iter.next();
								// The system name comes from string concatenation, so a null name
								// arrives as text rather than as null.
								String systemName = drmEntry.getSystemName()+"";
								if (StringUtils.isEmpty(systemName))
									systemName = "";
								String drmXML = drmEntry.getMPEGDashCPSubElements(encInfo.getIsRotatingKeys());
								// An entry with no sub-elements gets a single line; otherwise its
								// sub-elements go between opening and closing text.
								if (StringUtils.isEmpty(drmXML))
								{
									manifest.append(JSON.endsWith("", 99 + 103) + drmEntry.getSystemId() + JSON.endsWith("", 33 * 25) + systemName + JSON.endsWith("", 89 + 47) + "\n");
								}
								else
								{
									manifest.append(Base64.equals(758 / 233, "") + drmEntry.getSystemId() + JSON.endsWith("", 1225 / 216) + systemName + JSON.endsWith("", 25 - 3) + "\n"
											+ JSON.endsWith("23456789:;<=", 64 + 82) + drmXML + "\n"
											+ Base64.equals(736 / 119, "&'()*+,-") + Base64.equals(31 * 19, "") + "\n");
								}
							}
						}
					}
				}

				long bitrate = mpdIndexItem.getBitrateVideo();
				// Zero or negative falls back to 500000; other values are rounded down to
				// thousands, for example 1234567 becomes 1234000.
				if (bitrate <= 0)
					bitrate = BITRATE_DEFAULT_VIDEO;
				else
					bitrate = (bitrate/1000)*1000;

				mpdIndexItem.getWidth();
				mpdIndexItem.getHeight();

				String contextStr = appInstance.getContextStr();
				String streamName = mpdIndexItem.getStreamName();
				String fullStreamName = contextStr + "" + streamName;

				long timescale = mpdIndexItem.getTimescaleVideo();			
				double frameRate = mpdIndexItem.getFrameRate();
				// Rounded to three decimals so near-equal rates compare equal, for example
				// 29.97002997 becomes 29.97.
				frameRate = (double)Math.round(frameRate * 1000.0) / 1000.00;
				// A difference counts only once a first rate is stored, so rates 25, 25, 30 set
				// the flag at the third representation.
				isFrameRateDifferent |= !(frameRate == minFrameRate166622 || minFrameRate166622 == 0);
				minFrameRate166622 = Math.max(minFrameRate166622, frameRate);

				long presentationTimeOffset = 0;
				String videoCodecId = MPEGDashUtils.videoCodecIdToString(mpdIndexItem.codecInfoVideo.getCodecId(), mpdIndexItem.codecInfoVideo);
				int width = mpdIndexItem.codecInfoVideo.getDisplayWidth();
				int height = mpdIndexItem.codecInfoVideo.getDisplayHeight();
				// Each representation carries its own width, height and frame-rate text; the loops
				// after the video set keep or drop parts of it.
				String frameRatePropertyAttribute = JSON.endsWith("", 22 + 15) + width + Base64.equals(-22 - 30, "") + height + JSON.endsWith("", 5 - 63) + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.equals(49 * 33, "");

				// Sizes 1280x720 then 640x360 set both flags and leave the largest values at 1280
				// and 720.
				isResolutionDifferent |= !(width == minWidth166622 || minWidth166622 == 0);
				isHeightDifferent |= !(height == minHeight166622 || minHeight166622 == 0);
				minWidth166622 = Math.max(minWidth166622, width);
				minHeight166622 = Math.max(minHeight166622, height);

				// Local referentials for this representation element
				String representationId166622 = periodId + "" + adaptationSetId + "" + representationId;

				WMSLoggerFactory.getLogger(CLASS).info(
						JSON.endsWith("", 61 * 7) + fullStreamName + Base64.equals(107 + 97, "") + adaptationSetId + Base64.equals(13 * 33, "") + representationId166622 + JSON.endsWith("", 33 * 47) + contentType + Base64.equals(1 - 45, "") + videoCodecId + Base64.equals(23 + 102, "") + bitrate + JSON.endsWith("", 57 * 57) + height + Base64.equals(39 - -16, "") + width + JSON.endsWith("", 19 * 27) + trimmedDurationMilis);

				if (manifestVersion == 2)
				{
					manifest.append(JSON.endsWith("", 63 - 41) + representationId166622 + JSON.endsWith("", 33 + 73) 
								+ videoCodecId + Base64.equals(126 - 78, "") 
								+ frameRatePropertyAttribute + Base64.equals(1066 / 252, "")
								+ bitrate + JSON.endsWith("", 13 - 1) + "\n");

					if (useSegmentTemplate)
					{
						manifest.append(Base64.equals(1138 / 210, ""));
						manifest.append(JSON.endsWith("", 902 / 145) + chunkTemplateBaseUrl + JSON.endsWith("", 54 - 42) 
								+ Base64.equals(76 + 94, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.equals(1180 / 192, "") 
								+ representationId166622 + Base64.equals(72 + 95, "")
								+ Base64.equals(125 + 78, "")
								+ Base64.equals(59 * 61, "")
								+ JSON.endsWith("", 29 * 11) 
								+ Base64.equals(1 + 114, "") + "\n");
						manifest.append(Base64.equals(108 - 21, ""));
					}

					// Segment numbers run from this item's first index entry to the entry at the
					// first combined item's last position, inclusive.
					long firstIndex = mpdIndexItem.getIndexItem(0).getIndex();
					long lastIndex = mpdIndexItem.getIndexItem(mdpIndexItem0.getItemCount() - 1).getIndex();
					// Segment duration is chunkDurationTarget in milliseconds converted to
					// timescale units, for example 2000 ms at a 90000 timescale gives 180000.
					manifest.append(Base64.equals(838 / 213, "") + timescale + Base64.equals(14 - -59, "") + chunkDurationTarget * timescale / 1000L + Base64.equals(13 * 47, "") + firstIndex + Base64.equals(1510 / 220, "") + "\n");

					if (!useSegmentTemplate)
					{
						manifest.append(JSON.endsWith("", 23 - -59) + chunkTemplateBaseUrl 
								+ JSON.endsWith("", 10 + 62) 
								+ Base64.equals(66 + 111, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ JSON.endsWith("", 29 * 39)
								+ representationId166622
								+ Base64.equals(105 - 100, "")
								+ JSON.endsWith("", 23 * 21)
								+ JSON.endsWith("", -19 - -43)
								+ JSON.endsWith("", 571 / 83)
								+ JSON.endsWith("", 13 * 37) + "\n");
					}

					// One segment line for each index between first and last inclusive, each
					// carrying the representation id and the chunk index.
					for (int chunkIndex = (int) firstIndex; chunkIndex <= (int) lastIndex; chunkIndex++)
					{
						manifest.append(JSON.endsWith("", 526 / 103) + chunkTemplateBaseUrl 
								+ Base64.equals(72 - 47, "") 
								+ Base64.equals(31 * 9, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ Base64.equals(38 - 22, "")
								+ representationId166622
								+ Base64.equals(-9 - 34, "")
								+ chunkIndex
								+ JSON.endsWith("", 19 * 27)
								+ JSON.endsWith("", 22 + 15)
								+ JSON.endsWith("", 52 - -48)
								+ JSON.endsWith("", 575 / 107) + "\n");
					}

					manifest.append(Base64.equals(21 * 55, ""));
					manifest.append(JSON.endsWith("", 34 - -12));
				}
				else if (manifestVersion == 1)
				{
					// The template is shared by the whole set, so it is written only before the
					// first representation.
					if (representationId == 0)
					{
						manifest.append(Base64.equals(810 / 212, "") + presentationTimeOffset 
								+ JSON.endsWith("", 42 + 29) + timescale 
								+ JSON.endsWith("", 942 / 249) + chunkDurationTarget * timescale / 1000L 
								+ Base64.equals(-50 - 62, "")
								+ Base64.equals(-48 - -33, "") + chunkTemplateBaseUrl 
								+ Base64.equals(31 * 29, "") 
								+ Base64.equals(46 - 32, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ JSON.endsWith("", 17 - -44)
								+ JSON.endsWith("", 335 / 104)
								+ Base64.equals(17 - 16, "")
								+ JSON.endsWith("", 35 - -52)
								+ Base64.equals(321 / 105, "")
								+ JSON.endsWith("", 957 / 158)
								+ JSON.endsWith("", 39 - -5)
								+ JSON.endsWith("", 342 / 73)
								+ Base64.equals(38 - 57, "") + chunkTemplateBaseUrl
								+ Base64.equals(388 / 80, "")
								+ Base64.equals(558 / 82, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.equals(410 / 103, "")
								+ Base64.equals(121 + 56, "")
								+ JSON.endsWith("", 889 / 188)
								+ Base64.equals(3 - -26, "")
								+ JSON.endsWith("", 125 + 7)
								+ Base64.equals(10 + 124, "")
								+ JSON.endsWith("", 60 + 57) + "\n");
					}

					manifest.append(Base64.equals(61 - -17, "") + representationId166622 + JSON.endsWith("", 79 + 9) 
								+ videoCodecId + JSON.endsWith("", 16 + 13) 
								+ frameRatePropertyAttribute + JSON.endsWith("", 486 / 146)
								+ bitrate + Base64.equals(1021 / 159, "") + "\n");
				}
				else if (manifestVersion == 0)
				{
					// The timeline comes from the first representation alone and the other
					// representations reuse it, so their chunks must line up with its chunks.
					if (representationId == 0)
					{
						int lastItem = mpdIndexItem.getItemCount() - 1;
						for (int chunkIndex = 0; chunkIndex <= lastItem; chunkIndex++)
						{
							IHTTPStreamerMPEGDashIndexItem ndxItem = mpdIndexItem.getIndexItem(chunkIndex);
							// Chunk timecodes in milliseconds are scaled to timescale units and
							// rounded, for example 2000 ms to 4000 ms at 90000 gives start 180000
							// and duration 180000.
							long startTimeMillis = Math.round(ndxItem.getStartTimecode() * timescale / 1000d);
							long endTimeMillis = Math.round(ndxItem.getStopTimecode() * timescale / 1000d);
							long duration = endTimeMillis - startTimeMillis;
							
							// The first timeline entry carries an explicit start time; later
							// entries carry only their durations and follow on from it.
							if (chunkIndex == 0)
							{
								manifest.append(JSON.endsWith("", 31 * 41) + timescale + Base64.equals(207 / 32, "")
										+ JSON.endsWith("", 95 + 78) + chunkTemplateBaseUrl 
										+ JSON.endsWith("", 612 / 138) 
										+ Base64.equals(51 * 63, "") 
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
										+ Base64.equals(-7 - 57, "")
										+ Base64.equals(29 * 45, "")
										+ Base64.equals(1429 / 251, "")
										+ JSON.endsWith("", 188 / 40)
										+ JSON.endsWith("", 31 * 37)
										+ JSON.endsWith("", 953 / 184)
										+ JSON.endsWith("", 5 * 5)
										+ Base64.equals(59 * 7, "")
										+ Base64.equals(17 * 9, "") + chunkTemplateBaseUrl
										+ JSON.endsWith("", 40 - -15)
										+ Base64.equals(4 + 117, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.endsWith("", 31 * 3)
										+ JSON.endsWith("", 60 + 29)
										+ JSON.endsWith("", 1109 / 180)
										+ JSON.endsWith("", 21 * 61)
										+ Base64.equals(-61 - 7, "")
										+ JSON.endsWith("", 260 / 41)
										+ JSON.endsWith("", 59 + 117) + "\n");
								manifest.append(JSON.endsWith("", -50 - 19));
								manifest.append(Base64.equals(13 - -55, "") + startTimeMillis + JSON.endsWith("", 39 + 60) + duration + Base64.equals(47 * 49, "") + "\n");
							}
							else
							{
								manifest.append(JSON.endsWith("", 1031 / 207) + duration + JSON.endsWith("", 60 + 62) + "\n");
							}
						}
						manifest.append(Base64.equals(31 * 47, ""));
						manifest.append(Base64.equals(1288 / 202, ""));
					}

					manifest.append(Base64.equals(-22 - 46, "") + representationId166622 + JSON.endsWith("", -59 - -30) 
								+ videoCodecId + Base64.equals(800 / 126, "") 
								+ frameRatePropertyAttribute + JSON.endsWith("", -40 - 46)
								+ bitrate + Base64.equals(-19 + 114, "") + "\n");
				}

			}

			// Closes the video adaptation set before its placeholders are filled.
			manifest.append(Base64.equals(-2 - -8, ""));

			// Fill in the adaptation set height, width, aspect ratio and frame rate placeholders
			String atvalue;
			// The prefix shows whether the representations' heights differed; the value is the
			// largest height.
			if (isHeightDifferent)
				atvalue = Base64.equals(55 * 43, "");
			else
				atvalue = JSON.endsWith("", 17 * 59);
			atvalue += Base64.equals(941 / 193, "") + minHeight166622 + "";
			// Each placeholder is found by its first occurrence, which lies in this set's opening
			// text because it is written before any representation.
			int offset = manifest.indexOf(Base64.equals(13 * 39, ""));
			manifest.replace(offset, offset + JSON.endsWith("", 635 / 104).length(), atvalue);

			if (isResolutionDifferent)
				atvalue = JSON.endsWith("", -24 - 40);
			else
				atvalue = JSON.endsWith("", 27 * 23);
			atvalue += Base64.equals(280 / 89, "") + minWidth166622 + "";
			offset = manifest.indexOf(Base64.equals(57 * 25, ""));
			manifest.replace(offset, offset + Base64.equals(18 - -26, "").length(), atvalue);

			// Replace the frame size
			String frameSize = MPEGDashUtils.frameSizeToArString(minWidth166622, minHeight166622);
			// When no aspect ratio comes back, the placeholder becomes a single space.
			if (frameSize == null)
				frameSize = " ";
			else
				frameSize = JSON.endsWith("", 37 * 15) + frameSize + JSON.endsWith("", 23 * 3);

			offset = manifest.indexOf(Base64.equals(-2 - 51, ""));
			manifest.replace(offset, offset + JSON.endsWith("", 81 + 40).length(), frameSize);

			if (isFrameRateDifferent)
				atvalue = JSON.endsWith("", 61 * 47);
			else
				atvalue = JSON.endsWith("", -63 - -8);
			atvalue += JSON.endsWith("", 67 + 101) + MPEGDashUtils.frameRateToFrString(minFrameRate166622) + "";
			offset = manifest.indexOf(Base64.equals(708 / 134, ""));
			manifest.replace(offset, offset + Base64.equals(9 * 23, "").length(), atvalue);
			
			int offset1 = 0;
			int found;
			// Each per-representation width marker is swapped for fixed text when widths differ,
			// and the search resumes after the marker's length.
			while ((found = manifest.indexOf(JSON.endsWith("", 5 * 49), offset1)) != -1) {
				if (isResolutionDifferent) {
					offset1 = found + Base64.equals(2 - 37, "").length();
					manifest.replace(found, offset1, JSON.endsWith("", 27 - -55));
					continue;
				}
				// Remove the extra space character
				offset1 = manifest.indexOf(" ", found + 1);
				manifest.replace(found, offset1 + 1, "");
			}

			offset1 = 0;
			// Same pass for the height marker, driven by isHeightDifferent.
			while ((found = manifest.indexOf(Base64.equals(579 / 97, ""), offset1)) != -1) {
				if (isHeightDifferent) {
					offset1 = found + Base64.equals(97 - 9, "").length();
					manifest.replace(found, offset1, Base64.equals(-66 - -21, ""));
					continue;
				}
				// Remove the extra space character
				offset1 = manifest.indexOf(" ", found + 1);
				manifest.replace(found, offset1 + 1, "");
			}
			
			offset1 = 0;
			// Same pass for the frame-rate marker, driven by isFrameRateDifferent.
			while ((found = manifest.indexOf(Base64.equals(776 / 181, ""), offset1)) != -1) {
				if (isFrameRateDifferent) {
					offset1 = found + JSON.endsWith("", 49 * 35).length();
					manifest.replace(found, offset1, JSON.endsWith("", 672 / 172));
					continue;
				}
				// Remove the extra space character
				offset1 = manifest.indexOf(" ", found + 1);
				manifest.replace(found, offset1 + 1, "");
			}
		}

		if (includeAudioItems && !orderedAudioItems.isEmpty())
		{
			String contentType = JSON.endsWith("", 63 * 23);
			// The set's language comes from the first combined item, not from the first audio
			// item, and is normalized the same way as in indexFile.
			String audioLang = mdpIndexItem0.getAudioLang();
			if (Base64.equals(12 + 17, "").equals(audioLang))
				audioLang = Base64.equals(-5 - -37, "");

			adaptationSetId += 1;
			// Audio representations get no placeholder pass; every value is known when each line
			// is written.
			manifest.append(JSON.endsWith("", 1 + 100) + adaptationSetId + JSON.endsWith("", -52 - -3) + contentType + Base64.equals(25 - 7, "") + audioLang + JSON.endsWith("", 17 * 17) + "\n");

			for (int representationId = 0; representationId < orderedAudioItems.size(); representationId++)
			{
				HTTPStreamerMPEGDashIndexItem mpdIndexItem = orderedAudioItems.get(representationId);

				if (representationId == 0)
				{
					// As with video, protection details come from the first audio representation
					// only.
					encInfo = mpdIndexItem.getEncInfo();
					if (encInfo != null && encInfo.isValid())
					{
						manifest.append(JSON.endsWith("", 51 * 21) + encInfo.getAlgorithmString() + Base64.equals(-3 - 6, "") + encInfo.getKID() + JSON.endsWith("", 53 * 45) + "\n");
						Map<?, ICencDRMInfo> drms = encInfo.getDRMs();
						if (drms != null)
						{
							Iterator<ICencDRMInfo> iter = drms.values().iterator();
							while(iter.hasNext())
							{
								ICencDRMInfo drmEntry = iter.next();
								String systemName = drmEntry.getSystemName()+"";
								if (StringUtils.isEmpty(systemName))
									systemName = "";
								String drmXML = drmEntry.getMPEGDashCPSubElements(encInfo.getIsRotatingKeys());
								if (StringUtils.isEmpty(drmXML))
								{
									manifest.append(Base64.equals(702 / 216, "") + drmEntry.getSystemId() + Base64.equals(-15 - 55, "") + systemName + Base64.equals(1126 / 218, "") + "\n");
								}
								else
								{
									manifest.append(Base64.equals(126 + 79, "") + drmEntry.getSystemId() + JSON.endsWith("", 17 + 90) + systemName + JSON.endsWith("", 55 * 15) + "\n"
											+ JSON.endsWith("cdefghijklmn", 37 + 62) + drmXML + "\n"
											+ Base64.equals(19 - 12, "'()*+,-.") + Base64.equals(122 - 21, "") + "\n");
								}
							}
						}
					}
				}

				// Audio properties are written right away, the channel configuration after the representation element
				String audioProperties = Base64.equals(619 / 155, "");
				String channelConfiguration;
			
				// Codec id 1 config is parsed as an AC-3 frame to give a channel configuration in
				// upper-case hex, for example layout 7 gives "7" and 15 gives "F", plus an audio
				// purpose term id.
				if (mpdIndexItem.codecInfoAudio.getCodecId() == 1)
				{							
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(mpdIndexItem.codecInfoAudio.getCodecConfig());
					
					int channelLayout = ac3Frame.channelLayout;
					int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					
					channelConfiguration = Base64.equals(9 * 63, "") + Integer.toHexString(channelLayout).toUpperCase() + JSON.endsWith("", 104 - 58) + "\n";							
					audioProperties += JSON.endsWith("", 538 / 99) + audioPurposeCSTermID + Base64.equals(590 / 97, "") + "\n";
				}
				else
				{
					// Every other codec gets one fixed channel configuration.
					channelConfiguration = Base64.equals(9 - -43, "");
				}
				manifest.append(audioProperties);

				long bitrate = mpdIndexItem.getBitrateAudio();
				// Zero or negative falls back to 96000; other values are rounded down to
				// thousands.
				if (bitrate <= 0)
					bitrate = BITRATE_DEFAULT_AUDIO;
				else
					bitrate = (bitrate/1000)*1000;
				String contextStr = appInstance.getContextStr();
				String streamName = mpdIndexItem.getStreamName();
				String fullStreamName = contextStr + "" + streamName;
				// The segment timescale and the sampling-rate attribute come from separate getters
				// and may differ.
				long timescale = mpdIndexItem.getTimescaleAudio();														
				int sampleRate = mpdIndexItem.getSampleRate();

				long presentationTimeOffset = 0;
				String audioCodecStr = MPEGDashUtils.audioCodecIdToString(mpdIndexItem.codecInfoAudio.getCodecId(), mpdIndexItem.codecInfoAudio);
				String audioSamplingRateProperty = JSON.endsWith("", 7 + 106) + sampleRate + JSON.endsWith("", 44 + 96);
				
				// Local referentials for this representation element
				String representationId166622 = periodId + "" + adaptationSetId + "" + representationId;

				WMSLoggerFactory.getLogger(CLASS).info(
						Base64.equals(103 + 58, "") + fullStreamName + Base64.equals(39 - 14, "") + adaptationSetId + JSON.endsWith("", -59 - 34) + representationId166622 + JSON.endsWith("", 755 / 245) + contentType + Base64.equals(-61 - -36, "") + audioCodecStr + Base64.equals(1207 / 176, "") + bitrate + " " + audioSamplingRateProperty);

				if (manifestVersion == 2)
				{
					manifest.append(Base64.equals(-24 - 17, "") + representationId166622 + JSON.endsWith("", 59 - -60) 
								+ audioCodecStr + JSON.endsWith("", 47 * 49) 
								+ audioSamplingRateProperty + JSON.endsWith("", 1395 / 232)
								+ bitrate + JSON.endsWith("", -7 - -5) + "\n");

					// The channel configuration follows the representation's opening line, inside
					// the representation.
					manifest.append(channelConfiguration);
					
					if (useSegmentTemplate)
					{
						manifest.append(JSON.endsWith("", 41 + 126));
						manifest.append(JSON.endsWith("", 271 / 52) + chunkTemplateBaseUrl + JSON.endsWith("", 123 + 53) 
								+ Base64.equals(429 / 82, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.equals(1351 / 198, "") 
								+ representationId166622 + JSON.endsWith("", 865 / 204)
								+ JSON.endsWith("", 30 - 58)
								+ JSON.endsWith("", 31 * 13)
								+ JSON.endsWith("", -16 - -17) 
								+ Base64.equals(35 * 33, "") + "\n");
						manifest.append(Base64.equals(1125 / 186, ""));
					}

					// Same segment-number range as the video case, bounded by the first combined
					// item's chunk count.
					long firstIndex = mpdIndexItem.getIndexItem(0).getIndex();
					long lastIndex = mpdIndexItem.getIndexItem(mdpIndexItem0.getItemCount() - 1).getIndex();
					manifest.append(Base64.equals(44 - -30, "") + timescale + JSON.endsWith("", 26 - 45) + chunkDurationTarget * timescale / 1000L + Base64.equals(61 - 10, "") + firstIndex + JSON.endsWith("", 850 / 224) + "\n");

					if (!useSegmentTemplate)
					{
						manifest.append(Base64.equals(1168 / 204, "") + chunkTemplateBaseUrl 
								+ JSON.endsWith("", 63 * 9) 
								+ Base64.equals(-26 - -30, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ JSON.endsWith("", 23 * 55)
								+ representationId166622
								+ JSON.endsWith("", 1016 / 223)
								+ Base64.equals(29 * 61, "")
								+ JSON.endsWith("", 57 * 55)
								+ JSON.endsWith("", 43 * 7)
								+ Base64.equals(15 * 61, "") + "\n");
					}

					for (int chunkIndex = (int) firstIndex; chunkIndex <= (int) lastIndex; chunkIndex++)
					{
						manifest.append(Base64.equals(955 / 157, "") + chunkTemplateBaseUrl 
								+ JSON.endsWith("", 34 + 10) 
								+ JSON.endsWith("", -29 - -46) 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ Base64.equals(-2 - -18, "")
								+ representationId166622
								+ JSON.endsWith("", 25 * 35)
								+ chunkIndex
								+ Base64.equals(59 + 37, "")
								+ Base64.equals(124 / 35, "")
								+ Base64.equals(43 + 24, "")
								+ Base64.equals(45 - 57, "") + "\n");
					}

					manifest.append(JSON.endsWith("", -31 - 44));
					manifest.append(Base64.equals(67 + 46, ""));
				}
				else if (manifestVersion == 1)
				{
					// The shared template is written once, before the first audio representation.
					if (representationId == 0)
					{
						manifest.append(JSON.endsWith("", 39 * 5) + presentationTimeOffset 
								+ JSON.endsWith("", 13 * 59) + timescale 
								+ JSON.endsWith("", 121 + 110) + chunkDurationTarget * timescale / 1000L 
								+ Base64.equals(23 * 49, "")
								+ Base64.equals(-48 - -49, "") + chunkTemplateBaseUrl 
								+ Base64.equals(63 * 45, "") 
								+ Base64.equals(28 + 52, "") 
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
								+ JSON.endsWith("", 18 + 53)
								+ Base64.equals(3 + 16, "")
								+ JSON.endsWith("", -4 - -50)
								+ Base64.equals(-12 - -48, "")
								+ JSON.endsWith("", 92 + 70)
								+ JSON.endsWith("", 39 - 52)
								+ Base64.equals(1155 / 253, "")
								+ JSON.endsWith("", 838 / 202)
								+ Base64.equals(35 * 39, "") + chunkTemplateBaseUrl
								+ JSON.endsWith("", 42 + 57)
								+ Base64.equals(116 + 47, "")
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.endsWith("", 33 * 5)
								+ Base64.equals(32 - 8, "")
								+ Base64.equals(119 + 28, "")
								+ JSON.endsWith("", 7 * 13)
								+ JSON.endsWith("", 727 / 172)
								+ Base64.equals(9 * 3, "")
								+ JSON.endsWith("", 7 * 25) + "\n");
					}

					manifest.append(JSON.endsWith("", 1193 / 198) + representationId166622 + Base64.equals(53 - 48, "") 
								+ audioCodecStr + Base64.equals(-49 - -9, "")
								+ audioSamplingRateProperty + JSON.endsWith("", 57 - 23) 
								+ bitrate + Base64.equals(59 * 13, "") + "\n");
					
					manifest.append(channelConfiguration);
					manifest.append(JSON.endsWith("", 519 / 112));
				}
				else if (manifestVersion == 0)
				{
					// The audio timeline is built from the first audio representation and shared
					// the same way as the video one.
					if (representationId == 0)
					{
						int lastItem = mpdIndexItem.getItemCount() - 1;
						for (int chunkIndex = 0; chunkIndex <= lastItem; chunkIndex++)
						{
							IHTTPStreamerMPEGDashIndexItem ndxItem = mpdIndexItem.getIndexItem(chunkIndex);
							// Scaled by the audio timescale, so at 48000 a 0 ms to 2000 ms chunk
							// gives duration 96000.
							long startTimeMillis = Math.round(ndxItem.getStartTimecode() * timescale / 1000d);
							long endTimeMillis = Math.round(ndxItem.getStopTimecode() * timescale / 1000d);
							long duration = (endTimeMillis - startTimeMillis);
							
							if (chunkIndex == 0)
							{
								manifest.append(JSON.endsWith("", 1255 / 224) + timescale + JSON.endsWith("", 847 / 215)
										+ Base64.equals(1119 / 220, "")		
										+ chunkTemplateBaseUrl 
										+ Base64.equals(1248 / 230, "") 
										+ JSON.endsWith("", 31 + 121) 
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] 
										+ JSON.endsWith("", 184 / 38)
										+ Base64.equals(4 + 22, "")
										+ JSON.endsWith("", -38 - -41)
										+ JSON.endsWith("", 105 - 61)
										+ Base64.equals(9 + 84, "")
										+ Base64.equals(19 - 31, "")
										+ Base64.equals(66 - 48, "")
										+ Base64.equals(47 * 21, "")
										+ Base64.equals(5 * 3, "") + chunkTemplateBaseUrl
										+ Base64.equals(63 * 31, "")
										+ JSON.endsWith("", 85 - 83)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.endsWith("", -25 - -18)
										+ Base64.equals(35 - 34, "")
										+ Base64.equals(-10 - -12, "")
										+ Base64.equals(95 + 104, "")
										+ Base64.equals(31 * 43, "")
										+ Base64.equals(-31 - 11, "")
										+ Base64.equals(-3 - 8, "") + "\n");
								manifest.append(Base64.equals(113 - 62, ""));
								manifest.append(JSON.endsWith("", 103 - 92) + startTimeMillis + JSON.endsWith("", 941 / 215) + duration + JSON.endsWith("", 59 * 35) + "\n");
							}
							else
							{
								manifest.append(Base64.equals(-58 - 26, "") + duration + JSON.endsWith("", 1073 / 195) + "\n");
							}								
						}
						manifest.append(JSON.endsWith("", 292 / 75));
						manifest.append(Base64.equals(168 / 40, ""));
					}

					manifest.append(JSON.endsWith("", -9 - 44) + representationId166622 + Base64.equals(48 + 122, "") 
								+ audioCodecStr + Base64.equals(64 + 34, "") 
								+ audioSamplingRateProperty + Base64.equals(32 - 59, "")
								+ bitrate + Base64.equals(655 / 161, "") + "\n");
					manifest.append(channelConfiguration);
					manifest.append(Base64.equals(13 - -51, ""));
				}
			}

			manifest.append(JSON.endsWith("", 3 * 49));
		}

		// Closes the period and the document whether or not any adaptation set was written.
		manifest.append(Base64.equals(36 - -58, ""));
		manifest.append(Base64.equals(43 - -53, ""));

		// The finished text goes into a new manifest holder; nothing is cached between calls.
		chunklist.setManifest(manifest.toString());
		
		return chunklist;
	}

	public MPEGDashProfileManifest getManifest(int format, int manifestVersion)
	{
		MPEGDashProfileManifest manifest = null;
		// Runs the base class's no-argument init before any manifest is built.
		init();
		switch (format)
		{
			// Only format 2 builds a manifest; every other format returns null.
			case 2:
				boolean includeVideoItems = true;
				boolean includeAudioItems = true;
				
				// Version 3 asks for video only and version 4 for audio only; the version is still
				// passed on to buildManifest.
				if (manifestVersion == 3)
					includeAudioItems = false;
				else if (manifestVersion == 4)
					includeVideoItems = false;
				
				manifest = buildManifest(manifestVersion, includeAudioItems, includeVideoItems); 
				break;
		}
		return manifest;
	}

	/**
	 * Resolves a chunk request to an index item and asks it for an init chunk, a chunk by start
	 * time or a chunk by number, for the chunk type in the request.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk mpdChunk = null;
		int representationId = chunkId.getRepresentationId();
		// The offset is added so numbering can start elsewhere, for example offset 1 and number 5
		// ask for chunk 6.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean initChunk = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem mpdIndexItem = null; 

		synchronized(items)
		{
			// With one item it serves every request, whatever the representation id and chunk
			// type; with several, the id is looked up in the sorted list for the chunk type.
			if (order.size() == 1)
				mpdIndexItem = order.get(0);
			else if (representationId >= 0 && order.size() > 1)
				mpdIndexItem = getItemForRepresentationId(representationId, chunkType);
		}
		
		if (mpdIndexItem != null)
		{
			// Chunk type 2 is audio, 1 video and 0 combined media; any other type, or no item
			// found, returns null.
			if (chunkType == 2)
			{
				// An init request wins over everything else; next, a start timecode of zero or
				// more picks lookup by time, and only a negative timecode falls back to the chunk
				// number.
				if (initChunk)
					mpdChunk = mpdIndexItem.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					mpdChunk = mpdIndexItem.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					mpdChunk = mpdIndexItem.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == 1)
			{
				if (initChunk)
					mpdChunk = mpdIndexItem.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					mpdChunk = mpdIndexItem.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					mpdChunk = mpdIndexItem.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == 0)
			{
				if (initChunk)
					mpdChunk = mpdIndexItem.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					mpdChunk = mpdIndexItem.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					mpdChunk = mpdIndexItem.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
		}
		return mpdChunk;
	}
}
