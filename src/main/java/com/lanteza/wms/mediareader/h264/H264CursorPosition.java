package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: the current sample of each track, which tracks are at their end
 * and the direction of play. A read-ahead cursor starts where the playing cursor is.
 */
public class H264CursorPosition
{
	public final long videoSample;
	public final long audioSample;
	public final long dataSample;
	public final boolean videoAtEnd;
	public final boolean audioAtEnd;
	public final boolean dataAtEnd;
	public final boolean reverse;

	/**
	 * All fields are final primitives, so a snapshot never changes and can be applied to any
	 * number of cursors, as the read-ahead path does.
	 */
	public H264CursorPosition(long videoSample, long audioSample, long dataSample, boolean videoAtEnd, boolean audioAtEnd, boolean dataAtEnd, boolean reverse)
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
