package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.*;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.*;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.amf.*;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.vhost.VHost;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An HDS live fragment as LiveStreamPacketizerSanJose builds it from the packets SanJosePacketHandler hands it:
 * the packets as FLV tags interleaved by time, the first block patched with the fragment size.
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

		// startChunk opens fragment 1, then stops at the mdat box type (a hidden string copied as 4 bytes) before it
		// queues the fragment's 8-byte mdat header block
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> packetizer.startChunk(1, 7, 10, 20000));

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

		// one block per FLV tag (type, 24-bit data size, timestamp 24 + 8 bits, stream id, data, previous tag size),
		// interleaved by time; endChunk writes the fragment size over the first 4 bytes of the first block,
		// where the missing mdat header would have been
		List<String> tags = new ArrayList<>();
		int total = 0;
		for (LiveStreamingSanJoseBlock b : chunk.getBlockList())
		{
			byte[] f = Arrays.copyOfRange(b.getBuffer(), b.getOffset(), b.getOffset() + b.getLen());
			total += f.length;
			int size = f.length - 15;
			long ts = ((f[7] & 0xFFL) << 24) | ((f[4] & 0xFF) << 16) | ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
			tags.add(HexFormat.of().formatHex(f, 0, 4) + "@" + ts + ":" + HexFormat.of().formatHex(f, 11, 11 + size));
			assertEquals(11 + size, ((f[11 + size] & 0xFF) << 24) | ((f[12 + size] & 0xFF) << 16) | ((f[13 + size] & 0xFF) << 8) | (f[14 + size] & 0xFF));
		}
		assertEquals(chunk.getSize(), total);
		assertEquals(List.of(String.format("%08x", total) + "@20000:1701000000000000" + "0165", "08000003@20010:af01a1", "08000003@20033:af01a2",
				"0900000a@20040:2701000000000000" + "0141", "08000003@20056:af01a3"), tags);
	}

	@Test
	void fragmentThatFailsToEncryptKeepsNoPlaintext()
	{
		// the cipher's name is a hidden string, so encrypting the fragment fails here
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[]{0x09, 0x17, 0x65}, 0, 3);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("000102030405060708090a0b0c0d0e0f", null, "key.bin"));

		assertTrue(chunk.getBlockList().isEmpty());
		assertFalse(chunk.isFillSuccessful());
	}

	@Test
	void vodChunkGetsEveryCaptionBeforeThePacketItPrecedes() throws Exception
	{
		TimedTextAMFDataSet captions = new TimedTextAMFDataSet();
		for (long tc : new long[]{40, 60, 150, 250, 260})
			captions.add(new TimedTextAMF(tc, tc + 5, "caption " + tc, "", ""));
		class Reader extends MediaReaderH264SanJose
		{
			void insert(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
			{
				captionsDelegate = (IVODTimedTextDelegate)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IVODTimedTextDelegate.class}, (p, m, a) -> null);
				insertCaptions(packets, chunk);
			}
		}
		Reader reader = new Reader();
		java.lang.reflect.Field provider = MediaReaderH264SanJose.class.getDeclaredField("captionProvider");
		provider.setAccessible(true);
		provider.set(reader, new ITimedTextProviderAMF()
		{
			public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
			{
				return null;
			}

			public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
			{
				return captions;
			}
		});
		List<MediaReaderH264Packet> packets = new ArrayList<>();
		for (long tc : new long[]{0, 100, 200})
		{
			AMFPacket p = new AMFPacket(9, 1, 0);
			p.setAbsTimecode(tc);
			packets.add(new MediaReaderH264Packet(p, tc * 90, 9, 7, false));
		}
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 300;

		// two captions between the same two packets, and two after the last packet: each is placed, in time order
		reader.insert(packets, chunk);
		List<String> placed = new ArrayList<>();
		for (MediaReaderH264Packet p : packets)
			placed.add(p.getPacket().getType() + "@" + p.getPacket().getAbsTimecode());
		assertEquals(List.of("9@0", "18@40", "18@60", "9@100", "18@150", "9@200", "18@250", "18@260"), placed);
	}
}
