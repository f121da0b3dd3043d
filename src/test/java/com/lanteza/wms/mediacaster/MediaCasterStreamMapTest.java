/*
 * Exercises two things: how MediaCasterStreamMap acquires, releases and watches a stub caster that
 * only counts shutdowns, and how MediaCasterConnection.connect honours its timeout. Two acquires
 * share one item with lock count 2. Releasing both leaves the caster in the map until a watchdog
 * pass after the 150 ms keep-alive shuts it down once. A later acquire builds a new item with a
 * larger unique id, and release with true removes it at once. The second test fills a loopback
 * server's accept queue so connects stall, then checks that connect returns null well within 5 s.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.VHost;

// Streams pulled by MediaCasters are shared while acquired and shut down by the watchdog once nobody has
// used them for the keep-alive time of their MediaCaster type
public class MediaCasterStreamMapTest
{
	/** the pull source; a real one would connect to a camera or origin */
	public static class PullSource extends MediaCaster
	{
		/**
		 * Counts the calls to shutdown; the test reads it after each watchdog pass.
		 */
		volatile int shutdowns = 0;

		@Override
		public void shutdown(boolean immediate) { shutdowns++; }
		public void registerPlayer(IMediaStreamPlay player) { }
		public void unregisterPlayer(IMediaStreamPlay player) { }
		public void sessionOpened(IoSession session) { }
		public void sessionClosed(IoSession session) { }
	}

	@Test
	public void acquiredCasterIsSharedAndDroppedAfterKeepAlive() throws Exception
	{
		IApplicationInstance appInstance = new Application("pull", new VHost("t-rtp-mcmap")).getAppInstance("_definst_");
		MediaCasterStreamMap map = appInstance.getMediaCasterStreams();
		MediaCasterItem def = new MediaCasterItem("testcaster", "rtp", PullSource.class.getName());
		// The keep-alive is 150 ms; the test later sleeps 300 ms, twice that, before the final
		// watchdog pass.
		def.setKeepAliveTime(150);

		MediaCasterStreamItem item = map.acquire("camera1.stream", def);
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof PullSource);
		PullSource caster = (PullSource) item.getMediaCaster();
		assertSame(item, map.acquire("camera1.stream", def), "second player shares the caster");
		// Each acquire adds one lock, and each release below removes one (2 → 1 → 0).
		assertEquals(2, item.getLockCount());
		assertEquals(1, map.getMediaCasterCount());

		map.release(item);
		// With one lock still held, the watchdog keeps the caster.
		map.doWatchdog();
		assertEquals(1, map.getMediaCasterCount(), "still held by one user");
		map.release(item);
		// The lock count is now 0, but less than 150 ms have passed, so the watchdog still keeps
		// it.
		map.doWatchdog();
		assertEquals(1, map.getMediaCasterCount(), "kept alive for the keep-alive time");
		assertEquals(0, caster.shutdowns);

		Thread.sleep(300);
		// After 300 ms unused, this watchdog pass shuts the caster down once, removes it and marks
		// the item invalid.
		map.doWatchdog();
		assertEquals(0, map.getMediaCasterCount());
		assertFalse(item.isValid());
		assertEquals(1, caster.shutdowns);

		MediaCasterStreamItem again = map.acquire("camera1.stream", def);
		assertNotSame(item, again);
		assertNotSame(caster, again.getMediaCaster());
		// A reacquired stream gets a fresh item whose unique id is larger than the old one's.
		assertTrue(again.getUniqueId() > item.getUniqueId());
		// Passing true shuts the caster down as soon as its lock count reaches 0, without waiting
		// for a watchdog pass.
		map.release(again, true);
		assertEquals(0, map.getMediaCasterCount(), "released with shutdownOnEmpty");
		assertEquals(1, ((PullSource) again.getMediaCaster()).shutdowns);
	}

	@Test
	public void connectGivesUpAfterTheCallersTimeout() throws Exception
	{
		VHost vhost = new VHost("t-mc-connect");
		// the handler pool VHost.init starts
		com.lanteza.wms.vhost.ThreadPool pool = new com.lanteza.wms.vhost.ThreadPool(vhost, "t-mc-");
		pool.init(2);
		// The pool is put into the vhost's private field by reflection because this vhost is never
		// initialised.
		java.lang.reflect.Field f = VHost.class.getDeclaredField("handlerThreadPool");
		f.setAccessible(true);
		f.set(vhost, pool);
		java.util.List<java.net.Socket> queued = new java.util.ArrayList<>();
		// Port 0 picks a free port, and a backlog of 1 on loopback lets the queue fill after a few
		// connects.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			// a host that takes no more connections: its accept queue is full, so it answers no further connect
			for (int i = 0; i < 8; i++)
			{
				java.net.Socket s = new java.net.Socket();
				queued.add(s);
				// A socket whose connect timed out is still in the list, so the finally block
				// closes it as well.
				try { s.connect(server.getLocalSocketAddress(), 300); }
				catch (java.net.SocketTimeoutException e) { break; }
			}
			long start = System.currentTimeMillis();
			// The last argument asks connect to wait 1 second; once the server takes no more
			// connections, connect gives up and returns no session.
			IoSession session = new MediaCasterConnection(vhost).connect(new IoHandlerAdapter(), "127.0.0.1", server.getLocalPort(), 1);
			assertNull(session);
			assertTrue(System.currentTimeMillis() - start < 5000, "gives up after the one second asked, not the 10 s default");
		}
		finally
		{
			// Every queued socket is closed, and the pool's two threads are stopped, even when an
			// assertion fails.
			for (java.net.Socket s : queued)
				s.close();
			pool.terminate();
		}
	}
}
