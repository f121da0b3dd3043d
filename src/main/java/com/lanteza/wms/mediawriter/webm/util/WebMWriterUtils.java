/*
 * Encodes EBML elements into a WebMWriterOutputStream: writeId emits the ID bytes as given,
 * writeSize emits a length as a variable-length integer with its marker bit, and the typed writers
 * emit ID, size and big-endian data. A master element of not yet known length is opened with
 * pushGroupStart, which reserves an 8-byte size, and closed with popGroupStart, which fills in its
 * data length; groups must close in the reverse order they opened.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

// writes EBML elements: the ID (with its length marker), the size as a variable length integer, then the data
public class WebMWriterUtils
{
	/**
	 * Fifty-six one bits: written with len 8 this becomes 0x01 followed by seven 0xFF bytes, which
	 * readElementSize returns as -1.
	 */
	public static final long SIZE_UNKNOWN = 0x00FFFFFFFFFFFFFFL;

	private static final SecureRandom random = new SecureRandom();

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}

	// random bytes; the first is never zero so the value keeps its length as an unsigned integer
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		if (len > 0 && uuid[0] == 0)
			uuid[0] = 1;
		return uuid;
	}

	public static void writeId(WebMWriterOutputStream outputStream, long id)
	{
		int len = 1;
		// Leading zero bytes are dropped, keeping one to four bytes: 0x1A45DFA3 is written as four
		// bytes, 0xA3 as one.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			outputStream.write((int)((id >>> (8 * i)) & 0xFF));
	}

	public static void writeSize(WebMWriterOutputStream outputStream, long size)
	{
		if (size == SIZE_UNKNOWN || size < 0)
		{
			writeSize(outputStream, SIZE_UNKNOWN, 8);
			return;
		}
		int len = 1;
		// Picks the shortest length whose 7*len value bits hold the size without being all ones:
		// 126 fits one byte as 0xFE, but 127 takes two, 0x40 0x7F, since 0xFF would read as
		// unknown.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(outputStream, size, len);
	}

	public static void writeSize(WebMWriterOutputStream outputStream, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits, so size must be below 2^(7*len) to
		// stay out of it.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			outputStream.write((int)((value >>> (8 * i)) & 0xFF));
	}

	// opens a master element with an 8 byte size field that popGroupStart fills in
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream outputStream, long id)
	{
		writeId(outputStream, id);
		int sizePosition = outputStream.getPosition();
		// Eight bytes hold any later size, so popGroupStart can fill it in without moving the
		// data.
		writeSize(outputStream, SIZE_UNKNOWN, 8);
		return new WebMWriterGroupItem(id, sizePosition, outputStream.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream outputStream, WebMWriterGroupItem group)
	{
		int endPosition = outputStream.getPosition();
		// Counts only the data after the size field, not the ID or size bytes.
		long size = endPosition - group.getDataPosition();
		outputStream.setPosition(group.getSizePosition());
		writeSize(outputStream, size, 8);
		// Returns to the end so writing continues after the group.
		outputStream.setPosition(endPosition);
	}

	// a master element start with a given size (SIZE_UNKNOWN for live streams)
	public static void writeGroupStart(WebMWriterOutputStream outputStream, long id, long size)
	{
		writeId(outputStream, id);
		writeSize(outputStream, size);
	}

	public static void writeBytes(WebMWriterOutputStream outputStream, long id, byte[] data)
	{
		// A null payload is written as an element of size zero.
		if (data == null)
			data = new byte[0];
		writeId(outputStream, id);
		writeSize(outputStream, data.length);
		outputStream.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream outputStream, long id, String value)
	{
		writeBytes(outputStream, id, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
	}

	public static void writeDouble(WebMWriterOutputStream outputStream, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(outputStream, id);
		writeSize(outputStream, 8);
		for (int i = 7; i >= 0; i--)
			outputStream.write((int)((bits >>> (8 * i)) & 0xFF));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream outputStream, long id, int value)
	{
		// Masking keeps a negative int from sign-extending: -1 is written as four 0xFF bytes.
		writeUnsignedLong(outputStream, id, value & 0xFFFFFFFFL);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream outputStream, long id, long value)
	{
		int len = 1;
		// Uses the fewest big-endian bytes, at least one: 0 is a single zero byte, 300 is 0x01
		// 0x2C.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(outputStream, id);
		writeSize(outputStream, len);
		for (int i = len - 1; i >= 0; i--)
			outputStream.write((int)((value >>> (8 * i)) & 0xFF));
	}
}
