/*
 * Produces one VOD segment per fillChunk call by driving a CupertinoPacketizerLive, which init()
 * builds from this object's PIDs and flags, either up front or lazily on the first fillChunk.
 * fillChunk decides which tracks go in and the stream mode, then writes the segment header. It
 * then walks the packets in order: video config packets feed the packetizer's codec config, video
 * frames are packetized one at a time, and audio frames are gathered into groups first. Optional
 * ID3 footer data and whole-segment encryption come last. fillChunk is synchronized, so calls on
 * one instance run one at a time over its single packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one HLS VOD segment from the media packets a file reader read for an index item: an MPEG-TS
 * segment (PAT/PMT, video PES per frame, audio PES per group of frames, ID3 metadata PES) or a packed
 * audio segment (ID3 timestamp tag plus ADTS/MP3/AC-3 frames), then applies whole-segment encryption.
 */
public class CupertinoPacketizerVOD
{
	/** 10 seconds at 90kHz, added to all timestamps when the TS offset is on */
	public static final long TS_OFFSET_90 = 900000L;

	/**
	 * Number of audio holders handed together to one packetizing call in TS mode; fillChunk treats
	 * values below 1 as 1.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = false;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
	private boolean addTSOffset = false;
	private boolean alwaysSendZeroPacketLen = false;
	/**
	 * The PIDs are copied into the packetizer only by init(); unlike the flag setters, their
	 * setters never reach a packetizer that already exists.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	private CupertinoPacketizerLive packetizer = null;

	public void init()
	{
		packetizer = new CupertinoPacketizerLive();
		packetizer.setVideoPID(videoPID);
		packetizer.setAudioPID(audioPID);
		packetizer.setDataPID(dataPID);
		packetizer.setECMPID(ecmPID);
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		packetizer.setEnableDataEvents(enableDataEvents);
		packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
		packetizer.setTimecodeOffset90(addTSOffset ? TS_OFFSET_90 : 0);
	}

	private static boolean isVideoPacket(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		return packet != null && (holder.getType() == 9 || packet.getType() == 9);
	}

	private static boolean isAudioPacket(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		return packet != null && (holder.getType() == 8 || packet.getType() == 8);
	}

	/**
	 * In an FLV-style video payload, a second byte of 0 marks a codec configuration (sequence
	 * header) packet rather than a frame.
	 */
	private static boolean isVideoConfig(AMFPacket packet)
	{
		return packet.getSize() >= 2 && packet.getData()[1] == 0;
	}

	/**
	 * The upper four bits of the first byte are the frame type, and 1 means key frame: 0x17 gives
	 * 1 (key), 0x27 gives 2 (not key).
	 */
	private static boolean isVideoKey(AMFPacket packet)
	{
		return packet.getSize() >= 1 && ((packet.getData()[0] >> 4) & 0x0F) == 1;
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes)
	{
		if (bytes != null && bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
	}

	/**
	 * Fills chunk with the segment built from packetHolders (timecodes in 90kHz). videoCodec/audioCodec
	 * are -1 for a track the rendition leaves out. segmentFrames is the ID3 header of the segment,
	 * nextSegmentFrames its ID3 footer.
	 */
	public synchronized void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, CupertinoStreamingRendition rendition, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders, int videoCodec, int audioCodec, ID3Frames segmentFrames, ID3Frames nextSegmentFrames, ICupertinoEncryptor encryptor, boolean useTemporaryFileName)
	{
		if (packetizer == null)
			init();
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		// Only a sample encryptor goes to the packetizer, and passing null otherwise clears one
		// left from an earlier call; whole-chunk encryptors are applied at the end instead.
		boolean sampleEncrypt = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncrypt ? encryptor : null);

		// A track goes in only when its codec is not -1 and the rendition keeps it; a
		// key-frame-only rendition keeps video and drops audio, and a null rendition keeps both.
		boolean includeVideo = videoCodec >= 0 && (rendition == null || !rendition.isAudioOnly());
		boolean includeAudio = audioCodec >= 0 && (rendition == null || (!rendition.isVideoOnly() && !rendition.isKeyFrameOnly()));
		boolean keyFrameOnly = rendition != null && rendition.isKeyFrameOnly();

		int streamMode = chunk.getStreamMode();
		// TS (mode 1) is used whenever the chunk has no mode yet, the TS flag is set, or video is
		// in the segment, so a packed-audio mode (2 MP3, 3 AAC, 4 AC-3) survives only for audio
		// without video. Example: a chunk with mode 3 stays 3 when includeVideo is false and
		// becomes 1 when it is true.
		if (streamMode <= 0 || packetizeAllStreamsAsTS || includeVideo)
			streamMode = 1;
		chunk.setStreamMode(streamMode);

		MediaCodecInfoVideo codecInfoVideo = index == null ? null : index.getCodecInfoVideo();
		MediaCodecInfoAudio codecInfoAudio = index == null ? null : index.getCodecInfoAudio();
		chunk.setCodecInfoVideo(codecInfoVideo);
		chunk.setCodecInfoAudio(codecInfoAudio);

