package com.lanteza.util;

/**
 * Reads a byte array as a bit stream, most significant bit first (H.264/H.265/AAC style),
 * including Exp-Golomb codes. count() and remaining() are in bits.
 */
public class BitReader implements IBitReader
{
	protected byte[] data = null;
	protected int startBit = 0;
	protected int endBit = 0;
	protected int bitPos = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		this.startBit = offset * 8;
		this.endBit = (offset + len) * 8;
		this.bitPos = this.startBit;
	}

	/** bits read so far */
	public int count()
	{
		return bitPos - startBit;
	}

	public int remaining()
	{
		return endBit - bitPos;
	}

	public int getBit()
	{
		if (bitPos >= endBit)
			throw new ArrayIndexOutOfBoundsException("BitReader: read past end");
		// Bit 0 is the top bit of the byte. For example, bitPos 10 reads mask 0x20 of data[1].
		int bit = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 0x01;
		bitPos++;
		return bit;
	}

	public int getInt(int numBits)
	{
		// 32 bits can come out negative. Above 32, only the low 32 bits are kept.
		return (int)getLong(numBits);
	}

	public int peekInt(int numBits)
	{
		int savePos = bitPos;
		int ret = getInt(numBits);
		bitPos = savePos;
		return ret;
	}

	/** reads numBits as a two's complement signed value */
	public int getIntSigned(int numBits)
	{
		if (numBits <= 0)
			return 0;
		int value = getInt(numBits);
		// Sign-extends. For example, the 4 bits 1110 read as 14 and become -2.
		if (numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value |= (-1 << numBits);
		return value;
	}

	public long getLong(int numBits)
	{
		long ret = 0;
		for (int i = 0; i < numBits; i++)
			ret = (ret << 1) | getBit();
		return ret;
	}

	/** unsigned Exp-Golomb code ue(v) */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IllegalStateException("BitReader: invalid Exp-Golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		// For example, bits 00101 have two leading zeros, then suffix 01: 3 + 1 = 4.
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	/** signed Exp-Golomb code se(v) */
	public int readExpGolombSigned()
	{
		int codeNum = readExpGolomb();
		// Odd codes map to positive values, even codes to zero or negative: 1→1, 2→-1, 3→2, 4→-2.
		if ((codeNum & 0x01) != 0)
			return (codeNum + 1) / 2;
		return -(codeNum / 2);
	}

	public void skip()
	{
		skip(1);
	}

	public void skip(int numBits)
	{
		// No bounds check here. remaining() can go negative, and the next getBit throws.
		bitPos += numBits;
	}
}
