package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.*;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.*;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.media.mp4.fragment.*;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;
import java.io.File;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DASH live packetizer turns a published stream into chunk start / packet / end repeater items, and
 * the items cross the origin-to-edge wire (MPEGDashStreamerLiveRepeaterPlayer.packetOutput: header then packet
 * bytes; MPEGDashStreamerLiveRepeaterReceiver: deserialize) unchanged. The fMP4 segments themselves stop at
 * box names that are hidden strings (MP4FragmentWriter.stopAtom), so they are not asserted here.
 */
public class LiveStreamPacketizerMPEGDashTest
{
	static final String PKT = "mpegdashstreamingpacketizer";

	static AMFPacket packet(int type, long tc, byte[] body)
	{
		AMFPacket p = new AMFPacket(type, 1, body.length);
		p.addData(body, 0, body.length);
		p.setTimecode(tc);
		p.setAbsTimecode(tc);
		return p;
	}

	static LiveStreamPacketizerMPEGDash packetizer(VHost vhost, String appName, MediaStreamLive[] streamOut)
	{
		IApplicationInstance appInstance = new Application(appName, vhost).getAppInstance("_definst_");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		streamOut[0] = stream;
		LiveStreamPacketizerMPEGDash packetizer = new LiveStreamPacketizerMPEGDash();
		packetizer.init("myStream", PKT, appInstance, new LiveStreamPacketizerItem(PKT, LiveStreamPacketizerMPEGDash.class.getName()));
		packetizer.internalStartStream(stream);
		return packetizer;
	}

	static String describe(List<MPEGDashRepeaterHolder> items)
	{
		StringBuilder sb = new StringBuilder();
		for (MPEGDashRepeaterHolder h : items)
		{
			sb.append(h.getRepeaterType()).append(':').append(h.getTimecode()); // the chunk id is not on the wire: the edge numbers its own chunks
			if (h.getHolder() != null)
				sb.append('/').append(h.getHolder().getType()).append(h.getHolder().isKey() ? 'K' : '-').append(HexFormat.of().formatHex(h.getHolder().getPacket().getData(), 0, h.getHolder().getPacket().getSize()));
			sb.append('\n');
		}
		return sb.toString();
	}

	@TempDir
	Path home;

	VHost vhost()
	{
		return new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
	}

	@Test
	void packetizesLiveStreamIntoRepeaterItemsThatCrossTheWire() throws Exception
	{
		VHost vhost = vhost();
		HTTPStreamerItem dash = new HTTPStreamerItem("", HTTPStreamerAdapterMPEGDashStreamer.class.getName());
		dash.setApplicationContextClass(HTTPStreamerApplicationContextMPEGDashStreamer.class.getName());
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put("", dash);

		MediaStreamLive[] stream = new MediaStreamLive[1];
		LiveStreamPacketizerMPEGDash origin = packetizer(vhost, "live", stream);
		origin.internalHandlePacket(stream[0], packet(9, 0, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 7,
				0x67, 0x42, 0, 0x1E, (byte)0x95, (byte)0xA0, 0x50, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80}));
		origin.internalHandlePacket(stream[0], packet(8, 0, new byte[]{(byte)0xAF, 0, 0x12, 0x10}));
		int audioFrame = 0;
		for (int v = 0; v < 25 * 25; v++)
		{
			long tc = v * 40L;
			for (long ta; (ta = audioFrame * 1024L * 1000 / 44100) <= tc; audioFrame++)
				origin.internalHandlePacket(stream[0], packet(8, ta, new byte[]{(byte)0xAF, 1, 0x21, (byte)audioFrame}));
			byte[] frame = {(byte)(v % 50 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(v % 50 == 0 ? 0x65 : 0x41), (byte)v};
			origin.internalHandlePacket(stream[0], packet(9, tc, frame));
		}
		Thread.sleep(700); // the packet sorter holds packets for 600 ms of wall time
		origin.internalHandlePacket(stream[0], packet(8, 25000, new byte[]{(byte)0xAF, 1, 0x21, 0}));

		List<MPEGDashRepeaterHolder> items = new ArrayList<>();
		origin.getRepeaterItemsMPEGDash(items, -1);
		assertTrue(items.size() > 1000);
		MPEGDashRepeaterHolder first = items.get(0);
		assertEquals(MPEGDashRepeaterHolder.REPEATER_START, first.getRepeaterType());
		assertEquals(0, first.getTimecode());
		assertEquals(7, first.getVideoCodec());
		assertEquals(10, first.getAudioCodec());

		// wire format: the serialized header followed by the packet bytes, one repeater packet per item
		List<MPEGDashRepeaterHolder> received = new ArrayList<>();
		int chunkEnds = 0;
		for (MPEGDashRepeaterHolder item : items)
		{
			MPEGDashRepeaterHolderSerialized s = item.serialize();
			byte[] wire = new byte[s.getHlen() + s.getDlen()];
			System.arraycopy(s.getHeader(), s.getHoffset(), wire, 0, s.getHlen());
			if (s.getData() != null)
				System.arraycopy(s.getData(), s.getDoffset(), wire, s.getHlen(), s.getDlen());
			MPEGDashRepeaterHolder h = MPEGDashRepeaterHolder.deserialize(wire, 0, wire.length);
			assertEquals(item.getSequence(), h.getSequence());
			if (h.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_SETCODECINFOVIDEO)
				assertEquals(item.getCodecInfoVideo().getVideoWidth(), h.getCodecInfoVideo().getVideoWidth());
			if (h.getRepeaterType() == MPEGDashRepeaterHolder.REPEATER_END)
				chunkEnds++;
			received.add(h);
		}
		assertEquals(describe(items), describe(received));
		assertEquals(2, chunkEnds);
	}

