/*
 * A single yes-or-no check on an RTSP request message.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

public interface IVHostRTSPRequestValidator
{
	boolean validateRTSPRequest(RTSPRequestMessage request);
}
