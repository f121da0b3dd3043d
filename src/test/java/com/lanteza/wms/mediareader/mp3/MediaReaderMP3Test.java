package com.lanteza.wms.mediareader.mp3;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.HTTPDirectRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.*;
import com.lanteza.wms.application.*;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.stream.file.*;
import com.lanteza.wms.vhost.VHost;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MediaReaderMP3.open on an MP3 file (ID3v2 tag, MPEG-1 Layer III frames, ID3v1 tag), then its packets.
 * The file read stops: DirectRandomAccessReader opens with a hidden mode, which RandomAccessFile refuses. The reader
 * then runs over the same bytes through MemoryRandomAccessReader.
 */
public class MediaReaderMP3Test
{
	@TempDir
	Path dir;

	VHost vhost;

	@AfterEach
	void stop()
	{
		if (vhost != null) // the ID3 cases open no reader
			vhost.getIOScheduler().terminate();
	}

	static final int FRAMES = 40; // over one read-ahead block (16384 bytes): MemoryRandomAccessReader reads whole blocks only
	static final int FRAME_SIZE = 417; // 144 * 128000 / 44100, no padding

	static byte[] bytes;

	/** the reader class is named, not handed over: this one holds the bytes the test gives */
	public static class Bytes extends MemoryRandomAccessReader
	{
		public Bytes()
		{
			super(bytes, 0, bytes.length);
		}
	}

	MediaReaderMP3 openReader(String readerClass, String name) throws Exception
	{
		vhost = new VHost("_defaultVHost_");
		vhost.getIOScheduler().init(2); // as VHost.init starts it: the reader's read-ahead runs on it
		IApplicationInstance ai = new Application("vod", vhost).getAppInstance("_definst_");
		ai.setStreamStorageDir(dir.toString());
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(ai.getStreams(), 0, new WMSProperties());
		stream.setName(name, null, "mp3", null, 0, -1, 1);

		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", item); // as MediaReaders.xml would define it
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(ai, vhost.getMediaReaders(), "mp3");
		// the reader class comes from a property whose name is a hidden string: set the value it would carry
		reader.randomAccessReaderClass = readerClass;
		reader.init(ai, stream, "mp3", dir.toString(), name);
		reader.open(dir.toString(), name);
		return reader;
	}

	MediaReaderMP3 openReader(byte[] file) throws Exception
	{
		bytes = file;
		return openReader(Bytes.class.getName(), "a");
	}

