package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: the current sample of each track, which tracks are at their end
 * and the direction of play. A read-ahead cursor starts where the playing cursor is.
 */
public class H264CursorPosition
{
	final long videoSample;
	final long audioSample;
	final long dataSample;
	final boolean videoAtEnd;
	final boolean audioAtEnd;
	final boolean dataAtEnd;
	final boolean reverse;

	H264CursorPosition(long videoSample, long audioSample, long dataSample, boolean videoAtEnd, boolean audioAtEnd, boolean dataAtEnd, boolean reverse)
	{
		this.videoSample = videoSample;
		this.audioSample = audioSample;
		this.dataSample = dataSample;
		this.videoAtEnd = videoAtEnd;
		this.audioAtEnd = audioAtEnd;
		this.dataAtEnd = dataAtEnd;
		this.reverse = reverse;
	}
}
