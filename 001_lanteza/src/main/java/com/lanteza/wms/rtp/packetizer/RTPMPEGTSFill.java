package com.lanteza.wms.rtp.packetizer;

public class RTPMPEGTSFill
{
	public static final int FILL = 1;
}
