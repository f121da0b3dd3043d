/*
 * Pairs one Smooth Streaming HTTP request with an integer request type, as mutable fields behind
 * IHTTPStreamerRequestContext.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

public class HTTPStreamerSmoothStreamingRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	/**
	 * Zero until setRequestType; no values are defined here, so callers give the number its
	 * meaning.
	 */
	private int requestType = 0;

	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
