/*
 * Decodes an SCTE-35 splice_time at the buffer's position, consuming one byte, or five when a PTS
 * is present.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

// splice_time() of SCTE-35: an optional 33 bit PTS (90 kHz)
public class SpliceTime
{
	public boolean timeSpecified = false;
	public long ptsTime = -1;

	public SpliceTime(ByteBuffer buffer)
	{
		int b = buffer.get() & 0xFF;
		timeSpecified = (b & 0x80) != 0;
		if (timeSpecified)
		{
			// Bit 32 of the PTS is this byte's low bit, and the next four bytes follow below it.
			long pts = (b & 0x01);
			for (int i = 0; i < 4; i++)
				pts = (pts << 8) | (buffer.get() & 0xFF);
			ptsTime = pts;
		}
	}

	@Override
	public String toString()
	{
		return timeSpecified ? "pts:" + ptsTime : "pts:none";
	}
}
