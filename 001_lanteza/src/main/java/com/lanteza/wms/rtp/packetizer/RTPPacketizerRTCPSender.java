package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
	}

	public int sendRTCP(OutputStream os, RTPPacketizerMPEG4AAC param2, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTs)
	{
		return 0;
	}

	public int sendRTCP(OutputStream outStream, RTPPacketizerMPEG4LATM param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		return 0;
	}

	public int sendRTCP(OutputStream outStream, RTPPacketizerRFC2190H263 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		return 0;
	}

	public int sendRTCP(OutputStream outStream, RTPPacketizerRFC2250MP3 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		return 0;
	}

	public int sendRTCP(OutputStream out, RTPPacketizerRFC3984H264 param2, IMediaStream stream, RTPTrack track, AMFPacket packet, long offset)
	{
		return 0;
	}

	public int sendRTCP(OutputStream outputStream, RTPPacketizerRFCXXXXH265 param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset)
	{
		return 0;
	}

	public int sendRTCP(OutputStream outputStream, RTPPacketizerSpeex param2, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset)
	{
		return 0;
	}
}
