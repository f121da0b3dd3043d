/*
 * Tests NetConnection, the server's outgoing RTMP connection. One test opens a TCP connection to a
 * local ServerSocket. Another drives the client half of the handshake directly through
 * NetConnectionAdapter.service with hand-built request and response messages. Other tests cover
 * the SSL paths and an idle tick that re-enters NetConnectionSessionHandler. Connecting needs the
 * VHost's handler thread pool, which handlerPool installs by reflection; each test that uses it
 * closes the connection and terminates the pool in finally. getHandshake reports the step reached:
 * 1 once C0C1 is sent, 2 once C2 is sent.
 */
package com.lanteza.wms.netconnection;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.*;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import com.lanteza.wms.vhost.VHost;
import java.io.*;
import java.net.*;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** The server's outgoing NetConnection opens a TCP connection to a remote server; the client side of its RTMP handshake. */
public class NetConnectionTest
{
	/**
	 * HMAC key for the handshake digests: 30 bytes of text followed by a 32-byte tail, 62 bytes in
	 * all.
	 */
	static final byte[] PLAYER_KEY;
	static
	{
		byte[] text = "Genuine Adobe Flash Player 001".getBytes();
		byte[] tail = {(byte)0xF0, (byte)0xEE, (byte)0xC2, 0x4A, (byte)0x80, 0x68, (byte)0xBE, (byte)0xE8, 0x2E, 0x00, (byte)0xD0, (byte)0xD1,
			0x02, (byte)0x9E, 0x7E, 0x57, 0x6E, (byte)0xEC, 0x5D, 0x2D, 0x29, (byte)0x80, 0x6F, (byte)0xAB, (byte)0x93, (byte)0xB8, (byte)0xE6, 0x36, (byte)0xCF, (byte)0xEB, 0x31, (byte)0xAE};
		// copyOf pads the 30 text bytes with zeros to 62, and the arraycopy then fills positions
		// 30 to 61 with the tail.
		PLAYER_KEY = Arrays.copyOf(text, 62);
		System.arraycopy(tail, 0, PLAYER_KEY, 30, 32);
	}

	/**
	 * Computes HMAC-SHA256 over data[off, off + len) and returns the 32-byte result.
	 */
	static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	@Test
	public void handshakeWithARemoteServer() throws Exception
	{
		VHost vhost = new VHost("t-core-app-nc");
		com.lanteza.wms.vhost.ThreadPool pool = handlerPool(vhost, "t-nc-");
		IApplicationInstance ai = new Application("edge", vhost).getAppInstance("_definst_");
		NetConnection nc = new NetConnection(ai, 1);
		// Port 0 picks a free loopback port with a backlog of 1; the 5 s accept timeout makes the
		// test fail rather than hang if NetConnection never connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(5000);
			// The third argument is false, so a plain TCP session is made.
			nc.connect("127.0.0.1", server.getLocalPort(), false, null, 2000, null);
			try (Socket peer = server.accept())
			{
				// Checked while the accepted socket is still open, so the session exists at that
				// point.
				assertNotNull(nc.getSession(), "TCP session to the remote server");
			}
		}
		finally
		{
			nc.close();
			pool.terminate();
		}

