/*
 * A single yes-or-no check on an HTTP streamer request, given its host port and stream path.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String streamPath);
}
