package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition (stream name and total bitrate) of a live HDS multi-bitrate index.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	/**
	 * Owning index, set once by the constructor; this class never reads it back.
	 */
	private HTTPStreamerSanJoseLiveIndex liveIndex = null;
	private String streamName = null;
	/**
	 * Total bitrate of the rendition, 0 until setBitrate is called.
	 */
	private long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex liveIndex)
	{
		this.liveIndex = liveIndex;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
