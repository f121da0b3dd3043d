package com.lanteza.util;

/**
 * Limits a byte rate: a writer asks how many of the bytes it wants to write it may write now.
 */
public interface IBandwidthThrottler
{
	/** the number of bytes (0..bytesToWrite) the caller may write now */
	long getByteAllocation(int bytesToWrite);
}
