package com.lanteza.util;

/**
 * A bit reader over a window of a byte array, most significant bit first, that keeps up to
 * 64 bits cached so short reads touch the array once a byte.
 */
public class BitReaderFast implements IBitReader
{
	private final byte[] data;
	private int bytePos;
	private final int byteEnd;
	private long cache = 0;
	private int cacheBits = 0;
	private int remainingBits;

	public BitReaderFast(byte[] data, int start, int len)
	{
		this.data = data;
		this.bytePos = start;
		this.byteEnd = start + len;
		this.remainingBits = len * 8;
	}

	private void fill(int numBits)
	{
		// Loads whole bytes while one more still fits in the 64-bit cache.
		while (cacheBits < numBits && bytePos < byteEnd && cacheBits <= 56)
		{
			cache = (cache << 8) | (data[bytePos++] & 0xffL);
			cacheBits += 8;
		}
		if (cacheBits < numBits)
			throw new ArrayIndexOutOfBoundsException("BitReaderFast: read past end");
	}

	public int getInt(int numBits)
	{
		if (numBits == 0)
			return 0;
		fill(numBits);
		cacheBits -= numBits;
		remainingBits -= numBits;
		// Consumed bits stay in cache above cacheBits and are masked off. For example, cache 0xAB
		// holding 8 bits gives getInt(3) = 0b101 = 5 and leaves 5 bits.
		return (int)((cache >>> cacheBits) & ((1L << numBits) - 1));
	}

	public int peekInt(int numBits)
	{
		if (numBits == 0)
			return 0;
		fill(numBits);
		return (int)((cache >>> (cacheBits - numBits)) & ((1L << numBits) - 1));
	}

	public int remaining()
	{
		return remainingBits;
	}

	public void skip(int numBits)
	{
		// Steps of at most 32 keep each read within the int that getInt returns.
		while (numBits > 0)
		{
			int step = Math.min(numBits, 32);
			getInt(step);
			numBits -= step;
		}
	}
}
