package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a WebM direct-streaming request path or URL ([scheme://host[:port]]/[app[/appInstance]/]streamName[/postPath][?query])
 * into application, application instance, stream name and query string, in the way of DirectStreamingURL.
 * With hasPostPath the last path part (the requested file after the stream name) is not part of the stream name.
 * A missing application or application instance is "" (ApplicationInstance.fixName maps "" to the default instance).
 */
public class WebMStreamingURL
{
	private String url = null;
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = "";
	private String queryStr = "";

	public WebMStreamingURL(String webmURL, boolean hasPostPath)
	{
		this.url = webmURL;
		if (webmURL == null)
			return;
		// Input with a scheme separator goes through URI parsing; a plain path is split directly.
		if (webmURL.indexOf("://") >= 0)
			decodeURL(hasPostPath);
		else
			decodePath(webmURL, hasPostPath);
	}

	private void decodeURL(boolean hasPostPath)
	{
		try
		{
			URI uri = new URI(url);
			if (uri.getRawQuery() != null)
				queryStr = uri.getRawQuery();
			decodePath(uri.getRawPath(), hasPostPath);
		}
		catch (Exception e)
		{
			// On a malformed URL every part keeps its default, so application, instance and stream
			// stay empty strings.
			WMSLoggerFactory.getLogger(WebMStreamingURL.class).warn("WebMStreamingURL.decodeURL: bad URL: " + url, e);
		}
	}

	private void decodePath(String path, boolean hasPostPath)
	{
		if (path == null)
			return;
		int pos = path.indexOf('?');
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		List<String> pathParts = new ArrayList<String>();
		// Empty and blank segments are dropped, so "//app//stream" splits like "/app/stream".
		for (String part : path.split("/"))
		{
			part = part.trim();
			if (part.length() > 0)
				pathParts.add(part);
		}

		// With hasPostPath, "/live/inst/cam1/manifest.webm" gives application "live", instance
		// "inst" and stream "cam1". With zero parts, every name stays empty.
		int streamTokenAt = pathParts.size();
		if (hasPostPath && streamTokenAt > 0)
			streamTokenAt--;

		if (streamTokenAt == 1)
			streamName = pathParts.get(0);
		else if (streamTokenAt == 2)
		{
			appName = pathParts.get(0);
			streamName = pathParts.get(1);
		}
		else if (streamTokenAt > 2)
		{
			appName = pathParts.get(0);
			appInstanceName = pathParts.get(1);
			StringBuilder sb = new StringBuilder();
			// Parts after the instance are joined with '/', so stream names may be nested:
			// "a/b/c/d" gives stream "c/d".
			for (int i = 2; i < streamTokenAt; i++)
			{
				if (sb.length() > 0)
					sb.append('/');
				sb.append(pathParts.get(i));
			}
			streamName = sb.toString();
		}
	}

	public String getUrl()
	{
		return url;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
