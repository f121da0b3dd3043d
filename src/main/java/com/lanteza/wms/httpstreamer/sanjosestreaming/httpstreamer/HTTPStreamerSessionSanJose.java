/*
 * Holds the per-client state of one San Jose HTTP streaming session: a cache of opened indexes
 * keyed by URL id, the last VOD chunk index for seek detection, and the set of ABST info ids
 * already served. On a cache miss the index getters build, open and index a live or VOD index
 * under the map's lock, and they cache only indexes that succeeded. Shutdown closes every cached
 * index before the base shutdown runs, then logs a disconnect for validated sessions. Logged
 * chunks advance the stream position, and indexTranscoderVOD builds one destination index per
 * usable transcoder rendition, keyed by a unique total bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by URL id. Every access synchronizes on the map itself, and an entry is
	 * added only after its open and indexing steps have succeeded.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Chunk index of the previously logged VOD chunk. It is -1 until the first chunk, so the first
	 * chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * ABST info ids already requested in this session; an id not in the set means its next request
	 * is the first.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}

	private final void closeIndexes()
	{
		// Copies and clears the map under the lock, then closes the indexes outside it. A slow
		// close does not block other threads, and a concurrent lookup cannot get an index that is
		// being closed.
		List<IHTTPStreamerSanJoseIndex> tmpIndexes = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			tmpIndexes.addAll(indexes.values());
			indexes.clear();
		}

		Iterator<IHTTPStreamerSanJoseIndex> iterator = tmpIndexes.iterator();
		IHTTPStreamerSanJoseIndex index = null;
		while(iterator.hasNext())
		{
			index = iterator.next();
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		// Indexes are released before the base class shuts down.
		closeIndexes();
		
		super.shutdown();
		
		// Only validated sessions log a disconnect; the logging values are filled for this one
		// entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 179 / 31), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlid)
	{
		boolean ret = false;
		synchronized(indexes)
		{
			ret = indexes.containsKey(urlid);
		}
		return ret;
	}
	
	/**
	 * Builds a standalone live index with play start 0, duration -1, seek 0 and no timed text or
	 * transcode group, then opens and indexes it. Any exception is logged, the partly built index
	 * is closed with close errors ignored, and null is returned. It never touches the session
	 * cache.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlid)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean isSuccessfulInd = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, appName, appInstanceName, urlid, 0, -1, 0, null, null);
			index.open();
			index.indexFile(httpSession);
			isSuccessfulInd = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.equals(-56 - 42, ""), e);
		}
		
		if (!isSuccessfulInd)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception ex)
			{
			}
			
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlid)
	{
		// Returns the cached live index for urlid or creates one. The whole lookup-and-create runs
		// under the map lock, so two requests for the same id cannot both create an index. A
		// failed creation caches nothing, so the next call tries again.
		IHTTPStreamerSanJoseIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(urlid);
			
			// for an HTTP origin, drop the cached index when its media list must be reloaded
			if (index != null && httpSession != null)
			{
				if (httpSession.isHTTPOrigin())
				{
					if (index.isReloadMediaList())
					{
						index = null;
						indexes.remove(urlid);
					}
				}
			}
			
			if (index == null)
			{
				index = createIndexLive(appContext, httpSession, appName, appInstanceName, urlid);
				if (index != null)
					indexes.put(urlid, index);
			}
		}
		
		return index;
	}
	
	/**
	 * VOD counterpart of getIndexLive: on a miss it builds an index with the requested play
	 * window, timed text and transcode group. It also indexes the session's transcoder VOD session
	 * when there is one, and only then caches the index. A cached entry is returned unchanged,
	 * even when the play arguments differ from the ones it was built with.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String urlid,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextReq, String vodTranscodeNGRP)
	{
		IHTTPStreamerSanJoseIndex index = null;

		IApplicationInstance appInstance = appContext.getAppInstance();
		
		synchronized(indexes)
		{
			index = indexes.get(urlid);
			
			if (index == null)
			{
				boolean isSuccessfulIndex = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, httpSession, appName, appInstanceName, urlid, playStart, playDuration, playSeek, timedTextReq, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					// If indexing the transcoder session throws, control skips the put, and the
					// new index is closed and not cached.
					if (transcoderVODSession != null)
						transcoderVODSession.index(appContext, vodTranscodeNGRP);
					
					indexes.put(urlid, index);
					isSuccessfulIndex = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.equals(1160 / 168, ""), e);
				}

				if (!isSuccessfulIndex)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception ex)
					{
					}
					
					index = null;
				}
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
			
		// Adds a protocol label to the global log values on top of the ones the base class sets.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 182 / 60), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	
	/**
	 * Live chunks only move the position to the chunk's end: start 10000 with duration 2000 gives
	 * 12000.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			// A chunk that does not directly follow the previous one counts as a seek. After chunk
			// 5, chunk 6 is normal, but chunk 9 (or 3) first sets the position to that chunk's
			// start and logs a seek. The position then moves to the chunk's end as usual.
			long chunkIndex = chunk.getChunkIndex();
			long chunkStartTimecode = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();
			
			// detect seek and log it for vod
			if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex+1))
			{
				setStreamPosition(chunkStartTimecode);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(27 + 112, ""), "seek", 200, stream.getName());
			}
			
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunkStartTimecode+chunkDuration);
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same id. The check and the
	 * add lock separately, so two concurrent callers can both see true.
	 */
	public boolean isFirstABSTRequest(String abstInfoId)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(abstInfoId);
		}
	}
	
	public void addFirstABSTRequest(String abstInfoId)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(abstInfoId);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the notified session to be a HTTPStreamerSessionSanJose; the destroy
		// callback below has the same requirement.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
		// Fills the session's transcoder VOD order list and destination map with one index per
		// destination that yields audio or video bitrate. It returns at once when the session has
		// no transcoder VOD session.
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		List<TranscoderVODDestination> vodDests = transcoderVODSession.getVODDestinations();
		
		List<String> indexDestOrder = getTranscoderVODIndexDestinationsOrder();
		Map<String, HTTPStreamerSanJoseTranscoderVODDestinationIndex> indexDestMap = getTranscoderVODIndexDestinationsMap();
		
		HTTPStreamerSanJoseTranscoderVODIndex vodIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
		
		int inputAudioBitrate = transcoderVODSession.getAudioBitrate();
		int inputVideoBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio inputAudioCodecInfo = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo inputVideoCodecInfo = transcoderVODSession.getCodecInfoVideo();
		
		
		Object syncLock = transcoderVODSession.getLock();
		// The new top-level index is installed and all destinations are read while holding the
		// transcoder VOD session's lock.
		synchronized(syncLock)
		{
			setTranscoderVODIndex(vodIndex);
			
			Iterator<TranscoderVODDestination> iterator = vodDests.iterator();
			while(iterator.hasNext())
			{
				TranscoderVODDestination vodDst = iterator.next();
				
				TranscoderStreamDestination transStreamDst = vodDst.getStreamDestination();
				if (transStreamDst == null)
					continue;
				
				TranscoderStreamDestinationAudio transStreamDstAudio = transStreamDst.getAudio();
				TranscoderStreamDestinationVideo transStreamDstVideo = transStreamDst.getVideo();
				
				HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDstIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				vodDstIndex.setTranscoderVODDestination(vodDst);
								
				int totalBitrate = 0;
				// Passthrough audio adds the input bitrate and needs a known input codec.
				// Transcoded audio needs a positive bitrate and codec id 10. Failing either check
				// skips the whole destination through continue, not just its audio.
				if (transStreamDstAudio != null && !transStreamDstAudio.isDisable())
				{
					if (transStreamDstAudio.isPassThrough())
					{
						if (inputAudioBitrate <= 0 || inputAudioCodecInfo == null)
							continue;
						// add input audio bitrate (passthru)
						totalBitrate += inputAudioBitrate;
						vodDstIndex.isAudio = true;
					}
					else
					{
						if (transStreamDstAudio.getBitrate() <= 0 || transStreamDstAudio.getCodec() != 10)
							continue;
						// add transcoded audio bitrate
						totalBitrate += transStreamDstAudio.getBitrate();
						vodDstIndex.isAudio = true;
						vodDstIndex.isAudioTranscode = true;
					}
				}

				// Video is ignored for audio-only destinations; the same skip-the-destination rule
				// as for audio applies.
				if (transStreamDstVideo != null && !transStreamDstVideo.isDisable() && !vodDst.isAudioOnly())
				{
					if (transStreamDstVideo.isPassThrough())
					{
						if (inputVideoBitrate <= 0 || inputVideoCodecInfo == null)
							continue;

						// add input video bitrate (passthru)
						totalBitrate += inputVideoBitrate;
						
						vodDstIndex.isVideo = true;
						
						// Passthrough keeps the index's own dimensions unless the input reports
						// both display sizes.
						if (inputVideoCodecInfo.getDisplayWidth() > 0 && inputVideoCodecInfo.getDisplayHeight() > 0)
						{
							vodDstIndex.width = inputVideoCodecInfo.getDisplayWidth();
							vodDstIndex.height = inputVideoCodecInfo.getDisplayHeight();
						}
					}
					else
					{
						if (transStreamDstVideo.getBitrate() <= 0 || transStreamDstVideo.getCodec() != 7)
							continue;
						
						// add transcoded video bitrate
						totalBitrate += transStreamDstVideo.getBitrate();
						vodDstIndex.isVideo = true;
						vodDstIndex.isVideoTranscode = true;
						
						vodDstIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(transStreamDstVideo.getProfile()));
						// Frame rate comes from the input codec info, falling back to the live
						// transcoder's source rate when that is missing or not positive. A skip
						// count divides it: 30 with skip 2 gives 15.
						vodDstIndex.frameRate = inputVideoCodecInfo == null ? (double)0 : inputVideoCodecInfo.getFrameRate();
						if (vodDstIndex.frameRate <= 0)
						{
							LiveStreamTranscoder liveTranscoder = transcoderVODSession.getLiveStreamTranscoder();
							vodDstIndex.frameRate = liveTranscoder.getSourceStreamFrameRate();
						}
						
						int skipCount = transStreamDstVideo.getSkipFrameCount();
						if (skipCount > 0)
						{
							vodDstIndex.frameRate = vodDstIndex.frameRate/(double)skipCount;
						}
						
						
						TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(transStreamDstVideo.getProfile()));
						
						// Transcoded video defaults to 640x360 unless the frame size holder
						// reports a positive actual width and height.
						vodDstIndex.width = 640;
						vodDstIndex.height = 360;
						
						TranscoderVideoFrameSizeHolder frameSizeHolder = vodDst.getVideoFrameSizeHolder();
						if (frameSizeHolder != null)
						{
							if (frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
							{
								vodDstIndex.width = (int)frameSizeHolder.getActualWidth();
								vodDstIndex.height = (int)frameSizeHolder.getActualHeight();
							}
						}
						
						// The level is estimated from the final size, the frame rate and the
						// transcoded video bitrate.
						vodDstIndex.level = H264Utils.estimateLevel(vodDstIndex.width, vodDstIndex.height, vodDstIndex.frameRate, transStreamDstVideo.getBitrate());
					}
				}
					
				// Drops destinations where neither track added any bitrate.
				if (totalBitrate <= 0)
					continue;
			
				// set max width and height
				if ((vodDstIndex.width*vodDstIndex.height) > (vodIndex.maxWidth*vodIndex.maxHeight))
				{
					vodIndex.maxWidth = vodDstIndex.width;
					vodIndex.maxHeight = vodDstIndex.height;
				}
				
				// make sure bitrate has no duplicates
				while(indexDestMap.containsKey(totalBitrate+""))
					totalBitrate++;

				// The bumped value is stored on the index, so the advertised bitrate and the map
				// key agree. With 800000 and 800001 taken, a third destination at 800000 becomes
				// 800002.
				vodDstIndex.setBitrate(totalBitrate);
				
				// save total bitrate
				indexDestOrder.add(totalBitrate+"");
				// The order list keeps insertion order, while the map gives lookup by the bitrate
				// string.
				indexDestMap.put(totalBitrate+"", vodDstIndex);
			}
		}
		
	}

}
