package com.lanteza.util;

/**
 * A long table held in memory (setData).
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	/**
	 * Reads field 0 of entry pos from the array given to setData.
	 */
	public long get(int pos)
	{
		return getLong(pos, 0);
	}
}
