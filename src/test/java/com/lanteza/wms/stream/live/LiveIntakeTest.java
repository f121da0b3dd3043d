/*
 * Builds a vhost whose home is the test's temp folder, registers a live stream type on it and
 * feeds video packets into live streams. The first test reads what the live receiver keeps after a
 * flush. The second publishes a stream taken from the map and finds that none of its packets get
 * through. Each test builds its own vhost, so they share no state.
 */
package com.lanteza.wms.stream.live;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/** Live intake through MediaStreamLive/LiveReceiver (codec config, key frames, flushed packet list, licence gate). */
public class LiveIntakeTest
{
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
	static final byte[] KEY_FRAME = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
	static final byte[] INTER_FRAME = {0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, (byte)0x9a};

	@TempDir
	Path home;

	/** A vhost whose home (where applications keep their folders) is the test's temp folder. */
	static MediaStreamMap streams(Path home)
	{
		VHost vhost = new VHost("_defaultVHost_")
		{
			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}
		};
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		return appInstance.getStreams();
	}

	static void video(IMediaStream stream, byte[] data, long tc, int pieces)
	{
		stream.setVideoTC(tc, true);
		// The size is set before the packet starts, and pieces are then added until that many
		// bytes are in.
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		// Chunk size is the ceiling of length over pieces. For the 11-byte key frame in 3 pieces,
		// step is 4, giving chunks of 4, 4 and 3 bytes at offsets 0, 4 and 8. With 1 piece, the
		// whole array goes in one call.
		int step = (data.length + pieces - 1) / pieces;
		for (int pos = 0; pos < data.length; pos += step)
			stream.addVideoData(data, pos, Math.min(step, data.length - pos));
	}

	@Test
	public void receiverKeepsConfigKeyFramesAndFlushedPackets()
	{
		MediaStreamMap map = streams(home);
		IMediaStream stream = MediaStreamFactory.createStream("live", map, 2);
		assertTrue(stream instanceof MediaStreamLive);
		assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);

		video(stream, AVC_CONFIG, 0, 1);
		video(stream, KEY_FRAME, 40, 3); // arrives in three pieces: one packet
		for (long tc = 80; tc <= 200; tc += 40)
			video(stream, INTER_FRAME, tc, 1);

		MediaStreamLive live = (MediaStreamLive)stream;
		live.flush(); // hand out what is still pending (flushes otherwise follow a 50 ms stream/wall clock interval)
		List<AMFPacket> packets = live.getPlayPackets();
		// There are six packets: the config at 0, the key frame at 40, and inter frames at 80,
		// 120, 160 and 200.
		assertEquals(6, packets.size());
		assertEquals(AMFPacket.FLV_VIDEODATA, packets.get(1).getType());
		assertArrayEquals(KEY_FRAME, packets.get(1).getData());
		assertEquals(200, packets.get(5).getAbsTimecode());
		// The absolute timecode is 200 and the relative one is 40, the spacing of the packets fed
		// in.
		assertEquals(40, packets.get(5).getTimecode());
		// The config given at time 0 is still the one returned for time 200.
		assertArrayEquals(AVC_CONFIG, live.getVideoCodecConfigPacket(200).getData());
		assertArrayEquals(KEY_FRAME, live.getLastKeyFrame().getData());
		assertEquals(200, live.getMaxTimecode());
	}

	@Test
	public void countedPublishStreamIsRefusedWithoutLicence()
	{
		MediaStreamMap map = streams(home);
		IMediaStream stream = map.getStreamClientless(1, "live");
		stream.setName("s1");
		stream.startPublishing();
		video(stream, AVC_CONFIG, 0, 1);
		for (long tc = 40; tc <= 200; tc += 40)
			video(stream, KEY_FRAME, tc, 1);
		// Five key frames followed the config, yet none was kept: the count stays 0 and there is
		// no last key frame.
		assertEquals(0, ((MediaStreamLive)stream).getPacketCount());
		assertNull(((MediaStreamLive)stream).getLastKeyFrame());
	}
}
