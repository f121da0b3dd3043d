package com.lanteza.wms.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

// The RTSP connection's licence gate refuses new sessions (there is no licence); an RTSP request on a host port
// is taken for RTMP, and the RTSP request classes it would go to read no method from it
public class RTSPRequestAdapterTest
{
	@Test
	public void newRtspSessionIsRefusedWithoutLicence() throws Exception
	{
		IApplicationInstance appInstance = new Application("rtsplive", new VHost("t-rtp-rtsp")).getAppInstance("_definst_");
		RTPSession rtpSession = new RTPSession("1234");
		Method validate = RTSPRequestAdapter.class.getDeclaredMethod("validateConnectionToken", IApplicationInstance.class, RTPSession.class);
		validate.setAccessible(true);
		assertNull(validate.invoke(null, appInstance, rtpSession), "no connection token without a licence");
		assertEquals(0, appInstance.getConnectionCounter().getCurrent());
	}

	@Test
	public void requestOnAHostPortIsTakenForRTMPAndReadsNoMethod() throws Exception
	{
		// request line, one header, blank line (the program hides the method, version and header names, so they are not spelled here)
		byte[] request = "M /rtsplive/cam1 V\r\nN: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		IoSession session = RTMPConnectTest.firstMessageOnAHostPort("t-rtp-rtsp-port", request);
		RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		assertEquals(1, rsi.getProtocol(), "taken for RTMP: the protocol signatures are hidden (RtmpRequestDecoder lines 31-34)");

		// the next step: the request as the decoder and handler give an RTSP session's data to the RTSP adapter
		RtmpRequestMessage message = new RtmpRequestMessage(rsi, rsi.getVHost().getName(), 34, false);
		message.setType(RtmpRequestMessage.REQTYPE_SEND);
		message.setBody(ByteBuffer.wrap(request));
		message.setVHost(rsi.getVHost());
		message.setHostPort(rsi.getHostPort());
		RtmpResponseMessage response = new RtmpResponseMessage(rsi.getVHost().getName());
		RTSPRequestAdapter.service(session, message, response);
		assertFalse(rsi.isLeftover(), "the request is taken whole");
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, new RTSPRequestMessage(message, request, 0, request.length).getMethod(),
				"its header is read with a hidden charset name (RTSPRequestMessage.parseHeaders)");
		assertEquals(0, response.getContentLength(), "nothing is answered");
		assertTrue(rsi.getVHost().getRTPContext().getSessions().getSessionIds().isEmpty(), "no RTP session is made");
	}

	@Test
	public void dataArrivingBehindADeferredRequestIsParsedOnce()
	{
		VHost vhost = new VHost("t-rtp-rtsp-pending");
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		int[] packets = {0};
		rsi.addRTPInterleaveHandler(0, (addr, data, offset, length) -> packets[0]++);
		IoSession session = sessionOf(rsi, new boolean[1]);

		// a request deferred earlier, then an interleaved RTP packet
		RtmpRequestMessage message = new RtmpRequestMessage(rsi, vhost.getName(), 34, false);
		message.setVHost(vhost);
		message.setType(RtmpRequestMessage.REQTYPE_SEND);
		byte[] request = "M /rtsplive/cam1 V\r\nN: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		rsi.setPendingRequest(message.clone(request, 0, request.length));
		message.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 1, 7}));
		RTSPRequestAdapter.service(session, message, new RtmpResponseMessage(vhost.getName()));
		assertFalse(rsi.isPendingRequest(), "the retried request is not deferred again");
		assertEquals(1, packets[0], "the packet is handled once");
		assertFalse(rsi.isLeftover());
	}

	@Test
	public void tunnelledPostChunkOfFewerThanFourBase64BytesIsKeptForTheNext()
	{
		VHost vhost = new VHost("t-rtp-rtsp-tunnel");
		List<RTSPRequestMessage> passedOn = new ArrayList<>();
		vhost.setRTSPRequestValidator(passedOn::add);
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		IoSession session = sessionOf(rsi, new boolean[1]);
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "t1");
		tunnel.setResponseSession(session);

		// the POST body: a base64 request, its first two bytes in a chunk of their own
		byte[] base64 = Base64.encodeBytes("M /rtsplive/cam1 V\r\nN: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
		for (int[] chunk : new int[][]{{0, 2}, {2, base64.length}})
		{
			RtmpRequestMessage message = new RtmpRequestMessage(rsi, vhost.getName(), 39, false);
			message.setBody(ByteBuffer.wrap(java.util.Arrays.copyOfRange(base64, chunk[0], chunk[1])));
			message.setContentLength(chunk[1] - chunk[0]);
			tunnel.handleMessage(session, message, new RtmpResponseMessage(vhost.getName()), false);
		}
		assertEquals(1, passedOn.size(), "the request is decoded and passed on");
	}

	@Test
	public void idleTunnelledPostSessionIsNotClosed() throws Exception
	{
		ServerHandler handler = new ServerHandler("t-rtp-rtsp-idle", false, new HostPort(), null);
		java.lang.reflect.Field vhost = ServerHandler.class.getDeclaredField("vhost"); // as sessionCreated sets it
		vhost.setAccessible(true);
		vhost.set(handler, new VHost("t-rtp-rtsp-idle"));
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		rsi.setProtocol(39); // the POST half of an RTSP-over-HTTP tunnel
		rsi.setOpen(true);
		boolean[] closed = {false};
		IoSession session = sessionOf(rsi, closed);

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		assertFalse(closed[0], "the idle tick goes to the RTSP adapter, as for the GET half");
	}

	/** a connection whose session info is rsi; closing it sets closed[0] */
	public static IoSession sessionOf(RtmpSessionInfo rsi, boolean[] closed)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, (p, m, args) ->
				m.getName().equals("getAttribute") ? rsi : m.getName().equals("close") && (closed[0] = true) ? null
				: m.getReturnType() == boolean.class ? false : m.getReturnType() == long.class ? (Object)0L : m.getReturnType() == int.class ? (Object)0 : null);
	}
}
