package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// turns the RTP/RTCP packets of a track into the stream's packets
public interface IRTPDePacketizer
{
	void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem);
	/**
	 * Chooses whether this depacketizer takes the track. The AAC one accepts any audio track; the
	 * MPEG-TS one matches on the sample type.
	 */
	boolean canHandle(RTPTrack rtpTrack);
	void startup(RTPTrack track);
	void shutdown(RTPTrack track);
	void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead);
	void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int bytesRead);
	RTPReceiverReportHandler getReceiverReportHandler();
	WMSProperties getProperties();
	void setProperties(WMSProperties properties);
}
