package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

public class WebMStreamingURL
{
	public WebMStreamingURL(String webmURL, boolean param2)
	{
	}

	public String getAppInstanceName()
	{
		return null;
	}

	public String getAppName()
	{
		return null;
	}

	public String getQueryStr()
	{
		return null;
	}

	public String getStreamName()
	{
		return null;
	}
}
