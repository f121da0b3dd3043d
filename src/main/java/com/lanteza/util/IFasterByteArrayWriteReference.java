package com.lanteza.util;

/**
 * A stream that can take a byte range by reference instead of copying it: the caller promises not
 * to change the bytes afterwards.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * With byReference true, data must stay unchanged after this call returns, since the stream
	 * may keep the range itself.
	 */
	void write(byte[] data, int offset, int len, boolean byReference);
}
