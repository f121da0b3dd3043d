package com.lanteza.wms.rtp.model;

// one batch of interleaved RTP/RTSP data written to a session: bytes queued, bytes still to go out, open write
// requests, and when sending started and ended
public class RTPResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means the time has not been set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	// returns the total size after adding
	public synchronized long incTotalSize(int bytes)
	{
		// size only grows. remaining is lowered as bytes are written out.
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		// Clamped at 0, so reporting more bytes than were queued cannot make it negative.
		remaining -= bytes;
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		// Never drops below 0, even if there are more decrements than increments.
		if (packetCount > 0)
			packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized long getSendTime()
	{
		return sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized long getCompleteTime()
	{
		return completeTime;
	}
}
