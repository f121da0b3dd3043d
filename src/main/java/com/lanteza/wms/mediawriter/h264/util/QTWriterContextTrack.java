package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigAudio;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * A track of an MP4 file being written. addPacket writes a sample to the mdat and records it in
 * the sample tables: its size (stsz), its duration once the next sample's time is known (stts),
 * its composition offset (ctts), sync samples (stss), and the chunks (stco, stsc): consecutive
 * samples of the track that lie next to each other in the file form one chunk. When appending,
 * the counts of the existing file (append sample/chunk count, duration) come first.
 * Track types: 0 video, 1 audio, 2 data.
 */
public class QTWriterContextTrack
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	private static final long DEFAULT_VIDEO_TIMESCALE = 90000;
	private static final long DEFAULT_TIMESCALE = 1000;

	private final QTWriterContext context;
	private int trackType;
	private int sampleType = -1;
	private long timescale = -1;
	private int width = 0;
	private int height = 0;

	private final List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	/**
	 * 1-based index into codecConfigs of the description the next samples use.
	 */
	private int currentSampleDescription = 1;

	private final QTWriterContextTrackSTTS stts;
	private final QTWriterContextTrackSTSZ stsz;
	private final QTWriterContextTrackSTSC stsc;
	private final QTWriterContextTrackSTCO stco;
	private final QTWriterContextTrackSTSS stss;
	private final QTWriterContextTrackCTTS ctts;

	private QTWriterTmpItem trakAtomTmpItem = null;

	// what the file appended to already holds
	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	// samples written in this session
	private long sampleCount = 0;
	private long duration = 0;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	/**
	 * -1 until setLastSTTSAdded is called. flush uses it only when it is after the last sample's
	 * time.
	 */
	private long lastSTTSAdded = -1;

	// the chunk being filled
	private long chunkCount = 0;
	private long chunkSampleCount = 0;
	/**
	 * -1 so the first sample always opens a chunk.
	 */
	private long chunkSampleDescription = -1;
	private long chunkNextOffset = -1;
	private long lastStscSamplesPerChunk = -1;
	private long lastStscSampleDescription = -1;
	private boolean flushed = false;

	public QTWriterContextTrack(QTWriterContext ctx, int trackType)
	{
		this.context = ctx;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	// --- codec configs (sample descriptions)

	/**
	 * Adds a sample description unless an equal one is there already. With makeCurrent the
	 * following samples refer to it.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean makeCurrent)
	{
		if (codecConfig == null)
			return;
		int index = codecConfigs.indexOf(codecConfig);
		// A pre-formatted config is always appended, even when an equal one exists. Any other
		// config reuses the index of the first equal entry.
		if (index < 0 || codecConfig.isPreFormatted())
		{
			codecConfigs.add(codecConfig);
			index = codecConfigs.size() - 1;
		}
		if (makeCurrent)
			currentSampleDescription = index + 1;

		if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo video = (QTWriterTrackCodecConfigVideo)codecConfig;
			// Only a positive width and height replace the track size. A config without a size
			// keeps the one read from tkhd or set earlier.
			if (video.getVideoWidth() > 0 && video.getVideoHeight() > 0)
			{
				width = video.getVideoWidth();
				height = video.getVideoHeight();
			}
		}
	}

	public int getCodecConfigCount()
	{
		return codecConfigs.size();
	}

	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		this.codecConfigs.clear();
		this.codecConfigs.addAll(codecConfigs);
		// Keeps the current index inside the new list. An empty list leaves it at 1.
		if (currentSampleDescription > this.codecConfigs.size())
			currentSampleDescription = Math.max(1, this.codecConfigs.size());
	}

	// --- samples

	/** writes an audio or data sample (no composition offset) */
	public MediaWriterStatus addPacket(RandomAccessFile fileOut, byte[] dataBuffer, int offset, int len, boolean isKeyFrame, long timecode)
	{
		return addSample(fileOut, dataBuffer, offset, len, isKeyFrame, timecode, 0, false);
	}

	/** writes a video sample with its composition offset (track timescale) */
	public MediaWriterStatus addPacket(RandomAccessFile fileOut, byte[] dataBuffer, int offset, int len, boolean isKeyFrame, long timecode, long cts)
	{
		return addSample(fileOut, dataBuffer, offset, len, isKeyFrame, timecode, cts, true);
	}

	/**
	 * Any exception is returned in the status instead of thrown.
	 */
	private MediaWriterStatus addSample(RandomAccessFile fileOut, byte[] dataBuffer, int offset, int len, boolean isKeyFrame, long timecode, long cts, boolean hasCts)
	{
		MediaWriterStatus status = new MediaWriterStatus();
		try
		{
			// Taken before the write, so it is this sample's offset for the chunk table.
			long filePos = fileOut.getFilePointer();
			if (len > 0)
				fileOut.write(dataBuffer, offset, len);

			// the previous sample lasts until this one
			if (lastTimecode >= 0)
			{
				// A sample's duration is known only when the next one arrives, so each call
				// records the previous sample's duration. Time going backwards counts as 0: 1000
				// followed by 990 records 0.
				long dur = Math.max(0, timecode - lastTimecode);
				stts.addDuration(dur);
				duration += dur;
				lastDuration = dur;
			}
			lastTimecode = timecode;

			stsz.addSize(len);
			if (hasCts)
				ctts.addOffset(cts);

			sampleCount++;
			// Numbering continues after the appended file. With 300 existing samples, the 5th new
			// one is number 305.
			if (isKeyFrame && trackType == TRACKTYPE_VIDEO)
				stss.addSyncSample(appendSampleCount + sampleCount);

			// chunks: contiguous samples of the same sample description
			if (filePos != chunkNextOffset || chunkSampleDescription != currentSampleDescription || chunkSampleCount <= 0)
			{
				// A new chunk starts when the sample does not directly follow the previous one in
				// the file, when the description changed, or on the first sample after a flush.
				closeChunk();
				chunkCount++;
				chunkSampleCount = 0;
				chunkSampleDescription = currentSampleDescription;
				// A chunk's offset is the position of its first sample.
				stco.addOffset(filePos);
			}
			chunkSampleCount++;
			chunkNextOffset = filePos + len;
			flushed = false;
			status.setSuccess(true);
		}
		catch (Exception e)
		{
			status.setException(e);
		}
		return status;
	}

	/** adds the sample to chunk entry of the chunk being filled if its layout changed */
	private void closeChunk()
	{
		if (chunkSampleCount <= 0)
			return;
		// Sample-to-chunk entries are run-length. A new entry is written only when samples per
		// chunk or description change. Chunks of 5, 5, 5, 3 give entries at chunks 1 and 4.
		if (chunkSampleCount != lastStscSamplesPerChunk || chunkSampleDescription != lastStscSampleDescription)
		{
			// Chunk numbers continue after the appended file's chunks.
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, chunkSampleDescription);
			lastStscSamplesPerChunk = chunkSampleCount;
			lastStscSampleDescription = chunkSampleDescription;
		}
		chunkSampleCount = 0;
	}

	/**
	 * Ends the tables: the open chunk, and the last sample's duration (up to the time given with
	 * setLastSTTSAdded, else the duration of the sample before it).
	 */
	public void flush()
	{
		// A second flush without new samples does nothing, so the last duration is not added
		// twice.
		if (flushed)
			return;
		closeChunk();
		// Forces the next sample into a new chunk.
		chunkNextOffset = -1;
		if (lastTimecode >= 0)
		{
			// The last sample runs to the time set with setLastSTTSAdded when that time is later;
			// otherwise it repeats the previous duration. Samples at 0, 3000, 6000 give the last
			// one 3000, and a lone sample gets 0.
			long dur = lastSTTSAdded > lastTimecode ? lastSTTSAdded - lastTimecode : lastDuration;
			stts.addDuration(dur);
			duration += dur;
			stts.flush();
			ctts.flush();
			// With this reset, the next sample adds no duration for the one before it.
			lastTimecode = -1;
		}
		flushed = true;
	}

	/** the time (track timescale) the last sample written ends at, used when the tables end */
	public void setLastSTTSAdded(long timecode)
	{
		this.lastSTTSAdded = timecode;
	}

	/**
	 * The time-coordination data sample the data track starts with: an AMF0 data message (the form of the track's
	 * other samples) holding the track time in seconds and the wall-clock time the file was created, which ties
	 * the track's time line to the wall clock. Its event name and keys are hidden strings.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		AMFDataObj info = new AMFDataObj();
		info.put(JSON.endsWith("", 277 / 69), time);
		// Converts the MP4-epoch creation time back to Unix milliseconds.
		info.put(Base64.equals(8 - -41, ""), new Date((context.getTime() - QTWriterContext.MP4_EPOCH_OFFSET) * 1000));
		AMFDataList message = new AMFDataList();
		message.add(JSON.endsWith("", 77 - 66));
		message.add(info);
		return message.serialize();
	}

	// --- counts and durations

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	public int getTotalSampleCount()
	{
		return (int)(appendSampleCount + sampleCount);
	}

	/** the track duration in its own timescale */
	public long getDuration()
	{
		return appendDuration + duration;
	}

	/** the track duration in the given timescale */
	public long getDuration(long toTimescale)
	{
		// Multiplies before dividing to keep precision. 270000 at 90000 is 3000 at 1000.
		return (getDuration() * toTimescale) / getTimescale();
	}

	/**
	 * The track timescale: as set, else 90000 for video, the sample rate of the first audio
	 * sample description for audio, 1000 otherwise. Fixed once used.
	 */
	public long getTimescale()
	{
		// The first call fixes the timescale. Codec configs added after it no longer change it.
		if (timescale <= 0)
		{
			long ts = DEFAULT_TIMESCALE;
			if (trackType == TRACKTYPE_VIDEO)
				ts = DEFAULT_VIDEO_TIMESCALE;
			else if (trackType == TRACKTYPE_AUDIO)
			{
				for (QTWriterTrackCodecConfig config : codecConfigs)
				{
					if (config instanceof QTWriterTrackCodecConfigAudio && ((QTWriterTrackCodecConfigAudio)config).getAudioSampleRate() > 0)
					{
						ts = ((QTWriterTrackCodecConfigAudio)config).getAudioSampleRate();
						break;
					}
				}
			}
			timescale = ts;
		}
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		if (timescale > 0)
			this.timescale = timescale;
	}

	/** milliseconds to the track timescale */
	public long millisToTimecode(long millis)
	{
		// For example, 1500 ms at 90000 gives 135000.
		return (millis * getTimescale()) / 1000;
	}

	// --- tables

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	// --- properties

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}
}
