// Stand-in for javazoom.jl.decoder.buffered.MP3BufferedDecoder (JLayer buffered decoder extras, not served by any registry): MPEG audio frame header sync and decoding from the ISO/IEC 11172-3 and 13818-3 header layout.
package javazoom.jl.decoder.buffered;

/**
 * MPEG audio frame header parsing on byte buffers.
 *
 * Header layout (32 bits): sync 11, version 2 (00 MPEG-2.5, 10 MPEG-2, 11 MPEG-1), layer 2
 * (01 III, 10 II, 11 I), protection 1, bitrate index 4, sampling frequency 2, padding 1,
 * private 1, mode 2, mode extension 2, copyright 1, original 1, emphasis 2.
 */
public class MP3BufferedDecoder
{
	/** sync with no earlier frame to match */
	public static final byte INITIAL_SYNC = 0;
	/** sync that also requires version, layer and sampling frequency of the first frame */
	public static final byte STRICT_SYNC = 1;

	/** [version MPEG-2/MPEG-1/MPEG-2.5][sampling frequency index] in Hz */
	private static final int[][] FREQUENCIES = {
		{ 22050, 24000, 16000 },
		{ 44100, 48000, 32000 },
		{ 11025, 12000, 8000 },
	};

	/** [lsf (0 MPEG-1, 1 MPEG-2/2.5)][layer - 1][bitrate index] in kbit/s */
	private static final int[][][] BITRATES = {
		{
			{ 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, 0 },
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 0 },
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 },
		},
		{
			{ 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, 0 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 },
		},
	};

	/** true if the 32 bits are a possible MPEG audio frame header */
	public static boolean isValidHeader(int header)
	{
		if ((header & 0xFFE00000) != 0xFFE00000)
			return false;
		int version = (header >>> 19) & 0x03;
		int layer = (header >>> 17) & 0x03;
		int bitrateIndex = (header >>> 12) & 0x0F;
		int frequencyIndex = (header >>> 10) & 0x03;
		return version != 1 && layer != 0 && bitrateIndex != 0x0F && frequencyIndex != 3;
	}

	/**
	 * Checks the first four bytes of headerBytes for a frame header. Returns the header as an int,
	 * or 0 if there is none. With STRICT_SYNC the header must also match the version, layer and
	 * sampling frequency of the first header synchronized on with this MP3HeaderData.
	 */
	public static int syncHeader(byte syncmode, byte[] headerBytes, MP3HeaderData data)
	{
		if (headerBytes == null || headerBytes.length < 4)
			return 0;
		int header = ((headerBytes[0] & 0xFF) << 24) | ((headerBytes[1] & 0xFF) << 16) | ((headerBytes[2] & 0xFF) << 8) | (headerBytes[3] & 0xFF);
		if (!isValidHeader(header))
			return 0;

		if (syncmode == STRICT_SYNC && data != null && data.syncword != 0)
		{
			// version, layer and sampling frequency must stay the same
			int mask = 0xFFFE0C00;
			if ((header & mask) != (data.syncword & mask))
				return 0;
		}
		else if (data != null)
			data.syncword = header;
		return header;
	}

	/** fills data from a header returned by syncHeader */
	public static void decodeHeader(int header, int syncmode, MP3HeaderData data)
	{
		int version = (header >>> 19) & 0x03;
		if (version == 3)
			data.h_version = MP3HeaderData.VERSION_MPEG1;
		else if (version == 2)
			data.h_version = MP3HeaderData.VERSION_MPEG2;
		else
			data.h_version = MP3HeaderData.VERSION_MPEG25;
		data.h_layer = 4 - ((header >>> 17) & 0x03);
		data.h_protection_bit = (header >>> 16) & 0x01;
		data.h_bitrate_index = (header >>> 12) & 0x0F;
		data.h_sample_frequency = (header >>> 10) & 0x03;
		data.h_padding_bit = (header >>> 9) & 0x01;
		data.h_mode = (header >>> 6) & 0x03;
		data.h_mode_extension = (header >>> 4) & 0x03;
		data.h_copyright = ((header >>> 3) & 0x01) != 0;
		data.h_original = ((header >>> 2) & 0x01) != 0;
	}

	/** sampling frequency in Hz */
	public static int frequency(MP3HeaderData data)
	{
		if (data.h_sample_frequency < 0 || data.h_sample_frequency > 2 || data.h_version < 0 || data.h_version > 2)
			return 0;
		return FREQUENCIES[data.h_version][data.h_sample_frequency];
	}

	/** bit rate in bits per second, 0 for free format */
	public static int bitrate(MP3HeaderData data)
	{
		if (data.h_layer < 1 || data.h_layer > 3 || data.h_bitrate_index < 0 || data.h_bitrate_index > 15)
			return 0;
		int lsf = data.h_version == MP3HeaderData.VERSION_MPEG1 ? 0 : 1;
		return BITRATES[lsf][data.h_layer - 1][data.h_bitrate_index] * 1000;
	}

	/** PCM samples per channel in one frame */
	public static int samples_per_frame(MP3HeaderData data)
	{
		switch (data.h_layer)
		{
			case 1:
				return 384;
			case 2:
				return 1152;
			case 3:
				return data.h_version == MP3HeaderData.VERSION_MPEG1 ? 1152 : 576;
			default:
				return 0;
		}
	}

	/** the size of the frame in bytes without its 4 header bytes, 0 if unknown (free format) */
	public static int calculateFrameSize(MP3HeaderData data)
	{
		int bitrate = bitrate(data);
		int frequency = frequency(data);
		if (bitrate <= 0 || frequency <= 0)
			return 0;

		int size;
		if (data.h_layer == 1)
			size = ((12 * bitrate / frequency) + data.h_padding_bit) * 4;
		else if (data.h_layer == 3 && data.h_version != MP3HeaderData.VERSION_MPEG1)
			size = (72 * bitrate / frequency) + data.h_padding_bit;
		else
			size = (144 * bitrate / frequency) + data.h_padding_bit;
		return size - 4;
	}
}
