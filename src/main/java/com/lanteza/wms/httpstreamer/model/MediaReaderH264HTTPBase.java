/*
 * Extends the MP4 reader for HTTP streaming. open also finds the NAL length size of the video
 * samples, and the extract methods copy sample-table details into codec info objects. fillChunk
 * moves the shared cursor to a chunk's first video sample or start time, walks samples in file
 * order, and collects packets with 90kHz timecodes. The cursor and chunkHeaderValues are shared
 * state, so open and fillChunk both work under lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * The MP4 reader the HTTP streamers (HLS, DASH, HDS) index and cut files with: fillChunk reads the packets of one
 * chunk (its video samples and the audio of the same span) straight from the file's sample tables.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> logClass = MediaReaderH264HTTPBase.class;

	/**
	 * The default of 4 holds until open reads the real size from the avcC record.
	 */
	protected int nalUnitLen = 4;
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 64 * 1024;
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	public MediaReaderH264HTTPBase()
	{
		super();
	}

	@Override
	public void open(String basePath, String requestedName)
	{
		super.open(basePath, requestedName);
		synchronized (lock)
		{
			// Runs after super.open, so the container, cursor and codec fields it reads are
			// already set; it uses the same lock that fillChunk takes.
			nalUnitLen = findNalUnitLen();
		}
	}

	/**
	 * The size of the NAL unit length fields of the video samples: lengthSizeMinusOne + 1 from the H.264 avcC
	 * record of the first sample description, 4 when there is none.
	 */
	protected int findNalUnitLen()
	{
		try
		{
			// A reader that is not opened, a file without video, or a video codec other than 7
			// falls back to 4.
			if (container == null || cursor == null || !cursor.containsVideo() || videoCodec != 7)
				return 4;
			byte[] avcC = getVideoCodecConfig(0);
			// Byte 0 must be 1 (configuration version), and the low two bits of byte 4 hold
			// lengthSizeMinusOne, so 0xFF gives 4 and 0xFC gives 1.
			if (avcC != null && avcC.length > 4 && avcC[0] == 1)
				return (avcC[4] & 0x03) + 1;
		}
		catch (Exception e)
		{
			// A failure while reading the config is logged, and the default of 4 is returned.
			WMSLoggerFactory.getLogger(logClass).warn("MediaReaderH264HTTPBase.findNalUnitLen: " + e.toString());
		}
		return 4;
	}

	public void extractCodecInfoAudio(QTAtomtrak audioTrak, MediaCodecInfoAudio codecInfoAudio)
	{
		// A null codec info is ignored; otherwise only the fields the sample table provides are
		// overwritten.
		if (codecInfoAudio == null)
			return;
		codecInfoAudio.setCodecId(audioCodec);
		QTAtomstbl stbl = getStbl(audioTrak);
		if (stbl != null)
		{
			codecInfoAudio.setAudioSampleFrequency(stbl.getSampleRate());
			codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
			// The object type is set only when the table reports one, so an earlier value stays
			// otherwise.
			if (stbl.getAacAOT() > 0)
				codecInfoAudio.setAudioObjectType(stbl.getAacAOT());
		}
	}

	public void extractCodecInfoVideo(QTAtomtrak videoTrak, MediaCodecInfoVideo codecInfoVideo)
	{
		if (codecInfoVideo == null)
			return;
		codecInfoVideo.setCodecId(videoCodec);
		QTAtomstbl stbl = getStbl(videoTrak);
		if (stbl != null)
		{
			codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
			codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
			// Display sizes are copied only when positive, keeping any earlier values.
			if (stbl.getDisplayWidth() > 0)
				codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
			if (stbl.getDisplayHeight() > 0)
				codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
		}
	}

	private QTAtomstbl getStbl(QTAtomtrak trak)
	{
		// A null-safe walk from trak through mdia and minf to stbl. Any missing level gives null,
		// and the extract methods then skip all table fields.
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return null;
		return trak.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	/**
	 * Reads the packets of one chunk: the video samples sampleVideoStart..sampleVideoStop (or, without video,
	 * the span timecodeStart + timecodeDuration) and the audio and data packets of the same span, in file order.
	 */
	public void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		// The chunk is reset first, so an early return or an exception leaves it unsuccessful with
		// an empty list.
		chunk.successful = false;
		chunk.packets = new ArrayList<MediaReaderH264Packet>();
		// The cursor is moved and read throughout, so the whole read runs under the reader's lock.
		synchronized (lock)
		{
			try
			{
				if (cursor == null)
					return;
				// Scratch header array reused across calls; slots 0, 2 and 3 are set for each
				// packet.
				if (chunkHeaderValues == null)
					chunkHeaderValues = new int[8];

				// Without video in the file, or without a start sample, the chunk is read by time
				// span instead.
				boolean hasVideo = cursor.containsVideo() && chunk.sampleVideoStart >= 0;
				long startMillis = chunk.timecodeStart;
				long endMillis = chunk.timecodeStart + chunk.timecodeDuration;
				long videoStop = chunk.sampleVideoStop;
				boolean toFileEnd = false;
				// With 40 ms samples, start 25 and stop 49 give startMillis 1000 and endMillis
				// 2000 (the time of sample 50). A stop at the last sample with no requested
				// duration reads to the end of the file. A stop before the start, or a last-sample
				// stop with a duration, keeps the requested span end.
				if (hasVideo)
				{
					startMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(chunk.sampleVideoStart));
					if (videoStop >= chunk.sampleVideoStart && videoStop + 1 < cursor.getVideoSampleCount())
						endMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoStop + 1));
					else if (videoStop >= chunk.sampleVideoStart && chunk.timecodeDuration <= 0)
					{
						toFileEnd = true;
						endMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoStop));
					}
					cursor.setVideoSample(chunk.sampleVideoStart);
				}
				// Audio and data start at the sample covering startMillis, clamped to 0. Anything
				// before startMillis that this returns is dropped later by the start check.
				if (cursor.containsAudio())
					cursor.setAudioSample(Math.max(0, cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMillis))));
				if (cursor.containsData())
					cursor.setDataSample(Math.max(0, cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startMillis))));

				List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
				long firstTimecode = -1;
				long lastTimecode = -1;
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long sample = cursor.getSample();
					long timeMillis = cursor.getTimeMillis();

					// In sample mode a video sample ends the chunk by index past videoStop. Every
					// other sample ends it by time, unless reading to the end of the file.
					boolean pastEnd = (type == 9 && hasVideo && videoStop >= 0) ? sample > videoStop : (!toFileEnd && timeMillis >= endMillis);
					if (pastEnd)
					{
						// A video sample past the stop, or any sample in time mode, ends the
						// chunk. In sample mode, audio or data past the end are only skipped,
						// because video still inside the chunk may follow them in file order.
						if (type == 9 || !hasVideo)
							break;
						cursor.moveNextSample();
						continue;
					}

					boolean include = (type == 9 && chunk.includeVideo) || (type == 8 && chunk.includeAudio) || (type == 18 && chunk.includeData);
					// Only video samples carry a key flag; audio and data always count as key, and
					// keyFrameOnly drops non-key video only.
					boolean isKey = (type == 9) ? cursor.isKeyFrame() : true;
					if (include && type == 9 && chunk.keyFrameOnly && !isKey)
						include = false;
					// Samples before startMillis, such as audio from the sample covering the
					// start, are left out.
					if (include && timeMillis >= startMillis)
					{
						// Header slots are 0 for the packet type, 2 for the time in ms and 3 for
						// the sample's first byte; getFramePacket reads the sample using them.
						chunkHeaderValues[0] = type;
						chunkHeaderValues[2] = (int)timeMillis;
						chunkHeaderValues[3] = getFirstByte(cursor);
						AMFPacket packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
							packet.setAbsTimecode(timeMillis);
							int codec = (type == 9) ? videoCodec : (type == 8 ? audioCodec : 0);
							// The 90kHz timecode is the time in ms times 90, so 1000 ms gives
							// 90000.
							packets.add(new MediaReaderH264Packet(packet, timeMillis * 90, type, codec, isKey));
							if (firstTimecode < 0)
								firstTimecode = timeMillis;
							lastTimecode = timeMillis;
						}
					}
					cursor.moveNextSample();
				}

				// Captions are added before the list is stored in the chunk.
				insertCaptions(packets, chunk);

				chunk.packets = packets;
				// Timing is rewritten only when a packet was read. The duration runs to the later
				// of endMillis and the last packet: in file-end mode, start 1000, end 2000 and a
				// last audio packet at 2050 give 1050.
				if (firstTimecode >= 0)
				{
					chunk.timecodeStart = startMillis;
					chunk.timecodeDuration = Math.max(endMillis, lastTimecode) - startMillis;
				}
				// A chunk with no packets counts as failed.
				chunk.successful = !packets.isEmpty();
			}
			catch (Exception e)
			{
				// The error is logged with the reader's context, and successful stays false.
				WMSLoggerFactory.getLogger(logClass).error("MediaReaderH264HTTPBase.fillChunk: " + getContextStr(), e);
			}
		}
	}

	/**
	 * Hook for the protocol readers to add caption packets to a chunk's packets.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> chunkPackets, MediaReaderH264Chunk chunk)
	{
	}
}
