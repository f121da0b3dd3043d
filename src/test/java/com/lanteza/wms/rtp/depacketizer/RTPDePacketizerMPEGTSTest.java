/*
 * Tests demultiplexing of MPEG transport streams carried in RTP, plus several other RTP
 * depacketizers. Most tests drive MPEG2MPTS directly. listen registers a Tables recorder.
 * startStreamPAT, startStreamPMT and startStreamSCTE choose which PIDs get assembled, and
 * processNewBuffer feeds packets built by TSBytes, where packet(pid, counter, payload) takes the
 * continuity counter second. The later tests check the G.711, screen codec and LATM depacketizers,
 * the packet sorter wrapper, H.264 config extraction from a wrapped packet, and loading of
 * RTPStreamContext settings.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInsertCommand;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PMTAssembler;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.TSBytes;

// MPEG-TS carried in RTP goes through RTPDePacketizerMPEGTS -> MPEG2MPTS -> PAT/PMT/SCTE-35 assemblers.
// The depacketizer's log methods split each message on System.getProperty(<hidden name>), which throws for "";
// its first log line stops it, so the demux behind it (MPEG2MPTS) is driven directly, handing its tables to a recorder.
public class RTPDePacketizerMPEGTSTest
{
	/** notes the tables the demux hands its listener */
	static class Tables implements IMPEG2StreamListener
	{
		/**
		 * The lists keep tables in arrival order, so tests index them; warnings gathers fatal,
		 * error and warning messages so a test can assert that none were logged.
		 */
		final List<ProgramAssociationTable> pats = new ArrayList<>();
		final List<ProgramMapTable> pmts = new ArrayList<>();
		final List<SpliceInformationTable> sits = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();

		public void patAvailable(ProgramAssociationTable pat) { pats.add(pat); }
		public void pmtAvailable(ProgramMapTable pmt) { pmts.add(pmt); }
		public void sitAvailable(SpliceInformationTable sit) { sits.add(sit); }
		public void adaptationFieldAvailable(AdaptationField af) { }
		public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet b, int len, MPEG2PESPacket.PESHeader h) { }
		public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet b, int len, MPEG2PESPacket.PESHeader h) { }
		/**
		 * Returning true lets every log call through, so no warning is throttled away.
		 */
		public boolean logThrottleDoLog() { return true; }
		public void logFatal(String m) { warnings.add(m); }
		public void logError(String m) { warnings.add(m); }
		public void logError(String m, Exception e) { warnings.add(m); }
		public void logWarn(String m) { warnings.add(m); }
		public void logInfo(String m) { }
		public void logDebug(String m) { }
	}

	@Test
	public void rtpWrappedTransportStreamStopsAtTheDepacketizersFirstLogLine() throws Exception
	{
		// The factory makes the depacketizer from an item naming its class; no application
		// instance is passed.
		IRTPDePacketizer dp = RTPDePacketizerFactory.createInstance(null, new RTPDePacketizerItem("mpegts", RTPDePacketizerMPEGTS.class.getName()));
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		RTPTrack track = new RTPTrack("t1");
		stream.addTrack(track);

		// RTP header (payload type 33) in front of the transport packets: the depacketizer logs that it strips it
		byte[] rtpHeader = TSBytes.bytes(0x80, 0x21, 0x00, 0x01, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78);
		byte[] rtp = TSBytes.concat(rtpHeader, TSBytes.packet(0, 0, TSBytes.pat()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> dp.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5004), track, rtp, 0, rtp.length));
		// Finds the first stack frame in the depacketizer's class. The frame above it must be
		// System.getProperty, and the depacketizer's own frames must be logInfo called from
		// handleRTPPacket.
		StackTraceElement[] at = e.getStackTrace();
		int i = 0;
		while (!at[i].getClassName().equals(RTPDePacketizerMPEGTS.class.getName()))
			i++;
		assertEquals("java.lang.System.getProperty", at[i - 1].getClassName() + "." + at[i - 1].getMethodName());
		assertEquals("logInfo", at[i].getMethodName());
		assertEquals("handleRTPPacket", at[i + 1].getMethodName());
	}

	@Test
	public void demuxFindsTheProgramThenItsMapTable() throws Exception
	{
		Tables tables = new Tables();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(tables);
		// Only the PAT is assembled at first, so the PMT packet on PID 0x1000 in the same buffer
		// yields no table.
		mpts.startStreamPAT();
		byte[] ts = TSBytes.concat(TSBytes.packet(0, 0, TSBytes.pat()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		mpts.processNewBuffer(ts, 0, ts.length);
		assertEquals(1, tables.pats.size());
		assertEquals(0, tables.pmts.size());
		ProgramAssociationTable pat = tables.pats.get(0);
		// Programs are keyed by program number; program 1's map table is on PID 0x1000.
		assertEquals(0x1000, pat.programs.get(1).pmtPID);

		// as the depacketizer's patAvailable does for the program it picks
		mpts.startStreamPMT(pat.programs.get(1));
		// PID 0x1001 is not watched, so only the packet on 0x1000 produces the one PMT counted
		// below.
		ts = TSBytes.concat(TSBytes.packet(0x1001, 0, TSBytes.pmt()), TSBytes.packet(0x1000, 0, TSBytes.pmt()));
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(1, tables.pmts.size());
		ProgramMapTable pmt = tables.pmts.get(0);
		assertEquals(1, pmt.programNo);
		assertEquals(0x100, pmt.PCR_PID);
		// Elementary streams are keyed by PID: 0x100 and 0x101, with a descriptor of tag 10 on
		// 0x101.
		assertEquals(2, pmt.streams.size());
		assertEquals(7, pmt.streams.get(0x100).getVideoCodec());
		assertTrue(pmt.streams.get(0x101).isAudioStreamType());
		assertEquals(10, pmt.streams.get(0x101).getAudioCodec());
		assertNotNull(pmt.streams.get(0x101).descriptors.get(10));
		assertEquals(List.of(), tables.warnings);
	}

	@Test
	public void aRepeatedTransportPacketIsNotAddedToTheSectionTwice() throws Exception
	{
		Tables tables = new Tables();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(tables);
		mpts.startStreamPAT();
		byte[] ts = TSBytes.packet(0, 0, TSBytes.pat());
		mpts.processNewBuffer(ts, 0, ts.length);
		mpts.startStreamPMT(tables.pats.get(0).programs.get(1));

		// a PMT with 400 bytes of program descriptors spans three packets; the middle one comes twice with the same
		// continuity counter, as the transport standard allows
		byte[] descriptors = new byte[400];
		// Two descriptors, each with tag 0xC0 and length 198, take 2 + 198 = 200 bytes each,
		// filling all 400 bytes.
		descriptors[0] = (byte) 0xC0;
		descriptors[1] = (byte) 198;
		descriptors[200] = (byte) 0xC0;
		descriptors[201] = (byte) 198;
		// Program number 1, PCR PID 0xE1 0x00 & 0x1FFF = 0x100, and program_info_length from 0xF1
		// and 144, so (1 << 8) + 144 = 400. One stream entry on PID 0x100 with no descriptors
		// follows.
		byte[] pmt = TSBytes.section(0x02, true, TSBytes.concat(TSBytes.bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF1, 400 - 256),
				descriptors, TSBytes.bytes(0x1B, 0xE1, 0x00, 0xF0, 0x00)));
		// The section is split into pmt[0..183) in the first packet, pmt[183..367) (184 bytes) in
		// the second and the rest in the third.
		byte[] first = TSBytes.packet(0x1000, 0, Arrays.copyOfRange(pmt, 0, 183));
		byte[] second = TSBytes.packet(0x1000, 1, new byte[0]);
		// Clearing bit 0x40 of header byte 1 clears payload_unit_start_indicator, marking the
		// packet as a continuation of the section.
		second[1] &= ~0x40;
		System.arraycopy(pmt, 183, second, 4, 184);
		byte[] third = TSBytes.packet(0x1000, 2, new byte[0]);
		third[1] &= ~0x40;
		System.arraycopy(pmt, 367, third, 4, pmt.length - 367);
		// The second packet is sent twice with counter 1; the assertions require one PMT with one
		// stream and no warnings, so the copy was not appended.
		ts = TSBytes.concat(first, second, second, third);
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(List.of(), tables.warnings);
		assertEquals(1, tables.pmts.size());
		assertEquals(1, tables.pmts.get(0).streams.size());
		assertEquals(7, tables.pmts.get(0).streams.get(0x100).getVideoCodec());
	}

	@Test
	public void aProgramDescriptorCutOffBeforeItsLengthIsPassedOverAndTheMapTableStillBuilt() throws Exception
	{
		Tables tables = new Tables();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(tables);
		mpts.startStreamPAT();
		byte[] ts = TSBytes.packet(0, 0, TSBytes.pat());
		mpts.processNewBuffer(ts, 0, ts.length);
		mpts.startStreamPMT(tables.pats.get(0).programs.get(1));

		// one byte of program descriptors: a descriptor's tag, its length byte cut off
		byte[] pmt = TSBytes.section(0x02, true, TSBytes.bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x01, 0xC0,
				0x1B, 0xE1, 0x00, 0xF0, 0x00));
		ts = TSBytes.packet(0x1000, 0, pmt);
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(1, tables.pmts.size());
		// The cut-off descriptor is dropped, yet the stream loop after it is still parsed.
		assertEquals(0, tables.pmts.get(0).programDescriptors.size());
		assertEquals(7, tables.pmts.get(0).streams.get(0x100).getVideoCodec());
	}

	@Test
	public void aMapTableAssemblerMovedToAnotherProgramBuildsThatProgramsTable() throws Exception
	{
		Tables tables = new Tables();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(tables);
		mpts.startStreamPAT();
		// PAT: program 1 -> PMT PID 0x1000, program 2 -> PMT PID 0x1001
		byte[] ts = TSBytes.packet(0, 0, TSBytes.section(0x00, true, TSBytes.bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00, 0x00, 0x02, 0xF0, 0x01)));
		mpts.processNewBuffer(ts, 0, ts.length);
		// A separate assembler, given the program, the listener and the demux through
		// monitorStart, so it can be moved to another program.
		MPEG2PMTAssembler pmta = new MPEG2PMTAssembler();
		pmta.monitorStart(tables.pats.get(0).programs.get(1), tables, mpts);
		ts = TSBytes.packet(0x1000, 0, TSBytes.pmt());
		mpts.processNewBuffer(ts, 0, ts.length);

		// program 2's map table has the same version (0) as program 1's
		pmta.monitorStart(tables.pats.get(0).programs.get(2), tables, mpts);
		ts = TSBytes.packet(0x1001, 0, TSBytes.section(0x02, true, TSBytes.bytes(0x00, 0x02, 0xC1, 0x00, 0x00, 0xE2, 0x00, 0xF0, 0x00, 0x1B, 0xE2, 0x00, 0xF0, 0x00)));
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(2, tables.pmts.size());
		assertEquals(2, tables.pmts.get(1).programNo);
		assertEquals(0x200, tables.pmts.get(1).PCR_PID);
		assertSame(tables.pmts.get(1), pmta.PMT);
	}

	@Test
	public void scte35SpliceInsertIsParsed() throws Exception
	{
		Tables tables = new Tables();
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(tables);
		// SCTE-35 sections are assembled from PID 0x1F4 (500).
		mpts.startStreamSCTE(0x1F4);

		// Traced against the assertions: event id 0x00003039 = 12345, splice time 0x000DBBA0 =
		// 900000, break duration 0x002932E0 = 2700000, and unique program id 0x0001 = 1.
		byte[] spliceInsert = TSBytes.bytes(0x00, 0x00, 0x30, 0x39, 0x7F, 0xEF, 0xFE, 0x00, 0x0D, 0xBB, 0xA0,
				0xFE, 0x00, 0x29, 0x32, 0xE0, 0x00, 0x01, 0x00, 0x00);
		// Header fields ahead of the command: splice_command_length is taken from
		// spliceInsert.length, then command type 0x05; two zero bytes follow the command.
		byte[] body = TSBytes.concat(TSBytes.bytes(0x00, 0x00, 0, 0, 0, 0, 0xFF, 0xFF, 0xF0, spliceInsert.length, 0x05),
				spliceInsert, TSBytes.bytes(0x00, 0x00));
		byte[] ts = TSBytes.packet(0x1F4, 0, TSBytes.section(0xFC, false, body));
		mpts.processNewBuffer(ts, 0, ts.length);

		assertEquals(List.of(), tables.warnings);
		assertEquals(1, tables.sits.size());
		SpliceInformationTable sit = tables.sits.get(0);
		assertTrue(sit.command instanceof SpliceInsertCommand);
		SpliceInsertCommand insert = (SpliceInsertCommand) sit.command;
		assertEquals(12345, insert.event.spliceEventId);
		assertTrue(insert.event.outOfNetworkIndicator);
		assertEquals(900000L, insert.event.spliceTime.ptsTime);
		assertEquals(2700000L, insert.event.breakDuration);
		assertTrue(insert.event.autoReturn);
		assertEquals(1, insert.event.uniqueProgramId);
	}

	@Test
	public void g711AndScreenCodecGiveTheirTimecodeProviderTheLastPacketsTime() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		// With sync by RTP timecode, each depacketizer's timecode comes from the RTP timestamp
		// scaled by the track's timescale.
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTPTrack audio = new RTPTrack("audio");
		stream.addTrack(audio);
		audio.setTimescale(8000);
		RTPTrack video = new RTPTrack("video");
		stream.addTrack(video);
		video.setTimescale(90000);
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);

		// 160 A-law samples at RTP time 8000 (1 s at 8 kHz)
		RTPDePacketizerG711ALaw g711 = new RTPDePacketizerG711ALaw();
		// Timestamp bytes 0x00001F40 = 8000, which at timescale 8000 gives 8000 / 8000 × 1000 =
		// 1000 ms.
		byte[] rtp = TSBytes.concat(TSBytes.bytes(0x80, 0x08, 0x00, 0x01, 0x00, 0x00, 0x1F, 0x40, 0x12, 0x34, 0x56, 0x78), new byte[160]);
		g711.handleRTPPacket(from, audio, rtp, 0, rtp.length);
		assertEquals(1000, g711.getAdjTimecode(audio));

		// one whole screen codec frame (start and end bits) at RTP time 180000 (2 s at 90 kHz)
		RTPDePacketizerScreenCodec screen = new RTPDePacketizerScreenCodec();
		// Timestamp bytes 0x0002BF20 = 180000, which at timescale 90000 gives 2000 ms.
		rtp = TSBytes.bytes(0x80, 0x60, 0x00, 0x01, 0x00, 0x02, 0xBF, 0x20, 0x12, 0x34, 0x56, 0x78, 0x60, 0x00, 0x01, 0x02, 0x03, 0x04);
		screen.handleRTPPacket(from, video, rtp, 0, rtp.length);
		assertEquals(2000, screen.getAdjTimecode(video));
	}

	@Test
	public void latmWithoutStreamMuxConfigGivesTheTrackTheDefaultCodecConfig() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		track.setTimescale(32000);

		RTPDePacketizerMPEG4LATM latm = new RTPDePacketizerMPEG4LATM();
		byte[] rtp = TSBytes.concat(TSBytes.bytes(0x80, 0x60, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x12, 0x34, 0x56, 0x78), TSBytes.bytes(4, 1, 2, 3, 4));
		latm.handleRTPPacket(new InetSocketAddress("127.0.0.1", 5004), track, rtp, 0, rtp.length);
		// AAC LC, 32 kHz (index 5), 2 channels: the fallback's own defaults
		assertArrayEquals(TSBytes.bytes(0x12, 0x90), track.getCodecConfig());
	}

	@Test
	public void theSorterStillBuffersAfterADuplicatePacket() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s1");
		stream.setSession(new RTPSession("sess1"));
		RTPTrack track = new RTPTrack("audio");
		stream.addTrack(track);
		// Thread-safe list, because it is polled from this thread while the sorter delivers
		// packets.
		List<Integer> played = new java.util.concurrent.CopyOnWriteArrayList<>();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerG711ALaw()
		{
			@Override
			public void handleRTPPacket(java.net.SocketAddress from, RTPTrack t, byte[] data, int offset, int length)
			{
				// Records the low byte of the RTP sequence number, so the two packets show up as 1
				// and 2.
				played.add(data[offset + 3] & 0xFF);
			}
		});
		InetSocketAddress from = new InetSocketAddress("127.0.0.1", 5004);
		byte[] first = TSBytes.bytes(0x80, 0x08, 0x00, 0x01, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78, 0xD5);
		byte[] second = TSBytes.bytes(0x80, 0x08, 0x00, 0x02, 0, 0, 0, 160, 0x12, 0x34, 0x56, 0x78, 0xD5);
		try
		{
			// the same packet twice, as UDP may deliver it
			sorter.handleRTPPacket(from, track, first, 0, first.length);
			sorter.handleRTPPacket(from, track, first.clone(), 0, first.length);
			// Waits up to 500 × 10 ms = 5 s for the first delivery.
			for (int i = 0; i < 500 && played.size() < 1; i++)
				Thread.sleep(10);
			long sent = System.currentTimeMillis();
			sorter.handleRTPPacket(from, track, second, 0, second.length);
			for (int i = 0; i < 500 && played.size() < 2; i++)
				Thread.sleep(10);
			long held = System.currentTimeMillis() - sent;
			assertEquals(List.of(1, 2), played);
			// The second packet must be held for at least the sorter's buffer time, less 50 ms of
			// slack for timing.
			assertTrue(held >= RTPDePacketizerWrapperPacketSorter.DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME - 50, "held " + held + " ms");
		}
		finally
		{
			// Shuts the sorter down for the track even if an assertion fails.
			sorter.shutdown(track);
		}
	}

	@Test
	public void aWrappedPacketOfSeveralStartCodeNalUnitsKeepsEachNalUnitsLength() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s1");
		RTPTrack track = new RTPTrack("video");
		stream.addTrack(track);
		byte[] sps = TSBytes.bytes(0x67, 0x42, 0xC0, 0x1E, 0x95);
		byte[] pps = TSBytes.bytes(0x68, 0xCE, 0x3C, 0x80);
		byte[] inner = TSBytes.concat(TSBytes.bytes(0, 0, 0, 1), sps, TSBytes.bytes(0, 0, 0, 1), pps);
		// one length header over the whole packet, in front of start-code NAL units
		byte[] wrapped = TSBytes.concat(TSBytes.bytes(0, 0, 0, inner.length), inner);
		RTPPacket packet = new RTPPacket();
		packet.setType(9);
		packet.setCodec(7);
		packet.addFragment(new com.lanteza.util.PacketFragment(wrapped, 0, wrapped.length));

		RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(track);
		assertNotNull(info);
		assertArrayEquals(sps, info.sps);
		// Exactly one PPS is found, so the length header was not mistaken for part of a NAL unit.
		assertEquals(1, info.ppss.size());
		assertArrayEquals(pps, info.ppss.get(0));
	}

	@Test
	public void integerUdpManagedDeliverySettingsAreLoadedFromJson() throws Exception
	{
		// the settings' names are hidden literals, "" at run time
		com.lanteza.wms.rtp.model.RTPStreamContext context = new com.lanteza.wms.rtp.model.RTPStreamContext();
		context.loadSettings(new com.lanteza.util.JSON("{\"\": 250}"));
		assertEquals(250, (int) context.udpManagedDeliveryDelay.get(0));
		assertEquals(250, (int) context.udpManagedDeliveryCount.get(0));
	}
}
