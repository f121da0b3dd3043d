package com.lanteza.util;

/**
 * A long table paged in from a random access reader: set the reader, its start position and
 * the total size in bytes, then allocateBuffer() (and generateIndex() to binary search it).
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	/**
	 * Reads field 0 of entry pos, first paging in the chunk that holds it.
	 */
	public long get(int pos)
	{
		return getLong(pos, 0);
	}

	/** builds the search index over the pages for binarySearchLong */
	public void generateIndex()
	{
		generateLongIndex();
	}
}
