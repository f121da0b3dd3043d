/*
 * Decodes EBML data from the window of a byte array between start and end, with a read position
 * that each read moves forward. An element is read as its ID, then its size, then its data through
 * the typed read methods or skip. readByte and readBytes throw once a read would pass end.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.nio.charset.StandardCharsets;

// reads EBML (Matroska/WebM) data from a byte array between offset and end
public class WebMRandomAccessReaderBuffer
{
	private byte[] buf = null;
	private int start = 0;
	private int end = 0;
	private int pos = 0;

	public WebMRandomAccessReaderBuffer(byte[] buf, int offset, int end)
	{
		this.buf = buf;
		this.start = offset;
		// Clamping to the array length keeps readByte's bound check inside buf even when the given
		// end is too large.
		this.end = Math.min(end, buf.length);
		this.pos = offset;
	}

	public int getPosition()
	{
		return pos;
	}

	public void setPosition(int pos)
	{
		this.pos = pos;
	}

	public int getEnd()
	{
		return end;
	}

	public int getStart()
	{
		return start;
	}

	public int remaining()
	{
		return end - pos;
	}

	public int readByte()
	{
		if (pos >= end)
			throw new ArrayIndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past end");
		return buf[pos++] & 0xFF;
	}

	// element ID: the length marker bits stay in the value (0x1A45DFA3 for EBML)
	public long readElementId()
	{
		int first = readByte();
		// The number of leading zero bits in the first byte, plus one, is the total length: 0x1A
		// has three, so an ID starting with it is four bytes.
		int len = vintLength(first);
		if (len > 4)
			throw new IllegalStateException("WebMRandomAccessReaderBuffer: invalid element id");
		long value = first;
		for (int i = 1; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	// element size: length marker removed; -1 for unknown size (all value bits set)
	public long readElementSize()
	{
		int first = readByte();
		int len = vintLength(first);
		if (len > 8)
			throw new IllegalStateException("WebMRandomAccessReaderBuffer: invalid element size");
		// 0xFF >> len clears the marker bit and the zeros before it: 0x82 gives len 1 and value 2;
		// 0x40 0x10 gives len 2 and value 16.
		long value = first & (0xFF >> len);
		// A size whose value bits are all ones, such as the single byte 0xFF, means unknown size
		// and returns -1.
		boolean allOnes = (value == (0xFF >> len));
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			if (b != 0xFF)
				allOnes = false;
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	private static int vintLength(int first)
	{
		for (int i = 0; i < 8; i++)
		{
			if ((first & (0x80 >> i)) != 0)
				return i + 1;
		}
		return 9;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(8));
		// Lengths other than 4 or 8 still consume their bytes, so the position ends past the
		// element, and yield 0.0.
		skip(len);
		return 0.0;
	}

	public byte[] readBytes(int len)
	{
		if (pos + len > end)
			throw new ArrayIndexOutOfBoundsException("WebMRandomAccessReaderBuffer: read past end");
		byte[] ret = new byte[len];
		System.arraycopy(buf, pos, ret, 0, len);
		pos += len;
		return ret;
	}

	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int strLen = 0;
		// Text ends at the first zero byte; any padding after it is dropped.
		while (strLen < bytes.length && bytes[strLen] != 0)
			strLen++;
		return new String(bytes, 0, strLen, StandardCharsets.UTF_8);
	}

	public void skip(int len)
	{
		pos += len;
	}
}
