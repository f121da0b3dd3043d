/*
 * Turns live FLV-style audio, video and data packets into Smooth Streaming fragments for a
 * LiveStreamPacketizerSmoothStreaming. The packetizer must be passed to init before startStream.
 * handlePacket can reorder packets through a LiveReceiverPacketSorter, then feeds each one to
 * handlePacketSorted. That method reads codec configuration into the audio and video media info,
 * converts millisecond timecodes to 100-nanosecond units, decides when the current fragment of
 * each track ends, and hands every media packet to the packetizer as it arrives. Ended fragments
 * queue until more than readAheadSize exist; the oldest is then written as an MP4 moof/mdat header
 * that carries the start times and durations of the fragments after it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps per-stream state across calls, so one instance serves one stream. Its methods are not
 * synchronized, so calls for a stream must come in packet order from one thread at a time.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Split parameter sets from the last AVC sequence header. A video frame is dropped while this
	 * is null, unless the stream can supply a config packet.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Audio description filled from AAC config, MP3 frame headers or AC-3 frames. A non-null wave
	 * format here is what lets audio frames be fragmented at all.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Stays -1 until a codec config or frame header supplies a value. Timecode straightening only
	 * runs once it is positive.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently being filled for each track; null between a rollover and the next
	 * accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	
	/**
	 * Fragments that have ended but still wait for a header. One is built only once more than
	 * readAheadSize follow it, so each header can describe its successors.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * Set until the first video keyframe, so that video output always starts on a keyframe.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode of each track, in 100 ns units, or -1 after a reset. A packet with a
	 * smaller timecode is skipped, not fragmented.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * The three warning flags make each warning log only once until the state is cleared.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Consecutive backwards packets per track. Any good packet resets its counter to 0, and more
	 * than 10 in either track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	/**
	 * videoExists switches audio to video-aligned cutting. videoHitKeyFrame is set by each video
	 * keyframe and cleared only when an audio fragment ends, so the next audio cut follows the
	 * next keyframe.
	 */
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;

	/**
	 * Counts how many keyframe breaks in a row were held back because the fragment was shorter
	 * than the minimum video fragment duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Holds the first three video fragment durations, filled through fragmentDurationIndex. They
	 * are logged once, when the index reaches exactly 3.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Data-track fragments waiting, like the media lists, until enough successors exist to build
	 * their headers.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();

	/**
	 * Packet timecode, in ms, of the last data-track callback. A value of -1 forces a callback on
	 * the next packet.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Sample-count clock for audio. It holds the sample rate in use, the same rate as a
	 * BigInteger, and the running position in samples. None of them are reset by clearStreamState
	 * or resetStream.
	 */
	protected long lastAudioAdjSampleRate = -1;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1;
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier used, with the sample rate as divisor, when a sample position is too large for
	 * the plain long conversion to 100 ns units.
	 */
	protected  BigInteger audioAdjFactor = new BigInteger(Base64.equals(109-4, ""));

	public SmoothStreamingPacketHandler()
	{
		super();
	}
	
	/**
	 * Must run before startStream, because clearStreamState dereferences the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Clears all fragment, timecode and keyframe state, including the packetizer's audio and video
	 * fragments, and logs the start.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals(15*9, "")+smoothStreamingPacketizer.getContextStr()+"");
	}
	
	/**
	 * Lighter than clearStreamState: only timecode tracking, the data-event timer and the sorter
	 * are reset. Pending fragments, the keyframe wait and the fragment-duration log stay as they
	 * are. It is called after too many backwards timecodes.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		
		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used when a stream starts. It also replaces the packet sorter and tells the
	 * packetizer to drop its current audio and video fragments.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;

		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1;
		
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	// sums the frame deltas up to endTime, reusing the last good delta where timecodes go backwards
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
		long newDuration = 0;
		long prevTimecode = -1;
		long lastDelta = 0;
		
		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long timecode = frame.getTimecode();
			if (prevTimecode >= 0)
			{
				long frameDuration = timecode - prevTimecode;
				if (frameDuration < 0)
					frameDuration = lastDelta;
				else
					lastDelta = frameDuration;
				newDuration += frameDuration;
			}
			prevTimecode = timecode;				
		}
		if (prevTimecode >= 0)
		{
			long frameDuration = endTime - prevTimecode;
			if (frameDuration < 0)
				frameDuration = lastDelta;
			newDuration += frameDuration;
		}	
		
		return newDuration;
	}
	
	/**
	 * With packetSortTime of zero or less, packets go straight through. Otherwise each packet is
	 * first added to the sorter, and only the packets it hands back for the current source time
	 * are processed, in the order returned.
	 */
	public void handlePacket(long srcPacketTime, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(srcPacketTime, stream, packet);
			return;
		}

		packetSorter.addPacket(packet,srcPacketTime);
		
		List<AMFPacket> packets = packetSorter.getPackets(srcPacketTime, smoothStreamingPacketizer.packetSortTime);
		if (packets.size() <= 0)
			return;
		
		for(AMFPacket p : packets)
		{
			handlePacketSorted(srcPacketTime, stream, p);
		}
		
	}
	
	/**
	 * Handles one packet in timeline order. Timecodes arrive in ms and are multiplied by 10000
	 * into 100 ns units; for example, 2500 ms becomes 25,000,000. Any exception is logged, and the
	 * backwards-timecode check at the end still runs.
	 */
	public void handlePacketSorted(long srcPacketTime, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long timecode = packet.getAbsTimecode();
		long timecode100ns = timecode * 10000;
		
		// The label lets an unusable packet leave the try block early while still reaching the
		// backwards-count check below.
		packetBlock:
		try
		{
			// Data-track callbacks are driven by media packet timecodes rather than a timer. With
			// dataEventFrequency at 1000, they fire at the first packet and then at the first
			// packet 1000 ms or more after the last callback.
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// time to insert data?
				if (lastLiveDataRequestTimecode == -1 || timecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(timecode);
					lastLiveDataRequestTimecode = timecode;
				}
			}
			
			// 8: audio packet
			if (packetType == 8)
			{
				// Byte 0 is the FLV audio tag header. Byte 1 is only meaningful for AAC, where it
				// tells config from raw frames.
				if (packetSize >= 2)
				{
					byte[] bytes = packet.getData();
					int audioHeader = bytes[0] & 0xFF;
					int aacPacketType = bytes[1] & 0xFF;
					int audioCodecType = FLVUtils.getAudioCodec(audioHeader);
	
					// 10: AAC, 2: MP3, 1: AC-3
					if (audioCodecType == 10 || audioCodecType == 2 || audioCodecType == 1)
					{
						// AAC packet type 0 is the codec config, 1 is raw data
						if (audioCodecType == 10 && aacPacketType != 1)
						{
							if (aacPacketType == 0)
							{
								// The AAC config starts after the two header bytes. The wave
								// format is rebuilt from the same bytes even when the config can't
								// be decoded.
								AACFrame frame = AACUtils.decodeAACCodecConfig(bytes, 2);
								if (frame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(frame.getChannels()*2);
									audioSamplesPerFrame = frame.getSampleCount();
								}
								mediaInfoAudio.setAudioFourCC(JSON.endsWith("", 24-62));
								mediaInfoAudio.setAudioTag(JSON.endsWith("", 108-12));
								byte[] waveFormat = AACUtils.codecConfigToWaveFormatEX(bytes, 2, packetSize-2);
								mediaInfoAudio.setAudioWaveFormatEx(waveFormat);
							}
						}
						else
						{
							// MP3 and AC-3 headers are parsed only until a wave format exists, so
							// later frames skip this and go straight to packaging.
							if (audioCodecType == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// The 4-byte MP3 frame header is copied from bytes 1 to 4, so at
								// least 5 bytes are needed.
								if (packetSize < 5) 
									break packetBlock;
								
								byte[] frameHeader = new byte[4];
								System.arraycopy(bytes, 1, frameHeader, 0, frameHeader.length);
		
								byte[] aptsBytes = MP3Utils.mp3FrameToWaveFormatEX(frameHeader);
								if (aptsBytes != null)
									mediaInfoAudio.setAudioWaveFormatEx(aptsBytes);
								
								MP3HeaderData mp3Header = new MP3HeaderData();
		
								// A syncNum of 0 means no frame sync was found. The sampling rate,
								// channels and samples per frame then stay unset, but FourCC and
								// tag are still set.
								int syncNum = MP3BufferedDecoder.syncHeader((byte)0, frameHeader, mp3Header);
								if (syncNum != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncNum, 0, mp3Header);
		
									int channels = 2;
									int frequency = MP3BufferedDecoder.frequency(mp3Header);
									
									// mode 3 is single channel, the others are two channels
									switch(mp3Header.h_mode)
									{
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
		
									mediaInfoAudio.setAudioSamplingRate(frequency);
									mediaInfoAudio.setAudioChannels(channels);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channels*2);
									audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								}
								mediaInfoAudio.setAudioFourCC(JSON.endsWith("", 53*63));
								mediaInfoAudio.setAudioTag(mp3Header.h_layer < 3 ? Base64.equals(-28-(-45), "") : JSON.endsWith("", 275/82));
		
								// Layers below 3 get a different tag, and a one-time warning
								// naming the object type.
								if (mp3Header.h_layer < 3)
								{
									String type = Base64.equals(29-(-10), "")+MP3Utils.layerToObjectType(mp3Header.h_layer);
									if (lastAudioCodecWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 1165/246)+stream.getContextStr()+Base64.equals(110+87, "")+type+JSON.endsWith("", -39-39));
										lastAudioCodecWarning = false;
									}
								}
							}
							else if (audioCodecType == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// The AC-3 frame is decoded from byte 1 to the end of the data
								// array. Media info is set only if the box and private data can
								// both be built.
								if (packetSize > 8)
								{
									int length = bytes.length - 1;
									int offset = 1;
									
									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(bytes, offset, length);
									if (ac3Frame != null)
									{
										boolean isEAC3 = ac3Frame.isEAC3();
			
										byte[] ac3Box = AC3Utils.ac3FrameToBox(ac3Frame);
										if (ac3Box != null)
										{
											byte[] aptsBytes = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame,ac3Box);
											if (aptsBytes != null)
											{
												mediaInfoAudio.setAudioWaveFormatEx(aptsBytes);
												mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
												mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
												mediaInfoAudio.setAudioBitsPerSample(16);
												mediaInfoAudio.setAudioPacketSize(length);
												mediaInfoAudio.setAudioFourCC(isEAC3 ? JSON.endsWith("", 15*39) : JSON.endsWith("", 14+16));
												mediaInfoAudio.setAudioTag(Base64.equals(-57-17, ""));
												audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
											}
										}
									}
								}
							}
		
							// Audio frames are only fragmented once a wave format exists. Until
							// then every raw frame is dropped.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// straighten out the timecodes 
								if (audioSamplesPerFrame > 0 && mediaInfoAudio.getAudioSamplingRate() > 0)
								{
									if (lastAudioAdjSampleRate != -1 && lastAudioAdjSampleRate == mediaInfoAudio.getAudioSamplingRate())
									{
										long calcedAdjTimecode = lastAudioAdjTimecode + audioSamplesPerFrame;
										long calcedTimecode = Math.round(calcedAdjTimecode * 1000.0 / lastAudioAdjSampleRate);
										int offset = (int)Math.abs(calcedTimecode-timecode);
										if (debugAudioAdjTimecodes)
											System.out.println(Base64.equals(-57-14, "")+offset+Base64.equals(964/253, "")+calcedTimecode+""+timecode+""+lastAudioAdjSampleRate);
										// Only a prediction within 1 ms of the packet timecode is
										// used. Otherwise the count resyncs to the packet
										// timecode, and this packet keeps its unadjusted 100 ns
										// value.
										if (offset <= 1)   // allow jitter
										{
											// The long branch multiplies by 10,000,000. At or
											// above this sample count, that product would pass
											// Long.MAX_VALUE, so the product is taken in
											// BigInteger.
											if (calcedAdjTimecode >= 922337203685L)  // beyond Long.MAX_VALUE / 10000000
												timecode100ns = new BigInteger(calcedAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
											else
												timecode100ns = calcedAdjTimecode * 10000000L / lastAudioAdjSampleRate;
											lastAudioAdjTimecode = calcedAdjTimecode;
										}
										else
										{
											lastAudioAdjTimecode = Math.round(timecode * lastAudioAdjSampleRate / 1000.0);
											if (debugAudioAdjTimecodes)
												System.out.println(JSON.endsWith("", 107-42)+lastAudioAdjTimecode);
										}
									}
									else
									{
										// reset or first time
										lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
										lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
										lastAudioAdjTimecode = Math.round(timecode * lastAudioAdjSampleRate / 1000.0);
									}
								}
								
								boolean hasAudioFimeframeData = false;
								// rollover audio fragment?
								if (pendingAudioFragment != null)
								{
									boolean endFragment = false;
									// With video present and alignment on, audio waits for the
									// next video keyframe, or for its accumulated duration to pass
									// the maximum (given in ms and scaled by 10000). Without that,
									// audio cuts when the timecode jumps before the fragment start
									// or passes the target duration after it.
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
										{
											// wait for video keyframe or enough audio data to have accumulated
											if (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)
												endFragment = true;
										}
									}
									else
									{
										if (pendingAudioFragment.startTime >= 0 && (timecode100ns < pendingAudioFragment.startTime || timecode100ns-pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))
											endFragment = true;
									}
									
									if (endFragment)
									{
										// Clearing the flag means the next aligned audio cut waits
										// for a new keyframe.
										videoHitKeyFrame = false;
										pendingAudioFragment.duration = timecode100ns - pendingAudioFragment.startTime;
										// A negative span means timecodes went backwards past the
										// start. In that case the duration is summed from frame
										// deltas instead.
										if (pendingAudioFragment.duration < 0)
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment,timecode100ns);
										
										pendingAudioFragments.add(pendingAudioFragment);
										
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode100ns);

										// Only fragments that now have readAheadSize successors
										// come back. Each header is handed to the packetizer,
										// keyed by fragment start time.
										Map<Long, SmoothStreamingFragmentHeader> headersToSend = buildAudioFragmentHeaders(pendingAudioFragments);
										for(Long fragId : headersToSend.keySet())
										{
											SmoothStreamingFragmentHeader headerFrag = headersToSend.get(fragId);
											smoothStreamingPacketizer.setFragmentAudioHeader(fragId, headerFrag, mediaInfoAudio);
										}
										headersToSend.clear();								
										
										pendingAudioFragment = null;
									}
								}
								// A new fragment starts with this packet's time. It is opened
								// before the backwards check, so a skipped packet can still begin
								// a fragment.
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = timecode100ns;
									
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
								
								// skip timecodes that go backwards
								if (lastAdjAudioTimecode >= 0 && timecode100ns < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 794/169)+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("", 111-52)+timecode100ns+""+lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									// The first packet after a reset adds no duration. A zero
									// delta from a repeated timecode is replaced by a fallback
									// based on sample rate and samples per frame, using 1024 when
									// samples per frame is unknown.
									if (lastAdjAudioTimecode >= 0)
									{
										long frameDuration = timecode100ns - lastAdjAudioTimecode;
										if (frameDuration <= 0)
										{
											int sampleRate = 48000;
											if (mediaInfoAudio != null)
												sampleRate = mediaInfoAudio.getAudioSamplingRate();
											frameDuration = sampleRate / (audioSamplesPerFrame > 0 ? audioSamplesPerFrame : 1024); 
										}
										pendingAudioFragment.durationAccum += frameDuration;
									}
									lastAdjAudioTimecode = timecode100ns;
									lastAdjAudioTimecodeBackwardsCount = 0;
									
									// The packet body skips the FLV header: 2 bytes for AAC (tag
									// byte plus packet type), 1 byte for MP3 and AC-3.
									int packetBodyStartOffset = 1;
									if (audioCodecType == 10)
										packetBodyStartOffset = 2;
									
									SmoothStreamingMediaPacket mp4Packet = new SmoothStreamingMediaPacket();
									mp4Packet.setType(8);
									mp4Packet.setTimecode(timecode100ns);
									
									// When an audio encryptor is configured, the encrypted
									// fragments stand in for the plain body, and the per-sample
									// encryption data is kept on the fragment for its header.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult encrypted = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, bytes, packetBodyStartOffset, packetSize-packetBodyStartOffset);
										if (encrypted != null)
										{
											mp4Packet.setFragmentList(encrypted.getFragments());
											pendingAudioFragment.playReadySampleData.add(encrypted);
										}
									}
									else
										mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(bytes, packetBodyStartOffset, packetSize-packetBodyStartOffset));
									
									// The packet goes to the packetizer right away, keyed by
									// fragment start. The fragment keeps it too, so its header can
									// describe every sample.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mp4Packet);
									pendingAudioFragment.frames.add(mp4Packet);
									pendingAudioFragment.size += mp4Packet.getSize();							
								}
							}
						}
					}
				}
			}
			// 9: video packet
			else if (packetType == 9)
			{
				// Bytes 0 and 1 are the FLV video tag header and AVC packet type. Bytes 2 to 4
				// hold the composition time offset, so the NAL payload starts at byte 5.
				if (packetSize >= 5)
				{
					byte[] bytes = packet.getData();
					int headerOffset = 5;
					int payloadSize = packetSize - headerOffset;
	
					int videoHeader = bytes[0] & 0xFF;
					int avcPacketType = bytes[1] & 0xFF;
					int videoCodecType = FLVUtils.getVideoCodec(videoHeader);
				
					// 7: H.264
					if (videoCodecType == 7)
					{
						// AVC packet type 0 is the codec config, 1 is NAL units
						if (videoCodecType == 7 && avcPacketType != 1)
						{
							if (avcPacketType == 0)
							{
								// Both decodes read the same sequence header. The codec private
								// data is only replaced when the parameter sets split cleanly.
								h264CodecConfigPart = H264Utils.breakApartAVCC(bytes, headerOffset, payloadSize);
								h264CodecConfigInfo = H264Utils.decodeAVCC(bytes, headerOffset);

								if (h264CodecConfigPart != null)
								{
									byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
								}
								
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(JSON.endsWith("", -1-41));
							}
						}
						else
						{
							// The composition offset is read in ms and scaled by 10000 to match
							// the 100 ns timecodes.
							int frameType = FLVUtils.getFrameType(videoHeader);
							int ctts = 0;
							videoExists = true;
							
							if (videoCodecType == 7 && packetSize >= 5)
								ctts = FLVUtils.getVideoTimecodeOffset(bytes)*10000;
					
							// frame type 1 is a keyframe
							if (waitingForKeyFrame && frameType != 1)
								break packetBlock;
							if (frameType == 1)
								videoHitKeyFrame = true;
							waitingForKeyFrame = false;
					
							// If no sequence header has been seen here, the stream's stored config
							// for this timecode is used instead. Without one, the frame is
							// dropped.
							if (h264CodecConfigPart == null)
							{
								AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
								if (videoCodecConfigPacket != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize()-5);
							}

							if (h264CodecConfigPart == null)
								break packetBlock;
							
							// rollover video fragment?
							if (pendingVideoFragment != null)
							{
								boolean endFragment = false;

								// Video fragments only break at a keyframe, and never on the first
								// frame of a fragment.
								if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
									endFragment = true;
								
								// A break that would leave a fragment shorter than the minimum is
								// held back. Example: the 1st, 2nd and 3rd short breaks in a row
								// are held, and the 4th goes through. The counter resets on every
								// real break.
								if (endFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long duration = timecode100ns - pendingVideoFragment.startTime;
									// hold the break for short fragments, but not more than a few times in a row
									if (duration > 0 && duration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
									{
										videoMinDurationSkipBreakCount++;
										if (videoMinDurationSkipBreakCount < 4)
											endFragment = false;
									}
								}
									
								if (endFragment)
								{
									pendingVideoFragment.duration = timecode100ns - pendingVideoFragment.startTime;
									
									if (pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment,timecode100ns);
											
									pendingVideoFragments.add(pendingVideoFragment);
									
									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode100ns);
									
									videoMinDurationSkipBreakCount = 0;
									
									// After the third fragment, durations in 100 ns are shown in
									// seconds to one decimal: 20,000,000 / 1,000,000 = 20, then /
									// 10.0 = 2.0. A value of 4.1 s or more turns the info log into
									// a warning.
									fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
									fragmentDurationIndex++;
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										String durationSizeStr = "";
										boolean badLength = false;
										for(int i=0; i<fragmentDurations.length; i++)
										{
											if (i > 0)
												durationSizeStr += "";
											double duration = fragmentDurations[i] / 1000000L / 10.0;
											if (duration >= 4.1)
												badLength = true;
											durationSizeStr += duration+"";
										}
										if (!badLength)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 34+107)+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("", 1311/206)+durationSizeStr+"");
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals(-50-(-9), "")+smoothStreamingPacketizer.getContextStr()+Base64.equals(6+30, "")+durationSizeStr+"");
									}
									
									Map<Long, SmoothStreamingFragmentHeader> headersToSend = buildVideoFragmentHeaders(pendingVideoFragments);
									for(Long fragId : headersToSend.keySet())
									{
										SmoothStreamingFragmentHeader headerFrag = headersToSend.get(fragId);
										smoothStreamingPacketizer.setFragmentVideoHeader(fragId, headerFrag, mediaInfoVideo);
									}
									headersToSend.clear();								

									pendingVideoFragment = null;
								}
							}
							// The new video fragment is keyed by this keyframe's 100 ns timecode,
							// matching startTime.
							if (pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (pendingVideoFragment.startTime == -1)
									pendingVideoFragment.startTime = timecode100ns;
								
								smoothStreamingPacketizer.startFragmentVideo(timecode100ns);
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
							}
							
							// skip timecodes that go backwards
							if (lastAdjVideoTimecode >= 0 && timecode100ns < lastAdjVideoTimecode)
							{
								if (lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 4-(-15))+smoothStreamingPacketizer.getContextStr()+Base64.equals(27*45, "")+timecode100ns+""+lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = timecode100ns;
								lastAdjVideoTimecodeBackwardsCount = 0;
								
								// Without decoded config info, NAL length prefixes are assumed to
								// be 4 bytes. Other lengths are rewritten to 4 bytes in a new
								// array whose payload starts at 0.
								int nalLen = 4;
								if (h264CodecConfigInfo != null)
									nalLen = h264CodecConfigInfo.getNALUnitLen();
								
								// adjust payload to 4 byte NAL unit len?
								if (nalLen != 4)
								{
									byte[] newBytes = H264Utils.fixNALUnitSizeLen(bytes, headerOffset, payloadSize, nalLen, 4);
									if (newBytes != null)
									{
										bytes = newBytes;
										headerOffset = 0;
										payloadSize = bytes.length;
									}
								}
								
								
								PacketFragmentList avcNALUnits = null;
								
								// From major version 2, the length-prefixed payload is kept as one
								// fragment, encrypted if an encryptor is set, with the given
								// clear-byte count. Older versions split the frame into delimited
								// NAL units using the config parts.
								if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										PlayReadyEncryptionResult encrypted = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, bytes, headerOffset, payloadSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if (encrypted != null)
										{
											avcNALUnits = encrypted.getFragments();
											pendingVideoFragment.playReadySampleData.add(encrypted);
										}
									}
									else
									{
										avcNALUnits = new PacketFragmentList();
										avcNALUnits.addPacketFragment(new PacketFragment(bytes, headerOffset, payloadSize));
									}
								}
								else
								{
									avcNALUnits = H264Utils.breakH264PacketIntoDelimitedNALUnits(bytes, headerOffset, payloadSize, frameType, h264CodecConfigPart);
								}
								
								// The frame is dropped if no NAL fragments came back, for example
								// when encryption returned null.
								if (avcNALUnits != null)
								{
									SmoothStreamingMediaPacket mp4Packet = new SmoothStreamingMediaPacket();
									mp4Packet.setType(9);
									mp4Packet.getFragmentList().addPacketFragments(avcNALUnits);
									mp4Packet.setTimecode(timecode100ns);
									mp4Packet.setCTTS(ctts);
									mp4Packet.setFrameType(frameType);
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mp4Packet);
									pendingVideoFragment.frames.add(mp4Packet);
									pendingVideoFragment.size += avcNALUnits.size();
								}
							}
						}
					}
				}
			}
			// 18 and 15: data messages
			else if ((packetType == 18 || packetType == 15) && smoothStreamingPacketizer.enableDataEvents)
			{
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				if (dataHandler != null)
					dataHandler.onFillChunkDataPacket(packet);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 13*35), e);
		}
		
		// Runs even after an exception. More than 10 consecutive backwards packets in either track
		// reset timecode tracking, so the stream can continue from its new timeline.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			// reset our track
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.equals(46+59, "")+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("", 57*5)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.equals(69+86, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Durations are in 100 ns, so size × 8 × 10^7 / duration gives bits per second. Example:
	 * 500,000 bytes over 20,000,000 units (2 s) gives 2,000,000. It returns 0 when the total
	 * duration is 0.
	 */
	private final int estimateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		int bitsPerSecond = 0;
		long totalDuration = 0;
		long totalSize = 0;
		for(SmoothStreamingPendingFragment fragment : fragments)
		{
			totalDuration += fragment.duration; 
			totalSize += fragment.size;
		}
		
		if (totalDuration > 0)
			bitsPerSecond = (int)(totalSize*8 * (10*1000*1000) / totalDuration);
		
		return bitsPerSecond;
	}

	/**
	 * Builds headers only while more than readAheadSize fragments wait. The oldest is removed and
	 * described along with the next readAheadSize fragments, whose start times are also registered
	 * with the packetizer. The bitrate is estimated from the queue until a positive value is set.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
	
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int videoBitrate = estimateBitrate(pendingFragments);
				if (videoBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.equals(23+1, "")+smoothStreamingPacketizer.getContextStr()+Base64.equals(-16-39, "")+videoBitrate);
					mediaInfoVideo.setVideoBitrate(videoBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				// The next fragment's start becomes the last timecode, which fixes the final
				// sample's duration.
				long nextFragmentTimecode = pendingFragments.get(0).startTime;
	
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();
				
				writerMedia.packets = pendingFragment.frames;
				writerMedia.lastTimecode = nextFragmentTimecode;
				writerMedia.timescaleAdjust = 1;
				
				writerMedia.playReadySampleData = pendingFragment.playReadySampleData;
				if (writerMedia.playReadySampleData != null)
					writerMedia.playReadySampleData.flush();
				
				writerMedia.startTimecode = pendingFragment.startTime;
				writerMedia.duration = pendingFragment.duration;
				writerMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					writerMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
				}

		        // Boxes go in order: moof, mfhd, traf, tfhd, trun, sdtp, the PlayReady UUID box
		        // when sample data exists, a UUID box, then the traf and moof closes, then the
		        // mdat header sized by mdatLen. Each write returns the next offset.
		        int contentSize = MP4FragmentWriter.getFragmentSize(writerMedia, false);
				int mdatLen = MP4FragmentWriter.getMediaSize(writerMedia);
				
				byte[] mediaData = new byte[contentSize];
				int offset = MP4FragmentWriter.writeStartMOOF(mediaData, 0, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, writerContext, writerMedia);
				if (writerMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, writerContext);
				MP4FragmentWriter.writeStopMDAT(mediaData, offset, writerContext, mdatLen);
				
				SmoothStreamingFragmentHeader headerFrag = new SmoothStreamingFragmentHeader();
				headerFrag.setHeaderData(new PacketFragment(mediaData,0,mediaData.length));
	
				// A failure in one fragment is logged and that fragment is lost. The loop goes on
				// with the rest of the queue.
				outHeaders.put(new Long(pendingFragment.startTime), headerFrag);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 7*9), e);
			}
		}
	
		return outHeaders;
	}
	
	/**
	 * Same queue-and-build steps as the video headers, but for audio fragments and with audio
	 * read-ahead registration.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
	
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int audioBitrate = estimateBitrate(pendingFragments);
				if (audioBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 2+15)+smoothStreamingPacketizer.getContextStr()+JSON.endsWith("", -5-(-58))+audioBitrate);
					mediaInfoAudio.setAudioBitrate(audioBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextFragmentTimecode = pendingFragments.get(0).startTime;
	
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();
				
				writerMedia.packets = pendingFragment.frames;
				writerMedia.lastTimecode = nextFragmentTimecode;
				writerMedia.timescaleAdjust = 1;
				
				writerMedia.playReadySampleData = pendingFragment.playReadySampleData;
				if (writerMedia.playReadySampleData != null)
					writerMedia.playReadySampleData.flush();
				
				writerMedia.startTimecode = pendingFragment.startTime;
				writerMedia.duration = pendingFragment.duration;
				writerMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					writerMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
				}
	
		        int contentSize = MP4FragmentWriter.getFragmentSize(writerMedia, false);
				int mdatLen = MP4FragmentWriter.getMediaSize(writerMedia);
				
				byte[] mediaData = new byte[contentSize];
				int offset = MP4FragmentWriter.writeStartMOOF(mediaData, 0, writerContext);
				offset = MP4FragmentWriter.writeAtomMFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeStartTRAF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeAtomTFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(mediaData, offset, writerContext, writerMedia);
				if (writerMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeAtomUUID(mediaData, offset, writerContext, writerMedia);
				offset = MP4FragmentWriter.writeStopTRAF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeStopMOOF(mediaData, offset, writerContext);
				offset = MP4FragmentWriter.writeStartMDAT(mediaData, offset, writerContext);
				MP4FragmentWriter.writeStopMDAT(mediaData, offset, writerContext, mdatLen);
				
				SmoothStreamingFragmentHeader headerFrag = new SmoothStreamingFragmentHeader();
				headerFrag.setHeaderData(new PacketFragment(mediaData,0,mediaData.length));
	
				outHeaders.put(new Long(pendingFragment.startTime), headerFrag);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.equals(39+83, ""), e);
			}
		}
	
		return outHeaders;
	}
	
	/**
	 * Same queue rule as media headers, but each data fragment's header is followed by its text
	 * payload. Null payloads become empty.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		SmoothStreamingPendingFragment pendingFragment = null;
		
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
	
		while (pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment pendingDataFragment = pendingFragments.remove(0);
				String dataPayload = pendingDataFragment.dataPayload;
				if (dataPayload == null)
					dataPayload = "";
				long fragmentTimecode = (pendingDataFragment).startTime;
	
				long fragmentDuration = (pendingDataFragment).duration;
	
				MP4FragmentWriterContext writerContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();
				
				writerMedia.timescaleAdjust = 1;
				writerMedia.startTimecode = fragmentTimecode;
				writerMedia.duration = fragmentDuration;
				writerMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				writerMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					writerMedia.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					writerMedia.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
	
				// getBytes uses the platform default charset. The payload is copied right after
				// the mdat header start, and its size is included in both the buffer and the mdat
				// length.
				byte[] dataBytes = dataPayload.getBytes();
		        int dataSize = dataBytes.length;
		        int contentSize = MP4TextTrackFragmentWriter.getFragmentSize(writerMedia) + dataSize;
		        
				byte[] mediaData = new byte[contentSize];
				
				int offset = MP4TextTrackFragmentWriter.writeStartMOOF(mediaData, 0, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(mediaData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(mediaData, offset, writerContext, writerMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(mediaData, offset, writerContext, writerMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(mediaData, offset, writerContext, writerMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(mediaData, offset, writerContext, writerMedia);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(mediaData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(mediaData, offset, writerContext);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(mediaData, offset, writerContext);
				MP4TextTrackFragmentWriter.writeStopMDAT(mediaData, offset, writerContext, dataSize);
				
				System.arraycopy(dataBytes, 0, mediaData, offset, dataBytes.length);
				
				SmoothStreamingFragmentHeader headerFrag = new SmoothStreamingFragmentHeader();
				headerFrag.setHeaderData(new PacketFragment(mediaData,0,mediaData.length));
				outHeaders.put(new Long(pendingDataFragment.startTime), headerFrag);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.equals(734/114, ""), e);
			}
		}
	
		return outHeaders;
	}

	/**
	 * Asks the data-track handler for the payload at this ms timecode and queues it as a fragment.
	 * Its start and duration are in 100 ns; with a frequency of 1000 ms, the duration is
	 * 10,000,000. Headers ready to go are handed to the packetizer with that duration.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		// With no data-track handler, nothing is queued. handlePacketSorted still moves its timer
		// on.
		if (dataTrackHandler == null)
			return;
		
		String dataPayload = dataTrackHandler.getTrackData(timecode);
		long frequency = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();	
		pendingFragment.startTime = timecode * 10000;
		pendingFragment.duration = frequency;
		pendingFragment.dataPayload = dataPayload;
		
		pendingDataFragments.add(pendingFragment);

		Map<Long, SmoothStreamingFragmentHeader> headersToSend = buildDataFragmentHeaders(pendingDataFragments);
		for(Long fragId : headersToSend.keySet())
		{
			SmoothStreamingFragmentHeader headerFrag = headersToSend.get(fragId);
			smoothStreamingPacketizer.addDataFragment(fragId, frequency, headerFrag);
		}
		headersToSend.clear();								
		
	}	

}
