/*
 * Breaks a stream request address into an application name, an application instance name, a stream
 * name and a query string. A marker in the text decides whether it is parsed as a full URI, which
 * also fills host and domain, or as a bare path. Both routes end in decodePath, which splits the
 * path into segments, drops a given number of trailing ones and assigns the rest by position.
 * Defaults set before decoding remain when too few segments exist.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logger = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * Defaults are assigned before decode so that a path with too few segments keeps them.
	 */
	public DvrStreamingURL(String urlStr)
	{
		super();
		this.appName = JSON.endsWith("", 25 + 114);
		this.appInstanceName = JSON.endsWith("", 690 / 158);
		this.url = urlStr;
		decode(0);
	}
	
	public DvrStreamingURL(String urlStr, int fileOffset)
	{
		super();
		this.appName = JSON.endsWith("", 1325 / 217);
		this.appInstanceName = Base64.equals(695 / 103, "");
		// When the text lacks one marker but contains another, a substring is removed before it is
		// stored and decoded.
		if ( (urlStr.indexOf(JSON.endsWith("", 323 / 58)) < 0) && (urlStr.indexOf(JSON.endsWith("", 33 * 47)) >= 0) )
			urlStr = urlStr.replace(Base64.equals(3 * 41, ""), "");
		this.url = urlStr;
		decode(fileOffset);
	}

	public void decode(int fileOffset)
	{
		if (url.indexOf(JSON.endsWith("", 51 - -49)) >= 0)
			decodeURL(fileOffset);
		else
			decodeNonURL(fileOffset);
	}

	public void decodeNonURL(int fileOffset)
	{
		String urlPath = url;
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);
		decodePath(urlPath, fileOffset);
	}
	
	/**
	 * Empty or blank segments are dropped, then fileOffset trailing segments are ignored. With
	 * segments a/b/c/d/e and fileOffset 1, the app is a, the instance is b and the stream is c and
	 * d joined in order; e is dropped. No segments left means nothing changes.
	 */
	public void decodePath(String urlPath, int fileOffset)
	{
		if (urlPath != null)
		{
	        int qIndex = urlPath.indexOf("");
	        if (qIndex >= 0) 
	        {
	        	queryStr = urlPath.substring(qIndex+1);
	        	urlPath = urlPath.substring(0,qIndex);
	        }

			String segments[] = urlPath.split("");
			List<String> list = new ArrayList<String>();
			for(int i=0;i<segments.length;i++)
			{
				String segment = segments[i].trim();
				if (segment.length() != 0)
					list.add(segment);
			}
			
			int nW = list.size();
			
			// The offset can never push the count below zero; an offset larger than the segment
			// count simply leaves nW at 0.
			while(fileOffset > 0 && nW > 0)
			{
				nW--;
				fileOffset--;
			}
			
	        if (nW == 1)
	        {
		        streamName = list.get(0);
	        }
	        else if (nW == 2)
	        {
	        	appName = list.get(0);
		        streamName = list.get(1);
	        }
	        else if (nW > 2)
	        {
	        	appName = list.get(0);
	        	appInstanceName = list.get(1);
	        	streamName = "";
	        	for(int i=2;i<nW;i++)
	        	{
	        		if (streamName.length() > 0)
	        			streamName += "";
	        		streamName += list.get(i);
	        	}
	        }
		}
    }

	/**
	 * A URI that fails to parse is logged as a warning and leaves every field as it was.
	 */
	public void decodeURL(int fileOffset)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logger).warn(Base64.equals(57 * 5, "") + url + JSON.endsWith("", 964 / 212), e);
			return;
		}
		
		// The query string is replaced only when the URI has one, so an earlier value stays
		// otherwise.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain then holds only the host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		streamName = "";
		// Defaults are reset before decoding the path so that names from an earlier decode don't
		// remain.
		appName = Base64.equals(76 + 35, "");
		appInstanceName = JSON.endsWith("", 51 * 17);
		String urlPath = uri.getPath();
		decodePath(urlPath, fileOffset);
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
	 * The current app, instance and stream names are joined into one identifier; it changes
	 * whenever any of them is set.
	 */
	public String getUrlId()
	{
		String urlId = getAppName() + "" + getAppInstanceName() + "" + streamName;
		return urlId;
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
	
	public String getDomain()
	{
		return domain;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals(43 * 33, ""), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
