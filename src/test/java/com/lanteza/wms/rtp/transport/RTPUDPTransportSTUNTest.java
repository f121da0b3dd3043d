/*
 * Tests run UDP paths on this host and round-trip STUN messages. A port bound through
 * RTPUDPTransport on loopback must hand its handler both the sender's address and the exact
 * request bytes. A MulticastOutgoing connection must deliver a slice of a buffer to a group that a
 * local socket joined. Two tests pass STUNMessage through serialize and then parse or the validity
 * check, with attributes whose lengths are not multiples of four. The transport test unbinds
 * everything in finally, releasing its port and listener thread.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.transport.udp.MulticastOutgoing;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

// A UDP port bound by RTPUDPTransport hands each STUN binding request it receives, as STUNMessage writes it,
// to the port's message handler with the sender's address. The program's answer (RTPDePacketizerBase.handleSTUN)
// is not reached: nothing calls it, and it pads the message type's hex string with a hidden "" literal in an endless loop.
public class RTPUDPTransportSTUNTest
{
	@Test
	public void boundPortDeliversStunBindingRequestToItsHandler() throws Exception
	{
		int serverPort;
		// Bound to loopback so the free port is picked on the interface the transport binds.
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			serverPort = probe.getLocalPort();
		}

		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		// The track is attached to a stream with a session before the port takes it.
		RTPTrack track = new RTPTrack("t1");
		stream.addTrack(track);

		RTPUDPTransport transport = new RTPUDPTransport();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			RTPPort port = new RTPPort("127.0.0.1", serverPort, "127.0.0.1", client.getLocalPort(), false);
			port.setTrack(track);
			BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(16);
			// Only data[off, off+len) is the datagram, so that window is copied out together with
			// the sender address.
			port.setHandler((addr, data, off, len) -> received.add(new Object[] { addr, Arrays.copyOfRange(data, off, off + len) }));
			// The returned address must carry the requested port, not another one.
			InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), port, "127.0.0.1", serverPort, "127.0.0.1", client.getLocalPort(), 1);
			assertEquals(serverPort, bound.getPort());

			// Transaction id bytes 1 to 12, found again at offsets 8 to 19 after the 2-byte type,
			// 2-byte length and 4-byte magic cookie.
			byte[] txId = new byte[12];
			for (int i = 0; i < txId.length; i++)
				txId[i] = (byte) (i + 1);
			STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST, txId);
			request.addAttributeUsername("srv:cli");
			byte[] req = request.serialize();
			// the listener thread opens its socket after bind returns: send until it is up
			Object[] got = null;
			// Up to 25 sends 200 ms apart, about 5 s.
			for (int i = 0; i < 25 && got == null; i++)
			{
				client.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), serverPort));
				got = received.poll(200, TimeUnit.MILLISECONDS);
			}
			assertNotNull(got, "no datagram delivered");
			// The sender must be the client socket's loopback address and port.
			assertEquals(new InetSocketAddress(InetAddress.getLoopbackAddress(), client.getLocalPort()), got[0]);
			byte[] data = (byte[]) got[1];
			assertArrayEquals(req, data);
			assertTrue(STUNMessage.isSTUNMessage(data, 0, data.length));
			STUNMessage parsed = STUNMessage.parseSTUNMessage(data, 0, data.length);
			// The username is the only attribute added, so exactly one must parse.
			assertEquals(1, parsed.getAttributes().size());
			assertEquals(STUNMessage.STUN_ATTR_USERNAME, parsed.getAttributes().get(0).getType());
			assertEquals("srv:cli", new String(parsed.getAttributes().get(0).getValue(), "US-ASCII"));
			assertArrayEquals(txId, Arrays.copyOfRange(data, 8, 20));
			assertEquals(STUNMessage.STUN_BINDING_REQUEST, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
		}
		finally
		{
			transport.unbindAll();
		}
	}

	@Test
	public void multicastOutgoingConnectionDeliversToItsGroup() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket(0))
		{
			port = probe.getLocalPort();
		}
		InetAddress group = InetAddress.getByName("239.255.77.1");
		MulticastOutgoing outgoing = new MulticastOutgoing();
		// a transport pool not yet started has no executor: the connection's sender writes at once
		outgoing.init(1, new VHost("_defaultVHost_")
		{
			// Each call returns a new, unstarted pool.
			public ThreadPool getTransportThreadPool()
			{
				return new ThreadPool(this, "t");
			}
		});
		try (MulticastSocket receiver = new MulticastSocket(port))
		{
			receiver.joinGroup(group);
			receiver.setSoTimeout(2000);
			// Connects by the group's dotted address string and the receiver's port.
			IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
			assertNotNull(connection);
			try
			{
				// Offset 1 and length 2 select bytes 2 and 3 of the buffer.
				connection.sendMessage(new byte[] { 1, 2, 3, 4 }, 1, 2);
				DatagramPacket in = new DatagramPacket(new byte[16], 16);
				// Blocks for at most the 2 s timeout set above; a SocketTimeoutException fails the
				// test.
				receiver.receive(in);
				assertArrayEquals(new byte[] { 2, 3 }, Arrays.copyOf(in.getData(), in.getLength()));
			}
			finally
			{
				// Releases the connection even when an assertion fails.
				outgoing.disconnect(connection);
			}
		}
	}

	@Test
	public void parseSkipsPaddingOfUnalignedAttribute()
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		// "srv:cli" is 7 bytes, which serialize pads to 8, so parse must skip one pad byte to find
		// the priority attribute.
		request.addAttributeUsername("srv:cli");
		request.addAttributePriority(5);
		byte[] data = request.serialize();
		STUNMessage parsed = STUNMessage.parseSTUNMessage(data, 0, data.length);
		assertEquals(2, parsed.getAttributes().size());
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, parsed.getAttributes().get(1).getType());
		assertArrayEquals(request.getAttributes().get(1).getValue(), parsed.getAttributes().get(1).getValue());
	}

	@Test
	public void validityCheckReadsFingerprintAfterUnalignedAttribute()
	{
		STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		request.addAttributeUsername("srv:cli");
		request.addAttributeFingerprint();
		byte[] data = request.serialize();
		// The fingerprint attribute follows the 7-byte username padded to 8 and ends the message.
		assertTrue(STUNMessage.isSTUNMessageValid(data, 0, data.length, "pwd"));
		// Flipping one bit of the last byte changes the fingerprint value, so the check must now
		// fail; this shows it read the fingerprint at its padded offset.
		data[data.length - 1] ^= 1;
		assertFalse(STUNMessage.isSTUNMessageValid(data, 0, data.length, "pwd"));
	}
}
