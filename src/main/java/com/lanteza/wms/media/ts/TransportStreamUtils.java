package com.lanteza.wms.media.ts;

// PSI tables of a single program MPEG-2 transport stream (ISO/IEC 13818-1): PAT and PMT packets, stream types
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PAT_PID = 0x0000;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;
	public static final int NULL_PID = 0x1FFF;

	public static final int STREAMTYPE_MPEG2_VIDEO = 0x02;
	public static final int STREAMTYPE_MPEG1_AUDIO = 0x03;
	public static final int STREAMTYPE_AAC_ADTS = 0x0F;
	public static final int STREAMTYPE_MPEG4_VIDEO = 0x10;
	public static final int STREAMTYPE_METADATA_PES = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_H265 = 0x24;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_EAC3 = 0x87;

	private static final int[] CRC_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			// MSB-first table for polynomial 0x04C11DB7, without bit reflection.
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
			CRC_TABLE[i] = crc;
		}
	}

	// CRC-32/MPEG-2 of PSI sections
	public static int crc32(byte[] buf, int offset, int len)
	{
		// Starts from all ones with no final XOR; run over a section including its own four CRC
		// bytes, the result is 0.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buf[offset + i]) & 0xFF];
		return crc;
	}

	// stream_type of a FLV video codec id; -1 when the codec has none
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_H264;
		case 12:
			return STREAMTYPE_H265;
		case 10:
			return STREAMTYPE_MPEG4_VIDEO;
		case 11:
			return STREAMTYPE_MPEG2_VIDEO;
		default:
			return -1;
		}
	}

	// stream_type of a FLV audio codec id (10 AAC, 2 MP3, 1 AC-3; object type 1 of AC-3 marks E-AC-3); -1 when none
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			return STREAMTYPE_AAC_ADTS;
		case 2:
			return STREAMTYPE_MPEG1_AUDIO;
		case 1:
			return audioObjectType == 1 ? STREAMTYPE_EAC3 : STREAMTYPE_AC3;
		default:
			return -1;
		}
	}

	// TS header with payload unit start and a zero pointer field; returns the position of the section
	private static int writeSectionHeader(byte[] block, int pptr, int pid, long continuityCounter)
	{
		block[pptr] = 0x47;
		// 0x40 sets payload_unit_start_indicator; the 13-bit PID spans the low 5 bits here and the
		// next byte.
		block[pptr + 1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		block[pptr + 2] = (byte)(pid & 0xFF);
		// 0x10 means payload only, no adaptation field; only the low 4 bits of the counter are
		// kept, so it wraps at 16.
		block[pptr + 3] = (byte)(0x10 | (continuityCounter & 0x0F));
		// Pointer field 0: the section starts in the next byte.
		block[pptr + 4] = 0x00;
		return pptr + 5;
	}

	// section_length, CRC and stuffing; pos is the end of the section body
	private static void finishSection(byte[] block, int pptr, int sectionStart, int pos)
	{
		// section_length counts from after the length field through the CRC; for the PAT, 9 body
		// bytes plus 4 give 13.
		int sectionLength = pos - (sectionStart + 3) + 4;
		// 0xB0 sets the syntax indicator and reserved bits above the top 4 length bits.
		block[sectionStart + 1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		block[sectionStart + 2] = (byte)(sectionLength & 0xFF);
		// The CRC covers table_id through the end of the body, so section_length must be written
		// first.
		int crc = crc32(block, sectionStart, pos - sectionStart);
		block[pos++] = (byte)(crc >>> 24);
		block[pos++] = (byte)(crc >>> 16);
		block[pos++] = (byte)(crc >>> 8);
		block[pos++] = (byte)crc;
		// The rest of the 188-byte packet is filled with 0xFF; the whole section must fit in this
		// one packet.
		while (pos < pptr + TS_PACKETLEN)
			block[pos++] = (byte)0xFF;
	}

	// one TS packet at pptr holding the PAT: program 1 on PMT_PID
	public static void fillPAT(byte[] block, int pptr, long continuityCounter)
	{
		int start = writeSectionHeader(block, pptr, PAT_PID, continuityCounter);
		int pos = start;
		block[pos++] = 0x00; // table_id
		pos += 2; // section_length
		block[pos++] = 0x00; // transport_stream_id
		block[pos++] = 0x01;
		block[pos++] = (byte)0xC1; // version 0, current
		block[pos++] = 0x00; // section_number
		block[pos++] = 0x00; // last_section_number
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		// 0xE0 sets the 3 reserved bits above the 13-bit PID.
		block[pos++] = (byte)(0xE0 | ((PMT_PID >> 8) & 0x1F));
		block[pos++] = (byte)(PMT_PID & 0xFF);
		finishSection(block, pptr, start, pos);
	}

	// one TS packet at pptr holding the PMT of program 1. Streams with a stream type < 0 are left out;
	// dataPID/dataStreamType (< 0: none) add a third elementary stream. The PCR is on the video PID, or on the
	// audio PID without video, or nowhere (0x1FFF) when disabled.
	public static void fillPMT(byte[] block, int pptr, long continuityCounter, boolean disablePCRPID, int videoPID, int audioPID, int dataPID, int dataStreamType, int videoStreamType, int audioStreamType)
	{
		int start = writeSectionHeader(block, pptr, PMT_PID, continuityCounter);
		int pos = start;

		int pcrPID = NULL_PID;
		if (!disablePCRPID)
		{
			// Decided by stream type, not PID; a stream type of 0 counts as absent here as well.
			if (videoStreamType > 0)
				pcrPID = videoPID;
			else if (audioStreamType > 0)
				pcrPID = audioPID;
		}

		block[pos++] = 0x02; // table_id
		pos += 2; // section_length
		block[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		block[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		block[pos++] = (byte)0xC1; // version 0, current
		// section_number and last_section_number: the table is a single section.
		block[pos++] = 0x00;
		block[pos++] = 0x00;
		block[pos++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1F));
		block[pos++] = (byte)(pcrPID & 0xFF);
		block[pos++] = (byte)0xF0; // program_info_length 0
		block[pos++] = 0x00;

		// Elementary streams are listed in the order video, audio, data.
		if (videoStreamType > 0)
			pos = writeESInfo(block, pos, videoStreamType, videoPID);
		if (audioStreamType > 0)
			pos = writeESInfo(block, pos, audioStreamType, audioPID);
		// The data stream also needs a positive PID.
		if (dataStreamType > 0 && dataPID > 0)
			pos = writeESInfo(block, pos, dataStreamType, dataPID);

		finishSection(block, pptr, start, pos);
	}

	private static int writeESInfo(byte[] block, int pos, int streamType, int pid)
	{
		block[pos++] = (byte)streamType;
		block[pos++] = (byte)(0xE0 | ((pid >> 8) & 0x1F));
		block[pos++] = (byte)(pid & 0xFF);
		block[pos++] = (byte)0xF0; // ES_info_length 0
		block[pos++] = 0x00;
		return pos;
	}
}
