/*
 * Builds small sample tables in memory, hangs them under a track atom and checks what the cursors
 * read from them. be packs the entries, ints and longs wrap them as table buffers, and trak nests
 * them under stbl, minf and mdia. H264Cursor merges the video and audio tracks, by decode time or
 * by file location. QTMediaCursor walks one track whose size and sync tables are read in pages
 * from a MemoryRandomAccessReader.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.*;
import com.lanteza.wms.mediareader.h264.atom.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.jupiter.api.Test;

/**
 * MediaReaderH264.open parses the atom tree by fourCCs that are hidden strings, so the test starts at the
 * next step: the H264Cursor that open() builds over the parsed tracks, here over sample tables built the way
 * QTUtils.parseAtomstbl builds them (FastIntDirect/FastLongDirect over the raw box entries).
 */
public class H264CursorTest
{
	/**
	 * Packs each int as four big-endian bytes, the layout of box entries in a file: be(1, 2) gives
	 * 0,0,0,1,0,0,0,2.
	 */
	static byte[] be(int... v)
	{
		ByteBuffer b = ByteBuffer.allocate(v.length * 4);
		for (int x : v)
			b.putInt(x);
		return b.array();
	}

	/**
	 * entrySize is the bytes per table row: 8 gives rows of two ints (stts count and delta, ctts
	 * count and offset), 12 gives rows of three (stsc first chunk, samples per chunk, description
	 * index).
	 */
	static IFastIntBuffer ints(int entrySize, int... v)
	{
		FastIntDirect d = new FastIntDirect();
		d.setEntrySize(entrySize);
		d.setDataSize(4);
		d.setData(be(v));
		return d;
	}

	static IFastLongBuffer longs(int... v)
	{
		FastLongDirect d = new FastLongDirect();
		d.setEntrySize(4);
		d.setDataSize(4);
		d.setData(be(v));
		return d;
	}

