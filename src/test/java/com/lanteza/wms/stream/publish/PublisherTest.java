/*
 * Publishes a named live stream through the Publisher API into an application instance whose vhost
 * lives in a temp folder. It feeds the stream a codec config and five key frames, then checks the
 * stream's registration, timecodes and byte count. Finally it checks that unpublishing removes the
 * stream from the map.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/** A module publishes through the Publisher API into a live stream of the application instance. */
public class PublisherTest
{
	@TempDir
	Path home;

	@Test
	public void publishCreatesNamedLiveStreamAndCountsItWithoutLicence()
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

		Publisher publisher = Publisher.createInstance(appInstance);
		assertNotNull(publisher);
		// Picks the live type registered above, so the stream created is a MediaStreamLive.
		publisher.setStreamType("live");
		publisher.publish("myStream");

		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, appInstance.getStreams().getStream("myStream"));
		// A published stream is a publisher stream, not a play stream.
		assertFalse(stream.isPlay());
		assertTrue(stream.isPublisherStream());

		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce};
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		publisher.addVideoData(config, 0);
		for (long tc = 40; tc <= 200; tc += 40)
			publisher.addVideoData(keyFrame, tc);
		assertEquals(200, publisher.getMaxTimecode());
		assertEquals(200, publisher.getLastVideoTimecode());
		// Every byte handed in is counted: the 22-byte config plus 5 key frames of 11 bytes, 77 in
		// all.
		assertEquals(config.length + 5L * keyFrame.length, stream.getMediaIOPerformance().getMessagesInBytes());
		// the published stream is counted against the licence; with none, no packet reaches the live receiver
		assertEquals(0, ((MediaStreamLive)stream).getPacketCount());

		publisher.unpublish();
		// Unpublishing takes the name out of the stream map.
		assertNull(appInstance.getStreams().getStream("myStream"));
	}
}
