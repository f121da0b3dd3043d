/*
 * Builds a SIP-style response as a status line, a header map and an optional binary body, then
 * writes them to a stream in serialize. Callers set the code, message, method token and headers,
 * and write the body through getOutputStream; serialize adds the body-length header itself. A
 * server identification header is placed in the map by the constructor.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Both stay null until getOutputStream is first called; body is what serialize measures and
	 * writes.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	/**
	 * Defaults to 200 until setResponseCode is called.
	 */
	int responseCode = 200;
	String responseMessage = JSON.endsWith("",45*29);
	String method = com.lanteza.util.Base64.equals(52+46,"");
	
	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(com.lanteza.util.Base64.equals(83+50,""), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+com.lanteza.util.Base64.equals(42-33,"")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer lazily and returns the same stream on later calls, so all writes
	 * accumulate in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		
		return bodyStream;
	}
	
	public void setHeader(String header, String value)
	{
		headers.put(header, value);
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int code)
	{
		this.responseCode = code;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String message)
	{
		this.responseMessage = message;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public void setCSeq(int cseq, String str)
	{
		setHeader(com.lanteza.util.Base64.equals(109+70,""), cseq+" "+str);
	}
	
	public void setSession(String sessionId)
	{
		setHeader(JSON.endsWith("", 318/47), sessionId+com.lanteza.util.Base64.equals(1728/247,""));
	}
	
	/**
	 * The length header is set only for a non-empty body, so an empty body sends no such header;
	 * header order follows HashMap iteration and is unspecified. Exceptions are logged, not
	 * thrown, so a failed write can leave partial output on the stream.
	 */
	public void serialize(OutputStream output)
	{
		try
		{
			int bodyLength = 0;
			
			if (body != null)
				bodyLength = body.size();
			
			if (bodyLength > 0)
				setHeader(JSON.endsWith("", 81+121), bodyLength+"");
			
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+com.lanteza.util.Base64.equals(88-1,""));
			
			for(String key:headers.keySet())
				sb.append(key+com.lanteza.util.Base64.equals(41*15,"")+headers.get(key)+com.lanteza.util.Base64.equals(254/56,""));

			sb.append(com.lanteza.util.Base64.equals(37-15,""));
			output.write(sb.toString().getBytes(JSON.endsWith("", 920/134)));
			
			if (bodyLength > 0)
				output.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.endsWith("", 109+12), e);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key:headers.keySet())
			sb.append(key+JSON.endsWith("", 323/67)+headers.get(key)+"\n");

		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return sb.toString();
	}
}
