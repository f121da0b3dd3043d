package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader or writer that adds the bytes it moves to the client's and the stream's I/O counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * The client and stream counters are separate, and both get the same bytes.
	 */
	void setClientIOTracker(IOPerformanceCounter ioPerfCounter);
	void setStreamIOTracker(IOPerformanceCounter ioPerfCounter);
}
