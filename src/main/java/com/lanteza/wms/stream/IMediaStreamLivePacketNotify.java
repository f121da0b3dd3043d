/*
 * Listener called with a stream and one live packet.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamLivePacketNotify
{
	void onLivePacket(IMediaStream stream, AMFPacket packet);
}
