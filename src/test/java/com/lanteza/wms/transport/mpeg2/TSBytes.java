package com.lanteza.wms.transport.mpeg2;

import java.io.ByteArrayOutputStream;

// builds MPEG-TS packets carrying PSI sections for the demux tests
public final class TSBytes
{
	private TSBytes() {}

	/**
	 * CRC-32 as MPEG-2 sections use it: polynomial 0x04C11DB7, start 0xFFFFFFFF, most significant
	 * bit first, no final inversion. The result is masked to an unsigned long. Zero length gives
	 * 0xFFFFFFFF.
	 */
	public static long crc32mpeg(byte[] b, int off, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc ^= (b[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc & 0xFFFFFFFFL;
	}

	/** a section: table id, syntax flag, body (everything after section_length, without CRC); CRC appended */
	public static byte[] section(int tableId, boolean syntax, byte[] body)
	{
		// section_length counts the body and the 4 CRC bytes, and only 10 bits are kept, so bodies
		// over 1019 bytes wrap. A 9 byte body gives 13 and a 16 byte section.
		int len = body.length + 4;
		byte[] s = new byte[3 + len];
		s[0] = (byte) tableId;
		s[1] = (byte) ((syntax ? 0xB0 : 0x30) | ((len >> 8) & 0x03));
		s[2] = (byte) len;
		System.arraycopy(body, 0, s, 3, body.length);
		long crc = crc32mpeg(s, 0, s.length - 4);
		for (int i = 0; i < 4; i++)
			s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
		return s;
	}

	/** one 188 byte TS packet with PUSI, pointer field 0 and the section, stuffed with 0xFF */
	public static byte[] packet(int pid, int cc, byte[] section)
	{
		byte[] p = new byte[188];
		java.util.Arrays.fill(p, (byte) 0xFF);
		p[0] = 0x47;
		p[1] = (byte) (0x40 | ((pid >> 8) & 0x1F));
		p[2] = (byte) pid;
		p[3] = (byte) (0x10 | (cc & 0x0F));
		p[4] = 0;
		// The section must fit in the 183 bytes after the pointer field, or arraycopy throws.
		System.arraycopy(section, 0, p, 5, section.length);
		return p;
	}

	public static byte[] bytes(int... v)
	{
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** PAT: program 1 -> PMT PID 0x1000 */
	public static byte[] pat()
	{
		return section(0x00, true, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00));
	}

	/** PMT of program 1: H.264 on 0x100 (PCR), AAC on 0x101 with language "eng" */
	public static byte[] pmt()
	{
		return section(0x02, true, bytes(0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
				0x1B, 0xE1, 0x00, 0xF0, 0x00,
				0x0F, 0xE1, 0x01, 0xF0, 0x06, 0x0A, 0x04, 'e', 'n', 'g', 0x00));
	}
}
