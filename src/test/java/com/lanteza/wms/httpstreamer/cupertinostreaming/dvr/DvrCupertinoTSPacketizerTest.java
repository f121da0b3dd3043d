/*
 * Converts FLV-style packets to holders with DvrPlayerAdapterCupertino.packetToHolder and feeds
 * them to DvrCupertinoTSPacketizer. It then checks the resulting MPEG-TS chunk: the block and
 * frame counts, 188-byte packet alignment, the PID of each TS packet, and the audio PES timestamp
 * and ADTS frames. Two more tests call determineDvrStartTime through an anonymous subclass. With a
 * purge controller, a start time earlier than the storage window is raised to the window start. A
 * repeater store without a purge controller keeps the requested time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.*;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.*;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/**
 * The TS chunk built for an HLS DVR request, from packets read back out of the DVR store, as
 * DvrPlayerAdapterCupertino.convertDvrChunks feeds them (the DVR chunk atoms themselves are named by hidden strings).
 */
public class DvrCupertinoTSPacketizerTest
{
	/**
	 * Timecode and absolute timecode are both set to tc, and the packet's data is a copy of the
	 * narrowed ints.
	 */
	static AMFPacket packet(int type, long tc, int... ints)
	{
		byte[] b = new byte[ints.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)ints[i];
		AMFPacket p = new AMFPacket(type, 1, b.length);
		p.addData(b, 0, b.length);
		p.setTimecode(tc);
		p.setAbsTimecode(tc);
		return p;
	}

	@Test
	void buildsDvrChunkWithHeaderVideoAndGroupedAudio()
	{
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(7);
		DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
		// The last argument matches the 20000 ms timecode of the first packets fed below.
		packetizer.init(chunk, null, 1, 7, null, 10, null, 20000);

		packetizer.addToChunk(adapter.packetToHolder(packet(9, 20000, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, 0xFF, 0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, 0xCE)), 1);
		packetizer.addToChunk(adapter.packetToHolder(packet(9, 20000, 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0x84)), 1);
		// the audio group convertDvrChunks collects (readAheadChunks packets per holder)
		CupertinoPacketHolder audio = new CupertinoPacketHolder();
		audio.setType(8);
		audio.setTimecode(20000);
		// MPEG-TS timestamps run on a 90 kHz clock, so 20000 ms is 1800000 ticks.
		audio.setTimecode90(20000 * 90L);
		// Of the three packets grouped here, only the two one-byte frames a1 and a2 come out as
		// ADTS frames, as the final assertion shows.
		audio.addHolder(adapter.packetToHolder(packet(8, 20000, 0xAF, 0, 0x12, 0x10)));
		audio.addHolder(adapter.packetToHolder(packet(8, 20000, 0xAF, 1, 0xA1)));
		audio.addHolder(adapter.packetToHolder(packet(8, 20023, 0xAF, 1, 0xA2)));
		packetizer.addToChunk(audio, 1);
		packetizer.addToChunk(adapter.packetToHolder(packet(9, 20040, 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 0x9A)), 1);
		assertEquals(3, chunk.getBlockCount(), "holders are written one behind (the last waits for encryption of the final block)");
		// Passing null with true makes the packetizer write the holder it was still holding back,
		// giving four blocks.
		packetizer.replaceHolder(null, true);

		assertEquals(4, chunk.getBlockCount());
		// The two video frames are the key frame and the inter frame, and only the first is a key
		// frame.
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(1, chunk.getAudioCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		byte[] ts = out.toByteArray();
		assertEquals(chunk.getSize(), ts.length);
		// A TS stream is a sequence of 188-byte packets, so the chunk size must divide evenly.
		assertEquals(0, ts.length % 188);
		int[] pids = new int[ts.length / 188];
		for (int i = 0; i < pids.length; i++)
		{
			assertEquals(0x47, ts[i * 188] & 0xFF);
			// Every packet starts with sync byte 0x47, and the PID is the low 5 bits of byte 1
			// followed by byte 2.
			pids[i] = ((ts[i * 188 + 1] & 0x1F) << 8) | (ts[i * 188 + 2] & 0xFF);
		}
		// The first PID, 0, is the PAT. Packets 2 and 4 carry PID 256 for the two video frames,
		// and packet 3 carries PID 257 for the audio group.
		assertArrayEquals(new int[]{0, 4096, 256, 257, 256}, pids);
		// audio PES: PTS 20000 ms, then two ADTS frames of one byte each
		String audioPacket = HexFormat.of().formatHex(ts, 3 * 188, 4 * 188);
		// 000001c0 is the PES start code for the first audio stream, searched for within the
		// fourth TS packet.
		int pes = audioPacket.indexOf("000001c0");
		assertTrue(pes > 0);
		long pts = 20000 * 90L;
		// A PTS takes 5 bytes: a 0010 prefix, the 33 bits split 3/15/15, and a marker bit after
		// each part. For 1800000 this gives 21006dee81.
		String ptsHex = String.format("%02x%02x%02x%02x%02x", 0x21 | (int)((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1, (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1);
		// Offset 18 hex digits skips the 4-byte start code, 2-byte length, 2 flag bytes and 1
		// header-length byte.
		assertEquals(ptsHex, audioPacket.substring(pes + 18, pes + 28));
		// Each frame is a 7-byte ADTS header followed by its one payload byte, 8 bytes (16 hex
		// digits) per frame.
		assertEquals("fff15080011ffc" + "a1" + "fff15080011ffc" + "a2", audioPacket.substring(pes + 28, pes + 28 + 32));
	}

	@Test
	void dvrStartTimeIsClampedToTheStorageWindow()
	{
		DvrPurgeControllerBase purge = new DvrPurgeControllerBase();
		// The instance initializer gives this store a purge controller, which the next test's
		// store does not have.
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(new DvrLiveStreamManager(), "cam") {{ purgeController = purge; }};
		store.createManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 6; i++)   // chunks at 0, 2000, ... 10000 ms
			entries.add(new DvrManifestChunkEntry(DvrManifestBase.CHANNEL_VIDEO, i, i * 2000L, i * 2000L + 2000, i * 2000L, i * 2000L, new DvrChunkArtifact("c", "v" + i, 10)));
		store.getManifest().addToManifest(entries);
		store.setDvrStorageWindowSeconds(4);
		// With a 4 s window and the current DVR time at 10000, the earliest start is 10000 - 4000
		// = 6000.
		purge.setCurrentDvrTime(10000);
		// The subclass only exposes determineDvrStartTime for a fixed store.
		var adapter = new DvrPlayerAdapterCupertino() { long start(long time) { return determineDvrStartTime(time, store); } };
		assertEquals(6000, adapter.start(0), "a request before the 4 s window starts at the window");
	}

	@Test
	void dvrStartTimeOfARepeaterStoreWithAStorageWindow()
	{
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(new DvrLiveStreamManager(), "cam");
		store.createManifest();
		store.setDvrStorageWindowSeconds(4);   // the origin's window, as initialAttributes sets it; a repeater store has no purge controller
		var adapter = new DvrPlayerAdapterCupertino() { long start(long time) { return determineDvrStartTime(time, store); } };
		// Without a purge controller, the 4 s window does not move the request, so 2000 comes back
		// unchanged.
		assertEquals(2000, adapter.start(2000));
	}
}
