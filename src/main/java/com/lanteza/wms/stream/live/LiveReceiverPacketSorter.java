package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Re-orders incoming live packets (audio, video and data arrive on separate paths) by absolute timecode.
 * Each packet is held for packetSortTime milliseconds after its arrival; getPackets returns, in timecode
 * order, the packets at the head of the sorted buffer whose hold time is over.
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long arrivalTime = 0;

		SortItem(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortItem> items = new LinkedList<SortItem>();
	private Object lock = new Object();

	public void addAudio(AMFPacket audioPacket, long now)
	{
		addPacket(audioPacket, now);
	}

	public void addVideo(AMFPacket videoPacket, long now)
	{
		addPacket(videoPacket, now);
	}

	public void addData(AMFPacket dataPacket, long now)
	{
		addPacket(dataPacket, now);
	}

	/**
	 * Null packets are dropped.
	 */
	public void addPacket(AMFPacket packet, long now)
	{
		if (packet == null)
			return;

		SortItem item = new SortItem(packet, now);
		long tc = packet.getAbsTimecode();
		synchronized(lock)
		{
			// insert after the last packet with a timecode <= tc (keeps arrival order for equal timecodes)
			ListIterator<SortItem> iter = items.listIterator(items.size());
			// The scan runs from the tail, so a packet newer than every held one stops it at once.
			// If no held packet has a timecode <= tc, the iterator ends at the head and the packet
			// goes first.
			while (iter.hasPrevious())
			{
				SortItem prev = iter.previous();
				if (prev.packet.getAbsTimecode() <= tc)
				{
					// Steps back over prev so the add lands right after it.
					iter.next();
					break;
				}
			}
			iter.add(item);
		}
	}

	public List<AMFPacket> getPackets(long now, int packetSortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		synchronized(lock)
		{
			while (!items.isEmpty())
			{
				SortItem item = items.getFirst();
				// Only the head is checked, so an expired packet still waits behind a head that is
				// held. With packetSortTime 100, a head that arrived at 950 is held until now
				// reaches 1050.
				if ((now - item.arrivalTime) < packetSortTime)
					break;
				items.removeFirst();
				ret.add(item.packet);
			}
		}
		return ret;
	}
}
