package com.lanteza.wms.mediareader.h264.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import org.junit.jupiter.api.Test;

/** The esds parser QTUtils.parseAtomstbl hands an mp4a sample entry's esds box to (reader on the box payload). */
public class MP4UtilsTest
{
	static ESDSData parse(String hex) throws Exception
	{
		// The reader starts at the box payload, which begins with the 4-byte version and flags.
		byte[] box = BufferUtils.decodeHexString(hex);
		MemoryRandomAccessReader reader = new MemoryRandomAccessReader(box, 0, box.length);
		reader.open();
		return MP4Utils.parseESDS(reader);
	}

	@Test
	void parsesAacDecoderConfigWithShortAndLongDescriptorLengths() throws Exception
	{
		// version/flags, ES_Descriptor (ES_ID 1, flags 0), DecoderConfigDescriptor (AAC 0x40, audio 0x15, buffer 768,
		// max 128000, avg 96000), DecoderSpecificInfo 12 10 (AAC LC, 44.1 kHz, stereo), SLConfigDescriptor
		ESDSData data = parse("00000000" + "0319" + "000100" + "0411" + "40" + "15" + "000300" + "0001f400" + "00017700"
				+ "0502" + "1210" + "060102");
		assertEquals(0x40, data.objecType);
		assertEquals(0x15, data.streamType);
		assertEquals(768, data.bufferSize);
		assertEquals(128000, data.maxBitRate);
		assertEquals(96000, data.avgBitRate);
		assertArrayEquals(new byte[]{0x12, 0x10}, data.getSpecData());

		// the same with the 4-byte length form (0x80 0x80 0x80 nn) some encoders write
		data = parse("00000000" + "0380808022" + "000100" + "0480808014" + "40" + "15" + "000300" + "0001f400" + "00017700"
				+ "058080800211" + "90" + "060102");
		assertEquals(0x40, data.objecType);
		assertEquals(96000, data.avgBitRate);
		// 11 90 is AAC object type 2 with frequency index 3 (48 kHz) and 2 channels.
		assertArrayEquals(new byte[]{0x11, (byte)0x90}, data.getSpecData());
	}
}
