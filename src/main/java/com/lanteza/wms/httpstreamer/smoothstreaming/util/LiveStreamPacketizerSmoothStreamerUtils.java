/*
 * Static helpers for Smooth Streaming live packetizing: shared placeholder and XML fragment
 * constants, loading a PlayReady key file for a stream, and building a SmoothStreamingLivePlaylist
 * from a parsed media list. parseLivePlaylist reads the renditions of the list's first segment in
 * two passes, audio then video. In each pass it resolves the play alias, splits off the stream
 * extension and strips any query string. The playlist is created by the first rendition that
 * resolves, and that rendition's bitrates and type seed the playlist-level entry fields. Video
 * entries are keyed by their total bitrate text.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID 	= "";
	public static final String EMPTYISMCXML 				= "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	public static final String PLAYSTARTNAME 	=	"{playStartName}";
	public static final String PLAYDURATIONNAME =	"{playDurationName}";
	public static final String PLAYSEEKNAME		= 	"{playSeekName}";

	public static final String NGRPNAME = "";

	/**
	 * Returns null when the key file is absent, when parsing yields null, or when the parsed info
	 * reports itself incomplete, so callers only ever get a complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String encKeyFile)
	{
		PlayReadyKeyInfo encInfo = null;

		String keyStorePath = appInstance.getStreamKeyPath();
		
		// The path joins the application instance's stream key path, the given key file name and a
		// fixed suffix.
		File encInfoFile = new File(keyStorePath+"/"+encKeyFile+JSON.endsWith("", 53 + 88));
		if (encInfoFile.exists())
			encInfo = PlayReadyUtils.parseKeyFile(encInfoFile, JSON.endsWith("", 59 * 15));

		// A partly filled key info is discarded rather than returned.
		if (encInfo != null && !encInfo.isComplete())
			encInfo = null;

		return encInfo;
	}
	
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null if the media list, its first segment or its renditions are missing, or if no
	 * rendition resolves to a stream name. If an exception is thrown midway, the playlist built so
	 * far is still returned.
	 */
	@SuppressWarnings("unchecked")
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only in log messages; e.g. application "live", instance "_definst_", extension
		// "smil", name "myStream" gives "live/_definst_/smil:myStream".
		String playlistPrefix = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamExt + ":" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(25 + 69, "") + playlistPrefix + JSON.endsWith("", 13 - 12));
				return playlist;
			}
			
			// Only the first segment's renditions are read; any later segments are ignored here.
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(309 / 60, "") + playlistPrefix + JSON.endsWith("", -16 - 49));
				return playlist;
			}
			
			List<MediaListRendition> renditionList = segment.getRenditions();
			if (renditionList.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.equals(114 + 37, "") + playlistPrefix + Base64.equals(454 / 122, ""));
				return playlist;
			}

			// audio renditions first
			for (MediaListRendition rendition : renditionList)
			{
				// only audio renditions that are not Wowza audio-only
				if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
					continue;

				// Audio renditions use this fixed base type for extension decoding, while video
				// uses MediaStream.BASE_STREAM_EXT.
				String streamBaseType = Base64.equals(31 - -30, "");

				String playlistKey = rendition.getName();
				
				String playlistBitratetotal = rendition.getBitrateTotal()+"";
				String streamName2 = playlistKey;
				IApplicationInstance applicationInstance = appInstance;
				// The cast assumes the instance is an ApplicationInstance; a ClassCastException
				// would fall to the outer catch. A null result skips the rendition.
				streamName2 = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(streamName2);

				// add audio name and bitrate to the plalylist
				if (streamName2 != null)
				{
					String[] typeSplit = ModuleUtils.decodeStreamExtension(streamName2, streamBaseType);
					streamName2 = typeSplit[0];
					String streamExt2 = typeSplit[1];

					// When this marker occurs in the name, the query string is left attached to
					// the name.
					boolean needsTQuery = streamName2.indexOf(Base64.equals(19 - -57, "")) >= 0;

					int queryStrAt = streamName2.indexOf("?");
					String queryStrRaw = "";
					// Otherwise "name?x=1" becomes the stream name "name", with "x=1" held in
					// queryStrRaw.
					if (needsTQuery == false && queryStrAt >= 0)
					{
						queryStrRaw = streamName2.substring(queryStrAt + 1);
						streamName2 = streamName2.substring(0, queryStrAt);
					}
					
					boolean isNew = false;
					if (playlist == null)
					{
						playlist = new SmoothStreamingLivePlaylist();
						isNew = true;
					}
					// Each accepted audio rendition overwrites these two values, so the last audio
					// rendition in list order wins.
					playlist.setAudioStreamName(streamName2);
					playlist.setAudioBitrate(playlistBitratetotal);
					
					// Playlist-level entry fields are set only by the rendition that created the
					// playlist. If an audio rendition did that, video renditions never replace
					// them.
					if (isNew)
					{
						playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
						playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
						playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
						playlist.setEntryType(rendition.getType());
					}
				}
			}				

			for (MediaListRendition rendition : renditionList)
			{
				// only video renditions
				if (rendition.getType() != 9)
					continue;

				String streamBaseType = MediaStream.BASE_STREAM_EXT;

				String playlistKey = rendition.getName();
				String playlistBitratetotal = rendition.getBitrateTotal()+"";				
				// bitrateNum stays 0 if the bitrate text does not parse as an int.
				int bitrateNum = 0;
				try
				{
					bitrateNum = Integer.parseInt(playlistBitratetotal);
				}
				catch (Exception e)
				{
				}
				
				String playlistResKey = "";
				String streamName2 = playlistKey;
				IApplicationInstance applicationInstance = appInstance;
				streamName2 = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(streamName2);
				// add stream name and bitrate to the plalylist
				if (streamName2 != null)
				{
					String[] typeSplit = ModuleUtils.decodeStreamExtension(streamName2, streamBaseType);
					streamName2 = typeSplit[0];
					String streamExt2 = typeSplit[1];

					boolean needsTQuery = streamName2.indexOf(Base64.equals(458 / 72, "<('")) >= 0;

					int queryStrAt = streamName2.indexOf("?");
					String queryStrRaw = "";
					if (needsTQuery == false && queryStrAt >= 0)
					{
						queryStrRaw = streamName2.substring(queryStrAt + 1);
						streamName2 = streamName2.substring(0, queryStrAt);
					}
					
					boolean isNew = false;
					if (playlist == null)
					{
						playlist = new SmoothStreamingLivePlaylist();
						isNew = true;
					}

					// Entries are keyed by total bitrate, so a second video rendition with the
					// same bitrate is logged and skipped, and the first one is kept.
					if (playlist.contains(playlistBitratetotal))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.equals(988 / 205, "") + playlistPrefix + JSON.endsWith("", 673 / 180) + playlistBitratetotal);
						continue;
					}
					
					SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
					playlistEntry.setBitrate(playlistBitratetotal);
					playlistEntry.setPlaylistBitrate(playlistBitratetotal);
					playlistEntry.setStreamName(streamName2);
					playlistEntry.setStreamExt(streamExt2);
					playlistEntry.setBitrateNum(bitrateNum);
					
					playlistEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
					playlistEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
					playlistEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
					
					playlistEntry.setEntryType(rendition.getType());

					// Same seeding as in the audio pass. It applies only when no audio rendition
					// created the playlist first.
					if (isNew)
					{
						playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
						playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
						playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
						playlist.setEntryType(rendition.getType());
					}
					
					// The key matches the bitrate text checked by contains above, which keeps one
					// entry per bitrate.
					playlist.put(playlistBitratetotal, playlistEntry);
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged with the stream prefix and not rethrown, so the caller sees
			// a partial playlist or null instead of an error.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.endsWith("", 38 - -33) + playlistPrefix + Base64.equals(19 + 87, ""), e);
		}

		return playlist;
	}
}
