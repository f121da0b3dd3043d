package com.lanteza.io;

/**
 * A read optimizer with a tunable buffer, a log context and a flush that reports success.
 */
public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * Same as flushReads, but returns whether the reads succeeded.
	 */
	boolean flushReads2();
	int getBufferSize();
	void setBufferSize(int bufferSize);
	String getContextStr();
	void setContextStr(String contextStr);
	void setDebugLog(boolean debugLog);
}
