package com.lanteza.wms.rest;

import com.lanteza.wms.server.Server;

import org.restlet.Request;
import org.restlet.data.Status;

/**
 * The licence check of the authorized REST routes: a call goes on (SUCCESS_OK) only when the running server's licence
 * includes the REST API (Server.isRESTAPIAvailable); otherwise it is refused with 403 Forbidden.
 */
public class WMSRESTAPILicense
{
	/**
	 * Null request gives 400; no server instance, or no REST API in its licence, gives 403.
	 */
	public static Status checkRESTAPIHeader(Request request)
	{
		if (request == null)
			return Status.CLIENT_ERROR_BAD_REQUEST;
		Server server = Server.getInstance();
		if (server == null || !server.isRESTAPIAvailable())
			return Status.CLIENT_ERROR_FORBIDDEN;
		return Status.SUCCESS_OK;
	}
}
