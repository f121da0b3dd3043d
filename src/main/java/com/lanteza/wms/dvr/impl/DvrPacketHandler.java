/*
 * Cuts a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks and
 * hands them to an IDvrPacketWriter. handlePacket can reorder packets through a time-window
 * sorter, then handlePacketSorted does the per-packet work: it filters packets by the record
 * flags, reads codec settings from config packets and frame headers, drops out-of-order packets,
 * and derives sample-accurate AAC and MP3 timestamps. It wraps packets in DvrPacketHolder objects
 * and groups audio holders before passing them on. handleHolder and handleHolderInternal then
 * decide, holder by holder, whether to write it into the open chunk or park it in pendingHolders.
 * When a chunk boundary is reached, the parked holders are replayed into the next chunk. The
 * writer from setChunkWriter is called without a null check, so it must be set before packets
 * arrive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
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
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> ownerClass = DvrPacketHandler.class;

	/**
	 * Result of one handleHolderInternal call. addToPending parks the holder in pendingHolders
	 * instead of writing it now. flushPending asks handleHolder to replay every parked holder.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;

		@Override
		public String toString()
		{
			// Debug text made of both flags, each after a label string.
			return Base64.equals(216 / 42, "") + addToPending + Base64.equals(43 * 41, "") + flushPending;
		}
	}

	private static boolean debug = false;
	/**
	 * Set by resetStream. The next video key frame, or in audio-only mode the next holder,
	 * consumes it and forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets before the first key frame are not recorded. It starts true only
	 * when video recording is enabled.
	 */
	private boolean awaitingVideoKey = true;
	/**
	 * Last accepted timecodes per packet type, used to drop packets that go backwards. A value of
	 * -1 means nothing has been accepted yet.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioMediaTimecode = -1;
	private long lastVideoMediaTimecode = -1;
	/**
	 * Most recent decoded AAC config. Its sample rate and samples-per-frame drive the AAC
	 * timestamp smoothing.
	 */
	private AACFrame aacConfigFrame = null;
	/**
	 * AAC sample clock: the rate it counts in and the running sample position of the last frame. A
	 * value of -1 means it is not yet synced.
	 */
	private int audioSampleRate = -1;
	private long audioSamplePosition = -1;
	/**
	 * MP3 sample clock, kept the same way as the AAC one but from each frame's own header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	/**
	 * Audio group being filled. It is forwarded as one holder once it holds audioGroupCount
	 * packets.
	 */
	private DvrPacketHolder audioGroup = null;
	/**
	 * Codec ids read from the publishing stream before chunking starts. A value of -1 means not
	 * known yet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Codec ids taken from the first packet header of each type. startChunk uses them when the
	 * publish codec id is still -1.
	 */
	private int fallbackVideoCodec = -1;
	private int fallbackAudioCodec = -1;
	/**
	 * Becomes true once enough is known to begin chunking. resetState does not clear it.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first non-data holder, the base for the waitForCodecTime limit.
	 */
	private long firstHolderTimecode = -1;
	/**
	 * Mode passed to the writer on each startChunk. It stays 1 unless an audio-only case selects 2
	 * (MP3), 3 (AAC) or 4 (codec 1).
	 */
	private int chunkMode = 1;
	/**
	 * Holders waiting for the next chunk, or for chunking to begin.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tunables. Durations are in the same milliseconds as the packet timecodes.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config audio or video packets whose own getTimecode() exceeds this are dropped.
	 */
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	private int maxChunkAudioCount = 1000;
	/**
	 * When true, a video holder's composition offset is added to its timecode before chunk-length
	 * checks.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3Header = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoInfoSent = false;

	/**
	 * Per-chunk state, all cleared when the next holder after a boundary is handled.
	 */
	private long lastAudioPacketTimecode = -1;
	private long audioEndTimecode = -1;
	private long chunkKeyTimecode = -1;
	private boolean chunkKeyStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkStartUtcTimecode = -1;
	private long videoKeyCount = 0;
	private long audioPacketCount = 0;
	private long audioDuration = 0;
	private long chunkAudioCount = 0;

	/**
	 * chunkPending: a chunk has been started on the writer. chunkEndPending: that chunk must be
	 * ended before the next holder. chunkReady: a boundary was reached.
	 */
	private boolean chunkPending = false;
	private boolean chunkEndPending = false;
	private boolean chunkReady = false;
	private IDvrPacketWriter chunkWriter = null;

	private String contextString = "";
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean audioOrderWarnPending = true;
	private boolean videoOrderWarnPending = true;
	private MediaCodecInfoAudio streamAudioInfo = null;
	private MediaCodecInfoVideo streamVideoInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket = null;

	private boolean recordAudio = true;
	private boolean recordVideo = true;
	private boolean recordData = true;
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;

	/**
	 * A value of 0 or less disables reordering, and packets go straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{

	}

	/**
	 * Also resets awaitingVideoKey so that, with video off, audio is not held back waiting for a
	 * key frame.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
		this.recordAudio = recordAudio;
		this.recordVideo = recordVideo;
		this.recordData = recordData;
		this.awaitingVideoKey = canRecordVideo();
	}

	/**
	 * Refreshes the log context and clears per-stream ordering state. Chunk state and known codecs
	 * are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		resetState();

		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.equals(19 * 17, "") + getContextString() + "");
	}

	/**
	 * Same as startStream, but also sets resetPending so the next key frame (or audio holder)
	 * closes the current chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			contextString = buildStreamName(stream);

		resetState();

		resetPending = true;
		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.equals(26 + 72, "") + getContextString() + "");
	}

	/**
	 * Parked holders and any packets still inside the sorter are discarded, because both are
	 * replaced. metadataSent is cleared so metadata is sent again before the next holder.
	 */
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioOrderWarnPending = true;
		videoOrderWarnPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioMediaTimecode = -1;
		lastVideoMediaTimecode = -1;
		awaitingVideoKey = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Writes one debug line per packet, with type-specific fields: key and config flags plus codec
	 * for video, config flag plus codec for audio.
	 */
	private final void logPacket(DvrAMFPacket packet)
	{
		String streamName = String.format(Base64.equals(3 * 9, ""), getContextString());
		int pktType = packet.getType();

		if (pktType == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownerClass).info(
					String.format(JSON.endsWith("", 61 * 53), streamName, packet.getAbsTimecode(), isKey ? JSON.endsWith("", 43 * 49) : JSON.endsWith("", 55 * 3),
							isConfig ? JSON.endsWith("", 407 / 128) : Base64.equals(103 - 2, "efghi"), videoCodec, packet));
		}
		else if (pktType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownerClass)
					.info(String.format(JSON.endsWith("", 968 / 189), streamName, packet.getAbsTimecode(), isConfig ? JSON.endsWith("", 86 + 67) : JSON.endsWith("%&'()", 1173 / 201), audioCodec,
							packet));
		}
		else if (pktType == 18)
		{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.equals(49 * 23, ""), streamName, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.equals(9 * 9, ""), packet.getAbsTimecode(), streamName, packet.getAbsTimecode(), packet));
		}
	}

	/**
	 * A debugRawPacketLimit of 0 means every packet is logged.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(packet);
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter records the arrival time and returns whichever packets it releases for
			// the packetSortTime window, and these are processed in the order returned.
			long nowTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowTime);
			List sortedPackets = packetSorter.getPackets(nowTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (DvrAMFPacket pkt : (List<DvrAMFPacket>) sortedPackets)
				{
					handlePacketSorted(stream, pkt);
				}
			}
		}
	}

	/**
	 * Classifies one packet, updates codec and timing state, builds at most one holder and passes
	 * it to handleHolder. Any exception is logged and the drop-count check still runs afterwards.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{

		try
		{
			int type = packet.getType();

			if (!shouldIgnorePacket(packet, type))
			{
				long timecode = packet.getAbsTimecode();
				// Converts milliseconds to a 90 kHz clock: 1000 ms gives 90000. AAC and MP3
				// packets may later replace this with a sample-derived value.
				long pts = timecode * 90L;
				int size = packet.getSize();
				// Zero-size packets are skipped entirely, including ordering checks.
				if (size > 0)
				{

					boolean isConfig = false;
					boolean isKey = false;
					boolean isMedia = false;
					if (type == 18)
					{
						// get the metadata packet
						try
						{
							byte buf[] = packet.getData();
							if (buf != null && buf.length > 0)
							{
								int start = 0;
								// A leading zero byte is skipped before AMF decoding.
								if (buf[0] == 0)
									start++;
								AMFDataList dataList = new AMFDataList(buf, start, buf.length - start);
								// If the first AMF value is a string matching one name, it is
								// removed. If the next string then matches the other name, this
								// packet is kept as the metadata to send.
								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									String methodName = dataList.getString(0);
									if (methodName.equals(JSON.endsWith("", 517 / 102)))
										dataList.remove(0);
									if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.equals(804 / 126, "")))
									{
										metaDataPacket = packet;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ownerClass).error(JSON.endsWith("", 36 + 51) + getContextString() + JSON.endsWith("", 48 - -60), e);
						}

						// Data packets go on to the ordering check and become holders like media.
						isMedia = true;
					}

					// until chunking starts, take the codecs from the published stream
					if (!chunkStarted)
					{
						if (videoCodecId == -1 && canRecordVideo())
						{
							int vCodecId = stream.getPublishVideoCodecId();
							if (vCodecId != -1)
							{
								videoCodecId = vCodecId;
								WMSLoggerFactory.getLogger(ownerClass).info(
										JSON.endsWith("", 549 / 129) + getContextString() + Base64.equals(-10 - 16, "") + FLVUtils.videoCodecToString(vCodecId) + Base64.equals(115 + 33, "") + isValidVideoCodec(vCodecId));
							}
						}

						if (audioCodecId == -1 && canRecordAudio())
						{
							int aCodecId = stream.getPublishAudioCodecId();
							if (aCodecId != -1)
							{
								audioCodecId = aCodecId;
								WMSLoggerFactory.getLogger(ownerClass).info(
										JSON.endsWith("", 1458 / 228) + getContextString() + Base64.equals(5 * 41, "") + FLVUtils.audioCodecToString(aCodecId) + JSON.endsWith("", 29 * 13) + isValidAudioCodec(aCodecId));
							}
						}
					}

					int videoCodec = -1;
					int audioCodec = -1;

					if (type == 9)
					{
						isMedia = true;
						isConfig = FLVUtils.isVideoCodecConfig(packet);
						isKey = FLVUtils.isVideoKeyFrame(packet);
						videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
						if (fallbackVideoCodec == -1 && videoCodec != -1)
							fallbackVideoCodec = videoCodec;

						// Decodes the AVCC record after the 5-byte FLV video tag header, and keeps
						// those bytes as the codec config. Later video holders carry this info,
						// and a change in it forces a chunk break on the next key frame.
						if (isConfig && videoCodec == 7)
						{
							H264CodecConfigInfo h264Info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (h264Info != null)
							{
								byte codecConfig[] = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

								streamVideoInfo = new MediaCodecInfoVideo();
								streamVideoInfo.setCodecId(7);
								streamVideoInfo.setVideoLevel(h264Info.levelIDC);
								streamVideoInfo.setVideoProfile(h264Info.profileIDC);
								streamVideoInfo.setVideoWidth(h264Info.width);
								streamVideoInfo.setVideoHeight(h264Info.height);
								streamVideoInfo.setDisplayWidth(h264Info.displayWidth);
								streamVideoInfo.setDisplayHeight(h264Info.displayHeight);
								streamVideoInfo.setFrameRate(h264Info.frameRate);
								streamVideoInfo.setCodecConfig(codecConfig);
							}
						}

						// Non-key video before the first key frame is not recorded. A config
						// packet seen in that time is remembered in videoConfigPacket.
						if (awaitingVideoKey)
						{
							if (isKey)
								awaitingVideoKey = false;
							else
							{
								isMedia = false;
								if (isConfig)
									videoConfigPacket = packet;
							}
						}
					}
					else if (type == 8)
					{
						isMedia = true;
						isConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
						if (fallbackAudioCodec == -1 && audioCodec != -1)
							fallbackAudioCodec = audioCodec;

						if (isConfig && audioCodec == 10)
						{
							// AAC config starts after the 2-byte audio tag header, so at least 2
							// config bytes (size 4 or more) are required. Each new config replaces
							// the stream audio info.
							aacConfigFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacConfigFrame != null)
							{
								byte codecConfig[] = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

								streamAudioInfo = new MediaCodecInfoAudio();
								streamAudioInfo.setCodecId(10);
								streamAudioInfo.setAudioObjectType(aacConfigFrame.getProfileObjectType());
								streamAudioInfo.setAudioSamplesPerFrame(aacConfigFrame.getSampleCount());
								streamAudioInfo.setAudioChannels(aacConfigFrame.getChannels());
								streamAudioInfo.setAudioSampleFrequency(aacConfigFrame.getSampleRate());
								streamAudioInfo.setCodecConfig(codecConfig);
							}
						}

						// For codec 1, the frame after the 1-byte audio header is decoded as AC3.
						// Unlike AAC, only the first successful decode sets the audio info.
						if (audioCodec == 1)
						{
							if (streamAudioInfo == null && packet.getSize() >= 9)
							{
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
								if (ac3Frame != null)
								{
									streamAudioInfo = new MediaCodecInfoAudio();
									streamAudioInfo.setCodecId(1);
									streamAudioInfo.setAudioObjectType(0);
									streamAudioInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									streamAudioInfo.setAudioChannels(ac3Frame.getChannels());
									streamAudioInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									streamAudioInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								}
							}
						}
						else if (audioCodec == 2)
						{
							if (streamAudioInfo == null && packet.getSize() >= 5)
							{
								int headerRawVal = 0;

								byte codecConfig[] = new byte[4];
								MP3HeaderData header = new MP3HeaderData();
								// Reads the 4 MP3 frame-header bytes after the flag byte. Only the
								// first decodable header sets the audio info.
								System.arraycopy(packet.getData(), 1, codecConfig, 0, 4);
								headerRawVal = MP3BufferedDecoder.syncHeader((byte) 0, codecConfig, header);
								if (headerRawVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerRawVal, 0, header);

									int channels = 2;
									// Header mode 3 (single channel) gives 1 channel. Every other
									// mode gives 2.
									switch (header.h_mode)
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

									streamAudioInfo = new MediaCodecInfoAudio();
									streamAudioInfo.setCodecId(2);
									streamAudioInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
									streamAudioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
									streamAudioInfo.setAudioChannels(channels);
									streamAudioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
									streamAudioInfo.setCodecConfig(codecConfig);
								}
							}
						}
					}
					else if (type != 18)
					{
						// Packet types other than audio, video and data are never recorded.
						isMedia = false;
					}

					if (isMedia)
					{
						if (type == 9)
						{
							// verify a valid video packet
							if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
							{
								if (videoOrderWarnPending)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(
											Base64.equals(91 + 81, "") + getContextString() + Base64.equals(33 - -19, "") + timecode + "" + lastVideoTimecode);
									videoOrderWarnPending = false;
								}
								videoDropCount++;
								isMedia = false;
							}
							else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(ownerClass).warn(Base64.equals(900 / 205, "") + getContextString() + Base64.equals(29 * 35, "") + packet);
								isMedia = false;
							}
							else
							{
								// Config packets advance the ordering timecode but not
								// lastVideoMediaTimecode. Any accepted packet clears the drop
								// count, so only consecutive backwards packets add up.
								lastVideoTimecode = timecode;
								if (!isConfig)
									lastVideoMediaTimecode = timecode;
								videoDropCount = 0;
							}
						}
						else if (type == 8)
						{
							// verify a valid audio packet
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								if (audioOrderWarnPending)
								{
									WMSLoggerFactory.getLogger(ownerClass).warn(
											JSON.endsWith("", 527 / 87) + getContextString() + Base64.equals(17 * 27, "") + timecode + Base64.equals(72 + 83, "") + lastAudioTimecode);
									audioOrderWarnPending = false;
								}
								audioDropCount++;
								isMedia = false;
							}
							else if (!isConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(ownerClass).warn(JSON.endsWith("", 17 * 5) + getContextString() + Base64.equals(-5 + 46, "") + packet);
								isMedia = false;
							}
							else
							{
								lastAudioTimecode = timecode;
								if (!isConfig)
									lastAudioMediaTimecode = timecode;
								audioDropCount = 0;
							}
						}
						else if (type == 18)
						{
							// verify a valid data packet
							if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
							{
								isMedia = false;
							}
							else
								lastDataTimecode = timecode;
						}
					}

					DvrPacketHolder holder = null;
					boolean validPacket = true;

					if (isMedia)
					{
						if (type == 9)
						{
							// Metadata goes to the writer once, before the first video, audio or
							// data holder after a reset.
							sendMetadataOnce(stream, timecode);

							// Video config packets never become holders. They only refresh
							// streamVideoInfo.
							if (validPacket && !isConfig)
							{
								holder = new DvrPacketHolder(packet, 9, videoCodec, isConfig, timecode, pts);
								holder.setUtcTimecode(packet.getUtcTime());
								holder.setKey(isKey);
								holder.setCodecInfo(streamVideoInfo);
							}
						}
						else if (type == 8)
						{
							if (audioCodec == 2 && size >= 5)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}

								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int headerRawVal = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (headerRawVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerRawVal, 0, mp3Header);

									// If the rate is unchanged and the next sample position lands
									// within 1 ms of the packet timecode, pts is taken from the
									// sample count. Otherwise the position resyncs to the
									// timecode. Example: 44100 Hz, 1152 samples, position 44100;
									// next is 45252, which is 1026 ms. A timecode of 1026 gives
									// pts 92351 rather than 92340.
									int samplesCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int mp3SampleRateNew = MP3BufferedDecoder.frequency(mp3Header);
									if (mp3SampleRate != -1 && mp3SampleRate == mp3SampleRateNew)
									{
										long mp3SamplePositionNext = mp3SamplePosition + samplesCount;
										long mp3TimecodeTmp = Math.round(mp3SamplePositionNext * 1000.0 / mp3SampleRate);
										int tsDiff = (int) Math.abs(mp3TimecodeTmp - timecode);

										if (debugMP3Timecodes)
											System.out.println(Base64.equals(51 * 53, "") + tsDiff + Base64.equals(-45 - 30, "") + mp3TimecodeTmp + "" + timecode + "" + mp3SampleRate);
										if (tsDiff <= 1)
										{
											pts = Math.round(mp3SamplePositionNext * 90000L / (double) mp3SampleRate);
											mp3SamplePosition = mp3SamplePositionNext;
										}
										else
										{
											mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.equals(1056 / 196, "") + mp3SamplePosition);
										}
									}
									else
									{
										// On the first MP3 frame or a rate change, the clock syncs
										// to the timecode and pts stays timecode×90.
										mp3SampleRate = mp3SampleRateNew;
										mp3SamplePosition = Math.round(timecode * mp3SampleRate / 1000.0);
									}
								}
							}
							else if (!isConfig && audioCodec == 10 && aacConfigFrame != null)
							{

								// Same smoothing using the AAC config's rate and samples per
								// frame. Example: 48000 Hz, 1024 samples, position 48000; next is
								// 49024, which is 1021 ms. A timecode of 1021 gives pts 91920.
								if (audioSampleRate != -1 && audioSampleRate == aacConfigFrame.getSampleRate())
								{
									long audioSamplePositionNext = audioSamplePosition + aacConfigFrame.getSampleCount();
									long aacTimecodeTmp = Math.round(audioSamplePositionNext * 1000.0 / audioSampleRate);
									int tsDiff = (int) Math.abs(aacTimecodeTmp - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.equals(81 - 74, "") + tsDiff + JSON.endsWith("", 56 + 48) + aacTimecodeTmp + "" + timecode + "" + audioSampleRate);
									if (tsDiff <= 1)
									{
										pts = Math.round(audioSamplePositionNext * 90000L / (double) audioSampleRate);
										audioSamplePosition = audioSamplePositionNext;
									}
									else
									{
										audioSamplePosition = Math.round(timecode * audioSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(JSON.endsWith("", 234 / 39) + audioSamplePosition);
									}
								}
								else
								{
									audioSampleRate = aacConfigFrame.getSampleRate();
									audioSamplePosition = Math.round(timecode * audioSampleRate / 1000.0);
								}

							}

							if (validPacket)
							{
								sendMetadataOnce(stream, timecode);

								// A group takes its timecode, pts, UTC time and codec info from
								// the packet that opens it. That packet may be a config packet,
								// which is itself not added.
								if (audioGroup == null)
								{
									audioGroup = new DvrPacketHolder(null, 8, audioCodec, false, timecode, pts);
									audioGroup.setCodecInfo(streamAudioInfo);
									audioGroup.setUtcTimecode(packet.getUtcTime());
								}

								holder = new DvrPacketHolder(packet, 8, audioCodec, isConfig, timecode, pts);
								holder.setCodecInfo(streamAudioInfo);
								holder.setUtcTimecode(packet.getUtcTime());

								// Audio config packets are never added to a group and never reach
								// handleHolder.
								if (!isConfig)
									audioGroup.addHolder(holder);

								holder = null;
								// With the default count of 3, the first two packets fill the
								// group and the third makes it the holder to forward. Between
								// those, no holder is sent.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									holder = audioGroup;
									audioGroup = null;
								}
							}

						}
						else if (type == 18)
						{
							if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
							{
								lastDataTimecode = timecode;
								sendMetadataOnce(stream, timecode);

								// isConfig is never set for data, so a holder is built whenever
								// the timecode check passes.
								if (validPacket && !isConfig)
								{
									holder = new DvrPacketHolder(packet, 18, -1, isConfig, timecode, pts);
									holder.setKey(isKey);
									holder.setUtcTimecode(packet.getUtcTime());
								}
							}
						}
					}

					if (holder != null)
					{
						handleHolder(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.endsWith("", 1647 / 243) + getContextString() + "", e);
		}

		// More than 10 consecutive backwards audio or video packets force a full resetStream,
		// which also clears the parked holders.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(ownerClass)
					.warn(Base64.equals(-6 - 8, "") + getContextString() + Base64.equals(64 + 54, "") + audioDropCount + "" + videoDropCount + JSON.endsWith("", 853 / 220));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Drops a type whose recording is disabled. Subclasses can override this to filter more.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;
		return false;
	}

	/**
	 * metadataSent is set even when no metadata is found, so the provider lookup runs at most once
	 * per reset. A packet captured from the stream takes priority.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long ts)
	{
		if (!metadataSent)
		{

			AMFPacket metaDataPacket = null;

			if (this.metaDataPacket != null)
			{
				metaDataPacket = this.metaDataPacket;
			}
			else
			{
				metaDataPacket = findMetadataPacket(stream, ts);
			}

			if (metaDataPacket != null)
				sendMetadataPacket(ts, metaDataPacket);

			metadataSent = true;
		}
	}

	/**
	 * Asks the stream's metadata provider to fill a list as it would at stream start, and uses the
	 * first packet, if any.
	 */
	private final AMFPacket findMetadataPacket(IMediaStream stream, long ts)
	{
		AMFPacket metaDataPacket = null;

		if (stream == null)
			return metaDataPacket;

		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> dataProviderPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(dataProviderPackets, ts);
			if (dataProviderPackets.size() > 0)
				metaDataPacket = dataProviderPackets.get(0);
		}

		return metaDataPacket;
	}

	/**
	 * Processes one holder, parking it if asked. On a flush, every parked holder, this one last,
	 * is replayed in order with a pending size of 0. Holders that ask to be parked again wait in
	 * nextRetryHolders. When a replayed holder causes another flush, the waiting ones go back to
	 * the front and are replayed into the new chunk. Whatever is still waiting at the end becomes
	 * the new pending list.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerResult = handleHolderInternal(holder, pendingHolders.size());

			if (handlerResult.addToPending)
				pendingHolders.add(holder);

			if (handlerResult.flushPending)
			{
				List<DvrPacketHolder> holders = new ArrayList<DvrPacketHolder>();
				holders.addAll(pendingHolders);
				pendingHolders.clear();

				List<DvrPacketHolder> nextRetryHolders = new ArrayList<DvrPacketHolder>();
				int retryCount = 0;
				// Caps repeated flushes at ten per holder replayed. Past that, a warning with the
				// chunk state is logged, the loop stops, and holders not yet replayed are
				// discarded.
				int maxRetryCount = holders.size() * 10;

				while (holders.size() > 0)
				{
					DvrPacketHolder nextHolder = holders.remove(0);

					handlerResult = handleHolderInternal(nextHolder, 0);

					if (handlerResult.addToPending)
						nextRetryHolders.add(nextHolder);

					if (handlerResult.flushPending)
					{
						holders.addAll(0, nextRetryHolders);
						nextRetryHolders.clear();

						if (holders.size() > 0)
						{
							retryCount++;
							if (retryCount > maxRetryCount)
							{
								nextRetryHolders.clear();
								WMSLoggerFactory.getLogger(ownerClass).warn(JSON.endsWith("", -103 + 104) + getContextString() + Base64.equals(508 / 121, ""));

								String dataStr = "" + Base64.equals(-64 - -46, "") + audioEndTimecode + JSON.endsWith("", 9 - 43) + chunkKeyTimecode + Base64.equals(1086 / 229, "") + chunkStartTimecode
										+ Base64.equals(40 - -19, "") + chunkStartPts + Base64.equals(590 / 101, "") + chunkKeyStarted;
								dataStr += JSON.endsWith("", 91 + 108) + audioCodecInfo + Base64.equals(1161 / 185, "") + audioInfoSent + Base64.equals(49 - 7, "") + videoCodecInfo
										+ Base64.equals(-36 - 23, "") + videoInfoSent;
								dataStr += Base64.equals(-27 - 51, "") + videoKeyCount + Base64.equals(27 - -44, "") + audioPacketCount + JSON.endsWith("", 45 * 37) + chunkAudioCount
										+ JSON.endsWith("", 29 * 3) + audioDuration;
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 11 * 43) + getContextString() + Base64.equals(25 * 39, "") + dataStr);

								if (debugTossedHolders)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
									logger.warn(JSON.endsWith("", 692 / 115) + getContextString() + Base64.equals(45 * 63, ""));
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", nextHolder);
									logger.warn(JSON.endsWith("", 89 - 35));
									for (DvrPacketHolder holder1 : pendingHolders)
									{
										DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holder1);
									}
								}

								break;
							}
						}
						else
							break;
					}
				}

				pendingHolders.addAll(nextRetryHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.equals(86 - 85, "") + getContextString() + "", e);
		}
	}

	/**
	 * Only video codec 7, which is H.264 here, is written into chunks.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		return videoCodec == 7;
	}

	/**
	 * Only audio codecs 10 (AAC) and 2 (MP3) are written. Codec 1 holders fail this check and are
	 * dropped once chunking has started.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		return audioCodec == 10 || audioCodec == 2;
	}

	/**
	 * Decides the fate of one holder. It returns without either flag when the holder is dropped,
	 * sets addToPending to keep the holder for the next chunk, and sets flushPending when parked
	 * holders should be replayed. A holder that is neither dropped nor parked is written into the
	 * open chunk, and that chunk is started first if needed.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHoldersSize)
	{
		HandlerHolderResult handlerResult = new HandlerHolderResult();

		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		// chunkTimecode is the timecode used for chunk-length decisions. With chunkBreakOnPTS, it
		// includes the video composition offset.
		long chunkTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codec = holder.getCodec();

		long videoTimecodeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			chunkTimecode += videoTimecodeOffset;

		long endTimecode = timecode + holder.getDuration();

		// Before chunking starts, every holder is parked. Chunking begins once the publish codec
		// is known for each enabled track, or once more than maxSaveHolderSize holders are parked,
		// or once waitForCodecTime has passed since the first holder. Data holders never trigger
		// the start.
		if (!chunkStarted)
		{
			boolean startChunks = false;
			if (type == 18)
			{
				handlerResult.addToPending = true;
				startChunks = true;
			}
			else
			{
				if (firstHolderTimecode == -1)
					firstHolderTimecode = timecode;

				if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
				{
					handlerResult.addToPending = true;
					handlerResult.flushPending = true;
					chunkStarted = true;
					startChunks = true;
				}
				else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
				{
					handlerResult.addToPending = true;
					handlerResult.flushPending = true;
					chunkStarted = true;
					startChunks = true;
				}
				else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
				{
					handlerResult.addToPending = true;
					handlerResult.flushPending = true;
					chunkStarted = true;
					startChunks = true;
				}
				else if (pendingHoldersSize > maxSaveHolderSize || (timecode - firstHolderTimecode > waitForCodecTime))
				{
					handlerResult.addToPending = true;
					handlerResult.flushPending = true;
					chunkStarted = true;
					startChunks = true;
				}
				else
				{
					handlerResult.addToPending = true;
					startChunks = true;
				}
			}

			// When chunking has just begun, the chunk mode is chosen from the audio codec, but
			// only if there is no video codec or the writer refuses video. The method then
			// returns, so flushPending replays everything parked, including this holder.
			if (startChunks)
			{
				if (chunkStarted)
				{
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 3;
					}
					else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
					{
						chunkMode = 4;
					}
				}

				return handlerResult;
			}
		}

		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return handlerResult;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return handlerResult;
			// Video holders are dropped in chunk mode 2.
			if (chunkMode == 2)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.equals(34 - 14, ""), JSON.endsWith("", 98 - 86), getContextString()));
				return handlerResult;
			}
		}

		// The first holder after a boundary ends the previous chunk, passing audioEndTimecode as
		// the second argument. It then clears all per-chunk state, so this holder starts fresh
		// counts.
		if (chunkEndPending || chunkReady)
		{
			if (debug)
				WMSLoggerFactory.getLogger(ownerClass)
						.info(String.format(JSON.endsWith("", 339 / 50), Base64.equals(-26 - -35, ""), getContextString(), timecode, lastAudioPacketTimecode));

			if (chunkEndPending)
				endChunk(timecode, audioEndTimecode);

			lastAudioPacketTimecode = -1;
			audioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkStartUtcTimecode = -1;
			chunkKeyStarted = false;
			audioCodecInfo = null;
			audioInfoSent = false;
			videoCodecInfo = null;
			videoInfoSent = false;
			videoKeyCount = 0;
			audioPacketCount = 0;
			chunkAudioCount = 0;
			audioDuration = 0;

			chunkReady = false;
			chunkEndPending = false;
		}

		// start chunking from the beginning
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = chunkTimecode;
		}

		if (chunkStartUtcTimecode == -1)
		{
			chunkStartUtcTimecode = utcTimecode;
		}

		boolean startNextChunk = false;

		// Audio+video mode: the break is placed on a video key frame, and the audio up to that
		// key's timecode is kept in the current chunk.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean beginNextChunkNow = false;

			if (type == 9)
			{
				chunkAudioCount = 0;
				// After the breaking key is found, every later video holder is parked for the next
				// chunk. A further key frame forces the boundary at once.
				if (chunkKeyStarted)
				{
					// had a video key frame, waiting for audio
					handlerResult.addToPending = true;
					beginNextChunkNow = holder.isKey();
				}
				else
				{
					// waiting for video key frame
					if (holder.isKey())
					{
						boolean videoCodecInfoChanged = false;
						MediaCodecInfoVideo tmpVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (tmpVideoCodecInfo != null)
						{
							if (videoCodecInfo != null && !videoCodecInfo.equals(tmpVideoCodecInfo))
								videoCodecInfoChanged = true;
							if (videoCodecInfo == null)
								videoCodecInfo = tmpVideoCodecInfo;
						}

						if (resetPending)
						{
							videoCodecInfoChanged = true;
							resetPending = false;
						}

						videoKeyCount++;
						// The first key frame of a chunk never breaks it. A later key breaks when
						// the codec info changed, a reset is pending, more than maxChunkKeyCount
						// keys were seen, time went backwards, or more than chunkDurationMinimum
						// has passed. Example: start 0, minimum 1500: a key at 1600 breaks, and a
						// key at 1400 stays in the chunk.
						if (videoKeyCount > 1 && (videoCodecInfoChanged || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || chunkTimecode - chunkStartTimecode > chunkDurationMinimum))
						{
							// start chunking on the first video key frame if the duration is reached
							chunkKeyTimecode = timecode;
							chunkKeyStarted = true;

							handlerResult.addToPending = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				// waiting for next audio packet after video key frame
				chunkAudioCount++;

				// Adds the gap from the previous audio end to this holder's end. Example: previous
				// end 1000, timecode 1010, duration 64 gives end 1074 and adds 74. A negative gap
				// adds 47 instead.
				long audioDur = 0;
				if (audioEndTimecode >= 0)
					audioDur = endTimecode - audioEndTimecode;
				if (audioDur < 0)
					audioDur = 47; // arbitrary duration to use if audio out of sync

				audioDuration += audioDur;

				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				audioEndTimecode = endTimecode;
				lastAudioPacketTimecode = timecode;
				audioPacketCount++;
			}

			// start the next chunk after the target duration is met
			if ((chunkAudioCount >= 100 && audioDuration >= chunkTargetDuration)
					|| (chunkKeyStarted && (audioEndTimecode > chunkKeyTimecode || pendingHoldersSize > maxSaveHolderSize || beginNextChunkNow)))
			{
				startNextChunk = true;
				// keep the audio holder in the saved holder queue
				if (type == 8)
					handlerResult.addToPending = true;
			}

		}
		else if (isValidVideoCodec(videoCodecId)) // video-only
		{
			// Video-only mode: every qualifying key frame is parked and opens the next chunk. Here
			// a key also breaks when too many holders are parked, and the duration check compares
			// against chunkStartTimecode.
			if (holder.isKey())
			{
				boolean videoCodecInfoChanged = false;
				MediaCodecInfoVideo tmpVideoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (tmpVideoCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(tmpVideoCodecInfo))
						videoCodecInfoChanged = true;
					if (videoCodecInfo == null)
						videoCodecInfo = tmpVideoCodecInfo;
				}

				if (resetPending)
				{
					videoCodecInfoChanged = true;
					resetPending = false;
				}

				videoKeyCount++;

				// start chunking on the first video key frame if the duration is reached
				if (videoCodecInfoChanged || pendingHoldersSize > maxSaveHolderSize || videoKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode
						|| isChunkDurationReached(chunkTimecode))
				{
					chunkKeyTimecode = timecode;
					chunkKeyStarted = true;

					startNextChunk = true;
					handlerResult.addToPending = true;
				}
			}
		}
		else // audio-only
		{
			// Audio-only mode: each holder is checked, and the one that crosses the reset,
			// pending, count, backwards-time or target-duration condition is parked to open the
			// next chunk.
			boolean audioCodeInfoChanged = false;
			if (resetPending)
			{
				audioCodeInfoChanged = true;
				resetPending = false;
			}

			audioPacketCount++;
			if (audioCodeInfoChanged || pendingHoldersSize > maxSaveHolderSize || audioPacketCount > maxChunkAudioCount || endTimecode < chunkStartTimecode
					|| isChunkTargetReached(timecode))
			{
				startNextChunk = true;
				handlerResult.addToPending = true;
			}
		}

		if (!handlerResult.addToPending)
		{
			// The chunk is opened on the writer only when the first holder is actually written,
			// using the start fixed when the chunk began.
			if (!chunkPending)
			{
				if (debug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ownerClass);
					logger.info(Base64.equals(654 / 175, "") + getContextString() + Base64.equals(25 * 7, "") + chunkStartTimecode + Base64.equals(48 - 52, "") + chunkStartUtcTimecode);
				}
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkPending = true;
			}

			// add audio code info to chunk when available
			if (holder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Codec info is sent to the writer at most once per chunk, before the first holder
			// that follows it.
			if (audioCodecInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioInfoSent = true;
			}

			if (videoCodecInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoInfoSent = true;
			}

			// The writer's own capability flags can still refuse a holder. A refused holder is
			// neither written nor parked.
			boolean sendHolder = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
					{
						sendHolder = false;
					}
					break;
				case 9:
					if (!chunkWriter.canRecordVideo())
					{
						sendHolder = false;
					}
					break;
				case 18:
					if (!chunkWriter.canRecordData())
					{
						sendHolder = false;
					}
					break;
				default:
			}

			if (sendHolder)
				addHolderToChunk(holder);
		}

		// Marks the boundary only. endChunk and the state reset happen when the next holder is
		// handled, normally the first parked holder replayed by the flush.
		if (startNextChunk)
		{
			if (chunkPending)
			{
				chunkEndPending = true;
				chunkPending = false;
			}
			chunkReady = true;

			// determine the beginning of the next chunk
			handlerResult.flushPending = true;
		}

		return handlerResult;
	}

	/**
	 * Video-only break test: more than chunkDurationMinimum past the chunk start.
	 */
	private final boolean isChunkDurationReached(long timecode)
	{
		return timecode - chunkStartTimecode > chunkDurationMinimum;
	}

	/**
	 * Audio-only break test: more than chunkTargetDuration past the chunk start.
	 */
	private final boolean isChunkTargetReached(long timecode)
	{
		return timecode - chunkStartTimecode > chunkTargetDuration;
	}

	private final void sendMetadataPacket(long timecode, AMFPacket metaDataPacket)
	{
		if (metaDataPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, metaDataPacket);
		}
	}

	/**
	 * Falls back to the codec seen in the first packet header when the publish codec id is still
	 * -1.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		int audioCodec = audioCodecId;
		if (audioCodec == -1)
			audioCodec = fallbackAudioCodec;

		int videoCodec = videoCodecId;
		if (videoCodec == -1)
			videoCodec = fallbackVideoCodec;

		chunkWriter.startChunk(chunkMode, videoCodec, audioCodec, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Audio packets per forwarded group. A value of 1 makes each non-config audio packet its own
	 * holder.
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
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every raw packet while debugging is enabled.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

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

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return recordAudio;
	}

	public boolean canRecordVideo()
	{
		return recordVideo;
	}

	public boolean canRecordData()
	{
		return recordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of 0 or less processes packets immediately. A larger value routes them through the
	 * reordering sorter in handlePacket.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public int getMaxChunkAudioCount()
	{
		return maxChunkAudioCount;
	}

	public void setMaxChunkAudioCount(int maxChunkAudioCount)
	{
		this.maxChunkAudioCount = maxChunkAudioCount;
	}

	/**
	 * Joins the application, app-instance and stream names with empty separators. Any exception
	 * from the lookup chain leaves the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String contextString = "";
		try
		{
			contextString = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		}
		catch (Exception e)
		{

		}
		return contextString;
	}

	public void setContextString(String streamName)
	{
		this.contextString = streamName;
	}

	/**
	 * Never returns null, so log strings can concatenate it directly.
	 */
	private final String getContextString()
	{
		if (contextString != null)
			return contextString;
		return "";
	}
}
