package com.lanteza.wms.sip;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

// J84: a SIP call's media session is refused by the licence gate (there is no licence); behind it, the SIP
// connection's decoder hands each interleaved frame of a read to the handler of its channel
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
	public void interleavedFramesGoToTheirChannels()
	{
		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		List<String> got = new ArrayList<>();
		rsi.addRTPInterleaveHandler(2, (addr, data, off, len) -> got.add("rtp:" + new String(data, off, len)));
		rsi.addRTPInterleaveHandler(3, (addr, data, off, len) -> got.add("rtcp:" + new String(data, off, len)));

		byte[] read1 = { '$', 2, 0, 5, 'a', 'b', 'c', 'd', 'e', '$', 3, 0, 3, 'x', 'y', 'z', '$', 9, 0, 1, 'q', '$', 2, 0 };
		byte[] read2 = { 2, 'f', 'g' };
		decode(rsi, read1);
		assertEquals(List.of("rtp:abcde", "rtcp:xyz"), got, "frame of channel 9 has no handler and is skipped");
		assertTrue(rsi.isLeftover());
		decode(rsi, read2);
		assertEquals(List.of("rtp:abcde", "rtcp:xyz", "rtp:fg"), got);
		assertFalse(rsi.isLeftover());
	}

	private static void decode(RtmpSessionInfo rsi, byte[] bytes)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setSessionInfo(rsi);
		msg.setBody(ByteBuffer.wrap(bytes));
		SIPRequestAdapter.decodeMessage(null, msg, null);
	}
}
