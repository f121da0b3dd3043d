package com.lanteza.wms.mediawriter.webm;

// growable byte buffer with a write position; its length is the highest position written
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	/**
	 * The buffer never starts below 16 bytes, so the doubling in ensureCapacity always grows it,
	 * even when 0 is asked for.
	 */
	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[Math.max(16, initialSize)];
	}

	/**
	 * Doubles until the request fits: 16 bytes asked for 40 becomes 32, then 64. Only the first
	 * length bytes are copied, because nothing past them was ever written.
	 */
	private void ensureCapacity(int size)
	{
		if (size <= buffer.length)
			return;
		int newSize = buffer.length * 2;
		while (newSize < size)
			newSize *= 2;
		byte[] newBuffer = new byte[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	// the bytes before a position that was never written stay zero
	public void setPosition(int position)
	{
		// Moving back keeps length unchanged, so popGroupStart can rewrite an earlier size field
		// and then return to the end.
		ensureCapacity(position);
		this.position = position;
		if (position > length)
			length = position;
	}

	public int size()
	{
		return length;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		// Only the low 8 bits of b are stored.
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] buf, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(buf, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	// copy: a new array of exactly the written length; otherwise the internal buffer (may be longer)
	public byte[] getBuffer(boolean copy)
	{
		// With copy false, the caller must read only size() bytes, and a later write that grows
		// the buffer replaces this array.
		if (!copy)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
