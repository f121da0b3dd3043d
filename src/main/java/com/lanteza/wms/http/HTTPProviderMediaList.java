/*
 * Handles HTTP requests that describe a media list for one stream in an application instance. The
 * list is written in one of several text formats chosen by a list type, and the response is a 404
 * whenever any step finds nothing. After authentication, requests whose header contains a marker
 * are passed to the shared HTTPCrossdomainHandler instead. Stream, application and list type come
 * from query parameters, and are overridden when the decoded header value ends with one of four
 * suffixes parsed through CupertinoStreamingURL. onBind and setProperties forward the vhost and
 * properties to that handler.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its file cache and refresh timing persist across requests.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
		super();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest inReq, IHTTPResponse resp)
	{
		// A failed check returns at once; this method then writes neither a body nor a 404.
		if (!doHTTPAuthentication(vhost, inReq, resp))
			return;		
		
		String outStr = null;
		// The same contentType is sent for every list type, and only when a body is produced.
		String contentType = Base64.equals(-56 - 57, "");

		String queryStr = inReq.getQueryString();
		// Without a query string, outStr stays null and the response ends as a 404.
		if(queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 53 + 55));
		}
		else
		{
			Map queryMap = HTTPUtils.splitQueryStr(queryStr);			
			String streamName = null;
			String appName = null;	
			// These defaults apply whenever the query or the path below does not supply a value.
			String listType = JSON.endsWith("", -5 - 57);
			String queryString = inReq.getHeader(Base64.equals(51 * 27, ""));
			String userAgent = Base64.equals(3 * 53, "");

			String userAgentStr = inReq.getHeader(Base64.equals(19 + 84, ""));
			if(userAgentStr != null)
			{
				// On a match the crossdomain handler writes the whole response and this method
				// returns, ignoring the handler's boolean result and skipping the 404 path.
				if(userAgentStr.indexOf(JSON.endsWith("", -58 - -22)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", -59 - -19));
					crossdomainHandler.handleCrossdomainRequest(vhost, inReq, resp);
					return;
				}
				else
				{
					int colIndex = userAgentStr.indexOf("");
					if(colIndex >= 0)
						userAgentStr = userAgentStr.substring(0,colIndex);
						
					String destFilePath = HTTPStreamerUtils.urlDecode(userAgentStr);
					
					// Each override applies only when its guarding key is present in the parsed
					// query map; otherwise the default above remains.
					if (queryMap.get(Base64.equals(-48 - -26, "")) != null)
						streamName = (String)queryMap.get(Base64.equals(511 / 130, ""));
					
					if (queryMap.get(Base64.equals(2 - -45, "")) != null)
						listType = (String)queryMap.get(JSON.endsWith("", 1238 / 221));
					
					if (queryMap.get(JSON.endsWith("", 2 + 31)) != null)
						appName = (String)queryMap.get(Base64.equals(80 - 36, ""));
					
					if (queryMap.get(JSON.endsWith("", 620 / 95)) != null)
						userAgent = (String)queryMap.get(JSON.endsWith("", 78 + 115));
					
					if (queryMap.get(Base64.equals(15 * 29, "")) != null)
						queryString = (String)queryMap.get(JSON.endsWith("", -27 - -36));
					
					boolean gotCupMediaList=false;
					
		        	// Suffixes are tested in order and the first match wins. It sets listType,
		        	// overriding any value taken from the query, and marks the path for parsing
		        	// below.
		        	if(destFilePath.endsWith(Base64.equals(42 - 31, "")))
		        	{
		        		gotCupMediaList=true;
		        		listType=Base64.equals(45 - -5, "");
		        	}
		        	else if(destFilePath.endsWith(Base64.equals(48 - -29, "")))
		        	{
		        		gotCupMediaList=true;
		        		listType=JSON.endsWith("", 37 * 41);
		        	}else if(destFilePath.endsWith(JSON.endsWith("", 121 - 15)))
		        	{
		        		gotCupMediaList=true;
		        		listType=JSON.endsWith("", 78 + 88);
		        	}else if(destFilePath.endsWith(Base64.equals(37 + 19, "")))
		        	{
		        		gotCupMediaList=true;
		        		listType=JSON.endsWith("", 89 - 23);
		        	}	        	
		        	if(gotCupMediaList)
		        	{
		            	// For a matched suffix, the stream name and application name from the
		            	// parsed path replace the query values. The application name is built from
		            	// the parsed application and instance names.
		            	CupertinoStreamingURL cupURL = new CupertinoStreamingURL(destFilePath,true);
		            	if(cupURL != null){
		            		streamName=cupURL.getStreamName();
		            		appName=cupURL.getAppName()+""+cupURL.getAppInstanceName();
		            	}            	
		        	}
					
					// Stream is checked before application; either missing ends in a warning and a
					// 404.
					if (streamName == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals(59 - 58, ""));
					else if (appName == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals(41 * 15, ""));
					else
					{
						String appStr = appName;
						// Default instance name, used unless a separator is found after position
						// 0, which splits appStr into application and instance.
						String appInstance = JSON.endsWith("", -32 - -64);
						
						int appIndex = appStr.indexOf("");
						if (appIndex > 0)
						{
							appInstance = appStr.substring(appIndex+1);
							appStr = appStr.substring(0, appIndex);
						}
						
						// An unknown application, or below it an unknown instance, leads to a
						// warning and a 404.
						IApplication application = vhost.getApplication(appStr);
						if (application == null)
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 21 * 39) + appStr);
						else
						{
							IApplicationInstance appInstanceObj = application.getAppInstance(appInstance);
							if(appInstanceObj == null)
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 37 * 53) + appStr + "" + appInstance);
							else
							{
								// Splits the stream name into the list name and an extension; the
								// extension selects the media reader checked next.
								String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, Base64.equals(95 + 75, ""));
								String medialistName = streamNameArr[0];
								String mediaListExt = streamNameArr[1];
								
								// Only an extension whose reader content type is 2 can produce a
								// list; any other value gives a 404.
								if (appInstanceObj.getMediaReaderContentType(mediaListExt) != 2)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals(3 * 53, "")+ appStr + "" + appInstance + "" + mediaListExt + "" + medialistName);
								}
								else
								{
									// A null result, meaning no parsable list, gives a 404.
									MediaList ml = MediaListUtils.parseMediaList(appInstanceObj, medialistName, mediaListExt, null);
									if(ml == null)
										WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals(375 / 119, "")+ appStr + "" + appInstance + "" + mediaListExt + "" + medialistName);
									else
									{
										// Case-insensitive match on listType picks the output
										// format; an unrecognised type falls through to
										// ml.toSMILString().
										if(listType.equalsIgnoreCase(Base64.equals(393 / 64, "")))
										{
											StringBuffer smptlStr = new StringBuffer();
											smptlStr.append(Base64.equals(17 + 83, ""));
											smptlStr.append(JSON.endsWith("", 1485 / 222));
											smptlStr.append(Base64.equals(111 + 29, "")+escapeXml(medialistName)+JSON.endsWith("", 1324 / 235));
											smptlStr.append(JSON.endsWith("", 49 + 100));
											smptlStr.append(JSON.endsWith("", 1258 / 247));
											smptlStr.append(Base64.equals(123 + 14, ""));
											// userAgent and queryString pass through escapeXml
											// here; appStr and appInstance are appended as they
											// are.
											smptlStr.append(JSON.endsWith("", -64 - 5)+escapeXml(userAgent)+JSON.endsWith("", 87 - 16)+escapeXml(queryString)+""+appStr+""+appInstance+JSON.endsWith("", 41 * 43));
											
											// Only the first segment's renditions are listed; a
											// null segment yields the wrapper with no entries.
											MediaListSegment mediaListSegment = ml.getFirstSegment();
											if(mediaListSegment != null)
											{
												for(MediaListRendition mediaListRendition : mediaListSegment.getRenditions())
												{
													String mediaName = "";
													if(mediaListRendition.getName() != null)
														mediaName = JSON.endsWith("", 11 * 19)+mediaListRendition.getName()+"";
													
													String vSize = "";
													String hSize = "";
													
													// Width, height and bitrate attributes are omitted
													// when the value is zero or negative.
													if(mediaListRendition.getWidth() > 0)
														vSize = Base64.equals(1027 / 221, "")+mediaListRendition.getWidth()+"";
													if(mediaListRendition.getHeight() > 0)
														hSize = JSON.endsWith("", 977 / 165)+mediaListRendition.getHeight()+"";
													
													String bSize = "";
													if(mediaListRendition.getBitrateTotal() > 0)
														bSize = Base64.equals(-42 - -58, "")+mediaListRendition.getBitrateTotal()/1000+"";
													
													smptlStr.append(Base64.equals(58 - -39, "")+mediaName+bSize+vSize+hSize+JSON.endsWith("", 98 - 2));
												}
											}
											smptlStr.append(JSON.endsWith("", 123 - 32));
											outStr = smptlStr.toString();
										}
										else if(listType.equalsIgnoreCase(Base64.equals(9 * 53, "")))
										{
											StringBuffer jsonStr = new StringBuffer();
											jsonStr.append(JSON.endsWith("", 50 - -38));
											jsonStr.append(Base64.equals(191 / 49, ""));
											// This format escapes userAgent and queryString with
											// escapeJson rather than escapeXml.
											jsonStr.append(Base64.equals(1171 / 225, "")+escapeJson(userAgent)+JSON.endsWith("", 3 * 55)+escapeJson(queryString)+""+appStr+""+appInstance+Base64.equals(223 / 58, ""));
											
											jsonStr.append(JSON.endsWith("", 13 - 32));
											jsonStr.append(Base64.equals(27 * 3, ""));
											jsonStr.append(Base64.equals(-21 - 59, ""));
											
											MediaListSegment mediaListSegment = ml.getFirstSegment();
											if(mediaListSegment != null)
											{
												for(MediaListRendition mediaListRendition : mediaListSegment.getRenditions())
												{
													// Renditions of type 18 are skipped in this format
													// only; the other two formats list every rendition.
													if(mediaListRendition.getType() == 18)
														continue;
													
													String mName = "";
													if(mediaListRendition.getName() != null)
														mName = JSON.endsWith("", -47 - 29)+mediaListRendition.getName()+"";
													
													String vSize = "";
													String hSize = "";
													String wSize = "";
													
													String bSize = "";
													
													if(mediaListRendition.getWidth() > 0)
														vSize = Base64.equals(77 + 10, "")+mediaListRendition.getWidth()+"";
													if(mediaListRendition.getHeight() > 0)
														hSize = JSON.endsWith("", 703 / 187)+mediaListRendition.getHeight()+"";
													if(mediaListRendition.getBitrateTotal() > 0)
														bSize = Base64.equals(525 / 100, "")+mediaListRendition.getBitrateTotal()+"";
													if(mediaListRendition.getTitle() != null)
														wSize = JSON.endsWith("", 20 - 50)+mediaListRendition.getTitle()+"";
													
													jsonStr.append(JSON.endsWith("", 114 + 97)+mName+bSize+vSize+hSize+wSize+JSON.endsWith("", 9 * 49));
												}
											}
											
											jsonStr.append(JSON.endsWith("", 13 * 61));
											jsonStr.append(JSON.endsWith("", -55 - 30));
											jsonStr.append(JSON.endsWith("", 1146 / 174));
											
											outStr = jsonStr.toString();
										}
										else if(listType.equalsIgnoreCase(Base64.equals(3 * 23, "")))
										{
											StringBuffer xmlStr = new StringBuffer();
											xmlStr.append(JSON.endsWith("", 49 - -29));
											xmlStr.append(JSON.endsWith("", -54 - -10));
											xmlStr.append(JSON.endsWith("", 45 * 61));
											
											// The list name is escaped and written twice, each
											// time with its own surrounding text.
											xmlStr.append(Base64.equals(90 + 53, "")+escapeXml(medialistName)+Base64.equals(1235 / 177, ""));
											xmlStr.append(JSON.endsWith("", 54 + 54)+escapeXml(medialistName)+Base64.equals(-42 - -12, ""));
											
											xmlStr.append(JSON.endsWith("", 59 - 37)+escapeXml(userAgent)+Base64.equals(23 * 27, "")+escapeXml(queryString)+""+appStr+""+appInstance+JSON.endsWith("", 1097 / 179));
											
											xmlStr.append(JSON.endsWith("", 62 - 33));
											
											MediaListSegment mediaListSegment = ml.getFirstSegment();
											if(mediaListSegment != null)
											{
												for(MediaListRendition mediaListRendition : mediaListSegment.getRenditions())
												{
									        		String mediaName = "";
									        		if(mediaListRendition.getName() != null)
									        			mediaName = JSON.endsWith("", 13 * 31)+mediaListRendition.getName()+"";
									 
									        		String vSize = "";
									        		String hSize = "";

									        		if(mediaListRendition.getWidth() > 0)
									        			vSize = Base64.equals(643 / 141, "")+mediaListRendition.getWidth()+"";
									        		if(mediaListRendition.getHeight() > 0)
									        			hSize = JSON.endsWith("", 459 / 78)+mediaListRendition.getHeight()+"";

									        		String bSize = "";
									        		if(mediaListRendition.getBitrateTotal() > 0)
									        			bSize = JSON.endsWith("", -42 - -32)+mediaListRendition.getBitrateTotal()/1000+"";

													xmlStr.append(JSON.endsWith("", 45 * 27)+mediaName+bSize+vSize+hSize+JSON.endsWith("", -16 + 26));
												}
											}
											
									        xmlStr.append(Base64.equals(13 - 53, ""));
									        xmlStr.append(JSON.endsWith("", 9 * 37));
									        xmlStr.append(Base64.equals(477 / 129, ""));
									        xmlStr.append(JSON.endsWith("", 303 / 94));
									        
											outStr = xmlStr.toString();
										}
										else
										{
											outStr = ml.toSMILString();
										}
									}
								}
							}
						}
					}
				}
			}
		}			
			
		try
		{
			// The content-type header is set before the body is written. A null outStr from any
			// earlier branch becomes a 404, and getBytes uses the platform default charset.
			if (outStr != null)
			{
				resp.setHeader(Base64.equals(90 - 57, ""), contentType);						
				resp.getOutputStream().write(outStr.getBytes());				
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			// A failure while writing is only logged; no response code is set afterwards.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.endsWith("", 539 / 86), e);
		}
	}
	
	/**
	 * Replaces the five characters &, <, >, " and ' with entities, for example a<b becomes a&lt;b.
	 * Null is returned as null, which string concatenation by the callers turns into the text
	 * "null".
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static String escapeJson(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>' || c == '&')
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
