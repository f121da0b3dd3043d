/*
 * Adapts a server response message for the HTTP streamer. Its methods pass send-header, send-body,
 * protocol and forced content length settings straight to the wrapped message. toString gives a
 * short line with the status code, body length and, for partial responses, the range header.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Iterator;
import java.util.Map;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResp)
	{
		resp = rtmpResp;
		// Applies the minimal default header set to the wrapped message as the response is
		// created.
		rtmpResp.initHeadersMinimal();
	}

	/**
	 * Both this method and setForcedContentLength set the same forced length. This one takes a
	 * long, the other takes an int.
	 */
	public void setContentLength(long len)
	{
		resp.setForcedContentLength(len);
	}

	public void setProtocolStr(String protocolStr)
	{
		resp.setProtocolStr(protocolStr);
	}

	public void setSendHeader(boolean sendHeader)
	{
		resp.setSendHeader(sendHeader);
	}
	
	public boolean isSendHeader()
	{
		return resp.isSendHeader();
	}

	public void setSendBody(boolean sendBody)
	{
		resp.setSendBody(sendBody);
	}
	
	public boolean isSendBody()
	{
		return resp.isSendBody();
	}

	public void setForcedContentLength(int contentLength)
	{
		resp.setForcedContentLength(contentLength);
	}
	
	public long getForcedContentLength()
	{
		return resp.getForcedContentLength();
	}

	@Override
	public String toString()
	{
        String range = "";

        // The range part is added only for 206 responses. Every other status leaves it empty.
        if (resp.getResponseCode() == 206)
        {
        	Iterator iterator = resp.getHeaders().entrySet().iterator();
        	while (iterator.hasNext())
			{
        		Map.Entry ent = (Map.Entry) iterator.next();
        		if (ent.getKey() == Base64.equals(1024 / 204, ""))
        		{
        			// The first matching header ends the search.
        			range = JSON.endsWith("", 25 + 83) + (String) ent.getValue();
        			break;
        		}
			}
        }
        
        return String.format(JSON.endsWith("", 111 - 8), resp.getResponseCode(), resp.getBodyLength(), range);
	}
	
}
