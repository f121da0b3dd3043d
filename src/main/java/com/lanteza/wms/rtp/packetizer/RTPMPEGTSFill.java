package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// stuffing bytes (0xFF) for transport stream adaptation fields, one packet long
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		// Filled once at class load and shared; callers copy from it and must never write into it.
		Arrays.fill(FILL, (byte)0xFF);
	}
}
