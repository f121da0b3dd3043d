/*
 * Builds the chunk index for an MP4/H.264 file source and fills each requested chunk with
 * RTMP-framed packets, optionally mixing in timed-text caption packets. indexFile must run first:
 * it loads settings once, reads track data from the container's moov atom, records bitrates,
 * dimensions, metadata and mime type on the index item, and cuts the timeline into chunks at video
 * keyframes, or into fixed durations when there are none. fillChunk later turns one of those
 * chunks into packets through the base class and copies them into the packetizer chunk.
 * insertCaptions uses the caption provider and language chosen during indexing, and both
 * indexFile's track work and fillChunk hold the shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
	private static final Object warningContext = JSON.endsWith("", 61 + 19);
    /**
     * A keyframe closes a chunk once it is at least target minus margin past the chunk start; with
     * the defaults 10000 and 150, a keyframe at 9850 ms already ends the first chunk.
     */
    private int chunkDurationMargin = 150;
    private int chunkDurationTarget = 10000;
    /**
     * A keyframe landing at most this many milliseconds after playStart becomes the first chunk's
     * start instead of the keyframe before playStart.
     */
    private int playStartTolerance = 500;
    
    /**
     * Cleared after the first loadProperties call, even when no application context exists, so
     * settings are read at most once per reader.
     */
    private boolean propertiesPending = true;
	protected String captionsDelegateClass = Base64.equals(17 - -62, "");
    /**
     * Set together with captionProvider by initTimedTextDelegates; insertCaptions does nothing
     * while the provider is null.
     */
    private String captionLanguage = null;
    private ITimedTextProviderAMF captionProvider = null;
    
	public MediaReaderH264SanJose()
	{
		super();
	}

	@Override
	public void open(String filePath, String fileExt)
	{
		this.setCursorType(0);
		super.open(filePath, fileExt);
	}
	
    /**
     * Each setting is read from several sources in turn, and every read uses the value so far as
     * its default, so the last source that defines a key wins. For example, a margin of 200 in the
     * application properties and none in the streamer properties leaves 200.
     */
    private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
    {
    	if(propertiesPending)
    	{
    		IHTTPStreamerApplicationContext streamerAppContext = indexItem.getIndex().getApplicationContext();
    		if(streamerAppContext != null)
    		{
            	WMSProperties props = streamerAppContext.getProperties();
            	WMSProperties propsTimedText = streamerAppContext.getAppInstance().getTimedTextProperties();
            	WMSProperties propsHTTPStreamer = streamerAppContext.getAppInstance().getHTTPStreamerProperties();
            	
    			// The HTTP streamer properties are read after the application properties, so they
    			// override them for margin, tolerance and target.
    			chunkDurationMargin = props.getPropertyInt(Base64.equals(52 - 18, ""), chunkDurationMargin);
    			chunkDurationMargin = propsHTTPStreamer.getPropertyInt(Base64.equals(-51 - 17, ""), chunkDurationMargin);
    			playStartTolerance = propsHTTPStreamer.getPropertyInt(Base64.equals(952 / 153, ""), playStartTolerance);
                chunkDurationTarget = props.getPropertyInt(Base64.equals(49 * 63, ""), chunkDurationTarget);
                chunkDurationTarget = propsHTTPStreamer.getPropertyInt(Base64.equals(112 - 1, ""), chunkDurationTarget);
                
				// Two key pairs are tried for the read optimization flag, and the streamer
				// property of the last pair has the final say.
				super.optimizeFileReads = props.getPropertyBoolean(Base64.equals(175 / 40, ""), super.optimizeFileReads);
				super.optimizeFileReads = propsHTTPStreamer.getPropertyBoolean(JSON.endsWith("", 816 / 204), super.optimizeFileReads);
				super.optimizeFileReads = props.getPropertyBoolean(Base64.equals(49 * 5, ""), super.optimizeFileReads);
				super.optimizeFileReads = propsHTTPStreamer.getPropertyBoolean(Base64.equals(-52 - -32, ""), super.optimizeFileReads);
				
				super.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.endsWith("", 39 + 98), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = propsHTTPStreamer.getPropertyInt(JSON.endsWith("", 916 / 197), super.optimizeFileReadsBufferSize);
				
				// Caption settings come from the application and timed-text properties, with the
				// timed-text value winning each pair.
				this.captionsEnabled = props.getPropertyBoolean(Base64.equals(716 / 201, ""), this.captionsEnabled);
				this.captionsEnabled = propsTimedText.getPropertyBoolean(Base64.equals(8 + 26, ""), this.captionsEnabled);
				this.captionsEnabled = props.getPropertyBoolean(Base64.equals(22 + 21, ""), this.captionsEnabled);
				this.captionsEnabled = propsTimedText.getPropertyBoolean(Base64.equals(22 - -63, ""), this.captionsEnabled);

				this.captionsDelegateClass = props.getPropertyStr(JSON.endsWith("", 117 + 61), this.captionsDelegateClass);
				this.captionsDelegateClass = propsTimedText.getPropertyStr(Base64.equals(688 / 141, ""), this.captionsDelegateClass);
    		}
    		
    		propertiesPending = false;
    	}
    }

    
    /**
     * Runs only while captions are enabled and no delegate exists yet, so repeated indexing reuses
     * the first delegate. When the factory returns null it logs a warning and returns early,
     * leaving captionProvider null, which turns insertCaptions into a no-op.
     */
    protected void initTimedTextDelegates(TimedTextRequest captionRequest)
    {
        if(this.captionsEnabled && this.captionsDelegate == null)
        {
            this.captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), this.captionsDelegateClass);
            
	        if(this.captionsDelegate == null)
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 47 * 53), warningContext, captionsDelegateClass));
	        	return;
	        }
	        
	        this.captionsDelegate.indexTimedText();
	        
	        // Providers come back keyed by language; the loop below keeps the first entry that
	        // really is an AMF provider, so with several languages the map's iteration order
	        // decides which one is used.
	        Map<String, IVODTimedTextProvider> captionProviders = this.captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
	        if(captionProviders != null && !captionProviders.isEmpty())
	        {
		        // use the first language that has an AMF provider
		        for(String language : captionProviders.keySet())
		        {
		        	IVODTimedTextProvider provider = captionProviders.get(language);
		        	
		        	if(provider instanceof ITimedTextProviderAMF)
		        	{
			        	captionProvider = (ITimedTextProviderAMF)provider;
			        	captionLanguage = language;
			        	break;
		        	}
		        }
	        }
        }
    }
    
	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Settings are loaded before the lock is taken, so chunk target and margin are in place
		// before the chunk loop reads them.
		loadProperties(indexItem);

		synchronized(this.lock)
        {
			try
			{
				QTAtommoov moov = container.getMoovAtom();
				// Tracks are picked by the configured track indexes; either one may be null, and
				// the code below handles each case.
				QTAtomtrak trakAudio = moov.getAudioTrack(trackIndexAudio);
				QTAtomtrak trakVideo = moov.getVideoTrack(trackIndexVideo);
	
				double trackDuration = 0.0;

				long timeScale = 0;
				
				int audioBitrate = 0;
				int videoBitrate = 0;
				
				int videoFrameWidth = -1;
				int videoFrameHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoAVCLevel = -1;
				int videoAVCProfile = -1;
				String mimeType = JSON.endsWith("", 276 / 47);
				
				if (trakAudio != null)
				{
					timeScale = trakAudio.getMdiaAtom().getTimescale();
					// The track duration in seconds is the media duration divided by its
					// timescale; 900000 units at 90000 per second gives 10.0 s.
					trackDuration = (double)trakAudio.getMdiaAtom().getDuration()/(double)timeScale;
	
					long size = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						// Bits per second from the track's total byte size: 1,250,000 bytes over
						// 10 s gives 1,000,000. When both tracks exist, the video block later
						// overwrites timeScale and trackDuration, but each bitrate uses its own
						// track's values.
						audioBitrate = (int)Math.round((size * 8) / trackDuration);
					}

					isPlayReadyEncryptedAudio = trakAudio.isPlayReadySampleInfo();

					extractCodecInfoAudio(trakAudio, indexItem.getCodecInfoAudio());
				}
	
				QTAtomstbl stblAtom = null;
				if (trakVideo != null)
				{
					stblAtom = trakVideo == null ? null : trakVideo.getMdiaAtom().getMinfAtom().getStblAtom();

					timeScale = trakVideo.getMdiaAtom().getTimescale();
					trackDuration = (double)trakVideo.getMdiaAtom().getDuration()/(double)timeScale;
	
					long size = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0.0)
					{
						videoBitrate = (int)Math.round((size * 8) / trackDuration);
					}

					isPlayReadyEncryptedVideo = trakVideo.isPlayReadySampleInfo();

					extractCodecInfoVideo(trakVideo, indexItem.getCodecInfoVideo());

					if (stblAtom != null)
					{
						videoFrameWidth = stblAtom.getFrameWidth();
						videoFrameHeight = stblAtom.getFrameHeight();
						videoDisplayWidth = stblAtom.getDisplayWidth();
						videoDisplayHeight = stblAtom.getDisplayHeight();
					}
				}
				else
				{
					// With no video track the mime type depends on the audio codec: codec id 2
					// picks one value, every other id the second.
					if (audioCodec == 2)
						mimeType = JSON.endsWith("", 21 + 92);
					else
						mimeType = Base64.equals(31 - -19, "");
				}

				// The metadata is stored both as raw bytes and as Base64 text on the index item.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					indexItem.setMetaDataBytes(metaDataBytes);
					indexItem.setMetaData(Base64.encodeBytes(metaDataBytes, 8));
				}
	
				indexItem.setDuration(this.duration);
				indexItem.setAudioBitrate(audioBitrate);
				indexItem.setVideoBitrate(videoBitrate);
				indexItem.setCalculatedBitrate(audioBitrate + videoBitrate);
				// Only positive values are copied, so the -1 starting values leave the item's own
				// dimensions and AVC fields untouched.
				if (videoFrameWidth > 0)
					indexItem.setWidth(videoFrameWidth);
				if (videoFrameHeight > 0)
					indexItem.setHeight(videoFrameHeight);
	
				if (videoDisplayWidth > 0)
					indexItem.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					indexItem.setDisplayHeight(videoDisplayHeight);
	
				if (videoAVCLevel > 0)
					indexItem.setAvcLevel(videoAVCLevel);
				if (videoAVCProfile > 0)
					indexItem.setAvcProfile(videoAVCProfile);
				
				indexItem.setMimeType(mimeType);
	
				
				// playStart and playDuration are milliseconds selecting a sub-range; a value of
				// zero or below means from the beginning or to the end.
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				@SuppressWarnings("unused")
				long playSeek = indexItem.getPlaySeek();
	
				// A video track without keyframes is logged and then chunked by fixed durations in
				// the else branch below.
				int totalFrames = cursor.getVideoKeyFrameCount();
				if (totalFrames <= 0 && trakVideo != null)
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 4 + 109) + stream.getContextStr() + Base64.equals(66 - 26, ""));
	
				if(totalFrames > 0)
				{
					// Becomes false when the playDuration limit emitted the closing chunk, so the
					// trailing chunk after the loop is not added twice.
					boolean needLastItem = true;
		
					long videoSample = -1;
					long timecode = 0;
					long lastVideoKeyframeSample = 0;
					long lastVideoKeyframeSampleTC = 0;
					int indexCount = 0;
					long timeStart = 0;
					long timeStartTC = 0;
					boolean foundStart = false;
					
					//  Build chunks
					for (int i = 0; i < totalFrames; i++)
					{
						videoSample = cursor.getVideoKeyFrameSample(i);
						if(videoSample < 0)
							continue;
						
						timecode = cursor.videoSampleToTimecode(videoSample);
						long timems = cursor.videoTimecodeToTimeMillis(timecode);
						
						// Keyframes before playStart are only remembered. The first keyframe at or
						// after playStart starts playback if it lies within the tolerance,
						// otherwise the last earlier keyframe does, so the first chunk still
						// covers playStart. With playStart 12000, tolerance 500 and keyframes at
						// 10000 and 14000, the start is 10000; a keyframe at 12300 would start at
						// 12300 itself.
						if (!foundStart && playStart > 0)
						{
							if (timems < playStart)
							{
								lastVideoKeyframeSampleTC = timems;
								lastVideoKeyframeSample = videoSample;
								continue;
							}
							else if (Math.abs(timems-playStart) < playStartTolerance)
							{
								timeStartTC = timems;
								timeStart = videoSample;
							}
							else
							{
								timeStartTC = lastVideoKeyframeSampleTC;
								timeStart = lastVideoKeyframeSample;
							}
						}
						
						foundStart = true;
		
						if (playDuration > 0)
						{
							// The first keyframe at or past the requested end closes a final chunk
							// from the current start to the requested end, capped at the file
							// duration, and stops the scan.
							if (timems >= (playStart + playDuration))
							{
								HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
								indexCount++;
								item.setIndex(indexCount);
								item.setStartTimecode(timeStartTC);
								item.setStopTimecode(Math.min(playStart + playDuration, duration));
								item.setStartVideoSample(timeStart);
								item.setLastVideoSample(-2);
								indexItem.addIndexItem(item);
								needLastItem = false;
								break;
							}
		
						}
		
						
						// A chunk ends at the first keyframe reaching target minus margin and the
						// next one starts there, so chunks are contiguous and each begins on a
						// keyframe. With target 10000 and margin 150, keyframes at 0, 4000, 8000
						// and 12000 close a chunk 0 to 12000.
						if (timems-timeStartTC >= (chunkDurationTarget-chunkDurationMargin))
						{
							HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
							indexCount++;
							item.setIndex(indexCount);
							item.setStartTimecode(timeStartTC);
							item.setStopTimecode(timems);
							item.setStartVideoSample(timeStart);
							item.setLastVideoSample(videoSample);
							indexItem.addIndexItem(item);
		
							timeStartTC = timems;
							timeStart = videoSample;
						}
					}
					
					// The remaining keyframes after the last cut form a trailing chunk that runs
					// to the requested end or the file duration.
					if (needLastItem && totalFrames > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
						indexCount++;
						item.setIndex(indexCount);
						item.setStartTimecode(timeStartTC);
						if (playDuration > 0)
						{
							item.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
							item.setStopTimecode(duration);
						item.setStartVideoSample(timeStart);
						item.setLastVideoSample(-1);
						indexItem.addIndexItem(item);
					}
				}
				else
				{
						// Without keyframes the range is cut into chunks of chunkDurationTarget,
						// with the last one shorter: a duration of 25000 and a target of 10000
						// gives 0 to 10000, 10000 to 20000 and 20000 to 25000. A start at or past
						// the end produces no chunks because chunkDuration is not positive.
						long timeStartTC = 0;
						if (playStart > 0)
							timeStartTC = playStart;
						
						long durationRemaining;
						if (playDuration > 0)
							durationRemaining = Math.min(duration, playStart + playDuration);
						else
							durationRemaining = duration;
			
						long chunkDuration = 0;
						int indexCount = 0;
						do
						{
							chunkDuration = chunkDurationTarget;
							if ((timeStartTC + chunkDuration) > durationRemaining)
								chunkDuration = durationRemaining - timeStartTC;
							if (chunkDuration <= 0)
								break;
							
							HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
							indexCount++;
							item.setIndex(indexCount);
							item.setStartTimecode(timeStartTC);
							item.setStopTimecode(timeStartTC + chunkDuration);
							item.setStartVideoSample(-1);
							item.setLastVideoSample(-1);
							indexItem.addIndexItem(item);
			
							timeStartTC += chunkDuration;
						}
						while (timeStartTC < durationRemaining);
				}
				
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// The duration is converted from milliseconds to seconds for the session's
					// file info.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), this.length, this.duration / 1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				// Any exception ends indexing, and chunk items already added stay on the index
				// item.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.equals(995 / 245, ""), e);
			}
        } 
		
        // Caption setup runs after the lock is released, and the caption request is also kept in
        // the captionRequest field.
        if(this.captionsEnabled)
        {
        	captionRequest = indexItem.getIndex().getCaptionRequest();
        	this.initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
        }
	}

	/**
	 * Builds a reader chunk from the index item's timecodes and keyframe samples, lets the base
	 * class fill it, then copies every packet into the packetizer chunk framed by an RTMP header
	 * and footer. The index item must be the H.264 kind; any exception, including a failed cast,
	 * marks the chunk as failed.
	 */
	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem _id3item, IHTTPStreamerSanJoseIndexItem _indexItem, LiveStreamPacketizerSanJoseChunk _chunk, int _bitrate)
	{
		synchronized (lock)
        {
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;
				// The session comes from the ID3 item's index and stays null when that item has no
				// index.
				IHTTPStreamerSanJoseIndex index = _id3item.getIndex();
				if (index != null)
					httpStreamerSession = index.getHttpStreamerSession();
	
				MediaReaderH264Chunk readerChunk = new MediaReaderH264Chunk();
				readerChunk.timecodeStart = _indexItem.getStartTimecode();
				// The duration is stop minus start, for example 9850 for a chunk from 0 to 9850.
				readerChunk.timecodeDuration = _indexItem.getStopTimecode() - readerChunk.timecodeStart;
	
				readerChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)_indexItem).getStartVideoSample();
				readerChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)_indexItem).getLastVideoSample();
				readerChunk.chunkDurationTarget = chunkDurationTarget;
				readerChunk.bitrate = _bitrate;
				
				fillChunk(httpStreamerSession, readerChunk);
				
				// The fill result can only clear the chunk's success flag here, never set it.
				if (!readerChunk.successful)
					_chunk.setFillSuccessful(false);
				
				for (MediaReaderH264Packet fillerPacket : readerChunk.packets)
				{
					int chunkItemType = fillerPacket.getPacketType();
					AMFPacket itemPacket = fillerPacket.getPacket();
					long packetTimecode = itemPacket.getAbsTimecode();
					byte[] payload = itemPacket.getData();
					// With skip at 0 the whole payload is written, and header, block and footer
					// all use the same size.
					int skip = 0;
					int payloadSize = payload.length - skip;
	
					_chunk.addRTMPHeader(chunkItemType, payloadSize, packetTimecode);
					_chunk.addBlock(payload, skip, payloadSize);
					_chunk.addRTMPFooter(payloadSize);
				}
				
				_chunk.setStartTimecode(readerChunk.timecodeStart);
				_chunk.setDuration(readerChunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.endsWith("", -10 - 53), e);
				if (_chunk != null)
					_chunk.setFillSuccessful(false);
			}
        }
	}
	
    /**
     * Fetches the captions whose times fall in the chunk window, orders them by key, and merges
     * them into the packet list by timecode. Each caption is queued for the position in front of
     * the first packet whose timecode is not before the caption start, and captions left over go
     * at the end. When the provider has no rendition for the language, track index 99 is used.
     */
    protected void insertCaptions(List<MediaReaderH264Packet> chunkPackets, MediaReaderH264Chunk chunk)
    {
        if (this.captionsDelegate == null)
            return;
        
        if(captionProvider == null)
        	return;
        
        long startTime = chunk.timecodeStart;
        long endTime = chunk.timecodeStart + chunk.timecodeDuration;
        
        int trackIndex = 99;
        
        TimedTextLanguageRenditionAMF renditionLanguage = this.captionProvider.getLanguageRenditionAMF(captionLanguage);
        if(renditionLanguage != null)
        {
        	trackIndex = renditionLanguage.getTrackIndex();
        }

        TimedTextAMFDataSet timedTextDataSet = this.captionProvider.getTimedTextAMF(captionLanguage, startTime, endTime);
        if (timedTextDataSet == null)
            return;

        TreeMap<Long, TimedTextAMF> cmdMap = new TreeMap<Long, TimedTextAMF>();
        cmdMap.putAll(timedTextDataSet.getTimedTextMap());

        if (cmdMap.isEmpty())
            return;

        // The earliest caption is taken out first; cmdAMF always holds the next caption to place,
        // or null once all are placed.
        TimedTextAMF cmdAMF = cmdMap.remove(cmdMap.firstKey());
        startTime = cmdAMF.getStartTime();
        long lastTimecode = -1;

        TreeMap<Integer, MediaReaderH264Packet> pktMap = new TreeMap<Integer, MediaReaderH264Packet>();
        int i = 0;
        for (MediaReaderH264Packet curPkt : chunkPackets)
        {
        	long thisTimecode = curPkt.getPacket().getAbsTimecode();
            while ((lastTimecode == -1 && startTime <= thisTimecode) || (startTime >= lastTimecode && startTime <= thisTimecode))
            {
                MediaReaderH264Packet newPkt = createCaptionPacket(cmdAMF, startTime, trackIndex);
                // The key adds the number of captions already queued, giving the caption's index
                // in the final list. With packets at 0, 33 and 66 and captions at 20 and 50, the
                // keys are 1 and 3, which gives p0, c20, p33, c50, p66.
                pktMap.put(Integer.valueOf(i + pktMap.size()), newPkt);
                
                cmdAMF = null;
                if (cmdMap.isEmpty())
                	break;
                
                cmdAMF = cmdMap.remove(cmdMap.firstKey());
                startTime = cmdAMF.getStartTime();
            }
            // Once every caption is placed, the rest of the packets need no scan.
            if (cmdAMF == null)
            	break;

            lastTimecode = thisTimecode;
            i++;
        }

        while (cmdAMF != null)
        {
            // captions not yet placed go after the last packet scanned
            MediaReaderH264Packet newPkt = createCaptionPacket(cmdAMF, cmdAMF.getStartTime(), trackIndex);
            pktMap.put(Integer.valueOf(i + pktMap.size()), newPkt);            
            cmdAMF = cmdMap.isEmpty() ? null : cmdMap.remove(cmdMap.firstKey());
        }
        
        // keys are the captions' final positions: insert from the lowest up so each lands before its packet
        while(!pktMap.isEmpty())
        {
        	Integer intKey = pktMap.firstKey();
        	MediaReaderH264Packet newPkt = pktMap.remove(intKey);
        	chunkPackets.add(intKey.intValue(), newPkt);
        }
    }
    
    /**
     * Wraps the serialized caption in a data packet stamped with the insert timecode in
     * milliseconds and passes that timecode times 90 to the reader packet, which converts it to 90
     * kHz units (1000 ms becomes 90000).
     */
    private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF cmdAMF, long insertTimecode, int trackIndex)
    {
        AMFDataList data = serializeCaption(cmdAMF, trackIndex);
        
        /** serialize data AMFDataList */
        byte[] dst = data.serialize(0);
        
        AMFPacket pkt = new AMFPacket();
        pkt.setType(0x12);
        pkt.setAbsTimecode(insertTimecode);
        pkt.setDataBuffer(dst);
        return new MediaReaderH264Packet(pkt, insertTimecode * 90, -1, 0, false);
    }
    
    /**
     * Build the AMF data list for a TimedTextAMF caption.
     */
    private final AMFDataList serializeCaption(TimedTextAMF captionAmf, int trackIndex)
    {
        // The list holds the caption's text type followed by one object carrying the caption text,
        // the track index and the language id under three keys.
        AMFDataList list = new AMFDataList();
        AMFDataObj obj = new AMFDataObj();
        list.add(new AMFDataItem(captionAmf.getTextType()));
        list.add(obj);
        obj.put(Base64.equals(17 - -64, ""), new AMFDataItem(captionAmf.getText()));
        obj.put(JSON.endsWith("", 718 / 163), new AMFDataItem(trackIndex));
        obj.put(JSON.endsWith("", 31 * 31), new AMFDataItem(captionAmf.getLanguageId()));
        return list;
    }

}
