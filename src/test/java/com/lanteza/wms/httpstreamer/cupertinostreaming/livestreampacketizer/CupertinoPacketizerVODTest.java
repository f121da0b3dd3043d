/*
 * Feeds the VOD HLS packetizer a video config, an audio config, one key frame, three audio frames
 * and one delta frame, then joins the chunk's blocks into an MPEG-TS byte stream and checks it.
 * demux splits that stream into per-PID payloads, section recovers the PAT and PMT after a CRC
 * check, and pts reads 33-bit timestamps. Together they check the frame counts, the key frame's
 * PCR, the PID layout and the contents of the video and audio PES packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import java.io.ByteArrayOutputStream;
import java.util.*;
import org.junit.jupiter.api.Test;

/** The HLS VOD segment builder (what MediaReaderH264Cupertino.fillChunk hands the read packets to). */
public class CupertinoPacketizerVODTest
{
	static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E, (byte)0x95, (byte)0xA0, 0x50};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Each int keeps only its low eight bits, so 0xAF becomes the byte 0xAF.
	 */
	static AMFPacket packet(int type, long tc, int... ints)
	{
		byte[] body = new byte[ints.length];
		for (int i = 0; i < ints.length; i++)
			body[i] = (byte)ints[i];
		return packet(type, tc, body);
	}

	static AMFPacket packet(int type, long tc, byte[] body)
	{
		AMFPacket p = new AMFPacket(type, 1, body.length);
		p.addData(body, 0, body.length);
		p.setTimecode(tc);
		return p;
	}

	/**
	 * The SPS and PPS sections each carry a one-byte length taken from the arrays, so the
	 * packetizer can find both and write them into the stream.
	 */
	static byte[] avcConfig()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
		b.writeBytes(SPS);
		b.writeBytes(new byte[]{1, 0, (byte)PPS.length});
		b.writeBytes(PPS);
		return b.toByteArray();
	}

	/**
	 * Builds a body with a three-byte composition time, whose low byte alone comes from cts, then
	 * one NAL unit behind a four-byte length made from nalLen's low 16 bits; only the first NAL
	 * byte depends on key, and the rest is filler.
	 */
	static byte[] avcFrame(boolean key, int cts, int nalLen)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, (byte)cts, 0, 0, (byte)(nalLen >> 8), (byte)nalLen});
		byte[] nal = new byte[nalLen];
		nal[0] = (byte)(key ? 0x65 : 0x41);
		for (int i = 1; i < nalLen; i++)
			nal[i] = (byte)(i * 7);
		b.writeBytes(nal);
		return b.toByteArray();
	}

	/** Payloads per PID, each PES/section started by a payload-unit-start packet. */
	static Map<Integer, List<ByteArrayOutputStream>> demux(byte[] ts)
	{
		// A TS stream must be a whole number of 188-byte packets.
		assertEquals(0, ts.length % 188, "whole TS packets");
		Map<Integer, List<ByteArrayOutputStream>> ret = new HashMap<>();
		Map<Integer, Integer> cc = new HashMap<>();
		for (int off = 0; off < ts.length; off += 188)
		{
			assertEquals(0x47, ts[off] & 0xFF, "sync byte at " + off);
			// The PID is the low 13 bits of bytes 1-2, below the flag bits; for example, bytes
			// 0x41 0x00 give payload-unit-start set and PID 256.
			int pid = ((ts[off + 1] & 0x1F) << 8) | (ts[off + 2] & 0xFF);
			boolean pusi = (ts[off + 1] & 0x40) != 0;
			int afc = (ts[off + 3] >> 4) & 3;
			int c = ts[off + 3] & 0x0F;
			// The counter must step by one modulo 16 for each PID, so 15 is followed by 0; the
			// first packet of a PID only sets the base.
			if (cc.containsKey(pid))
				assertEquals((cc.get(pid) + 1) & 15, c, "continuity counter of pid " + pid);
			cc.put(pid, c);
			int p = off + 4;
			// When bit 2 of the adaptation field control is set, the first byte after the header
			// is the field's length, and it is skipped together with that byte.
			if ((afc & 2) != 0)
				p += 1 + (ts[p] & 0xFF);
			List<ByteArrayOutputStream> l = ret.computeIfAbsent(pid, k -> new ArrayList<>());
			// A payload-unit-start packet opens a new PES or section; a PID whose first packet
			// lacks the flag would have no buffer to write into.
			if (pusi)
				l.add(new ByteArrayOutputStream());
			if ((afc & 1) != 0)
				l.get(l.size() - 1).write(ts, p, off + 188 - p);
		}
		return ret;
	}

	static int mpegCrc(byte[] d, int off, int len)
	{
		// CRC-32 with this polynomial, MSB first, starting from all ones with no final XOR; run
		// over a section that includes its own CRC, it yields 0.
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (d[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	static long pts(byte[] pes, int pos)
	{
		// Gathers the 33-bit timestamp spread over five bytes and drops the marker bits at the low
		// end of bytes 0, 2 and 4.
		return ((long)(pes[pos] & 0x0E) << 29) | ((pes[pos + 1] & 0xFF) << 22) | ((pes[pos + 2] & 0xFE) << 14) | ((pes[pos + 3] & 0xFF) << 7) | ((pes[pos + 4] & 0xFE) >> 1);
	}

	static byte[] section(ByteArrayOutputStream payload)
	{
		byte[] b = payload.toByteArray();
		// The first payload byte is the pointer field, so the section starts one past it plus its
		// value; the length is section_length plus the three bytes before it.
		int start = 1 + (b[0] & 0xFF);
		int len = 3 + (((b[start + 1] & 0x0F) << 8) | (b[start + 2] & 0xFF));
		assertEquals(0, mpegCrc(b, start, len), "section CRC");
		return Arrays.copyOfRange(b, start, start + len);
	}

	@Test
	void buildsTransportStreamSegmentFromVideoAndAudioPackets()
	{
		List<CupertinoPacketHolder> holders = new ArrayList<>();
		holders.add(new CupertinoPacketHolder(packet(9, 0, avcConfig()), 0));
		holders.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 0, 0x12, 0x10), 0));
		holders.add(new CupertinoPacketHolder(packet(9, 0, avcFrame(true, 2, 400)), 90000));
		for (int i = 0; i < 3; i++)
			holders.add(new CupertinoPacketHolder(packet(8, 0, 0xAF, 1, 0x21, 0x10, 0x05, i), 90000 + i * 1920));
		holders.add(new CupertinoPacketHolder(packet(9, 0, avcFrame(false, 0, 50)), 93000));

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		new CupertinoPacketizerVOD().fillChunk(null, null, null, new CupertinoStreamingRendition(false, false, false), chunk, holders, 7, 10, null, null, null, false);

		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			all.write(b.getBuffer(), b.getOffset(), b.getLen());
		assertEquals(chunk.getSize(), all.size());
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(3, chunk.getAudioCount());

		byte[] ts = all.toByteArray();
		Map<Integer, List<ByteArrayOutputStream>> pids = demux(ts);
		// the key frame's first packet: random access flag and PCR (base = DTS, 90 kHz) in the adaptation field
		int first = 0;
		// Finds the first packet of PID 256, the video PID; if no such packet exists, the index
		// runs past the array.
		while ((((ts[first + 1] & 0x1F) << 8) | (ts[first + 2] & 0xFF)) != 256)
			first += 188;
		assertEquals(0x30, ts[first + 3] & 0x30, "adaptation field and payload");
		assertEquals(0x50, ts[first + 5] & 0xFF, "random access + PCR flags");
		// The PCR base starts at byte 6 (four header bytes, then the adaptation length and flags)
		// and spans 33 bits; it must equal the key frame holder's 90000.
		long pcrBase = ((ts[first + 6] & 0xFFL) << 25) | ((ts[first + 7] & 0xFF) << 17) | ((ts[first + 8] & 0xFF) << 9) | ((ts[first + 9] & 0xFF) << 1) | ((ts[first + 10] & 0x80) >> 7);
		assertEquals(90000, pcrBase);
		byte[] pat = section(pids.get(0).get(0));
		assertEquals(0x00, pat[0]);
		// After the 8-byte section header, bytes 8-9 hold the first program number and bytes 10-11
		// its PMT PID.
		int pmtPid = ((pat[10] & 0x1F) << 8) | (pat[11] & 0xFF);
		byte[] pmt = section(pids.get(pmtPid).get(0));
		assertEquals(0x02, pmt[0]);
		Map<Integer, Integer> streams = new HashMap<>();
		// Stream entries start after the 12-byte PMT header plus program_info_length; each entry
		// is 5 bytes plus its ES info length, and the loop stops before the 4-byte CRC.
		int p = 12 + (((pmt[10] & 0x0F) << 8) | (pmt[11] & 0xFF));
		while (p < pmt.length - 4)
		{
			streams.put(((pmt[p + 1] & 0x1F) << 8) | (pmt[p + 2] & 0xFF), pmt[p] & 0xFF);
			p += 5 + (((pmt[p + 3] & 0x0F) << 8) | (pmt[p + 4] & 0xFF));
		}
		assertEquals(Map.of(256, 0x1B, 257, 0x0F), streams);

		// video: key frame PES with PTS = DTS + composition offset, SPS/PPS inserted before the IDR
		List<ByteArrayOutputStream> video = pids.get(256);
		assertEquals(2, video.size());
		byte[] v = video.get(0).toByteArray();
		assertEquals(0xE0, v[3] & 0xFF);
		assertEquals(0xC0, v[7] & 0xFF);
		// The composition offset of 2 becomes 2 * 90 = 180 ticks, added to the DTS of 90000.
		assertEquals(90000 + 180, pts(v, 9));
		assertEquals(90000, pts(v, 14));
		// Elementary data begins at byte 19: the 9-byte PES header, then a 5-byte PTS and a 5-byte
		// DTS.
		String es = HexFormat.of().formatHex(v, 19, v.length);
		assertTrue(es.startsWith("0000000109f0" + "00000001" + HexFormat.of().formatHex(SPS) + "00000001" + HexFormat.of().formatHex(PPS) + "0000000165"), es.substring(0, 80));

		// audio: PES packets of ADTS frames (7 + 4 bytes each), LC / 44.1 kHz / stereo, PTS of their first frame
		List<ByteArrayOutputStream> audio = pids.get(257);
		int frames = 0;
		for (ByteArrayOutputStream pesOut : audio)
		{
			byte[] a = pesOut.toByteArray();
			assertEquals(0xC0, a[3] & 0xFF);
			assertEquals(90000 + frames * 1920, pts(a, 9));
			int pesLen = ((a[4] & 0xFF) << 8) | (a[5] & 0xFF);
			// The PES length counts 8 header bytes after the length field (3 flag and length bytes
			// plus a 5-byte PTS); the rest are 11-byte frames, each a 7-byte ADTS header plus the
			// packet's last four bytes.
			assertEquals(0, (pesLen - 8) % 11);
			for (int o = 14; o < 6 + pesLen; o += 11, frames++)
			{
				assertEquals("fff150", HexFormat.of().formatHex(a, o, o + 3));
				// The 13-bit frame length spans bytes 3-5 of the ADTS header.
				assertEquals(11, ((a[o + 3] & 3) << 11) | ((a[o + 4] & 0xFF) << 3) | ((a[o + 5] & 0xE0) >> 5));
				// Each frame's last byte is the i written into its packet, so frames must keep
				// their order across PES packets.
				assertEquals(frames, a[o + 10]);
			}
		}
		assertEquals(3, frames);
	}
}
