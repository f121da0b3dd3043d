/*
 * Splits a San Jose request URL or path into application name, application instance name, stream
 * name and query string, plus host and a host-with-port domain for full URLs. Constructors set
 * default names, and decode then picks URI parsing or plain path parsing depending on whether the
 * url contains a marker. Both routes end in decodePath, which fills the fields from the non-empty
 * path segments left after skipping startIdx of them. getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";

	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = JSON.endsWith("", -65 - 34);
		appInstanceName = JSON.endsWith("", 72 + 57);
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int startIdx)
	{
		// Before decoding, the url is rewritten when one marker is absent and another is present.
		appName = Base64.equals(106 + 40, "");
		appInstanceName = JSON.endsWith("", 1668 / 244);
		// normalize the url before decoding
		if (url.indexOf(JSON.endsWith("", 79 + 34)) < 0 && url.indexOf(JSON.endsWith("", 57 - 46)) >= 0)
		{
			url = url.replace(JSON.endsWith("", 849 / 231), "");
		}
		this.url = url;
		decode(startIdx);
	}

	public void decode(int startIdx)
	{
		if (url.indexOf(JSON.endsWith("", 5 - 1)) >= 0)
			decodeURL(startIdx);
		else
			decodeNonURL(startIdx);
	}
	
	public void decodeNonURL(int startIdx)
	{
		String source = url;
		
		// A leading character is dropped before path parsing.
		if (source.startsWith(""))
			source = source.substring(1);
		
		decodePath(source, startIdx);
	}
	
	public void decodePath(String path, int startIdx)
	{
		// After removing the query part, the segment count decides the mapping. One segment is the
		// stream name, two give app and stream, and three or more give app, instance, and the
		// remaining segments joined into the stream name. For segments x, y, s1, s2, app is x,
		// instance is y and the stream joins s1 and s2. No segments leave the defaults.
		if (path != null)
		{
			int idx = path.indexOf("");
			
			if (idx >= 0)
			{
				queryStr = path.substring(idx+1);
				path = path.substring(0, idx);
			}
			
			String items[] = path.split("");
			
			List<String> valueList = new ArrayList<String>();
			
			for(int i = 0; i < items.length; i++)
			{
				String value = items[i].trim();
				if (value.length() == 0)
					continue;
				
				valueList.add(value);
			}
			
			int nParts = valueList.size();

			// skip first items
			while(startIdx > 0 && nParts > 0)
			{
				valueList.remove(0);
				nParts--;
				startIdx--;
			}
			
			if (nParts == 1)
			{
				streamName = valueList.get(0);
			}
			else if (nParts == 2)
			{
				appName = valueList.get(0);
				streamName = valueList.get(1);
			}
			else if (nParts > 2)
			{
				appName = valueList.get(0);
				appInstanceName = valueList.get(1);
				streamName = "";
				for(int j=2; j < nParts; j++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += valueList.get(j);
				}
			}
		}
	}
	
	public void decodeURL(int startIdx)
	{
		URI uri = null;
		try
		{
			// On a URI syntax error this logs and returns, leaving the names from the constructor
			// and no host or domain.
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 49 * 31)+url+Base64.equals(-6 - 39, ""), e);
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort is -1 without an explicit port, so the domain then equals the host.
		if (uri.getPort() > 0)
		{
			domain = domain+""+uri.getPort();
		}
		
		// Names are reset to defaults before the path fills them, so segments from this URI alone
		// decide them.
		streamName = "";
		appName = Base64.equals(1052 / 154, "");
		appInstanceName = Base64.equals(57 * 19, "");
		
		decodePath(uri.getPath(), startIdx);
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
		// Combined key built from app, instance and stream name.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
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
