package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * MPEG-2 transport stream building blocks for HLS: 188-byte TS packets, PES headers, PAT/PMT sections
 * with the MPEG-2 CRC, ADTS headers and the packed-audio ID3 timestamp tag.
 */
public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKET_SIZE = 188;
	public static final int TS_HEADER_SIZE = 4;
	public static final int PAT_PID = 0;
	public static final int PMT_PID = 4096;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0F;
	public static final int STREAMTYPE_METADATA_PES = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_EAC3 = 0x87;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xDB;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xCF;
	public static final int STREAMTYPE_AC3_SAMPLEAES = 0xC1;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	// sampling frequencies by ADTS/AudioSpecificConfig index
	public static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Table for the byte-at-a-time, MSB-first CRC. Entry i is byte i pushed through eight
	 * polynomial steps.
	 */
	private static final int[] CRC_TABLE = new int[256];
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * CRC-32/MPEG-2 (polynomial 0x04C11DB7, initial value all ones, no reflection) used by PSI sections.
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ data[offset + i]) & 0xFF];
		return crc;
	}

	/**
	 * Per-PES overhead estimates used to predict TS bitrates: {bytes added to the first packet of a PES
	 * (TS header, adaptation field with PCR, PES header with PTS/DTS), bytes added to each further packet}.
	 */
	public static long[] getTSHeaderSizes()
	{
		// Example: 4 + 8 + 19 = 31 bytes on the first packet. The 8 is the adaptation length byte,
		// the flags byte and a 6-byte PCR; the 19 is a PES header with PTS and DTS (9 + 10).
		return new long[]{TS_HEADER_SIZE + 8 + 19, TS_HEADER_SIZE};
	}

	/**
	 * Writes payload as TS packets of pid. The first packet carries the payload-unit-start flag and,
	 * when pcr90 >= 0, a PCR (and the random-access flag when randomAccess); the last packet is padded
	 * with adaptation-field stuffing.
	 */
	public static void writeTSPackets(ByteArrayOutputStream out, CupertinoTransportStreamPIDContext pidContext, int pid, byte[] payload, int offset, int len, long pcr90, boolean randomAccess)
	{
		byte[] packet = new byte[TS_PACKET_SIZE];
		int pos = offset;
		int end = offset + len;
		boolean first = true;
		// The loop always runs once, so an empty payload still gives one packet with the start
		// flag and only stuffing.
		while (first || pos < end)
		{
			int remaining = end - pos;
			boolean withPCR = first && pcr90 >= 0;
			boolean withRAI = first && randomAccess;
			int afMinLen = 0; // adaptation field length byte + contents
			if (withPCR)
				afMinLen = 2 + 6;
			else if (withRAI)
				afMinLen = 2;

			int payloadRoom = TS_PACKET_SIZE - TS_HEADER_SIZE - afMinLen;
			int payloadLen = Math.min(remaining, payloadRoom);
			int afLen = afMinLen;
			// A short last packet is filled by widening the adaptation field. Example: 100 payload
			// bytes give afLen = 188 - 4 - 100 = 84. With one byte spare, afLen is 1 and only a
			// zero length byte is written.
			if (payloadLen < payloadRoom)
				afLen = TS_PACKET_SIZE - TS_HEADER_SIZE - payloadLen;

			int p = 0;
			packet[p++] = 0x47;
			packet[p++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[p++] = (byte)(pid & 0xFF);
			int afc = (afLen > 0 ? 0x20 : 0x00) | (payloadLen > 0 ? 0x10 : 0x00);
			// 0x20 marks an adaptation field and 0x10 a payload; the low nibble is this PID's
			// continuity counter.
			packet[p++] = (byte)(afc | (pidContext.nextContinuityCounter(pid) & 0x0F));

			if (afLen > 0)
			{
				int afFieldLen = afLen - 1;
				packet[p++] = (byte)afFieldLen;
				if (afFieldLen > 0)
				{
					int flags = 0;
					if (withRAI)
						flags |= 0x40;
					if (withPCR)
						flags |= 0x10;
					packet[p++] = (byte)flags;
					int written = 1;
					if (withPCR)
					{
						// The 33-bit PCR base fills 4 bytes and the top bit of the fifth. 0x7E
						// sets the six reserved bits, and the 9-bit extension is 0.
						long base = pcr90 & 0x1FFFFFFFFL;
						packet[p++] = (byte)(base >> 25);
						packet[p++] = (byte)(base >> 17);
						packet[p++] = (byte)(base >> 9);
						packet[p++] = (byte)(base >> 1);
						packet[p++] = (byte)(((base & 1) << 7) | 0x7E);
						packet[p++] = 0;
						written += 6;
					}
					// Remaining adaptation bytes are 0xFF stuffing.
					while (written < afFieldLen)
					{
						packet[p++] = (byte)0xFF;
						written++;
					}
				}
			}

			if (payloadLen > 0)
				System.arraycopy(payload, pos, packet, p, payloadLen);
			pos += payloadLen;
			out.write(packet, 0, TS_PACKET_SIZE);
			first = false;
		}
	}

	/**
	 * PES timestamp: a 4-bit prefix, then 33 bits split 3/15/15, each group followed by a marker
	 * bit of 1.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts90)
	{
		long ts = ts90 & 0x1FFFFFFFFL;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos + 1] = (byte)(ts >> 22);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 1);
		buf[pos + 3] = (byte)(ts >> 7);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 1);
	}

	/**
	 * A PES packet (header and payload). PES_packet_length is 0 when zeroLength or when it would not fit in
	 * 16 bits; dts90 < 0 (or equal to pts90) writes a PTS only.
	 */
	public static byte[] buildPES(int streamId, long pts90, long dts90, byte[] payload, int offset, int len, boolean zeroLength)
	{
		// A DTS equal to the PTS is left out, which saves five header bytes.
		boolean withDTS = dts90 >= 0 && dts90 != pts90;
		int headerDataLen = withDTS ? 10 : 5;
		// pesLen counts from after the length field: 3 flag bytes, the header data and the
		// payload. The array also holds the 6 bytes before that. Example: PTS only with 100 bytes
		// gives pesLen 108 and an array of 114.
		int pesLen = 3 + headerDataLen + len;
		byte[] pes = new byte[9 + headerDataLen + len];
		int p = 0;
		pes[p++] = 0;
		pes[p++] = 0;
		pes[p++] = 1;
		pes[p++] = (byte)streamId;
		if (zeroLength || pesLen > 0xFFFF)
			pesLen = 0;
		pes[p++] = (byte)(pesLen >> 8);
		pes[p++] = (byte)pesLen;
		pes[p++] = (byte)0x80;
		// PTS_DTS_flags: 0x80 means PTS only and 0xC0 means both. The timestamp prefixes 2, or 3
		// then 1, must match these flags.
		pes[p++] = (byte)(withDTS ? 0xC0 : 0x80);
		pes[p++] = (byte)headerDataLen;
		writeTimestamp(pes, p, withDTS ? 3 : 2, pts90);
		p += 5;
		if (withDTS)
		{
			writeTimestamp(pes, p, 1, dts90);
			p += 5;
		}
		System.arraycopy(payload, offset, pes, p, len);
		return pes;
	}

	/**
	 * A complete PSI section: table header, body, CRC.
	 */
	public static byte[] buildSection(int tableId, int tableIdExtension, byte[] body)
	{
		// section_length counts from after itself: 5 header bytes, the body and the 4-byte CRC.
		// Example: the 4-byte PAT body gives 13 and a 16-byte array.
		int sectionLength = 5 + body.length + 4;
		byte[] section = new byte[3 + sectionLength];
		int p = 0;
		section[p++] = (byte)tableId;
		section[p++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		section[p++] = (byte)sectionLength;
		section[p++] = (byte)(tableIdExtension >> 8);
		section[p++] = (byte)tableIdExtension;
		section[p++] = (byte)0xC1; // version 0, current
		section[p++] = 0;
		section[p++] = 0;
		System.arraycopy(body, 0, section, p, body.length);
		p += body.length;
		// The CRC covers table_id through the end of the body.
		int crc = crc32(section, 0, p);
		section[p++] = (byte)(crc >> 24);
		section[p++] = (byte)(crc >> 16);
		section[p++] = (byte)(crc >> 8);
		section[p++] = (byte)crc;
		return section;
	}

	/**
	 * A PSI section as one TS packet (pointer field 0, 0xFF filled).
	 */
	public static void writeSectionPacket(ByteArrayOutputStream out, CupertinoTransportStreamPIDContext pidContext, int pid, byte[] section)
	{
		byte[] payload = new byte[1 + section.length];
		// Pointer field 0: the section starts right after this byte.
		payload[0] = 0;
		System.arraycopy(section, 0, payload, 1, section.length);

		int pos = 0;
		boolean first = true;
		byte[] packet = new byte[TS_PACKET_SIZE];
		// The first packet holds up to 183 section bytes. The rest goes into further packets
		// without the start flag, each padded with 0xFF.
		while (pos < payload.length)
		{
			int p = 0;
			packet[p++] = 0x47;
			packet[p++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[p++] = (byte)pid;
			packet[p++] = (byte)(0x10 | pidContext.nextContinuityCounter(pid));
			int n = Math.min(payload.length - pos, TS_PACKET_SIZE - TS_HEADER_SIZE);
			System.arraycopy(payload, pos, packet, p, n);
			p += n;
			while (p < TS_PACKET_SIZE)
				packet[p++] = (byte)0xFF;
			pos += n;
			out.write(packet, 0, TS_PACKET_SIZE);
			first = false;
		}
	}

	public static byte[] buildPAT(int pmtPID)
	{
		// Maps program 1 to pmtPID; 0xE0 sets the three reserved bits above the 13-bit PID. The
		// transport stream id is 1.
		byte[] body = new byte[]{(byte)(PROGRAM_NUMBER >> 8), (byte)PROGRAM_NUMBER, (byte)(0xE0 | ((pmtPID >> 8) & 0x1F)), (byte)pmtPID};
		return buildSection(0x00, 1, body);
	}

	/**
	 * The ADTS header of an AAC frame of rawLen bytes.
	 */
	public static byte[] buildADTSHeader(int objectType, int sampleRateIndex, int channelConfig, int rawLen)
	{
		// frame_length includes the 7-byte header. There is no CRC, so 0xF1 sets
		// protection_absent. Example: 200 raw bytes give 207.
		int frameLen = 7 + rawLen;
		// The ADTS profile is the object type minus 1, clamped to 0..3. Example: object type 2
		// gives 1.
		int profile = Math.max(0, Math.min(3, objectType - 1));
		byte[] h = new byte[7];
		h[0] = (byte)0xFF;
		h[1] = (byte)0xF1;
		h[2] = (byte)((profile << 6) | ((sampleRateIndex & 0x0F) << 2) | ((channelConfig >> 2) & 0x01));
		h[3] = (byte)(((channelConfig & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		h[4] = (byte)(frameLen >> 3);
		h[5] = (byte)(((frameLen & 0x07) << 5) | 0x1F);
		// Together with the 0x1F above, this sets buffer fullness to 0x7FF and one raw data block
		// per frame.
		h[6] = (byte)0xFC;
		return h;
	}

	/**
	 * An exact match wins. Otherwise the closest listed rate is used, and ties keep the current
	 * best, which starts at index 4. Example: 45000 gives 4 (44100).
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		for (int i = 0; i < AAC_SAMPLE_RATES.length; i++)
		{
			if (AAC_SAMPLE_RATES[i] == sampleRate)
				return i;
		}
		int best = 4;
		for (int i = 0; i < AAC_SAMPLE_RATES.length; i++)
		{
			if (Math.abs(AAC_SAMPLE_RATES[i] - sampleRate) < Math.abs(AAC_SAMPLE_RATES[best] - sampleRate))
				best = i;
		}
		return best;
	}

	/**
	 * ID3 syncsafe integer: 7 bits per byte with the top bit 0, so at most 28 bits. Returns the 4
	 * bytes written.
	 */
	private static int syncSafe(int value, byte[] buf, int pos)
	{
		buf[pos] = (byte)((value >> 21) & 0x7F);
		buf[pos + 1] = (byte)((value >> 14) & 0x7F);
		buf[pos + 2] = (byte)((value >> 7) & 0x7F);
		buf[pos + 3] = (byte)(value & 0x7F);
		return 4;
	}

	/**
	 * The ID3v2.4 tag that starts each packed-audio (AAC, MP3, AC-3) HLS segment: a PRIV frame
	 * "com.apple.streaming.transportStreamTimestamp" holding the 33-bit 90kHz timestamp of the first sample.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, ICupertinoEncryptor muxEncryptor)
	{
		// The owner string is ISO-8859-1 and null-terminated, followed by 8 big-endian bytes of
		// the 33-bit timestamp. Sizes leave out the 10-byte headers. Example: a 44-byte owner
		// gives a frame of 53, a tag of 63 and an array of 73.
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes(StandardCharsets.ISO_8859_1);
		int frameDataLen = owner.length + 1 + 8;
		int tagSize = 10 + frameDataLen;
		byte[] tag = new byte[10 + tagSize];
		int p = 0;
		tag[p++] = 'I';
		tag[p++] = 'D';
		tag[p++] = '3';
		// ID3 version 4.0, no flags.
		tag[p++] = 4;
		tag[p++] = 0;
		tag[p++] = 0;
		p += syncSafe(tagSize, tag, p);
		tag[p++] = 'P';
		tag[p++] = 'R';
		tag[p++] = 'I';
		tag[p++] = 'V';
		p += syncSafe(frameDataLen, tag, p);
		tag[p++] = 0;
		tag[p++] = 0;
		System.arraycopy(owner, 0, tag, p, owner.length);
		p += owner.length;
		tag[p++] = 0;
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
			tag[p++] = (byte)(ts >> (8 * i));
		return tag;
	}
}
