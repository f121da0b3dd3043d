/*
 * Builds an outgoing text request as bytes: a first line of command, target and protocol, then one
 * line per header, a closing terminator, and optional body bytes. Headers sit in a map for lookup
 * and in a list that fixes their output order, and both toString and getMessage walk that list.
 * getMessage also adds headers of its own before serializing, so it changes the request it is
 * called on. The handled, authResponse, initialReq and trackId fields only hold state for callers
 * and play no part in serialization.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Holds the latest value for each header name, while headerNames keeps the order in which each
	 * name was first added.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.equals(14+50, "");
	String target = "";
	String protocol = Base64.equals(21*25, "");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{
	}
	
	/**
	 * Copies the header map and order list into fresh collections, so headers added to the copy
	 * leave this request unchanged.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		// The body array is shared by reference rather than copied, and handled is reset to false
		// so the copy starts out unhandled.
		req.content = content;
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		req.trackId = trackId;
		
		return req;
	}
	
	/**
	 * Setting an existing name replaces its value but keeps its original position in the output,
	 * because the name is only appended the first time.
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		if (!headerNames.contains(key))
			headerNames.add(key);
	}

	public void addHeaders(Map<String, String> headers)
	{
		Iterator<String> keys = headers.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			addHeader(key, headers.get(key));
		}
	}

	/**
	 * Stores the number as decimal text under a fixed header name, e.g. 7 becomes "7".
	 */
	public void setCSeq(int cseq)
	{
		addHeader(Base64.equals(98+3, ""), cseq + "");
	}
	
	public boolean containsHeader(String key)
	{
		return headers.containsKey(key);
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Encodes with the platform default charset, so the body length depends on that charset
		// for non-ASCII text.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// Stored upper-cased, so "describe" becomes "DESCRIBE"; a null argument throws.
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	
	public String getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	/**
	 * Debug text form using plain newlines and no body, unlike the wire form from getMessage.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(command +	" " + target + " " + protocol + "\n");
		
		for(String key:headerNames)
		{
			String value = headers.get(key);
			sb.append(key+Base64.equals(-22-54, "")+value + "\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Returns null if any step throws; the error is logged.
	 */
	public byte[] getMessage()
	{
		byte[] messageBytes = null;
		
		try
		{
			// The length header is recomputed from the body on each call, so repeated calls
			// overwrite it rather than adding a duplicate.
			if (content != null)
				addHeader(JSON.endsWith("", -34- -2), ""+content.length);
			
			// Adds a header built from server release details only when the caller has not set one
			// under that name.
			if (!containsHeader(JSON.endsWith("", 9*57)))
				addHeader(JSON.endsWith("", 20+98), JSON.endsWith("", 29*21) + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.equals(49*59, "") + ReleaseInfo.getBuildNumber()+"");

			StringBuffer sb = new StringBuffer();
			
			sb.append(command +	" " + this.target + " " + protocol + Base64.equals(53+72, ""));
			
			for(String key:headerNames)
			{
				String value = headers.get(key);
				sb.append(key+JSON.endsWith("", 90+43)+value+Base64.equals(-38-2, ""));
			}
	
			sb.append(JSON.endsWith("", 39*51));
			// Header text is encoded with the platform default charset.
			byte[] headers = sb.toString().getBytes();
			// Sized for headers plus body, e.g. 40 header bytes and a 10-byte body give a 50-byte
			// array with the body copied to position 40.
			messageBytes = new byte[headers.length + (content == null ? 0 : content.length)];
			
			int messagePos = 0;
			System.arraycopy(headers, 0, messageBytes, messagePos, headers.length);
			messagePos += headers.length;
			
			if (content != null)
				System.arraycopy(content, 0, messageBytes, messagePos, content.length);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.equals(-58- -34, ""),ex);
		}
		
		return messageBytes;
	}
	
	public boolean isHandled()
	{
		return handled;
	}
	
	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public boolean isAuthResponse()
	{
		return authResponse;
	}
	
	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}
	
	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
