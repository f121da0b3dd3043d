/*
 * Listener told when writing a response message starts and when it stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	void onResponseWriteStart(RtmpResponseMessage message);
	void onResponseWriteStop(RtmpResponseMessage message);
}
