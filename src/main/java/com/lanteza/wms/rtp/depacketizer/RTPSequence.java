package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// extended (rollover counted) RTP sequence number of the last packet seen: the 16 bit sequence number plus
// 65536 per wrap; a jump backwards by less than half the range is a reordered packet of the same cycle
public class RTPSequence
{
	private long extendedSequence = -1;

	public synchronized void handleRTPPacket(RTPTrack track, byte[] buf, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
		// -1 marks that no packet has been seen. The first packet is taken as it stands.
		if (extendedSequence < 0)
		{
			extendedSequence = seq;
			return;
		}
		// cycles holds the bits above the 16 bit sequence. For example, last 65530 then seq 3
		// gives a delta of -65527, which counts a wrap.
		long cycles = extendedSequence & ~0xFFFFL;
		int last = (int)(extendedSequence & 0xFFFF);
		int delta = seq - last;
		if (delta < -0x8000)
			cycles += 0x10000;
		else if (delta > 0x8000 && cycles >= 0x10000)
			cycles -= 0x10000;
		extendedSequence = cycles | seq;
	}

	public synchronized long longValue()
	{
		return extendedSequence;
	}
}
