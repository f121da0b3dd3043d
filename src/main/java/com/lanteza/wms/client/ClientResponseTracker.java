package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one batch of messages written to a client: how many bytes were queued, how many are still to go out,
 * how many write requests are open, when sending started and ended, and per-listener notes (players keep their
 * position there to learn how far the client has really received).
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both totals, so getSent stays size minus remaining. The returned total equals bytes
	 * on the first add to a fresh tracker, which is how the caller spots the first message.
	 */
	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	/**
	 * Clamped at zero, so over-reported progress never makes getSent exceed size.
	 */
	public synchronized void decRemaingSize(long bytes)
	{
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

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	/**
	 * Never drops below zero, even for completions that were never counted.
	 */
	public synchronized void decPacketCount()
	{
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

	/**
	 * completeTime starts at -1; setting any time of zero or more marks the batch complete.
	 */
	public synchronized boolean isComplete()
	{
		return completeTime >= 0;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
