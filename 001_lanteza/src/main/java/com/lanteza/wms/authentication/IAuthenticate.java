package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticate
{
	boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response);
	boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseMessages);
	void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	void init(IVHost vhost, AuthenticationItem authenticationItem);
}
