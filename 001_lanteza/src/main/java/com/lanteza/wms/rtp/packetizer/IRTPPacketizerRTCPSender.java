package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer);
	int sendRTCP(OutputStream os, RTPPacketizerMPEG4AAC param2, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTs);
	int sendRTCP(OutputStream outStream, RTPPacketizerMPEG4LATM param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);
	int sendRTCP(OutputStream outStream, RTPPacketizerRFC2190H263 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);
	int sendRTCP(OutputStream outStream, RTPPacketizerRFC2250MP3 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode);
	int sendRTCP(OutputStream out, RTPPacketizerRFC3984H264 param2, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset);
	int sendRTCP(OutputStream outputStream, RTPPacketizerRFCXXXXH265 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset);
	int sendRTCP(OutputStream outputStream, RTPPacketizerSpeex param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset);
}