	/**
	 * stss and ctts are set only when given, so passing null builds a track without them.
	 */
	static QTAtomtrak trak(long timescale, IFastIntBuffer stts, IFastIntBuffer stsz, IFastIntBuffer stsc, IFastLongBuffer stco, IFastLongBuffer stss, IFastIntBuffer ctts)
	{
		QTAtomstbl stbl = new QTAtomstbl(new QTAtom("", 0, 0, 8));
		stbl.setTimeToSample(stts);
		stbl.setSampleSizes(stsz);
		stbl.setSampleToChunk(stsc);
		stbl.setChunkOffsets(stco);
		// Without a sync table every sample is reported as a key frame, as the K on each audio
		// sample shows.
		if (stss != null)
			stbl.setSyncSamples(stss);
		if (ctts != null)
			stbl.setCttsValues(ctts);
		QTAtomminf minf = new QTAtomminf(new QTAtom("", 0, 0, 8));
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia(new QTAtom("", 0, 0, 8));
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("", 0, 0, 8));
		trak.setMdiaAtom(mdia);
		return trak;
	}

	// video: 4 frames of 40 ms at 90 kHz, sync samples 1 and 3, chunks of 2 at 1000 and 3000; second frame shown 80 ms later
	static QTAtomtrak video()
	{
		// stss numbers are 1-based, so 1 and 3 mark samples 0 and 2. The ctts offset of 7200 ticks
		// is 80 ms at 90 kHz.
		return trak(90000, ints(8, 4, 3600), ints(4, 100, 110, 120, 130), ints(12, 1, 2, 1), longs(1000, 3000),
				longs(1, 3), ints(8, 1, 0, 1, 7200, 2, 0));
	}

	// audio: 5 AAC frames of 1024 samples at 48 kHz (21.33 ms), chunks of 3 then 2 at 2000 and 4000, all sync samples
	static QTAtomtrak audio()
	{
		// stsc row (1,3,1) covers chunk 1 and row (2,2,1) every later chunk, so samples 0-2 sit at
		// 2000, 2010 and 2021, and samples 3-4 at 4000 and 4013.
		return trak(48000, ints(8, 5, 1024), ints(4, 10, 11, 12, 13, 14), ints(12, 1, 3, 1, 2, 2, 1), longs(2000, 4000), null, null);
	}

	static String walk(H264Cursor c)
	{
		StringBuilder sb = new StringBuilder();
		// The 20-step cap ends the walk even if the cursor never reaches its end. Type 9 is
		// written as video, any other type as audio.
		for (int i = 0; i < 20 && !c.isAtEnd(); i++)
		{
			sb.append(c.getCurrentType() == 9 ? "v" : "a").append(c.getSample()).append('@').append(c.getTimeMillis())
				.append(':').append(c.getFileLoc()).append('+').append(c.getSize()).append(c.isKeyFrame() ? "K" : "").append(' ');
			c.moveNextSample();
		}
		return sb.toString().trim();
	}

	@Test
	void interleavesVideoAndAudioSamplesByDecodeTime()
	{
		H264Cursor c = new H264Cursor(video(), audio(), null);
		assertEquals(4, c.getVideoSampleCount());
		assertEquals(5, c.getAudioSampleCount());
		assertEquals(0, c.getDataSampleCount());
		assertEquals(9, c.getCurrentType());
		c.moveNextSample();
		assertEquals(8, c.getCurrentType());
		assertEquals(0, c.getCTTSMillis(), "audio has no composition offset");

		c = new H264Cursor(video(), audio(), null);
		// Audio times are truncated: sample 1 is 1024 * 1000 / 48000 = 21.33 ms, written as 21. At
		// the tie at 0 ms, video comes first.
		assertEquals("v0@0:1000+100K a0@0:2000+10K a1@21:2010+11K v1@40:1100+110 a2@42:2021+12K a3@64:4000+13K v2@80:3000+120K a4@85:4013+14K v3@120:3120+130", walk(c));
		assertTrue(c.isAtEnd());
		assertEquals(0, c.getCurrentType());
	}

	@Test
	void ordersByFileLocationAndFindsKeyFrames()
	{
		H264Cursor c = new H264Cursor(video(), audio(), null, H264Cursor.CURSORTYPE_FILEORDER);
		// In file order decode times can go backwards: a3 at 4000 (64 ms) follows v3 at 3120 (120
		// ms).
		assertEquals("v0@0:1000+100K v1@40:1100+110 a0@0:2000+10K a1@21:2010+11K a2@42:2021+12K v2@80:3000+120K v3@120:3120+130 a3@64:4000+13K a4@85:4013+14K", walk(c));

		c = new H264Cursor(video(), null, null);
		c.moveNextSample();
		assertEquals(80, c.getCTTSMillis(), "second frame's composition offset");
		assertEquals(2, c.getVideoKeyFrameCount());
		assertEquals(2, c.getVideoKeyFrameSample(1));
		// The second argument sets the direction: 1 at or before, 2 at or after, 3 nearest. The
		// key frames are samples 0 and 2.
		assertEquals(0, c.videoFindKeySample(1, 1), "key frame at or before");
		assertEquals(2, c.videoFindKeySample(1, 2), "key frame at or after");
		assertEquals(2, c.videoFindKeySample(3, 3), "nearest key frame");
		// 95 ms is 8550 ticks, which falls in sample 2's span from 7200 to 10800.
		assertEquals(2, c.videoTimecodeToSample(c.videoTimeMillisToTimecode(95)));
		assertEquals(7200, c.videoSampleToTimecode(2));

		c.setVideoSample(3);
		assertEquals(3, c.getSample());
		assertEquals(3120, c.getFileLoc());
		assertFalse(c.isKeyFrame());
		c.moveNextSample();
		assertTrue(c.isAtEnd());
	}

	@Test
	void pagesLargeTablesInFromTheFile() throws Exception
	{
		// as parseAtomstbl does for tables over the index buffer size: stsz and stss stay in the file, read a page at a time
		int n = 200;
		int[] sizes = new int[n];
		for (int i = 0; i < n; i++)
			sizes[i] = 100 + i;
		int[] sync = new int[n / 10];
		for (int k = 0; k < sync.length; k++)
			sync[k] = 1 + k * 10;
		byte[] stszBytes = be(sizes), stssBytes = be(sync);
		byte[] file = new byte[50 + stszBytes.length + stssBytes.length];
		System.arraycopy(stszBytes, 0, file, 50, stszBytes.length);
		System.arraycopy(stssBytes, 0, file, 50 + stszBytes.length, stssBytes.length);
		MemoryRandomAccessReader reader = new MemoryRandomAccessReader(file, 0, file.length);
		reader.open();

		FastIntBuffer stsz = new FastIntBuffer();
		stsz.setEntrySize(4);
		stsz.setDataSize(4);
		stsz.setBufferSize(64);
		stsz.setRandomAccessReader(reader);
		stsz.setRandomAccessReaderStartPos(50);
		stsz.setTotalSize(stszBytes.length);
		stsz.allocateBuffer();
		FastLongBuffer stss = new FastLongBuffer();
		stss.setEntrySize(4);
		stss.setDataSize(4);
		stss.setBufferSize(16);
		stss.setRandomAccessReader(reader);
		stss.setRandomAccessReaderStartPos(50 + stszBytes.length);
		stss.setTotalSize(stssBytes.length);
		stss.allocateBuffer();
		stss.generateIndex();

		// A single chunk at offset 0 holds all n samples, so each sample's file location is the
		// sum of the sizes before it.
		QTMediaCursor c = new QTMediaCursor(trak(90000, ints(8, n, 3000), stsz, ints(12, 1, n, 1), longs(0), stss, null));
		assertEquals(n, c.getSampleCount());
		long loc = 0;
		for (int i = 0; i < n; i++)
		{
			assertEquals(i, c.getSample());
			assertEquals(loc, c.getFileLoc(), "file location of sample " + i);
			assertEquals(100 + i, c.getSize());
			assertEquals(i % 10 == 0, c.isKeyFrame(), "sync sample " + i);
			loc += 100 + i;
			c.moveNextSample();
		}
		assertFalse(c.isValid());

		assertTrue(c.moveToSample(155));
		// 155 * 100 + 155 * 154 / 2 = 27435 bytes precede sample 155.
		assertEquals(155 * 100 + 155 * 154 / 2, c.getFileLoc());
		assertEquals(150, c.findKeySample(155, 1));
		assertEquals(160, c.findKeySample(155, 2));
		assertEquals(190, c.findKeySample(199, 2), "no later key frame: the one before");
		assertEquals(120, c.findKeySample(120, 1));
		// Key frame numbers are 0-based: key frame 19 is sample 190, from stss entry 191.
		assertEquals(190, c.getKeyFrameSample(19));
		assertEquals(20, c.getKeyFrameCount());
	}

	@Test
	void pageReadBeforeTheIndexIsBuiltReadsTheSameAfter() throws Exception
	{
		byte[] file = be(10, 20, 30, 40, 50, 60, 70, 80);
		MemoryRandomAccessReader reader = new MemoryRandomAccessReader(file, 0, file.length);
		reader.open();
		FastLongBuffer stss = new FastLongBuffer();
		stss.setEntrySize(4);
		stss.setDataSize(4);
		stss.setBufferSize(16);
		stss.setRandomAccessReader(reader);
		stss.setRandomAccessReaderStartPos(0);
		stss.setTotalSize(file.length);
		stss.allocateBuffer();
		// This read fills a page before generateIndex runs. The asserts after it check that
		// entries 0 and 1 still give their own values once the index pass has used the page
		// buffer.
		assertEquals(10, stss.get(0));
		stss.generateIndex(); // reads each page's last entry into the page buffer
		assertEquals(10, stss.get(0));
		assertEquals(20, stss.get(1));
	}
}
