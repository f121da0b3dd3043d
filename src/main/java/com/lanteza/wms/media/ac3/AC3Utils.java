/*
 * Parses AC-3 and E-AC-3 sync frame headers into AC3Frame objects and walks an FLV audio packet
 * frame by frame. Decoded frames feed getCodecConfig to build a dac3 or dec3 payload, which
 * ac3FrameToBox wraps into a box and ac3FrameToSmoothPrivateData into a WAVEFORMATEX.
 * codecConfigToAC3Frame reads a payload back into a frame. A payload's kind is told only by its
 * length: five bytes or more is treated as dec3. The size, bit-rate and layout tables are shared
 * by these paths.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// AC-3 / E-AC-3 (ETSI TS 102 366) sync frame headers and the AC3SpecificBox (dac3) / EC3SpecificBox (dec3)
public class AC3Utils
{
	/**
	 * Compared against the first two bytes read big-endian.
	 */
	public static final int SYNCWORD = 0x0B77;

	// AC-3 frame size in 16 bit words by frmsizecod/2, per fscod (48, 44.1, 32 kHz), and bit rate (kbit/s)
	private static final int[][] FRAME_SIZES = {
		{64, 69, 96}, {80, 87, 120}, {96, 104, 144}, {112, 121, 168}, {128, 139, 192}, {160, 174, 240},
		{192, 208, 288}, {224, 243, 336}, {256, 278, 384}, {320, 348, 480}, {384, 417, 576}, {448, 487, 672},
		{512, 557, 768}, {640, 696, 960}, {768, 835, 1152}, {896, 975, 1344}, {1024, 1114, 1536},
		{1152, 1253, 1728}, {1280, 1393, 1920}};
	/**
	 * Indexed like the rows of FRAME_SIZES by frmsizecod >> 1. There are 19 entries, so valid
	 * frmsizecod values run from 0 to 37.
	 */
	private static final int[] BIT_RATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Audio blocks per E-AC-3 frame, by numblkscod. Each block is 256 samples.
	 */
	private static final int[] NUMBLKS = {1, 2, 3, 6};
	/**
	 * Channel layout mask per acmod. The LFE flag is ORed into bit 0 wherever this table is used.
	 */
	private static final int[] ACMOD_LAYOUT = {0xA000, 0x4000, 0xA000, 0xE000, 0xA100, 0xE100, 0xB800, 0xF800};

	public static AC3Frame decodeAC3Frame(byte[] buf, int offset, int len)
	{
		// At least 8 bytes are needed, because the fields read reach byte offset + 7.
		if (buf == null || len < 8 || offset < 0 || offset + 8 > buf.length)
			return null;
		if (((buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF)) != SYNCWORD)
			return null;

		AC3Frame frame = new AC3Frame();
		// bsid sits at the same position in both syntaxes, so it is read first to choose the
		// parser.
		frame.bsid = (buf[offset + 5] >> 3) & 0x1F;
		if (frame.bsid <= 10)
		{
			int b4 = buf[offset + 4] & 0xFF;
			frame.fscod = (b4 >> 6) & 0x03;
			frame.frmsizecod = b4 & 0x3F;
			// fscod 3 has no AC-3 rate, and frmsizecod 38 or above would index past the 19 table
			// rows.
			if (frame.fscod == 3 || frame.frmsizecod >= 38)
				return null;
			frame.bsmod = buf[offset + 5] & 0x07;
			int b6 = buf[offset + 6] & 0xFF;
			frame.acmod = (b6 >> 5) & 0x07;
			// lfeon follows the optional cmixlev, surmixlev and dsurmod fields
			int bitPos = 3;
			// Example: acmod 2 (stereo) skips cmixlev and surmixlev but adds dsurmod, giving
			// bitPos 5, so lfeon is bit 10 of the b6:b7 word. acmod 7 adds cmixlev and surmixlev,
			// giving bitPos 7, which is bit 8.
			if ((frame.acmod & 0x01) != 0 && frame.acmod != 1)
				bitPos += 2;
			if ((frame.acmod & 0x04) != 0)
				bitPos += 2;
			if (frame.acmod == 2)
				bitPos += 2;
			int bits = (b6 << 8) | (buf[offset + 7] & 0xFF);
			frame.lfeon = (bits >> (15 - bitPos)) & 0x01;
			frame.sampleRate = AC3Frame.SAMPLE_RATES[frame.fscod];
			// Example: fscod 1 (44.1 kHz) with frmsizecod 9 reads row 4 as 139 words. The odd code
			// adds one word, giving 140 words = 280 bytes, and the bit rate is 64 * 1000 = 64000.
			int words = FRAME_SIZES[frame.frmsizecod >> 1][frame.fscod];
			if (frame.fscod == 1)
				words += (frame.frmsizecod & 0x01);
			frame.frameSize = words * 2;
			frame.bitRate = BIT_RATES[frame.frmsizecod >> 1] * 1000;
			frame.samplesPerFrame = 1536;
		}
		else if (frame.bsid <= 16)
		{
			frame.eac3 = true;
			int b2 = buf[offset + 2] & 0xFF;
			frame.strmtyp = (b2 >> 6) & 0x03;
			frame.substreamid = (b2 >> 3) & 0x07;
			int frmsiz = ((b2 & 0x07) << 8) | (buf[offset + 3] & 0xFF);
			// frmsiz is 11 bits counting 16-bit words minus one. Example: 767 gives 768 words =
			// 1536 bytes.
			frame.frameSize = (frmsiz + 1) * 2;
			int b4 = buf[offset + 4] & 0xFF;
			frame.fscod = (b4 >> 6) & 0x03;
			// fscod 3 switches to a reduced rate taken from fscod2, with the block count fixed at
			// 6. An fscod2 of 3 has no rate and is rejected.
			if (frame.fscod == 3)
			{
				frame.fscod2 = (b4 >> 4) & 0x03;
				if (frame.fscod2 == 3)
					return null;
				frame.numblkscod = 3;
				frame.sampleRate = AC3Frame.SAMPLE_RATES_REDUCED[frame.fscod2];
			}
			else
			{
				frame.numblkscod = (b4 >> 4) & 0x03;
				frame.sampleRate = AC3Frame.SAMPLE_RATES[frame.fscod];
			}
			frame.acmod = (b4 >> 1) & 0x07;
			frame.lfeon = b4 & 0x01;
			frame.samplesPerFrame = 256 * NUMBLKS[frame.numblkscod];
			// Bit rate is bits per frame times frames per second. Example: 1536 bytes at 48000 Hz
			// and 1536 samples gives 1536 * 8 * 48000 / 1536 = 384000. The long product avoids int
			// overflow.
			frame.bitRate = (int)((long)frame.frameSize * 8 * frame.sampleRate / frame.samplesPerFrame);
			// bsmod is in the informational metadata, not parsed here: main audio
			frame.bsmod = 0;
		}
		else
			return null;

		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
		return frame;
	}

	// the AC-3/E-AC-3 frames of a FLV audio packet (1 byte header)
	public static List<AC3Frame> amfPacketToAC3Frames(AMFPacket amfPacket)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		if (amfPacket == null || amfPacket.getData() == null)
			return frames;
		byte[] data = amfPacket.getData();
		// The packet's declared size may be smaller than its buffer, so scanning stops at
		// whichever is shorter.
		int end = Math.min(data.length, amfPacket.getSize());
		// Starts after the one-byte FLV audio header.
		int pos = 1;
		while (pos + 8 <= end)
		{
			AC3Frame frame = decodeAC3Frame(data, pos, end - pos);
			// Stops at the first unparsable frame. The size check prevents a zero step from
			// looping forever.
			if (frame == null || frame.getFrameSize() <= 0)
				break;
			frames.add(frame);
			pos += frame.getFrameSize();
		}
		return frames;
	}

	public static byte[] getCodecConfig(AC3Frame ac3Frame)
	{
		List<AC3Frame> frames = new ArrayList<AC3Frame>();
		if (ac3Frame != null)
			frames.add(ac3Frame);
		return getCodecConfig(frames);
	}

	// dac3 payload (3 bytes) for AC-3; dec3 payload for E-AC-3 with one entry per independent substream
	public static byte[] getCodecConfig(List<AC3Frame> ac3Frames)
	{
		if (ac3Frames == null || ac3Frames.isEmpty())
			return null;
		AC3Frame first = ac3Frames.get(0);
		if (!first.isEAC3())
		{
			int bitRateCode = first.frmsizecod >> 1;
			// dac3 layout in 24 bits: fscod(2) bsid(5) bsmod(3) acmod(3) lfeon(1)
			// bit_rate_code(5), with the last 5 bits zero.
			int bits = (first.fscod << 22) | (first.bsid << 17) | (first.bsmod << 14) | (first.acmod << 11) | (first.lfeon << 10) | (bitRateCode << 5);
			return new byte[]{(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
		}

		List<AC3Frame> independent = new ArrayList<AC3Frame>();
		List<Integer> dependentCounts = new ArrayList<Integer>();
		List<Integer> chanLocs = new ArrayList<Integer>();
		long totalBitRate = 0;
		for (AC3Frame frame : ac3Frames)
		{
			// Only E-AC-3 frames count here. AC-3 frames after an E-AC-3 first frame are ignored.
			if (!frame.isEAC3())
				continue;
			// A dependent frame met before any independent one changes no entry, but its bit rate
			// is still added below.
			if (frame.strmtyp == 1)
			{
				// dependent substream of the last independent one
				if (!independent.isEmpty())
				{
					int idx = independent.size() - 1;
					dependentCounts.set(idx, dependentCounts.get(idx) + 1);
					chanLocs.set(idx, chanLocs.get(idx) | chanLocFromLayout(frame.channelLayout));
				}
			}
			else
			{
				boolean seen = false;
				for (AC3Frame ind : independent)
				{
					if (ind.substreamid == frame.substreamid)
						seen = true;
				}
				// A repeated independent substream is skipped before the bit-rate sum, so each
				// substream's rate is counted once.
				if (seen)
					continue;
				independent.add(frame);
				dependentCounts.add(0);
				chanLocs.add(0);
			}
			totalBitRate += frame.bitRate;
		}
		if (independent.isEmpty())
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Total rate in kbit/s, capped at 8191 because data_rate is a 13-bit field.
		int dataRate = (int)Math.min(0x1FFF, totalBitRate / 1000);
		// The 3-bit field holds the number of independent substreams minus one, so 1 to 8 are
		// representable.
		int numIndSub = independent.size() - 1;
		int header = (dataRate << 3) | (numIndSub & 0x07);
		out.write((header >> 8) & 0xFF);
		out.write(header & 0xFF);
		for (int i = 0; i < independent.size(); i++)
		{
			AC3Frame frame = independent.get(i);
			int numDepSub = dependentCounts.get(i) & 0x0F;
			int fscod = frame.fscod;
			// fscod(2) bsid(5) reserved(1) asvc(1) bsmod(3) acmod(3) lfeon(1) reserved(3) num_dep_sub(4) chan_loc(9)/reserved(1)
			out.write((fscod << 6) | (frame.bsid << 1));
			out.write((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon);
			// An entry is 3 bytes without dependents and 4 with them. The 9-bit chan_loc is split:
			// its top bit goes into the low bit of the num_dep_sub byte. Example: one independent
			// substream with no dependents gives 2 + 3 = 5 bytes.
			if (numDepSub > 0)
			{
				int chanLoc = chanLocs.get(i) & 0x1FF;
				out.write((numDepSub << 1) | (chanLoc >> 8));
				out.write(chanLoc & 0xFF);
			}
			else
				out.write(numDepSub << 1);
		}
		return out.toByteArray();
	}

	// chan_loc bits of dec3 from the channels a dependent substream adds
	private static int chanLocFromLayout(int layout)
	{
		int chanLoc = 0;
		// Only a centre surround and a rear surround pair are mapped. Other added channels set no
		// bit.
		if ((layout & 0x0100) != 0)
			chanLoc |= 0x08; // Cs
		if ((layout & 0x0800) != 0 || (layout & 0x1000) != 0)
			chanLoc |= 0x02; // Lrs/Rrs
		return chanLoc;
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// A dac3 payload from getCodecConfig is always 3 bytes, and the smallest dec3 is 5, so
		// length alone decides.
		return codecConfig != null && codecConfig.length >= 5;
	}

	// frame fields from a dac3 or dec3 payload (for dec3 the first independent substream)
	public static AC3Frame codecConfigToAC3Frame(byte[] codecConfig)
	{
		AC3Frame frame = new AC3Frame();
		// Null or short input returns a default AC-3 frame: zero fields and 1536 samples.
		if (codecConfig == null || codecConfig.length < 3)
			return frame;
		if (!isCodecConfigEAC3(codecConfig))
		{
			int bits = ((codecConfig[0] & 0xFF) << 16) | ((codecConfig[1] & 0xFF) << 8) | (codecConfig[2] & 0xFF);
			frame.fscod = (bits >> 22) & 0x03;
			frame.bsid = (bits >> 17) & 0x1F;
			frame.bsmod = (bits >> 14) & 0x07;
			frame.acmod = (bits >> 11) & 0x07;
			frame.lfeon = (bits >> 10) & 0x01;
			int bitRateCode = (bits >> 5) & 0x1F;
			// Rebuilt as the even code, so the 44.1 kHz extra word is lost. frameSize stays 0 on
			// this path.
			frame.frmsizecod = bitRateCode << 1;
			// The field allows codes up to 31, but only 0 to 18 have a rate. Others leave bitRate
			// 0.
			if (bitRateCode < BIT_RATES.length)
				frame.bitRate = BIT_RATES[bitRateCode] * 1000;
			frame.samplesPerFrame = 1536;
		}
		else
		{
			frame.eac3 = true;
			// The top 13 bits are data_rate in kbit/s. Only the first independent substream's
			// fields are read after it.
			frame.bitRate = ((((codecConfig[0] & 0xFF) << 8) | (codecConfig[1] & 0xFF)) >> 3) * 1000;
			frame.fscod = (codecConfig[2] >> 6) & 0x03;
			frame.bsid = (codecConfig[2] >> 1) & 0x1F;
			frame.bsmod = (codecConfig[3] >> 4) & 0x07;
			frame.acmod = (codecConfig[3] >> 1) & 0x07;
			frame.lfeon = codecConfig[3] & 0x01;
			// Set to 1536 without reading any block count, since dec3 carries none.
			frame.samplesPerFrame = 1536;
		}
		// fscod 3 leaves sampleRate 0, because dec3 has no fscod2 to give a reduced rate.
		frame.sampleRate = frame.fscod < 3 ? AC3Frame.SAMPLE_RATES[frame.fscod] : 0;
		frame.channelLayout = ACMOD_LAYOUT[frame.acmod] | frame.lfeon;
		return frame;
	}

	// the dac3 / dec3 box: size, type, payload
	public static byte[] ac3FrameToBox(AC3Frame ac3Frame)
	{
		byte[] payload = getCodecConfig(ac3Frame);
		if (payload == null)
			return null;
		// The 32-bit big-endian size includes the 8 header bytes. Example: a 3-byte dac3 payload
		// gives 11.
		byte[] box = new byte[8 + payload.length];
		int size = box.length;
		box[0] = (byte)(size >> 24);
		box[1] = (byte)(size >> 16);
		box[2] = (byte)(size >> 8);
		box[3] = (byte)size;
		String type = ac3Frame.isEAC3() ? JSON.endsWith("", -54 - 1) : Base64.equals(9 * 37, "");
		// Each of the first four characters is stored as one byte.
		for (int i = 0; i < 4; i++)
			box[4 + i] = (byte)type.charAt(i);
		System.arraycopy(payload, 0, box, 8, payload.length);
		return box;
	}

	// Smooth Streaming audio private data: a WAVEFORMATEX (little-endian; tag 0x2000 for AC-3, 0xFFFE for E-AC-3)
	// whose extra bytes hold the dac3/dec3 box
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame ac3Frame, byte[] ac3Box)
	{
		if (ac3Frame == null || ac3Box == null)
			return null;
		int formatTag = ac3Frame.isEAC3() ? 0xFFFE : 0x2000;
		int channels = ac3Frame.getChannels();
		int sampleRate = ac3Frame.getSampleRate();
		// bitRate is in bits per second, so dividing by 8 gives bytes per second.
		int avgBytesPerSec = ac3Frame.bitRate / 8;
		int blockAlign = ac3Frame.getFrameSize();
		// 18 bytes of WAVEFORMATEX fields, then the box as extra data whose length is written at
		// byte 16. Example: AC-3 at 48 kHz stereo, 192 kbit/s, 768-byte frames gives
		// avgBytesPerSec 24000, blockAlign 768 and 29 bytes in all.
		byte[] out = new byte[18 + ac3Box.length];
		putLE(out, 0, formatTag, 2);
		putLE(out, 2, channels, 2);
		putLE(out, 4, sampleRate, 4);
		putLE(out, 8, avgBytesPerSec, 4);
		putLE(out, 12, blockAlign, 2);
		// Bits per sample is written as 16 for every frame.
		putLE(out, 14, 16, 2);
		putLE(out, 16, ac3Box.length, 2);
		System.arraycopy(ac3Box, 0, out, 18, ac3Box.length);
		return out;
	}

	private static void putLE(byte[] buf, int pos, int value, int len)
	{
		for (int i = 0; i < len; i++)
			buf[pos + i] = (byte)(value >> (8 * i));
	}

	// term id of urn:tva:metadata:cs:AudioPurposeCS:2007 for the bit stream mode
	public static int getAudioPurposeCSTermID(AC3Frame ac3Frame)
	{
		if (ac3Frame == null)
			return 6;
		// Any bsmod other than 2, 3 or 5, and a null frame, map to 6.
		switch (ac3Frame.bsmod)
		{
		case 2:
			return 1; // visually impaired
		case 3:
			return 2; // hearing impaired
		case 5:
			return 3; // commentary
		default:
			return 6; // main programme
		}
	}
}
