package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The MPEG-TS continuity counters of one transport stream, per PID. Encryptors that write their own
 * TS packets (ECM) take their counters from the same context.
 */
public class CupertinoTransportStreamPIDContext
{
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();

	/**
	 * Returns the counter to use for the next packet of pid and advances it (4 bits).
	 */
	public synchronized int nextContinuityCounter(int pid)
	{
		// A PID seen for the first time starts at 0. The stored value wraps from 15 back to 0.
		Integer cc = continuityCounters.get(Integer.valueOf(pid));
		int value = cc == null ? 0 : cc.intValue();
		continuityCounters.put(Integer.valueOf(pid), Integer.valueOf((value + 1) & 0x0F));
		return value;
	}


	/**
	 * Every PID restarts at 0 on its next packet.
	 */
	public synchronized void reset()
	{
		continuityCounters.clear();
	}
}
