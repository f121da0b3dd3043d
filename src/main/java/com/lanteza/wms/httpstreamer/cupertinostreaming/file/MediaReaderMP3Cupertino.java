/*
 * Builds a segmented playlist index for an MP3 file and fills each segment with that file's audio
 * frames, on top of the plain MP3 reader it extends. indexFile reads settings once, describes the
 * audio track, attaches at most one ID3 picture, and cuts the play window into fixed-length index
 * items. fillChunk seeks to an item's start when needed, wraps each frame in an AMFPacket and
 * hands the list to a packetizer that is created on first use. Both methods run under the
 * inherited lock and share the reader's current sample position. Settings are copied into the
 * packetizer only when it is created, so indexFile should run before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int minIndexDuration = 500;
	/**
	 * Computed once from the default of 500, giving 10000 ms; later changes to minIndexDuration do
	 * not update it.
	 */
	private int chunkDurationMs = minIndexDuration * 20; // duration for chunks in milliseconds
	private int audioGroupCount = 3; 
	private CupertinoPacketizerVOD packetizer = null;
	private boolean propertiesPending = true;
	private boolean logLayerPending = true;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	
	/**
	 * Default stream IDs passed to the packetizer; settings can override them.
	 */
	private int videoPID = 0x100;
	private int audioPID = 0x101;
	private int dataPID = 0x102;
	private int ecmPID = 0x200;
	
	/**
	 * Runs only once per reader, because propertiesPending is cleared even when there is no
	 * application context. Within each pair, the application-context value is read first and the
	 * HTTP streamer property then overrides it; the later pair overrides the earlier one.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				// The data-event and counter-reset flags are only available from the
				// Cupertino-specific context; other contexts keep the defaults.
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer httpStreamerCupertinoAppCtx = (HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext;
					enableDataEvents = httpStreamerCupertinoAppCtx.isEnableDataEvents();
					onChunkStartResetCounter = httpStreamerCupertinoAppCtx.isOnChunkStartResetCounter();
				}

				WMSProperties settings = httpStreamerApplicationContext.getProperties();
				WMSProperties httpStreamerProperties = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
				
				minIndexDuration = settings.getPropertyInt(JSON.endsWith("", 44 - 3), minIndexDuration);
				minIndexDuration = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 31 * 5), minIndexDuration);

				minIndexDuration = settings.getPropertyInt(JSON.endsWith("", 58 + 88), minIndexDuration);
				minIndexDuration = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 1228 / 248), minIndexDuration);

				chunkDurationMs = settings.getPropertyInt(JSON.endsWith("", 752 / 181), chunkDurationMs);
				chunkDurationMs = httpStreamerProperties.getPropertyInt(Base64.equals(4 + 6, ""), chunkDurationMs);

				chunkDurationMs = settings.getPropertyInt(Base64.equals(7 + 90, ""), chunkDurationMs);
				chunkDurationMs = httpStreamerProperties.getPropertyInt(Base64.equals(-56 - -28, ""), chunkDurationMs);

				audioGroupCount = settings.getPropertyInt(Base64.equals(789 / 121, ""), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.equals(59 + 57, ""), audioGroupCount);

				audioGroupCount = settings.getPropertyInt(Base64.equals(-37 - -49, ""), audioGroupCount);
				audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.equals(297 / 87, ""), audioGroupCount);
				
				// These booleans and the stream IDs are read only from the application-context
				// settings, not from the HTTP streamer properties.
				packetizeAllStreamsAsTS = settings.getPropertyBoolean(JSON.endsWith("", 23 * 13), packetizeAllStreamsAsTS);
				alwaysSendZeroPacketLen = settings.getPropertyBoolean(Base64.equals(338 / 78, ""), alwaysSendZeroPacketLen);
				addTSOffset = settings.getPropertyBoolean(Base64.equals(19 + 80, ""), addTSOffset);
				
				videoPID = settings.getPropertyInt(JSON.endsWith("", 1 + 112), videoPID);
				audioPID = settings.getPropertyInt(JSON.endsWith("", 16 + 79), audioPID);
				dataPID = settings.getPropertyInt(JSON.endsWith("", 124 - 51), dataPID);
				ecmPID = settings.getPropertyInt(Base64.equals(284 / 53, ""), ecmPID);
			}
			propertiesPending = false;
		}
	}
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		// Must run before getPacketizer first builds the packetizer, or that packetizer keeps the
		// default values.
		loadSettings(httpCupertinoIndex);

		synchronized (lock)
		{
			try
			{			
				// Mode 2 is the default; the packetize-all-as-TS setting switches it to mode 1,
				// and fillChunk repeats the same choice for each chunk.
				int streamMode = 2;
				
				if (packetizeAllStreamsAsTS)
				{
					streamMode = 1;
				}
				
				httpCupertinoIndex.setStreamMode(streamMode);				
				httpCupertinoIndex.setAudioCodec(2);
				
				// Selection order: the only picture if there is exactly one, else the one keyed
				// 16, else the one keyed 3, else whatever the iterator returns first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture id3AttachedPicture = null;
									        
					if (id3AttachedPicture == null && attachedPictures.size() == 1)
					{
						Iterator<ID3V2FrameAttachedPicture> apIter = attachedPictures.values().iterator();
						if (apIter.hasNext())
							id3AttachedPicture = apIter.next();
				    }
							        
				   	if (id3AttachedPicture == null)
				   		id3AttachedPicture = attachedPictures.get(Integer.valueOf(16));
				   	
					if (id3AttachedPicture == null)
						id3AttachedPicture = attachedPictures.get(Integer.valueOf(3));
					
					if (id3AttachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> apIter = attachedPictures.values().iterator();
						if (apIter.hasNext())
							id3AttachedPicture = apIter.next();
				    }
					
					if (id3AttachedPicture != null)
					{
						ID3Frames id3FramesHdr = httpCupertinoIndex.getID3FramesHeader();
						if (id3FramesHdr != null)
						{							
							int pictLen = id3AttachedPicture.getSize();
							// Pictures of size 262144 or more are logged and left out of the ID3
							// header.
							if (pictLen < 262144)
								id3FramesHdr.putFrame(id3AttachedPicture);
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(5 * 29, "") + stream.getContextStr() + Base64.equals(19 * 9, "") + pictLen);
							}
						}
					}
				}
			
				// Example: 4,000,000 bytes over 200000 ms gives 200 s and a bitrate of 4,000,000 *
				// 8 / 200 = 160000. The bitrate is skipped when the duration or size is zero.
				double durationSecs = (double)duration / (double)1000;
				if (durationSecs > 0 && streamSize > 0)
					httpCupertinoIndex.setAudioBitrate((int)Math.round(((streamSize * 8) / durationSecs)));
				httpCupertinoIndex.setDuration(durationSecs);
			
				MediaCodecInfoAudio codecInfoAudio = httpCupertinoIndex.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers)); 
				
				String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
				// Only a mismatch of the object type against 34 is logged as a warning; indexing
				// continues either way.
				if (codecInfoAudio.getAudioObjectType()!=34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(47 * 39, "")+stream.getContextStr() + Base64.equals(-13 - -48, "")+codecStr+Base64.equals(47 + 60, "") + codecInfoAudio.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(795 / 140, "")+stream.getContextStr() + Base64.equals(10 + 88, "")+codecStr+JSON.endsWith("", 101 + 78) + codecInfoAudio.toString());
				}
				
				long playStart = httpCupertinoIndex.getPlayStart();
				long playDuration = httpCupertinoIndex.getPlayDuration();
				httpCupertinoIndex.getPlaySeek();
				long startMs = 0;
				
				// The play window defaults to the whole file; playDuration trims its end, but
				// never past the file duration.
				if (playStart > 0)
					startMs = playStart;

				long stopMs = duration;
				if (playDuration > 0)
					stopMs = Math.min(duration, playStart + playDuration);
				
				int idx = 0;
				long pos = 0;
				
				// Splits the window into chunkDurationMs pieces, with the last one shortened.
				// Example: duration 25000, chunk 10000, no window gives [0,10000], [10000,20000],
				// [20000,25000]; playStart 3000 and playDuration 12000 give [3000,13000],
				// [13000,15000]. If the window is empty, the first pass breaks and no items are
				// added.
				do
				{
					long ms = chunkDurationMs;
					long startTC = startMs + pos;
					long stopTC = startMs + pos + ms;
					
					if (stopTC > stopMs)
						ms = stopMs - startTC;
					
					if (ms <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(idx++);
					indexItem.setStartTimecode(startTC);
					indexItem.setStopTimecode(startTC+ms);
					// Audio-only items carry -1 for video samples.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					httpCupertinoIndex.addIndexItem(indexItem);
					
					pos += ms;
					
				} while (startMs+pos < stopMs);
				
				// Records the file length and duration in seconds for the session, keyed by stream
				// name.
				IHTTPStreamerSession httpSession = httpCupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpCupertinoIndex.getStreamName(), length, (double)duration/(double)1000);
					httpSession.putFileInfo(httpCupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.equals(25 * 33, ""), e);
			}
		}
	}
	
	/**
	 * Created lazily and then reused for every chunk; the settings fields are copied here only
	 * once, so later setter calls or setting changes do not reach it.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			
			packetizer.init();
		}
		
		return packetizer;
	}
	
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer applicationContextCupertinoStreamer, IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition spqParams, long requestStartTime, ID3Frames id3FramesHdr, ID3Frames id3Frames, ICupertinoEncryptor encryptor, boolean enableCORS)
	{
		// Runs under the lock because it moves the shared currentSample and bitstream position.
		synchronized (lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();

				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();
		
				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
				
				int streamMode = 2;
				
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
				chunk.setStreamMode(streamMode);
				
				// pos is the frame's timecode, which is stored in the packet; logicalTC comes from
				// sample290 and travels beside the packet in the holder.
				long pos = sample2TC(currentSample);
				long logicalTC = sample290(currentSample);
				
				// reposition when the current sample lies outside the start of this chunk
				if (pos < startTC || pos >= startTC+((long)chunkDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(startTC,3);
					if (seekResult != null)
					{
						// If seek returns null, reading continues from the current position.
						setStreamPosition(seekResult.getStreamPos());

						pos = sample2TC(currentSample);
						logicalTC = sample290(currentSample);
					} 

				}
				
				List<CupertinoPacketHolder> chunkPackets = new ArrayList<CupertinoPacketHolder>();
				
				// We are at a frame boundary;
				// next call to readFrame will be the header for the
				// next frame.
				while ((h = this.bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk; the error is logged only once per
					// reader through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 57 * 3)+ bitstream.framesize+Base64.equals(25 + 67, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// The packet holds one byte from packetHeader, the sync header and the frame
					// bytes, in that order.
					int bytesToRead = bitstream.framesize + 5;
					if(bytesToRead > 0)
					{
						if(logLayerPending)
						{
					        int objectType = MP3Utils.layerToObjectType(h.layer());
					        String layerStr = Base64.equals(15 * 15, "") + objectType;
					        logLayerPending = false;
						}
						// Use timecodes of mp3 file and create holding packet for later
						AMFPacket packet = new AMFPacket(8,0,bytesToRead);
						packet.setAbsTimecode(pos);		// timecode
						chunkPackets.add(new CupertinoPacketHolder(packet,logicalTC));
						byte[] data = packet.getData();
						
						int offset = 0;
						h.getSyncHeader(syncHeader);
						data[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, offset, syncHeader.length);
						offset += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, data, offset, bitstream.framesize);
						offset += bitstream.framesize;
					}
					
					
					bitstream.closeFrame();
					// The position advances by one frame's worth of samples, and timecodes are
					// recomputed from it.
					currentSample += samplesPerFrame;
					
					pos = sample2TC(currentSample);
					logicalTC = sample290(currentSample);
					
					// The frame that crosses stopTC is still included, because the check comes
					// after it is added; the next chunk's reposition test then decides whether a
					// seek is needed.
					if (pos >= stopTC)
						break;
				}
					
				// All collected packets go to the packetizer in one call; -1 and 2 are passed
				// along unchanged.
				packetizer.fillChunk(applicationContextCupertinoStreamer, httpCupertinoIndex, indexItem, spqParams, chunk, chunkPackets, -1, 2, id3FramesHdr, id3Frames, encryptor, enableCORS);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.equals(10 + 71, ""), e);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if called before getPacketizer first runs, and loadSettings may overwrite
	 * it from a Cupertino context.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
