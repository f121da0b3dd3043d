/*
 * Authentication hook for a SIP request within an RTP session; it gets the request and the
 * responses and returns a boolean outcome.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses);
}
