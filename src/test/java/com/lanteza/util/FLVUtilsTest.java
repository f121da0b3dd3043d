/*
 * Writes FLV data with FLVUtils and reads it back, and checks the H.264 and H.265 codec-config
 * parsers against fixed byte arrays. The round-trip test writes a header and interleaved audio and
 * video tags to a temporary file. It then reads them forward with readHeader and readChunk, and
 * backward from the end with readPrevChunkHeader. Another test checks the values readChunk returns
 * for a file with no onMetaData tag and for a tag cut short. No state is shared between tests
 * except the temporary directory.
 */
package com.lanteza.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The codec/container helpers user modules call: FLV write/read round trip, H.264 SPS decoding (BitReader). */
public class FLVUtilsTest
{
	/**
	 * JUnit injects a new empty temporary directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	/**
	 * Each int is narrowed by the cast, so 0xAF is stored as the byte -81; values above 255 would
	 * wrap.
	 */
	static ByteBuffer bb(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte)v[i];
		return ByteBuffer.wrap(b);
	}

	/**
	 * Copies into an ArrayList so the list can be resized, which a bare Arrays.asList result
	 * cannot.
	 */
	@SafeVarargs
	static <T> List<T> list(T... v)
	{
		return new ArrayList<>(Arrays.asList(v));
	}

	@Test
	void writesAndReadsBackAnFlvFile() throws Exception
	{
		File file = dir.resolve("a.flv").toFile();
		try (OutputStream out = new FileOutputStream(file))
		{
			// 0.046 s matches the 46 ms end time that the audio deltas 0, 23 and 23 reach below.
			FLVUtils.writeHeader(out, 0.046, null);
			// prevTCs is passed in and updated. Its slots hold the last absolute time for audio,
			// video and data, in the same order as the packet and timecode lists.
			long[] prevTCs = new long[3];
			// timecodes are deltas to the previous packet of the same kind
			FLVUtils.writePackets(out, list(bb(0xAF, 1, 0x21, 1), bb(0xAF, 1, 0x21, 2), bb(0xAF, 1, 0x21, 3)),
					list(bb(0x17, 1, 0, 0, 40, 0x65, 0x11), bb(0x27, 1, 0xFF, 0xFF, 0xD8, 0x41, 0x22)),
					list(), list(0L, 23L, 23L), list(0L, 40L), list(), prevTCs);
			// Audio deltas 0, 23, 23 give times 0, 23, 46, and video deltas 0, 40 give times 0,
			// 40. No data packets were written, so that slot stays 0.
			assertArrayEquals(new long[]{46, 40, 0}, prevTCs);
		}

		byte[] bytes = Files.readAllBytes(file.toPath());
		// The first 13 bytes are the signature "FLV", version 1, and flags 5 (audio bit 4 plus
		// video bit 1). Then comes the 4-byte big-endian header size 9, and the 4-byte zero
		// PreviousTagSize that comes before the first tag.
		assertArrayEquals(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, Arrays.copyOf(bytes, 13));

		List<AMFPacket> read = new ArrayList<>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes)))
		{
			assertTrue(FLVUtils.readHeader((DataInput)in));
			AMFPacket p;
			// readChunk returns null once the stream is exhausted, which ends the loop.
			while ((p = FLVUtils.readChunk((DataInput)in)) != null)
				read.add(p);
		}
		// The 6 packets are the onMetaData tag, three audio tags and two video tags.
		assertEquals(6, read.size());
		assertEquals(18, read.get(0).getType(), "onMetaData first");
		assertEquals(2, new AMFDataList(read.get(0).getData()).size());

		String order = "";
		for (AMFPacket p : read.subList(1, 6))
			order += p.getType() + "@" + p.getTimecode() + " ";
		// With absolute times audio 0/23/46 and video 0/40, both streams start at 0, and the video
		// tag comes first on that tie.
		assertEquals("9@0 8@0 8@23 9@40 8@46", order.trim(), "interleaved by absolute time, video first on ties");
		assertArrayEquals(new byte[]{(byte)0xAF, 1, 0x21, 3}, read.get(5).getData());
		// The high nibble of the first body byte is the FLV frame type: 0x17 marks a key frame and
		// 0x27 an inter frame.
		assertTrue(FLVUtils.isVideoKeyFrame(read.get(1)));
		assertFalse(FLVUtils.isVideoKeyFrame(read.get(4)));
		// Body bytes 2 to 4 are a signed 24-bit composition offset: 0,0,40 gives 40, and FF,FF,D8
		// gives -40.
		assertEquals(40, FLVUtils.getVideoTimecodeOffset(read.get(1)));
		assertEquals(-40, FLVUtils.getVideoTimecodeOffset(read.get(4)), "signed composition offset");

		// tags read backwards from the end, as seeking in a recorded file does
		try (RandomAccessFile raf = new WowzaRandomAccessFile(file, "r"))
		{
			int[] header = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
			byte[] buffer = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
			raf.seek(raf.length());
			// The call reads the PreviousTagSize before the pointer and steps back to that tag. It
			// fills header with type, data size, timecode and the first two body bytes, and leaves
			// the pointer just past the tag header.
			FLVUtils.readPrevChunkHeader(raf, buffer, header);
			assertArrayEquals(new int[]{8, 4, 46, 0xAF, 1}, header);
			raf.seek(raf.getFilePointer() - FLVUtils.FLV_CHUNKHEADER_HEADERSIZE); // back to the start of that tag
			FLVUtils.readPrevChunkHeader(raf, buffer, header);
			// The tag before the last one is the 7-byte video inter frame at 40 ms.
			assertArrayEquals(new int[]{9, 7, 40, 0x27, 1}, header);
		}
	}

	@Test
	void fileWithoutOnMetaDataGivesNoLastTimeAndCutTagIsEnd() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the FLV header is written here, with no onMetaData tag.
		FLVUtils.writeShortHeader(out);
		// 0x123456 fits in the 24-bit timestamp field, and it is read back exactly below.
		FLVUtils.writeChunk(out, bb(1, 2, 3, 4, 5), 5, 0x123456, (byte)9);
		// 0x1000010 has bits above 24, and only this tag's data is checked below.
		FLVUtils.writeChunk(out, bb(6, 7), 2, 0x1000010L, (byte)8);
		byte[] whole = out.toByteArray();
		File file = dir.resolve("b.flv").toFile();
		Files.write(file.toPath(), whole);
		// no onMetaData: the last tag's time is read through a file opened with a hidden mode, which RandomAccessFile refuses
		assertEquals(0, FLVUtils.getLastTC(file));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(whole));
		assertTrue(FLVUtils.readHeader((DataInput)in));
		AMFPacket p = FLVUtils.readChunk((DataInput)in);
		assertEquals(0x123456, p.getTimecode());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, p.getData());
		assertArrayEquals(new byte[]{6, 7}, FLVUtils.readChunk((DataInput)in).getData());
		// At a clean end after the last tag, readChunk returns null rather than throwing.
		assertNull(FLVUtils.readChunk((DataInput)in), "end of file");

		in = new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 6)));
		FLVUtils.readHeader((DataInput)in);
		assertNotNull(FLVUtils.readChunk((DataInput)in));
		assertNull(FLVUtils.readChunk((DataInput)in), "cut off tag");
	}

	@Test
	void decodesH264SequenceParameterSet()
	{
		// High profile 1280x720, level 3.1, 30 fps timing, with emulation prevention bytes
		byte[] sps = BufferUtils.decodeHexString("6764001facd9405005bb0110000003001000000303c0f1831960");
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// decodeSPS fills the passed info object in place from the given offset and length.
		H264Utils.decodeSPS(info, sps, 0, sps.length);
		assertEquals(100, info.profileIDC);
		assertEquals(31, info.levelIDC);
		assertEquals(1, info.chromaFormatIDC);
		assertEquals(4, info.maxNumRefFrames);
		assertEquals(1280, info.width);
		assertEquals(720, info.height);
		assertEquals(1, info.sarWidth);
		assertEquals(30.0, info.frameRate);
	}

	@Test
	void hevcConfigFromAFrameCarriesTheSpsFormat()
	{
		// VPS, SPS (Main 10, 4:2:0, 10-bit luma and chroma, temporal id nesting) and PPS, each behind a 4-byte length
		byte[] frame = BufferUtils.decodeHexString("0000001840010c01ffff02200000030090000003000003005d95c090"
				+ "0000001e42010102200000030090000003000003005da00280802d136595e4936b20" + "000000074401c172b46240");
		// The 4 is the size of the length prefix in front of each NAL unit. The extracted config
		// is then encoded as an hvcC record.
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(H265Utils.extractCodecConfigFromFrame(frame, 0, frame.length, 4));
		// Byte 16 is six reserved 1 bits plus a 2-bit chroma format: 0xFC | 1 = 0xFD. Bytes 17 and
		// 18 are five 1 bits plus bit depth minus 8: 0xF8 | 2 = 0xFA.
		assertEquals((byte)0xFD, hvcc[16], "chroma format 1");
		assertEquals((byte)0xFA, hvcc[17], "luma bit depth 10");
		assertEquals((byte)0xFA, hvcc[18], "chroma bit depth 10");
		// 0x0F = 00 001 1 11, which is constant frame rate 0, one temporal layer, the nesting flag
		// set, and length size minus one = 3.
		assertEquals((byte)0x0F, hvcc[21], "temporal id nested, 4-byte lengths");
	}
}
