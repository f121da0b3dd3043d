/*
 * Cuts a live stream's packets into chunks, each opening with a video key frame when there is
 * video, and hands them to an ISanJoseChunkWriter. handlePacket optionally reorders packets
 * through a LiveReceiverPacketSorter, then handlePacketSorted captures metadata and codec
 * configuration, drops out-of-order packets, and wraps the rest in SanJosePacketHolder objects.
 * handleHolder passes each holder to handleHolderInternal, which decides whether to write it to
 * the open chunk, hold it in holderQueue, or close the chunk and replay the queue. A single
 * instance carries all timing, codec and chunk state, so packets for one stream must arrive
 * through one instance in order, and setChunkWriter must be called before the first holder is
 * written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Decision from handleHolderInternal: queueHolder means the holder was not written and must be
	 * kept for later replay; shouldFlush means the current chunk is finished and the queued
	 * holders should be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean shouldFlush = false;
	}

	// holder state
	private boolean firstKeyPending = false;
	/**
	 * While true, video packets that are not key frames are dropped in handlePacketSorted, so
	 * video output always resumes at a key frame; audio is not affected.
	 */
	private boolean waitingForKeyFrame = true;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	// stream state
	private boolean needVideoConfig = true;

	// audio state
	private boolean needAudioConfig = true;
	/**
	 * Last decoded AAC configuration; stays set after later non-config AAC packets.
	 */
	private AACFrame aacConfig = null;
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;

	// detect codecs
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * Once true, handlePacketSorted stops polling the stream for codec ids, so an id still at -1
     * stays -1 and the video-only or neither-video branch of handleHolderInternal is used.
     */
    private boolean codecDetectionDone = false;

    /**
     * Timecode of the first holder seen during codec detection; the wait limit is measured from
     * it.
     */
    private long firstWindowTimecode = -1;

    // chunk state
    private int chunkIndex = 1;
    /**
     * Holders held back because they belong to the next chunk or arrived before codecs were known;
     * replayed in order by handleHolder on a flush.
     */
    private List<SanJosePacketHolder> holderQueue = new ArrayList<SanJosePacketHolder>();

    // chunk behavior config
    private int waitForCodecTime = 9 * 1000;
    /**
     * Target chunk length in ms; also the width of the PTS windows whose boundaries force a split
     * at the next key frame.
     */
    private int chunkDurationTarget = 10 * 1000;
    private int chunkDurationTolerance = 500;
    /**
     * Holding more queued holders than this ends codec detection, or forces a split that is
     * already pending.
     */
    private int maxSaveHolderSize = 500;
    /**
     * A chunk that reaches more key frames than this is split at the next key frame.
     */
    private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode, so splits and windows
	 * follow presentation time rather than decode time.
	 */
	private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0; // in ms

    private boolean debugAACTimecodes = false;

    // chunk video/audio joiner state
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that opened a pending split; audio is written into the current
	 * chunk until its end reaches this point.
	 */
	private long keyChunkTimecode = -1;
	/**
	 * Set when a key frame should open a new chunk; from then on video is held while audio keeps
	 * filling the old chunk.
	 */
	private boolean splitPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long videoWindowStart = -1;
	/**
	 * Exclusive end of the current PTS window, always a multiple of chunkDurationTarget.
	 */
	private long videoWindowEnd = -1;
	private long keyFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;
	/**
	 * chunkStarted means the writer has an open chunk; chunkEndPending means it must be ended on
	 * the next holder; chunkReady means per-chunk state must be reset on the next holder.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;

	// write state
	private ISanJoseChunkWriter chunkWriter = null;
	private int audioCountInChunk = 0;
	private int videoCountInChunk = 0;
	private int dataCountInChunk = 0;
	@SuppressWarnings("unused")
	private boolean packetizerReady = true;

	// audio and video codec state
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Codec info written once at the head of each chunk; cleared between chunks together with the
	 * matching written flags.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoWritten = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoWritten = false;
	
	// meta data state
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;
	
	private int audioSkipCount = 0;
	private int videoSkipCount = 0;
	/**
	 * True means the next out-of-order packet of that type may still log a warning; the flag is
	 * cleared after one warning until the next reset.
	 */
	private boolean audioSkipWarned = true;
	private boolean videoSkipWarned = true;

	/**
	 * Replaced on every reset, so packets buffered in the old sorter are discarded.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}

	/**
	 * Resets timing and skip state and logs the stream description; it does not touch chunk state
	 * or codec detection.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(SanJosePacketHandler.class).info(Base64.equals(-57+76, "") + getStreamDescription(stream) + "");
	}

	/**
	 * Reopens the stream after a break: timecode history is cleared so the next packet is
	 * accepted, video waits for a key frame again, and firstKeyPending makes that key frame force
	 * a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioSkipWarned = true;
		videoSkipWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;
		firstKeyPending = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Same as resetStream except that firstKeyPending is left unchanged.
	 */
	private final void resetState()
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioSkipWarned = true;
		videoSkipWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Application name, application instance name and stream name concatenated, used as a prefix
	 * in log messages.
	 */
	private final String getStreamDescription(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + ""
				+ stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * With packetSortTime at zero or below, packets go straight through; otherwise each packet is
	 * stamped with wall-clock time and only the packets the sorter releases for this time and
	 * window are processed, in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean flushPackets)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, flushPackets);
		else
		{
			long sysTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, sysTime);

			List<AMFPacket> imediateOutPackets = packetSorter.getPackets(sysTime, packetSortTime);
			if (imediateOutPackets.size() > 0)
			{
				for(int i=0; i<imediateOutPackets.size(); i++)
				{
					AMFPacket imediateOutPacket=imediateOutPackets.get(i);
					handlePacketSorted(stream, imediateOutPacket, flushPackets);
				}
			}
		}		
	}

	/**
	 * Examines one packet, updates metadata and codec info from it, and wraps accepted audio,
	 * video and data packets in holders passed to handleHolder. The code treats type 9 as video, 8
	 * as audio and 18 as data, and drops every other type. Any exception is logged, and the
	 * skip-count check after the try block still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean flushKeyPackets)
	{
		try
		{
			// set misc access variables 
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();

			// Empty packets are ignored entirely and touch no state.
			if(packet.getSize() <= 0)
				return ;
			
			boolean saveHolder = true;
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			int videoCodec = -1;
			int audioCodec = -1;

			// capture meta data
			if (type == 18)
			{
				// Parse failures in a data packet are logged and do not stop it being handled as a
				// data holder.
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						// get the meta data block
						int start = 0;
						// A leading zero byte is skipped before the AMF0 list is parsed.
						if (data[0] == 0)
							start++;

						AMFDataList list = new AMFDataList(data, start, data.length - start);
						// AMF0 type 2 is a string; a fixed leading name is dropped first, and the
						// packet is kept as stream metadata only if the next string matches the
						// expected message name, ignoring case.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							if (list.getString(0).equals(JSON.endsWith("", 25*17)))
								list.remove(0);
							
							if (list.size() > 1 && list.get(0).getType() == 2)
							{
								// check for the special metadata message
								String msg = list.getString(0);
								if (msg.equalsIgnoreCase(Base64.equals(11*55, "")))
									metaDataPacket = packet; // capture the packet
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.equals(426/125, ""), e);
				}				
			}

			// Until a metadata packet is captured from the stream, each packet asks the stream's
			// metadata provider for one and keeps the first non-null packet it supplies.
			if(metaDataPacket == null)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if (metaDataProvider != null)
				{
					List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaDataPackets, timecode);
					if (metaDataPackets.size() > 0) 
					{
						AMFPacket metaDataPacket = metaDataPackets.get(0);
						if (metaDataPacket != null)
							this.metaDataPacket = metaDataPacket;
					}
				}
			}

			// Codec ids are read from the publishing stream on each packet until
			// handleHolderInternal ends detection; an id is logged once, when it first becomes
			// known.
			if (!codecDetectionDone)
			{
				if (videoCodecId == -1)
				{
					int videoCodecIdTemp = stream.getPublishVideoCodecId();
					if (videoCodecIdTemp != -1 && videoCodecIdTemp != videoCodecId)
					{
						videoCodecId = videoCodecIdTemp;
				        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 368/93)
				                + getStreamDescription(stream) + Base64.equals(686/131, "") + FLVUtils.videoCodecToString(videoCodecIdTemp));
					}
				}

				if (audioCodecId == -1)
				{
					int audioCodecIdTemp = stream.getPublishAudioCodecId();
					if (audioCodecIdTemp != -1 && audioCodecIdTemp != audioCodecId)
					{
						audioCodecId = audioCodecIdTemp;
				        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.equals(-3-33, "")
				                + getStreamDescription(stream) + JSON.endsWith("", 119+16) + FLVUtils.audioCodecToString(audioCodecIdTemp));
					}
				}
			}

			// The branch taken for H.264 config depends on the publish codec id, not on the codec
			// byte of this packet.
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (isCodecConfig)
				{
					switch (videoCodecId)
					{
					case 7: // H.264
						H264CodecConfigInfo configInfo = null;
						// The first 5 bytes are the FLV video tag header, so the AVC configuration
						// record starts at offset 5 and the stored config bytes exclude the
						// header.
						if (packet.getSize() > 5)
							configInfo = H264Utils.decodeAVCC(packet.getData(), 5);

						if (configInfo != null)
						{
							byte[] codecConfigBytes = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);

							videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(configInfo.levelIDC);
							videoCodecInfo.setVideoProfile(configInfo.profileIDC);
							videoCodecInfo.setVideoWidth(configInfo.width);
							videoCodecInfo.setVideoHeight(configInfo.height);
							videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
							videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
							videoCodecInfo.setFrameRate(configInfo.frameRate);
							videoCodecInfo.setCodecConfig(codecConfigBytes);

							if (needVideoConfig)
							{
								needVideoConfig = false;
							}
						}
						break;
					default:
						break;
					}
				}

				// Non-key video is discarded until the first key frame; the key frame itself and
				// everything after it are kept.
				if(waitingForKeyFrame)
				{
					if(isKeyFrame)
						waitingForKeyFrame = false;
					else
						saveHolder = false;						
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				// Codec 10 is AAC; the 2-byte FLV audio header precedes the AudioSpecificConfig,
				// so at least 4 bytes are required before decoding from offset 2.
				if(isCodecConfig && audioCodec == 10) // AAC
				{
					aacConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;

					if(aacConfig != null)
					{
						byte[] codecConfigBytes = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
						audioCodecInfo.setAudioChannels(aacConfig.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfigBytes);
						if (needAudioConfig)
						{
							needAudioConfig = false;
						}
					}
				}
				
				// convert audio codec info from mp3 
				if (audioCodec == 2 && audioCodecInfo == null)
				{
					// MP3 codec info is built only while no audio codec info exists, so the first
					// decodable frame header sets it for the rest of the stream.
					if (packet.getSize() >= 5)
					{

						byte abHeader[] = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();

						// Bytes 1 to 4, after the one-byte FLV audio header, are taken as the MPEG
						// audio frame header.
						System.arraycopy(packet.getData(), 1, abHeader, 0, 4);
						
						int header = MP3BufferedDecoder.syncHeader((byte)0, abHeader, headerData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, headerData);
							
							// Mode 3 is the MPEG single-channel mode and gives 1 channel; every
							// other mode gives 2.
							int channels = 2;
				            switch (headerData.h_mode) {
				                case 0:
				                	channels = 2;
				                	break;
				                case 1:
				                	channels = 2;
				                	break;
				                case 2:
				                	channels = 2;
				                	break;
				                case 3:
				                	channels = 1;
				                	break;
				            }

				            audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
							
							// On the first MP3 config a warning is logged for object types other
							// than 34; either way the audio config is then marked as found.
							if (needAudioConfig)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								if(audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.endsWith("", 940/206) + getStreamDescription(stream) + Base64.equals(63*11, "")+ codecStr + Base64.equals(53-28, ""));
								needAudioConfig = false;
							}
						}
						
					}
				}
				
			}
			else if(type == 18)
			{
			}
			else
				saveHolder = false;

			// Audio and video packets with a timecode lower than the last accepted one of the same
			// type are skipped and counted, and the count returns to zero on the next in-order
			// packet; equal timecodes are accepted.
			if(saveHolder)
			{
				if (type == 9)
				{
					// Example: last video at 5000 and a packet at 4990 is skipped; a later packet
					// at 5000 or more is accepted and becomes the new reference.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if(videoSkipWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.equals(41-31, "")+getStreamDescription(stream) + Base64.equals(18-14, "") + timecode + "" + lastVideoTimecode);
							videoSkipWarned = false;
						}
						videoSkipCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						videoSkipCount = 0;

						if (saveHolder)
						{
							SanJosePacketHolder streamHolder = new SanJosePacketHolder(packet, 9, videoCodec, isCodecConfig, timecode );
							streamHolder.setKey(isKeyFrame);
							streamHolder.setCodecInfo(videoCodecInfo);
							streamHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, streamHolder);
						}
					}
				}
				else if (type == 8)
				{
					// Audio follows the same ordering rule as video, with its own reference
					// timecode and skip counter.
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if(audioSkipWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.equals(45*61, "") + getStreamDescription(stream)
									 + Base64.equals(392/73, "")+ timecode + "" + lastAudioTimecode);
							audioSkipWarned = false;
						}
						audioSkipCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioSkipCount = 0;

						long sampleTimecode = timecode * 90;
						if (!isCodecConfig && audioCodec == 10 && aacConfig != null)
						{
							if (audioSampleRate == -1 || audioSampleRate != aacConfig.getSampleRate())
							{
								audioSampleRate = aacConfig.getSampleRate();
								audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);
							}
							else
							{
								long calcedAudioSampleTimecode = audioSampleTimecode + aacConfig.getSampleCount();
								long audioTimecode = Math.round(calcedAudioSampleTimecode * 1000.0 / (double)audioSampleRate);
								int diffTime = (int)Math.abs(audioTimecode - timecode);

								if (debugAACTimecodes)
									System.out.println(Base64.equals(28+87, "") + diffTime + JSON.endsWith("", 36+113) + audioTimecode + "" + timecode + ""
											+ audioSampleRate);
								
								if (diffTime <= 1)
								{
									sampleTimecode = Math.round(calcedAudioSampleTimecode * (double)(90000) / (double)audioSampleRate);
									audioSampleTimecode = calcedAudioSampleTimecode;
								}
								else
								{
									audioSampleTimecode = Math.round(timecode * audioSampleRate / 1000.0);

									if (debugAACTimecodes)
										System.out.println(JSON.endsWith("", 21*33) + audioSampleTimecode);
								}
							}
						}

						if (saveHolder)
						{
							SanJosePacketHolder streamHolder = new SanJosePacketHolder(packet, 8, audioCodec, isCodecConfig, timecode);
							streamHolder.setCodecInfo(audioCodecInfo);
							streamHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, streamHolder);							
						}
					}
				}
				else if (type == 18)
				{
					// Out-of-order data packets are dropped silently and are not counted toward a
					// reset.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						//Ignore data messages that are out side of sequence, no warning
					}
					else
					{
						lastDataTimecode = timecode;
						if (saveHolder)
						{
							SanJosePacketHolder streamHolder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
							streamHolder.setMetaDataPacket(metaDataPacket);
							handleHolder(stream, streamHolder);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.equals(1030/162, "") ,e);
		}
		
		// More than 10 consecutive skips of one type means the stream jumped back, so the stream
		// is reset to accept the new timeline instead of dropping everything after the jump.
		if (audioSkipCount > 10 || videoSkipCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.equals(860/159, "")+ getStreamDescription(stream) + JSON.endsWith("", -57-(-47)) + audioSkipCount + "" + videoSkipCount + Base64.equals(35*41, ""));
			audioSkipCount = 0;
			videoSkipCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Runs the chunk decision for a new holder and, when it ends a chunk, replays the queued
	 * holders through handleHolderInternal in quick-check mode until they stop closing chunks.
	 * Exceptions are logged, and the holders taken out for replay at that point are not put back.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		// determine if it should be added
		try
		{
			// The queue size is passed so the decision can force a split or end codec detection
			// when too much is held.
			HandlerHolderResult result = handleHolderInternal(holder, false, holderQueue.size());

			// stash the holder here to replay it if we flush
			if (result.queueHolder)
				holderQueue.add(holder);
			// The holder that triggered the flush was queued just above when asked, so it is
			// replayed after the earlier holders and keeps arrival order.
			if (result.shouldFlush)
			{
				List<SanJosePacketHolder> queueHolders = new ArrayList<SanJosePacketHolder>();
				queueHolders.addAll(holderQueue);
				holderQueue.clear();

				List<SanJosePacketHolder> popHolders = new ArrayList<SanJosePacketHolder>();
				int stuckExitCounter = 0;
				// Guard against endless replay: at most ten chunk closures per queued holder.
				// Example: with 4 holders the loop gives up after the 41st closure.
				int maxStuckCount = queueHolders.size()*10;

				while(queueHolders.size()>0)
				{
					SanJosePacketHolder queueHolder = queueHolders.remove(0);
					// Replay passes a queue size of 0, so the size limits apply only to fresh
					// holders.
					HandlerHolderResult loopQuickercheck = handleHolderInternal(queueHolder, true, 0);
					
					if (loopQuickercheck.queueHolder)
					{
						popHolders.add(queueHolder);
					}
					
					// When a replayed holder closes a chunk, the holders held back since the last
					// closure are put at the front again and replayed into the new chunk, so
					// nothing is reordered.
					if(loopQuickercheck.shouldFlush)
					{
						// found a segment
						queueHolders.addAll(0, popHolders);
						popHolders.clear();
						
						if(queueHolders.size()<=0)
							break;

						// On the stuck exit the state is logged, and the holders left in the local
						// lists are not added back to holderQueue.
						if(++stuckExitCounter>maxStuckCount)
						{
							popHolders.clear();
							
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.equals(-59-27, "")
									 +getStreamDescription(stream)+JSON.endsWith("", 62-21)+queueHolder.getType()+Base64.equals(59*53, "")+queueHolder.getCodec()+JSON.endsWith("", 292/93)+queueHolder.getTimecode());
							
							String outputStr = "";
							
							outputStr += Base64.equals(15*21, "")+lastAudioEndTimecode;
							outputStr += JSON.endsWith("", 92+3)+keyChunkTimecode;
							outputStr += Base64.equals(288/43, "")+chunkStartTimecode;
							outputStr += JSON.endsWith("", 49*57)+chunkStartPts;
							outputStr += JSON.endsWith("", 773/132)+videoWindowStart;
							outputStr += Base64.equals(3*41, "")+videoWindowEnd;
							outputStr += Base64.equals(1400/214, "")+splitPending;
							
							outputStr += JSON.endsWith("", 90+82)+chunkAudioInfo;
							outputStr += Base64.equals(1142/167, "")+audioInfoWritten;
							outputStr += Base64.equals(-8-(-58), "")+chunkVideoInfo;
							outputStr += Base64.equals(100+81, "")+videoInfoWritten;

							outputStr += JSON.endsWith("", 714/108)+keyFrameCount;
							outputStr += Base64.equals(58+66, "")+audioFrameCount;
							outputStr += Base64.equals(742/160, "")+audioDurationSum;
							
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(Base64.equals(52+84, "")+getStreamDescription(stream)+JSON.endsWith("", 1221/239)+outputStr);
							break;
						}
					}
					
				}
				
				// Holders still held after replay, such as video behind a pending split, go back
				// into the queue for the next flush.
				this.holderQueue.addAll(popHolders);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 46-(-7)),e);
		}
	}


	/**
	 * Core chunking decision for one holder: during codec detection it only queues; afterwards it
	 * updates split state, writes the holder to the open chunk unless it must be held, and marks
	 * the chunk finished when a split condition is met. The per-chunk fields are reset lazily on
	 * the holder after a chunk finishes, so the chunk end takes that holder's timecode.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean quickCheck, int holdQueueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long holderTimecode = holder.getTimecode();
		long holderTimecodeEnd = holderTimecode + holder.getDuration();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		long timecodePTS = holder.getTimecode();
		long ptsOffset = 0;
		
		// determine if chunk should be joined to a large chunk
		if (holderType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset((!quickCheck) ? holder.getPacket() : holder.getPacket());
		// Only video has a composition offset, so for audio and data timecodePTS equals the
		// timecode.
		if(chunkBreakOnPTS)
			timecodePTS += ptsOffset;
		
		// test codecs to decide when we can start the chunks
		if (!codecDetectionDone)
		{
			// Every holder is queued during detection; it ends when both codec ids are known, the
			// queue exceeds maxSaveHolderSize, or more than waitForCodecTime ms has passed since
			// the first holder. Example: first holder at 1000 and a holder at 10001 with the
			// default 9000 ends the wait.
			if(firstWindowTimecode == -1)
				firstWindowTimecode = holderTimecode;

			if (this.videoCodecId != -1 && audioCodecId != -1)
			{
				codecDetectionDone = true;
				result.queueHolder = true;
				result.shouldFlush = true;
			}
			else
			{
				if (holdQueueSize > maxSaveHolderSize)
				{
					// Handling max holder size
					codecDetectionDone = true;
					result.queueHolder = true;
					result.shouldFlush = true;
				}
				else if (waitForCodecTime < holderTimecode - firstWindowTimecode)
				{
					// wait is over
					codecDetectionDone = true;
					result.queueHolder = true;
					result.shouldFlush = true;
				}
				else
				{
					// still waiting for codecs, hold the packet
					result.queueHolder = true;
				}
			}
			
			// Detection holders never reach the chunk logic on this call; the flush replays them
			// after detection has ended.
			return result;
		}

		// chunk creation and joining algorithm

		if(chunkEndPending || chunkReady)
		{
			// A chunk that was written to is ended at this holder's timecode before the per-chunk
			// state is cleared; a chunk that was never started is only reset.
			if(chunkEndPending)
				endChunk(holderTimecode);
			
			// reset
			lastAudioEndTimecode = -1;
			keyChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			videoWindowStart = -1;
			videoWindowEnd = -1;
			splitPending = false;
			chunkAudioInfo = null;
			audioInfoWritten= false;
			chunkVideoInfo = null;
			videoInfoWritten = false;
			metaDataWritten = false;
			keyFrameCount = 0;
			audioFrameCount = 0;
			audioDurationSum = 0;
			chunkReady = false;
			chunkEndPending = false;
		}

		// setup this chunk
		if(chunkStartTimecode == -1)
		{
			// The first holder after a reset fixes the chunk start time passed to startChunk and
			// the PTS used to detect a jump backwards.
			chunkStartTimecode = holderTimecode;
			chunkStartPts = timecodePTS;

		}
		
		boolean saveChunk = false;
		// With both audio and video, video splits only at key frames, and the old chunk closes
		// once audio has caught up with the key frame that opens the next one.
		if (this.videoCodecId != -1 && audioCodecId != -1)
		{
			// Note on chunk joining.  Video chunks will always start with a new I-frame.  Audio chunks
			// will contain samples of duration of about chunkDurationTarget ms.	

			// set when a key frame arrives while a split is pending
			boolean hasIFrameChanged = false;

			// audio and video complete chunk joiner
			if (holderType == 9)
			{
				// Any video holder resets the audio frame count, so the audio-only duration cut
				// needs 100 audio holders in a row.
				audioFrameCount = 0;
				if(splitPending)
				{
					// add holder to stream later
					result.queueHolder = true;
					// A second key frame while a split is already pending closes the chunk at
					// once.
					if(holder.isKey())
						hasIFrameChanged = true;
				}
				else if (holder.isKey())
				{
					boolean keyFrameChanged = false;

					// I frame can change based on resolution
					MediaCodecInfoVideo iframeCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (iframeCodecInfo != null)
					{
						if (chunkVideoInfo != null)
							keyFrameChanged = !chunkVideoInfo.equals(iframeCodecInfo);

						// set the initial itemInfo
						if (chunkVideoInfo == null)
							this.chunkVideoInfo = iframeCodecInfo;
					}

					// for first key frame
					if (firstKeyPending)
					{
						// After resetStream the first key frame always starts a new chunk.
						keyFrameChanged = true;
						firstKeyPending = false;
					}

					keyFrameCount++;

					// loop over video windows to determine I-Frame withs PTS in current window
					if (videoWindowStart < 0)
					{
						// Example: PTS 23400 with a 10000 target gives a window end of (2 + 1) *
						// 10000 = 30000, so the first key frame at PTS 30000 or later triggers a
						// split.
						videoWindowStart = timecodePTS;
						videoWindowEnd = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
					}

					// very complicated logic to flush video chunks only when we are done with audio
					if (keyFrameChanged || (keyFrameCount > maxChunkKeyCount || timecodePTS < chunkStartPts) || timecodePTS >= videoWindowEnd)
					{
						// The split key frame is held rather than written, and keyChunkTimecode
						// marks where audio must reach before the chunk closes.
						keyChunkTimecode = holderTimecode;
						splitPending = true;
						result.queueHolder = true; // hold the video
					}
				}
			}
			else if (holderType == 8)
			{
				// Each audio holder adds the gap from the previous audio end to its own end; the
				// first audio holder in a chunk adds 0.
				audioFrameCount++;
				long audioDur = 0;
				if (lastAudioEndTimecode >= 0)
					audioDur = holderTimecodeEnd - lastAudioEndTimecode;

				if (audioDur < 0)
					audioDur = 47; // 1024 samples at 22050 ~= 46.4 ms

				// A negative gap from overlapping or reordered audio is replaced with the 47 ms
				// estimate noted above.
				audioDurationSum += audioDur;
				
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEndTimecode = holderTimecodeEnd;
			}

			// chop stream by audio duration
			if ( (audioFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) || (splitPending && (holdQueueSize>maxSaveHolderSize || hasIFrameChanged || lastAudioEndTimecode >= keyChunkTimecode)))
			{
				// Closes the chunk after 100 consecutive audio holders totalling at least the
				// target, or once a pending split is ready. Example: key at 30000 pending, audio
				// ending at 29980 is written, and audio ending at 30003 closes the chunk.
				saveChunk = true;

				// The closing audio holder crosses the split point, so it is held and replayed
				// into the next chunk.
				if(holderType == 8)
					result.queueHolder = true; // hold the audio
			}
			
		}
		else if(this.videoCodecId != -1)
		{
			// Video-only streams split at a key frame under the same rules as above, but without
			// waiting for audio, so the key frame is held and the chunk closes on the same call.
			if (holder.isKey())
			{
				// check for first key frame
				boolean hasIFrameChanged = false;
				// I frame can change based on resolution
				MediaCodecInfoVideo iframeCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (iframeCodecInfo != null)
				{
					if (chunkVideoInfo != null)
						hasIFrameChanged = !chunkVideoInfo.equals(iframeCodecInfo);

					// set the initial itemInfo
					if (chunkVideoInfo == null)
						this.chunkVideoInfo = iframeCodecInfo;
				}

				// for first key frame
				if (firstKeyPending)
				{
					hasIFrameChanged = true;
					firstKeyPending = false;
				}

				keyFrameCount++;

				// loop over video windows to determine I-Frame withs PTS in current window
				if (videoWindowStart < 0)
				{
					videoWindowStart = timecodePTS;
					videoWindowEnd = (timecodePTS / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (hasIFrameChanged || (keyFrameCount > maxChunkKeyCount || (timecodePTS < chunkStartPts || timecodePTS >= videoWindowEnd)))
				{
					keyChunkTimecode = holderTimecode;
					splitPending = true;
					saveChunk = true;					
					result.queueHolder = true;
				}
				
			}
		}
		else
		{
			// Without a known video codec, chunks are cut by holder time alone: after a stream
			// reset, when the queue is too large, when time runs backwards before the chunk start,
			// or once the span reaches the target. The holder that triggers the cut is still
			// written to the chunk it closes.
			boolean hasIFrameChanged = false;

			// for first key frame
			if (firstKeyPending)
			{
				hasIFrameChanged = true;
				firstKeyPending = false;
			}

			// Example: chunk start 20000 and target 10000, a holder ending at 30000 closes the
			// chunk.
			if(hasIFrameChanged 
					|| holdQueueSize>maxSaveHolderSize
					|| holderTimecodeEnd<chunkStartTimecode
					|| (holderTimecodeEnd-chunkStartTimecode >= chunkDurationTarget))
				saveChunk = true;
		}

		// Held holders are written only when they are replayed into a later chunk.
		if(!result.queueHolder)
		{
			// The writer's chunk is opened lazily by the first holder actually written, using the
			// stored chunk start time.
			if(!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			// add the last meta data packet, before the codecinfo is added
			
			if(!metaDataWritten)
			{
				// The metadata attached to the holder is written once per chunk with the holder's
				// timecode, ahead of any codec info.
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if(metaDataPacket!=null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataWritten=true;
				}
			}
			
			// Audio-only and no-video chunks get their audio info here, since the joiner branch
			// does not run for them.
			if (holder.getType() == 8 &&  chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if(chunkAudioInfo!=null && !audioInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoWritten=true;
			}
			
			if (chunkVideoInfo != null && !videoInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoWritten = true;
			}

			// Holders of a type the writer does not packetize still drive the chunk logic but are
			// not written.
			boolean addPacket = true;

			// do not pass packet if not supported in output.
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					addPacket = false;
				break;
			case 9:
				if(!chunkWriter.isPacketizeVideo())
					addPacket = false;
				break;
			case 18:
				if(!chunkWriter.isPacketizeData())
					addPacket = false;
				break;
			}

			if(addPacket)
				addHolderToChunk(holder);
		}

		// A finished chunk is ended on the next holder through chunkEndPending; chunkReady alone
		// clears the per-chunk state when nothing was written.
		if(saveChunk)
		{
			if(chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			chunkReady = true;
			result.shouldFlush = true;
		}

		return result;
	}

	/**
	 * Chunks are opened with the detected codec ids, so an id still at -1 is passed through as -1.
	 */
	private final void startChunk(long startTimecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, startTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	// called when chunk ends
	private final void endChunk(long endTimecode)
	{
		// The per-type counters are cleared so the next chunk's first audio and video again get
		// codec config packets.
		chunkWriter.endChunk(endTimecode);
		audioCountInChunk = 0;
		videoCountInChunk = 0;
		dataCountInChunk = 0;
	}

	/**
	 * Writes a holder to the open chunk, preceded by a synthesized codec config packet when it is
	 * the first H.264 video or first AAC audio of the chunk, so each chunk can be decoded on its
	 * own. The counters advance even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();

		if(chunkWriter != null)
		{
			long holderTimecode = holder.getTimecode();

			// The config comes from the codec info captured when the packet arrived, so a chunk
			// carries the configuration that was current for its first frame.
			if (type == 9 && videoCountInChunk==0 && holder.getCodec()==7)
			{
				MediaCodecInfoVideo videoInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if(videoInfo != null)
				{
					byte codecConfig[] = videoInfo.getCodecConfig();
					if(codecConfig !=null)
					{
						byte buffer[] = new byte[codecConfig.length+5];
						
						// 23 sets the FLV key-frame type with codec 7; byte 1 at 0 marks an AVC
						// sequence header, and bytes 2 to 4, the composition time, are left at
						// zero.
						buffer[0] = 23; // key frame, H.264
						buffer[1] = 0;
						System.arraycopy(codecConfig, 0, buffer, 5, codecConfig.length);
						AMFPacket codecInfoPacket = new AMFPacket(9, 0, buffer.length);
						codecInfoPacket.setAbsTimecode(holderTimecode);
						codecInfoPacket.addData(buffer,0, buffer.length);
						SanJosePacketHolder streamHolder = new SanJosePacketHolder(codecInfoPacket, 9, 7, false, holderTimecode);
						chunkWriter.addToChunk(streamHolder);
					}
				}
			}
			
			// The AAC config packet uses the same 2-byte FLV audio header layout that was stripped
			// when the config was captured.
			if (type == 8 && audioCountInChunk==0 && holder.getCodec()==10)
			{
				MediaCodecInfoAudio audioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if(audioInfo != null)
				{
					byte codecConfig[] = audioInfo.getCodecConfig();
					if(codecConfig !=null)
					{
						byte buffer[] = new byte[codecConfig.length+2];
						buffer[0] = (byte) 0xAF; // AAC, 44 kHz, 16 bit, stereo
						// Packet type 0 marks an AAC sequence header rather than raw audio.
						buffer[1] = 0;
						System.arraycopy(codecConfig, 0, buffer, 2, codecConfig.length);
						AMFPacket codecInfoPacket = new AMFPacket(8, 0, buffer.length);
						codecInfoPacket.setAbsTimecode(holderTimecode);
						codecInfoPacket.addData(buffer,0,buffer.length);
						SanJosePacketHolder streamHolder = new SanJosePacketHolder(codecInfoPacket, 8, 10, false, holderTimecode);

						chunkWriter.addToChunk(streamHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}

		// Holders of any type other than 9 or 8 count as data.
		if(type == 9)
			videoCountInChunk++;
		else if(type == 8)
			audioCountInChunk++;
		else
			dataCountInChunk++;
	}

	/**
	 * Milliseconds of holder time to wait for both codec ids before chunking starts.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Takes effect only while codec detection is still running.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	/**
	 * Changing the target moves the next PTS window boundary and the audio and no-video cut
	 * points; a target of zero would make the window computation divide by zero.
	 */
	public void setChunkDurationTarget(int durationMilli)
	{
		this.chunkDurationTarget = durationMilli;
	}

	public int getChunkDurationTolerance()
	{
		return this.chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int durationMilli)
	{
		this.chunkDurationTolerance = durationMilli;
	}

	/**
	 * Required before any holder is written; the chunk logic calls the writer for chunk
	 * boundaries, metadata and codec info.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * Enables printing of AAC sample-clock debug output to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() 
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limit on the queued holder count used during codec detection and for a pending split.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize) 
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public int getMaxChunkKeyCount() 
	{
		return maxChunkKeyCount;
	}

	/**
	 * Largest number of key frames allowed before the next key frame forces a split.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) 
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public int getPacketSortTime() 
	{
		return packetSortTime;
	}

	/**
	 * Reorder window in ms for incoming packets; zero or below disables reordering.
	 */
	public void setPacketSortTime(int value) 
	{
		this.packetSortTime = value;
	}

	/**
	 * Whether split and window decisions use presentation time instead of decode time.
	 */
	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
}
