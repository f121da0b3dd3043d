package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderAMFPacketHolder
{
	public boolean isDoubleRateGetFrame;
	public AMFPacket packet;
	public long systime;

	public TranscoderAMFPacketHolder(Object packet)
	{
	}
}
