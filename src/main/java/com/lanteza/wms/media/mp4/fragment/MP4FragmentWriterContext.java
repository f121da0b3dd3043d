package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

// state of a fragment write: the data start locations of the open (nested) atoms
public class MP4FragmentWriterContext
{
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}

	/**
	 * Returns the most recently pushed location, so atoms must be closed in the reverse order they
	 * were opened; throws when none is open.
	 */
	public int popStartLoc()
	{
		Integer startLoc = startLocs.poll();
		if (startLoc == null)
			throw new IllegalStateException("MP4FragmentWriterContext: no open atom");
		return startLoc.intValue();
	}
}
