/*
 * Listener for the stages of one outgoing RTMP push connection, each identified by its
 * PushPublishRTMPNetConnectionSession. It covers connect start, success and failure, the handshake
 * result, session open, idle and close, validation and its result, and the creation and
 * destruction of the publisher session. The callbacks for connect, stream creation, publishing and
 * status messages also get the request function and the AMF parameters of the message. Three
 * further server-specific callbacks take the same arguments.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

public interface IPushPublishRTMPNotify
{
	void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onConnectFailure(PushPublishRTMPNetConnectionSession session);
	void onConnectStart(PushPublishRTMPNetConnectionSession session);
	void onConnectSuccess(PushPublishRTMPNetConnectionSession session);
	void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	/**
	 * Unlike the message callbacks it gets no AMF parameters, only the session, an output stream
	 * and an array of timecodes.
	 */
	void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] timecodes);
	void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);
	void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
	void onSessionClosed(PushPublishRTMPNetConnectionSession session);
	void onSessionIdle(PushPublishRTMPNetConnectionSession session);
	void onSessionOpened(PushPublishRTMPNetConnectionSession session);
	void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);
	void onValidateSession(PushPublishRTMPNetConnectionSession session);
	void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean validateConnectionSuccess);
}
