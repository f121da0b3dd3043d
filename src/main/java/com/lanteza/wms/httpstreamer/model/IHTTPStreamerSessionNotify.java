/*
 * Listener called when an HTTP streamer session is created or destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	void onHTTPStreamerSessionCreate(IHTTPStreamerSession session);
	void onHTTPStreamerSessionDestroy(IHTTPStreamerSession session);
}
