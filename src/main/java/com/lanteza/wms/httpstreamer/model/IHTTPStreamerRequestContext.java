/*
 * Gives an HTTP streamer the request being served and its type code.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

public interface IHTTPStreamerRequestContext
{
	IHTTPRequest getRequest();
	int getRequestType();
}
