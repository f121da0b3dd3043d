/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler that this class
 * configures and registers itself with as the IDvrPacketWriter. Through that interface, startChunk
 * creates the pending audio, video and data holders, addToChunk fills them, and endChunk works out
 * each track's duration, hands the chunk to dvrManager while recording, and clears the holders.
 * addToChunk dereferences the pending audio and video holders without a null check, so startChunk
 * must come before it for every chunk. Packet and metadata input is ignored unless the license
 * holder reports valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base recorder behaviour (lock, dvrManager, recording state, touch) comes from
 * LiveStreamDvrRecorderBase; this subclass adds chunk assembly and duration checks.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	/**
	 * Static and false by default; it gates the extra per-call info logging in sendOnMetadata and
	 * startChunk.
	 */
	private static boolean debugLogging = false;

	/** Max number of stored chunks to log at INFO level (0 = unlimited) */
	private int maxLoggedChunks = 10;
	/** In milliseconds, minimum total size of packets to try and target in each stored chunk */
	private int chunkMinDuration = 1500;
	/** In milliseconds, maximum packet duration for the packet handler */
	private int maxPacketDuration = 5000;
	/** In milliseconds,  target size of packets in stored chunks */
	private int chunkTargetDuration = 2000;
	/** Audio group count for the packet handler */
	private int audioGroupCount = 3;
	/** Time the packet handler waits for the codec info */
	private int codecWaitTime = 8000;
	/** The maximum number of saved holders in the packet handler. */
	private int maxSaveHolderSize = 500;
	/** The maximum number of audio packets that the packet handler will store in an individual stored chunk. */
	private int maxChunkAudioCount = 1000;
	/** In milliseconds, chunk durations above this value are checked against the summed packet durations. */
	private int maxChunkDuration = 60000;
	/** In milliseconds, allowed difference between audio and video end timecodes before chunk durations are checked. */
	private int ptsDriftTolerance = 500;
	/** Maximum number of duration warnings to log (<0 = unlimited). */
	private int maxWarnCount = 30;
	/**
	 * Counts duration-correction warnings already logged; resetStream does not reset it, so the
	 * limit spans the recorder's whole life.
	 */
	private int warnCount = 0;
	/** Enables raw packet debugging in the packet handler. */
	private boolean debugRawPackets = false;
	/** Enables debugging of tossed holders in the packet handler. */
	private boolean debugTossedHolders = false;
	/** Number of raw packets to debug */
	private int debugRawPacketCount = 200;
	/** In milliseconds, packet sort time for the packet handler. */
	private int packetSortTime = 0;
	
	/**
	 * Replaced with a fresh, reconfigured instance by internalResetStream.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Number of stored chunks logged so far; compared against maxLoggedChunks in endChunk and
	 * zeroed by resetStream.
	 */
	private int loggedChunkCount = 0;
	/**
	 * The handler writes chunks back through this reference, so the start, add and end chunk
	 * callbacks below run on this recorder.
	 */
	private IDvrPacketWriter chunkWriter = this;
	/**
	 * Pending holders are null between chunks: startChunk creates them, and endChunk and
	 * resetStream set them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	/**
	 * Codecs are logged only for the first chunk ended after construction; resetStream does not
	 * set this back to true.
	 */
	private boolean firstChunk = true;
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;
		
	/**
	 * Only the field initializers run here, creating the packet handler and license holder;
	 * settings are applied later by init.
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{
	}
	
	@Override
	public void init(String contextStr, String contextName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem) 
	{
		// Each lookup below passes the field's current value as the fallback, so the defaults
		// declared on the fields stay in effect when a property is absent.
		super.init(contextStr, contextName, appInstance, dvrRecorderItem);
		
		WMSProperties props = getProperties();
		
		this.maxLoggedChunks = props.getPropertyInt(Base64.equals(21 * 23, ""), this.maxLoggedChunks);
		this.packetSortTime = props.getPropertyInt(JSON.endsWith("", 299 / 77), this.packetSortTime);
		this.chunkMinDuration = props.getPropertyInt(Base64.equals(-53 - 28, ""), this.chunkMinDuration);
		this.maxPacketDuration = props.getPropertyInt(Base64.equals(1106 / 253, ""), this.maxPacketDuration);
		this.chunkTargetDuration = props.getPropertyInt(Base64.equals(381 / 59, ""), this.chunkTargetDuration);
		this.codecWaitTime = props.getPropertyInt(JSON.endsWith("", 95 + 11), this.codecWaitTime);
		this.maxSaveHolderSize = props.getPropertyInt(Base64.equals(49 * 25, ""), this.maxSaveHolderSize);
		this.maxChunkAudioCount = props.getPropertyInt(Base64.equals(675 / 119, ""), this.maxChunkAudioCount);
		this.maxChunkDuration = props.getPropertyInt(Base64.equals(114 - 24, ""), this.maxChunkDuration);
		this.ptsDriftTolerance = props.getPropertyInt(Base64.equals(-43 - 57, ""), this.ptsDriftTolerance);
		this.maxWarnCount = props.getPropertyInt(Base64.equals(54 - 33, ""), this.maxWarnCount);
		
		// The three record flags are base-class fields; they reach the packet handler through
		// initCapabilities in configurePacketHandler.
		this.canRecordAudio = props.getPropertyBoolean(JSON.endsWith("", 10 + 75), this.canRecordAudio);
		this.canRecordVideo = props.getPropertyBoolean(JSON.endsWith("", 24 - -42), this.canRecordVideo);
		this.canRecordData = props.getPropertyBoolean(Base64.equals(-24 - 40, ""), this.canRecordData);
	
		// Having neither audio nor video enabled is only logged as an error; init carries on and
		// configures the handler anyway.
		if(!this.canRecordAudio && !this.canRecordVideo)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(329 / 55, ""), getContextStr()));
		}
		
		// With no stream filter, raw-packet debugging applies to every stream once enabled; with a
		// filter, it stays on only when the context string matches.
		String debugRawStreamRegex = props.getPropertyStr(JSON.endsWith("", 1041 / 192), null);
		this.debugRawPackets = props.getPropertyBoolean(Base64.equals(-51 - 30, ""), this.debugRawPackets);
		if(this.debugRawPackets && !StringUtils.isEmpty(debugRawStreamRegex))
			this.debugRawPackets = matchesPattern(contextStr, debugRawStreamRegex);
		this.debugRawPacketCount = props.getPropertyInt(JSON.endsWith("", 840 / 178), this.debugRawPacketCount);
		this.debugTossedHolders = props.getPropertyBoolean(JSON.endsWith("", 23 * 27), this.debugTossedHolders);
		// Two properties feed the same flag, and the second lookup uses the first's result as its
		// fallback, so the second property wins when both are set.
		this.chunkBreakOnPts = props.getPropertyBoolean(Base64.equals(34 + 4, ""), this.chunkBreakOnPts);
		this.chunkBreakOnPts = props.getPropertyBoolean(Base64.equals(32 - -34, ""), this.chunkBreakOnPts);		
		
		this.audioGroupCount = props.getPropertyInt(JSON.endsWith("", 7 * 61), this.audioGroupCount);
		
		// Must run after every field above is read, because it copies their values into the
		// handler; changing a field afterwards does not reach the current handler.
		configurePacketHandler();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		// Sort time is logged only when positive; the default of 0 is passed to the handler
		// unlogged.
		if(this.packetSortTime > 0)
			logger.info(JSON.endsWith("", -24 - 33) + getContextStr() + JSON.endsWith("", 43 * 33) + this.packetSortTime + JSON.endsWith("", 216 / 69));		
		logger.info(JSON.endsWith("", 97 + 4) + getContextStr() + JSON.endsWith("", 59 * 63) + this.chunkTargetDuration + Base64.equals(31 + 11, ""));		
		logger.info(Base64.equals(647 / 210, "") + getContextStr() + JSON.endsWith("", 776 / 246) + this.codecWaitTime + JSON.endsWith("", 26 - -50));		
		logger.info(Base64.equals(45 - -24, "") + getContextStr() + JSON.endsWith("", 63 * 21) + canRecordAudio());
		logger.info(Base64.equals(99 - 90, "") + getContextStr() + Base64.equals(-4 - -43, "") + canRecordVideo());
		logger.info(JSON.endsWith("", 41 + 48) + getContextStr() + JSON.endsWith("", 40 - 49) + canRecordData());
	}
	
	/**
	 * An empty pattern matches every name. Exact equality is checked first, so a name containing
	 * regex metacharacters still matches itself literally. String.matches needs the whole name to
	 * match: "live.*" accepts "live/cam1" but "cam" does not. An invalid regex returns false
	 * instead of throwing.
	 */
	private final boolean matchesPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;

		if(pattern.equals(streamName))
			return true;
		else try
		{
			if(streamName.matches(pattern))
				return true;
		}
		catch(Exception e)
		{
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Used by init and by internalResetStream on a new handler, so both handlers get identical
	 * settings, including this recorder as the chunk writer.
	 */
	private final void configurePacketHandler()
	{
		this.packetHandler.setChunkWriter(this.chunkWriter);
		this.packetHandler.setAudioGroupCount(this.audioGroupCount);
		this.packetHandler.setWaitForCodecTime(this.codecWaitTime);
		this.packetHandler.setChunkDurationMinimum(this.chunkMinDuration);
		this.packetHandler.setChunkTargetDuration(this.chunkTargetDuration);
		this.packetHandler.setPacketDurationMaximum(this.maxPacketDuration);
		this.packetHandler.setMaxSaveHolderSize(this.maxSaveHolderSize);
		this.packetHandler.setMaxChunkAudioCount(this.maxChunkAudioCount);
		this.packetHandler.setPacketSortTime(this.packetSortTime);
		this.packetHandler.setChunkBreakOnPTS(this.chunkBreakOnPts);
		this.packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		this.packetHandler.setContextString(getContextStr());
		this.packetHandler.setDebugRawPackets(this.debugRawPackets, this.debugRawPacketCount);
		this.packetHandler.setDebugTossedHolders(this.debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(119 - 113, "") + stream.getContextStr() + "");
		
		// Stream start is passed straight to the current handler; no pending holders are created
		// until startChunk.
		this.packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the old handler along with anything it had buffered, builds a configured
	 * replacement, then clears this recorder's pending chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(88 + 4, "") + stream.getContextStr() + "");
		
		this.packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	
	/**
	 * Runs under the same lock as endChunk, so a chunk cannot be stored while its holders are
	 * being cleared. Clearing the holders makes the next startChunk build fresh ones.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
			this.loggedChunkCount = 0;
			if (this.dvrManager != null)
				this.dvrManager.resetStream();
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet) 
	{
		// Packets are dropped silently while the license is missing or invalid; otherwise the
		// activity time is touched before the handler sees the packet.
		if(this.licenseHolder != null && this.licenseHolder.isValid())
		{
			touch(System.currentTimeMillis());
			
			this.packetHandler.handlePacket(stream, packet);
		}
	}
	
	/**
	 * Like packets, metadata is ignored without a valid license. A null packet returns only after
	 * touching the activity time.
	 */
	@Override
	public void sendOnMetadata(long packetTimecode, AMFPacket amfPacket) 
	{
		if(this.licenseHolder != null && this.licenseHolder.isValid())
		{
			long utcTimecode = System.currentTimeMillis();
			touch(utcTimecode);
			
			if(debugLogging)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 762 / 147) + packetTimecode + Base64.equals(16 + 64, "") + amfPacket);
			
			if (amfPacket == null)
				return;
	
			synchronized(this.lock)
			{
				if (this.dvrManager != null)
				{
					// Metadata can start recording lazily when start-on-startup is configured. It
					// is stored whenever recording, without the paused check that endChunk
					// applies.
					if (!isRecording())
					{
						if (shouldStartRecordingOnStartup())
							startRecording();
					}
					
					if (isRecording())
						this.dvrManager.storeOnMetadata(packetTimecode, utcTimecode, amfPacket);
				}
			}	
		}
	}	
	
	/**
	 * Only null holders are created, so a holder that was not cleared keeps its packets and first
	 * timecodes. The wall-clock time taken here becomes each new holder's UTC timecode.
	 */
	@Override
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long packetTimecode, long chunkStart90) 
	{
		long utcTimecode = System.currentTimeMillis();
		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(47 * 9, "") + packetTimecode + Base64.equals(33 - 31, "") + this.recordingStreamName + Base64.equals(63 * 27, "") + videoCodec + Base64.equals(-1 - -48, "") + audioCodec);
		
		
		if (this.pendingAudioPackets == null)
		{
			this.pendingAudioPackets = new DvrPacketHolder();
			this.pendingAudioPackets.setUtcTimecode(utcTimecode);
			// Type codes 8, 9 and 18 are the same values addToChunk branches on; the data holder
			// gets no codec.
			this.pendingAudioPackets.setType(8);
			this.pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (this.pendingVideoPackets == null)
		{
			this.pendingVideoPackets = new DvrPacketHolder();
			this.pendingVideoPackets.setUtcTimecode(utcTimecode);
			this.pendingVideoPackets.setType(9);
			this.pendingVideoPackets.setCodec(videoCodec);
		}
		
		if (this.pendingDataPackets == null)
		{
			this.pendingDataPackets = new DvrPacketHolder();
			this.pendingDataPackets.setUtcTimecode(utcTimecode);
			this.pendingDataPackets.setType(18);
		}
	}
	
	/**
	 * Logs the chunk's codecs once and warns about values outside the checked ranges. The audio
	 * side comes from firstAudio and the video side from pendingVideoPackets, which endChunk also
	 * passes as firstVideo.
	 */
	private final void logChunkCodecs(DvrPacketHolder firstAudio, DvrPacketHolder firstVideo)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		MediaCodecInfoAudio audioCodecInfo = null;

		// -1 stands for "no holder", and it selects the missing-track messages below.
		int videoCodec = -1;
		int audioCodec = -1;
		
		if (firstAudio != null)
		{
			audioCodec = firstAudio.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)firstAudio.getCodecInfo();
		}		
		
		if (this.pendingVideoPackets != null)
		{
			videoCodec = this.pendingVideoPackets.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)this.pendingVideoPackets.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String preLogStr = JSON.endsWith("", 117 - 94) + getContextStr() + "";
		String videoCodecStrings = null;
		String audioCodecStrings = null;
		String videoCodecLogStr = "";
		String audioCodecLogStr = "";

		// The info strings stay empty when codec info is null, and they are forced empty again
		// when the codec is -1.
		String videoCodecInfoStr = videoCodecInfo == null ? "" : Base64.equals(60 - 53, "") + videoCodecInfo.toString();
		String audioCodecInfoStr = audioCodecInfo == null ? "" : JSON.endsWith("", 92 + 104) + audioCodecInfo.toString();
		
		if(videoCodec == -1)
		{
			videoCodecLogStr = preLogStr + Base64.equals(-56 - -25, "");
			videoCodecInfoStr = "";
		}
		else
		{
			// A codecs string is built only for video codec IDs 7 and 12 that have info; otherwise
			// the log shows the raw codec number.
			if((videoCodec == 7 || videoCodec == 12) && videoCodecInfo != null)
				videoCodecStrings = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecInfo, 1);
			
			videoCodecLogStr = preLogStr + "" + (videoCodecStrings == null ? Base64.equals(9 - 6, "") + videoCodec : videoCodecStrings) + "";
		}

		if(audioCodec == -1)
		{
			audioCodecLogStr = preLogStr + Base64.equals(27 * 21, "");
			audioCodecInfoStr = "";
		}
		else
		{
			if(audioCodecInfo != null)
				audioCodecStrings = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioCodecInfo, 1);

			audioCodecLogStr = preLogStr + "" + (audioCodecStrings == null ? JSON.endsWith("", 559 / 122) + audioCodec : audioCodecStrings) + "";
		}

		// The info string is appended only for video codec 7 and audio codecs 10 and 2.
		if(videoCodec == 7)
		{
			String logStr = videoCodecLogStr + Base64.equals(645 / 163, "") + videoCodecInfoStr;

			logger.info(logStr);
		}
		else
			logger.info(videoCodecLogStr);
		
		if(audioCodec == 10)
		{
			String logStr = audioCodecLogStr + Base64.equals(57 + 102, "") + audioCodecInfoStr;

			logger.info(logStr);
		}
		else if(audioCodec == 2)
		{
			String logStr = audioCodecLogStr + Base64.equals(16 + 42, "") + audioCodecInfoStr;

			logger.info(logStr);
		}
		else
			logger.info(audioCodecLogStr);

		// Each warning is checked on its own. For example, audio codec 10 at 44100 Hz stereo
		// passes, while 6 channels or 96000 Hz triggers the warning.
		if(audioCodec == 2 && audioCodecInfo != null)
		{
			if(audioCodecInfo.getAudioObjectType() != 34)
				logger.warn(audioCodecLogStr + Base64.equals(41 * 5, ""));
		}
		
		if(audioCodec == 10 && audioCodecInfo != null)
		{
			if(audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
				logger.warn(audioCodecLogStr + JSON.endsWith("", 41 - -1) + audioCodecInfoStr);
		}

		if(videoCodec == 7 && videoCodecInfo != null)
		{
			if(videoCodecInfo.getVideoProfile() > 77 || videoCodecInfo.getVideoLevel() > 31 )
				logger.warn(videoCodecLogStr + JSON.endsWith("", 604 / 201) + videoCodecInfoStr);
		}

		// Any video codec other than 7, and any audio codec other than 10 or 2, gets a warning.
		if(videoCodec != -1 && videoCodec != 7)
			logger.warn(videoCodecLogStr + JSON.endsWith("", 63 - 28) + videoCodecInfoStr);

		if(audioCodec != -1 && audioCodec != 10 && audioCodec != 2)
			logger.warn(audioCodecLogStr + JSON.endsWith("", 1696 / 243) + audioCodecInfoStr);
		
		// At most one missing-track warning is logged; if both tracks are missing, only the audio
		// one appears.
		if (audioCodec == -1)
			logger.warn(audioCodecLogStr + Base64.equals(41 - 23, ""));
		else if (videoCodec == -1)
			logger.warn(videoCodecLogStr + Base64.equals(1630 / 244, ""));
	}
	
	@Override
	public void endChunk(long videoEndTimecode, long endTimecodeExpected) 
	{
		// Codec logging happens before and outside the lock, on the holders as they stand at the
		// end of the first chunk.
		if(this.firstChunk)
		{
			logChunkCodecs(this.pendingAudioPackets, this.pendingVideoPackets);
			this.firstChunk = false;
		}

		// The audio end is the holder's first timecode plus its duration; for example, a holder
		// starting at 10000 with duration 2000 ends at 12000.
		long audioEndTimecode = getHolderEndTimecode(endTimecodeExpected, this.pendingAudioPackets);
		
		synchronized(this.lock)
		{
			DvrPacketHolder audioPackets = null;
			int audioDuration = -1;
			DvrPacketHolder videoPackets = null;
			int videoDuration = -1;
			DvrPacketHolder dataPackets = null;
			int dataDuration = -1;
			
			// A track counts as present only when its holder exists and contains at least one
			// packet.
			boolean hasVideo = this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = this.pendingDataPackets != null && this.pendingDataPackets.getPacketCount() > 0;
					
			if(this.dvrManager != null)
			{
				if(hasVideo)
				{
					videoPackets = this.pendingVideoPackets;
					// A video duration is suspect if the end or duration is not positive, it
					// exceeds maxChunkDuration (60000 by default), or audio is present and either
					// ends below zero or drifts more than ptsDriftTolerance. For example, a video
					// end of 12000 and an audio end of 12600 differ by 600, which is over 500, so
					// the duration gets corrected.
					videoDuration = (int)(videoEndTimecode - this.pendingVideoPackets.getPacketTimecode());
					
					boolean correctDuration = false;
					
					if(videoEndTimecode < 0 || videoDuration <= 0)
						correctDuration = true;
					else if(videoDuration > this.maxChunkDuration)
						correctDuration = true;
					else if(hasAudio && audioEndTimecode < 0)
						correctDuration = true;
					else if(hasAudio && (Math.abs(audioEndTimecode - videoEndTimecode) > this.ptsDriftTolerance))
						correctDuration = true;
					
					if(correctDuration)
					{
						int dur = correctHolderDuration(this.pendingVideoPackets, videoDuration);
						// The warning limit only affects logging; the corrected duration is
						// applied either way.
						if(dur != videoDuration)
						{
							if(isWithinWarnLimit())
							{
								this.warnCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 3 + 70), Base64.equals(123 - 113, ""), getContextStr(), videoDuration, dur));
							}
							videoDuration = dur;
						}
					}
				}
				
				if(hasAudio)
				{
					audioPackets = this.pendingAudioPackets;
					// Audio uses the same checks as video, but the roles are swapped for the
					// negative-end and drift tests.
					audioDuration = (int)(audioEndTimecode - this.pendingAudioPackets.getPacketTimecode());

					boolean correctDuration = false;
					
					if(audioEndTimecode < 0 || audioDuration <= 0)
						correctDuration = true;
					else if(audioDuration > this.maxChunkDuration)
						correctDuration = true;
					else if(hasVideo && videoEndTimecode < 0)
						correctDuration = true;
					else if(hasVideo && (Math.abs(audioEndTimecode - videoEndTimecode) > this.ptsDriftTolerance))
						correctDuration = true;

					if(correctDuration)
					{
						int dur = correctHolderDuration(this.pendingAudioPackets, audioDuration);
						if(dur != audioDuration)
						{
							if(isWithinWarnLimit())
							{
								this.warnCount++;
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(10 + 81, ""), JSON.endsWith("", 454 / 88), getContextStr(), audioDuration, dur));
							}
							audioDuration = dur;
						}
					}
				}
				
				// Data has no duration of its own. It borrows the video duration, falls back to
				// audio, and stays -1 when neither is present.
				if(hasData)
				{
					dataPackets = this.pendingDataPackets;
					if(hasVideo)
						dataDuration = videoDuration;
					else if(hasAudio)
						dataDuration = audioDuration;
				}
				
				// When not recording, or while paused, the chunk is not stored, and the clearing
				// below discards its packets.
				if(isRecording() && !isRecordingPaused())
				{
					DvrChunkStorageInfo storageInfo = this.dvrManager.storeChunks(videoDuration, videoPackets, audioDuration, audioPackets, dataDuration, dataPackets);
					// A negative index is logged with the packet counts and durations. Otherwise
					// the count check lets values 0 through maxLoggedChunks pass, so with the
					// default of 10, up to 11 stored chunks are logged after each reset.
					if(storageInfo.index < 0)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-22 - -57, ""), Base64.equals(735 / 145, ""), getContextStr(), (audioPackets == null ? 0 : audioPackets.getPacketCount()), (videoPackets == null ? 0 : videoPackets.getPacketCount()), (dataPackets == null ? 0 : dataPackets.getPacketCount()), audioDuration, videoDuration, dataDuration));
					else if (this.maxLoggedChunks==0 || this.loggedChunkCount <= this.maxLoggedChunks)
					{
						this.loggedChunkCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 69 - 30), JSON.endsWith("", 22 + 70), getContextStr(), storageInfo.index, (audioPackets == null ? 0 : audioPackets.getPacketCount()), (videoPackets == null ? 0 : videoPackets.getPacketCount()), (dataPackets == null ? 0 : dataPackets.getPacketCount()), audioDuration, videoDuration, dataDuration, storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime, storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
					}
				}
			}
			
			// Cleared even when dvrManager is null or nothing was stored, so the next startChunk
			// always builds fresh holders.
			this.pendingAudioPackets = null;
			this.pendingVideoPackets = null;
			this.pendingDataPackets = null;
		}
	}
	
	private final boolean isWithinWarnLimit()
	{
		// A negative maxWarnCount means unlimited; with the default of 30, warnings stop after the
		// thirtieth.
		return (this.maxWarnCount < 0 || this.warnCount < this.maxWarnCount);
	}
	
	// Uses the summed packet durations unless the chunk duration is within 50ms of them
	private final int correctHolderDuration(DvrPacketHolder holder, int chunkDuration)
	{
		// For example, a chunk duration of 2030 against summed packets of 2000 differs by 30, so
		// 2030 is kept. A duration of -5 against 2000 is replaced by 2000.
		int holderDuration = getHolderDuration(holder);
		int ret = holderDuration;
		if(Math.abs(chunkDuration - holderDuration) <= 50)
			ret = chunkDuration;
		return ret;
	}
	
	/**
	 * Sums leaf durations recursively, so nested groups at any depth are counted, each leaf once.
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		int ret = 0;
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = (List<DvrPacketHolder>)(List)holder.getHolders();
			for(DvrPacketHolder h : holders)
			{
				ret += getHolderDuration(h);
			}
		}
		else
			ret += holder.getDuration(); 
		
		return ret;
	}
	
	@Override
	public void addToChunk(DvrPacketHolder packetHolder) 
	{		
		// Relies on startChunk having created the pending holders: the audio and video branches
		// dereference them without a null check.
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();
		long newTimecode = -1;
		
		if (packetHolder.getType() == 8)			
		{
			// Audio keeps the first codec info and codec it sees, unless setCodecInfoAudio
			// replaces the info later.
			if(this.pendingAudioPackets.getCodecInfo() == null)
				this.pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			if(this.pendingAudioPackets.getCodec() == -1)
				this.pendingAudioPackets.setCodec(packetHolder.getCodec());
			// The first non-zero timecode becomes the track's start; packets with a timecode of 0
			// never set it.
			if(this.pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				this.pendingAudioPackets.setPacketTimecode(timecode);
			if(this.pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{
				this.pendingAudioPackets.setPacketTimecode90(timecode90);
				
				// Realign the millisecond timecode to the 90kHz timecode when they drift apart slightly
				long diff = Math.abs((timecode*90) - timecode90);
				// For example, a millisecond timecode of 1000 with timecode90 of 90200 differs by
				// 200 ticks. That rounds to 1002, which is within 3 ms, so both holders move to
				// 1002. With timecode90 at 99000, the result would be 1100, too far off, so
				// nothing changes.
				if(diff > 90)
				{
					newTimecode = Math.round(timecode90 / 90.0);
					diff = Math.abs(timecode - newTimecode);
					if(diff <= 3)
					{
						this.pendingAudioPackets.setPacketTimecode(newTimecode);
						packetHolder.setPacketTimecode(newTimecode);
					}
					else
						newTimecode = -1;
				}
			}
			
			appendHolders(packetHolder, this.pendingAudioPackets);
			
			// Set again after the append, so the chunk holder ends up with the realigned start
			// whatever the append does.
			if(newTimecode != -1)
				this.pendingAudioPackets.setPacketTimecode(newTimecode);
		}
		else if (packetHolder.getType() == 9)
		{
			if(this.pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				this.pendingVideoPackets.setPacketTimecode(timecode);
			if(this.pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				this.pendingVideoPackets.setPacketTimecode90(timecode90);

			// Codec config packets are not stored in the chunk. They overwrite the video codec
			// info and set the codec only if it is still unset.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				this.pendingVideoPackets.setCodecInfo(codecInfo);
				if(this.pendingVideoPackets.getCodec() == -1)
					this.pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
				appendHolders(packetHolder, this.pendingVideoPackets);
		}
		else if (packetHolder.getType() == 18)
		{
			// A data packet is kept only when its timecode is at or after the start of the audio
			// or the video holder. For example, data at 4990 with an audio start of 5000 and no
			// video start is dropped.
			boolean addPacket = false;
			
			if(this.pendingAudioPackets != null && this.pendingAudioPackets.getPacketTimecode() >= 0 && timecode >= this.pendingAudioPackets.getPacketTimecode())
				addPacket = true;
			
			if(this.pendingVideoPackets != null && this.pendingVideoPackets.getPacketTimecode() >= 0 && timecode >= this.pendingVideoPackets.getPacketTimecode())
				addPacket = true;
			
			if(addPacket)
			{
				if(this.pendingDataPackets.getPacketTimecode() == -1 && timecode != 0)
					this.pendingDataPackets.setPacketTimecode(timecode);
				if(this.pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
					this.pendingDataPackets.setPacketTimecode90(timecode90);
				
				appendHolders(packetHolder, this.pendingDataPackets);
			}
		}
	}
	
	/**
	 * Flattens one level: a group's child holders are added individually, and a group with a null
	 * list adds nothing.
	 */
	private final void appendHolders(DvrPacketHolder packetHolder, DvrPacketHolder chunkHolder)
	{
		if(packetHolder.isGroup())
		{
			List holders = packetHolder.getHolders();
			if(holders != null)
			{
				for(DvrPacketHolder ph : (List<DvrPacketHolder>)holders)
				{
					chunkHolder.addHolder(ph);
				}
			}
		}
		else
			chunkHolder.addHolder(packetHolder);
	}
	
	/**
	 * Keeps the most recent audio codec info on the current chunk. Between chunks, when no holder
	 * exists, the info is not stored.
	 */
	@Override
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) 
	{
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);
		
		// Store latest codec info object
		if (this.pendingAudioPackets != null)
			this.pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	@Override
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) 
	{
		long utcTimecode = System.currentTimeMillis();
		touch(utcTimecode);

		// Store latest codec info object
		if (this.pendingVideoPackets != null)
			this.pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	/**
	 * The result is built only from the holder's start and duration; the expected-end argument
	 * does not affect it.
	 */
	private final long getHolderEndTimecode(long tcExpected, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder() 
	{
		return this.licenseHolder;
	}
}
