/*
 * Tests RTMP connection setup in layers. First, raw C0 and C1 bytes go to a socket bound by the
 * server's own bindHostPorts; they reach the session handler and stop before the session opens.
 * Next, the digest handshake of RequestConnectHandshake is checked against HMAC-SHA256 computed
 * here. Then a connect command goes through AMF0 and AMF3 encoding, and a long _result reply is
 * split into chunks. The static helpers rebuild handshake digests as a peer would, so the server's
 * output can be compared byte for byte.
 */
package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.amf.*;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.*;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.*;
import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

/** RTMP connect - the licence gate on a session's first message, and the work behind it (handshake, AMF, chunks). */
public class RTMPConnectTest
{
	/**
	 * Key suffix appended to both ASCII prefixes in digestHandshakeIsAnsweredWithAKeyedS2 to form
	 * the player and server keys.
	 */
	static final byte[] KEY_TAIL = {(byte)0xD4, (byte)0xB9, (byte)0xAF, 0x30, (byte)0xFA, 0x18, (byte)0xB2, (byte)0xD4, 0x7D, 0x57, (byte)0xFB, (byte)0xAB,
		0x02, (byte)0xD6, 0x37, 0x79, 0x0E, (byte)0xB3, 0x53, 0x2F, 0x43, (byte)0xE7, 0x25, (byte)0xA3, (byte)0x9A, (byte)0xCA, (byte)0x97, 0x20, (byte)0xD6, (byte)0x9B, 0x7F, (byte)0x9D};

	/**
	 * One-shot HMAC-SHA256 over len bytes of data starting at off. Each call builds a new Mac, so
	 * the helper keeps no state between calls.
	 */
	static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	static byte[] cat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Digest position in a 1536-byte handshake block: the four bytes at base, summed as unsigned
	 * values, modulo 728, plus base + 4. For example, bytes 1, 2, 3, 4 at base 772 give 10 + 776 =
	 * 786. The result always lies between base + 4 and base + 731.
	 */
	static int digestOffset(byte[] b, int base)
	{
		return ((b[base] & 0xff) + (b[base + 1] & 0xff) + (b[base + 2] & 0xff) + (b[base + 3] & 0xff)) % 728 + base + 4;
	}

	/**
	 * Returns the 1504 bytes of a 1536-byte block with the 32-byte digest at off cut out, which is
	 * the input the digest is computed over. off + 32 must not pass 1536.
	 */
	static byte[] withoutDigest(byte[] b, int off)
	{
		byte[] r = new byte[1536 - 32];
		System.arraycopy(b, 0, r, 0, off);
		System.arraycopy(b, off + 32, r, off, 1536 - off - 32);
		return r;
	}

