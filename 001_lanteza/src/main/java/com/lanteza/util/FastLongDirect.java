package com.lanteza.util;

/**
 * A long table held in memory (setData).
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int pos)
	{
		return getLong(pos, 0);
	}

	public long get(int pos, int dataPos)
	{
		return getLong(pos, dataPos);
	}
}
