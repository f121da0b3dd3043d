package com.lanteza.wms.httpstreamer.model;

/**
 * The outcome of HTTPStreamerAdapterBase.getOrCreateSession: the session, and whether it was created by this request.
 */
public class HTTPSessionGetResponse
{
	/**
	 * Stays false when an existing session was found and returned instead of created.
	 */
	public boolean didCreate = false;
	public IHTTPStreamerSession httpStreamerSession = null;
}