		// the session's handshake (its start stops at the session attributes, whose keys are hidden strings): the next step
		NetConnection conn = new NetConnection(ai, 2);
		// Collects each connection the handshake result callback reports, so the end of the test
		// can check the callback fired exactly once for conn.
		java.util.List<Object> done = new java.util.ArrayList<>();
		conn.setHandshakeResult((c, fn, pr) -> done.add(c));
		RtmpResponseMessage resp = new RtmpResponseMessage("t-core-app-nc");
		// A null request on a connection that has not started makes service write C0 and C1: 1 +
		// 1536 = 1537 bytes.
		NetConnectionAdapter.service(conn, null, resp);
		byte[] c0c1 = bytes(resp);
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0], "C0: plain RTMP");
		assertTrue(RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1) > 0, "C1 carries a valid player digest");
		// Control case: a C1 of zeros yields -1, so the check above tells a real digest from none.
		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(new byte[1537], 1));

		// the server answers S0, S1 (with its digest), S2
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		// Builds the server's reply as S0 (3), the fixed S1 from RequestConnectHandshake, and S2
		// as the echo of C1 (c0c1 bytes 1 to 1536): 1 + 1536 + 1536 = 3073 bytes.
		byte[] answer = concat(concat(new byte[]{3}, s1), Arrays.copyOfRange(c0c1, 1, 1537));
		RtmpRequestMessage req = new RtmpRequestMessage(null, "t-core-app-nc", 1, false);
		req.setBody(ByteBuffer.wrap(answer));
		req.setHeaderLength(0);
		req.setContentLength(answer.length);
		resp = new RtmpResponseMessage("t-core-app-nc");
		NetConnectionAdapter.service(conn, req, resp);
		byte[] c2 = bytes(resp);
		assertEquals(1536, c2.length);
		// Finds where S1's digest starts: the sum of S1 bytes 8 to 11, modulo 728, plus 12. For
		// example, a sum of 740 gives 740 % 728 = 12, then 12 + 12 = 24.
		int off = ((s1[8] & 0xff) + (s1[9] & 0xff) + (s1[10] & 0xff) + (s1[11] & 0xff)) % 728 + 12;
		// The C2 key is the HMAC of S1's 32 digest bytes under PLAYER_KEY, and C2's last 32 bytes
		// must be the HMAC of its first 1504 under that key.
		byte[] key = hmac(PLAYER_KEY, s1, off, 32);
		assertArrayEquals(hmac(key, c2, 0, 1504), Arrays.copyOfRange(c2, 1504, 1536), "C2 keyed with the S1 digest");
		assertEquals(2, conn.getHandshake());
		assertEquals(java.util.List.of(conn), done, "the handshake listener hears of it");
	}

	@Test
	public void sslThatCannotBeSetUpConnectsNothing() throws Exception
	{
		VHost vhost = new VHost("t-core-app-nc-ssl");
		com.lanteza.wms.vhost.ThreadPool pool = handlerPool(vhost, "t-nc-ssl-");
		NetConnection nc = new NetConnection(new Application("edge", vhost).getAppInstance("_definst_"), 1);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// SSL asked without a key store: the default context's protocol name is hidden, so no SSL filter is made
			nc.connect("127.0.0.1", server.getLocalPort(), true, null, 2000, null);
			assertNull(nc.getSession(), "no plaintext session in place of SSL");
		}
		finally
		{
			nc.close();
			pool.terminate();
		}
	}

	// outgoing SSL connectors are shared by the config's unique id: other protocols, another connector
	@Test
	public void sslConfigsWithOtherProtocolsGetOtherIds()
	{
		com.lanteza.wms.vhost.HostPortSSLConfig tls12 = new com.lanteza.wms.vhost.HostPortSSLConfig();
		tls12.setProtocols(new String[] { "TLSv1.2" });
		com.lanteza.wms.vhost.HostPortSSLConfig tls13 = new com.lanteza.wms.vhost.HostPortSSLConfig();
		tls13.setProtocols(new String[] { "TLSv1.3" });

		// Outgoing SSL connectors are shared by unique id, so configs that differ only in
		// protocols must not get the same id.
		assertNotEquals(tls12.getUniqueId(), tls13.getUniqueId());
	}

	@Test
	public void aMessageQueuedBehindAMissedIdleTickIsHandled()
	{
		VHost vhost = new VHost("t-core-app-nc-idle");
		NetConnection nc = new NetConnection(new Application("edge", vhost).getAppInstance("_definst_"), 1);
		// Step 1 makes the handler treat the next incoming bytes as the server's S0/S1/S2 answer.
		nc.setHandshake(1); // C0C1 sent: the next bytes are the server's answer
		NetConnectionSessionHandler handler = new NetConnectionSessionHandler(nc);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		// A minimal IoSession: every getAttribute returns sessionInfo whatever the key, hashCode
		// and equals use identity, boolean methods return false, long methods return 0L, and all
		// others return null.
		IoSession session = (IoSession)java.lang.reflect.Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (p, m, args) ->
			m.getName().equals("getAttribute") ? sessionInfo : m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == args[0]
			: m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? (Object)0L : null);
		RtmpRequestMessage answer = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, false);
		answer.setBody(ByteBuffer.wrap(new byte[10]));
		answer.setHeaderLength(0);
		answer.setContentLength(10);
		// The handler re-enters only on its first call: it fires a nested idle tick and then
		// delivers the answer. The first flag stops the nested tick from recursing again.
		nc.setIdleHandler(new INetConnectionIdle()
		{
			boolean first = true;
			public void onIdle(INetConnection c, IoSession s)
			{
				if (first)
				{
					// while the idle handler runs, another idle tick and then the server's answer arrive
					first = false;
					handler.sessionIdle(s, IdleStatus.BOTH_IDLE);
					handler.messageReceived(s, answer);
				}
			}
			public void onSessionClosed(INetConnection c, IoSession s) {}
			public void onSessionOpened(INetConnection c, IoSession s) {}
		});

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		// Checks that the answer queued during the nested calls was handled rather than left in
		// the session's queue; its 10 bytes end up as the connection's left-over data.
		assertTrue(sessionInfo.isMessageQueueEmpty(), "nothing is left queued");
		assertEquals(10, nc.getLeftOverData() == null ? 0 : nc.getLeftOverData().length, "the answer was read");
	}

	// the handler pool VHost.init starts (init also loads the configuration, which these tests do not need)
	static com.lanteza.wms.vhost.ThreadPool handlerPool(VHost vhost, String prefix) throws Exception
	{
		// Runs two handler threads, stored into VHost's private handlerThreadPool field, which
		// NetConnection's connect path uses.
		com.lanteza.wms.vhost.ThreadPool pool = new com.lanteza.wms.vhost.ThreadPool(vhost, prefix);
		pool.init(2);
		java.lang.reflect.Field f = VHost.class.getDeclaredField("handlerThreadPool");
		f.setAccessible(true);
		f.set(vhost, pool);
		return pool;
	}

	static byte[] bytes(RtmpResponseMessage resp)
	{
		// Copies the bytes remaining in the response body into a new array.
		java.nio.ByteBuffer b = resp.getBody().buf();
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return a;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		// Returns a new array holding a followed by b.
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