	static byte[] mp3File()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}); // ID3v2.3, 20 bytes of tag body
		b.writeBytes(new byte[20]);
		for (int f = 0; f < FRAMES; f++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			frame[0] = (byte)0xFF; frame[1] = (byte)0xFB; frame[2] = (byte)0x90; frame[3] = (byte)0xC0; // 128k, 44.1k, mono
			for (int i = 4; i < FRAME_SIZE; i++)
				frame[i] = (byte)(f * 31 + i);
			b.writeBytes(frame);
		}
		byte[] tag = new byte[128];
		tag[0] = 'T'; tag[1] = 'A'; tag[2] = 'G';
		b.writeBytes(tag);
		return b.toByteArray();
	}

	@Test
	void fileReadStopsAtTheHiddenModeAndCreatesNoFile() throws Exception
	{
		// the file mapper splits a stream name on a hidden string (each character a folder): a one-letter name maps to <storage>/a.mp3
		Files.write(dir.resolve("a.mp3"), mp3File());
		assertFalse(openReader(DirectRandomAccessReader.class.getName(), "a").isOpen(), "RandomAccessFile refuses the hidden mode");
		vhost.getIOScheduler().terminate();
		assertFalse(openReader(DirectRandomAccessReader.class.getName(), "z").isOpen());
		assertFalse(Files.exists(dir.resolve("z.mp3")), "a read of a missing file creates none");
	}

	@Test
	void opensMp3AndReadsItsFramesAsAudioPackets() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		assertTrue(reader.isOpen());
		assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.getDuration());
		assertEquals(1, reader.getMetadata().size(), "onMetaData packet");

		List<AMFPacket> packets = new ArrayList<>();
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl control = new PlaylistWriteControl();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		long[] stats = new long[4];
		for (int i = 0; i < 200 && !results.isHitEnd(); i++)
			reader.writePackets(packets, cursor, control, results, stats, null);
		reader.close();

		assertEquals(FRAMES, packets.size());
		for (int f = 0; f < FRAMES; f++)
		{
			AMFPacket p = packets.get(f);
			byte[] d = p.getData();
			assertEquals(8, p.getType());
			assertEquals(1 + FRAME_SIZE, p.getSize());
			assertEquals(0x2E, d[0] & 0xFF, "MP3, 44 kHz, 16 bit, mono");
			assertArrayEquals(new byte[]{(byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0xC0}, Arrays.copyOfRange(d, 1, 5));
			assertEquals((byte)(f * 31 + FRAME_SIZE - 1), d[FRAME_SIZE], "last byte of frame " + f);
			assertEquals(f * 1152L * 1000 / 44100, p.getAbsTimecode(), "timecode of frame " + f);
		}
	}

	@Test
	void fileWithoutFramesHasNoDuration() throws Exception
	{
		MediaReaderMP3 reader = openReader(new byte[16384]);
		assertTrue(reader.getDuration() <= 0);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<>();
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), results, new long[4], null);
		assertTrue(results.isHitEnd());
		assertTrue(packets.isEmpty());
	}

	@Test
	void seekLandsOnTheFrameHeaderNearTheTime() throws Exception
	{
		MediaReaderMP3 reader = openReader(mp3File());
		PlaylistSeekResult start = reader.seek(0, 0);
		assertEquals(30, ((MP3StreamPosition)start.getStreamPos()).getFilePos(), "first frame after the ID3v2 tag");

		PlaylistSeekResult r = reader.seek(130, 0);
		assertEquals(30 + 5 * FRAME_SIZE, ((MP3StreamPosition)r.getStreamPos()).getFilePos(), "next frame header after the estimated position");
		assertEquals(130, r.getResultTimecode(), 1.0, "time of the samples skipped, by the average frame rate");
		reader.setStreamPosition(r.getStreamPos());
		List<AMFPacket> packets = new ArrayList<>();
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), new long[4], null);
		reader.close();
		assertEquals(1, packets.size());
		assertEquals((byte)(5 * 31 + FRAME_SIZE - 1), packets.get(0).getData()[FRAME_SIZE], "frame 5 is played next");
	}

	@Test
	void httpReaderWithoutAnAnswerFindsNoFile() throws Exception
	{
		// the HTTP reader takes the media name as its URL: "a" has no protocol, so no HEAD request is made
		MediaReaderMP3 reader = openReader(HTTPDirectRandomAccessReader.class.getName(), "a");
		assertFalse(reader.isOpen());
		assertNull(reader.seek(0, 0), "seek finds no file");
	}

	@Test
	void id3TextFrameEndsAtItsOwnSize() throws Exception
	{
		// two ID3v2.4 text frames (ISO-8859-1, no terminator): the first body is 4 bytes, the next frame follows it
		byte[] tag = {'T', 'A', 'L', 'B', 0, 0, 0, 4, 0, 0, 0, 'a', 'b', 'c', 'T', 'C', 'O', 'M', 0, 0, 0, 2, 0, 0, 0, 'd'};
		ID3DeserializeFrameResult r = ID3V2FrameBase.deserializeFrame(tag, 0, tag.length);
		assertEquals(14, r.len);
		assertEquals("abc", ((ID3V2FrameTextInformation)r.frame).getValue(), "the body stops at the frame's end");
	}

	@Test
	void id3LastFieldEndingAtTheFrameEndIsRead() throws Exception
	{
		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize();
		rbuf.deserializeBody(new byte[]{0, 0x10, 0, 1, 0, 0, 0, 0x20}, 0, 8);
		assertEquals(4096, rbuf.getBufferSize());
		assertEquals(1, rbuf.getEmbeddedFlag());
		assertEquals(32, rbuf.getOffsetToNextTag(), "offset to next tag, the body's last 4 bytes");
		rbuf = new ID3V2FrameRecommendedBufferSize();
		rbuf.deserializeBody(new byte[]{0, 0x10, 0, 1}, 0, 4); // the offset to the next tag may be omitted
		assertEquals(1, rbuf.getEmbeddedFlag());

		// synchronised text: the last entry's time stamp ends the frame
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText();
		sylt.deserializeBody(new byte[]{0, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0x03, (byte)0xE8, 'b', 0, 0, 0, 0x07, (byte)0xD0}, 0, 18);
		assertEquals(2, sylt.getContentDescriptors().size());
		assertEquals(2000, sylt.getContentDescriptors().get(1).getTimecode());
	}
}
