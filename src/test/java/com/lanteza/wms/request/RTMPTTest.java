package com.lanteza.wms.request;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.*;
import com.lanteza.wms.vhost.*;
import java.util.Arrays;
import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

/** RTMPT - /open hands out a client id, /send requests are put back in sequence order before the RTMP handshake is answered. */
public class RTMPTTest
{
	static final String VHOST = "t-core-app-rtmpt";

	static byte[] serve(RtmpSessionInfo si, int type, int cid, long seq, byte[] body)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(si, VHOST, 3, false);
		req.setType(type);
		req.setClientId(cid);
		req.setSequence(seq);
		req.setBody(ByteBuffer.wrap(body));
		req.setHeaderLength(0);
		req.setContentLength(body.length);
		RtmpResponseMessage resp = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(req, resp);
		if (resp.getBody() == null)
			return new byte[0];
		java.nio.ByteBuffer b = resp.getBody().buf();
		byte[] a = new byte[b.remaining()];
		b.get(a);
		return a;
	}

	@Test
	public void tunnelOpensAndReordersSends()
	{
		Server.getInstance().getClientIdGenerator().init(new com.lanteza.wms.application.WMSProperties());
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		// the response buffer class is a VHost.xml setting (its default name is a hidden string)
		vhost.setByteArrayOutputStreamBaseClassPath(com.lanteza.util.FasterByteArrayOutputStream.class.getName());
		try
		{
			RtmpSessionInfo si = new RtmpSessionInfo(false, "127.0.0.1");
			si.setHostPort(new HostPort());
			RtmpRequestMessage open = new RtmpRequestMessage(si, VHOST, 3, false);
			open.setType(1);
			open.setClientId(-1);
			open.setSequence(0);
			RtmpResponseMessage openResp = new RtmpResponseMessage(VHOST);
			RTMPRequestAdapter.service(open, openResp);
			int cid = openResp.getClientId();
			java.nio.ByteBuffer ob = openResp.getBody().buf();
			byte[] idLine = new byte[ob.remaining()];
			ob.get(idLine);
			assertEquals(cid + "\n", new String(idLine));
			Client client = (Client)vhost.getClient(cid);
			assertNotNull(client);
			assertEquals(3, client.getProtocol());

			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			for (int i = 9; i < c0c1.length; i++)
				c0c1[i] = (byte)i;
			// the second half arrives first: it waits, the client gets an idle byte
			byte[] second = serve(si, 2, cid, 2, Arrays.copyOfRange(c0c1, 700, 1537));
			assertEquals(1, second.length);
			assertEquals(1, client.getRequestPending().size());
			// the first half completes the sequence: both are handled as one handshake
			byte[] reply = serve(si, 2, cid, 1, Arrays.copyOfRange(c0c1, 0, 700));
			assertEquals(0, client.getRequestPending().size());
			assertEquals(3, client.getRequestRTMPTSequence());
			assertEquals(2 + 1536 + 1536, reply.length, "interval byte, S0, S1, S2");
			assertEquals(1, reply[0]);
			assertEquals(3, reply[1], "S0: plain RTMP");
			assertArrayEquals(RequestConnectHandshake.clientHandshakeRTMPFMS3, Arrays.copyOfRange(reply, 2, 1538), "S1");
			assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(reply, 1538, reply.length), "S2 echoes a plain C1");
			assertEquals(1, client.getHandshake());

			// an unknown client id is answered with nothing
			assertEquals(0, serve(si, 2, 424242, 1, new byte[]{1}).length);
		}
		finally
		{
			VHostSingleton.remove(VHOST);
		}
	}

	@Test
	public void tunnelHeaderWithoutAPathIsDecoded()
	{
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.decodeHeader(null, req, null, null, null, null);
		assertEquals(3, req.getProtocol());
	}
}
