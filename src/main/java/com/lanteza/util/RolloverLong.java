package com.lanteza.util;

/**
 * Extends a wrapping counter of a given bit width (an RTP 32-bit or MPEG-TS 33-bit timestamp)
 * into a 64-bit value that keeps counting across wraps: set() takes the raw value and detects
 * forward and backward wraps (a jump of more than half the range).
 */
public class RolloverLong
{
	private final int bits;
	private final long mask;
	private final long range;
	private long value = 0;
	private boolean initialized = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		this.range = 1L << bits;
		this.mask = range - 1;
	}

	/** the extended value */
	public synchronized long get()
	{
		return value;
	}

	/** takes the next raw (wrapping) value */
	public synchronized void set(long raw)
	{
		raw &= mask;
		if (!initialized)
		{
			value = raw;
			initialized = true;
			return;
		}

		long high = value & ~mask;
		long diff = raw - (value & mask);
		// A drop of more than half the range counts as a forward wrap. With 32 bits, a last value
		// of 0xFFFFFF00 and a raw value of 0x10 add 2^32.
		if (diff < -(range >> 1))
			high += range;
		else if (diff > (range >> 1) && high >= range)
			high -= range;
		value = high | raw;
	}

	/** sets the extended value itself */
	public synchronized void setAbs(long value)
	{
		this.value = value;
		this.initialized = true;
	}

	/** replaces the bits above the counter width */
	public synchronized void setHighBits(long highBits)
	{
		value = (highBits & ~mask) | (value & mask);
		initialized = true;
	}

}
