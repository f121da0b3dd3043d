package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.*;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J28: an HDS live fragment as LiveStreamPacketizerSanJose builds it from the packets SanJosePacketHandler hands it:
 * the mdat header block, then the packets as FLV tags interleaved by time, the header patched with the fragment size.
 */
public class LiveStreamPacketizerSanJoseTest
{
	static SanJosePacketHolder holder(int type, int codec, boolean config, long tc, int... ints)
	{
		byte[] b = new byte[ints.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)ints[i];
		AMFPacket p = new AMFPacket(type, 1, b.length);
		p.addData(b, 0, b.length);
		p.setTimecode(tc);
		SanJosePacketHolder h = new SanJosePacketHolder(p, type, codec, config, tc);
		h.setKey(type == 9 && (b[0] & 0xF0) == 0x10);
		return h;
	}

	@TempDir
	Path home;

	@Test
	void buildsFragmentOfInterleavedFlvTags()
	{
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		HTTPStreamerItem hds = new HTTPStreamerItem("", HTTPStreamerAdapterSanJoseStreamer.class.getName());
		hds.setApplicationContextClass(HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", hds);
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init("myStream", "sanjosestreamingpacketizer", appInstance, new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));

		// startChunk opens fragment 1, then stops at the mdat box type (a hidden string copied as 4 bytes) ...
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> packetizer.startChunk(1, 7, 10, 20000));
		// ... its next step: the 8-byte mdat header block (size patched by endChunk), type left empty
		packetizer.sortTS(new SanJoseTSHolder(18, -1, new byte[8], 0, 8, 20000), false);

		packetizer.addToChunk(holder(9, 7, true, 20000, 0x17, 0, 0, 0, 0, 1, 0x42)); // codec config: not a tag
		packetizer.addToChunk(holder(9, 7, false, 20000, 0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65));
		packetizer.addToChunk(holder(8, 10, false, 20010, 0xAF, 1, 0xA1));
		packetizer.addToChunk(holder(8, 10, false, 20033, 0xAF, 1, 0xA2));
		packetizer.addToChunk(holder(9, 7, false, 20040, 0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41));
		packetizer.addToChunk(holder(8, 10, false, 20056, 0xAF, 1, 0xA3));
		packetizer.endChunk(30000);

		assertArrayEquals(new long[]{1, 1}, packetizer.getChunkRange());
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(1);
		assertEquals(20000, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(2, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(3, chunk.getAudioCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		byte[] f = out.toByteArray();
		assertEquals(chunk.getSize(), f.length);
		assertEquals(f.length, ((f[0] & 0xFF) << 24) | ((f[1] & 0xFF) << 16) | ((f[2] & 0xFF) << 8) | (f[3] & 0xFF), "mdat size");

		// FLV tags: type, 24-bit data size, timestamp (24 + 8 bits), stream id, data, previous tag size
		List<String> tags = new ArrayList<>();
		int p = 8;
		while (p < f.length)
		{
			int size = ((f[p + 1] & 0xFF) << 16) | ((f[p + 2] & 0xFF) << 8) | (f[p + 3] & 0xFF);
			long ts = ((f[p + 7] & 0xFFL) << 24) | ((f[p + 4] & 0xFF) << 16) | ((f[p + 5] & 0xFF) << 8) | (f[p + 6] & 0xFF);
			tags.add(f[p] + "@" + ts + ":" + HexFormat.of().formatHex(f, p + 11, p + 11 + size));
			int prev = ((f[p + 11 + size] & 0xFF) << 24) | ((f[p + 12 + size] & 0xFF) << 16) | ((f[p + 13 + size] & 0xFF) << 8) | (f[p + 14 + size] & 0xFF);
			assertEquals(11 + size, prev);
			p += 15 + size;
		}
		assertEquals(List.of("9@20000:1701000000000000" + "0165", "8@20010:af01a1", "8@20033:af01a2", "9@20040:2701000000000000" + "0141", "8@20056:af01a3"), tags);
	}
}
