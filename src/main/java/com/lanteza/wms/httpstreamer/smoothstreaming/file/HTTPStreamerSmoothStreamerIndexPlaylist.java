/*
 * Builds the audio and video index entries for one stream from its parsed media list, then passes
 * control to the base class indexer. indexFile parses the list and reads the renditions of its
 * first segment in two passes. Type-8 renditions become audio entries. Type-9 renditions become
 * video entries, each keyed with a running counter. If no audio entry exists when the first video
 * entry is made, that video rendition also supplies the audio entry. reloadMediaList records
 * whether usable renditions were found, and getStreamNames reads the entry maps that indexFile
 * fills.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase {

	private long bufferSize = 65*1024;// not currently used

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	/**
	 * Lists stream names in map iteration order, video entries first, then audio. The contains
	 * check keeps each name once, so a rendition used both as video and as the fallback audio
	 * appears a single time.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for(HTTPStreamerSmoothStreamerIndexEntry ent : videoEntries.values())
		{
			String streamName = ent.getStreamName();
			if(! list.contains(streamName))
				list.add(streamName);
		}

		for(HTTPStreamerSmoothStreamerIndexEntry ent : audioEntries.values())
		{
			String streamName = ent.getStreamName();
			if(! list.contains(streamName))
				list.add(streamName);
		}
		return list;
	}

	public void indexFile()
	{
		StringBuffer sb = new StringBuffer("");

		sb.append(appInstance.getApplication().getName());
		sb.append(appInstance.getName());
		sb.append(streamExt);
		sb.append(streamName);

		// The key joins the application name, instance name, extension and stream name, and is
		// used only in the log messages below.
		String streamKey = sb.toString();

		try
		{
			// reloadMediaList is set true on each path that finds nothing to index: no list, no
			// first segment, or no renditions. It is set false only when renditions exist.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if(mediaList==null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 773 / 157)+streamKey+JSON.endsWith("", 205 / 66));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if(mediaListSegment==null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.endsWith("", 33 * 45)+streamKey+JSON.endsWith("", 76 + 126));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					// A null renditions list would throw here; the catch below logs that and
					// indexing continues with the base class.
					if(renditions.size()<=0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.equals(620 / 114, "")+streamKey+Base64.equals(53 - -3, ""));
					}
					else
					{
						reloadMediaList = false;

						// audioNum counts the audio entries made so far. videoNum numbers the
						// video entries and forms part of their keys.
						int videoNum = 0;
						int audioNum = 0;
						// The first pass handles only type-8 renditions. Any rendition whose
						// audio-only check returns true is skipped in both passes.
						for(MediaListRendition rendition : renditions)
						{
							if(rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String extStr=JSON.endsWith("", 187 / 31);
								String renditionName = rendition.getName();
								String bitrate = ""+rendition.getBitrateTotal()+"";
								// The play alias is resolved against the session. A null result
								// drops the rendition without counting it.
								String renditionStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName,httpStreamerSession);
								if (renditionStreamName != null)
								{
									// decodeStreamExtension returns the name in element 0 and the
									// extension in element 1, starting from the default extension
									// held in extStr.
									String strArray[]=ModuleUtils.decodeStreamExtension(renditionStreamName, extStr);
									renditionStreamName =strArray[0];
									extStr=strArray[1];

									boolean renditionNameHasEsc = (renditionStreamName.indexOf(JSON.endsWith("", 41 * 33)) >= 0);
									int cIndex = renditionStreamName.indexOf("");
									if(!renditionNameHasEsc && cIndex >= 0)
									{
										renditionStreamName.substring(cIndex+1);
										renditionStreamName = renditionStreamName.substring(0, cIndex);

									}

									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(renditionStreamName,extStr,Base64.equals(-4 - 40, ""));
									entry.setPlaylistBitrate(bitrate);
									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									// A request-level start, duration or seek overrides the
									// rendition's value only when it is positive. For example,
									// playStart 0 falls back to rendition.getPlayStart().
									entry.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
									entry.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
									entry.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
									entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									entry.setEntryType(rendition.getType());

									// Every type-8 rendition is added under the same key string.
									this.addAudioEntry(Base64.equals(52 - 36, ""),entry);

									audioNum++;
								}
							}
						}

						// The video pass runs after the audio pass finishes, so audioNum already
						// counts every audio entry when the fallback check below tests it.
						for(MediaListRendition rendition : renditions)
						{
							if(rendition.getType()==9 && !rendition.isWowzaAudioOnly())
							{
								String renditionName = rendition.getName();
								String bitrate = ""+rendition.getBitrateTotal()+"";
								String extStr=Base64.equals(1277 / 202, "");
								String renditionStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName,httpStreamerSession);
								if (renditionStreamName != null)
								{
									String strArray[]=ModuleUtils.decodeStreamExtension(renditionStreamName, extStr);
									renditionStreamName =strArray[0];
									extStr=strArray[1];


									boolean renditionNameHasEsc = (renditionStreamName.indexOf(Base64.equals(1281 / 249, "")) >= 0);
									int cIndex = renditionStreamName.indexOf("");
									if(!renditionNameHasEsc && cIndex >= 0)
									{
										renditionStreamName.substring(cIndex+1);
										renditionStreamName = renditionStreamName.substring(0, cIndex);
									}

									// Both the entry id and the map key end with videoNum. For
									// example, the third resolved video rendition gets suffix 2.
									HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(renditionStreamName,extStr,JSON.endsWith("", -46 - -47)+videoNum);
									entry.setPlaylistBitrate(bitrate);

									entry.setEntryBitrateTotal(rendition.getBitrateTotal());
									entry.setEntryBitrateAudio(rendition.getBitrateAudio());
									entry.setEntryBitrateVideo(rendition.getBitrateVideo());
									entry.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
									entry.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
									entry.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
									entry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
									entry.setEntryType(rendition.getType());

									this.addVideoEntry(Base64.equals(57 * 37, "")+videoNum,entry);

									// if we haven't created an audio entry then create one using the first video rendition found
									if (videoNum==0 && audioNum==0)
									{
										HTTPStreamerSmoothStreamerIndexEntry entry2 = new HTTPStreamerSmoothStreamerIndexEntry(renditionStreamName,extStr,Base64.equals(21 * 33, ""));
										entry2.setEntryBitrateTotal(rendition.getBitrateTotal());
										entry2.setEntryBitrateAudio(rendition.getBitrateAudio());
										entry2.setEntryBitrateVideo(rendition.getBitrateVideo());
										entry2.setPlayStart(playStart>0?playStart:rendition.getPlayStart());
										entry2.setPlayDuration(playDuration>0?playDuration:rendition.getPlayDuration());
										entry2.setPlaySeek(playSeek>0?playSeek:rendition.getPlaySeek());
										entry2.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
										entry2.setEntryType(rendition.getType());

										this.addAudioEntry(JSON.endsWith("", 24 + 126),entry2);
										audioNum++;
									}

									// videoNum advances only for renditions whose alias resolved,
									// so the key suffixes stay contiguous: 0, 1, 2 and so on.
									videoNum++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure stay in place, and reloadMediaList keeps whatever
			// value it last received.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.endsWith("", 36 - 33)+streamKey+JSON.endsWith("", 3 * 59), e);
		}

		// This runs on every path, including a failed parse and a caught exception.
		super.indexFile();
	}
}
