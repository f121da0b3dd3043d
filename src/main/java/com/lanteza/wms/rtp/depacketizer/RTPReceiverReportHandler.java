package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// reception statistics of one RTP source (RFC 3550 A.1, A.3, A.8) and the report block of a receiver report
public class RTPReceiverReportHandler
{
	private static final int RTP_SEQ_MOD = 1 << 16;
	private static final int MAX_DROPOUT = 3000;
	private static final int MAX_MISORDER = 100;

	private boolean initialized = false;
	private long ssrc = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private long baseSeq = 0;
	/**
	 * One more than any 16 bit sequence number, so no packet can match it until a large jump has
	 * set it.
	 */
	private long badSeq = RTP_SEQ_MOD + 1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = 0;
	private boolean hasTransit = false;
	private double jitter = 0;
	private final long startNanos = System.nanoTime();

	public synchronized void handleRTPPacket(SocketAddress inSocketAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		if (length < 12)
			return;
		int seq = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
		long rtpTimestamp = ((buf[offset + 4] & 0xFFL) << 24) | ((buf[offset + 5] & 0xFFL) << 16) | ((buf[offset + 6] & 0xFFL) << 8) | (buf[offset + 7] & 0xFFL);
		long packetSSRC = ((buf[offset + 8] & 0xFFL) << 24) | ((buf[offset + 9] & 0xFFL) << 16) | ((buf[offset + 10] & 0xFFL) << 8) | (buf[offset + 11] & 0xFFL);

		// A new SSRC restarts all statistics, so a source restart is never merged into the old
		// counts.
		if (!initialized || packetSSRC != ssrc)
		{
			ssrc = packetSSRC;
			initSequence(seq);
			// Set one below the first sequence number so the first packet reads as in order and is
			// counted. For example, seq 0 gives maxSeq -1 and a distance of 1.
			maxSeq = seq - 1;
			initialized = true;
			hasTransit = false;
			jitter = 0;
		}

		if (!updateSequence(seq))
			return;

		// interarrival jitter in RTP timestamp units
		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Elapsed time turned into RTP clock units: nanoseconds to microseconds, then times
			// timescale over 10^6. For example, 2 s at 90000 gives 180000.
			long arrival = (System.nanoTime() - startNanos) / 1000L * timescale / 1000000L;
			long transit = arrival - rtpTimestamp;
			if (hasTransit)
			{
				long d = Math.abs(transit - lastTransit);
				// Running estimate with gain 1/16 (RFC 3550 A.8). It needs two packets, so the
				// first one only records its transit.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
			hasTransit = true;
		}
	}

	private void initSequence(int seq)
	{
		baseSeq = seq;
		maxSeq = seq;
		badSeq = RTP_SEQ_MOD + 1;
		cycles = 0;
		received = 0;
		receivedPrior = 0;
		expectedPrior = 0;
	}

	private boolean updateSequence(int seq)
	{
		// Forward distance from the highest sequence so far, modulo 2^16. For example, maxSeq
		// 65535 and seq 2 give 3, a wrap that adds 65536 to cycles. Below MAX_DROPOUT the packet
		// is in order. Up to 2^16 - MAX_MISORDER it is a large jump. Above that it is a duplicate
		// or a late packet, which is counted but leaves maxSeq as it is.
		int udelta = (seq - maxSeq) & 0xFFFF;
		if (udelta < MAX_DROPOUT)
		{
			if (seq < maxSeq)
				cycles += RTP_SEQ_MOD;
			maxSeq = seq;
		}
		else if (udelta <= RTP_SEQ_MOD - MAX_MISORDER)
		{
			// a large jump: the source restarted when two packets in a row agree
			if (seq == badSeq)
				initSequence(seq);
			else
			{
				// Remembers the sequence number that would confirm the jump. A packet that does
				// not confirm it is not counted.
				badSeq = (seq + 1) & (RTP_SEQ_MOD - 1);
				return false;
			}
		}
		received++;
		return true;
	}

	// writes the report block (24 bytes) at pos: SSRC, fraction lost, cumulative lost, extended highest
	// sequence, jitter, LSR (middle 32 bits of the sender report's NTP time), DLSR; false before any packet
	public synchronized boolean fillInRTCP(byte[] response, int pos, long ntpTimestamp)
	{
		// Needs 24 bytes from pos, and needs to have seen at least one packet.
		if (!initialized || response == null || pos + 24 > response.length)
			return false;

		// For example, baseSeq 100, one wrap (cycles 65536) and maxSeq 50 give extendedMax 65586,
		// so 65487 packets are expected.
		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Cumulative lost is a signed 24 bit field. Duplicates can make it negative.
		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		// The priors move on every call, so each report's fraction covers only the time since the
		// previous report.
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Lost share in 1/256 units. For example, 5 lost of 100 expected gives 12. A net gain from
		// duplicates reports 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		putInt(response, pos, ssrc);
		response[pos + 4] = (byte)(fraction & 0xFF);
		response[pos + 5] = (byte)((lost >> 16) & 0xFF);
		response[pos + 6] = (byte)((lost >> 8) & 0xFF);
		response[pos + 7] = (byte)(lost & 0xFF);
		putInt(response, pos + 8, extendedMax & 0xFFFFFFFFL);
		putInt(response, pos + 12, ((long)jitter) & 0xFFFFFFFFL);
		// 0 when no sender report time is known.
		long lsr = ntpTimestamp > 0 ? (ntpTimestamp >>> 16) & 0xFFFFFFFFL : 0;
		putInt(response, pos + 16, lsr);
		// the report answers the sender report just received
		putInt(response, pos + 20, 0);
		return true;
	}

	private static void putInt(byte[] buf, int pos, long value)
	{
		buf[pos] = (byte)(value >> 24);
		buf[pos + 1] = (byte)(value >> 16);
		buf[pos + 2] = (byte)(value >> 8);
		buf[pos + 3] = (byte)value;
	}
}
