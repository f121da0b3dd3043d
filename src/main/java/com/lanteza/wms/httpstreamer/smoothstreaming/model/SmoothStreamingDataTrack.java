package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of a Smooth Streaming data (sparse) track that a data track handler hands to the live packetizer
 * for its manifest: the major type, sub type, name and language of the stream index, and its quality levels.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private String language = null;
	/**
	 * The list starts empty and getQualityLevels returns it directly, so a caller that adds to the
	 * returned list changes this track.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public SmoothStreamingDataTrack()
	{
	}

	/**
	 * The quality level list stays empty until levels are added.
	 */
	public SmoothStreamingDataTrack(String type, String subType, String name, String language)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.language = language;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	/**
	 * Replaces the list object itself; with a null list, addQualityLevel throws.
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		this.qualityLevels = qualityLevels;
	}

	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		qualityLevels.add(qualityLevel);
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
