package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

/**
 * A growable in-memory byte buffer written sequentially, whose box sizes can be patched afterwards
 * (used to build abst/afrt/asrt boxes).
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensureCapacity(int needed)
	{
		if (needed <= buffer.length)
			return;
		// Grows to at least double the old size, or to exactly what is needed if that is larger.
		// For example, a 16-byte buffer that needs 20 becomes 32, and one that needs 40 becomes
		// 40.
		int newSize = Math.max(needed, buffer.length * 2);
		byte[] newBuffer = new byte[newSize];
		// Only the first length bytes are copied, because nothing past length has been written
		// yet.
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public long getFilePointer()
	{
		return position;
	}


	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] bytes)
	{
		write(bytes, 0, bytes.length);
	}

	public void write(byte[] bytes, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(bytes, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	/**
	 * Writes the size of the box that starts at boxStart (from there to the current position) as its
	 * 4-byte big-endian size field.
	 */
	public void writeAtomSize(long boxStart)
	{
		// The four bytes at boxStart must already have been written as a placeholder. The size
		// counts those four bytes too: a box begun at 8 with the position now at 32 gets size 24.
		int start = (int)boxStart;
		long size = position - boxStart;
		buffer[start] = (byte)(size >> 24);
		buffer[start + 1] = (byte)(size >> 16);
		buffer[start + 2] = (byte)(size >> 8);
		buffer[start + 3] = (byte)size;
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}

	/**
	 * Ends writing; the bytes stay readable through toArray().
	 */
	public void close()
	{
		position = length;
	}
}
