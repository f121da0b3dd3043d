package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the next audio, video and data sample to play (-1 for none).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * -1 marks a track with no position. setStreamPosition leaves audio and video where they are
	 * for it, and sends the data track to its end.
	 */
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	/**
	 * True when at least one track has a position, so a default-constructed instance, all -1, is
	 * not valid.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}
}
