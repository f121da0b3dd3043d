/*
 * Turns a live stream's FLV-style audio (type 8), video (type 9) and data (type 18) packets into
 * holders, then cuts them into HTTP Live Streaming chunks through an ICupertinoChunkWriter.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter. It learns codec settings
 * from config packets and frame headers, drops video until the first keyframe and drops packets
 * whose timecode goes backwards. It groups audio packets and hands holders to handleHolder.
 * handleHolder runs handleHolderInternal, which parks holders in pendingHolders while codecs are
 * unknown or a keyframe-aligned break is waiting, and signals when parked holders must be
 * replayed; the per-chunk fields are owned there. setChunkWriter must be called before codec
 * detection ends, because the chunk logic calls the writer directly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * CupertinoPacketHandler
 *
 * <p>Handles incoming audio/video/data packets from Wowza MediaStream.
 * Manages audio/video codec detection, timecode calculation, packet sorting/grouping,
 * and chunk writing coordination for HTTP Live Streaming (HLS).</p>
 *
 * <p>This handler processes video and audio tracks, detects codecs, normalizes timecodes,
 * groups audio packets, and coordinates writing to chunks.</p>
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Result object for internal holder handling operations.
	 * Indicates whether holder should be added to pending queue or chunks should be flushed.
	 */
	class HandlerHolderResult
	{
		/**
		 * Both flags start false, so unless handleHolderInternal sets one, a holder is written
		 * straight into the current chunk; handleHolder reads them right after each call.
		 */
		boolean addToPending = false;   // Holder should be added to pending packets
		boolean flushPending = false;    // Pending packets should be flushed to chunks
	}
	
	// State Flags
	private boolean forceChunkBreak = false;     // Next keyframe forces a chunk break (set on stream reset)
	/**
	 * Cleared by the first video keyframe in handlePacket; until then non-key video is discarded
	 * and only a codec config packet is kept aside.
	 */
	private boolean waitingForFirstKey = true;    // Waiting for first video keyframe to start stream
	
	// Timecode Tracking
	private long lastAudioTimecode = -1;          // Last processed audio timecode
	private long lastVideoTimecode = -1;          // Last processed video timecode
	private long lastDataTimecode = -1;           // Last processed data timecode
	
	// Logging Flags
	private boolean logVideoCodecInfo = true;     // Log video codec config once
	private boolean logAudioCodecInfo = true;     // Log audio codec config once

	
	/**
	 * Replaced on each AAC config packet; its sample rate and sample count drive the sample-based
	 * AAC timecodes, and a failed decode leaves it null so AAC falls back to millisecond
	 * timecodes.
	 */
	private AACFrame aacConfigFrame = null;       // Decoded AAC codec config
	private int aacSampleRate = -1;               // Detected AAC sample rate
	/**
	 * Each sample timecode counts samples from time zero at its codec's rate; it is re-seeded from
	 * the packet timecode when the rate changes or when it drifts more than 1 ms from the packet
	 * timecode.
	 */
	private long aacSampleTimecode = -1;          // Sample-based timecode for AAC
	
	
	private int mp3SampleRate = -1;               // Detected MP3 sample rate
	private long mp3SampleTimecode = -1;          // Sample-based timecode for MP3
	
	
	private int ac3SampleRate = -1;               // Detected AC-3 sample rate
	private long ac3SampleTimecode = -1;          // Sample-based timecode for AC-3

	

	
	/**
	 * Collects consecutive audio holders into one holder that carries the first packet's
	 * timecodes, and hands it to handleHolder once it holds audioGroupCount packets; with the
	 * count of 3, packets at 0, 23 and 46 ms go out together as one holder stamped 0.
	 */
	private CupertinoPacketHolder audioGroup = null;	
	
	/**
	 * Taken from the stream's publish codec ids while detection runs; these ids, not the detected
	 * ones, decide when codec detection ends and which chunk branch and chunk type apply.
	 */
	private int videoCodecId = -1;                // Video codec of the published stream
	private int audioCodecId = -1;                // Audio codec of the published stream
	
	/**
	 * Set by the first packet of each type that yields a codec; startChunk falls back to them when
	 * the publish ids are still -1.
	 */
	private int detectedVideoCodecId = -1;        // Detected video codec from stream packets
	private int detectedAudioCodecId = -1;        // Detected audio codec from stream packets
	
	/**
	 * Once set it stays set, because neither resetStream nor resetStreamState clears it.
	 */
	private boolean codecDetectionDone = false;   // Codec detection finished
	
	/**
	 * Start of the codec wait window; parking continues only while a holder's timecode is at most
	 * waitForCodecTime past this value.
	 */
	private long firstVideoTimecode = -1;         // Timecode of the first audio/video holder while waiting for codecs
	
	
	/**
	 * Stays 1 unless, at the end of codec detection, handleHolderInternal picks 2, 3 or 4 for MP3,
	 * AAC or codec 1 audio without packetized video; startChunk moves it back to 1 once an
	 * accepted video codec is known.
	 */
	private int chunkType = 1; // Current chunk type (audio/video/data combination)
	
	/**
	 * Holders parked by handleHolder while codecs are unknown or while a keyframe-aligned break
	 * waits for audio to catch up; emptied and replayed in order whenever a flush is signalled.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>(); // Saved packets while codecs detected
	
	
	private int audioGroupCount = 3;              // Number of audio packets to group together
	
	/**
	 * Measured in holder timecode milliseconds, not wall-clock time; a first holder at 5000 keeps
	 * parking until a holder past 14000 arrives.
	 */
	private int waitForCodecTime = 9000;          // Maximum time to wait for codecs before declaring detection failed
	
	/**
	 * Clears the per-stream timing and error state and logs the stream name; unlike resetStream it
	 * does not force a chunk break at the next keyframe.
	 */
	public void startStream(IMediaStream stream)
	{
		resetStreamState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 45 * 57) + getStreamName(stream) + "");
		
	}
	
	/**
	 * Called after repeated timecode errors as well as from outside; besides clearing the timecode
	 * checks, it sets forceChunkBreak so the next keyframe, or the next holder when chunking audio
	 * only, triggers a chunk break, and video is again dropped until a keyframe arrives.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioErrorCount = 0;
		videoErrorCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKey = true;
		forceChunkBreak = true;
		// Replacing the sorter discards any packets the old one still held for reordering.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Used by startStream; codec detection, chunk state, the audio group and pending holders are
	 * left as they are.
	 */
	private final void resetStreamState()
	{
		// reset timecode checks
		audioErrorCount = 0;
		videoErrorCount = 0;
		logAudioDrop = true;
		logVideoDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForFirstKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application name, instance name and stream name into the label used in log messages.
	 */
	private final String getStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * Entry point for each incoming packet. With packetSortTime at 0 or below, packets are
	 * processed at once in arrival order; otherwise each packet is added to the sorter with the
	 * wall-clock arrival time, and whatever the sorter releases for that time and window, possibly
	 * nothing, is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket sortedPacket : packets)
					handlePacketSorted(stream, sortedPacket);
			}
		}
	}
	
	/**
	 * Consecutive out-of-order packets per track; one in-order packet on that track sets the count
	 * back to 0, and more than 10 on either track resets the stream.
	 */
	private int audioErrorCount = 0;
	private int videoErrorCount = 0;
	/**
	 * Each drop warning is logged once, then suppressed until the next reset.
	 */
	private boolean logAudioDrop = true;
	private boolean logVideoDrop = true;
	
	private boolean isActive = true;
	/**
	 * Refreshed on every sorted packet and used by handleHolderInternal's codec warnings.
	 */
	private String streamLogName = null;
	
	/**
	 * Receives packets after optional reordering and forwards them to the three-argument
	 * handlePacket while the handler is active.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamLogName = getStreamName(stream);
		if (isActive)
			handlePacket(stream, packet, false);
	}
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Only the latest config seen is kept; it is handed on just before the first keyframe and
	 * stamped with that keyframe's timecodes.
	 */
	private AMFPacket pendingKeyFramePacket = null;  // Video codec config received before the first keyframe
	
	/**
	 * Validates one packet and turns it into holders: picks up publish codec ids, parses codec
	 * config or frame headers by packet type, gates video on the first keyframe, rejects packets
	 * older than the last one of their type, computes a 90 kHz timecode, then passes video and
	 * data holders straight to handleHolder and audio through the group. Empty packets are
	 * ignored; an exception is logged instead of thrown, and the error-count check still runs
	 * afterwards.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean packetSorterEnabled)
	{
		try
		{
			// Absolute timecode in milliseconds; the default 90 kHz timecode is curTime times 90,
			// so 2000 ms becomes 180000.
			long curTime = amfPacket.getAbsTimecode();
			int pType = amfPacket.getType();
			int pSize = amfPacket.getSize();
			// Zero-size packets skip all processing, including the timecode checks, so they never
			// count as errors.
			if (pSize > 0)
			{
				boolean isKeyframe = false;
				boolean isCodecConfig = false;
				boolean handlePacket = true;
			
				// verify codecs
				if (!codecDetectionDone)
				{				
					// Publish ids are polled on each packet until known; each is stored once and
					// logged together with whether this handler accepts it.
					if (videoCodecId == -1)
					{
						int vCodec = stream.getPublishVideoCodecId();
						if (vCodec != -1)
						{
							videoCodecId = vCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(51 - 4, "") + getStreamName(stream) + JSON.endsWith("", 1411 / 212) + FLVUtils.videoCodecToString(vCodec) + JSON.endsWith("", 37 - 36) + isValidVideoCodec(vCodec));
						}
					}
					if (audioCodecId == -1)
					{
						int aCodec = stream.getPublishAudioCodecId();
						if (aCodec != -1)
						{
							audioCodecId = aCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 21 * 45) + getStreamName(stream) + Base64.equals(63 - 30, "") + FLVUtils.audioCodecToString(aCodec) + Base64.equals(21 * 21, "") + isValidAudioCodec(aCodec));
						}
					}
				}
				// Stay -1 for the packet types they don't apply to and when FLVUtils reads no
				// codec.
				int vCodec = -1;
				int aCodec = -1;
				// Type 9 is FLV video, 8 audio and 18 script data; any other type is dropped
				// below.
				if (pType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKeyframe = FLVUtils.isVideoKeyFrame(amfPacket);
					
					vCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					// Only the first video packet carrying a codec sets the detected id; later
					// changes don't update it.
					if (detectedVideoCodecId == -1 && vCodec != -1)
						detectedVideoCodecId =vCodec;
						
					if (isCodecConfig)
					{
						switch (vCodec)
						{
							// Codec 7's config is an AVCC record after the 5-byte FLV video tag
							// header (flags, packet type, composition time), so packets of 5 bytes
							// or less have nothing to decode.
							case 7:
							{
								H264CodecConfigInfo h264CodecConfigInfo = null;
								if (amfPacket.getSize() > 5)
									h264CodecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
									
								if (h264CodecConfigInfo != null)
								{
									// The stored config is everything past the 5-byte header, so a
									// 40-byte packet yields a 35-byte config.
									byte[] config = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, config, 0, config.length);
									
									// A fresh info object per config packet lets the keyframe
									// logic compare it with the chunk's reference by equals and
									// break the chunk when it changes.
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(config);
									
									// Only the first decoded config is logged; profiles above 77
									// or levels above 31 select the other message.
									if (logVideoCodecInfo)
									{
										String strVideoCodecInfo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
										if (!(videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31))
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 11 * 9) + getStreamName(stream) + Base64.equals(37 * 19, "") + strVideoCodecInfo + Base64.equals(-43 - 3, "") + h264CodecConfigInfo.toString());
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(103 + 116, "") + getStreamName(stream) + Base64.equals(21 - 49, "") + strVideoCodecInfo + JSON.endsWith("", 71 + 102) + h264CodecConfigInfo.toString());
										}
										logVideoCodecInfo = false;
									}
								}
							}
							break;
						}
					}
				
					// Until the first keyframe, video is not passed on; a config packet in this
					// window is kept in pendingKeyFramePacket so the first chunk still receives
					// it, and other non-key frames are dropped.
					if (waitingForFirstKey)
					{
						if (isKeyframe)
							waitingForFirstKey = false;
						else
						{
							handlePacket = false;
							if (isCodecConfig)
								pendingKeyFramePacket = amfPacket;
						}
					}
				
				}
				else if (pType == 8)
				{
					// Audio config is parsed only for codec 10; codecs 1 and 2 get their codec
					// info from the frame headers of the first usable packet.
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					aCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
					if (detectedAudioCodecId == -1 && aCodec != -1)
						detectedAudioCodecId = aCodec;
					if (isCodecConfig)
					{
						// AAC config starts after the 2-byte FLV audio header (flags and packet
						// type), so at least 4 bytes ensure 2 config bytes exist.
						if (aCodec == 10)
						{
							// Clearing first means a config that fails to decode also turns off
							// sample-based AAC timing below.
							aacConfigFrame = null;
							if (amfPacket.getSize() >= 4)
								aacConfigFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							if (aacConfigFrame != null)
							{
								// A 7-byte config packet gives a 5-byte codec config here.
								byte[] config = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, config, 0, config.length);
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacConfigFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(config);

								if (logAudioCodecInfo)
								{
									String audioCodecInfoStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
									
									if (aacConfigFrame.getChannels() > 2
										|| aacConfigFrame.getSampleRate() > 48000)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 88 + 80) + getStreamName(stream) + JSON.endsWith("", 242 / 69) + audioCodecInfoStr + Base64.equals(148 / 37, "") + aacConfigFrame.toString());										
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(50 - -43, "") + getStreamName(stream) + JSON.endsWith("", 13 - 56) + audioCodecInfoStr + JSON.endsWith("", 316 / 95) + aacConfigFrame.toString());
									
									logAudioCodecInfo = false;
								}

							}
						}
					}
					// Codec 1 gets codec info once, from the first packet whose AC-3 frames
					// decode, and only while no other packet has set audioCodecInfo.
					if (aCodec == 1)
					{
						if (audioCodecInfo == null)
						{
							List<AC3Frame> ac3Frames = AC3Utils.amfPacketToAC3Frames(amfPacket);
							if (ac3Frames != null && ac3Frames.size() > 0)
							{
								audioCodecInfo = new MediaCodecInfoAudio();
								AC3Frame ac3Frame = ac3Frames.get(0);
								audioCodecInfo.setCodecId(1);
								audioCodecInfo.setAudioObjectType(0);
								audioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								audioCodecInfo.setAudioChannels(ac3Frame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								audioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frames));

								if (logAudioCodecInfo)
								{
									String audioCodecInfoStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(20 - 2, "") + getStreamName(stream) + JSON.endsWith("", 106 - 4) + audioCodecInfoStr + JSON.endsWith("", 47 * 23) + ac3Frame.toString());
									logAudioCodecInfo = false;
								}
							}
						}
					}
					else if (aCodec == 2)
					{
						// The 4-byte MP3 header sits right after the single FLV audio flag byte,
						// so 5 bytes is the smallest packet holding it.
						if (audioCodecInfo == null && pSize >= 5)
						{
							// decode mp3 header
							byte[] mp3HeaderBytes = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
							// A zero result means no frame sync was found; codec info stays unset
							// and the next MP3 packet tries again.
							int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								// Only mode 3, single channel, reports one channel; the other
								// modes, dual mono included, count as two.
								int audioChannels = 2;
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										// Stereo
										audioChannels = 2;
										break;
									case 1:
										// Joint Stereo (Stereo)
										audioChannels = 2;
										break;
									case 2:
										// Dual Channel (2 Mono Channels)
										audioChannels = 2;
										break;
									case 3:
										// Single Channel (Mono)
										audioChannels = 1;
										break;
								}
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecInfo.setAudioChannels(audioChannels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								if (logAudioCodecInfo)
								{
									String audioCodecInfoStr = audioCodecInfo.toCodecsStr();
									if (audioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(35 * 59, "") + getStreamName(stream) + Base64.equals(31 * 3, "") + audioCodecInfoStr + JSON.endsWith("", 1291 / 194));
									}
									else
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(229 / 36, "") + getStreamName(stream) + JSON.endsWith("", 23 * 19) + audioCodecInfoStr + Base64.equals(-55 - -15, ""));
									}
									logAudioCodecInfo = false;
								}
							}
						}
					}
				}
				else if (pType != 18)
					handlePacket = false;
				
				// Each type keeps its own timecode floor: a packet at or after the last accepted
				// one of its type passes, an older one is dropped and, for audio and video,
				// counted.
				if (handlePacket)
				{
					// verify timecode
					if (pType == 9)
					{
						// A negative lastVideoTimecode means nothing has been accepted since the
						// last reset, so any timecode passes.
						if (lastVideoTimecode < 0 || curTime >= lastVideoTimecode)
						{
							lastVideoTimecode = curTime;
							videoErrorCount = 0;
							
							if (handlePacket)
							{
								// send the codec config saved while waiting for the first keyframe
								if (pendingKeyFramePacket != null)
								{
									// The saved config goes out first, marked as codec config and
									// stamped with the keyframe's timecodes so it sits directly
									// ahead of it; it is not marked as a key.
									CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingKeyFramePacket, 9, vCodec, true, curTime, (curTime * 90L));
									pendingKeyFramePacket = null;
									handleHolder(stream, holder);
								}
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, vCodec, isCodecConfig, curTime, (curTime * 90L));
								holder.setKey(isKeyframe);
								// Each video holder carries the latest decoded video codec info,
								// which the chunk logic compares at keyframes.
								holder.setCodecInfo(videoCodecInfo);
								handleHolder(stream, holder);
							}
						}
						else
						{
							if (logVideoDrop)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.endsWith("", -1 - -34) + getStreamName(stream) + JSON.endsWith("", 230 / 74) + curTime + "" + lastVideoTimecode);
								logVideoDrop = false;
							}
		
							// Drops accumulate until an in-order video packet arrives; the check
							// at the end of the method resets the stream on the eleventh.
							videoErrorCount++;
						}
					}
					else if (pType == 8)
					{
						if (lastAudioTimecode < 0 || curTime >= lastAudioTimecode)
						{
							lastAudioTimecode = curTime;
							audioErrorCount = 0;
							
							// Millisecond precision by default; the codec branches below may
							// replace it with a sample-accurate value.
							long timecode90 = curTime * 90L;
							
							// Codec 1 packets of at least 9 bytes are decoded as an AC-3 frame
							// after the flag byte to follow sample-rate changes.
							if (pSize >= 9 && aCodec == 1)
							{
								// decode ac3 to see if audioSampleRate has changed
								byte[] ac3Data = amfPacket.getData();
								int packetOffset = 1;
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(ac3Data, packetOffset, amfPacket.getSize() - packetOffset);
								if (ac3Frame != null)
								{
									int audioSampleRate = ac3Frame.getSampleRate();
									int audioSampleCount = ac3Frame.getSamplesPerFrame();
									// A new or changed rate re-seeds the counter from the packet
									// time, e.g. 2000 ms at 48000 Hz gives sample 96000; that
									// packet keeps the millisecond-based timecode.
									if (ac3SampleRate == -1 || ac3SampleRate != audioSampleRate)
									{
										ac3SampleRate = audioSampleRate;
										ac3SampleTimecode = Math.round(curTime * ac3SampleRate / 1000.0);
									}
									else
									{
										// Advances by one frame and converts back to ms: at 48000
										// Hz with 1536 samples, 96000 + 1536 = 97536 samples is
										// 2032 ms, so a packet stamped 2032 gets 97536 * 90000 /
										// 48000 = 182880.
										ac3SampleTimecode += audioSampleCount;
										long ac3Timecode = Math.round((ac3SampleTimecode * 1000.0) / (double)ac3SampleRate);
										int timecodeDelta = (int) Math.abs(ac3Timecode - curTime);
										if (debugAC3Timecodes)
											System.out.println(JSON.endsWith("", 1579 / 251) + timecodeDelta + JSON.endsWith("", 629 / 132) + ac3Timecode + "" + curTime + "" + ac3SampleRate);
										// Within 1 ms of the packet time the sample count is used;
										// a larger drift re-seeds the counter from the packet time
										// and keeps the millisecond value.
										if (timecodeDelta <= 1)
											timecode90 = Math.round((double)(ac3SampleTimecode * 90000L) / ac3SampleRate);
										else
										{
											ac3SampleTimecode = Math.round(curTime * ac3SampleRate / 1000.0);
											if (debugAC3Timecodes)
												System.out.println(Base64.equals(-28 - 44, "") + ac3SampleTimecode);
										}
									}
								}
							}
							else if (pSize >= 5 && aCodec == 2)
							{
								// The header buffer and decoder state are created by the first MP3
								// packet timed here and reused afterwards.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int audioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int audioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									if (mp3SampleRate == -1 || mp3SampleRate != audioSampleRate)
									{
										mp3SampleRate = audioSampleRate;
										mp3SampleTimecode = Math.round(curTime * mp3SampleRate / 1000.0);
									}
									else
									{
										// Example at 44100 Hz with 1152 samples: seeded at 1000 ms
										// as 44100, the next packet at 1026 ms gives 45252
										// samples, about 1026.1 ms, so timecode90 becomes 92351
										// instead of 92340.
										mp3SampleTimecode += audioSampleCount;
										long mp3Timecode = Math.round((mp3SampleTimecode * 1000.0) / (double)mp3SampleRate);
										int timecodeDelta = (int) Math.abs(mp3Timecode - curTime);
										if (debugMP3Timecodes)
											System.out.println(JSON.endsWith("", 42 + 13) + timecodeDelta + JSON.endsWith("", 1258 / 209) + mp3Timecode + "" + curTime + "" + mp3SampleRate);
										if (timecodeDelta <= 1)
											timecode90 = Math.round((double)(mp3SampleTimecode * 90000L) / mp3SampleRate);
										else
										{
											mp3SampleTimecode = Math.round(curTime * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.equals(57 - 23, "") + mp3SampleTimecode);
										}
									}
								}
							}
							else if (!isCodecConfig && aCodec == 10)
							{
								// get sample time		
								if (aacConfigFrame != null)
								{
									// AAC timing uses rate and frame size from the last config,
									// not from each packet, which is why config packets are
									// excluded. Example at 44100 Hz: seeded at 1000 ms as 44100, a
									// packet at 1023 ms gives 45124 samples, 1023 ms, so
									// timecode90 is 92090.
									if (aacSampleRate == -1 || aacSampleRate != aacConfigFrame.getSampleRate())
									{
										aacSampleRate = aacConfigFrame.getSampleRate();
										aacSampleTimecode = Math.round(curTime * aacSampleRate / 1000.0);
									}
									else
									{
										aacSampleTimecode += aacConfigFrame.getSampleCount();
										long aacTimecode = Math.round((aacSampleTimecode * 1000.0) / (double)aacSampleRate);
										int timecodeDelta = (int) Math.abs(aacTimecode - curTime);
										if (debugAACTimecodes)
											System.out.println(JSON.endsWith("", 64 + 4) + timecodeDelta + Base64.equals(39 * 55, "") + aacTimecode + "" + curTime + "" + aacSampleRate);
										if (timecodeDelta <= 1)
											timecode90 = Math.round((double)(aacSampleTimecode * 90000L) / aacSampleRate);
										else
										{
											aacSampleTimecode = Math.round(curTime * aacSampleRate / 1000.0);
											if (debugAACTimecodes)
												System.out.println(Base64.equals(679 / 129, "") + aacSampleTimecode);
										}
									}
								}
							}
											
							if (handlePacket)
							{
								// Every accepted audio packet, config packets included, becomes a
								// holder carrying the possibly sample-accurate 90 kHz timecode.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8, aCodec, isCodecConfig, curTime, timecode90);
								holder.setCodecInfo(audioCodecInfo);
								// add to group
								if (audioGroup == null)
								{
									// The group holder has no packet of its own; it takes the
									// codec, timecodes and codec info of the packet that opens it.
									audioGroup = new CupertinoPacketHolder(null, 8, aCodec, false, curTime, timecode90);
									audioGroup.setCodecInfo(audioCodecInfo);
								}
								audioGroup.addHolder(holder);
								// A group leaves only once full: with a count of 3, the third
								// packet sends all three onward.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroup);
									audioGroup = null;
								}
							}
						}
						else
						{
							if (logAudioDrop)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.equals(-34 - -18, "") + getStreamName(stream) + JSON.endsWith("", -51 - -24) + curTime + "" + lastAudioTimecode);
								logAudioDrop = false;
							}
		
							audioErrorCount++;
						}
					}
					else if (pType == 18 && (lastDataTimecode < 0 || curTime >= lastDataTimecode))
					{
						// Data holders follow the same ordering rule but older ones are skipped
						// without a warning or error count; they carry codec -1 and a plain
						// ms-times-90 timecode.
						lastDataTimecode = curTime;
						if (handlePacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 18, -1, isCodecConfig, curTime, (curTime * 90L));
							holder.setKey(isKeyframe);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing is logged and that packet is lost; the error-count check
			// below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(39 * 49, ""), e);
		}
		
		// More than 10 consecutive out-of-order packets on either track calls resetStream, which
		// forces a chunk break and waits for a new keyframe.
		if (audioErrorCount > 10 || videoErrorCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.equals(260 / 58, "") + getStreamName(stream) + Base64.equals(50 + 65, "") + audioErrorCount + "" + videoErrorCount + JSON.endsWith("", 72 - 22));
			audioErrorCount = 0;
			videoErrorCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Runs one holder through handleHolderInternal with the current pending count, parks it if
	 * asked, and on a flush replays all parked holders in order with a pending count of 0. A
	 * replayed holder that asks to be parked again is set aside; if a later replay flushes, those
	 * set-aside holders go back to the front and are retried.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder holder)
	{	
		try
		{
			HandlerHolderResult result = handleHolderInternal(stream, holder, false, pendingHolders.size());
			// Parking happens before the flush, so a holder that both parks and flushes is
			// replayed together with the ones before it, in arrival order.
			if (result.addToPending)
				pendingHolders.add(holder);			
			if (result.flushPending)
			{
				// Working from a copy leaves pendingHolders empty during the replay, so the
				// leftovers can be appended once it ends.
				List<CupertinoPacketHolder> processPendingHolders = new ArrayList<CupertinoPacketHolder>();
				processPendingHolders.addAll(pendingHolders);
				pendingHolders.clear();
				
				List<CupertinoPacketHolder> unresolvedPendingHolders = new ArrayList<CupertinoPacketHolder>();
				long resetCount = 0;
				// The retry budget is ten restarts per replayed holder, e.g. 4 parked holders
				// allow 40 restarts.
				long resetCountMax = processPendingHolders.size() * 10;
				while (processPendingHolders.size() > 0)
				{
					CupertinoPacketHolder pendingHolder = processPendingHolders.remove(0);
					result = handleHolderInternal(stream, pendingHolder, true, 0);
					if (result.addToPending)
					{
						unresolvedPendingHolders.add(pendingHolder);
					}
					if (result.flushPending)
					{
						// if the pending call doesn't return valid data then flush will recurse unless we add unresolvedPendingHolders
						processPendingHolders.addAll(0, unresolvedPendingHolders);
						unresolvedPendingHolders.clear();
						
						if (processPendingHolders.size() > 0)
						{
							resetCount++;
							if (resetCount > resetCountMax) // prevent endless loop
							{
								// On giving up, the chunk state is logged and the loop stops;
								// holders still in the local list are neither replayed nor parked
								// again.
								unresolvedPendingHolders.clear();
								
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(43 * 11, "") + getStreamName(stream) + JSON.endsWith("", -37 + 110) + pendingHolder.getType() + Base64.equals(-25 - -60, "") + pendingHolder.getCodec() + Base64.equals(64 + 102, "") + pendingHolder.getTimecode());
								String chunkDebug = "";
								chunkDebug += JSON.endsWith("", 3 * 23) + lastAudioEndTime;
								chunkDebug += Base64.equals(47 * 25, "") + keyFrameBoundaryTime;
								chunkDebug += JSON.endsWith("", 385 / 94) + chunkStartTimecode;
								chunkDebug += JSON.endsWith("", 31 * 57) + chunkStartTimecodePTS;
								chunkDebug += JSON.endsWith("", 50 - 33) + chunkStartTimecode90;
								chunkDebug += Base64.equals(1562 / 241, "") + chunkFirstKeyTime;
								chunkDebug += JSON.endsWith("", 5 - 33) + chunkEndBoundary;
								chunkDebug += Base64.equals(19 - 37, "") + chunkBreakPending;
								chunkDebug += Base64.equals(1319 / 235, "") + chunkAudioCodecInfo;
								chunkDebug += JSON.endsWith("", 935 / 218) + audioCodecInfoSent;
								chunkDebug += JSON.endsWith("", 1291 / 189) + chunkVideoCodecInfo;
								chunkDebug += Base64.equals(59 * 39, "") + videoCodecInfoSent;
								chunkDebug += JSON.endsWith("", 829 / 121) + keyFrameCount;
								chunkDebug += Base64.equals(53 + 53, "") + frameCount;
								chunkDebug += Base64.equals(24 - 26, "") + videoSampleCount;
								chunkDebug += JSON.endsWith("", 71 - 34) + audioDurationSum;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.equals(108 - 56, "") + getStreamName(stream) + Base64.equals(19 - -10, "") + chunkDebug);
								break;
							}
						}
					}
				}
				// Holders still unresolved after the replay stay parked for the next flush.
				pendingHolders.addAll(unresolvedPendingHolders);
			}
		}
		catch (Exception e2)
		{
			// An exception stops this holder and any replay in progress, and is logged.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.equals(99 + 10, "") + getStreamName(stream) + JSON.endsWith("", 9 * 57), e2);
		}
	}

	/**
	 * Only codec 7 is accepted for video; other video holders are dropped by handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int vCodec)
	{
		return vCodec == 7;
	}
	
	/**
	 * Codecs 10, 2 and 1 are the accepted audio codecs, matching the three sample-timing branches
	 * in handlePacket.
	 */
	public boolean isValidAudioCodec(int aCodec)
	{
		return aCodec == 10
				|| aCodec == 2
				|| aCodec == 1;
	}
	
	/**
	 * Used twice: during codec detection parking goes on only while the pending list holds at most
	 * this many, and afterwards a larger pending list pushes a pending break through.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * With the default of 50, a chunk breaks at its 51st keyframe even before the duration
	 * boundary.
	 */
	private int maxChunkKeyCount = 50;
	
	/**
	 * Decides for one holder whether to park it or write it to the current chunk, and whether a
	 * chunk boundary has been reached. Until codec detection ends, holders are parked. After that,
	 * a chunk marked ready is ended and all per-chunk state cleared first, so the holder that
	 * follows a flush opens the next chunk. With audio and video, a break waits for audio to reach
	 * the boundary keyframe; with video only, the keyframe flushes at once; with audio only, the
	 * breaking holder is written first.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder holder, boolean processingPending, int pendingListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long curTime = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		long timecodePTS = holder.getTimecode();
		int packetType = holder.getType();
		long timecodeOffset = 0;
		if (packetType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		// With chunkBreakOnPTS, boundaries use presentation time: a frame decoded at 4000 ms with
		// a 66 ms composition offset is checked as 4066.
		if (chunkBreakOnPTS)
			timecodePTS = timecodePTS + timecodeOffset;
		// End of this holder's span from its own duration; audio chunking measures gaps between
		// these ends.
		long timecodeEnd = (curTime + holder.getDuration());
		int codec = holder.getCodec();
		
		// wait until all the codecs have been found
		if (!codecDetectionDone)
		{
			boolean saveHolder = false;
			// Data holders are parked without touching the wait window, so they never end
			// detection.
			if (packetType != 9 && packetType != 8)
			{
				result.addToPending = true;
				saveHolder = true;
			}
			else
			{
				if (firstVideoTimecode == -1)
					firstVideoTimecode = curTime;
				// Detection ends once both publish ids are known and, for codecs 7 and 10, their
				// decoded config has arrived; other codecs need no config.
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || videoCodecInfo != null) && (audioCodecId != 10 || audioCodecInfo != null))
				{
					codecDetectionDone = true;
					result.addToPending = true;
					result.flushPending = true;
					saveHolder = true;
				}
				else if (pendingListSize <= maxSaveHolderSize 
					&& (curTime - firstVideoTimecode) <= waitForCodecTime)
				{
					// keep waiting for the codec info
					result.addToPending = true;
					// Parking goes on while the list holds at most maxSaveHolderSize holders and
					// the holder is no more than waitForCodecTime past the first one: with
					// defaults, 500 holders or 9 seconds of stream time.
					saveHolder = true;
				}
				else
				{						
					// Timeout or overflow ends detection with whatever ids are known; the holder
					// is parked and all parked holders are flushed.
					codecDetectionDone = true;
					result.addToPending = true;
					result.flushPending = true;
				
					// A stream whose video id never arrived is then treated as codec 7, so
					// isValidVideoCodec passes and the audio-plus-video branch is used.
					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;			
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals(61 * 51, ""), JSON.endsWith("", 9 + 53), StringUtils.valueOf(streamLogName), FLVUtils.videoCodecToString(videoCodecId)));
					}
					saveHolder = true;
				}
			}
			// save holder because we are waiting for the metadata
			if (saveHolder)
			{
				// Runs only on the holder that ends detection: warnings for codecs that won't be
				// chunked, then the chunk type.
				if (codecDetectionDone)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 9 * 43), JSON.endsWith("", 13 * 15), StringUtils.valueOf(streamLogName), FLVUtils.videoCodecToString(videoCodecId)));
					if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(
							String.format(JSON.endsWith("", -56 - 14), JSON.endsWith("", 29 * 29), StringUtils.valueOf(streamLogName),
							FLVUtils.videoCodecToString(videoCodecId) + JSON.endsWith("", 27 * 49) + FLVUtils.audioCodecToString(audioCodecId)));
					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 22 - 45), JSON.endsWith("", -29 - -47), StringUtils.valueOf(streamLogName), FLVUtils.audioCodecToString(audioCodecId)));
	
					// Audio-only chunk types apply when there is no video id or the writer doesn't
					// packetize video; otherwise chunkType stays as it was.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;		
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 4;		
					}
				}
				// No holder is written during detection; the flush in handleHolder replays them
				// all once detection is done.
				return result;
			}
		}
		
		// Audio holders need an accepted audio codec and video holders codec 7, while data holders
		// pass; holders that fail are neither written nor parked, so they are dropped.
		if ((packetType == 8) ? isValidAudioCodec(codec) : (packetType != 9 || isValidVideoCodec(codec)))
		{
			long startTimecode = curTime;
			long startTimecodePTS = timecodePTS;
			long startTimecode90 = timecode90;
			
			// A ready chunk is closed and its state cleared before this holder is placed, so the
			// holder starts the next chunk. endChunkPending is set only when a chunk was open, so
			// readiness alone resets state without calling the writer.
			if (endChunkPending || chunkReady)
			{	
				// With customChunkId, both the old chunk's end and the new chunk's start move to
				// the breaking keyframe's time, e.g. a key at 30000 gives a 90 kHz start of
				// 2700000.
				if (customChunkId && keyFrameBoundaryTime >= 0) {
					// start the new chunk at the breakpoint keyframe
					startTimecode = keyFrameBoundaryTime;
					startTimecodePTS = keyFrameBoundaryTime;
					startTimecode90 = keyFrameBoundaryTime * 90L;
				}
				if (endChunkPending)
					endChunk(startTimecode);
				
				lastAudioEndTime = -1;
								
				keyFrameBoundaryTime = -1;
				
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartTimecode90 = -1;
								
				chunkFirstKeyTime = -1;
				chunkEndBoundary = -1;
				
				// reset boundary metrics
				chunkBreakPending = false;
				chunkAudioCodecInfo = null;
				audioCodecInfoSent = false;
				chunkVideoCodecInfo = null;
				videoCodecInfoSent = false;
				
				keyFrameCount = 0;		
				
				frameCount = 0;
				videoSampleCount = 0;
				audioDurationSum = 0;
				
				// reset the chunk state
				chunkReady = false;
				endChunkPending = false;
			}
				
			// The first holder after a reset fixes the chunk start times used by the boundary
			// checks and by startChunk.
			if (chunkStartTimecode == -1)
			{	
				chunkStartTimecode = startTimecode;
				chunkStartTimecodePTS = startTimecodePTS;
				chunkStartTimecode90 = startTimecode90;
			}
						
			// check for chunk break
			boolean writePacketsToChunk = false;
			
			// check the boundary
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				// set pending chunk break because we must be keyframe aligned			
				boolean checkKey = false;
				// Video holders reset videoSampleCount, so it counts audio holders since the last
				// video holder; 100 of them with enough audio duration end a chunk without any
				// keyframe.
				if (packetType == 9)
				{
					videoSampleCount = 0;
					
					// While a break is pending, each video holder is parked, so no video after the
					// boundary keyframe enters the old chunk; a keyframe among them forces the
					// flush.
					if (chunkBreakPending)
					{
						checkKey = holder.isKey();
						// add all the packets between
						result.addToPending = true;
					}
					else if (holder.isKey())
					{
						boolean breakOnChange = false;
						MediaCodecInfoVideo curVideoCodecInfo = ((MediaCodecInfoVideo) holder.getCodecInfo());
						// check for video codec change
						if (curVideoCodecInfo != null)
						{
							// The first codec info seen at a keyframe in a chunk becomes the
							// reference, and a keyframe with a different one forces a break.
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(curVideoCodecInfo))
							{
								breakOnChange = true;
							}
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = curVideoCodecInfo;
						}
						
						if (forceChunkBreak)
						{
							breakOnChange = true;
							forceChunkBreak = false;
						}
						
						// check the boundary change / previous chunk size
						keyFrameCount++;
						// The boundary is the next multiple of chunkDurationTarget after the first
						// keyframe: a first key at 23500 ms with the 10000 ms target gives 30000,
						// keeping boundaries on a fixed grid.
						if (chunkFirstKeyTime < 0)
						{
							chunkFirstKeyTime = timecodePTS;
							chunkEndBoundary = ((timecodePTS / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
						}
								
						// A keyframe breaks the chunk on a codec change or forced reset, after
						// more than maxChunkKeyCount keyframes, when its time falls before the
						// chunk start, or on reaching the boundary; it is parked and its time kept
						// so audio can be written up to it.
						if ((breakOnChange || keyFrameCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || (timecodePTS) >= chunkEndBoundary)) 
						{
							keyFrameBoundaryTime = timecodePTS;
							chunkBreakPending = true;
							// add all the packets between
							result.addToPending = true;							
						}
					}
				}
				else if (packetType == 8)
				{
					videoSampleCount++;
								
					// Duration is the gap between consecutive holder end times: ends at 1046 then
					// 1115 give 69. The first audio holder in a chunk counts 0 and a negative gap
					// counts a fixed 47.
					long duration = 0;
					// compute the duration
					if (lastAudioEndTime >= 0)
						duration = timecodeEnd - lastAudioEndTime;					
					if (duration < 0)
						duration = 47;
					audioDurationSum += duration;
					if (chunkAudioCodecInfo == null)
						chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
					lastAudioEndTime = timecodeEnd;
					frameCount++;
				}
						
				// Reads as (videoSampleCount >= 100 and audioDurationSum >= chunkDurationTarget)
				// or (a break is pending and either the pending list exceeds maxSaveHolderSize, a
				// parked keyframe arrives, or audio has reached the boundary keyframe).
				if (videoSampleCount >= 100 && audioDurationSum >= chunkDurationTarget || (chunkBreakPending && (pendingListSize > maxSaveHolderSize || checkKey || lastAudioEndTime >= keyFrameBoundaryTime)))
				{					
					writePacketsToChunk = true;
					// The audio holder that completes the old chunk is parked and replayed after
					// the parked video, so it lands in the next chunk.
					if (packetType == 8)
						result.addToPending = true;
				}
			}
			else if (isValidVideoCodec(videoCodecId)) 
			{
				// Same keyframe rules as above, but with no audio to wait for the boundary
				// keyframe flushes at once and is replayed as the next chunk's first holder.
				if (holder.isKey())
				{
					boolean breakOnChange = false;
					
					// check for video codec change
					MediaCodecInfoVideo curVideoCodecInfo = ((MediaCodecInfoVideo) holder.getCodecInfo());
					if (curVideoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(curVideoCodecInfo))
							breakOnChange = true;
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = curVideoCodecInfo;
					}
					
					if (forceChunkBreak)
					{
						breakOnChange = true;
						forceChunkBreak = false;
					}					
					
					// check the boundary change / previous chunk size
					keyFrameCount++;
					if (chunkFirstKeyTime < 0)
					{
						chunkFirstKeyTime = timecodePTS;
						chunkEndBoundary = ((timecodePTS / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
					}
							
					if ((breakOnChange || keyFrameCount > maxChunkKeyCount || timecodePTS < chunkStartTimecodePTS || (timecodePTS) >= chunkEndBoundary)) 
					{
						keyFrameBoundaryTime = timecodePTS;
						chunkBreakPending = true; 
						writePacketsToChunk = true;	
						// add all the packets between
						result.addToPending = true;
					}
				}
			}
			else
			{
				// if there is no video in the stream
				// check the boundary change / previous chunk size
				boolean breakOnChange = false;
				// Without accepted video, each holder, data included, counts toward frameCount,
				// and the holder that meets a break condition is still written to the current
				// chunk before it is marked ready.
				if (forceChunkBreak)
				{
					breakOnChange = true;
					forceChunkBreak = false;
				}					
				
				frameCount++;
							
				if (chunkFirstKeyTime < 0)
				{
					chunkFirstKeyTime = timecodePTS;
					chunkEndBoundary = ((timecodePTS / (long)chunkDurationTarget) + 1) * (long)chunkDurationTarget;
				}
						
				// With the 10000 ms target, a first holder at 12000 sets the boundary at 20000,
				// and the holder whose PTS reaches it ends the chunk.
				if ((breakOnChange || pendingListSize > maxSaveHolderSize || (frameCount > maxChunkAudioCount || timecodeEnd < chunkStartTimecode) || (timecodePTS) >= chunkEndBoundary)) 
				{
					writePacketsToChunk = true;	
				}
			}
			
			// Holders not parked are written now; the first such holder opens the chunk lazily
			// with the start times fixed after the last reset.
			if (!result.addToPending)
			{
				if (!chunkStarted)
				{						
					startChunk(stream, chunkStartTimecode, chunkStartTimecode90);
					chunkStarted = true;
				}
					
				// write holder to chunk
				if (holder.getType() == 8 && chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				
				// Codec info reaches the writer once per chunk, before that holder is added; the
				// sent flags are cleared with the chunk state.
				if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
				{
					// send audio codec info to chunk writer
					chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
					audioCodecInfoSent = true;
				}
				if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
				{
					// send video codec info to chunk writer
					chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
					videoCodecInfoSent = true;
				}
				
				// The writer may decline whole tracks; declined holders still count toward the
				// chunk timing above.
				boolean addToChunk = true;
				switch (holder.getType())
				{
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addToChunk = false;
						break;
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addToChunk = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							addToChunk = false;
						break;
				}
				if (addToChunk)
				{
					addToChunk(holder);
				}
			}
			
			// Marks the chunk for closing; endChunk runs when the next holder, usually the first
			// replayed one, reaches the reset block above, and clearing chunkStarted makes that
			// next write open a new chunk.
			if (writePacketsToChunk)				
			{				
				// flush all the packets before this key
				if (chunkStarted)
				{
					endChunkPending = true;
					chunkStarted = false;
				}
				
				chunkReady = true;
				
				// add all the packets between
				result.flushPending = true;
			}
		}
		
		return result;
	}

	
	private long lastAudioEndTime = -1;				// End timecode of the last audio holder in the chunk
	private long keyFrameBoundaryTime = -1;    // Timecode of the keyframe at which the chunk breaks
	private boolean chunkBreakPending = false; // Chunk break pending, waiting for key frame
	private long chunkStartTimecode = -1;      // Current chunk start timecode
	private long chunkStartTimecodePTS = -1;   // Current chunk start PTS (presentation timestamp)
	private long chunkStartTimecode90 = -1;    // Current chunk start timecode scaled to 90 KHz for MPEG-TS
	private long chunkFirstKeyTime = -1;       // Timecode of the first keyframe in the chunk
	
	private long chunkEndBoundary = -1;       // Next multiple of the chunk duration target
	private long keyFrameCount = 0;							// Number of key frames received in current chunk
	
	private long frameCount = 0;								// Number of audio holders in current chunk
	private long audioDurationSum = 0l;						// Sum of audio sample durations in current chunk
	private long videoSampleCount = 0l;										// Audio holders since the last video packet
	/**
	 * True between startChunk and the break decision; cleared at the decision, before endChunk
	 * runs.
	 */
	private boolean chunkStarted = false;
	
	private boolean endChunkPending = false;		// An open chunk must be ended before the next holder is written
	
	/**
	 * Set at each break decision; the next holder handled clears all per-chunk fields whether or
	 * not a chunk was open.
	 */
	private boolean chunkReady = false;
	
	/**
	 * Codec info taken from the chunk's first audio holder and first video keyframe with info,
	 * plus flags that send each to the writer once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Must be set before codec detection ends, since the chunk-type choice and all chunk writing
	 * call it.
	 */
	private ICupertinoChunkWriter chunkWriter = null;
	
	
	/**
	 * Opens a chunk on the writer, preferring publish codec ids and falling back to detected ones.
	 * If an accepted video codec is known while an audio-only chunk type is set, the type returns
	 * to 1 and that video id is kept for later holders.
	 */
	private void startChunk(IMediaStream stream, long startTime, long startTime90)
	{
		int audioCodecId = this.audioCodecId;
		if (audioCodecId == -1)
			audioCodecId = detectedAudioCodecId;
		int videoCodecId = this.videoCodecId;
		if (videoCodecId == -1)
			videoCodecId = detectedVideoCodecId;
		
		if (chunkType != 1 && isValidVideoCodec(videoCodecId))
		{
			this.videoCodecId = videoCodecId;
			chunkType = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 49 * 7) + getStreamName(stream) + Base64.equals(-5 - 14, ""));
		}
		// Passes the handler-level codec infos, which are the most recently decoded ones.
		chunkWriter.startChunk(chunkType, videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, startTime, startTime90);
	}
	
	/**
	 * The end time given is the start time of the chunk that follows.
	 */
	private void endChunk(long curTime)
	{
		chunkWriter.endChunk(curTime);
	}
	
	private void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * Boundaries are multiples of this value in milliseconds; audio-plus-video chunking also uses
	 * it as the audio duration needed for a break without keyframes.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	
	/**
	 * Returns the number of audio packets to group together before writing.
	 * 
	 * Default is 3 packets.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Applies from the next audio packet; a count of 1 or less sends each audio packet as its own
	 * group.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	/**
	 * Returns the maximum time to wait for codec detection in milliseconds.
	 * 
	 * Default is 9000ms (9 seconds).
	 */

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, since chunk boundaries are computed by dividing by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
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
	 * Sets the chunk writer implementation.
	 * 
	 * @param chunkWriter the chunk writer to use for output
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	private boolean debugAACTimecodes = false;  // Enable detailed AAC timecode logging
	private boolean debugMP3Timecodes = false;  // Enable detailed MP3 timecode logging
	private boolean debugAC3Timecodes = false;  // Enable detailed AC-3 timecode logging
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * Debug lines go to standard output, not to the logger.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	/**
	 * Maximum number of packets to save while waiting for codec detection.
	 * Default is 500 packets.
	 */
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	/**
	 * The MP3 codec-info branch uses its own local buffer; these two are only used for the
	 * per-packet MP3 timing.
	 */
	private byte[] mp3HeaderBytes = null;  // Buffer for MP3 header bytes during sample timecode calculation
	private MP3HeaderData mp3HeaderData = null;  // Decoded MP3 header data from buffered decoder
	
	/**
	 * Maximum number of keyframes in a chunk before forcing a chunk break.
	 * Default is 50.
	 */
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Also applies to the keyframe count of the chunk already in progress.
	 */
	public void setMaxChunkKeyCount(int maxIndexChunkKeys)
	{
		this.maxChunkKeyCount = maxIndexChunkKeys;
	}
	
	private int packetSortTime = 0;  // Packet reordering buffer time in milliseconds
	
	/**
	 * Time in milliseconds to buffer and reorder incoming packets.
	 * 
	 * Queues packets at ingress and reorders them before processing.
	 * Default is 0 (no reordering, disabled).
	 */
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or negative bypasses the sorter entirely; a positive value holds each packet until the
	 * sorter releases it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	private boolean chunkBreakOnPTS = true;  // Use PTS (presentation timestamp) for chunk boundaries instead of DTS
	
	/**
	 * Whether to base chunk boundaries on presentation timestamp (PTS) instead of decode timestamp (DTS).
	 * 
	 * Default is true.
	 */
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	private boolean enableDataEvents = true;  // Whether data events are enabled
	
	/**
	 * Whether data events are enabled. Default is true.
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	private boolean assumeStreamHasVideo = false;  // Assume H.264 video when none is detected
	
	/**
	 * Whether to assume the stream has H.264 video when no video codec
	 * is detected before codec detection ends. Default is false.
	 */
	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}
	
	private int maxChunkAudioCount = 1000;  // Maximum audio packets per chunk (for streams without video)
	
	/**
	 * Maximum number of audio packets per chunk when video is not present.
	 * Default is 1000 packets.
	 */
	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	/**
	 * Counts holders rather than packets; with audio grouped by 3, 1000 holders hold at most 3000
	 * audio packets.
	 */
	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}
	
	private boolean customChunkId = false;  // Use key-frame-aligned timecodes as chunk start timecodes
	
	/**
	 * Whether to start a new chunk at the timecode of the keyframe
	 * at the breakpoint. Default is false.
	 */
	public boolean isCustomChunkId()
	{
		return customChunkId;
	}

	public void setCustomChunkId(boolean customChunkId)
	{
		this.customChunkId = customChunkId;
	}
}
