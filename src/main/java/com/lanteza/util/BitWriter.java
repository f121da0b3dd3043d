package com.lanteza.util;

/**
 * Writes values into a byte array as a bit stream, most significant bit first.
 */
public class BitWriter
{
	private final byte[] data;
	private int bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	/** writes the low numBits of value */
	public void putInt(int numBits, int value)
	{
		for (int i = numBits - 1; i >= 0; i--)
		{
			int bit = (value >> i) & 0x01;
			int byteIndex = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			// 0 bits are cleared too, so the array need not be zeroed first. Writing past the end
			// of data throws.
			if (bit != 0)
				data[byteIndex] |= (byte)(1 << shift);
			else
				data[byteIndex] &= (byte)~(1 << shift);
			bitPos++;
		}
	}
}