		long offset90 = addTSOffset ? TS_OFFSET_90 : 0;
		long firstTimecode90 = -1;
		for (CupertinoPacketHolder holder : packetHolders)
		{
			if (holder.getPacket() != null && !(isVideoPacket(holder) && isVideoConfig(holder.getPacket())))
			{
				firstTimecode90 = holder.getTimecode90();
				break;
			}
		}
		// With no usable packet, or a negative first timecode, the start falls back to the index
		// item's start in ms times 90: 10000 ms gives 900000.
		if (firstTimecode90 < 0)
			firstTimecode90 = (indexItem == null ? 0 : indexItem.getStartTimecode()) * 90L;

		if (streamMode == 1)
		{
			addBlock(chunk, packetizer.getTSHeader(includeVideo ? videoCodec : -1, codecInfoVideo, includeAudio ? audioCodec : -1, codecInfoAudio, sampleEncrypt ? encryptor : null));
			if (enableDataEvents && segmentFrames != null && segmentFrames.getSize() > 0)
				addBlock(chunk, packetizer.dataPacketsToTS(segmentFrames, firstTimecode90));
		}
		else
		{
			// getAudioID3TagHeader is static and cannot see the packetizer's timecode offset, so
			// offset90 is added here; it gets the encryptor whether or not it is a sample
			// encryptor.
			addBlock(chunk, CupertinoPacketizerLive.getAudioID3TagHeader(firstTimecode90 + offset90, audioCodec, codecInfoAudio, encryptor));
			if (enableDataEvents && segmentFrames != null && segmentFrames.getSize() > 0)
				addBlock(chunk, packetizer.dataPacketsToAAC(segmentFrames));
		}

		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int groupSize = Math.max(1, audioGroupCount);
		for (CupertinoPacketHolder holder : packetHolders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			if (isVideoPacket(holder))
			{
				// Config packets are ingested even when video is excluded, because this check
				// comes before the inclusion check, and they are never written as frames.
				if (isVideoConfig(packet))
				{
					packetizer.videoCodecConfigIngest(packet);
					continue;
				}
				if (!includeVideo)
					continue;
				boolean key = isVideoKey(packet);
				if (keyFrameOnly && !key)
					continue;
				holder.setKey(key);
				byte[] ts = packetizer.videoPacketToTS(holder);
				if (ts != null)
				{
					addBlock(chunk, ts);
					chunk.incVideoCount();
					if (key)
						chunk.incVideoKeyCount();
					chunk.newVideoTimecode(holder.getTimecode90() / 90);
				}
			}
			else if (isAudioPacket(holder))
			{
				if (!includeAudio)
					continue;
				audioGroup.add(holder);
				// An AAC config packet (sound format 10, second byte 0) joins the group but is
				// neither counted nor a flush trigger, so it goes out with the following frames;
				// it still counts toward the group size. Example with a group size of 3: config,
				// frame, frame is flushed as one group of three holders.
				if (packet.getSize() >= 2 && ((packet.getData()[0] >> 4) & 0x0F) == 10 && packet.getData()[1] == 0)
					continue;
				chunk.incAudioCount();
				chunk.newAudioTimecode(holder.getTimecode90() / 90);
				// TS mode flushes every groupSize holders; packed-audio modes flush after each
				// counted frame.
				if (audioGroup.size() >= groupSize || streamMode != 1)
				{
					flushAudio(chunk, audioGroup, streamMode);
					audioGroup.clear();
				}
			}
		}
		if (!audioGroup.isEmpty())
			flushAudio(chunk, audioGroup, streamMode);

		if (enableDataEvents && nextSegmentFrames != null && nextSegmentFrames.getSize() > 0)
		{
			if (streamMode == 1)
				addBlock(chunk, packetizer.dataPacketsToTS(nextSegmentFrames, firstTimecode90 + (indexItem == null ? 0 : (indexItem.getStopTimecode() - indexItem.getStartTimecode()) * 90L)));
			else
				addBlock(chunk, packetizer.dataPacketsToAAC(nextSegmentFrames));
		}

		// Whole-chunk encryption runs last so it covers every block, footer included.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
	}

	private void flushAudio(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> group, int streamMode)
	{
		byte[] bytes;
		switch (streamMode)
		{
			case 2:
				bytes = packetizer.audioPacketsToMP3(group);
				break;
			case 3:
				bytes = packetizer.audioPacketsToAAC(group);
				break;
			case 4:
				bytes = packetizer.audioPacketsToAC3(group);
				break;
			default:
				bytes = packetizer.audioPacketsToTS(group);
				break;
		}
		addBlock(chunk, bytes);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
		if (packetizer != null)
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		if (packetizer != null)
			packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void setAddTSOffset(boolean addTSOffset)
	{
		this.addTSOffset = addTSOffset;
		if (packetizer != null)
			packetizer.setTimecodeOffset90(addTSOffset ? TS_OFFSET_90 : 0);
	}

	public void setAlwaysSendZeroPacketLen(boolean alwaysSendZeroPacketLen)
	{
		this.alwaysSendZeroPacketLen = alwaysSendZeroPacketLen;
		if (packetizer != null)
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
	}

	public void setVideoPID(int videoPID)
	{
		this.videoPID = videoPID;
	}

	public void setAudioPID(int audioPID)
	{
		this.audioPID = audioPID;
	}

	public void setDataPID(int dataPID)
	{
		this.dataPID = dataPID;
	}

	public void setECMPID(int ecmPID)
	{
		this.ecmPID = ecmPID;
	}
}
