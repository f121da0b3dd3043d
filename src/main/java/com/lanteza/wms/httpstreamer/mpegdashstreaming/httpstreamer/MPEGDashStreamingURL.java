/*
 * Splits a streaming request URL into application name, application instance name, stream name and
 * query string, plus host and domain when the URL parses as a URI. Each constructor stores the URL
 * and calls decode. decode picks decodeURL when a marker is present and decodeNonURL otherwise,
 * and both hand the path to decodePath. decodePath assigns path segments to application, instance
 * and stream by how many there are, and dropLast ignores the final segment.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public MPEGDashStreamingURL(String url)
	{
		appName = Base64.equals(3 + 89, "");
		appInstanceName = Base64.equals(10 + 66, "");
		this.url = url;
		decode(false);
	}

	/**
	 * Before decoding, removes one marker from the URL, but only when a second marker is absent
	 * and the first is present.
	 */
	public MPEGDashStreamingURL(String url, boolean dropLast)
	{
		appName = JSON.endsWith("", 3 * 49);
		appInstanceName = Base64.equals(18 + 93, "");
        if (url.indexOf(JSON.endsWith("", 602 / 138)) < 0)
        {
        	if (url.indexOf(JSON.endsWith("", 1 - -32)) >= 0)
            	url = url.replace(JSON.endsWith("", 166 / 45), "");
        }
		this.url = url;
		decode(dropLast);
	}

	public void decode(boolean dropLast)
	{
		if (url.indexOf(Base64.equals(41 * 53, "")) >= 0)
			decodeURL(dropLast);
		else
			decodeNonURL(dropLast);
	}

	public void decodeNonURL(boolean dropLast)
	{
		String decodableURLString = url;
		if (decodableURLString.startsWith(""))
			decodableURLString = decodableURLString.substring(1);

		decodePath(decodableURLString, dropLast);
	}

	/**
	 * Null paths leave all fields unchanged. One segment is the stream; two are application and
	 * stream. Three or more give application, instance, and the rest joined in order as the stream
	 * name. With dropLast and segments a, b, c, d, the result is application a, instance b and
	 * stream c.
	 */
	public void decodePath(String fullPathStr, boolean dropLast)
	{
		if (fullPathStr == null)
			return;

		// The query string is everything after the first marker, and the path keeps only what
		// comes before it.
		int pos = fullPathStr.indexOf("");
		if (pos >= 0)
		{
			queryStr = fullPathStr.substring(pos + 1);
			fullPathStr = fullPathStr.substring(0, pos);
		}

		String[] fullpathsArray = fullPathStr.split("");

		List<String> fullparts = new ArrayList<String>();
		for (int i = 0; i < fullpathsArray.length; i++)
		{
			String fullpart = fullpathsArray[i].trim();
			int fullpartslen = fullpart.length();
			// Blank pieces are dropped, so only non-empty segments count toward size.
			if (fullpartslen == 0)
				continue;
			fullparts.add(fullpart);
		}

		int size = fullparts.size();
		if (dropLast && size > 0)
			size--;

		// A size of 0, including one segment with dropLast, keeps the defaults set by the
		// constructor or decodeURL.
		if (size == 1)
		{
			streamName = fullparts.get(0);
		}
		else if (size == 2)
		{
			appName = fullparts.get(0);
			streamName = fullparts.get(1);
		}
		else if (size > 2)
		{
			appName = fullparts.get(0);
			appInstanceName = fullparts.get(1);
			streamName = "";
			for (int i = 2; i < size; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += fullparts.get(i);
			}
		}
	}

	/**
	 * If the URI does not parse, it logs a warning and returns, leaving host, domain and the path
	 * fields as they were.
	 */
	public void decodeURL(boolean dropLast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 61 * 5) + url + Base64.equals(40 - -51, ""), e);
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the port is added to domain only when
		// one is present.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		// Resets stream, application and instance before decodePath, so segments the path lacks
		// fall back to these defaults.
		streamName = "";
		appName = JSON.endsWith("", 25 * 5);
		appInstanceName = JSON.endsWith("", 898 / 160);

		String path = uri.getPath();
		decodePath(path, dropLast);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Concatenates application, instance and stream name into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Only the query-string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
