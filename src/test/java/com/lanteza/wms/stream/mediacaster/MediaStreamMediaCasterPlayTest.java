package com.lanteza.wms.stream.mediacaster;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.*;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.stream.live.*;
import com.lanteza.wms.vhost.*;
import java.io.ByteArrayOutputStream;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

/**
 * A play of a MediaCaster-backed stream starts the stream type's MediaCaster through the application's
 * MediaCasterStreamMap, and MediaStreamMediaCasterPlay.play sends the packets of the stream the caster publishes.
 */
public class MediaStreamMediaCasterPlayTest
{
	/**
	 * The sent bytes are searched for these arrays to check their order, so no array may occur
	 * inside another.
	 */
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
	static final byte[] KEY_FRAME = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte)0x88, 0x5a};
	static final byte[] INTER_FRAME = {0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, (byte)0x9a, 0x3c};

	/**
	 * Stands in for the pull source (a camera or origin the real casters connect to): on start it publishes a
	 * live stream under its caster id, as the real casters do, with a few video packets. The stream is not
	 * counted in the stream map, since counted live streams take no packets without a licence.
	 */
	public static class PullSource extends MediaCaster
	{
		/**
		 * Static so the test can read it without holding the caster instance that the map creates.
		 */
		static volatile int players = 0;

		@Override
		public void init(MediaCasterStreamItem item, MediaCasterItem def, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
		{
			super.init(item, def, appInstance, mediaCasterId, streamExt);
			IMediaStream stream = MediaStreamFactory.createStream(def.getStreamType(), appInstance.getStreams(), 1000);
			// The stream is published under the caster id, the name that the play looks up.
			stream.setName(mediaCasterId);
			video(stream, AVC_CONFIG, 0);
			video(stream, KEY_FRAME, 0);
			for (long tc = 40; tc <= 200; tc += 40)
				video(stream, INTER_FRAME, tc);
			((MediaStreamLive)stream).flush();
			setStream(stream);
		}

		/**
		 * Sends one video packet in a single chunk.
		 */
		static void video(IMediaStream stream, byte[] data, long tc)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(data.length);
			stream.startVideoPacket();
			stream.addVideoData(data, 0, data.length);
		}

		@Override
		public void shutdown(boolean immediate) { }
		public void registerPlayer(IMediaStreamPlay player) { players++; }
		public void unregisterPlayer(IMediaStreamPlay player) { players--; }
		public void sessionOpened(IoSession session) { }
		public void sessionClosed(IoSession session) { }
	}

	/**
	 * Naive search returning the first match at or after from, or -1. The loop bound keeps i +
	 * needle.length within hay.
	 */
	static int indexOf(byte[] hay, byte[] needle, int from)
	{
		outer:
		for (int i = from; i + needle.length <= hay.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	@Test
	public void playStartsTheCasterAndSendsItsPackets() throws Exception
	{
		// The server-wide client id generator is set up before a client is made below.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		StreamItem pullType = new StreamItem("pull", MediaStreamLive.class.getName(), MediaStreamMediaCasterPlay.class.getName());
		// the stream type's caster type is a property under a hidden name, i.e. "" at run time
		pullType.getProperties().setProperty("", "testcaster");
		vhost.getStreamTypes().getStreamDefs().put("pull", pullType);
		// The caster type "testcaster" publishes a "live" stream through PullSource.
		vhost.getMediaCasterList().getMediaCasterDefs().put("testcaster", new MediaCasterItem("testcaster", "live", PullSource.class.getName()));
		IApplicationInstance ai = new Application("pull", vhost).getAppInstance("_definst_");

		Client client = (Client)vhost.getClient(-1, true);
		client.setAppInstance(ai);
		client.setIsConnected(true);
		IMediaStream stream = MediaStreamFactory.createStream("pull", ai.getStreams(), 1);
		assertTrue(stream.getPlayer() instanceof MediaStreamMediaCasterPlay);
		stream.setClient(client);
		// as ModuleCore.play does for a play with reset
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("cam1", null, "flv", "", -2, -1, 1);
		client.addPlayStreams(stream);
		IMediaStreamPlay player = stream.getPlayer();
		player.reset(true);
		player.interruptPlay();
		player.startPlay();

		// startPlay created exactly one caster and registered this player with it.
		assertEquals(1, ai.getMediaCasterStreams().getMediaCasterCount(), "the play started a caster");
		assertEquals(1, PullSource.players, "and registered with it");
		assertTrue(player.play(), "the caster's stream is there to play");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Up to 20 rounds of about 10 ms each, stopping as soon as an inter frame shows up in the
		// output.
		for (int i = 0; i < 20 && indexOf(out.toByteArray(), INTER_FRAME, 0) < 0; i++)
		{
			player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
			Thread.sleep(10);
		}
		byte[] sent = out.toByteArray();
		int config = indexOf(sent, AVC_CONFIG, 0);
		int key = indexOf(sent, KEY_FRAME, 0);
		assertTrue(config >= 0, "codec config sent");
		// Order check: codec config, then key frame, then inter frames searched only after the key
		// frame.
		assertTrue(key > config, "key frame sent after it");
		assertTrue(indexOf(sent, INTER_FRAME, key) > key, "then the inter frames");

		player.close();
		// The static counter returns to 0 only if close calls unregisterPlayer.
		assertEquals(0, PullSource.players, "close unregisters the player");
	}
}
