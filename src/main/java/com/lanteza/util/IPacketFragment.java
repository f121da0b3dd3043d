package com.lanteza.util;

/**
 * A byte range of a buffer (buffer, offset, len): a piece of a packet held by reference.
 */
public interface IPacketFragment
{
	/**
	 * The fragment covers buffer[offset .. offset+len-1] of a shared buffer.
	 */
	byte[] getBuffer();
	int getLen();
	int getOffset();
	void setBuffer(byte[] buffer);
	void setLen(int len);
	void setOffset(int offset);
}
