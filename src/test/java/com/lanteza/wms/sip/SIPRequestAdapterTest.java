package com.lanteza.wms.sip;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPConnectTest;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestAdapterTest;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.VHost;

// A SIP call's media session is refused by the licence gate (there is no licence); a SIP request on a host port
// is taken for RTMP, and the SIP request classes it would go to read no method from it
public class SIPRequestAdapterTest
{
	@Test
	public void newSipSessionIsRefusedWithoutLicence() throws Exception
	{
		IApplicationInstance appInstance = new Application("sipcall", new VHost("t-rtp-sip")).getAppInstance("_definst_");
		Method validate = SIPRequestAdapter.class.getDeclaredMethod("validateConnectionKey", IApplicationInstance.class, RTPSession.class);
		validate.setAccessible(true);
		assertNull(validate.invoke(null, appInstance, new RTPSession("5678")));
		assertEquals(0, appInstance.getConnectionCounter().getCurrent());
	}

	@Test
	public void requestOnAHostPortIsTakenForRTMPAndReadsNoMethod() throws Exception
	{
		// request line, one header, blank line (the program hides the method, version and header names, so they are not spelled here)
		byte[] request = "M sip:cam1@127.0.0.1 V\r\nN: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		IoSession session = RTMPConnectTest.firstMessageOnAHostPort("t-rtp-sip-port", request);
		RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		assertEquals(1, rsi.getProtocol(), "taken for RTMP: the protocol signatures are hidden (RtmpRequestDecoder lines 31-34)");

		// the next step: the request as the decoder and handler give a SIP session's data to the SIP adapter
		RtmpRequestMessage message = new RtmpRequestMessage(rsi, rsi.getVHost().getName(), 40, false);
		message.setType(RtmpRequestMessage.REQTYPE_SEND);
		message.setBody(ByteBuffer.wrap(request));
		message.setVHost(rsi.getVHost());
		message.setHostPort(rsi.getHostPort());
		RtmpResponseMessage response = new RtmpResponseMessage(rsi.getVHost().getName());
		SIPRequestAdapter.service(session, message, response);
		assertFalse(rsi.isLeftover(), "the request is taken whole");
		assertEquals(SIPRequestMessage.METHOD_UNKNOWN, new SIPRequestMessage(message, request, 0, request.length).getMethod(),
				"its header is read with a hidden charset name (SIPRequestMessage.parseBuffer)");
		assertEquals(0, response.getContentLength(), "nothing is answered");
		assertTrue(rsi.getVHost().getRTPContext().getSessions().getSessionIds().isEmpty(), "no RTP session is made");
	}

	@Test
	public void dataArrivingBehindADeferredRequestIsParsedOnce()
	{
		VHost vhost = new VHost("t-rtp-sip-pending");
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		int[] packets = {0};
		rsi.addRTPInterleaveHandler(0, (addr, data, offset, length) -> packets[0]++);
		IoSession session = RTSPRequestAdapterTest.sessionOf(rsi, new boolean[1]);

		// a request deferred earlier, then an interleaved RTP packet
		RtmpRequestMessage message = new RtmpRequestMessage(rsi, vhost.getName(), 40, false);
		message.setVHost(vhost);
		message.setType(RtmpRequestMessage.REQTYPE_SEND);
		byte[] request = "M sip:cam1@127.0.0.1 V\r\nN: 1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
		rsi.setPendingRequest(message.clone(request, 0, request.length));
		message.setBody(ByteBuffer.wrap(new byte[]{'$', 0, 0, 1, 7}));
		SIPRequestAdapter.service(session, message, new RtmpResponseMessage(vhost.getName()));
		assertFalse(rsi.isPendingRequest(), "the retried request is not deferred again");
		assertEquals(1, packets[0], "the packet is handled once");
		assertFalse(rsi.isLeftover());
	}
}
