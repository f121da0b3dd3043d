package com.lanteza.wms.rtp.transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.rtp.depacketizer.STUNMessage;
import com.lanteza.wms.rtp.depacketizer.STUNMessageAttribute;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

// J85: a UDP port bound by RTPUDPTransport receives a STUN binding request and answers it through the port's UDP
// session with a binding response carrying the client's XOR-mapped address and a fingerprint.
// (RTPDePacketizerBase.handleSTUN cannot be used: it pads a hex string with a hidden "" literal in an endless loop.)
public class RTPUDPTransportSTUNTest
{
	@Test
	public void stunBindingRequestIsAnsweredOnTheBoundPort() throws Exception
	{
		int serverPort;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			serverPort = probe.getLocalPort();
		}

		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		RTPTrack track = new RTPTrack("t1");
		stream.addTrack(track);

		RTPUDPTransport transport = new RTPUDPTransport();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(3000);
			RTPPort port = new RTPPort("127.0.0.1", serverPort, "127.0.0.1", client.getLocalPort(), false);
			port.setTrack(track);
			port.setHandler((addr, data, off, len) -> {
				STUNMessage in = STUNMessage.parseSTUNMessage(data, off, len);
				if (in == null || !STUNMessage.isSTUNMessage(data, off, len) || in.getAttributes().isEmpty())
					return;
				byte[] tx = java.util.Arrays.copyOfRange(data, off + 8, off + 20);
				STUNMessage answer = new STUNMessage(STUNMessage.STUN_BINDING_RESPONSE, tx);
				answer.addAttributeMappedAddress(addr, true);
				answer.addAttributeFingerprint();
				byte[] b = answer.serialize();
				port.sendResponse(b, 0, b.length);
			});
			InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), port, "127.0.0.1", serverPort, "127.0.0.1", client.getLocalPort(), 1);
			assertEquals(serverPort, bound.getPort());

			byte[] txId = new byte[12];
			for (int i = 0; i < txId.length; i++)
				txId[i] = (byte) (i + 1);
			STUNMessage request = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST, txId);
			request.addAttributeUsername("srv:cli");
			byte[] req = request.serialize();
			assertTrue(STUNMessage.isSTUNMessage(req, 0, req.length));

			STUNMessage response = null;
			long end = System.currentTimeMillis() + 5000;
			while (response == null && System.currentTimeMillis() < end)
			{
				client.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), serverPort));
				try
				{
					for (int n = 0; n < 2 && response == null; n++)
					{
						DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
						client.receive(p);
						assertTrue(STUNMessage.isSTUNMessage(p.getData(), 0, p.getLength()));
						int type = ((p.getData()[0] & 0xFF) << 8) | (p.getData()[1] & 0xFF);
						if (type == STUNMessage.STUN_BINDING_RESPONSE)
						{
							response = STUNMessage.parseSTUNMessage(p.getData(), 0, p.getLength());
							assertArrayEquals(txId, java.util.Arrays.copyOfRange(p.getData(), 8, 20));
							// FINGERPRINT: CRC-32 of the message before it, XOR 0x5354554e
							int len = p.getLength();
							CRC32 crc = new CRC32();
							crc.update(p.getData(), 0, len - 8);
							assertEquals((crc.getValue() ^ 0x5354554eL), ByteBuffer.wrap(p.getData(), len - 4, 4).getInt() & 0xFFFFFFFFL);
						}
						else
							assertEquals(STUNMessage.STUN_BINDING_REQUEST, type);
					}
				}
				catch (java.net.SocketTimeoutException e)
				{
				}
			}
			assertNotNull(response, "no binding response");
			transport.unbind(bound);

			byte[] xor = null;
			for (STUNMessageAttribute a : response.getAttributes())
				if (a.getType() == STUNMessage.STUN_ATTR_XOR_MAPPED_ADDRESS)
					xor = a.getValue();
			assertNotNull(xor);
			assertEquals(1, xor[1]);
			assertEquals(client.getLocalPort(), (((xor[2] & 0xFF) << 8) | (xor[3] & 0xFF)) ^ 0x2112);
			byte[] ip = new byte[4];
			byte[] cookie = { 0x21, 0x12, (byte) 0xA4, 0x42 };
			for (int i = 0; i < 4; i++)
				ip[i] = (byte) (xor[4 + i] ^ cookie[i]);
			assertEquals("127.0.0.1", InetAddress.getByAddress(ip).getHostAddress());
		}
		finally
		{
			transport.unbindAll();
		}
	}
}
