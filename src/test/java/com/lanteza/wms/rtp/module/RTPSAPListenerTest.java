/*
 * Tests check that this host can loop multicast back to itself, then run the SAP listener thread
 * against a local port. Hand-built SAP datagrams are sent to the group, and the listener's
 * callback queues each parsed event for the test thread to poll with a timeout. A second test
 * starts the listener on a port another socket already holds and expects the thread to end. A
 * third binds a handler on RTPMulticastListener2 and expects the raw datagram bytes to reach it.
 * Each test stops its listener in finally and joins it for up to two seconds.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastListener2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

// SAP announcements multicast by a stream source are picked up by the SAP listener and reported as events.
// The module's default group address is a hidden string, so the test gives the listener its group (as the
// module's settings would) and plays the announcing source itself.
public class RTPSAPListenerTest
{
	private static final String GROUP = "239.195.255.254";

	/**
	 * Returns true only when one byte sent to the group comes back on a socket joined to it within
	 * one second. Any exception, including the receive timeout, yields false, so callers skip
	 * through assumeTrue instead of failing.
	 */
	private static boolean multicastWorks(int port) throws Exception
	{
		InetAddress group = InetAddress.getByName(GROUP);
		try (MulticastSocket r = new MulticastSocket(port); MulticastSocket s = new MulticastSocket())
		{
			r.setSoTimeout(1000);
			r.joinGroup(group);
			// TTL 0 keeps the datagram on this host, so the probe needs no network route.
			s.setTimeToLive(0);
			s.send(new DatagramPacket(new byte[] { 1 }, 1, group, port));
			r.receive(new DatagramPacket(new byte[10], 10));
			r.leaveGroup(group);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void sapAnnouncementAndDeletionAreReported() throws Exception
	{
		int port;
		// Binding port 0 lets the OS pick a free port; the socket closes at once so only the
		// number is kept for the listener.
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
		}
		assumeTrue(multicastWorks(port), "no multicast on this host");

		BlockingQueue<RTPSAPEvent> events = new LinkedBlockingQueue<>();
		RTPSAPListener listener = new RTPSAPListener();
		listener.setAddress(GROUP);
		listener.setPort(port);
		// The callback runs on the listener thread; the blocking queue hands events to the test
		// thread without other shared state.
		listener.setRTPSAPListener(events::add);
		// A daemon thread cannot keep the JVM alive if quit fails to stop it.
		listener.setDaemon(true);
		listener.start();
		try (MulticastSocket source = new MulticastSocket())
		{
			source.setTimeToLive(0);
			InetAddress group = InetAddress.getByName(GROUP);
			byte[] sdp = "application/sdp\0v=0\r\no=- 1 1 IN IP4 10.1.2.3\r\ns=cam\r\n".getBytes("US-ASCII");
			// Header is 8 bytes: flags, authentication length (left 0, hence authData null),
			// 16-bit message id hash, then the 4-byte IPv4 origin; the payload type string and SDP
			// follow.
			byte[] announce = new byte[8 + sdp.length];
			announce[0] = 0x20; // version 1, IPv4, announcement
			announce[2] = 0x12;
			announce[3] = 0x34;
			announce[4] = 10; announce[5] = 1; announce[6] = 2; announce[7] = 3;
			System.arraycopy(sdp, 0, announce, 8, sdp.length);
			byte[] delete = announce.clone();
			delete[0] = 0x24; // deletion

			RTPSAPEvent first = null;
			// Up to 20 sends 250 ms apart, about 5 s, because the listener joins the group on its
			// own thread after start and earlier datagrams are lost.
			for (int i = 0; i < 20 && first == null; i++)
			{
				source.send(new DatagramPacket(announce, announce.length, group, port));
				first = events.poll(250, TimeUnit.MILLISECONDS);
			}
			assertNotNull(first, "no SAP event");
			assertEquals(1, first.version);
			assertFalse(first.isIPV6);
			assertFalse(first.isDelete);
			assertFalse(first.isCompress);
			assertEquals(0x1234, first.hashId);
			assertArrayEquals(new byte[] { 10, 1, 2, 3 }, first.srcAddress);
			assertNull(first.authData);

			// Repeated announcements may have queued duplicates; clearing them makes the next poll
			// see the deletion.
			events.clear();
			// Sent once, since the listener is by now known to be receiving.
			source.send(new DatagramPacket(delete, delete.length, group, port));
			RTPSAPEvent second = events.poll(3, TimeUnit.SECONDS);
			assertNotNull(second);
			assertTrue(second.isDelete);
			assertEquals(0x1234, second.hashId);
		}
		finally
		{
			listener.quit();
			listener.join(2000);
		}
		assertFalse(listener.isRunning());
	}

	@Test
	public void listenerEndsWhenItsPortIsTaken() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		// The port stays held by taken for the whole check, so the listener cannot use it.
		try (DatagramSocket taken = new DatagramSocket(0))
		{
			listener.setAddress(GROUP);
			listener.setPort(taken.getLocalPort());
			listener.setDaemon(true);
			listener.start();
			listener.join(2000);
			assertFalse(listener.isAlive());
			assertFalse(listener.isRunning());
		}
		finally
		{
			// Called even after a failed assertion, in case the thread is still alive.
			listener.quit();
		}
	}

	// A datagram multicast to a group bound on the shared multicast listener reaches that group's handler
	@Test
	public void multicastListener2HandsGroupDatagramToItsHandler() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
		}
		assumeTrue(multicastWorks(port), "no multicast on this host");

		BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind(GROUP, new IUDPMessageHandler()
		{
			public void handleMessage(SocketAddress from, Object message)
			{
				// The handler receives a MINA ByteBuffer; its remaining bytes are exactly the
				// datagram compared below.
				ByteBuffer bb = (ByteBuffer) message;
				byte[] data = new byte[bb.remaining()];
				bb.get(data);
				received.add(data);
			}
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
		});
		listener.setDaemon(true);
		listener.start();
		try (MulticastSocket source = new MulticastSocket())
		{
			source.setTimeToLive(0);
			// A 12-byte RTP header (version 2, payload type 96, sequence 1, timestamp 0, SSRC 7)
			// followed by one payload byte, 42.
			byte[] rtp = { (byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 42 };
			byte[] got = null;
			// Up to 8 sends 250 ms apart while the listener thread comes up.
			for (int i = 0; i < 8 && got == null; i++)
			{
				source.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName(GROUP), port));
				got = received.poll(250, TimeUnit.MILLISECONDS);
			}
			assertArrayEquals(rtp, got);
		}
		finally
		{
			// Group handlers are unbound before the thread is told to quit.
			listener.unbindAll();
			listener.quit();
			listener.join(2000);
		}
		assertFalse(listener.isRunning());
	}
}
