package com.lanteza.util;

/**
 * A read-only table of fixed-size big-endian entries (each entry holds entrySize/dataSize
 * columns of dataSize bytes) read as ints: in memory (FastIntDirect) or paged in from a
 * random access reader (FastIntBuffer).
 */
public interface IFastIntBuffer
{
	/** column 0 of entry pos */
	int get(int pos);
	/** column dataPos of entry pos */
	int get(int pos, int dataPos);
	/** number of entries */
	int length();
	long getIntSum();
	long[] getIntSumAndPeak(int windowSize);
	void setBufferSize(int bufferSize);
	/**
	 * Each entry holds entrySize/dataSize columns, so entrySize should be a whole multiple of
	 * dataSize.
	 */
	void setDataSize(int dataSize);
	void setEntrySize(int entrySize);
	void setName(String name);
	void setTotalSize(int totalSize);
}
