package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One quality level of a Smooth Streaming data (sparse) track, as written into the live manifest:
 * its bitrate and its FourCC, both as text (an empty value leaves the attribute out / takes the default).
 */
public class SmoothStreamingDataTrackQualityLevel
{
	/**
	 * Both values are kept as text exactly as given and are null until set.
	 */
	private String bitrate = null;
	private String fourCC = null;

	public SmoothStreamingDataTrackQualityLevel()
	{
	}

	/**
	 * Stores both strings unchecked; nothing here parses the bitrate.
	 */
	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}
}
