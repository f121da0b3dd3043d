/*
 * Keeps the array by reference with an offset and length, stored as given and changeable through
 * the setters.
 */
package com.lanteza.util;

/**
 * A byte range of a buffer, held by reference.
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer;
	private int len;
	private int offset;

	/** the whole buffer */
	public PacketFragment(byte[] buffer)
	{
		// A null buffer gets length 0 instead of throwing.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		// The array is not copied, so later changes to it show through this fragment.
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getLen()
	{
		return len;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}
}
