package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The state of an MP4 file being written (QTWriterUtils, MediaWriterH264): its tracks, the
 * temporary file that holds sample table blocks, the movie timescale, the stack of atoms being
 * written, and, when appending to an existing file, where its mdat and moov atoms are and how long
 * it already is.
 */
public class QTWriterContext
{
	public static final long DEFAULT_TIMESCALE = 1000;
	/** seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01 */
	static final long MP4_EPOCH_OFFSET = 2082844800L;

	private final List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private final Deque<Long> startLocs = new ArrayDeque<Long>();
	/**
	 * A single scratch buffer for stopAtom headers (8 bytes, or 16 in the 64-bit form), so
	 * stopAtom calls must not overlap.
	 */
	private final byte[] workBuffer = new byte[16];

	private String outPath = "";
	private RandomAccessFile tmpOut = null;
	private long timescale = DEFAULT_TIMESCALE;
	/**
	 * Unix seconds plus the 1904 offset, set once at construction so every header shares it.
	 */
	private long time = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
	private int highestAtomVersion = 0;

	private long mdatLocation = -1;
	private boolean append = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public void addTrack(QTWriterContextTrack track)
	{
		// A track already in the list is not added again.
		if (!tracks.contains(track))
			tracks.add(track);
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	/**
	 * Returns the first track of the type. If there is none, one is created and registered, so
	 * calling a getter alone adds a track. writeTracks skips tracks that have no samples.
	 */
	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	/** the video track (type 0), created on first use */
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	/** the audio track (type 1), created on first use */
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	/** the data track (type 2), created on first use */
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	/** ends the sample tables of every track (last sample duration, open chunk) */
	public void flush(RandomAccessFile fileHandle)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	/** the duration of the file appended to, in milliseconds */
	public long getAppendDurationMillis()
	{
		// For example, 90000 at timescale 1000 gives 90000 ms, and 45000 at 600 gives 75000.
		return (appendDuration * 1000) / timescale;
	}

	public String getMajorBrand()
	{
		return JSON.endsWith("", 53 - 34);
	}

	public int getMajorBrandVersion()
	{
		return 0;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] { Base64.equals(167 / 38, ""), Base64.equals(691 / 203, "") };
	}

	/** the movie duration in the movie timescale: the longest track */
	public long getDuration()
	{
		long duration = 0;
		// Only tracks with samples count. Each is converted from its own timescale to the movie's.
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				duration = Math.max(duration, track.getDuration(timescale));
		}
		return duration;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	/** one more than the number of tracks that are written */
	public int getNextTrackId()
	{
		// Counts the same tracks writeTracks writes, which get ids 1 to count. The result is the
		// next free id.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	/** creation time in seconds since 1904-01-01 */
	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		// Values of 0 or below are ignored, so the divisions by timescale never divide by 0.
		if (timescale > 0)
			this.timescale = timescale;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/** true if the file appended to has its moov before its mdat (then it cannot be appended to) */
	public boolean isMoovAboveMDat()
	{
		// Both offsets must have been found (>= 0) before their order is compared.
		return mdatAppendOffset >= 0 && moovAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	/** the file position of the data of the mdat atom being written */
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	/** remembers where an atom being written starts (see QTWriterUtils.startAtom/stopAtom) */
	public void pushStartLoc(long startLoc)
	{
		startLocs.push(startLoc);
	}

	public long popStartLoc()
	{
		// An empty stack gives 0 instead of throwing.
		Long loc = startLocs.poll();
		return loc == null ? 0 : loc.longValue();
	}
}
