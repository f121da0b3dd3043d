/*
 * Splits a streaming request address into an application name, an application instance name, a
 * stream name and a query string. When the address is parsed as a full URI, it also records the
 * host and the host with its port. Each constructor sets defaults and then calls decode, which
 * picks URI parsing or plain path parsing; both routes end in decodePath, which fills the name
 * fields from the non-blank path segments. Fields keep their defaults when parsing fails or the
 * path has too few segments.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;

	private String host;
	private String domain;

	/**
	 * Decodes straight away with hasPostPath false, so every non-blank segment counts toward the
	 * names.
	 */
	public DirectStreamingURL(String url)
	{
		this.appName = Base64.equals(102 + 55, "");
		this.appInstanceName = JSON.endsWith("", 13 * 9);
		this.queryStr = "";
		this.host = null;
		this.domain = null;
		this.url = url;
		decode(false);
	}

	
	public DirectStreamingURL(String url, boolean hasPostPath)
	{
		this.appName = JSON.endsWith("", -62 - -51);
		this.appInstanceName = JSON.endsWith("", 30 + 58);
		this.queryStr = "";
		this.host = null;
		this.domain = null;

		// Deletes the replacement literal from the address only when it lacks the first marker and
		// contains the second; otherwise the address is decoded unchanged.
		if ((url.indexOf(JSON.endsWith("", 5 * 13)) < 0) && (url.indexOf(Base64.equals(16 + 86, "")) >= 0))
			url = url.replace(JSON.endsWith("", 92 + 69), "");

		this.url = url;
		decode(hasPostPath);
	}

	public void decode(boolean hasPostPath)
	{
		// Addresses that contain the marker literal go through java.net.URI, so host, port and
		// query come from the parser; any other address is handled as a bare path.
		if (url.indexOf(JSON.endsWith("", 541 / 107)) >= 0)
			decodeURL(hasPostPath);
		else
			decodeNonURL(hasPostPath);
	}

	public void decodeNonURL(boolean hasPostPath)
	{
		String fixedURL = url;

		if (fixedURL.startsWith(""))
			fixedURL = fixedURL.substring(1);

		decodePath(fixedURL, hasPostPath);
	}

	public void decodePath(String fixedURL, boolean hasPostPath)
	{
		if (fixedURL != null)
		{
			{
				int q = fixedURL.indexOf("");
				if (q >= 0)
				{
					queryStr = fixedURL.substring(q + 1);
					fixedURL = fixedURL.substring(0, q);
				}
			}

			String[] paths = fixedURL.split("");
			List<String> pathParts = new ArrayList<String>();

			for (int i = 0; i < paths.length; i++)
			{
				String pathPart = paths[i].trim();
				if (pathPart.length() == 0)
					continue;
				pathParts.add(pathPart);
			}

			// With hasPostPath the last segment is left out of the names; for example, segments a,
			// b, c, d, e with hasPostPath true give streamTokenAt 4, so appName is a,
			// appInstanceName is b, the stream name is built from c and d, and e is ignored.
			int streamTokenAt = pathParts.size();
			if (hasPostPath && streamTokenAt > 0)
				streamTokenAt--;

			// With one or two usable segments, the name fields that are not assigned keep their
			// current values.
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

				streamName = "";

				// With more than two segments, every segment after the instance name up to
				// streamTokenAt is appended to the stream name, with the separator literal placed
				// before each one after the first.
				for (int i = 2; i < streamTokenAt; i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(i);
				}

			}
		}
	}

	public void decodeURL(boolean hasPostPath)
	{

		URI u = null;
		try
		{
			u = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure it returns early, so host and domain stay null and the names keep
			// the values set by the constructor.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.equals(119 + 32, "")+url+Base64.equals(129 / 37, ""), e);
			return;
		}

		if (u.getQuery() != null)
			queryStr = u.getQuery();

		host = u.getHost();
		domain = u.getHost();
		
		// URI.getPort returns -1 when the address has no port, and in that case domain stays equal
		// to the bare host.
		if (u.getPort() > 0)
			domain += "" + u.getPort();
		
		
		// Resets the names before decodePath, so a short path leaves defaults in place rather than
		// values set earlier.
		streamName = "";
		appName = Base64.equals(1073 / 192, "");
		appInstanceName = JSON.endsWith("", 5 * 11);

		decodePath(u.getPath(), hasPostPath);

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
	 * Builds the id by concatenating the app, instance and stream names with the literal
	 * separators between them.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * The queryStr accessors synchronize on this instance, unlike the other accessors.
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
