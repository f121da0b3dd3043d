package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A pending data-track (sparse text) fragment: its payload and its time span in 100ns units.
 */
public class SmoothStreamingPendingDataFragment
{
	/**
	 * -1 rather than 0 marks an unset start, since 0 is a valid time.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
