/*
 * Holds one decoded request: request-line parts, headers, query parameters, body and an optional
 * session reference. Headers and query parameters each keep two maps: one from the received name
 * to its value, and one from the lowercased name to that received name. As a result, getHeader and
 * getQueryParam match names regardless of case, while the name getters return the original
 * spellings. The decoder sets the fields, then calls decodeMessage to fill the query maps from the
 * path.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage 
{
	private String path = "";
	private String method = "";
	private String protocolStr = JSON.endsWith("", 59 * 9);
	private int contentLength = 0;
	
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lowercased header name to the spelling last stored in headerMap.
	 */
	private Map<String, String> headerNameIndex = new HashMap<String, String>();

	private Map<String, String> queryParams = new HashMap<String, String>();
	private Map<String, String> queryNameIndex = new HashMap<String, String>();

	private byte[] body = null;
	private IoSession ioSession = null;
	
	/**
	 * Fills the query maps from the part of path after idx using HTTPUtils.splitQueryStr. A null
	 * result adds nothing, and any exception is swallowed, keeping entries added before it.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int idx = path.indexOf("");
				if (idx >= 0)
				{
					String queryStr = path.substring(idx+1);
					Map<String, String> info = HTTPUtils.splitQueryStr(queryStr);
					if (info != null)
					{
						Set<String> keys = info.keySet();
						for (String key : keys)
						{
							queryParams.put(key, info.get(key));
							// A later key that differs only in case replaces this index entry, so
							// lookups reach that spelling while both values stay in queryParams.
							queryNameIndex.put(key.toLowerCase(), key);
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Setting a name again in different case leaves both spellings in headerMap, and
	 * getHeaderNames lists both, but getHeader returns the value of the spelling set last.
	 */
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		headerNameIndex.put(name.toLowerCase(), name);
	}
	/**
	 * Returns null when no header of that name has been set in any case.
	 */
	public String getHeader(String name)
	{
		String rc = null;
		String lcname = headerNameIndex.get(name.toLowerCase());
		if (lcname != null)
			rc = headerMap.get(lcname);
		return rc;
	}
	
	public String getQueryParam(String name)
	{
		String rc = null;
		String lcname = queryNameIndex.get(name.toLowerCase());
		if (lcname != null)
			rc = queryParams.get(lcname);
		return rc;
	}
		
	/**
	 * Returns a new set, so changes to it do not touch the message.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(queryParams.keySet());
		return set;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(headerMap.keySet());
		return set;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * Returns the live map; entries put into it directly bypass headerNameIndex, so getHeader will
	 * not find them.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
	
	
}
