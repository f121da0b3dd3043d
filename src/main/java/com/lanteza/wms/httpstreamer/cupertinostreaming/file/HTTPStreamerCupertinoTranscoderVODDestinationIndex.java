/*
 * Filled in by the session's transcoder indexing. The public fields carry the playlist's codecs
 * and resolution strings and the media flags, and the bitrate doubles as the rendition's unique
 * key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One rendition of a VOD transcoder session as listed in an HLS master playlist.
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Holds the video codec then the audio codec, comma-joined, or stays empty when neither is
	 * known.
	 */
	public String codecStr = "";
	/**
	 * Holds width x height, and stays empty unless both are positive.
	 */
	public String resolutionStr = "";
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	/**
	 * This can sit a few units above the summed bitrate, because it is raised until it is unique
	 * among the session's renditions.
	 */
	private int bitrate = 0;
	private TranscoderVODDestination transcoderVODDestination = null;

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
