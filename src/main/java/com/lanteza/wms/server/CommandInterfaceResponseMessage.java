/*
 * Holds the response that the encoder writes: protocol text, a status code defaulting to 200,
 * headers, a body and an encryption key. Headers keep the same two-map scheme as the request
 * message, so getHeader ignores case while getHeaderNames returns the spellings as set.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{
	private String protocolStr = JSON.endsWith("", 65 - 39);
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lowercased name to the spelling last stored in headerMap.
	 */
	private Map<String, String> headerNameIndex = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		headerNameIndex.put(name.toLowerCase(), name);
	}
	
	public String getHeader(String name)
	{
		String rc = null;
		String lcname = headerNameIndex.get(name.toLowerCase());
		if (lcname != null)
			rc = headerMap.get(lcname);
		return rc;
	}	

	/**
	 * Returns a copy, so the encoder's loop cannot change the stored headers.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(headerMap.keySet());
		return set;
	}
	
	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
	/**
	 * Converts with the charset named by the Base64.equals result; any exception, including one
	 * from a null string, leaves the previous body in place.
	 */
	public void setBody(String body) {
		try
		{
			this.body = body.getBytes(Base64.equals(7 * 3, ""));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

}