	/**
	 * Binds a host port of the vhost as the vhost's start binds it (Server.bindHostPorts), writes bytes to it and hands
	 * back the session once its first message has been handled: nothing is answered, the session is not opened.
	 */
	public static IoSession firstMessageOnAHostPort(String vhostName, byte[] bytes) throws Exception
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		// Port 0 picks a free port. The probe socket closes before binding so the server can take
		// that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			hostPort.setPort(s.getLocalPort());
		}
		vhost.getHostPortsList().add(hostPort);
		Server server = Server.getInstance();
		Method bind = Server.class.getDeclaredMethod("bindHostPorts", IVHost.class);
		bind.setAccessible(true);
		// bindHostPorts is private, so it is called by reflection to bind the port exactly as a
		// vhost start would.
		bind.invoke(server, vhost);
		try (Socket socket = new Socket("127.0.0.1", hostPort.getPort()))
		{
			socket.setSoTimeout(1000);
			socket.getOutputStream().write(bytes);
			// The one-second read timeout turns silence into SocketTimeoutException. The wait also
			// gives the handler time to process the bytes before the session is inspected.
			assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read(), "nothing is answered");
			// The vhost was created for this call, so its first session is taken as the one just
			// opened.
			IoSession session = (IoSession)vhost.getSessions().get(0);
			RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
			assertSame(server, rsi.getServer());
			assertSame(hostPort, rsi.getHostPort());
			assertTrue(rsi.isIdleRunning(), "the message reached the handler");
			assertFalse(rsi.isOpen(), "and stopped at the licence gate");
			return session;
		}
		finally
		{
			// Unbinding and removing the vhost run even when an assertion fails, so no listening
			// port or registered vhost is left behind.
			Method unbind = Server.class.getDeclaredMethod("unbindHostPorts", String.class);
			unbind.setAccessible(true);
			unbind.invoke(server, vhostName);
			VHostSingleton.remove(vhostName);
		}
	}

	@Test
	public void firstMessageOfASessionStopsAtTheLicenceGate() throws Exception
	{
		// Confirms no licence data is loaded: the stream info is empty, the sample key does not
		// decode, and fS returns an empty string.
		assertTrue(MediaStreamBase.sinfo.isEmpty(), "no licence data");
		assertFalse(Server.decodeSS("ABCDE-12345-FGHIJ"));
		assertEquals("", RTMPRequestAdapter.fS(new byte[]{1, 2, 3}, "salt"));

		byte[] c0c1 = new byte[1537];
		// Version byte 3 followed by a zero-filled C1 of 1536 bytes, 1537 bytes in all.
		c0c1[0] = 3;
		IoSession session = firstMessageOnAHostPort("t-core-app-rtmp", c0c1);
		assertEquals(1, ((RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO)).getProtocol(), "taken for RTMP; no S0/S1 is sent");
	}

	@Test
	public void digestHandshakeIsAnsweredWithAKeyedS2() throws Exception
	{
		byte[] playerKey = cat("Genuine Adobe Flash Player 001".getBytes("US-ASCII"), KEY_TAIL);
		byte[] serverKey = cat("Genuine Adobe Flash Media Server 001".getBytes("US-ASCII"), KEY_TAIL);
		// C1 with a scheme-1 digest, built as a player builds it
		byte[] c1 = new byte[1536];
		new Random(7).nextBytes(c1);
		// Nonzero version bytes at offsets 4 to 7 mark C1 as carrying a digest; the plain case
		// below keeps them zero and has none.
		c1[4] = (byte)0x80; c1[5] = 0; c1[6] = 7; c1[7] = 2;
		// Scheme 1 reads its offset bytes at 772, which puts the digest between 776 and 1503 + 32.
		int off = digestOffset(c1, 772);
		// The player digest uses only the first 30 bytes of the player key, its ASCII prefix. It
		// is computed over the block with the digest slot cut out, then written back into that
		// slot.
		System.arraycopy(hmac(Arrays.copyOf(playerKey, 30), withoutDigest(c1, off), 0, 1504), 0, c1, off, 32);
		byte[] c0c1 = cat(new byte[]{3}, c1);

		// Index 1 skips the C0 version byte when the digest is located in c0c1.
		assertEquals(off, RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1));
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType(c0c1[0]));
		byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, off, false);
		// The S2 key is the HMAC of the C1 digest under the full server key, prefix plus tail. The
		// last 32 bytes of S2 must be the HMAC of its first 1504 bytes under that key.
		byte[] tempKey = hmac(serverKey, c1, off, 32);
		assertArrayEquals(hmac(tempKey, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536), "S2 digest keyed with the C1 digest");

		// S1 carries a scheme-0 digest under the server key
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		// Scheme 0 reads its offset bytes at 8, and the S1 digest uses only the 36-byte ASCII
		// prefix of the server key.
		int s1off = digestOffset(s1, 8);
		assertArrayEquals(hmac(Arrays.copyOf(serverKey, 36), withoutDigest(s1, s1off), 0, 1504), Arrays.copyOfRange(s1, s1off, s1off + 32));

		// a plain (zero version) C1 has no digest: S2 echoes it
		byte[] plain = new byte[1537];
		plain[0] = 3; plain[100] = 42;
		assertEquals(-1, RequestConnectHandshake.getClientHandshakeLocation(plain, 1));
		// With location -1, generateServerHandshake returns C1 unchanged as S2.
		assertArrayEquals(Arrays.copyOfRange(plain, 1, 1537), RequestConnectHandshake.generateServerHandshake(plain, 1, -1, false));
	}

	@Test
	public void connectCommandRoundTripsThroughAMF0AndAMF3() throws Exception
	{
		AMFDataList cmd = new AMFDataList();
		cmd.add("connect");
		cmd.add(1.0);
		AMFDataObj props = new AMFDataObj();
		props.put("app", "live");
		props.put("objectEncoding", 3.0);
		cmd.add(props);
		// Expected AMF0 bytes: marker 2 is a string, 0 a number and 3 an object. writeUTF puts a
		// two-byte length before each name, and 0, 0, 9 ends the object.
		byte[] bytes = cmd.serialize();

		ByteArrayOutputStream exp = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(exp);
		d.write(2); d.writeUTF("connect");
		d.write(0); d.writeDouble(1.0);
		d.write(3); d.writeUTF("app"); d.write(2); d.writeUTF("live");
		d.writeUTF("objectEncoding"); d.write(0); d.writeDouble(3.0);
		d.write(new byte[]{0, 0, 9});
		assertArrayEquals(exp.toByteArray(), bytes, "AMF0 encoding");

		AMFDataList back = new AMFDataList(bytes);
		assertEquals(3, back.size());
		assertEquals("connect", back.getString(0));
		assertEquals(1.0, back.getDouble(1));
		assertEquals("live", back.getObject(2).getString("app"));
		// objectEncoding is read back as an int here and as a double on the AMF3 path below.
		assertEquals(3, back.getObject(2).getInt("objectEncoding"));

		// an object holding a ByteArray goes to an AMF3 peer behind the AMF3 switch marker and still decodes
		props.put("key", new AMFDataByteArray(new byte[]{1, 2, 3}));
		AMFDataContextSerialize cntx = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		// Source encoding AMF0 with target AMF3 makes the serializer switch objects to AMF3.
		cntx.setTargetEncoding(AMFData.OBJECT_ENCODING_AMF3);
		byte[] amf3 = cmd.serialize(cntx);
		// Offset 19 follows the name (marker, two-byte length and seven characters: 10 bytes) and
		// the transaction id (marker and eight-byte double: 9 bytes).
		assertEquals(AMFData.DATA_TYPE_AMF3_OBJECT, amf3[19], "AMF3 switch after name and transaction id");
		AMFDataList back3 = new AMFDataList(amf3);
		assertEquals("live", back3.getObject(2).getString("app"));
		assertEquals(3.0, back3.getObject(2).getDouble("objectEncoding"));
		assertArrayEquals(new byte[]{1, 2, 3}, ((AMFDataByteArray)back3.getObject(2).get("key")).getBytes());
	}

	@Test
	public void resultIsFramedAsRTMPChunks() throws Exception
	{
		// A ResponseFunction with no client. createDefaultMessage writes the name and transaction
		// id, and the info object added next is read back at index 3.
		ResponseFunction resp = new ResponseFunction((com.lanteza.wms.client.IClient)null, new AMFObj(3));
		resp.createDefaultMessage("_result", 1.0);
		AMFDataObj info = new AMFDataObj();
		char[] pad = new char[200];
		Arrays.fill(pad, 'x');
		info.put("description", new String(pad));
		resp.addBody(info);
		byte[] body = resp.getBody();
		// A 200-character description pushes the body past 128 bytes, so the write must split it
		// into chunks.
		assertTrue(body.length > 128);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = resp.write(out, true, 128);
		byte[] w = out.toByteArray();
		assertEquals(w.length, n);
		// The first chunk has a full 12-byte header: the basic header byte, a three-byte
		// timestamp, a three-byte length, the type byte and a four-byte stream id.
		assertEquals(0x03, w[0], "fmt 0, chunk stream 3");
		assertEquals(0, w[1] | w[2] | w[3], "timestamp");
		assertEquals(body.length, ((w[4] & 0xff) << 16) | ((w[5] & 0xff) << 8) | (w[6] & 0xff));
		assertEquals(ResponseFunction.TYPE_COMMAND_AMF0, w[7]);
		assertEquals(0, w[8] | w[9] | w[10] | w[11], "message stream id");
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		int p = 12;
		// Rebuilds the payload: each later chunk starts with one 0xC3 byte, then up to 128 body
		// bytes. A 300-byte body, for example, would arrive as 128, then 1 + 128, then 1 + 44
		// bytes.
		while (p < w.length)
		{
			if (payload.size() > 0)
				assertEquals((byte)0xC3, w[p++], "fmt 3 continuation");
			int len = Math.min(128, body.length - payload.size());
			payload.write(w, p, len);
			p += len;
		}
		assertArrayEquals(body, payload.toByteArray());
		AMFDataList msg = new AMFDataList(payload.toByteArray());
		assertEquals("_result", msg.getString(0));
		assertEquals(200, msg.getObject(3).getString("description").length());
	}
}
