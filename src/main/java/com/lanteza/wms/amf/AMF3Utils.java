package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 primitives: the variable-length 29-bit integer (U29) and strings with their reference table.
 */
public class AMF3Utils
{
	/**
	 * Reads a U29: up to three bytes of 7 bits (high bit set = more follows), then one byte of 8 bits.
	 */
	public static int deserializeInt(ByteBuffer bufferWrapper)
	{
		int result = 0;
		// 3×7 + 8 = 29 bits. For example, 0x81 0x00 reads as 128.
		for (int i = 0; i < 3; i++)
		{
			int b = bufferWrapper.get() & 0xff;
			if ((b & 0x80) == 0)
				return (result << 7) | b;
			result = (result << 7) | (b & 0x7f);
		}
		return (result << 8) | (bufferWrapper.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream out, int value)
		throws IOException
	{
		// Masked to 29 bits, so -1 is written as four 0xFF bytes.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The last byte carries 8 bits, so the shifts are 22, 15 and 8 rather than 21, 14 and
			// 7.
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	/**
	 * Reads an AMF3 string (no marker): inline (length<<1|1) or a reference into the context's string table.
	 */
	public static String deserializeString(ByteBuffer bufferWrapper, AMFDataContextDeserialize cntx)
	{
		int header = deserializeInt(bufferWrapper);
		// An even header is a table reference; an unknown index gives an empty string.
		if ((header & 0x01) == 0)
		{
			String ref = cntx.getString(header >> 1);
			return ref == null ? "" : ref;
		}
		int len = header >> 1;
		// Empty strings are never added to the table, which keeps reference indices in line with
		// the writer.
		if (len == 0)
			return "";
		byte[] bytes = new byte[len];
		bufferWrapper.get(bytes);
		String value = new String(bytes, StandardCharsets.UTF_8);
		cntx.addString(value);
		return value;
	}

	/**
	 * Writes an AMF3 string inline (no marker, no reference table).
	 */
	public static void serializeString(DataOutputStream out, String value)
		throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// The header is length<<1|1, so "abc" gives the single byte 0x07.
		serializeInt(out, (bytes.length << 1) | 0x01);
		out.write(bytes);
	}

	public static void serializeZeroLengthString(DataOutputStream out)
		throws IOException
	{
		// 0x01 is the header of an empty inline string.
		out.write(0x01);
	}
}
