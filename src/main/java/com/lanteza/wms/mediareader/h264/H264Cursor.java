/*
 * No current track is stored: each call that needs the current packet runs getCurrentType again,
 * which scans the three cursors. moveNextSample and movePrevSample step only the cursor chosen
 * there, and flag its track as ended once that cursor turns invalid. The state shared by all
 * methods is the three cursors, the three ended flags and the reverse flag. A position can be
 * saved as an H264CursorPosition and restored later. The remaining methods pass counts, key frame
 * lookups and time conversions to the cursor of one track, with fixed fallback values when that
 * track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Interleaves the video, audio and data tracks of an MP4 file into one sequence of packets.
 * Each track has a QTMediaCursor on its next sample; the current packet is the one of the
 * track whose sample comes first: by decode time (cursor type 2, the default) or by file
 * location (cursor type 1). Packet types are 9 (video), 8 (audio) and 18 (data), 0 at the end.
 */
public class H264Cursor
{
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	public static final int TYPE_NONE = 0;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	protected QTMediaCursor vCursor = null;
	protected QTMediaCursor aCursor = null;
	public QTMediaCursor dCursor = null;

	/**
	 * Every track starts as ended; the constructor clears the flag only for a track that is given
	 * and whose new cursor is valid.
	 */
	protected boolean videoAtEnd = true;
	protected boolean audioAtEnd = true;
	protected boolean dataAtEnd = true;
	/**
	 * Set by the last step taken. After movePrevSample, getCurrentType picks the latest packet
	 * instead of the earliest.
	 */
	protected boolean reverse = false;
	protected int cursorType = CURSORTYPE_TIMEORDER;

	public H264Cursor(QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom, QTAtomtrak dataTrakAtom)
	{
		this(videoTrakAtom, audioTrakAtom, dataTrakAtom, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrakAtom, QTAtomtrak audioTrakAtom, QTAtomtrak dataTrakAtom, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrakAtom;
		this.audioTrackAtom = audioTrakAtom;
		this.dataTrackAtom = dataTrakAtom;

		if (videoTrakAtom != null)
		{
			vCursor = new QTMediaCursor(videoTrakAtom);
			videoAtEnd = !vCursor.isValid();
		}
		if (audioTrakAtom != null)
		{
			aCursor = new QTMediaCursor(audioTrakAtom);
			audioAtEnd = !aCursor.isValid();
		}
		if (dataTrakAtom != null)
		{
			dCursor = new QTMediaCursor(dataTrakAtom);
			dataAtEnd = !dCursor.isValid();
		}
	}

	// --- the current packet

	private boolean isPlaying(QTMediaCursor cursor, boolean atEnd)
	{
		// Both the flag and the cursor's validity are checked, because the setters and reset
		// methods can change one without the other.
		return cursor != null && !atEnd && cursor.isValid();
	}

	private QTMediaCursor cursorOf(int type)
	{
		switch (type)
		{
			case TYPE_VIDEO:
				return vCursor;
			case TYPE_AUDIO:
				return aCursor;
			case TYPE_DATA:
				return dCursor;
			default:
				return null;
		}
	}

	/** the packet type of the track whose sample comes next: 9, 8, 18, or 0 at the end */
	public int getCurrentType()
	{
		int type = TYPE_NONE;
		// best is only compared once type is set, so its starting 0 never decides the choice.
		long best = 0;
		// order of the tracks when they tie: data, video, audio
		int[] types = { TYPE_DATA, TYPE_VIDEO, TYPE_AUDIO };
		for (int t : types)
		{
			QTMediaCursor cursor = cursorOf(t);
			boolean atEnd = t == TYPE_DATA ? dataAtEnd : (t == TYPE_VIDEO ? videoAtEnd : audioAtEnd);
			if (!isPlaying(cursor, atEnd))
				continue;
			// The key is the file location in file order and the decode time otherwise. For
			// example, with cursor type 1, video at location 500 and audio at 300, audio comes
			// first going forward.
			long key = cursorType == CURSORTYPE_FILEORDER ? cursor.getFileLoc() : cursor.getTimeMillis();
			// The comparison is strict, so on a tie the track scanned first keeps its place.
			// Example with times data 40, video 40, audio 20: going forward audio wins (20<40); in
			// reverse data wins, since 40>40 and 20>40 both fail.
			if (type == TYPE_NONE || (reverse ? key > best : key < best))
			{
				type = t;
				best = key;
			}
		}
		return type;
	}

	private QTMediaCursor current()
	{
		return cursorOf(getCurrentType());
	}

	public boolean isAtEnd()
	{
		return getCurrentType() == TYPE_NONE;
	}

	public boolean isAtDataEnd()
	{
		return !isPlaying(dCursor, dataAtEnd);
	}

	public long getSample()
	{
		QTMediaCursor cursor = current();
		// -1 when every track has ended; the getters below fall back to 0 instead.
		return cursor == null ? -1 : cursor.getSample();
	}

	public long getSampleDesc()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getSampleDesc();
	}

