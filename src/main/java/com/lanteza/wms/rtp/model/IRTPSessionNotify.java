/*
 * Listener contract told when an RTP session is created and when it is destroyed.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPSessionNotify
{
	void onRTPSessionCreate(RTPSession session);
	void onRTPSessionDestroy(RTPSession session);
}
