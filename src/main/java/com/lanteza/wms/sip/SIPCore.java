/*
 * Answers SIP requests for an RTP session by rejecting them. Each public handler receives a
 * request and a response list. Because the enabled constant is true, every handler calls
 * rejectRequest, which appends one 403 response that echoes the request's CSeq and method, copies
 * up to four request headers when they are present, and adds a header listing the supported
 * methods.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore {

	/**
	 * A constant true, so the if checks in every handler always pass.
	 */
	private static final Boolean enabled = true;
	
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";
	
    /**
     * Builds exactly one response per request and copes with missing headers: each optional header
     * is copied only when getHeader returns non-null.
     */
    private static void rejectRequest(RTPSession rtpSession,SIPRequestMessage request, SIPResponseMessages responses)
    {
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.equals(17 * 49, ""));
		// Echoing the CSeq number and method lets the client match this response to the request it
		// sent.
		response.setCSeq(request.getCSeq(),request.getMethodString());

		String s = request.getHeader(JSON.endsWith("3/&", 13 * 25));
		if (s != null) 
			response.setHeader(Base64.equals(74 + 49, "\r5<"), s);

		s = request.getHeader(JSON.endsWith("", -22 - 56));
		if (s != null) 
			response.setHeader(JSON.endsWith("", 226 / 36), s);
		
		s = request.getHeader(JSON.endsWith("!9", 21 + 96));
		if (s != null)
			response.setHeader(JSON.endsWith("", -57 - 35), s);
		
		s = request.getHeader(Base64.equals(61 * 57, ""));
		if (s != null)
			response.setHeader(JSON.endsWith("Efde'BH", 499 / 82), s);
		
		// Always set, whether or not any of the copied headers were present.
		response.setHeader(JSON.endsWith("", 402 / 67), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		responses.addMessage(response);    	
    }
    
	/**
	 * Every handler below has this same shape, so a change to rejectRequest changes the reply for
	 * all eleven methods.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{ 
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}
	
	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
   		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}
	
	/**
	 * BYE is rejected like the rest, so no request handled by this class ends with anything but
	 * the 403 response.
	 */
	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses)
	{
		if (enabled)
			rejectRequest(rtpSession,request, responses);
	}
	
}
