package com.lanteza.util;

/**
 * A read-only table of fixed-size big-endian entries read as longs: in memory (FastLongDirect)
 * or paged in from a random access reader (FastLongBuffer).
 */
public interface IFastLongBuffer
{
	/** column 0 of entry pos */
	long get(int pos);
	/** number of entries */
	int length();
	/** index of searchVal, or -(insertion point + 1) when it is not in the (sorted) table */
	int binarySearchLong(long searchVal);
	/**
	 * These set the layout that get and binarySearchLong read; binarySearchLong also needs column
	 * 0 in ascending order.
	 */
	void setBufferSize(int bufferSize);
	void setDataSize(int dataSize);
	void setEntrySize(int entrySize);
	void setName(String name);
	void setTotalSize(int totalSize);
}