	public long getFileLoc()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getSize();
	}

	/** decode time of the current packet in milliseconds */
	public long getTimeMillis()
	{
		QTMediaCursor cursor = current();
		return cursor == null ? 0 : cursor.getTimeMillis();
	}

	/** composition time offset in milliseconds of the current packet if it is video, else 0 */
	public int getCTTSMillis()
	{
		if (getCurrentType() != TYPE_VIDEO)
			return 0;
		return vCursor.getCTTSMillis();
	}

	/** a video packet that is a sync sample; audio and data packets always are */
	public boolean isKeyFrame()
	{
		QTMediaCursor cursor = current();
		// Also true when no packet is left.
		return cursor == null || cursor.isKeyFrame();
	}

	public void moveNextSample()
	{
		// reverse is cleared before the scan, so a forward step after backward steps starts from
		// the earliest packet, not the latest.
		reverse = false;
		int type = getCurrentType();
		QTMediaCursor cursor = cursorOf(type);
		if (cursor == null)
			return;
		cursor.moveNextSample();
		// Once the cursor runs off its track, the track is flagged, and later scans skip it.
		if (!cursor.isValid())
			setAtEnd(type, true);
	}

	/** plays backwards: steps back the track of the current (latest) packet */
	public void movePrevSample()
	{
		// reverse is set before the scan, so the track stepped back is the one holding the latest
		// packet.
		reverse = true;
		int type = getCurrentType();
		QTMediaCursor cursor = cursorOf(type);
		if (cursor == null)
			return;
		cursor.movePrevSample();
		if (!cursor.isValid())
			setAtEnd(type, true);
	}

	private void setAtEnd(int type, boolean atEnd)
	{
		switch (type)
		{
			case TYPE_VIDEO:
				videoAtEnd = atEnd;
				break;
			case TYPE_AUDIO:
				audioAtEnd = atEnd;
				break;
			case TYPE_DATA:
				dataAtEnd = atEnd;
				break;
			default:
				break;
		}
	}

	// --- positions

	public H264CursorPosition getCurrentPosition()
	{
		// An ended or invalid track is stored as its sample count, and a missing track as -1.
		return new H264CursorPosition(trackSample(vCursor, videoAtEnd), trackSample(aCursor, audioAtEnd), trackSample(dCursor, dataAtEnd), videoAtEnd, audioAtEnd, dataAtEnd, reverse);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		reverse = position.reverse;
		// A track stays ended if the snapshot says so or its sample can't be reached. For example,
		// the sample count that trackSample stores for an ended track fails the range check in
		// positionTrack, so restoring it keeps the track ended.
		videoAtEnd = position.videoAtEnd || !positionTrack(vCursor, position.videoSample);
		audioAtEnd = position.audioAtEnd || !positionTrack(aCursor, position.audioSample);
		dataAtEnd = position.dataAtEnd || !positionTrack(dCursor, position.dataSample);
	}

	private static long trackSample(QTMediaCursor cursor, boolean atEnd)
	{
		if (cursor == null)
			return -1;
		if (atEnd || !cursor.isValid())
			return cursor.getSampleCount();
		return cursor.getSample();
	}

	/** moves the track to sample; false if there is no such sample */
	private static boolean positionTrack(QTMediaCursor cursor, long sample)
	{
		// This range check turns away -1 and sample counts before the cursor is touched.
		if (cursor == null || sample < 0 || sample >= cursor.getSampleCount())
			return false;
		// moveToSample is skipped when the cursor already sits on that sample.
		if (cursor.isValid() && cursor.getSample() == sample)
			return true;
		return cursor.moveToSample((int)sample);
	}

	public long getVideoSample()
	{
		return trackSample(vCursor, videoAtEnd);
	}

	public long getAudioSample()
	{
		return trackSample(aCursor, audioAtEnd);
	}

	public long getDataSample()
	{
		return trackSample(dCursor, dataAtEnd);
	}

	public void setVideoSample(long videoSample)
	{
		// If the move succeeds, the track's ended flag is cleared, so seeking can bring an ended
		// track back.
		videoAtEnd = !positionTrack(vCursor, videoSample);
	}

	public void setAudioSample(long audioSample)
	{
		audioAtEnd = !positionTrack(aCursor, audioSample);
	}

	public void setDataSample(long dataSample)
	{
		dataAtEnd = !positionTrack(dCursor, dataSample);
	}

	/**
	 * Only the flag changes; the data cursor stays where it is, so resetDataAtEnd can resume it.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
	}

	public void resetVideoAtEnd()
	{
		// The flag is worked out again from the cursor alone, which undoes any earlier ended flag
		// while the cursor is still valid.
		videoAtEnd = !(vCursor != null && vCursor.isValid());
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = !(aCursor != null && aCursor.isValid());
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = !(dCursor != null && dCursor.isValid());
	}

	public void close()
	{
		// After close every track counts as absent: the getters return their fallbacks and isAtEnd
		// is true.
		vCursor = null;
		aCursor = null;
		dCursor = null;
		videoTrackAtom = null;
		audioTrackAtom = null;
		dataTrackAtom = null;
		videoAtEnd = true;
		audioAtEnd = true;
		dataAtEnd = true;
	}

	// --- tracks

	public boolean containsVideo()
	{
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	private static boolean sampleValid(QTMediaCursor cursor, long sample)
	{
		return cursor != null && sample >= 0 && sample < cursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return sampleValid(aCursor, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return sampleValid(dCursor, sample);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	/** video track {total size, largest size of windowSize consecutive samples} */
	public long[] getTotalTrackSizeAndPeakSize(int windowSize)
	{
		// null, not an array, when there is no video track.
		if (vCursor == null)
			return null;
		return vCursor.getTotalTrackSizeAndPeakSize(windowSize);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	/** the video sample of the i-th key frame, -1 if there is none */
	public long getVideoKeyFrameSample(int i)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(i);
	}

	/** the key frame for videoSample: 1 at or before, 2 at or after, 3 nearest */
	public long videoFindKeySample(long videoSample, int mode)
	{
		// A negative sample gives -1 without asking the cursor.
		if (vCursor == null || videoSample < 0)
			return -1;
		return vCursor.findKeySample(videoSample, mode);
	}

	// --- time conversions (timecodes are in the track timescale; samples -1 when no track)

	private static long millisToTimecode(QTMediaCursor cursor, long millis)
	{
		return cursor == null ? 0 : cursor.millisToTimecode(millis);
	}

	private static long timecodeToMillis(QTMediaCursor cursor, long timecode)
	{
		return cursor == null ? 0 : cursor.timecodeToMillis(timecode);
	}

	private static long timecodeToSample(QTMediaCursor cursor, long timecode)
	{
		// -1 for a missing or empty track, so callers can tell it apart from sample 0.
		if (cursor == null || cursor.getSampleCount() <= 0)
			return -1;
		return cursor.timecodeToSample(timecode);
	}

	private static long sampleToTimecode(QTMediaCursor cursor, long sample)
	{
		// A negative sample, such as the -1 above, maps to timecode 0.
		if (cursor == null || sample < 0)
			return 0;
		return cursor.sampleToTimecode(sample);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return millisToTimecode(vCursor, millis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToMillis(vCursor, timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(vCursor, timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(vCursor, sample);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return millisToTimecode(aCursor, millis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToMillis(aCursor, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(aCursor, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(aCursor, sample);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return millisToTimecode(dCursor, millis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToMillis(dCursor, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(dCursor, timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(dCursor, sample);
	}
}
