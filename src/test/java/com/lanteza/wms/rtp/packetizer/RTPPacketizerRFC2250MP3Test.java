/*
 * Tests push one FLV-style audio or video packet through an RTP packetizer on an interleaved
 * track, then parse the output stream. Each record is '$', a channel byte, a 16-bit length and the
 * message, with RTP on the track's RTP channel and RTCP on its RTCP channel. The MP3 test rebuilds
 * the frame from its fragments and checks every header field. The H.265 test expects four small
 * units in a single aggregation packet. The middle test checks the sender report that RTCPUtils
 * builds directly.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTCPUtils;

// An MP3 audio packet becomes RFC 2250 RTP packets, written interleaved ('$' framing) on the RTSP connection
public class RTPPacketizerRFC2250MP3Test
{
	@Test
	public void mp3FrameIsSplitIntoRfc2250Fragments()
	{
		RTPStream stream = new RTPStream(null, "s1");
		RTPSession session = new RTPSession("sess1");
		// The track joins a stream tied to the same session that init receives below.
		stream.setSession(session);
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		// At 90000 ticks per second the 1000 ms timecode becomes RTP timestamp 90000, as asserted
		// in the loop.
		track.setTimescale(90000);
		track.setInterleaved(true);
		// These numbers become the channel byte of each interleaved record; the parse loop routes
		// on them.
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);

		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		IApplicationInstance appInstance = new Application("rtplive", new VHost("t-rtp-mp3")).getAppInstance("_definst_");
		packetizer.init(appInstance, session);
		// 14 is the static RTP payload type for MPEG audio.
		assertEquals(14, packetizer.getSDPTypeId());

		// FLV audio tag byte 0x2F (MP3, 44.1 kHz, 16 bit, stereo) + a 3000 byte MPEG audio frame
		byte[] frame = new byte[3000];
		for (int i = 0; i < frame.length; i++)
			frame[i] = (byte) (i * 7);
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		byte[] data = new byte[1 + frame.length];
		data[0] = 0x2F;
		System.arraycopy(frame, 0, data, 1, frame.length);
		// 8 is the FLV audio tag type.
		AMFPacket amf = new AMFPacket(8, 1, data.length);
		amf.setDataBuffer(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 1000 is the packet's timecode in milliseconds.
		int sent = packetizer.handleAMFPacket(out, null, track, amf, 1000);

		ByteBuffer bb = ByteBuffer.wrap(out.toByteArray());
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int packets = 0;
		int senderReports = 0;
		while (bb.hasRemaining())
		{
			assertEquals('$', bb.get());
			int channel = bb.get();
			// Masked so a length above 32767 is not read as negative.
			int len = bb.getShort() & 0xFFFF;
			byte[] rtp = new byte[len];
			bb.get(rtp);
			// The RTCP record is counted apart and adds nothing to the rebuilt payload.
			if (channel == 3)
			{
				assertEquals(200, rtp[1] & 0xFF, "RTCP sender report on the RTCP channel");
				senderReports++;
				continue;
			}
			assertEquals(2, channel);
			packets++;
			assertEquals((byte) 0x80, rtp[0]);
			// The final record is taken as the last fragment, so this check also needs the sender
			// report to come before it.
			boolean last = !bb.hasRemaining();
			assertEquals(last ? 0x80 | 14 : 14, rtp[1] & 0xFF, "marker only on the last fragment, PT 14");
			// Sequence numbers start at 1 and rise per packet, so after three packets the next
			// sequence is 4.
			assertEquals(packets, ((rtp[2] & 0xFF) << 8) | (rtp[3] & 0xFF), "sequence");
			assertEquals(90000L, ByteBuffer.wrap(rtp, 4, 4).getInt() & 0xFFFFFFFFL, "1000 ms at 90 kHz");
			assertEquals(track.getSSRC(), ByteBuffer.wrap(rtp, 8, 4).getInt() & 0xFFFFFFFFL);
			// MPEG audio header: MBZ then the fragment offset
			assertEquals(0, ((rtp[12] & 0xFF) << 8) | (rtp[13] & 0xFF));
			// The fragment offset equals the payload bytes already received: 3000 bytes give
			// offsets 0, 1356 and 2712, and the last fragment carries 288 bytes.
			assertEquals(payload.size(), ((rtp[14] & 0xFF) << 8) | (rtp[15] & 0xFF));
			// Payload starts after the 12-byte RTP header and the 4-byte MPEG audio header.
			payload.write(rtp, 16, len - 16);
		}
		assertEquals(3, packets, "1356 payload bytes per packet");
		assertEquals(1, senderReports);
		assertArrayEquals(frame, payload.toByteArray());
		// The count covers at least 16 header bytes per packet plus the frame; framing and RTCP
		// may add more.
		assertTrue(sent >= 3 * 16 + frame.length);
		assertEquals(3, packetizer.getPacketCount());
		assertEquals(4, packetizer.getNextSequence());
	}

	// The RTSP client's sender report from an RTP-Info time: RTCP header, SSRC, NTP time and RTP time in 28 bytes
	@Test
	public void senderReportFromRtpInfoIsAWholeRtcpPacket()
	{
		RTPTrack track = new RTPTrack("audio");
		long ntp = RTCPUtils.toNtpTime(1000000L);
		byte[] sr = RTCPUtils.createSenderReport(track, ntp, 90000, 0, 0);

		assertEquals(28, sr.length);
		assertEquals(0x80, sr[0] & 0xFF, "version 2");
		assertEquals(200, sr[1] & 0xFF, "sender report");
		// 28 bytes is 7 32-bit words, and the length field holds words minus one, 6.
		assertEquals(6, ByteBuffer.wrap(sr, 2, 2).getShort(), "length in words less one");
		assertEquals(track.getSSRC(), ByteBuffer.wrap(sr, 4, 4).getInt() & 0xFFFFFFFFL);
		assertEquals(ntp, ByteBuffer.wrap(sr, 8, 8).getLong());
		// The RTP timestamp follows the 8-byte NTP time.
		assertEquals(90000, ByteBuffer.wrap(sr, 16, 4).getInt());
	}

	// Two slices, a two byte end-of-sequence unit and one more slice are sent as one aggregation packet
	@Test
	public void h265FrameWithTwoByteUnitIsAggregatedWhole()
	{
		RTPStream stream = new RTPStream(null, "s1");
		RTPSession session = new RTPSession("sess1");
		stream.setSession(session);
		RTPTrack track = new RTPTrack("video");
		stream.addTrack(track);
		track.setTimescale(90000);
		track.setInterleaved(true);
		// Channel 0 carries RTP and channel 1 carries RTCP in the loop below.
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);

		RTPPacketizerRFCXXXXH265 packetizer = new RTPPacketizerRFCXXXXH265();
		packetizer.init(new Application("rtplive", new VHost("t-rtp-h265")).getAppInstance("_definst_"), session);

		ByteArrayOutputStream units = new ByteArrayOutputStream();
		byte[][] nals = { { 0x02, 0x01, 1, 2, 3, 4, 5, 6, 7, 8 }, { 0x02, 0x01, 9, 8, 7, 6, 5, 4, 3, 2 },
				{ 0x48, 0x01 }, { 0x02, 0x01, 5, 5, 5, 5, 5, 5, 5, 5 } };
		for (byte[] nal : nals)
		{
			// Each unit gets a 4-byte big-endian length; writing nal.length as one byte works
			// because every unit is under 256 bytes.
			units.write(0); units.write(0); units.write(0); units.write(nal.length);
			units.write(nal, 0, nal.length);
		}
		// Five header bytes precede the units; bytes 2 to 4 stay zero.
		byte[] data = new byte[5 + units.size()];
		data[0] = 0x1C; // key frame, H.265
		data[1] = 1;
		System.arraycopy(units.toByteArray(), 0, data, 5, units.size());
		AMFPacket amf = new AMFPacket(9, 1, data.length);
		amf.setDataBuffer(data);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, amf, 1000);

		ByteBuffer bb = ByteBuffer.wrap(out.toByteArray());
		byte[] rtp = null;
		while (bb.hasRemaining())
		{
			assertEquals('$', bb.get());
			int channel = bb.get();
			byte[] msg = new byte[bb.getShort() & 0xFFFF];
			bb.get(msg);
			// Only channel 0 records are kept; any RTCP record on channel 1 is ignored.
			if (channel == 0)
			{
				assertNull(rtp, "one aggregation packet");
				rtp = msg;
			}
		}
		assertNotNull(rtp, "frame sent");
		// The payload header type sits in bits 1 to 6 of byte 12; 48 marks an aggregation packet.
		assertEquals(48, (rtp[12] >> 1) & 0x3F, "aggregation payload header");
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		// Expected payload: each unit behind a 2-byte size, e.g. 0,2,0x48,0x01 for the short unit,
		// starting after the 12-byte RTP header and 2-byte payload header.
		for (byte[] nal : nals)
		{
			payload.write(0); payload.write(nal.length);
			payload.write(nal, 0, nal.length);
		}
		assertArrayEquals(payload.toByteArray(), Arrays.copyOfRange(rtp, 14, rtp.length));
	}
}
