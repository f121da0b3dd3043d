/*
 * Holds the application name, media caster type and stream name for one stream. Each field keeps
 * its default until its setter replaces it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = Base64.equals(29 * 47, "");
	private String mediaCasterType = Base64.equals(113 - 94, "");
	/**
	 * Starts empty, whereas the other two fields start with fixed default texts.
	 */
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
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
