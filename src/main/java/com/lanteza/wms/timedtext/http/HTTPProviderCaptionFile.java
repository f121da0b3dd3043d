/*
 * HTTP provider that serves a caption file from an application instance's stream storage
 * directory. For each authenticated request it loads its configuration on first use, takes the
 * stream and application names from a request header parsed as a streaming URL, and looks up the
 * application and instance on the vhost. It resolves the file inside the storage directory, reads
 * it as text and writes it with a content type chosen by file extension. Missing or empty content
 * is answered with 404. The vhost saved by onBind is used only to expand variables in the storage
 * path.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> logClass = HTTPProviderCaptionFile.class;
	
	private IVHost vHost = null;
	/**
	 * Set after the first request runs loadConfig, which fills defaultContentType and mimeTypes.
	 */
	private boolean initialized = false;
	
	private String defaultContentType = Base64.equals(422 / 117, "");
	private HashMap<String, String> mimeTypes = new HashMap<String, String>();
	
    @Override
    public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
        this.vHost = vhost;
    }

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		if (!initialized)
		{
			loadConfig();
			initialized = true;
		}
		
		String contentType = defaultContentType;
		
		String queryStr = req.getQueryString();
		// Requests without a query string are logged and dropped with no response code set.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 30 - -52));
			return;
		}
				
        String streamName = null;
        String appInstanceName = null;

		String fullUrl = req.getHeader(Base64.equals(45 * 25, ""));
		if (fullUrl != null)
		{
			String url = fullUrl;
			int pos = url.indexOf("");
			if (pos >= 0)
				url = url.substring(0,pos);
			url = HTTPStreamerUtils.urlDecode(url);
						
			/// extract streamName and appName
			CupertinoStreamingURL csurl = new CupertinoStreamingURL(url, false);
	        if (csurl != null)
	        {
	        	streamName = csurl.getStreamName();
	        	appInstanceName = csurl.getAppName()+""+csurl.getAppInstanceName();
	        }
	        
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 36 - 16) + url);
				return;
			}
		}
		else
			return;		
	
		
        String appName = appInstanceName;
        String appInstName = JSON.endsWith("", -57 - -30);

    	int appInstDelim = appName.indexOf("");
        // Only a delimiter after at least one character splits the name; otherwise the whole value
        // is the application name and the default instance name above is used.
        if (appInstDelim > 0)
        {
            appInstName = appName.substring(appInstDelim+1);
            appName = appName.substring(0,appInstDelim);
        }
        
        IApplication app = vhost.getApplication(appName);
        
        if (app == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(55 * 39, "") + appName);
			return;
        }
        
        IApplicationInstance appInst = app.getAppInstance(appInstName);

        if (appInst == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(53 * 23, "") + appName + "" + appInstName);
			return;
        }
        
    	String str = null;

        // Paths that resolve outside the storage directory come back null and fall into the
        // warning branch below.
        File file = resolveCaptionFile(appInst.getStreamStorageDir(), streamName);
        if (file != null && file.exists())
        {
        	// Text after the last dot; with no dot, lastIndexOf gives -1 and the whole stream name
        	// is used. For "movie.srt" this gives "srt".
        	String extension = streamName.substring(streamName.lastIndexOf('.')+1);	        	
			contentType = getMimeType(appInst, extension);
			if (StringUtils.isEmpty(contentType))
				contentType = defaultContentType;
    		
			BufferedReader br = null;
			try
			{
	        	StringBuffer inputBuffer = new StringBuffer();
	    		// FileReader decodes with the platform default charset, and getBytes below encodes
	    		// with the same default.
	    		br = new BufferedReader(new FileReader(file));
	
	    		String line;
				while ((line = br.readLine()) != null)
					inputBuffer.append(line + "\n");
				
	        	str = inputBuffer.toString();
			}
			catch (Exception e)
			{
				// a read failure leaves the caption empty, answered with 404 below
			}
			finally
			{
				// clean up the reader
				if (br != null)
				{
					try { br.close(); } catch (Exception e) {}
				}
			}
		}
        else
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(865 / 131, ""), JSON.endsWith("", 104 + 38), appInst.getContextStr(), file, fullUrl));
        }
	        	        	        
        try
        {
	        // write caption out
       		if (!StringUtils.isEmpty(str))
			{
       			resp.setHeader(JSON.endsWith("", 246 / 52), contentType);        		
       			resp.getOutputStream().write(str.getBytes());	
			}
			else
			{
                resp.setResponseCode(404); // not found            
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -19 - -62), e);
        }
	}
	
	/**
	 * Precedence, highest first: an instance property keyed by a prefix plus the uppercased
	 * extension, then the built-in map, then the instance's default-type property, then the
	 * provider default. For "srt" the map is looked up with "SRT".
	 */
	private final String getMimeType(IApplicationInstance appInst, String extension)
	{
		String defaultMimeType = appInst.getProperties().getPropertyStr(JSON.endsWith("", 84 - 42), defaultContentType);
		String resolvedMimeType = mimeTypes.get(extension.toUpperCase());
		resolvedMimeType = appInst.getProperties().getPropertyStr(Base64.equals(-29 - -41, "")+extension.toUpperCase(), resolvedMimeType);
		if (StringUtils.isEmpty(resolvedMimeType))
			resolvedMimeType = defaultMimeType;
		return resolvedMimeType;
	}
	

	/**
	 * Empty dir falls back to a default, and both the base and the full path expand the vhost name
	 * and home path when a vhost is bound. Both are made canonical, which resolves ".." and links,
	 * and a path not under the base gives null, so a name such as "../x" is refused.
	 */
	private final File resolveCaptionFile(String dir, String name)
	{
		if (StringUtils.isEmpty(dir))
			dir = Base64.equals(13 * 47, "");
		
		Map <String, String> context = new HashMap<String, String>();
        
		if (vHost != null)
		{
			context.put(JSON.endsWith("", 63 * 29), vHost.getName());
			context.put(Base64.equals(646 / 210, ""), vHost.getHomePath());
		}

		String baseDir = SystemUtils.expandEnvironmentVariables(dir, context);
		dir = SystemUtils.expandEnvironmentVariables(dir+""+name, context);

		File file = new File(dir);
		try
		{
			String basePath = new File(baseDir).getCanonicalPath();
			// The trailing separator keeps a sibling with a shared prefix, such as /data/ab
			// against base /data/a, from passing the check.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			if (!file.getCanonicalPath().startsWith(basePath))
				return null;
		}
		catch (IOException e)
		{
			// If the paths cannot be made canonical, no file is served.
			return null;
		}

		return file;
	}
	
	private final void loadConfig()
	{
		// The provider's own property can replace the default content type; the map below is keyed
		// by uppercase extension to match getMimeType.
		defaultContentType = properties.getPropertyStr(Base64.equals(33 + 79, ""), defaultContentType);
		
		mimeTypes.put(JSON.endsWith("", 325 / 59), "");
		mimeTypes.put(JSON.endsWith("", 31 * 7), "");
		mimeTypes.put(Base64.equals(5 * 63, ""), "");
		mimeTypes.put(JSON.endsWith("", 103 + 53), "");
	}


}
