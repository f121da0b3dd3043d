package com.lanteza.io;

/**
 * Gathers many small reads of a reader and serves them with few large ones: requests are queued with addRequest
 * and carried out, in file order, by flushReads.
 */
public interface IRandomAccessReadOptimizer
{
	IRandomAccessReader getReader();
	void setReader(IRandomAccessReader reader);
	/**
	 * The bytes land in target at targetOffset only when the reads are flushed.
	 */
	void addRequest(long position, int length, byte[] target, int targetOffset);
	void flushReads();
}
