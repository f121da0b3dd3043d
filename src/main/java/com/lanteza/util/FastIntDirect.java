package com.lanteza.util;

/**
 * An int table held in memory (setData).
 */
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int pos)
	{
		return getInt(pos, 0);
	}

	/**
	 * Reads field dataPos of entry pos directly from the array given to setData.
	 */
	public int get(int pos, int dataPos)
	{
		return getInt(pos, dataPos);
	}
}
