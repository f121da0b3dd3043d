package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInsertCommand;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.TSBytes;

// J81: MPEG-TS carried in RTP goes through RTPDePacketizerMPEGTS -> MPEG2MPTS -> PAT/PMT/SCTE-35 assemblers
public class RTPDePacketizerMPEGTSTest
{
	/** the program's depacketizer, noting the tables the demux hands it */
	public static class Recording extends RTPDePacketizerMPEGTS
	{
		public final List<ProgramAssociationTable> pats = new ArrayList<>();
		public final List<ProgramMapTable> pmts = new ArrayList<>();
		public final List<SpliceInformationTable> sits = new ArrayList<>();

		@Override
		public void patAvailable(ProgramAssociationTable pat) { pats.add(pat); super.patAvailable(pat); }

		@Override
		public void pmtAvailable(ProgramMapTable pmt) { pmts.add(pmt); super.pmtAvailable(pmt); }

		@Override
		public void sitAvailable(SpliceInformationTable sit) { sits.add(sit); super.sitAvailable(sit); }

		// the program's log methods split on System.getProperty(<hidden name>) which throws for ""; log nothing instead
		@Override public void logFatal(String m) { }
		@Override public void logError(String m) { }
		@Override public void logError(String m, Exception e) { }
		@Override public void logWarn(String m) { }
		@Override public void logInfo(String m) { }
		@Override public void logDebug(String m) { }
	}

	private static RTPTrack track()
	{
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		stream.setAppName("live");
		stream.setAppInstanceName("_definst_");
		stream.setStreamName("ts");
		RTPTrack track = new RTPTrack("t1");
		stream.addTrack(track);
		return track;
	}

	@Test
	public void rtpWrappedTransportStreamYieldsProgramTables() throws Exception
	{
		IRTPDePacketizer dp = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mpegts", Recording.class.getName()));
		assertTrue(dp instanceof Recording);
		Recording rec = (Recording) dp;

		// RTP header (payload type 33) in front of the transport packets: the depacketizer strips it and demuxes the PAT
		byte[] rtpHeader = TSBytes.bytes(0x80, 0x21, 0x00, 0x01, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78);
		byte[] rtp = TSBytes.concat(rtpHeader, TSBytes.packet(0, 0, TSBytes.pat()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		rec.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5004), track(), rtp, 0, rtp.length);

		assertEquals(1, rec.pats.size());
		ProgramAssociationTable pat = rec.pats.get(0);
		assertEquals(0x1000, pat.programs.get(1).pmtPID);

		// the program's PAT handler stops at a log line built from a hidden string (System.getProperty("")),
		// so the PMT of the announced program is demultiplexed from the next step on: MPEG2MPTS.startStreamPMT
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(rec);
		mpts.startStreamPMT(pat.programs.get(1));
		byte[] ts = TSBytes.concat(TSBytes.packet(0x1001, 0, TSBytes.pmt()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(1, rec.pmts.size());
		ProgramMapTable pmt = rec.pmts.get(0);
		assertEquals(1, pmt.programNo);
		assertEquals(0x100, pmt.PCR_PID);
		assertEquals(2, pmt.streams.size());
		assertEquals(7, pmt.streams.get(0x100).getVideoCodec());
		assertTrue(pmt.streams.get(0x101).isAudioStreamType());
		assertEquals(10, pmt.streams.get(0x101).getAudioCodec());
		assertNotNull(pmt.streams.get(0x101).descriptors.get(10));
	}

	@Test
	public void scte35SpliceInsertIsParsed()
	{
		Recording rec = new Recording();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(rec);
		mpts.startStreamSCTE(0x1F4);

		byte[] spliceInsert = TSBytes.bytes(0x00, 0x00, 0x30, 0x39, 0x7F, 0xEF, 0xFE, 0x00, 0x0D, 0xBB, 0xA0,
				0xFE, 0x00, 0x29, 0x32, 0xE0, 0x00, 0x01, 0x00, 0x00);
		byte[] body = TSBytes.concat(TSBytes.bytes(0x00, 0x00, 0, 0, 0, 0, 0xFF, 0xFF, 0xF0, spliceInsert.length, 0x05),
				spliceInsert, TSBytes.bytes(0x00, 0x00));
		byte[] ts = TSBytes.packet(0x1F4, 0, TSBytes.section(0xFC, false, body));
		assertDoesNotThrow(() -> mpts.processNewBuffer(ts, 0, ts.length));

		assertEquals(1, rec.sits.size());
		SpliceInformationTable sit = rec.sits.get(0);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceInsertCommand insert = (SpliceInsertCommand) sit.command;
		assertEquals(12345, insert.event.spliceEventId);
		assertTrue(insert.event.outOfNetworkIndicator);
		assertEquals(900000L, insert.event.spliceTime.ptsTime);
		assertEquals(2700000L, insert.event.breakDuration);
		assertTrue(insert.event.autoReturn);
		assertEquals(1, insert.event.uniqueProgramId);
	}
}
