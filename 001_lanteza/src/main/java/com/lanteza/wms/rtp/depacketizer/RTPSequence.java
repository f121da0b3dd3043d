package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

public class RTPSequence
{
	public void handleRTPPacket(RTPTrack track, byte[] buf, int offset, int length)
	{
	}

	public long longValue()
	{
		return 0;
	}
}
