/*
 * Parses and builds AAC framing metadata, covering 7-byte ADTS frame headers and the 2-byte codec
 * configuration record, and maps between sample rates, channel counts and their table indexes.
 * decodeFrame is the core reader: decodeFirstChunkAACP calls it to find a run of two headers in a
 * raw buffer. frameToDTSBuffer writes the header fields that decodeFrame reads, and
 * encodeAACCodecConfig and decodeAACCodecConfig are inverse packers for the config record. All
 * methods are static and share only the constant lookup tables.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;

public class AACUtils
{
	public static final int[] AAC_SAMPLERATES = CupertinoTransportStreamUtils.AAC_SAMPLE_RATES;

	/**
	 * Indexed by the 3-bit channel configuration field, so the value at index i is the channel
	 * count that configuration i denotes.
	 */
	public static final int[] AAC_CHANNELS = {
		0, // defined in AOT Specifc Config
		1, // 1 channel: front-center
		2, // 2 channels: front-left, front-right
		3, // 3 channels: front-center, front-left, front-right
		4, // 4 channels: front-center, front-left, front-right, back-center
		5, // 5 channels: front-center, front-left, front-right, back-left, back-right
		6, // 6 channels: front-center, front-left, front-right, back-left, back-right, LFE-channel
		8, // 8 channels: front-center, front-left, front-right, side-left, side-right, back-left, back-right, LFE-channel
	};

	// MPEG-4 audio object types
	public static final int OBJECTTYPE_AAC_LC = 2;
	public static final int OBJECTTYPE_HE_AAC_V1 = 5;
	public static final int OBJECTTYPE_HE_AAC_V2 = 29;

	/**
	 * Byte length of the header that frameToDTSBuffer writes and decodeFrame reads; no CRC bytes
	 * are counted.
	 */
	public static final int AAC_HEADER_SIZE = 7;

	/**
	 * Linear lookup in AAC_SAMPLERATES; a rate not in the table also yields 0, so a result of 0
	 * cannot tell a miss from a match at index 0.
	 */
	public static int sampleRateToIndex(int rate)
	{
		int sampleRateIndex = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (rate == AAC_SAMPLERATES[i])
			{
				sampleRateIndex = i;
				break;
			}
		}
		return sampleRateIndex;
	}

	/**
	 * Same scheme as sampleRateToIndex; a count of 7 is absent from AAC_CHANNELS and returns 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int channelIndex = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				channelIndex = i;
				break;
			}
		}
		return channelIndex;
	}

	/**
	 * Slides one byte at a time until a decodable header is followed, exactly frameSize bytes
	 * later, by a second decodable header, then returns that absolute position. If no such pair is
	 * found, offset itself is returned.
	 */
	public static int decodeFirstChunkAACP(byte[] buf, int offset, long size)
	{
		int res = offset;
		int i = 0;
		// Stopping 7 bytes short of size keeps the header read by decodeFrame inside the scanned
		// range.
		while (i < size - 7)
		{
			AACFrame frame = decodeFrame(buf, i + offset);
			if (frame == null)
			{
				i++;
				continue;
			}
			if ((i + offset + frame.getSize() + 7 < size) && (decodeFrame(buf, i + offset + frame.getSize()) != null))
			{
				res = i + offset;
				break;
			}
			i++;
		}
		return res;
	}

	/**
	 * Checks the 12-bit sync pattern first, then pulls the 4-bit rate index and the 3-bit channel
	 * index from the same bit positions decodeFrame uses.
	 */
	public static boolean compareFrameParams(byte[] buf, long offset, int rateIndex, int channelsIndex)
	{
		boolean res = false;
		byte _br;
		if (((buf[(int) offset + 0] & 0xFF) != 0xFF) || ((buf[(int) offset + 1] & 0xF0) != 0xF0))
			return res;
		int ri = (buf[(int) offset + 2] & 0x3c) >> 2;
		int ci = ((buf[(int) offset + 2] & 0x01) << 2) + (((_br = buf[(int) offset + 3]) >> 6) & 0x03);
		if ((rateIndex == ri) && (channelsIndex == ci))
			res = true;
		return res;
	}

	/**
	 * Packs the frame's fields into 7 header bytes at offset. For example, a frame length of 2306
	 * gives byte 3 low bits 1, byte 4 0x20 and byte 5 0x40 + 0x1F = 0x5F, which decodeFrame reads
	 * back as 2306.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] buf, int offset)
	{
		int samplerate = frame.getRateIndex();
		int profile = frame.getProfileObjectType();
		if (profile > 4)
		{
			// the ADTS profile field only holds object types 1-4; fall back to AAC LC
			profile = OBJECTTYPE_AAC_LC;
		}

		int channels = frame.getChannelIndex();

		int frameLength = frame.getSize();
		boolean blfc = frame.isErrorBitsAbsent();
		// All eleven buffer-fullness bits are set; their top 5 bits fill the low bits of byte 5
		// and the bottom 6 go into byte 6.
		int adts_buffer_fullness = 0x7ff;
		int number_of_raw_data_blocks_in_frame = 0;

		buf[offset + 0] = (byte) 0xFF;
		// The lowest bit of byte 1 carries isErrorBitsAbsent, matching how decodeFrame sets it.
		buf[offset + 1] = (byte) (0xF0 + (blfc ? 0x01 : 0x00));
		// The header holds the object type minus one in 2 bits, which is why values above 4 were
		// replaced.
		buf[offset + 2] = (byte) ((profile - 1 & 0x03) << 6);
		buf[offset + 2] += (byte) ((samplerate << 2) & 0x3C);
		buf[offset + 2] += (byte) (((channels >> 2) & 0x01));
		buf[offset + 3] = (byte) ((channels & 0x03) << 6);
		buf[offset + 5] = (byte) ((frameLength & 0x07) << 5);
		buf[offset + 4] = (byte) ((byte) ((frameLength >> 3)) & 0xFF);
		buf[offset + 3] += (byte) (((frameLength >> 11) & 0x03));
		buf[offset + 5] += (byte) ((adts_buffer_fullness >> 6));
		buf[offset + 6] = (byte) ((adts_buffer_fullness << 2) & 0xFF);
		number_of_raw_data_blocks_in_frame = frame.getRdb();
		buf[offset + 6] += (byte) (number_of_raw_data_blocks_in_frame & 0x03);
	}

	/**
	 * Returns null on a missing sync pattern, a rate index outside AAC_SAMPLERATES, a channel
	 * index outside AAC_CHANNELS or a zero length. The profile is stored plus one, so it always
	 * falls in 1 to 4.
	 */
	public static AACFrame decodeFrame(byte buf[], long offset)
	{
		AACFrame frame = null;
		int i32 = 0;
		byte _br = 0;
		if (((buf[(int) offset + 0] & 0xFF) != 0xFF) || ((buf[(int) offset + 1] & 0xF0) != 0xF0))
		{
			return null;
		}

		boolean blfc = ((buf[(int) offset + 1] & 0x01) == 0x01);
		int profile = ((buf[(int) offset + 2] >> 6) & 0x03) + 1;
		int samplerate = ((buf[(int) offset + 2] & 0x3c) >> 2);

		if (samplerate < 0 || samplerate >= AAC_SAMPLERATES.length)
		{
			return null;
		}

		int channels = ((buf[(int) offset + 2] & 0x01) << 2) + (((_br = buf[(int) offset + 3]) >> 6) & 0x03);
		if (channels < 0 || channels >= AAC_CHANNELS.length)
		{
			return null;
		}

		// Since + binds tighter than <<, the bits form (2 bits of byte 3 << 8 + byte 4) << 3 plus
		// the top 3 bits of byte 5. With bytes 0x01, 0x20 and 0x40 this gives (256 + 32) * 8 + 2 =
		// 2306.
		i32 = (((buf[(int) offset + 3] & 0x03) << 8)
				+ (buf[(int) offset + 4] & 0xFF) << 3)
				+ (((_br = buf[(int) offset + 5]) >> 5) & 0x07);

		int frameSize = i32;
		if (frameSize <= 0)
		{
			return null;
		}

		int ds = buf[(int) offset + 6] & 0x03;
		frame = new AACFrame();
		frame.setChannelIndex(channels);
		frame.setChannels(AAC_CHANNELS[channels]);
		frame.setRdb(ds);
		frame.setRateIndex(samplerate);
		frame.setSampleRate(AAC_SAMPLERATES[samplerate]);
		frame.setSize(frameSize);
		frame.setErrorBitsAbsent(blfc);
		frame.setProfileObjectType(profile);
		return frame;
	}

	/**
	 * Writes 5 bits of object type, 4 bits of rate index and 4 bits of channel index. For type 2,
	 * rate index 4 and channel index 2 the bytes are 0x12 and 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] buf, int offset)
	{
		int objectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();

		/*
		 *  This is stored in the decoder configuration record.
		 
			The first five bits are used to indicate the object type of the AAC audio. 
			The next four bits are the sampling frequency index. 
			The next four bits are the channel configuration. 
			And the final three bits are usually zero.
		 */
		buf[offset + 0] = (byte) (objectType << 3);
		buf[offset + 0] += (byte) (rateIndex >> 1);
		// The byte cast keeps only the lowest bit of rateIndex, which sits in the top bit of byte
		// 1; its upper three bits went into byte 0.
		buf[offset + 1] = (byte) (rateIndex << 7);
		buf[offset + 1] += (byte) (channelIndex << 3);
	}

	/**
	 * Each case from 0 to 34 replaces the initial value with a fixed string from the helper calls.
	 * Any other value keeps that initial text with the numeric type appended.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String objectName = JSON.endsWith("", -12 - -51) + profileObjectType + "";
		switch (profileObjectType)
		{
		case 0:
			objectName = JSON.endsWith("", 37 * 63);
			break;
		case 1:
			objectName = Base64.equals(37 * 31, "");
			break;
		case 2:
			objectName = JSON.endsWith("", 37 + 68);
			break;
		case 3:
			objectName = JSON.endsWith("", 9 - 38);
			break;
		case 4:
			objectName = Base64.equals(80 + 68, "");
			break;
		case 5:
			objectName = JSON.endsWith("", 664 / 109);
			break;
		case 6:
			objectName = Base64.equals(55 - 12, "");
			break;
		case 7:
			objectName = JSON.endsWith("", 43 - -41);
			break;
		case 8:
			objectName = Base64.equals(39 * 3, "");
			break;
		case 9:
			objectName = JSON.endsWith("", 59 - 45);
			break;
		case 10:
			objectName = Base64.equals(8 - -8, "");
			break;
		case 11:
			objectName = Base64.equals(9 - -38, "");
			break;
		case 12:
			objectName = JSON.endsWith("", 52 - 27);
			break;
		case 13:
			objectName = JSON.endsWith("", 37 * 21);
			break;
		case 14:
			objectName = Base64.equals(11 * 51, "");
			break;
		case 15:
			objectName = Base64.equals(23 * 33, "");
			break;
		case 16:
			objectName = Base64.equals(316 / 75, "");
			break;
		case 17:
			objectName = JSON.endsWith("", -40 - 52);
			break;
		case 18:
			objectName = JSON.endsWith("", 7 - -40);
			break;
		case 19:
			objectName = Base64.equals(50 + 43, "");
			break;
		case 20:
			objectName = JSON.endsWith("", 507 / 77);
			break;
		case 21:
			objectName = JSON.endsWith("", 545 / 135);
			break;
		case 22:
			objectName = Base64.equals(-4 - -10, "");
			break;
		case 23:
			objectName = Base64.equals(22 - 13, "");
			break;
		case 24:
			objectName = JSON.endsWith("", 1190 / 207);
			break;
		case 25:
			objectName = Base64.equals(-17 - -19, "");
			break;
		case 26:
			objectName = JSON.endsWith("", 22 - 41);
			break;
		case 27:
			objectName = JSON.endsWith("", 27 * 23);
			break;
		case 28:
			objectName = JSON.endsWith("", 855 / 170);
			break;
		case 29:
			objectName = Base64.equals(75 + 14, "");
			break;
		case 30:
			objectName = Base64.equals(-49 - -27, "");
			break;
		case 31:
			objectName = JSON.endsWith("", 118 + 45);
			break;
		case 32:
			objectName = Base64.equals(635 / 107, "");
			break;
		case 33:
			objectName = Base64.equals(347 / 77, "");
			break;
		case 34:
			objectName = JSON.endsWith("", 61 * 7);
			break;
		default:
			break;
		}
		return objectName;
	}

	// See ISO 14496-3
	public static AACFrame decodeAACCodecConfig(final byte[] buf, int offset)
	{
		int profileObjectType = (buf[offset] & 0xF8) >> 3;
		// The & 0x01 masks off the sign extension from shifting a negative byte right.
		int sampleRateIndex = ((buf[offset] & 0x07) << 1) + ((buf[offset + 1] >> 7) & 0x01);
		int channelIndex = (buf[offset + 1] & 0x7F) >> 3;

		int rate = 0;
		if (sampleRateIndex >= 0 && sampleRateIndex < AACUtils.AAC_SAMPLERATES.length)
		{
			rate = AACUtils.AAC_SAMPLERATES[sampleRateIndex];
		}

		int channels = 0;
		if (channelIndex >= 0 && channelIndex < AACUtils.AAC_CHANNELS.length)
		{
			channels = AACUtils.AAC_CHANNELS[channelIndex];
		}

		AACFrame frame = null;
		frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelIndex);
		frame.setChannels(channels);
		frame.setRateIndex(sampleRateIndex);
		frame.setSampleRate(rate);
		return frame;
	}

	/**
	 * Returns a new array holding length bytes copied from offset, so later changes to buf do not
	 * affect it.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offset, int length)
	{
		decodeAACCodecConfig(buf, offset);

		byte[] extradata = new byte[length];
		System.arraycopy(buf, offset, extradata, 0, length);
		return extradata;
	}

}
