package com.lanteza.wms.mediacaster;

import static org.junit.jupiter.api.Assertions.*;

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
		 * Counts shutdown calls. The test expects exactly one per caster, whether the caster is
		 * dropped by the watchdog or by release with shutdownOnEmpty.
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
		// A keep-alive of 150 ms, against the 300 ms sleep below, so the caster has surely expired
		// by the third watchdog run.
		def.setKeepAliveTime(150);

		MediaCasterStreamItem item = map.acquire("camera1.stream", def);
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof PullSource);
		PullSource caster = (PullSource) item.getMediaCaster();
		assertSame(item, map.acquire("camera1.stream", def), "second player shares the caster");
		// Each acquire adds one lock, and release takes one back, so two players give a count of
		// 2.
		assertEquals(2, item.getLockCount());
		assertEquals(1, map.getMediaCasterCount());

		map.release(item);
		map.doWatchdog();
		assertEquals(1, map.getMediaCasterCount(), "still held by one user");
		map.release(item);
		map.doWatchdog();
		// With no lock left, the caster still survives a watchdog run until the keep-alive time
		// has passed.
		assertEquals(1, map.getMediaCasterCount(), "kept alive for the keep-alive time");
		assertEquals(0, caster.shutdowns);

		Thread.sleep(300);
		map.doWatchdog();
		assertEquals(0, map.getMediaCasterCount());
		assertFalse(item.isValid());
		assertEquals(1, caster.shutdowns);

		MediaCasterStreamItem again = map.acquire("camera1.stream", def);
		assertNotSame(item, again);
		assertNotSame(caster, again.getMediaCaster());
		// A caster made after a drop gets a new item with a higher id, so an old item cannot be
		// mistaken for the new one.
		assertTrue(again.getUniqueId() > item.getUniqueId());
		// With shutdownOnEmpty the last release shuts the caster down at once, without waiting for
		// the keep-alive or the watchdog.
		map.release(again, true);
		assertEquals(0, map.getMediaCasterCount(), "released with shutdownOnEmpty");
		assertEquals(1, ((PullSource) again.getMediaCaster()).shutdowns);
	}
}
