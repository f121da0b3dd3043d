package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * IHTTPResponse over the server's response message: headers, status and body go to the message, which the
 * session handler writes out.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Null only when a subclass uses the no-argument constructor and does not set it, since every
	 * method here dereferences it.
	 */
	public RtmpResponseMessage resp = null;
	private boolean headResponse = false;

	// for subclasses that set up the response message themselves
	protected HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		// HTTP headers are initialised as soon as the message is attached, so later setHeader
		// calls go into an HTTP header block.
		this.resp = resp;
		resp.initHeadersHTTP();
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	/**
	 * A response to a HEAD request: headers only, no body is sent.
	 */
	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
		// The flag and the message's send-body switch are kept opposite: true here turns body
		// sending off.
		resp.setSendBody(!headResponse);
	}

	@Override
	public String toString()
	{
		return "HTTPResponse{code:" + resp.getResponseCode() + ", length:" + resp.getBodyLength() + "}";
	}
}
