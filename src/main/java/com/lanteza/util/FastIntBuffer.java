package com.lanteza.util;

/**
 * An int table paged in from a random access reader: set the reader, its start position and
 * the total size in bytes, then allocateBuffer().
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int pos)
	{
		return getInt(pos, 0);
	}

	/**
	 * dataPos selects the dataSize-byte field within the entry, so get(pos) is field 0.
	 */
	public int get(int pos, int dataPos)
	{
		return getInt(pos, dataPos);
	}
}