	@Test
	void initSegmentSizesFollowEachBoxVersion()
	{
		// tkhd and mdhd at version 1 (64-bit times, as a long track needs), mvhd at version 0: each size computed ahead matches what is written
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buf = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buf, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buf, 0, new MP4FragmentWriterContext(), media));
	}

	@Test
	void bitrateLookupsOfIndexedRenditionsAnswerWithoutThrowing()
	{
		// one rendition indexed, as indexFile puts it under its rendition key; a bitrate it does not have names no stream
		HTTPStreamerMPEGDashIndex vod = new HTTPStreamerMPEGDashIndex()
		{
			{
				HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
				items.put(new HashMap<String, String>(), item);
				itemsAudio.put(new HashMap<String, String>(), item);
				itemsVideo.put(new HashMap<String, String>(), item);
			}
		};
		assertNull(vod.bitrateStrToStreamName("1"));
		assertNull(vod.bitrateAudioStrToStreamName("1"));
		assertNull(vod.bitrateVideoStrToStreamName("1"));
		HTTPStreamerMPEGDashLiveIndex live = new HTTPStreamerMPEGDashLiveIndex()
		{
			{
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				items.put(new HashMap<String, String>(), item);
				itemsAudio.put(new HashMap<String, String>(), item);
				itemsVideo.put(new HashMap<String, String>(), item);
			}
		};
		assertNull(live.bitrateStrToStreamName("1"));
		assertNull(live.bitrateAudioStrToStreamName("1"));
		assertNull(live.bitrateVideoStrToStreamName("1"));
	}

	@Test
	void liveIndexThatFailsToOpenIsNotReturned()
	{
		VHost vhost = vhost();
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		HTTPStreamerApplicationContextMPEGDashStreamer appContext = new HTTPStreamerApplicationContextMPEGDashStreamer();
		appContext.init(appInstance, new HTTPStreamerItem("", HTTPStreamerAdapterMPEGDashStreamer.class.getName()));
		// the DVR manifest path creates the live index without a session: opening it fails, so no index comes back
		assertNull(HTTPStreamerSessionMPEGDash.createIndexLive(appContext, null, "myStream", "", "myStream"));
	}

	@Test
	void encryptionInfoThatIsNotValidIsNotHandedOut()
	{
		VHost vhost = vhost();
		LiveStreamPacketizerMPEGDash edge = packetizer(vhost, "live", new MediaStreamLive[1]);
		// a chunk start from the origin carrying encryption info with no complete DRM, as MPEGDashStreamerLiveRepeaterReceiver passes it on
		CencInfo encInfo = new CencInfo();
		encInfo.setKID("0123456789abcdef0123456789abcdef");
		edge.startChunk(3, 7, 10, 0, "", encInfo);
		assertNull(edge.getEncInfo());
	}
}
