package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPReceiverReportHandler
{
	public boolean fillInRTCP(byte[] response, int pos, long ntpTimestamp)
	{
		return false;
	}

	public void handleRTPPacket(SocketAddress inSocketAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
	}
}
