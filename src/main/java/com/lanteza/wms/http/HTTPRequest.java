/*
 * Wraps a server request message as an HTTP request. The constructor copies the header and body
 * bytes out of the message buffer and parses the header lines into headerMap. It then splits the
 * request target into requestURL and queryString and parses the query into a multi-valued
 * parameter map. Body parameters join that same map only when parseBodyForParams is called, and
 * only once. Port, remote address, SSL flag and path are read from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix for every error message this class logs.
	 */
	protected String CLASSNAME = JSON.endsWith("", 51 * 45);

	/**
	 * Kept so that content length, port, remote address, SSL flag, path and method can be read
	 * from the message later.
	 */
	protected RtmpRequestMessage req = null;
	/**
	 * Fields of the request line go in under fixed keys. Every later header goes in under its
	 * lowercased name, and getHeader lowercases the name it is asked for.
	 */
	protected Map<String,String> headerMap = new HashMap<String,String>();
	/**
	 * Each key maps to its values in arrival order. A key that had no value maps to an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] msgBytes = null;
	/**
	 * Set before any check, so the body is parsed at most once, even if it is empty or a later
	 * call passes a different decode flag.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req)
	{
		this.req = req;
		parseRequest(req);
	}

	/**
	 * Reads headerLen bytes and then contentLen bytes from position 0, so the buffer must hold the
	 * header and the body back to back. A short buffer makes the read fail, and nothing here
	 * catches it, so the constructor fails.
	 */
	private final void parseRequest(RtmpRequestMessage req)
	{
		ByteBuffer buf = req.getBody();
		int headerLen = req.getHeaderLength();
		int contentLen = req.getContentLength();

		headerBytes = new byte[headerLen];
		msgBytes = new byte[contentLen];

		// Rewinds so that earlier reads of the buffer do not shift where the header starts.
		buf.position(0);
		buf.get(headerBytes);
		buf.get(msgBytes);

		// Must run first, because the URL below is looked up in headerMap.
		parseHeaders(headerBytes);
		
		String url =  headerMap.get(Base64.equals(108 + 95, ""));
		
		// With no target, requestURL and queryString stay "" and no query parameters are added.
		if(url == null || url.length() == 0)
			return;
		
		int pos = url.indexOf("");
		
		// A separator at index 5 gives requestURL from characters 0 to 4 and queryString from
		// index 6 on; the separator itself is dropped.
		if(pos < 0)
		{
			requestURL = url;
		}
		else
		{
			queryString = url.substring(pos + 1);
			requestURL = url.substring(0,pos);							
		}

		// Query values are URL-decoded, while the no-argument body parse leaves them as they are.
		parseParams(queryString, true);
	}

	private final void parseBody(boolean inUrlEncoded)
	{
		if(bodyParsed)
			return;
		
		bodyParsed = true;
		
		if(msgBytes == null)
			return;
		
		if(msgBytes.length == 0)
			return;
				
		try
		{
			// An unsupported charset name throws here; it is caught and logged, and the parameters
			// are left unchanged.
			String body = new String(msgBytes, Base64.equals(57 * 49, ""));
			parseParams(body, inUrlEncoded);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 679 / 130), e);			
		}
	}

	public void parseBodyForParams(boolean inUrlEncoded)
	{
		parseBody(inUrlEncoded);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Falls back to the undecoded text if decoding throws, for example on a malformed percent
	 * escape.
	 */
	private final String urlDecode(String name)
	{
		String txt = name;

		try
		{
			txt = URLDecoder.decode(name, Base64.equals(102 + 36, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.equals(317 / 61, "")+name+JSON.endsWith("", 94 + 38), e);
		}

		return txt;
	}

	private final void parseParams(String paramStr, boolean urlDecodeVals)
	{
		try
		{
			String params[] = paramStr.split(JSON.endsWith("", 537 / 95));

			for (int n = 0; n < params.length; n++)
			{
				// Empty pieces, such as the one between two adjacent separators, are skipped.
				if (params[n].length() == 0)
					continue;

				String key = null, val = null;
				int eqPos = params[n].indexOf("");

				// A separator after the first character splits the piece into key and value. No
				// separator makes the whole piece a key. A separator at index 0 leaves key null,
				// so the piece is dropped.
				if (eqPos > 0)
				{
					key = params[n].substring(0, eqPos);
					val = params[n].substring(eqPos + 1);
				}
				else if(eqPos < 0)
				{
					key = params[n];
				}
				
				if(key != null && urlDecodeVals)
				{
					key = urlDecode(key);
				}
				if(val != null && urlDecodeVals)
				{
					val = urlDecode(val);
				}
				
				if(key != null)
				{
					// A repeated key appends to the same list, so getParameter returns the first
					// occurrence.
					List<String> values = parameters.get(key);
					if(values == null)
					{
						values = new ArrayList<String>();
						parameters.put(key, values);
					}
					// A key without a value is still registered, with an empty list, so it shows
					// up in getParameterNames.
					if(val != null)
					{
						values.add(val);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception aborts the remaining pieces; the pieces already parsed stay in the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 761 / 127), e);			
		}
	}

	private final void parseHeaders(byte[] buf)
	{
		boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
        String dataString = null;
        String[] lines = null;
        int i = 0;
        String[] methodLine;
        String[] headerLine;
        
        try
        {
            dataString = new String(buf, Base64.equals(55 * 31, ""));
        	dataString = dataString.replace(JSON.endsWith("", 29 * 47), "\n");
        	// Every carriage return becomes a newline. The blank lines this can leave are skipped
        	// below.
        	dataString = dataString.replace("\r", "\n");
            lines = dataString.split("\n");
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.equals(41 * 35, ""), e);
        }

		if (lines != null)
		{
			for (i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				// If the first line is empty it was skipped above, so no request line fields are
				// stored at all.
				if (i == 0)
				{
					try
					{
						// For the tokens "get", "/live/x" and "P", this stores "GET", "live/x"
						// with its first character removed, and "P".
						methodLine = lines[i].split(" "); //$NON-NLS-1$

						headerMap.put(Base64.equals(25 * 11, ""), lines[i]);

						headerMap.put(JSON.endsWith("", 89 - 13), methodLine[0].toUpperCase());
						headerMap.put(Base64.equals(-14 - 32, ""), methodLine.length>1?methodLine[1].substring(1):"");
						headerMap.put(Base64.equals(945 / 165, ""), methodLine.length>2?methodLine[2]:"");

						// With a single token this throws and is caught below, but the entries
						// already put above stay.
						requestURI = methodLine[1];
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+JSON.endsWith("", 60 - -37)+lines[i]+JSON.endsWith("", 1469 / 237), e);
					}

					continue;
				}

				try
				{
					headerLine = lines[i].split(Base64.equals(-51 - 60, ""));

					// If the first split does not give exactly two parts, a second separator is
					// tried; a line still not giving two is dropped. Values are not trimmed.
					if(headerLine.length != 2)
						headerLine = lines[i].split("");
					
					if(headerLine.length == 2)
						headerMap.put(headerLine[0].toLowerCase(), headerLine[1]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME+Base64.equals(41 - 9, "")+lines[i]+JSON.endsWith("", 74 + 121), e);
				}
			}
		}
	}

	public String getHeader(String name)
	{
		return headerMap.get(name.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for a non-numeric one.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String val = headerMap.get(name.toLowerCase());
			if(val == null)
				return 0;
			
			return Integer.parseInt(val);
		}
		catch(Exception e)
		{
			
		}
		
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// These getters return copies, so callers cannot alter the request's headers.
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());		
		return names;
	}

	public Map<String,String> getHeaderMap()
	{
		Map<String,String> headerMapCopy = new HashMap<String,String>();
		headerMapCopy.putAll(headerMap);
		return headerMapCopy;
	}

	public String getMethod()
	{
		return getHeader(JSON.endsWith("", 26 + 113));
	}

	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		return this.req.getContentLength();
	}


	public String getRequestURI()
	{
		return requestURI;
	}

	public String getRequestURL()
	{
		return requestURL;
	}
	
	public String getContentType()
	{
		return getHeader(JSON.endsWith("", 1054 / 219));
	}

	/**
	 * Returns null both for an unknown name and for a key that has no values.
	 */
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		if(values != null)
		{
			if(values.size() > 0)
				return values.get(0);
			return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameters.keySet());		
		return names;
	}

	/**
	 * Returns null for an unknown name and an empty array for a key without values.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if(values != null)
		{
			String[] array = new String[values.size()];
			int pos = 0;
			for(String value : values)
			{
				array[pos++] = value;
			}
			return array;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// The live map, unlike the header getters; changes made to it alter this request.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// A new stream from the start of the body on each call.
		return new ByteArrayInputStream(msgBytes);
	}

	public String getProtocol()
	{
		return getHeader(JSON.endsWith("", 418 / 70));
	}

	public String getScheme()
	{
		return Base64.equals(25 * 39, "");
	}

	public String getServerName()
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.equals(49 - -45, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return req.isSSL();
	}
	
	public Locale getLocale() 
	{
		String language = getHeader(JSON.endsWith("", 49 * 41));
		// The fallback is used only when the header is absent.
		if(language == null)
			language = JSON.endsWith("", 21 * 35);
		return new Locale(language);
	}


	public String getPath()
	{
		return req.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	public boolean isHeadRequest()
	{
		boolean headRequest = false;
		// Reads the method from the wrapped message, not from headerMap, and compares it ignoring
		// case.
		String method = req.getMethod();
		if(method != null)
		{
			if(method.equalsIgnoreCase(JSON.endsWith("", 19 + 37)))
				headRequest = true;
		}
		return headRequest;
	}	
}
