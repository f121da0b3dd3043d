/*
 * Listener given an H.264 video packet of a stream together with its parsed SEI messages.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

public interface IMediaStreamH264SEINotify
{
	void onVideoH264Packet(IMediaStream stream, AMFPacket h264packet, H264SEIMessages seiMessages);
}
