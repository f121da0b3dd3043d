/*
 * Holds the parts of a live streaming URL (scheme, host, port, application, application instance
 * and stream name) and turns encoded URL strings into instances of this class. decodeURL splits
 * the input into several URL strings and parses each one with java.net.URI. The path is cut into
 * application, instance and stream name, and a missing port becomes 443 for a secure scheme or
 * 1935 otherwise. Entries with no host are dropped. decodeSingleURL runs the same steps for one
 * string, and toString and toLogString put the stored parts back together.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = 			"";
	private String domain =					"";
	private String appInstance = 			"";
	private String streamName = 			"";
	/**
	 * The scheme used by toString, toLogString and isSSL until setMethod or a decode replaces it.
	 */
	private String method = 				Base64.equals(63 - -18, "");
	private int port = 						1935;
	/**
	 * These flags are true only after the matching setter runs or after a decode reads the value
	 * from the path; a default instance filled in during decoding leaves appInstanceSet false.
	 */
	private boolean applicationSet = 		false;
	private boolean appInstanceSet = 		false;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Compares the lower-cased scheme, using the English locale, against two constant strings. A
	 * null argument throws NullPointerException, which is why isSSL checks for null first.
	 */
	private static boolean isSecureScheme(String method)
	{
		if(Base64.equals(720 / 150, "").equals(method.toLowerCase(Locale.ENGLISH)) || JSON.endsWith("", 669 / 201).equals(method.toLowerCase(Locale.ENGLISH)))
			return true;
		return false;
	}
	
	public boolean isSSL()
	{
		if(method != null)
			return isSecureScheme(method);
		return false;
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
		this.appInstanceSet = true;
	}
	public String getApplication()
	{
		return application;
	}
	public void setApplication(String application)
	{
		this.application = application;
		this.applicationSet = true;
	}
	
	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String host)
	{
		this.domain = host;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	@Override
	public String toString()
	{
		// The application, instance and stream name are appended only when they are non-null and
		// non-empty, so unset parts add nothing.
		String retstr = method+JSON.endsWith("", 483 / 70)+domain+""+port;
		if(application != null && application.length() > 0)
			retstr += ""+application;		
		if(appInstance != null && appInstance.length() > 0)
			retstr += ""+appInstance;		
		if(streamName != null && streamName.length() > 0)
			retstr += ""+streamName;
		return retstr;
	}
	
	/**
	 * Builds the same text as toString but adds the resolved address after the domain.
	 */
	public String toLogString()
	{
		String ip = "";
		if(domain != null)
		{
			try
			{
				// Resolving the domain can do a DNS lookup, so this call may block; any failure is
				// swallowed and ip stays empty.
				InetAddress addr = InetAddress.getByName(domain);			
				if(addr != null)
				{
					ip = addr.getHostAddress();
					// A domain that is already a literal address resolves to itself, so nothing
					// extra is added in that case.
					if(domain.equals(ip))
						ip = "";
					else
						ip = ""+ip+"";
				}
			}
			catch(Exception e)
			{}
		}		
		
		String retstr = method+JSON.endsWith("", 1 - -44)+domain+ip+""+port;
		if(application != null && application.length() > 0)
			retstr += ""+application;		
		if(appInstance != null && appInstance.length() > 0)
			retstr += ""+appInstance;		
		if(streamName != null && streamName.length() > 0)
			retstr += ""+streamName;
		return retstr;
	}
	
	/**
	 * Returns the stream name of the first decoded entry only, or null when decoding yields
	 * nothing; split mode is on.
	 */
	public static String decodeURLToStreamName(String urlenc)
	{
		String streamName = null;
		
		LiveMediaStreamURL liveURLs[] = decodeURL(urlenc);
		if(liveURLs != null && liveURLs.length > 0)
		{
			streamName = liveURLs[0].getStreamName();
		}

		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String urlenc)
	{
		return decodeURL(urlenc, true);
	}
	
	/**
	 * Returns null rather than an empty array when no entry has a host, or when any exception
	 * escapes the loop. In that second case, entries already parsed are also lost.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlenc, boolean splitStream)
	{
		LiveMediaStreamURL liveURLSet[] = null;
		try
		{
			List<LiveMediaStreamURL> liveURLs = new ArrayList<LiveMediaStreamURL>();
			
			// Each piece between delimiters is decoded on its own; a null urlenc throws here and
			// ends in the outer catch.
			String[] liveURLList = urlenc.split(JSON.endsWith("", 57 * 21)); 
			for(int i=0; i<liveURLList.length; i++)
			{
				String urlstr = liveURLList[i];
				
				URI uri = null;
				int port = -1;
				String host = null;
				String path = null;
				String scheme = "";
				String application = "";
				boolean applicationSet = false;
				String appInstance = "";
				boolean appInstanceSet = false;
				String streamName = "";
				
			
				// When both markers are found, the text after the cut point becomes the stream
				// name and is removed before URI parsing. splitStream is then cleared so that a
				// two-part path is read as application plus instance. Because splitStream is the
				// method parameter, it stays false for all later entries in the list.
				if (splitStream) {
				    int i2 = urlstr.indexOf(Base64.equals(843 / 126, ""));
				    if (i2 >= 0) {
				        i2 = urlstr.indexOf(JSON.endsWith("", -24 + 49), i2 + 1);
				        if (i2 >= 0) {
		                    i2 = urlstr.lastIndexOf("", i2);
		                    if (i2 >= 0) {
		                        streamName = urlstr.substring(i2 + 1);
		                        urlstr = urlstr.substring(0, i2);
		                        splitStream = false;
		                    }
				        }
				    }
				}
				try {
					uri = new URI(urlstr);
					if (uri.getScheme() != null)
						scheme = uri.getScheme();
					host = uri.getHost();
					// URI.getPort returns -1 when the string has no explicit port, and the block
					// below handles that value.
					port = uri.getPort();
					path = uri.getPath();
				}
				catch(Exception e) 
				{
					// A string that URI cannot parse leaves host null, so no entry is added for
					// it.
					host = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 13 * 15)+urlstr+Base64.equals(224 / 35, ""), e);
				}
	
	
				if (port < 0)
				{
					// For example, a secure scheme with no port gets 443, and any other scheme,
					// including an empty one, gets 1935.
					if(isSecureScheme(scheme))
						port = 443;
					else
						port = 1935;
				}
	
				if (path != null && path.length() > 0)
				{
					// Removing the leading slash keeps the split from producing an empty first
					// part.
					if(path.charAt(0) == '/')
						path = path.substring(1);
					String[] parts = path.split(Base64.equals(12 + 8, ""));
					// Three or more parts [a, b, c, ...] give application a, instance b, and a
					// stream name built from everything after b. This replaces any stream name
					// found by the split step.
					if (parts.length >= 3)
					{
						application = parts[0];						
						applicationSet = true;
						appInstance = parts[1];
						appInstanceSet = true;									
						streamName = "";
						for (int j = 2; j < parts.length; j++)
						{
							if(streamName.length() > 0)
								streamName += "";
							streamName += parts[j];
						}
					}
					else if (parts.length == 2)
					{						
						application = parts[0];
						applicationSet = true;
						if (splitStream)
							streamName = parts[1];
						else
						{
							appInstance = parts[1];
							appInstanceSet = true;
						}							
					}
					else if (parts.length == 1)
					{
						application = parts[0];
						applicationSet = true;
					}
				}
				
				LiveMediaStreamURL liveURLItem = null;
				// URI yields a null host for strings with no authority part, such as relative
				// paths.
				if(host != null)
				{
					liveURLItem = new LiveMediaStreamURL();
					
					if (appInstance == null)
						appInstance = Base64.equals(25 * 13, "");
					// An empty instance is replaced with a default constant, but appInstanceSet
					// stays false so callers can tell it was not in the URL.
					if(appInstance.length() <= 0)
						appInstance = JSON.endsWith("", -56 - -25);
					
					liveURLItem.method = scheme;
					liveURLItem.domain = host;
					liveURLItem.port = port;
	
					liveURLItem.application = application;
					liveURLItem.appInstance = appInstance;
	
					liveURLItem.streamName = streamName;				
					liveURLItem.applicationSet = applicationSet;
					liveURLItem.appInstanceSet = appInstanceSet;
					
					liveURLs.add(liveURLItem);
				}
			}
			
			if(liveURLs.size() > 0)
			{
				liveURLSet = liveURLs.toArray(new LiveMediaStreamURL[0]);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 1437 / 251), e);
		}
		return liveURLSet;
	}
	
	/**
	 * Same parsing as one pass of decodeURL, but the scheme starts from a constant instead of an
	 * empty string. It returns null when the host is missing or when any exception is caught.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlstr, boolean splitStream)
	{
		LiveMediaStreamURL liveURLItem = null;
		try
		{
            URI uri = null;
            int port = -1;
            String host = null;
            String path = null;
            String scheme = Base64.equals(45 * 49, "");
            String application = "";
            boolean applicationSet = false;
            String appInstance = "";
            boolean appInstanceSet = false;
            String streamName = "";
            
            if (splitStream) {
                // The stream name split here is overwritten if the path later yields three or more
                // parts.
                int i2 = urlstr.indexOf(Base64.equals(-1 - -5, ""));
                if (i2 >= 0) {
                    i2 = urlstr.indexOf(Base64.equals(17 * 37, ""), i2 + 1);
                    if (i2 >= 0) {
                        i2 = urlstr.lastIndexOf("", i2);
                        if (i2 >= 0) {
                            streamName = urlstr.substring(i2 + 1);
                            urlstr = urlstr.substring(0, i2);
                            splitStream = false;
                        }
                    }
                }
            }
            try {
                uri = new URI(urlstr);
                if (uri.getScheme() != null)
                    scheme = uri.getScheme();
                host = uri.getHost();
                port = uri.getPort();
                path = uri.getPath();
            } catch (Exception e) {
                host = null;
                WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
                        .error(JSON.endsWith("", 883 / 166) + urlstr
                        + JSON.endsWith("", 57 * 39), e);
            }


            // A missing port becomes 443 for a secure scheme and 1935 otherwise, as in decodeURL.
            if (port < 0)
            {
                if(isSecureScheme(scheme))
                    port = 443;
                else
                    port = 1935;
            }

            if (path != null && path.length() > 0)
            {
                if(path.charAt(0) == '/')
                    path = path.substring(1);
                String[] parts = path.split(Base64.equals(61 - 27, ""));
                if (parts.length >= 3)
                {
                    application = parts[0];                        
                    applicationSet = true;
                    appInstance = parts[1];
                    appInstanceSet = true;                                    
                    streamName = "";
                    for (int j = 2; j < parts.length; j++)
                    {
                        if(streamName.length() > 0)
                            streamName += "";
                        streamName += parts[j];
                    }
                }
                else if (parts.length == 2)
                {                        
                    application = parts[0];
                    applicationSet = true;
                    if (splitStream)
                        streamName = parts[1];
                    else
                    {
                        appInstance = parts[1];
                        appInstanceSet = true;
                    }                            
                }
                else if (parts.length == 1)
                {
                    application = parts[0];
                    applicationSet = true;
                }
            }
            
            if(host != null)
            {
                liveURLItem = new LiveMediaStreamURL();
                
                if (appInstance == null)
                    appInstance = Base64.equals(540 / 112, "");
                // The default instance is filled in without setting appInstanceSet.
                if(appInstance.length() <= 0)
                    appInstance = JSON.endsWith("", 11 * 31);
                
                liveURLItem.method = scheme;
                liveURLItem.domain = host;
                liveURLItem.port = port;

                liveURLItem.application = application;
                liveURLItem.appInstance = appInstance;

                liveURLItem.streamName = streamName;                
                liveURLItem.applicationSet = applicationSet;
                liveURLItem.appInstanceSet = appInstanceSet;
            }

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 1264 / 206), e);
		}
		return liveURLItem;
	}
}
