/*
 * Builds RTCP sender report packets from a fixed 28-byte template and converts millisecond times
 * to 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Provides basic functionality for creating RTCP packets
 *
 */
public class RTCPUtils
{

	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	public static final byte[] SR_PACKET = new byte[] { (byte)0x80, (byte)200, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public static byte[] createSenderReport(RTPTrack track, long ntpTimeMsw, long ntpTimeLsw, long rtpTime, long octetCount)
	{
		byte[] data = null;
		
		try
		{
			data = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, data, 0, data.length);
			// Fields go into a copy of the template at offsets 4, 8, 16, 20 and 24, so the shared
			// constant stays unchanged.
			int index = 4;
			BufferUtils.longToByteArray(track.getSSRC(), data, index, 4);
			index += 4;
			BufferUtils.longToByteArray(ntpTimeMsw, data, index, 8);
			index += 8;
			BufferUtils.longToByteArray(ntpTimeLsw, data, index, 4);
			index += 4;
			BufferUtils.longToByteArray(rtpTime, data, index, 4);
			index += 4;
			BufferUtils.longToByteArray(octetCount, data, index, 4);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.equals(1677, ""), e);
		}
		
		return data;
	}

	public static long toNtpTime(long msec)
	{
		// Times before msb0baseTime count from msb1baseTime and set the top bit, and later times
		// count from msb0baseTime. For msec = msb1baseTime + 1500, the offset is 1500, seconds is
		// 1, the fraction is 500 * 2^32 / 1000 = 0x80000000 and msb is 0x80000001, giving
		// 0x8000000180000000.
		boolean msbActiveFlag1 = msec < msb0baseTime;

		long offset;
		if (msbActiveFlag1)
		{
			offset = msec - msb1baseTime;
		}
		else
		{
			offset = msec - msb0baseTime;
		}
		long seconds = offset / 1000;

		long fraction = ((offset % 1000) * 0x100000000L) / 1000;
		long msb = seconds;
		if (msbActiveFlag1)
		{
			msb |= 0x80000000L;
		}
		long time = (msb << 32) | fraction;

		return time;
	}
}
