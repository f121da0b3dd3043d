/*
 * Builds and writes RTCP compound packets for an RTP track: a sender report followed by an SDES
 * chunk carrying a canonical name. init stores the application instance, session and default
 * packetizer, and makes a name from this object's identity hash. sendRTCP is then called with each
 * media timecode and writes a report only when the track has RTCP enabled and reportInterval ms of
 * media time have passed since the last one. Packet and octet counts come from the packetizer
 * passed in, or else from the one given to init.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// sends an RTCP compound packet (sender report + SDES CNAME, RFC 3550 6.4.1/6.5) for the track every
// reportInterval ms of media time
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Milliseconds of media time between two reports.
	 */
	public static final int DEFAULT_REPORT_INTERVAL = 5000;
	/**
	 * Seconds between the NTP and Unix epochs, added to wall-clock seconds to form the NTP
	 * timestamp.
	 */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private IApplicationInstance appInstance = null;
	private RTPSession rtpSession = null;
	private IRTPPacketizer rtpPacketizer = null;
	private int reportInterval = DEFAULT_REPORT_INTERVAL;
	/**
	 * -1 means no report has been sent yet, so the first call on an RTCP-enabled track is not held
	 * back by the interval.
	 */
	private long lastReportTimecode = -1;
	private String cname = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.rtpPacketizer = rtpPacketizer;
		this.cname = "lanteza-" + Integer.toHexString(System.identityHashCode(this));
	}

	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		if (rtpTrack == null || !rtpTrack.isRTCP())
			return 0;
		// A timecode earlier than the last report also sends at once, as does one at least
		// reportInterval later; with last 10000 and interval 5000, 14999 is skipped and 15000
		// sends.
		if (lastReportTimecode >= 0 && timecode >= lastReportTimecode && timecode - lastReportTimecode < reportInterval)
			return 0;
		// Recorded before the send, so a failed write is not retried until the next interval.
		lastReportTimecode = timecode;

		IRTPPacketizer source = packetizer != null ? packetizer : rtpPacketizer;
		if (source == null)
			return 0;

		try
		{
			byte[] report = buildReport(rtpTrack.getSSRC(), rtpTrack.getTimescale(), timecode, source.getPacketCount(), source.getRTCPOctetCount());
			// Returns whatever the track's send reports; any exception is logged and counted as 0
			// bytes.
			int sent = rtpTrack.sendRCTPMessage(os, report, 0, report.length);
			return sent;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: " + e.toString(), e);
			return 0;
		}
	}

	private byte[] buildReport(long ssrc, int timescale, long timecode, long packetCount, long octetCount)
	{
		byte[] cnameBytes = cname.getBytes(StandardCharsets.US_ASCII);
		// SDES chunk size: 4-byte header, 4-byte SSRC, item type and length bytes, the name, and
		// one zero byte ending the item list, rounded up to a multiple of 4; a 16-byte name gives
		// 4+4+2+16+1 = 27, padded to 28.
		int sdesLen = 4 + 4 + 2 + cnameBytes.length + 1;
		sdesLen = (sdesLen + 3) & ~3;
		// The first 28 bytes are a sender report with no report blocks; Java zero-fills new
		// arrays, which supplies the SDES end byte and the padding.
		byte[] buf = new byte[28 + sdesLen];

		// sender report
		buf[0] = (byte)0x80;
		// With 0x80 above (version 2, report count 0), type 200 marks a sender report.
		buf[1] = (byte)200;
		// The length field counts 32-bit words minus one: 28 bytes is 7 words, so 6.
		putInt(buf, 2, 6, 2);
		putInt(buf, 4, ssrc, 4);
		long now = System.currentTimeMillis();
		long ntpSeconds = now / 1000 + NTP_EPOCH_OFFSET;
		// Fraction of a second as a 32-bit binary fraction: 500 ms gives (500 << 32) / 1000 =
		// 0x80000000.
		long ntpFraction = ((now % 1000) << 32) / 1000;
		putInt(buf, 8, ntpSeconds, 4);
		putInt(buf, 12, ntpFraction, 4);
		// Converts the media timecode in ms to the track's clock: 2000 ms at 90000 Hz gives
		// 180000; a non-positive timescale sends the ms value unchanged.
		long rtpTimestamp = timescale > 0 ? (timecode * timescale / 1000) : timecode;
		putInt(buf, 16, rtpTimestamp, 4);
		putInt(buf, 20, packetCount, 4);
		putInt(buf, 24, octetCount, 4);

		// source description with the canonical name
		int pos = 28;
		// 0x81 is version 2 with one source; type 202 is SDES.
		buf[pos] = (byte)0x81;
		buf[pos + 1] = (byte)202;
		// Same words-minus-one rule as above: a 28-byte chunk gives 6.
		putInt(buf, pos + 2, sdesLen / 4 - 1, 2);
		putInt(buf, pos + 4, ssrc, 4);
		// Item type 1 is CNAME, followed by its length byte and the name bytes.
		buf[pos + 8] = 1;
		buf[pos + 9] = (byte)cnameBytes.length;
		System.arraycopy(cnameBytes, 0, buf, pos + 10, cnameBytes.length);
		return buf;
	}

	/**
	 * Writes the low len bytes of value big-endian starting at pos and drops the higher bytes;
	 * 0x123456789 with len 4 writes 23 45 67 89.
	 */
	private static void putInt(byte[] buf, int pos, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[pos + i] = (byte)(value & 0xFF);
			value >>>= 8;
		}
	}
}
