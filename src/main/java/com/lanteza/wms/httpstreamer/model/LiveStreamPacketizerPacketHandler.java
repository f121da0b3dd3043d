/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can first pass packets through a time-based
 * sorter. It then drops empty, unknown-type, pre-keyframe and backwards-timecode packets, pulls
 * codec info from codec headers or first frames, computes 90 kHz presentation times and wraps the
 * remaining packets in holders. handleHolder feeds each holder to handleHolderInternal, which
 * buffers everything until the codecs are locked and then picks chunk boundaries from key frames,
 * audio run length and duration. Holders meant for the next chunk are saved and replayed after a
 * close, and each chunk end is sent only when the next holder arrives.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Values for streamMode. STREAMMODE_AUDIO is chosen at codec lock when there is no video codec
	 * or the writer does not packetize video, and it makes handleHolderInternal ignore video
	 * holders.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Outcome of one handleHolderInternal call. keepHolder means the holder was not written to the
	 * current chunk and must be saved for a later replay; flushHolders means the saved holders
	 * should be replayed now, after a codec lock or a chunk close.
	 */
	class HandlerHolderResult {
		boolean keepHolder = false;
		boolean flushHolders = false;
	}
	
	/**
	 * Consumed by handleHolderInternal: when true it forces the next qualifying key frame, or the
	 * next holder when there is no video, to end the chunk, and is then cleared. doStreamReset
	 * does not set it.
	 */
	protected boolean didStreamReset = false;
	/**
	 * True until the first video key frame after a reset. Video before that frame is dropped,
	 * except that the latest codec header seen is held in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, -1 meaning none yet. A later packet of that type
	 * with a smaller timecode is dropped as going backwards.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Decoded from the latest AAC codec header. Its sample rate and sample count drive the AAC pts
	 * smoothing for later frames.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Smoothing state: the sample rate in use and a running position counted in samples, not
	 * milliseconds, restarted whenever the rate changes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder being filled when audioGroupCount is above 1. It is passed on and cleared once
	 * it holds audioGroupCount packets.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids learned from the stream's publish ids before lock, -1 while unknown. Setting
	 * codecIsLocked stops both this learning and the buffering in handleHolderInternal.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before lock; the wait for codec ids is measured from it.
	 */
	protected long codecLockStartTimecode = -1;

	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
	/**
	 * Holders deferred by handleHolderInternal, replayed in order by handleHolder on a flush.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;
	/**
	 * Timecode span, in the packets' millisecond units, to wait for both codec ids before locking
	 * anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Target chunk length. Key frames at or past the next multiple of it end the chunk, and chunks
	 * without video end once they span it.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Limit on the size of savedHolders. Going past it ends the codec wait and forces a pending
	 * chunk close.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A key frame that makes the chunk's key count exceed this value ends the chunk.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video chunk boundaries use presentation time: the decode timecode plus the
	 * packet's composition offset.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less sends packets straight through; above zero they pass through packetSorter
	 * first.
	 */
	protected int packetSortTime = 0;
    protected boolean debugAACTimecodes = false;
    protected boolean debugMP3Timecodes = false;
    /**
     * Reused buffer and header state for the per-frame MP3 header parse in handlePacket.
     */
    protected byte[] mp3HeaderBuf = null;
    protected MP3HeaderData mp3HeaderData= null;
    protected boolean enableDataEvents = true;
    
	/**
	 * Per-chunk state, reset by the deferred end-chunk block in handleHolderInternal. It holds the
	 * codec info sent to the writer once per chunk, the start timecodes, the key-frame boundary
	 * and the audio run counters.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	protected long chunkLastAudioTimecode = -1;
	/**
	 * chunkHitEndKey records that a key frame due to open the next chunk was seen at
	 * chunkHitEndKeyTimecode. Video after it is saved until the chunk closes.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	protected long chunkAudioInARowCount = 0;
	/**
	 * isChunkOpen tracks whether startChunk was called. A close sets sendEndChunk only for an open
	 * chunk and always sets clearEndChunk. Both are acted on when the next holder arrives, so
	 * endChunk receives that holder's timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;
	protected boolean clearEndChunk = false;
	
	/**
	 * Must be set before packets arrive, because codec checks, chunk calls and the packetize flags
	 * all go through it.
	 */
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Last video codec header seen while waiting for a key frame, emitted just before the first
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Consecutive backwards timecodes per type; more than 10 of either triggers resetStream. The
	 * warning flags allow one log line per type per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	
	/**
	 * Most recent codec info parsed from headers or first frames, attached to each new holder.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Used by getContextStr when it is given no stream.
	 */
	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}
	
	/**
	 * Records the stream, clears timing state and logs the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();			
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 768 / 121) + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();			
	}

	/**
	 * Clears only timecode tracking, the backwards counters, the key-frame wait and the sorter.
	 * Codec lock, saved holders, chunk state, the data timecode and the MP3/AAC timing are left as
	 * they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		
		// Replacing the sorter discards any packets the old one still held.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Names the stream by application, application instance and stream name. It falls back to
	 * lastStream, and then to a fixed string.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		IMediaStream sourceStream = stream != null ? stream : lastStream;
		if (sourceStream != null)
			return sourceStream.getStreams().getAppInstance().getApplication().getName() + "" + sourceStream.getStreams().getAppInstance().getName() + "" + sourceStream.getName();
		else
			return Base64.equals(10 + 70, "");
	}
	
	/**
	 * With sorting on, each packet is added with the current wall-clock time. Every packet the
	 * sorter then releases for packetSortTime is processed in the returned order, so one call may
	 * process none or several.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream,packet);
		}
		else
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet,now);
			List<AMFPacket> packets = packetSorter.getPackets(now,packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(stream,sortedPacket);
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream,packet, false);
	}
	
	/**
	 * Filters one packet and turns it into holders. Types 9, 8 and 18 are handled as video, audio
	 * and data; any other type is dropped.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
	{		
		// leaving this block still runs the timecode-backwards check below
		packetBlock:
		try
		{
			long timecode = packet.getAbsTimecode();
			int pktType = packet.getType();
			int pktSize = packet.getSize();
			
			// Empty packets are skipped but still reach the backwards-count check.
			if (pktSize <= 0)
				break packetBlock;
			
			boolean isKey = false;
			boolean isCodecHeader = false;
			boolean keepPacket = true;
			
			// Before lock, each stream-level codec id is taken from the stream's publish info once
			// it first becomes known.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int videoCodecId = stream.getPublishVideoCodecId();
					if (videoCodecId != -1)
					{
						videoCodec = videoCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(102 - 14, "") + getContextStr(stream) + JSON.endsWith("", 39 * 39) + FLVUtils.videoCodecToString(videoCodec) + JSON.endsWith("", -55 - -4) + isValidVideoCodec(videoCodec));
					}
				}
				if (audioCodec == -1)
				{
					int audioCodecId = stream.getPublishAudioCodecId();
					if (audioCodecId != -1)
					{
						audioCodec = audioCodecId;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 11 + 1) + getContextStr(stream) + Base64.equals(21 * 37, "") + FLVUtils.audioCodecToString(audioCodec) + JSON.endsWith("", -48 - -43) + isValidAudioCodec(audioCodec));
					}
				}
			}
			
			// Per-packet codec ids read from the packet's first byte, separate from the
			// stream-level fields.
			int videoCodecId = -1;
			int audioCodecId = -1;
			
			if (pktType == 9)
			{
				isCodecHeader = FLVUtils.isVideoCodecConfig(packet);
				isKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// Video in a codec the writer rejects is dropped here.
				if (!isValidVideoCodec(videoCodecId))
					break packetBlock;
				
				// For codec headers, the configuration after the first 5 bytes is parsed into
				// codecInfoVideo, and for 7 and 12 the raw bytes are copied into it too. A failed
				// decode leaves the previous codecInfoVideo in place.
				if (isCodecHeader)
				{
					switch(videoCodecId)
					{
						case 7:
							H264CodecConfigInfo avcCodecConfig = null;
							if (packet.getSize() > 5)
								avcCodecConfig = H264Utils.decodeAVCC(packet.getData(), 5);
							if (avcCodecConfig != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(),5,codecConfig,0,codecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(avcCodecConfig.levelIDC);
								codecInfoVideo.setVideoProfile(avcCodecConfig.profileIDC);
								codecInfoVideo.setVideoWidth(avcCodecConfig.width);
								codecInfoVideo.setVideoHeight(avcCodecConfig.height);
								codecInfoVideo.setDisplayWidth(avcCodecConfig.displayWidth);
								codecInfoVideo.setDisplayHeight(avcCodecConfig.displayHeight);
								codecInfoVideo.setFrameRate(avcCodecConfig.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
							
						case 12:
							H265CodecConfigInfo hvcCodecConfig = null;
							if (packet.getSize() > 5)
								hvcCodecConfig = H265Utils.decodeHVCC(packet.getData(), 5);
							if (hvcCodecConfig != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(),5,codecConfig,0,codecConfig.length);
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(12);
								codecInfoVideo.setVideoLevel(hvcCodecConfig.getLevel());
								codecInfoVideo.setVideoProfile(hvcCodecConfig.getProfile());
								codecInfoVideo.setVideoWidth(hvcCodecConfig.getFrameWidth());
								codecInfoVideo.setVideoHeight(hvcCodecConfig.getFrameHeight());
								codecInfoVideo.setDisplayWidth(hvcCodecConfig.getDisplayWidth());
								codecInfoVideo.setDisplayHeight(hvcCodecConfig.getDisplayHeight());
								codecInfoVideo.setFrameRate(hvcCodecConfig.getFrameRate());
								codecInfoVideo.setCodecConfig(codecConfig);
							}
							break;
						
							
						case 8:
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length - 5);
							break;
					}
				}
				
				// Until the first key frame, non-key video is dropped. A codec header among those
				// packets is kept as saveVideoCodecConfig, a newer one replacing an older one.
				if (waitForKeyFrame)
				{
					if (isKey)
						waitForKeyFrame = false;
					else
					{
						keepPacket = false;
						if (isCodecHeader)
							saveVideoCodecConfig = packet;
					}
				}
			}
			else if (pktType == 8)
			{
				isCodecHeader = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (!isValidAudioCodec(audioCodecId))
					break packetBlock;
				
				// Audio codec headers are read from byte 2: for 10 through AACUtils, which needs
				// at least 4 bytes, and for 9 through WebMUtils. A short or undecodable AAC header
				// clears aacFrame, which turns off AAC pts smoothing.
				if (isCodecHeader)
				{
					switch(audioCodecId)
					{
						case 10:
							aacFrame = pktSize >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
							break;
							
						case 9:
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length - 2);
							break;
					}				
				}

				
				// For 2 and 1, codec info is built from the first frame after the 1-byte tag
				// header and only while none exists yet. An MP3 frame needs 5 bytes, and a
				// syncHeader result of 0 leaves the info null, so the next frame tries again.
				if (audioCodecId == 2)
				{
					if (codecInfoAudio == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];					
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int channels = 2;
								// Header mode 3 gives one channel; every other mode gives two.
								switch(mp3HeaderData.h_mode)
								{
								case 3:	channels = 1; break;
								case 0: channels = 2; break;
								case 1: channels = 2; break;
								case 2: channels = 2; break;
								}
																
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(2);
								codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfoAudio.setAudioChannels(channels);
								codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							}
						}
					}
				}
				else if(audioCodecId == 1)
				{
					if (codecInfoAudio == null)
					{
						// At least 9 bytes are needed before an AC3 frame is decoded from byte 1.
						if (packet.getSize() >= 9)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
							if (ac3Frame != null)
							{
								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(audioCodecId);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
								codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
							}
						}						
					}
				}
			}
			else if (pktType != 18)
			{
				keepPacket = false;
			}

			if (keepPacket)
			{
				if (pktType == 9)
				{
					// A video packet earlier than the last accepted one is dropped and counted; an
					// equal timecode is accepted.
					if ((lastVideoTimecode >= 0) && (timecode < lastVideoTimecode))
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 25 * 47) + getContextStr(stream) + Base64.equals(-7 - 7, "") + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						if (keepPacket)
						{
							// The held codec header goes out first, stamped with this packet's
							// timecode, so the writer sees configuration before the first key
							// frame.
							if (saveVideoCodecConfig != null)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90);
								saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}
							// The pts is the timecode times 90, a 90 kHz clock matching the 90000
							// used for audio below.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isCodecHeader, timecode, timecode * 90);
							holder.setKey(isKey);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
				}
				else if (pktType == 8)
				{
					if ((lastAudioTimecode >= 0) && (timecode < lastAudioTimecode))
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 876 / 128) + getContextStr(stream) + JSON.endsWith("", -46 - 17) + timecode + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;
						
						// Default pts from the timecode; sample-counted values may replace it for
						// MP3 or AAC.
						long pts = timecode * 90;
						if (pktSize >= 5 && audioCodecId == 2)
						{
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];					
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);

							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int hz = MP3BufferedDecoder.frequency(mp3HeaderData);

								// The sample position advances by one frame per packet. If the
								// time it predicts is within 1 ms of the packet's timecode, pts
								// comes from the sample count; otherwise the position is resynced
								// to the timecode.
								if ((lastMP3SampleRate == -1) || (lastMP3SampleRate != hz))
								{
									lastMP3SampleRate = hz;
									// A first or changed rate restarts the sample position from
									// the timecode.
									lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
								}
								else
								{
									long nextSample = lastMP3Timecode + (long)samplesPerFrame;
									long nextTimecode = Math.round(nextSample * 1000.0 / lastMP3SampleRate);
									int diff = (int)Math.abs(nextTimecode - timecode);
									if (debugMP3Timecodes)
										System.out.println(JSON.endsWith("", 55 * 61) + diff + Base64.equals(-45 - 43, "") + nextTimecode + "" + timecode + "" + lastMP3SampleRate);										
									if (diff <= 1)
									{
										pts = Math.round((double) (nextSample * 90000L) / lastMP3SampleRate);
										lastMP3Timecode = nextSample;
									}
									else
									{
										lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.equals(13 * 33, "") + lastMP3Timecode);
									}
								}
							}
						}
						else if (!isCodecHeader && audioCodecId == 10)
						{
							if (aacFrame != null)
							{
								if ((lastAACSampleRate == -1) || (lastAACSampleRate != aacFrame.getSampleRate()))
								{
									lastAACSampleRate = aacFrame.getSampleRate();
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
								}
								else
								{
									// Example at 44100 Hz with 1024 samples per frame: position
									// 44100 (1000 ms) advances to 45124, predicting 1023 ms. A
									// packet at 1023 ms then gets pts round(45124*90000/44100) =
									// 92090 instead of 1023*90 = 92070.
									long nextSample = lastAACTimecode + (long)aacFrame.getSampleCount();
									long nextTimecode = Math.round(nextSample * 1000.0 / lastAACSampleRate);
									int diff = (int)Math.abs(nextTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.equals(121 - 40, "") + diff + Base64.equals(-43 - 46, "") + nextTimecode + "" + timecode + "" + lastAACSampleRate);
									if (diff <= 1)
									{
										pts = Math.round((double) (nextSample * 90000L) / lastAACSampleRate);
										lastAACTimecode = nextSample;
									}
									else
									{
										lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.equals(49 - 33, "") + lastAACTimecode);
									}
								}
							}
						}
						
						if (keepPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isCodecHeader, timecode, pts);
							holder.setCodecInfo(codecInfoAudio);
													
							// With grouping, the group holder takes the first packet's timecode
							// and pts and is handed on after audioGroupCount packets. A partly
							// filled group waits for more audio. Without grouping, each holder
							// goes on alone.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, pts);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								audioGroupPacket.addHolder(holder);
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(stream, holder);
							}
						}
					}
				}
				else if (pktType == 18)
				{
					// Data packets that go backwards are dropped silently and do not count toward
					// a reset.
					if ((lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						lastDataTimecode = timecode;
						if (keepPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecHeader, timecode, timecode * 90);
							holder.setKey(isKey);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 497 / 94), e);
		}

		// Runs after every packet. More than 10 consecutive backwards packets of one type resets
		// timing, so later packets are accepted from their own timecodes and video waits for a key
		// frame again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 27 * 59) + getContextStr(stream) + JSON.endsWith("", -22 - 6) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.endsWith("", -47 - -14));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Offers a holder to handleHolderInternal with the current saved count and saves it if asked.
	 * On a flush, a snapshot of all saved holders, this one included, is replayed in order with a
	 * saved count of 0. Holders kept during the replay are collected; when a replayed holder
	 * causes another flush, they go back to the front and are replayed again. Whatever is kept at
	 * the end returns to savedHolders.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.keepHolder)
				savedHolders.add(holder);
			
			if (result.flushHolders)
			{
				List<LiveStreamPacketizerPacketHolder> theHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				theHolders.addAll(savedHolders);
				savedHolders.clear();
				
				List<LiveStreamPacketizerPacketHolder> holdersToAdd = new ArrayList<LiveStreamPacketizerPacketHolder>();
			
				int maxLoopCount = 0;
				int holderHandlerLoopCount = 0;
				
				// Caps restarts at ten times the snapshot size. On reaching the cap, a warning
				// with the chunk state is logged, and neither the kept holders nor the rest of the
				// working list are put back.
				maxLoopCount = 10 * theHolders.size();
				
				while(theHolders.size() > 0)
				{
					LiveStreamPacketizerPacketHolder holderTmp = theHolders.remove(0);
					result = handleHolderInternal(holderTmp, true, 0);
					if (result.keepHolder)
						holdersToAdd.add(holderTmp);
					if (result.flushHolders)
					{
						// Kept holders go first, so they are replayed in order ahead of the rest.
						theHolders.addAll(0, holdersToAdd);
						holdersToAdd.clear();
						if (theHolders.size() > 0)
						{
							holderHandlerLoopCount++;
							if (holderHandlerLoopCount > maxLoopCount)
							{
								holdersToAdd.clear();
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(34 - -10, "") + getContextStr(stream) + JSON.endsWith("", 1594 / 236) + holderTmp.getType() + Base64.equals(7 * 47, "") + holderTmp.getCodec() + Base64.equals(701 / 112, "") + holderTmp.getTimecode());
								String infoStr = "";
								infoStr += JSON.endsWith("", 45 * 19) + chunkLastAudioTimecode;
								infoStr += Base64.equals(22 + 123, "") + chunkHitEndKeyTimecode;
								infoStr += Base64.equals(49 * 13, "") + chunkStartTimecode;
								infoStr += JSON.endsWith("", 31 * 25) + chunkStartTimecodePTS;
								infoStr += Base64.equals(64 + 21, "") + chunkStartKeyTimecode;
								infoStr += Base64.equals(857 / 251, "") + chunkStopKeyTimecode;
								infoStr += JSON.endsWith("", 24 - 19) + chunkHitEndKey;
								infoStr += Base64.equals(-4 - -11, "") + chunkCodecInfoAudio;
								infoStr += JSON.endsWith("", 123 - 80) + chunkCodecInfoAudioSent;
								infoStr += Base64.equals(20 + 88, "") + chunkCodecInfoVideo;
								infoStr += Base64.equals(21 * 25, "") + chunkCodecInfoVideoSent;
								infoStr += JSON.endsWith("", 59 - 40) + chunkKeyCount;
								infoStr += JSON.endsWith("", 47 * 13) + chunkAudioInARowCount;
								infoStr += Base64.equals(7 * 63, "") + chunkAudioDuration;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(63 * 39, "") + getContextStr(stream) + Base64.equals(1064 / 254, "") + infoStr);
								break;
							}
						}
						else
						{
							break;
						}
					}
				}
				savedHolders.addAll(holdersToAdd);
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(37 * 7, "") + getContextStr(stream) + Base64.equals(37 * 53, ""), e);
		}
	}
	
	/**
	 * Decides what happens to one holder: buffer it until codec lock, write it to the open chunk,
	 * or keep it for the next chunk, and whether the chunk closes. savedHolderCount is the
	 * saved-list size from handleHolder, or 0 during replay.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean isFlush, int savedHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecode = holder.getTimecode();
		long timecodePTS = holder.getTimecode();
		long endTimecode = 0;
		int codec = -1;
		int type = holder.getType();
		long ptsOffset = 0;

		// For video, the composition offset is read so that timecodePTS can be used for boundaries
		// when chunkBreakOnPTS is set.
		if (type == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			timecodePTS += ptsOffset;
		
		endTimecode = timecode + holder.getDuration();
		codec = holder.getCodec();

		// Before lock every holder is saved. Lock happens when both codec ids are known, when the
		// saved count passes maxSaveHolderSize, or when the holder is more than waitForCodecTime
		// past the first one. The locking holder is saved too, and the flush replays all of them
		// through the code below.
		if (!codecIsLocked)
		{
			boolean needMoreInfo = false;
			
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;
			
			if (videoCodec == -1 || audioCodec == -1)
			{
				if (savedHolderCount <= maxSaveHolderSize && (timecode - codecLockStartTimecode) <= waitForCodecTime)
				{
					result.keepHolder = true;
					needMoreInfo = true;
				}
				else
				{
					codecIsLocked = true;
					result.keepHolder = true;
					result.flushHolders = true;
					needMoreInfo = true;
				}				
			}
			else
			{
				codecIsLocked = true;
				result.keepHolder = true;
				result.flushHolders = true;
				needMoreInfo = true;
			}
			
			if (needMoreInfo)
			{
				// Without a video codec, or when the writer does not packetize video, the stream
				// is treated as audio only from here on.
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					this.streamMode = STREAMMODE_AUDIO;
				return result;
			}
		}

		// Holders in codecs the writer rejects, and video in audio-only mode, are dropped without
		// touching chunk state.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
				return result;
		}
		// Deferred close from the previous holder: the chunk is ended at this holder's timecode if
		// one was open, and then all per-chunk state is reset.
		if (sendEndChunk || clearEndChunk)
		{
			if (sendEndChunk)
				endChunk(timecode);
			
			chunkLastAudioTimecode = -1;
			chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecodePTS = -1;
			chunkStartKeyTimecode = -1;
			chunkStopKeyTimecode = -1;
			chunkHitEndKey = false;
			
			chunkCodecInfoAudio = null;
			chunkCodecInfoAudioSent = false;
			chunkCodecInfoVideo = null;
			chunkCodecInfoVideoSent = false;
			
			chunkKeyCount = 0;
			chunkAudioInARowCount = 0;
			chunkAudioDuration = 0;
			
			clearEndChunk = false;
			sendEndChunk = false;
		}
		
		// The first holder after a reset fixes the chunk start, in both decode and presentation
		// time.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecodePTS = timecodePTS;
		}
		
		boolean closeChunk = false;
		// With both codecs valid, video key frames choose the boundary and audio is allowed to
		// catch up before the close.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			boolean isDirtyKey = false;
			if (type == 9)
			{
				chunkAudioInARowCount = 0;
				
				// After the end key, all video is kept for the next chunk; another key frame marks
				// a dirty key that forces the close.
				if (chunkHitEndKey)
				{
					result.keepHolder = true;
					if (holder.isKey())
						isDirtyKey = true;
				}
				else
				{
					if (holder.isKey())
					{
						boolean dirtyCodec = false;
						MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (tmpCodecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null)
							{
								if (!chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
									dirtyCodec = true;
							}
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = tmpCodecInfoVideo;
						}
						if (didStreamReset)
						{
							dirtyCodec = true;
							didStreamReset = false;
						}

						chunkKeyCount++;
						
						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = timecodePTS;
							// The stop boundary is the next multiple of chunkDurationTarget
							// strictly above the first key's PTS. For example, 23450 with a target
							// of 10000 gives 30000, so the first key at or past 30000 ends the
							// chunk.
							chunkStopKeyTimecode = ((timecodePTS/chunkDurationTarget)+1) * chunkDurationTarget;
						}
						
						// A key ends the chunk on changed codec info, a stream reset, more than
						// maxChunkKeyCount keys, or a PTS before the chunk start or at or past the
						// stop boundary. That key is kept to open the next chunk.
						if (dirtyCodec || 
								(chunkKeyCount > maxChunkKeyCount)
								||
								(timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
							)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							result.keepHolder = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				// Audio adds the gap between holder end times to the chunk's audio duration. The
				// first audio in a chunk adds nothing, and a negative gap adds 47.
				chunkAudioInARowCount++;
				
				long holderDuration = 0;
				if (chunkLastAudioTimecode >= 0)
					holderDuration = endTimecode-chunkLastAudioTimecode;
				if (holderDuration < 0)
					holderDuration = 47;
				chunkAudioDuration += holderDuration;

				if (chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

				chunkLastAudioTimecode = endTimecode;
			}
			
			// A long run of audio can also close the chunk: 100 audio holders with no video
			// between them, plus at least chunkDurationTarget of audio. The audio holder that
			// triggers it is kept for the next chunk.
			if (chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget)
			{
				closeChunk = true;
				if (type == 8)
					result.keepHolder = true;
			}
			
			// after an end key: close once audio has caught up with it or another key arrives
			if (chunkHitEndKey)
			{
				// Audio reaching the end key's timecode, a dirty key or an overfull saved list
				// closes the chunk. Audio is written until then, so the chunk's audio runs up to
				// the key.
				if (savedHolderCount > maxSaveHolderSize || (isDirtyKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
				{
					closeChunk = true;
					if (type == 8)
						result.keepHolder = true;
				}
			}
			
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// With video only, a key frame meeting the same end conditions closes the chunk at
			// once and is kept for the next one; other video is written.
			if (holder.isKey())
			{
				boolean dirtyCodec = false;
				
				MediaCodecInfoVideo tmpCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (tmpCodecInfoVideo != null)
				{
					if (chunkCodecInfoVideo != null)
					{
						if (!chunkCodecInfoVideo.equals(tmpCodecInfoVideo))
							dirtyCodec = true;
					}
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = tmpCodecInfoVideo;
				}
				if (didStreamReset)
				{
					dirtyCodec = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;
				
				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = timecodePTS;
					chunkStopKeyTimecode = ((timecodePTS/chunkDurationTarget)+1) * chunkDurationTarget;
				}
				
				if (dirtyCodec ||
						
						(chunkKeyCount > maxChunkKeyCount) ||
						(timecodePTS < chunkStartTimecodePTS || timecodePTS >= chunkStopKeyTimecode)
					)
				{
					chunkHitEndKeyTimecode = timecode;
					chunkHitEndKey = true;
					result.keepHolder = true;
					closeChunk = true;
				}
			}
		}
		else
		{
			// Without a valid video codec, the chunk closes after a reset, an overfull saved list,
			// an end time before the chunk start, or a span reaching the target, and the current
			// holder is still written first. For example, with a start of 0 and a target of 10000,
			// a holder at 9980 lasting 23 ends at 10003 and closes the chunk it was written into.
			boolean didReset = false;
			
			if (didStreamReset)
			{
				didReset = true;
				didStreamReset = false;
			}
			
			if (didReset
					||
				savedHolderCount > maxSaveHolderSize
				||
				(endTimecode < chunkStartTimecode) 
				||
				((endTimecode-chunkStartTimecode) >= chunkDurationTarget)
			)
			{
				closeChunk = true;
			}
		}
		
		// Holders not kept are written. The chunk is opened on demand at chunkStartTimecode, codec
		// info is sent once per chunk, and the writer's packetize flags decide which types are
		// added.
		if (result.keepHolder == false)
		{
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			boolean keepPacket = false;
			switch(holder.getType())
			{
			case 8: keepPacket = chunkWriter.isPacketizeAudio(); break;
			case 9: keepPacket = chunkWriter.isPacketizeVideo(); break;
			case 18: keepPacket = chunkWriter.isPacketizeData(); break;
			default: keepPacket = true; break;
			}
						
			if (keepPacket)
				addToChunk(holder);
		}

		// A close only flags work for the next holder: with a chunk open, sendEndChunk makes that
		// holder call endChunk. flushHolders replays the kept holders into the new chunk.
		if (closeChunk)
		{
			if (isChunkOpen)
			{
				sendEndChunk = true;
				isChunkOpen = false;
			}
			clearEndChunk = true;
			result.flushHolders = true;
		}
		
		return result;
	}

	/**
	 * Passes the stream mode and codec ids in force when the chunk opens.
	 */
	protected void startChunk(long keyTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, keyTimecode, null, null);
	}

	protected void endChunk(long keyTimecode)
	{
		chunkWriter.endChunk(keyTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);		
	}

	/**
	 * The writer decides codec validity; with no writer set, these calls throw
	 * NullPointerException.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}
	
	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}
	
	/**
	 * Above 1, audio holders are bundled into groups of this size before chunking; 0 or 1 sends
	 * each holder alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		// Compared against differences of packet timecodes, so it is in the same units.
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Must be positive, because the key-boundary division by it throws ArithmeticException on
		// zero.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Only assigns the writer. Chunk state, including an open chunk, carries over to a new writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Checked against the saved-list size both for ending the codec wait and for forcing a close.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	/**
	 * The count includes the key that ends the chunk, so with 50 the 51st key closes it.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) {
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public int getPacketSortTime() {
		return packetSortTime;
	}

	/**
	 * Read on each handlePacket. Packets already in the sorter stay there while the value is 0 or
	 * less.
	 */
	public void setPacketSortTime(int packetSortTime) {
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * Read for each holder, so changing it mid-stream shifts where later key frames fall against
	 * chunkStopKeyTimecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

}
