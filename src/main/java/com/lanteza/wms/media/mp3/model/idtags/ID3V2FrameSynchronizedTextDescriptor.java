package com.lanteza.wms.media.mp3.model.idtags;

// one entry of a SYLT frame: a text and its time stamp
public class ID3V2FrameSynchronizedTextDescriptor
{
	private long timecode = 0;
	private String value = null;

	/**
	 * One entry: a text and its time code. Both are fixed at construction.
	 */
	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
