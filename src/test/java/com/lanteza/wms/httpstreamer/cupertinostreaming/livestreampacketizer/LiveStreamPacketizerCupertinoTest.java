/*
 * Drives LiveStreamPacketizerCupertino with a made-up stream: 25 fps H.264 with a key frame every
 * 2 s, plus 44.1 kHz AAC. The VHost's home path points to a temporary directory, and the HLS
 * streamer and the packetizer definition are registered by hand. The main test checks the finished
 * TS chunks and the playlist. It then serializes and deserializes each repeater item from the
 * origin and replays it into an edge packetizer. The edge must produce byte-identical chunks and
 * the same playlist. Smaller tests check a chunk's AAC sample rate, a chunk whose encryption
 * fails, equality of cloned CupertinoEncInfo, and caption-language lookup.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.*;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;
import java.io.ByteArrayOutputStream;
import java.util.*;
import org.junit.jupiter.api.Test;

/**
 * A live stream packetized into HLS chunks and a sliding playlist.
 * The edge side, rebuilding the chunks from the origin's serialized repeater items.
 */
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * The packetizer definition is registered under this name in vhost() and looked up by it in
	 * each test.
	 */
	static final String PKT = "cupertinostreamingpacketizer";

	static AMFPacket packet(int type, long tc, byte[] body)
	{
		AMFPacket p = new AMFPacket(type, 1, body.length);
		p.addData(body, 0, body.length);
		p.setTimecode(tc);
		p.setAbsTimecode(tc);
		return p;
	}

	/**
	 * The field is static because vhost() is static and reads it. JUnit then creates one directory
	 * shared by every test in the class.
	 */
	@org.junit.jupiter.api.io.TempDir
	static java.nio.file.Path home;

	static VHost vhost()
	{
		// The home path ends with a separator, so paths built by appending a name land inside the
		// temporary directory.
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + java.io.File.separator;
			}
		};
		// what VHostUtils.loadHTTPStreamerAdapters / LiveStreamPacketizerUtils register from the config (names are hidden strings)
		HTTPStreamerItem hls = new HTTPStreamerItem("", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		hls.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", hls);
		// Without this definition, getLiveStreamPacketizerDef(PKT) has nothing to return to init.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PKT, new LiveStreamPacketizerItem(PKT, LiveStreamPacketizerCupertino.class.getName()));
		return vhost;
	}

	static MediaStreamLive stream(IApplicationInstance appInstance)
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		// In FLV codec ids, 7 is AVC video and 10 is AAC audio.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	/** 25 fps H.264 (key frame every 2 s) and 44.1 kHz AAC, for durationMillis. */
	static void publish(LiveStreamPacketizerCupertino packetizer, MediaStreamLive stream, int durationMillis)
	{
		// The video config packet comes before any frame, at time 0.
		packetizer.internalHandlePacket(stream, packet(9, 0, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 7,
				0x67, 0x42, 0, 0x1E, (byte)0x95, (byte)0xA0, 0x50, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80}));
		packetizer.internalHandlePacket(stream, packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));
		int audioFrame = 0;
		// For 30000 ms, frames run from v = 0 to 749, so the last is at 29960.
		for (int v = 0; v * 40 < durationMillis; v++)
		{
			long tc = v * 40L;
			// AAC frame n lasts 1024 samples, so it falls at n * 1024000 / 44100 ms, truncated: 0,
			// 23, 46 and so on. At video time 40, frame 1 (23) is sent and frame 2 (46) waits.
			for (long ta; (ta = audioFrame * 1024L * 1000 / 44100) <= tc; audioFrame++)
				packetizer.internalHandlePacket(stream, packet(8, ta, new byte[]{(byte)0xAF, 1, 0x21, 0x10, 5, (byte)audioFrame}));
			// Every 50th frame is a key frame, one every 2 s at 25 fps.
			boolean key = v % 50 == 0;
			byte[] frame = new byte[29];
			frame[0] = (byte)(key ? 0x17 : 0x27);
			frame[1] = 1;
			// Bytes 5 to 8 are the 4-byte length 20, which covers bytes 9 to 28, the rest of the
			// 29-byte array.
			frame[8] = 20;
			frame[9] = (byte)(key ? 0x65 : 0x41);
			packetizer.internalHandlePacket(stream, packet(9, tc, frame));
		}
	}

	/**
	 * The chunk's blocks are joined in list order into one TS byte array.
	 */
	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		return out.toByteArray();
	}

	@Test
	void packetizesLiveStreamIntoKeyFrameAlignedChunksAndRepeatsThemOnTheEdge()
	{
		VHost vhost = vhost();
		IApplicationInstance origin = new Application("live", vhost).getAppInstance("_definst_");
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", PKT, origin, vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PKT));
		// 30 s of media: chunks 1 and 2 close at the key frames at 10 s and 20 s.
		publish(packetizer, stream(origin), 30000);

		// 10 s target: chunks 1 and 2 are complete, each starting on a key frame; the third is still open
		assertEquals(2, packetizer.getChunkCount());
		for (int id = 1; id <= 2; id++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkById(id);
			assertEquals((id - 1) * 10000L, chunk.getStartTimecode());
			assertEquals(10000L, chunk.getDuration());
			// Ten seconds at 25 fps is 250 frames, with key frames at 0, 2, 4, 6 and 8 s within
			// the chunk.
			assertEquals(250, chunk.getVideoCount());
			assertEquals(5, chunk.getVideoKeyCount());
			byte[] ts = bytes(chunk);
			assertEquals(chunk.getSize(), ts.length);
			assertEquals(0, ts.length % 188);
			// 47 is the sync byte, and 40 00 sets payload-unit-start with PID 0.
			assertEquals("474000", HexFormat.of().formatHex(ts, 0, 3), "chunk starts with the PAT");
		}
		// the playlist (tags are hidden strings): target duration, media sequence, then duration and id of each chunk
		assertEquals(List.of("10", "1", "10.0", "1", "10.0", "2"), Arrays.asList(packetizer.getPlaylistStr().trim().split("\n")).subList(2, 8));

		// The edge packetizer rebuilds identical chunks from the serialized repeater items
		IApplicationInstance edge = new Application("edge", vhost).getAppInstance("_definst_");
		LiveStreamPacketizerCupertino edgePacketizer = new LiveStreamPacketizerCupertino(); // as MediaStreamMap.getLiveStreamPacketizer creates it
		edgePacketizer.init("myStream", PKT, edge, vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PKT));
		// This packetizer is marked as a repeater edge before any repeater item reaches it.
		edgePacketizer.setRepeaterEdge(true);
		List<CupertinoRepeaterHolder> items = new ArrayList<>();
		packetizer.getRepeaterItems(items, -1);
		for (CupertinoRepeaterHolder item : items)
		{
			// Each item goes through its wire form and back before it is applied.
			byte[] wire = item.serialize();
			CupertinoRepeaterHolder h = CupertinoRepeaterHolder.deserialize(wire, 0, wire.length);
			// Each repeater type maps to one packetizer call, and any other type fails the test.
			switch (h.getRepeaterType())
			{
				case CupertinoRepeaterHolder.REPEATER_START:
					edgePacketizer.startChunkTS(h.getChunkId(), true, h.getStreamMode(), h.getVideoCodec(), h.getAudioCodec(), h.getTimecode(), h.getEncMethod(), h.getEncUrl(), h.getEncRepeaterBytes(), h.getEncIVBytes(), h.getEncKeyFormat(), h.getEncKeyFormatVersion(), h.getEncPlayReadyHeader(), h.getOriginRepeaterContext());
					break;
				case CupertinoRepeaterHolder.REPEATER_END:
					edgePacketizer.endChunkTS(h.getTimecode());
					break;
				case CupertinoRepeaterHolder.REPEATER_TS:
					edgePacketizer.addToChunkTS(h.getHolder());
					break;
				case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
					edgePacketizer.setCodecInfoVideo(h.getCodecInfoVideo());
					break;
				case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
					edgePacketizer.setCodecInfoAudio(h.getCodecInfoAudio());
					break;
				default:
					fail("unexpected repeater item " + h.getRepeaterType());
			}
		}
		assertEquals(2, edgePacketizer.getChunkCount());
		for (int id = 1; id <= 2; id++)
		{
			assertArrayEquals(bytes(packetizer.getChunkById(id)), bytes(edgePacketizer.getChunkById(id)), "chunk " + id);
			assertEquals(10000L, edgePacketizer.getChunkById(id).getDuration());
		}
		assertEquals(packetizer.getPlaylistStr(), edgePacketizer.getPlaylistStr());
	}

	@Test
	void chunkTakesTheSampleRateOfTheAacConfig()
	{
		VHost vhost = vhost();
		IApplicationInstance origin = new Application("live", vhost).getAppInstance("_definst_");
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init("myStream", PKT, origin, vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PKT));
		// 12 s is enough for chunk 1 (0 to 10 s) to close at the key frame at 10 s.
		publish(packetizer, stream(origin), 12000);

		assertEquals(44100, packetizer.getChunkById(1).getCodecInfoAudio().getAudioSampleFrequency(), "config 0x1210: AAC LC, index 4");
	}

	@Test
	void chunkThatFailsToEncryptKeepsNoPlaintext()
	{
		// the cipher's name is a hidden string, so encrypting the chunk fails here
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[]{0x47, 0x40, 0x00}, 0, 3);
		LiveStreamPacketizerCupertinoUtils.encryptChunk2(chunk, new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "key.bin"));

		assertTrue(chunk.getBlockList().isEmpty());
		// After the failure the chunk keeps no blocks and reports an unsuccessful fill.
		assertFalse(chunk.isFillSuccessful());
	}

	@Test
	void clonedEncryptionInfoIsFoundAsHashKey()
	{
		CupertinoEncInfo info = new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "key.bin");
		// The clone must be equal to the original and hash the same, or the set lookup misses it.
		assertTrue(new HashSet<>(List.of(info)).contains(info.clone()));
	}

	@Test
	void captionLanguageAlreadyListedIsFound()
	{
		HTTPStreamerCupertinoIndexPlaylist index = new HTTPStreamerCupertinoIndexPlaylist();
		index.getCaptionNodes().add(index.new CaptionNode("cc1", new ArrayList<>(List.of("eng", "spa")), new WMSProperties()));
		// The lookup matches a language in a node's list, not the node's own name cc1.
		assertTrue(index.getCaptionNodes().containsKey("spa"));
		assertFalse(index.getCaptionNodes().containsKey("fra"));
	}
}
