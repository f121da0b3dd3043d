/*
 * Listener contract with one callback per RTSP method, from ANNOUNCE through TEARDOWN. Each
 * callback gets three things: the RTP session the request belongs to, the parsed request, and the
 * RTSPResponseMessages collection for that request. An implementation answers by adding responses
 * to that collection, which writes them out in the order they were added and can mark the
 * connection to be closed once they are sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
	void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses);
}
