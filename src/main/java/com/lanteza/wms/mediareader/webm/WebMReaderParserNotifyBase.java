package com.lanteza.wms.mediareader.webm;

// listener of the WebM parser; subclasses override the callbacks they need (the base ignores all)
public class WebMReaderParserNotifyBase
{
	// called at the end of a TrackEntry, after onTrackVideo/onTrackAudio of its Video/Audio element
	public void onTrack(long trackType, long trackNumber, byte[] trackUID, long defaultDuration, String codecId, String language, byte[] codecPrivate)
	{
	}

	/**
	 * Called once for each Video element, before onTrack of its entry.
	 */
	public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] colorSpace, double framerate, boolean stereoMode)
	{
	}

	/**
	 * Called once for each Audio element, before onTrack of its entry.
	 */
	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
