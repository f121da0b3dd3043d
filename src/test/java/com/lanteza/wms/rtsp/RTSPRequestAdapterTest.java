package com.lanteza.wms.rtsp;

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
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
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
		// The method is private and static, so it is reached by reflection. The null receiver
		// works because it is static.
		Method validate = RTSPRequestAdapter.class.getDeclaredMethod("validateConnectionToken", IApplicationInstance.class, RTPSession.class);
		validate.setAccessible(true);
		assertNull(validate.invoke(null, appInstance, rtpSession), "no connection token without a licence");
		// The refused session takes no connection slot.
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
		// The whole request is handed over as the message body.
		RTSPRequestAdapter.service(session, message, response);
		assertFalse(rsi.isLeftover(), "the request is taken whole");
		// Parsing the same bytes directly shows the method the adapter would see.
		assertEquals(RTSPRequestMessage.METHOD_UNKNOWN, new RTSPRequestMessage(message, request, 0, request.length).getMethod(),
				"its header is read with a hidden charset name (RTSPRequestMessage.parseHeaders)");
		assertEquals(0, response.getContentLength(), "nothing is answered");
		assertTrue(rsi.getVHost().getRTPContext().getSessions().getSessionIds().isEmpty(), "no RTP session is made");
	}
}
