package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the identification request (request type 5) an RTMPT client sends before opening its tunnel.
 * This server offers no identification service, so the answer is "not found" and the client goes on to open
 * the tunnel.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The status and content type are set even though the body is emptied, so the client gets
		// a typed, empty not-found reply.
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		response.setContentType("application/x-fcs");
		response.clearBody();
	}
}
