package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Adds only setDePacketizer to the base contract. Every other method repeats a base signature.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	boolean canHandle(RTPTrack track);
	WMSProperties getProperties();
	RTPReceiverReportHandler getReceiverReportHandler();
	void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int dataOffset, int dataLength);
	void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int dataOffset, int dataLength);
	void init(RTPContext rtpContext, RTPDePacketizerItem item);
	void setDePacketizer(IRTPDePacketizer depacketizer);
	void setProperties(WMSProperties properties);
	void shutdown(RTPTrack track);
	void startup(RTPTrack track);
}
