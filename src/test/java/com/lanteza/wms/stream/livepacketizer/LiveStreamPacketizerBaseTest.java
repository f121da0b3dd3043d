/*
 * Runs a packetizer that only records its callbacks against a vhost whose handler pool the test
 * builds and starts. The test thread sends one start, fifty packets and one reset through the
 * base's public methods. It then polls until all 52 callbacks arrive and checks their order and
 * that each packet callback ran on a pool thread.
 */
package com.lanteza.wms.stream.livepacketizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.ThreadPool;

/** The packetizer base queues stream events and runs them in order on the vhost's handler thread pool. */
public class LiveStreamPacketizerBaseTest
{
	@TempDir
	Path home;

	/** The smallest packetizer: it notes what the base hands it. */
	static class NotingPacketizer extends LiveStreamPacketizerBase
	{
		/**
		 * This is copy-on-write because pool threads add entries while the test thread polls and
		 * reads the list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
		{
			// The flag is true when the callback runs on a thread named after the pool, which
			// shows the base handed the packet over to the pool.
			events.add("packet:" + packet.getAbsTimecode() + ":" + Thread.currentThread().getName().startsWith("t-streams-handler"));
		}

		@Override
		public void internalStartStream(IMediaStream stream)
		{
			events.add("start");
		}

		@Override
		public void internalResetStream(IMediaStream stream)
		{
			events.add("reset");
		}
	}

	@Test
	public void eventsRunInOrderOnHandlerPool() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_")
		{
			final ThreadPool pool = new ThreadPool(this, "t-streams-handler");

			@Override
			public String getHomePath()
			{
				return home.toString() + File.separator;
			}

			@Override
			public ThreadPool getHandlerThreadPool()
			{
				return pool; // as VHost.init creates and starts it
			}
		};
		vhost.getHandlerThreadPool().init(2);
		try
		{
			IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
			NotingPacketizer packetizer = new NotingPacketizer();
			packetizer.init("cam1", "testpacketizer", appInstance, new LiveStreamPacketizerItem("testpacketizer", NotingPacketizer.class.getName()));

			// The overrides never read the stream argument, so null is passed here and below.
			packetizer.startStream(null);
			for (int i = 0; i < 50; i++)
			{
				AMFPacket packet = new AMFPacket(AMFPacket.FLV_VIDEODATA, 1, 1);
				packet.setTimecodes(40, i * 40L);
				packetizer.handlePacket(null, packet);
			}
			packetizer.resetStream(null);

			// Waits up to 500 polls of 10 ms, about 5 s, for 52 events: 1 start, 50 packets and 1
			// reset.
			for (int i = 0; i < 500 && packetizer.events.size() < 52; i++)
				Thread.sleep(10);
			List<String> events = packetizer.events;
			assertEquals(52, events.size());
			assertEquals("start", events.get(0));
			for (int i = 0; i < 50; i++)
				assertEquals("packet:" + (i * 40) + ":true", events.get(i + 1));
			assertEquals("reset", events.get(51));
			packetizer.shutdown();
		}
		finally
		{
			// Stops the pool's threads even when an assertion fails.
			vhost.getHandlerThreadPool().terminate();
		}
	}
}
