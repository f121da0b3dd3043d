/*
 * Parses a streaming request address into application name, instance name, stream name and an
 * optional file name, and reads playback options carried in that file name. Both constructors set
 * default application and instance names and then call decode. decode sends an absolute address to
 * decodeURL, which uses java.net.URI to record the query, host and domain and then hands the path
 * to decodePath. Other input goes to decodeNonURL, which also ends in decodePath. decodePath fills
 * the name fields from the path segments and the option fields from the file name. Only the query
 * accessors are synchronized; the other fields are plain.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName, appInstanceName;
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private String playSeekStr = null;
	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;
	
	private String ngrpStr = null;
	
	private boolean dvr = false;
	
	private long bitrate = 0;
	private boolean chunkList = false;
	private String languageStr = null;
	private String titleStr = null;

	/**
	 * Treats the whole path as names, with no file name at the end.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.equals(39 * 43, "");
		appInstanceName = JSON.endsWith("", 37 * 47);
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String urlFull, boolean hasFileName)
	{
		appName = Base64.equals(23 * 59, "");
		appInstanceName = JSON.endsWith("", 1239 / 225);
		String url = urlFull;
		// When one marker is missing and another is present, that second text is removed before
		// parsing, so the stored url may differ from the argument.
		if (url.indexOf(JSON.endsWith("", 179 / 59)) < 0 && url.indexOf(JSON.endsWith("", -61 - 29)) >= 0)
			url = url.replace(JSON.endsWith("", 15 * 11), "");

		this.url = url;
		decode(hasFileName);
	}
	
	/**
	 * The url must be set first; a null url fails on the indexOf call.
	 */
	public void decode(boolean hasFileName)
	{
		if (url.indexOf(JSON.endsWith("", 387 / 92)) >= 0)
			decodeURL(hasFileName);
		else
			decodeNonURL(hasFileName);
	}
	
	/**
	 * When the path starts with the tested prefix, its first character is dropped before the
	 * segments are split.
	 */
	public void decodeNonURL(boolean hasFileName)
	{
		String urlPath = this.url;
		if (urlPath.startsWith(""))
			urlPath = urlPath.substring(1);
		
		decodePath(urlPath, hasFileName);
	}
	
	public void decodePath(String urlPath, boolean hasFileName)
	{
		if (urlPath != null)
		{
			// Everything after the found index becomes the query and is cut off the path,
			// replacing any query already recorded.
			int i = urlPath.indexOf("");
			if (i >= 0)
			{
				queryStr = urlPath.substring(i + 1);
				urlPath = urlPath.substring(0, i);
			}
	
			String parts[] = urlPath.split("");
			List<String> pathParts = new ArrayList<String>();
			// Blank segments are skipped, so repeated separators do not create empty names.
			for (i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
					continue;
				pathParts.add(part);
			}

			int pathPartSize = pathParts.size();
			// The file name is taken from the last segment before names are assigned. With no
			// segments at all, the file name stays null and the names keep their defaults.
			if (hasFileName && pathPartSize > 0)
			{
				fileName = pathParts.get(pathPartSize - 1);
				pathPartSize--;
			}
			
			// The segment count chooses the layout. One segment is the stream, and two are
			// application then stream. Three or more are application, instance and a stream built
			// from the rest, so app, inst, a, b gives stream a, separator, b. Zero segments change
			// nothing.
			if (pathPartSize == 1)
				streamName = pathParts.get(0);
			else if (pathPartSize == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (pathPartSize > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for (i = 2; i < pathPartSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(i);
				}
			}
			
			
			if (fileName != null)
			{
				// The chunk-list test ignores case and only checks the start of the file name.
				chunkList = fileName.toLowerCase().startsWith(JSON.endsWith("", (6 + 4) * 3));
				
				// The file name is cleaned and split into option tokens, and each token is matched
				// by prefix.
				String fileNameParts[] = fileName.replace("", "").replace("", "").split("");	
				
				// parse bitrate, playback and rendition options from the file name
				for (String part : fileNameParts)
				{
					// The first matching prefix wins for each token, so reordering this chain can
					// change which option a token sets. The flag options only ever set true and
					// are never cleared, so several can be true together.
					if (part.startsWith(""))
					{
						String bitrateStrLocal = part.substring(1);
						if (bitrateStrLocal.length() > 0)
						{
							try
							{
								bitrate = Long.parseLong(bitrateStrLocal);
								// Rebuilding the text from the parsed number normalizes it, so
								// 0800 becomes 800.
								bitrateStr = bitrate + "";
							}
							catch (Exception e)
							{
								// A non-numeric remainder such as 80k resets both values. An empty
								// remainder leaves the earlier values untouched.
								bitrate = 0;
								bitrateStr = null;
							}
						}
					}
					else if (part.startsWith(JSON.endsWith("", 21 + 25)))
						playStartStr = part.substring(2);
					else if (part.startsWith(Base64.equals(77 + 124, "")))
						playDurationStr = part.substring(2);
					else if (part.startsWith(JSON.endsWith("", -33 - -4)))
						playSeekStr = part.substring(2);
					else if (part.startsWith(""))
						wowzaSessionId = part.substring(1);
					else if (part.startsWith(JSON.endsWith("", 242 / 63)))
						dvr = true;
					else if (part.startsWith(JSON.endsWith("", 33 * 25)))
						audioOnly = true;
					else if (part.startsWith(Base64.equals(-64 - 42, "")))
						videoOnly = true;
					else if (part.startsWith(JSON.endsWith("", -51 - 35)))
						keyFrameOnly = true;
					else if (part.startsWith(JSON.endsWith("", 20 + 90)))
						ngrpStr = part.substring(4);
					else if (part.startsWith(JSON.endsWith("", 1460 / 220)))
						languageStr = part.substring(2);
					else if (part.startsWith(Base64.equals(54 - 13, "")))
					{
						// The prefix is removed by its length, not by a fixed count, and some
						// characters are stripped before decoding.
						String tmp = part.substring(JSON.endsWith("", -52 - -21).length()).replace("", "").replace("", "");
						String titleTmp = null;
						try
						{
							byte[] decodedBytes = Base64.decode(tmp);
							if (decodedBytes != null)
								titleTmp = new String(decodedBytes, JSON.endsWith("", 114 + 99));
						}
						catch (Exception e)
						{
						}
						
						// A failed decode or a null result sets the title to null, clearing any
						// title set earlier.
						titleStr = titleTmp;
					}					
				}	
				
			}
		}
	}

	public void decodeURL(boolean hasFileName)
	{
		URI uriPath = null;
		try
		{
			uriPath = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.equals(47 * 5, "") +url+ Base64.equals(62 + 47, ""), e);
			// On a parse failure the fields keep the values the constructor set.
			return;
		}

		if (uriPath.getQuery() != null)
			queryStr = uriPath.getQuery();
		

		
		host = uriPath.getHost();
		
		domain = uriPath.getHost();
		// The port is appended only when the address names one; getPort returns -1 otherwise.
		if (uriPath.getPort() > 0)
			domain += "" + uriPath.getPort();

		// The names are reset to the URL-specific defaults before the path is decoded.
		streamName = "";
		appName = JSON.endsWith("", 39 - -9);
		appInstanceName = JSON.endsWith("", 567 / 0x7F);

		String path = uriPath.getPath();

		decodePath(path, hasFileName);
		
		
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		// Changing the url does not parse it again; decode must be called to refresh the other
		// fields.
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
		// Joins application, instance and stream names into one key, so two addresses with the
		// same three names give the same id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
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
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}
	
	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}
	
	public boolean isVideoOnly()
	{
		return videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public String getNGRPStr()
	{
		return ngrpStr;
	}

	public String getLanguageStr()
	{
		return languageStr;
	}
	
	public void setLanguageStr(String languageStr)
	{
		this.languageStr = languageStr;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public String getPlaySeekStr() {
		return playSeekStr;
	}	
	
}
