/*
 * Splits a stream address into application, application instance and stream name, plus host and
 * query when the address is parsed as a URI. The constructors store the string and run decode,
 * which passes it through decodePath and then URL-decodes the three names. decodeURL instead
 * parses with java.net.URI, records query and host, resets the names and runs decodePath on the
 * URI path without the extra URL-decoding step. Fields keep their defaults for any part the path
 * does not supply, and the setters let callers overwrite results afterwards.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url;

	private String streamName;
	private String appName;
	private String appInstanceName;

	private String queryStr;
	private String host;

	public SIPUrl(String urlStr)
	{
		url = null;
		streamName = "";
		appName = JSON.endsWith("", 925 / 235);
		appInstanceName = Base64.equals(29 * 53, "");

		queryStr = "";
		host = null;

		url = urlStr;
		// The one-argument form always treats the address as a non-auth path.
		decode(false);
	}

	public SIPUrl(String urlStr, boolean isNonURL)
	{
		url = null;
		streamName = "";
		appName = Base64.equals(-3 - 55, "");
		appInstanceName = Base64.equals(3 * 45, "");

		queryStr = "";
		host = null;

		url = urlStr;
		// The flag reaches decodePath as isAuthURL, where true drops the last path segment from
		// the count.
		decode(isNonURL);
	}

	public void decode(boolean isAuthURL)
	{
		String urlPath = url;
		decodePath(urlPath, isAuthURL);
		decodeParts();
	}

	/**
	 * Unlike decode, this skips decodeParts, so the names it sets are not URL-decoded.
	 */
	public void decodeNonURL(boolean isAuthURL)
	{
		String urlPath = url;
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);
		decodePath(urlPath, isAuthURL);
	}

	public void decodePath(String urlPath, boolean isAuthURL)
	{
		if (urlPath != null)
		{
			urlPath = urlPath.trim();
			// A recognised prefix is removed by fixed length, 4 or 5 characters, so each check and
			// its substring length must stay in step.
			if (urlPath.toLowerCase().startsWith(JSON.endsWith("", 17 * 45)))
				urlPath = urlPath.substring(4);
			else
			{
				if (urlPath.toLowerCase().startsWith(Base64.equals(921 / 152, "")))
					urlPath = urlPath.substring(5);
			}

			int qpos = urlPath.indexOf("");
			if (qpos >= 0)
				urlPath = urlPath.substring(0, qpos);
			urlPath = urlPath.replace("", "");
			String[] urlParts = urlPath.split("");

			List urlItems = new ArrayList();
			for (int i = 0; i < urlParts.length; i++)
			{
				String urlPart = urlParts[i].trim();
				// Blank segments are dropped, so repeated or trailing separators do not create
				// empty names.
				if (urlPart.length() != 0)
				{
					urlItems.add(urlPart);
				}
			}
			int urlSize = urlItems.size();
			// With isAuthURL the last segment is ignored. Three segments then count as two:
			// appName comes from the first, streamName from the second, and the third is
			// discarded.
			if ((isAuthURL) && (urlSize > 0))
				urlSize--;

			// With zero segments nothing is assigned, and the constructor or decodeURL defaults
			// remain.
			if (urlSize == 1)
			{
				streamName = ((String) urlItems.get(0));
			}
			else if (urlSize == 2)
			{
				appName = ((String) urlItems.get(0));
				streamName = ((String) urlItems.get(1));
			}
			else if (urlSize > 2)
			{
				appName = ((String) urlItems.get(0));
				appInstanceName = ((String) urlItems.get(1));

				streamName = "";
				// Everything after the instance name is joined back into streamName. Segments [a,
				// b, c, d] give appName a, appInstanceName b, and a stream name built from c and d
				// in order.
				for (int i = 2; i < urlSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					String urlPart = (String) urlItems.get(i);
					streamName += urlPart;
				}
			}
		}
	}

	private final String urlDecode(String value)
	{
		String decodedStr = value;
		// Null passes through unchanged. If decoding throws, the error is logged and the undecoded
		// value is returned.
		if (decodedStr != null)
		{
			try
			{
				decodedStr = URLDecoder.decode(decodedStr, Base64.equals(-53 - -8, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.equals(47 * 11, "") + value + Base64.equals(39 * 13, ""), e);
			}
		}
		return decodedStr;
	}

	private final void decodeParts()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean isAuthURL)
	{
		URI urlObj = null;
		try
		{
			urlObj = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the method logs and returns, leaving url, the names, host and
			// query as they were.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.equals(-32 - 57, "") + url + Base64.equals(8 - 62, ""), e);
			return;
		}

		// queryStr keeps its previous value when the URI has no query.
		if (urlObj.getQuery() != null)
			queryStr = urlObj.getQuery();

		host = urlObj.getHost();
		streamName = "";

		appName = Base64.equals(115 + 94, "");
		appInstanceName = Base64.equals(2 - -36, "");

		// URI.getPath already returns a decoded path, and decodeParts is not run here. For opaque
		// URIs it returns null, which decodePath ignores, so the reset defaults stay.
		String urlPath = urlObj.getPath();
		decodePath(urlPath, isAuthURL);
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

	public String getUrlId()
	{
		// The identifier is built from the current appName, appInstanceName and streamName, so it
		// changes whenever a setter or decode call changes any of them.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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
}
