package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

// hands out random non-zero 32 bit SSRCs (RFC 3550 8.1: chosen at random so that sources don't collide)
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private final SecureRandom random = new SecureRandom();
	private long lastSSRC = 0;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// Masked to an unsigned 32 bit value. Zero and a repeat of the previous SSRC are drawn
			// again.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || ssrc == lastSSRC);
		lastSSRC = ssrc;
		return ssrc;
	}
}
