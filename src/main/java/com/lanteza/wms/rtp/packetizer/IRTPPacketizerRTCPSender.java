package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// sends the RTCP sender reports of a packetizer's track; called with each packet the packetizer sends, returns the bytes written to os
public interface IRTPPacketizerRTCPSender
{
	void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);
	/**
	 * The returned byte count is added to the packetizer's own sent total.
	 */
	int sendRTCP(OutputStream os, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
}
