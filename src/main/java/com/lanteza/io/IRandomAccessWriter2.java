package com.lanteza.io;

/**
 * A random access writer that takes bytes and reports its I/O to client and stream counters.
 */
public interface IRandomAccessWriter2 extends IRandomAccessWriter, ITrackRandomAccessReaderPerformance
{
	/**
	 * Bytes written are counted on the attached client and stream trackers.
	 */
	void write(byte[] buf, int off, int len);
}
