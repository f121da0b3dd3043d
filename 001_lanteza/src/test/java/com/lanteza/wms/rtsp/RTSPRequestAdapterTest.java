package com.lanteza.wms.rtsp;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.jupiter.api.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.TSBytes;
import com.lanteza.wms.vhost.VHost;

// J79: the RTSP connection's licence gate refuses new sessions (there is no licence); behind it, media an encoder
// sends interleaved on the RTSP connection ('$' channel length) reaches the track's depacketizer, also when a
// packet is split across reads
public class RTSPRequestAdapterTest
{
	/** the program's depacketizer, noting the PATs the demux hands it (moved here from RTPDePacketizerMPEGTSTest) */
	static class Recording extends RTPDePacketizerMPEGTS
	{
		final List<ProgramAssociationTable> pats = new ArrayList<>();

		@Override
		public void patAvailable(ProgramAssociationTable pat) { pats.add(pat); super.patAvailable(pat); }

		// the program's log methods split on System.getProperty(<hidden name>) which throws for ""; log nothing instead
		@Override public void logFatal(String m) { }
		@Override public void logError(String m) { }
		@Override public void logError(String m, Exception e) { }
		@Override public void logWarn(String m) { }
		@Override public void logInfo(String m) { }
		@Override public void logDebug(String m) { }
	}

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
	public void interleavedRtpReachesTheTrackDepacketizer() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		RTPTrack track = new RTPTrack("t1");
		stream.addTrack(track);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		Recording depacketizer = new Recording();
		// RTPTrack sets this from the stream's depacketizer list when the SETUP of a publish stream is handled
		Field f = RTPTrack.class.getDeclaredField("dePacketizer");
		f.setAccessible(true);
		f.set(track, depacketizer);

		RtmpSessionInfo rsi = new RtmpSessionInfo(false, "127.0.0.1");
		track.attachToWMSSession(rsi);

		byte[] rtp = TSBytes.concat(TSBytes.bytes(0x80, 0x21, 0x00, 0x01, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78),
				TSBytes.packet(0, 0, TSBytes.pat()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		byte[] framed = TSBytes.concat(TSBytes.bytes('$', 0, rtp.length >> 8, rtp.length & 0xFF), rtp);

		// first read ends inside the packet: kept as leftover, nothing delivered yet
		decode(rsi, java.util.Arrays.copyOfRange(framed, 0, 150));
		assertTrue(depacketizer.pats.isEmpty());
		assertTrue(rsi.isLeftover());
		decode(rsi, java.util.Arrays.copyOfRange(framed, 150, framed.length));
		assertFalse(rsi.isLeftover());
		assertEquals(1, depacketizer.pats.size());
		assertEquals(0x1000, depacketizer.pats.get(0).programs.get(1).pmtPID);
		assertEquals(rtp.length, stream.getSession().getIOPerformanceCounter().getMessagesInBytes());
	}

	private static void decode(RtmpSessionInfo rsi, byte[] bytes)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setSessionInfo(rsi);
		msg.setBody(ByteBuffer.wrap(bytes));
		RTSPRequestAdapter.decodeMessage(null, msg, null);
	}
}
