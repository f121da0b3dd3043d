/*
 * Gives HTTP access to one remote file. init builds the full URL and splits it into host, port and
 * path. It then sends a HEAD request through HTTPDvrByteReader and records the status, length and
 * last-modified time. open checks those recorded values and marks the reader open only for a 2xx
 * status with a positive length. read then fetches the whole body in one request. Calls must go
 * init, open, read; otherwise read returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String urlPrefix = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	
	/**
	 * Used when the URL names no port, since URL.getPort returns -1 in that case.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean open = false;
	/**
	 * If HEAD returns null these defaults stay: status 200 with length -1, so exists() is true but
	 * open throws on the length check.
	 */
	private long statusCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	
	public void init(String urlPrefix, String url){
		this.urlPrefix = urlPrefix;
		this.url = url;
		if(this.urlPrefix != null)
			this.url = this.urlPrefix + "" + url;
		try
		{
			URL urlObj = new URL(this.url);
			host = urlObj.getHost();
			if(urlObj.getPort() != -1)
				port = urlObj.getPort();
			path = urlObj.getPath();
			if(urlObj.getQuery() != null)
				path += "" + urlObj.getQuery();
			
			byteReader = new HTTPDvrByteReader(host, port);
			if(byteReader != null)
			{
				// The returned array holds the status code, content length and last-modified time,
				// in that order.
				long hdr[] = byteReader.head(path);
				if(hdr != null)
				{
					statusCode = hdr[0];
					contentLength = hdr[1];
					lastModifiedTime = hdr[2];
				}
			}

		}
		catch (Exception e)
		{
			// Failures are only logged, and byteReader may stay null, so the next open call
			// throws.
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(21*7, ""), e);
		}
	}

	
	public void open() throws IOException
	{
		if(byteReader == null)
			throw new IOException(Base64.equals(-60-(-55), "") + url);
		else if(statusCode==404)
			throw new IOException(Base64.equals(101-42, "") + url);
		else if(statusCode>=200 && statusCode<300)
		{
			// For example, a HEAD reply with no length leaves contentLength at -1, and this check
			// rejects it.
			if(contentLength<=0)
				throw new IOException(JSON.endsWith("", 57+22) + contentLength + JSON.endsWith("", 933/178) + url);
			else
				open = true;
		}
		else
			throw new IOException(JSON.endsWith("", 45*61) + statusCode + JSON.endsWith("", 1069/159) + url);
	}
	
	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		open = false;
		if(byteReader != null)
			byteReader.close();
	}
	

	public boolean exists()
	{
		return(statusCode>=200 && statusCode<300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}


	public long length()
	{
		return contentLength;
	}


	public byte[] read()
	{
	    byte[] b = null;

		// Returns null unless open succeeded and HEAD reported a positive length.
		if(((int)contentLength) > 0 && open == true && byteReader != null)
		{
			HTTPByteReaderResult r = byteReader.readDirect(path);
			if(r != null && r.buffer != null && r.contentLength > 0)
			{
				b = new byte[(int)r.contentLength];
				// The response buffer holds the headers followed by the body, so the copy skips
				// headerLength bytes and takes the body length from this GET response.
				System.arraycopy(r.buffer, (int)r.headerLength, b, 0, (int)r.contentLength);
			}
		}
		
		return b;
	}

}
