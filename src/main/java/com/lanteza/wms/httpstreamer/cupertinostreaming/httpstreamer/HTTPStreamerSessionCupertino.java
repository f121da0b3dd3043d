/*
 * Tracks an HLS session's VOD indexes in a map keyed by every request value that shapes an index.
 * It creates and caches them under the map's lock and closes them all at shutdown. Chunk logging
 * holds the inherited lock and moves the stream position to each chunk's end, treating a break in
 * VOD chunk numbers as a seek. For a VOD transcoder session it lists each usable rendition, with
 * its bitrate, codecs and resolution, in the inherited order list and map.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HLS (cupertino) HTTP session: holds the VOD indexes the session has opened and logs its chunk requests.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by its own monitor, separate from the inherited lock used for chunk logging.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Holds the index of the last VOD chunk logged, or -1 until the first, so the first chunk
	 * never counts as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
	}

	/**
	 * The indexes are copied and the map is cleared under the lock, but they are closed outside
	 * it, so a slow close doesn't hold up getIndex. Each failure is logged and the remaining
	 * indexes still close.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> toClose = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			toClose.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : toClose)
		{
			try
			{
				index.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.closeAllIndexes: " + e.toString());
			}
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes close before the base shuts down. The disconnect line is logged only for a
		// validated session, with logging values set just for it and cleared afterward.
		closeAllIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 78 - 37), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Every value is joined with '|' and a null vodTranscodeNGRP becomes empty, so two requests
	 * share an index only if all seven values match. For example, a, mp4, a, 0, 0, 0 and null give
	 * a|mp4|a|0|0|0|.
	 */
	private static String indexKey(String requestStreamName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		return requestStreamName + "|" + streamExt + "|" + streamName + "|" + playStart + "|" + playDuration + "|" + playSeek + "|" + (vodTranscodeNGRP == null ? "" : vodTranscodeNGRP);
	}


	/**
	 * Returns the index of a VOD file or media list, creating, opening and indexing it on first use.
	 * Returns null when the source can't be indexed.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String requestStreamName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		String key = indexKey(requestStreamName, streamExt, streamName, playStart, playDuration, playSeek, vodTranscodeNGRP);
		IHTTPStreamerCupertinoIndex index = null;
		// The whole lookup and any indexing run under the map lock, so concurrent requests for any
		// key wait while a new index is built.
		synchronized (indexes)
		{
			index = indexes.get(key);

			// an index whose media list could not be read is retried on the next request
			if (index != null && index.isReloadMediaList())
			{
				indexes.remove(key);
				// Close failures are ignored, because the entry is already out of the map and is
				// rebuilt below.
				try
				{
					index.close();
				}
				catch (Exception e)
				{
				}
				index = null;
			}

			if (index == null)
			{
				boolean initSuccess = false;
				try
				{
					// The steps run init, open, then indexFile. An index that still asks for its
					// media list to be reloaded counts as failed and is not cached.
					index = new HTTPStreamerCupertinoIndexPlaylist();
					index.init(appContext, httpSession, requestStreamName, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);
					initSuccess = !index.isReloadMediaList();
					if (initSuccess)
					{
						// Only an index that is cached leads to indexing the transcoder session,
						// with the same vodTranscodeNGRP; a null httpSession skips this step.
						TranscoderVODSession transcoderVODSession = httpSession == null ? null : httpSession.getTranscoderVODSession();
						if (transcoderVODSession != null)
							transcoderVODSession.index(appContext, vodTranscodeNGRP);
						indexes.put(key, index);
					}
				}
				catch (Exception e)
				{
					// Any exception while building is logged with its stack trace and treated like
					// a failed index.
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex[" + requestStreamName + "]: ", e);
					initSuccess = false;
				}

				// A failed index is closed and null is returned, so the next request starts over.
				if (!initSuccess)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e1)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		// The cast requires the session passed in to be an HTTPStreamerSessionCupertino; any other
		// type throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpStreamerSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpStreamerSession);
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 65 + 36), "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			// Live chunks only move the position to the chunk's end, with no seek detection.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			long idx = chunk.getChunkIndex();
			long timecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();

			// A chunk that isn't next in sequence counts as a seek. After chunk 4, chunk 7 (or
			// chunk 4 again) moves the position to that chunk's start, and a seek is logged when a
			// stream is set.
			if (lastChunkIndex >= 0 && idx != lastChunkIndex + 1)
			{
				setStreamPosition(timecode);
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 723 / 140), "seek", 200, stream.getName());
			}

			lastChunkIndex = idx;
			// The position then moves to the chunk's end; for example, start 20000 and duration
			// 10000 give 30000.
			setStreamPosition(timecode + duration);
		}
	}

	/**
	 * Lists the renditions of this session's VOD transcoder session, keyed by bitrate, for the master playlist.
	 */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession == null)
			return;

		// Zero, unless the context is the cupertino streamer's, which supplies its codec string
		// format.
		int codecStringFormatId = 0;
		if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();

		// Source values are read once, before the lock is taken, and serve every pass-through
		// rendition.
		int srcAudioBitrate = vodSession.getAudioBitrate();
		int srcVideoBitrate = vodSession.getVideoBitrate();
		MediaCodecInfoAudio srcCodecInfoAudio = vodSession.getCodecInfoAudio();
		MediaCodecInfoVideo srcCodecInfoVideo = vodSession.getCodecInfoVideo();

		// The order list and map are rebuilt from scratch under the VOD session's lock.
		synchronized (vodSession.getLock())
		{
			List<String> order = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> map = getTranscoderVODIndexDestinationsMap();
			order.clear();
			map.clear();

			for (TranscoderVODDestination vodDst : vodSession.getVODDestinations())
			{
				TranscoderStreamDestination streamDst = vodDst.getStreamDestination();
				if (streamDst == null)
					continue;

				TranscoderStreamDestinationAudio dstAudio = streamDst.getAudio();
				TranscoderStreamDestinationVideo dstVideo = streamDst.getVideo();

				HTTPStreamerCupertinoTranscoderVODDestinationIndex dstIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				dstIndex.setTranscoderVODDestination(vodDst);

				int bitrate = 0;
				String audioCodecStr = null;
				String videoCodecStr = null;

				// Audio counts only when it is enabled. Pass-through audio needs a positive source
				// bitrate and source codec info. A transcoded track needs a positive bitrate and
				// codec id 10, and is described with audio object type 2.
				if (dstAudio != null && !dstAudio.isDisable())
				{
					if (dstAudio.isPassThrough())
					{
						if (srcAudioBitrate > 0 && srcCodecInfoAudio != null)
						{
							bitrate += srcAudioBitrate;
							dstIndex.isAudio = true;
							audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(srcCodecInfoAudio, codecStringFormatId);
						}
					}
					else if (dstAudio.getBitrate() > 0 && dstAudio.getCodec() == 10)
					{
						bitrate += dstAudio.getBitrate();
						dstIndex.isAudio = true;
						MediaCodecInfoAudio aacInfo = new MediaCodecInfoAudio();
						aacInfo.setCodecId(10);
						aacInfo.setAudioObjectType(2);
						audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aacInfo, codecStringFormatId);
					}
				}

				// Video is also left out for audio-only destinations. Pass-through video takes the
				// source's display size. A transcoded track with codec id 7 takes its size from
				// the frame size holder, when one is present.
				if (dstVideo != null && !dstVideo.isDisable() && !vodDst.isAudioOnly())
				{
					if (dstVideo.isPassThrough())
					{
						if (srcVideoBitrate > 0 && srcCodecInfoVideo != null)
						{
							bitrate += srcVideoBitrate;
							dstIndex.isVideo = true;
							dstIndex.width = srcCodecInfoVideo.getDisplayWidth();
							dstIndex.height = srcCodecInfoVideo.getDisplayHeight();
							videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(srcCodecInfoVideo, codecStringFormatId);
						}
					}
					else if (dstVideo.getBitrate() > 0 && dstVideo.getCodec() == 7)
					{
						bitrate += dstVideo.getBitrate();
						dstIndex.isVideo = true;
						dstIndex.isVideoTranscode = true;
						TranscoderVideoFrameSizeHolder frameSize = vodDst.getVideoFrameSizeHolder();
						if (frameSize != null)
						{
							dstIndex.width = (int)frameSize.getActualWidth();
							dstIndex.height = (int)frameSize.getActualHeight();
						}
						// The video codec string stays unset when the AVCC bytes are missing or
						// shorter than four bytes.
						byte[] avcc = vodSession.getVideoTranscoderAVCCBytes(vodDst);
						if (avcc != null && avcc.length >= 4)
						{
							// AVCDecoderConfigurationRecord: [1]=profile, [3]=level
							videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(7, avcc[1] & 0xff, avcc[3] & 0xff, codecStringFormatId);
						}
					}
				}

				// Renditions with no usable track or no bitrate are dropped.
				if (bitrate <= 0 || (!dstIndex.isAudio && !dstIndex.isVideo))
					continue;

				// A rendition with only one kind of media gets a flag marking it audio-only or
				// video-only.
				if (dstIndex.isAudio && !dstIndex.isVideo)
					dstIndex.addAudioOnlyParam = true;
				else if (dstIndex.isVideo && !dstIndex.isAudio)
					dstIndex.addVideoOnlyParam = true;

				// The video codec comes before the audio codec, comma-joined, and either one alone
				// is used as it is.
				if (videoCodecStr != null && audioCodecStr != null)
					dstIndex.codecStr = videoCodecStr + "," + audioCodecStr;
				else if (videoCodecStr != null)
					dstIndex.codecStr = videoCodecStr;
				else if (audioCodecStr != null)
					dstIndex.codecStr = audioCodecStr;

				if (dstIndex.width > 0 && dstIndex.height > 0)
					dstIndex.resolutionStr = dstIndex.width + "x" + dstIndex.height;

				// Equal bitrates are made unique by counting up: two 800000 renditions are keyed
				// 800000 and 800001, and the index's bitrate takes the raised key.
				int keyBitrate = bitrate;
				while (map.containsKey(keyBitrate + ""))
					keyBitrate++;
				dstIndex.setBitrate(keyBitrate);
				order.add(keyBitrate + "");
				map.put(keyBitrate + "", dstIndex);
			}
		}
	}
}
