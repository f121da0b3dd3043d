/*
 * Contract for turning AMF media packets into RTP packets for one track. init binds the packetizer
 * to an application instance and a session. After that, handleAMFPacket writes the packets for one
 * media packet to an output stream and flushPackets writes the pending ones, and getDescribeInfo
 * supplies the SDP data of the track. The packet and RTCP octet counters are what
 * RTPPacketizerRTCPSender puts into its sender reports.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket);
	int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack);
	long getByteCount();
	RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket configPacket, int channels, int sampleRate);
	int getNextSequence();
	long getPacketCount();
	long getRTCPOctetCount();
	int getSDPTypeId();
	int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTs);
	void init(IApplicationInstance appInstance, RTPSession rtpSession);
	boolean isRTPWrapped();
	void resetSequence();
	void setRTPWrapped(boolean isRTPWrapped);
	void setSDPTypeId(int sdpTypeId);
}
