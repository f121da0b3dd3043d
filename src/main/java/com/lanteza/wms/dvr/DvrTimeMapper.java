package com.lanteza.wms.dvr;

/**
 * Maps the packet time of a recorded stream onto its DVR time: a mapping pairs one DVR time with one packet time,
 * and later packet times map at the same offset. Until a mapping is set the packet time is -1.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 marks "no mapping yet".
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTimeFromManifest)
	{
		this.dvrTime = nextDvrTimeFromManifest;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * Example: a mapping of DVR 5000 with packet 1200 turns packet 1500 into DVR 5300. Before any
	 * mapping is set, the stored DVR time is returned whatever the packet time.
	 */
	public synchronized long getDvrTime(long currentPacketTime)
	{
		if (packetTime < 0)
			return dvrTime;
		return dvrTime + (currentPacketTime - packetTime);
	}

	/**
	 * The next mapping starts at the given DVR time; the packet time it pairs with comes with setMapping.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		// Clearing the packet time makes getDvrTime(long) return nextDvrTime unchanged until
		// setMapping is called.
		this.packetTime = -1;
	}

	public synchronized void setMapping(long nextDvrTime, long newPacketTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = newPacketTime;
	}

	@Override
	public synchronized String toString()
	{
		return "dvr:" + dvrTime + " packet:" + packetTime;
	}
}
