/*
 * Serves a cached text body that is read from a file whose path comes from properties, with
 * placeholders in that path expanded once against the bound virtual host's name and home path.
 * setVHost and setProperties should run before the first request: after getCrossdomainFile has
 * expanded the path, a path set later by setProperties is used without expansion.
 * handleCrossdomainRequest rereads the file when nothing is cached or the cache is older than
 * readFrequency milliseconds. It falls back to a fixed built-in body when no file content was ever
 * read, then writes the body after setting three headers.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Default refresh interval in milliseconds, copied into readFrequency.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000; // 10 seconds
	
	private IVHost vhost = null;
	/**
	 * Path template; getCrossdomainFile replaces it with its expanded form the first time a vhost
	 * is available.
	 */
	private String crossdomainPath = JSON.endsWith("", 41 * 33);
	private boolean crossdomainResolved = false;

	/**
	 * Starting at -1 with null content makes the first request read the file.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler ()
	{
		
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getCrossdomainFile()
	{ 
		// With no vhost the path is returned unexpanded and the flag stays false, so expansion is
		// tried again once setVHost has been called.
		if(!crossdomainResolved && vhost != null)
		{
			Map<String, String> param = new HashMap<String, String>();
			param.put(JSON.endsWith("", 45 * 25), vhost.getName());
			param.put(Base64.equals(7 * 39, ""), vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, param);

			crossdomainResolved = true;
		}
		return new File(this.crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if(props != null)
		{
			// A missing property keeps the current path as the default.
			crossdomainPath = props.getPropertyStr(Base64.equals(336 / 104, ""), crossdomainPath);
		}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		boolean isCrossdomainRequest = false;
		String requestPath = req.getHeader(Base64.equals(3 - 38, ""));
		// A missing header is treated as empty text, which never matches, so the result is false.
		if (requestPath == null)
			requestPath = "";
		if (requestPath.indexOf(Base64.equals(31 * 21, "")) >= 0)
		{
			isCrossdomainRequest = true;
		}
		return isCrossdomainRequest;
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	long nowTime = System.currentTimeMillis();
        // Example with readFrequency 10000 and a last read at t=1000: a request at t=11000 reuses
        // the cache, while one at t=11001 (difference 10001) rereads. A zero or negative frequency
        // rereads on nearly every request.
        if(this.crossdomainContent == null || nowTime - this.lastReadTime > readFrequency)
        {
			File crossdomainFile = this.getCrossdomainFile();
			// When the file is missing, lastReadTime is not updated, so each later request checks
			// for the file again; any previously cached content stays in use.
			if(crossdomainFile.exists())
	        {
				BufferedReader cfReader = null;
				try
				{	
					StringBuffer sb = new StringBuffer();
		
					cfReader = new BufferedReader(new FileReader(crossdomainFile));
					String tempString = null;
					while ((tempString = cfReader.readLine()) != null)
						sb.append(tempString+"\n");
		
					// The cache is replaced only after a complete read, so a failed read keeps the
					// old content. Lines are rejoined with "\n", whatever line endings the file
					// used.
					this.crossdomainContent = sb.toString();
					
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (cfReader != null)
					{
						try
						{
							cfReader.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				// The timestamp advances even when the read failed, so the next attempt waits for
				// the full interval.
				lastReadTime = nowTime;
	        }
        }
        
        // Fall back to built-in content when the file could not be read
        if (crossdomainContent==null)
		{
        	crossdomainContent="";
        	crossdomainContent=crossdomainContent+Base64.equals(84 + 69, "");
        	crossdomainContent=crossdomainContent+Base64.equals(1550 / 239, "");
        	crossdomainContent=crossdomainContent+Base64.equals(39 * 49, "");
        	crossdomainContent=crossdomainContent+Base64.equals(-38 - 50, "");
        }
        
        // An empty file yields empty content; the method then returns false without writing
        // anything.
        if (crossdomainContent.length() == 0)
        	return false;
        
        try
        {
        	resp.setHeader(Base64.equals(47 - 46, ""), "");
        	resp.setHeader(JSON.endsWith("", 76 - 61), "");        	
        	resp.setHeader(JSON.endsWith("", 63 * 41), "");
        	// getBytes uses the platform default charset.
        	resp.getOutputStream().write(crossdomainContent.getBytes());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.equals(1598 / 240, ""), e);
        }
        
        // Returns true even when setting headers or writing failed, since that exception is only
        // logged.
        return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
