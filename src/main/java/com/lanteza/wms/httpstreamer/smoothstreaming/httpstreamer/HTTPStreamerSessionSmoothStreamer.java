/*
 * Holds per-session state for a smooth-streaming HTTP client: a cache of media indexes keyed by
 * stream name, an optional live playlist and an opaque publish-data object. getIndex builds and
 * caches an index the first time a stream is requested, and shutdown closes every cached index
 * before running the base-class shutdown and logging. indexTranscoderVOD turns the session's
 * transcoder VOD destinations into destination indexes keyed by bitrate: one audio entry plus one
 * entry per usable video rendition. Access to the index cache synchronizes on the map itself, and
 * transcoder index building holds the VOD session's lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes keyed by stream name; every read and write in this class
	 * synchronizes on this map, so any new access must do the same.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	private Object publishData = null;
	
	/**
	 * Sets connection type 3 and session protocol 0 on the base class, and a session timeout value
	 * of 50000.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50 * 1000);
	}
	
    /**
     * Copies and empties the map while holding its lock, then closes the indexes outside the lock,
     * so a slow close does not block getIndex or containsIndex callers.
     */
    private final void closeIndexes() {
    	List<IHTTPStreamerSmoothStreamerIndex> tmpIndexesList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
    	
    	synchronized(indexes)
    	{
    		tmpIndexesList.addAll(indexes.values());
    		indexes.clear();
    	}
    	    			        			
    	for (IHTTPStreamerSmoothStreamerIndex index : tmpIndexesList)
    	{
    		index.close();
    	}
    }
	
	/**
	 * Indexes are closed before the base shutdown runs; the access log entry with status 200 and
	 * the session id is written only for validated sessions, with logging values set just for that
	 * call and cleared afterward.
	 */
	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.equals(605 / 188, ""),"",200, getSessionId());
			clearLoggingValues();
		}
	}
	
    public boolean containsIndex(String key)
    {
    	synchronized(indexes)
    	{
    		return indexes.containsKey(key);
    	}
    }
    
    /**
     * Returns the cached index for streamName, or creates, opens and indexes a new one; returns
     * null if creation fails. On an HTTP-origin session, a cached index that reports
     * isReloadMediaList is dropped and rebuilt. The whole lookup and build runs under the map
     * lock, so concurrent requests for one stream build it only once, but all callers wait while
     * any index is built.
     */
    public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpContext, String filePath, String streamName, long fileLength, long fileTimecodeEnd, long fileTimecodeStart, String restOfURL)
    {
    	IApplicationInstance appInstance = httpContext.getAppInstance();
    	
    	IHTTPStreamerSmoothStreamerIndex index = null;
    	
    	boolean bCreated = false;
    	
    	synchronized(indexes)
    	{
    		index = indexes.get(streamName);
    		
    		if (index != null && httpSession != null && httpSession.isHTTPOrigin() && index.isReloadMediaList())
    		{
    			index = null;
    			indexes.remove(streamName);
    		}
    		
    		if (index == null)
    		{
    			try
    			{
    		    	int idx = appInstance.getMediaReaderContentType(filePath);

    		    	// Content type 2 selects a playlist index; any other value selects a
    		    	// single-file index.
    		    	if  (idx == 2)
    		    	{
        				index = new HTTPStreamerSmoothStreamerIndexPlaylist();
    		    	}
    		    	else
    		    	{
    		    		index = new HTTPStreamerSmoothStreamerIndexFile();
    		    	}
    		    					    		
    	    		// init, open and indexFile run in this order; an exception from any of them or
    	    		// from the transcoder indexing leaves bCreated false, so the index is closed
    	    		// and never cached.
    	    		index.init(httpSession, httpContext, filePath, streamName, fileLength, fileTimecodeEnd, fileTimecodeStart, restOfURL);    		
    	    		index.open();
    	    		index.indexFile();
    	    		
    	    		// A transcoder VOD session, when present, is indexed against the same URL
    	    		// before the index is cached.
    	    		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
    	    		if (vodSession != null)
    	    		{
    	    			vodSession.index(httpContext, restOfURL);
    	    		}
    	    		indexes.put(streamName, index);
    	    		
    	    		bCreated = true;
    			}    			
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.endsWith("", 34 - -23), e);
    			}
    			
    			// Cleanup of a half-built index; any error from close is swallowed, so the method
    			// returns null instead of throwing.
    			if (!bCreated)
    			{
    				try
    				{
    					if (index != null) 
    						index.close();
    				}
    				catch(Exception e){}
    				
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
		// Adds one global log value on top of the base-class values.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 17), "");
	}

	@Override
	public void clearLoggingValues() 
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist() {
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
		this.livePlaylist = livePlaylist;
	}
	
	/**
	 * Both fragment logging methods have empty bodies, so calling them does nothing in this class.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragments)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragments)
	{
	}

	/**
	 * Both notify callbacks cast the session argument to this class, so they must be given a
	 * smooth-streaming session; any other IHTTPStreamerSession type raises ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	/**
	 * Builds a new transcoder VOD index, installs it on the session, and appends entries to the
	 * session's destination order list and map, each keyed by its bitrate as a string. Does
	 * nothing without a transcoder VOD session. Source bitrates and codec info are read before the
	 * VOD session lock is taken; all selection and map updates happen inside it.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpContext, String streamName)
	{
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = vodSession.getVODDestinations();
			List<String> indexDestinationOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> indexDestinationMap = getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSmoothStreamerTranscoderVODIndex index = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
			
			int srcAudioBitrate = vodSession.getAudioBitrate();
			int srcVideoBitrate = vodSession.getVideoBitrate();
			MediaCodecInfoAudio srcCodecInfoAudio = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo srcCodecInfoVideo = vodSession.getCodecInfoVideo();
			
			synchronized(vodSession.getLock())
			{
				setTranscoderVODIndex(index);
				
				// Three audio candidates are tracked, and the first of each kind found is kept: an
				// audio-only destination, a pass-through destination and a transcoded destination.
				TranscoderVODDestination audioPassThroughVodDestination = null;
				int audioPassThroughBitrate = 0;
				TranscoderVODDestination audioVodDestination = null;
				int audioBitrate = 0;
				TranscoderVODDestination audioOnlyVodDestination = null;
				int audioOnlyBitrate = 0;
				
				// find the best audio
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
					if (streamDestinationAudio == null || streamDestinationAudio.isDisable())
						continue;
					// Pass-through audio is usable only when the source reports a positive bitrate
					// and has codec info; its bitrate is then the source's bitrate.
					if (streamDestinationAudio.isPassThrough())
					{
						if (srcAudioBitrate > 0 && srcCodecInfoAudio != null)
						{
							if (vodDestination.isAudioOnly() &&  audioOnlyVodDestination == null)
							{
								audioOnlyVodDestination = vodDestination;
								audioOnlyBitrate = srcAudioBitrate;
							}
							else
							{
								if (audioPassThroughVodDestination == null)
								{
									audioPassThroughVodDestination = vodDestination;
									audioPassThroughBitrate = srcAudioBitrate;								
								}
							}
						}
					}
					else
					{
						if (streamDestinationAudio.getBitrate() > 0)
						{
							// Transcoded audio counts only with a positive bitrate and codec id
							// 10; destinations with other codecs are ignored.
							if (streamDestinationAudio.getCodec() == 10)
							{
								if (vodDestination.isAudioOnly() &&  audioOnlyVodDestination == null)
								{
									audioOnlyVodDestination = vodDestination;
									audioOnlyBitrate = streamDestinationAudio.getBitrate();
								}
								else
								{
									if (audioVodDestination == null)
									{
										audioVodDestination = vodDestination;
										audioBitrate = streamDestinationAudio.getBitrate();							
									}
								}								
							}
						}
					}
				}

				// Priority is audio-only, then pass-through, then transcoded; when there is none,
				// a warning naming the stream is logged and no audio entry is added.
				TranscoderVODDestination audioTranscoderVodDestination = null;
				int audioOutputBitrate = 0;
				if (audioOnlyVodDestination != null)
				{
					audioOutputBitrate = audioOnlyBitrate;
					audioTranscoderVodDestination = audioOnlyVodDestination;
				}
				else if (audioPassThroughVodDestination != null)
				{
					audioOutputBitrate	= audioPassThroughBitrate;
					audioTranscoderVodDestination = audioPassThroughVodDestination;
				}
				else if (audioVodDestination != null)
				{
					audioOutputBitrate = audioBitrate;
					audioTranscoderVodDestination = audioVodDestination;					
				}
				else
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.equals(55 - 42, "") + getStreamName() + Base64.equals(577 / 104, ""));
				}
				
				// Keys must be unique, so the bitrate is raised by one until the map has no such
				// key. For example, audio at 128000 with 128000 already taken is stored as 128001,
				// and that adjusted value is also written to index.audioBitrate.
				if (audioOutputBitrate > 0)
				{
					boolean bFoundEmptyBitrate = false;
					int audioOutputBitrateTmp = audioOutputBitrate;
					while(!bFoundEmptyBitrate)
					{
						if (indexDestinationMap.containsKey(audioOutputBitrateTmp+""))
						{
							audioOutputBitrateTmp++;
						}
						else
						{
							audioOutputBitrate = audioOutputBitrateTmp;
							index.audioBitrate = audioOutputBitrate;
							
							HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
							
							destinationIndex.setTranscoderVODDestination(audioTranscoderVodDestination);
							destinationIndex.setBitrate(audioOutputBitrate);
							destinationIndex.isAudio = true;
							
							indexDestinationOrder.add(audioOutputBitrate+"");
							indexDestinationMap.put(audioOutputBitrate+"", destinationIndex);
							bFoundEmptyBitrate = true;
						}
					}
				}
				
				// Video pass: skips audio-only destinations and destinations whose video is
				// missing or disabled.
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;
					
					TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
					if (streamDestinationVideo == null || streamDestinationVideo.isDisable() || vodDestination.isAudioOnly())
						continue;
					
					boolean bIsVideoTranscode = false;
					int bitrate=0;
					int videoWidth=0;
					int videoHeight=0;

					if (streamDestinationVideo != null && !streamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						// Pass-through video uses the source bitrate and display size. Transcoded
						// video needs a positive bitrate and codec id 7, and takes its size from
						// the frame size holder. A destination gets an entry only when both width
						// and height end up positive.
						if (streamDestinationVideo.isPassThrough())
						{
							if (srcVideoBitrate > 0 && srcCodecInfoVideo != null)
							{
								bitrate += srcVideoBitrate;
	
								if (srcCodecInfoVideo.getDisplayWidth() > 0 && srcCodecInfoVideo.getDisplayHeight() > 0)
								{
									videoWidth = srcCodecInfoVideo.getDisplayWidth();
									videoHeight = srcCodecInfoVideo.getDisplayHeight();
								}
							}
						}
						else
						{
							if (streamDestinationVideo.getBitrate() > 0)
							{
								if (streamDestinationVideo.getCodec() == 7)
								{
									bitrate += streamDestinationVideo.getBitrate();
									bIsVideoTranscode = true;
									TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
									if (frameSizeHolder != null && frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
									{
										videoWidth = (int)frameSizeHolder.getActualWidth();
										videoHeight = (int)frameSizeHolder.getActualHeight();
									}
								}
							}
						}
					}
						
					if (videoWidth > 0 && videoHeight > 0)
					{
						// Uses the same collision rule as audio: two renditions at 500000 become
						// keys 500000 and 500001, in destination order.
						boolean bFoundEmptyBitrate = false;
						int videoBitrateTmp = bitrate;
						while(!bFoundEmptyBitrate)
						{
							if (indexDestinationMap.containsKey(videoBitrateTmp+""))
							{
								videoBitrateTmp++;
							}
							else
							{
								HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
								
								destinationIndex.setTranscoderVODDestination(vodDestination);
								destinationIndex.setBitrate(videoBitrateTmp);
								destinationIndex.isVideo = true;
								destinationIndex.isVideoTranscode = bIsVideoTranscode;
								destinationIndex.width = videoWidth;
								destinationIndex.height = videoHeight;
								
								// For transcoded video, the codec private data is built from the
								// transcoder's AVCC record: the SPS and the first PPS, each
								// preceded by a 00 00 00 01 start code, then hex-encoded. A
								// 20-byte SPS and a 4-byte PPS give a 32-byte header and 64 hex
								// characters. If the AVCC bytes or their parts are missing,
								// codecPrivateData stays unset.
								if (bIsVideoTranscode)
								{
									byte[] avccBytes = vodSession.getVideoTranscoderAVCCBytes(vodDestination);
									if (avccBytes != null)
									{
										H264CodecConfigParts parts = H264Utils.breakApartAVCC(avccBytes,0,avccBytes.length);
										if (parts != null && parts.sps != null && parts.ppss != null)
										{
											byte[] ppss = parts.ppss.get(0);
											// Annex B start code before SPS and before PPS
											byte[] codecHeader = new byte[4 + parts.sps.length + 4 + ppss.length];
											int index2 = 0;
											codecHeader[index2++] = 0;
											codecHeader[index2++] = 0;
											codecHeader[index2++] = 0;
											codecHeader[index2++] = 1;
											System.arraycopy(parts.sps, 0, codecHeader, index2, parts.sps.length);
											index2 += parts.sps.length;

											codecHeader[index2++] = 0;
											codecHeader[index2++] = 0;
											codecHeader[index2++] = 0;
											codecHeader[index2++] = 1;
											System.arraycopy(ppss, 0, codecHeader, index2, ppss.length);
											index2 += ppss.length;													

											destinationIndex.codecPrivateData = BufferUtils.encodeHexString(codecHeader);
										}															
									}
								}
								
								indexDestinationOrder.add(videoBitrateTmp+"");
								indexDestinationMap.put(videoBitrateTmp+"", destinationIndex);
	
								// Keeps the largest rendition by pixel area: 1280x720 (921600)
								// replaces 640x360 (230400), and an equal area keeps the earlier
								// rendition.
								if (videoWidth*videoHeight > index.maxWidth*index.maxHeight)
								{
									index.maxWidth = videoWidth;
									index.maxHeight = videoHeight;
								}
								bFoundEmptyBitrate = true;
							}								
						}						
					}
				}
			}
		}
	}

	/**
	 * publishData is only stored and returned here; this class never reads it.
	 */
	public Object getPublishData() {
		return publishData;
	}

	public void setPublishData(Object publishData) {
		this.publishData = publishData;
	}	
}
