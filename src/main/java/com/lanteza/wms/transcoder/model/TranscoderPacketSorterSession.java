package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Puts the encoded audio, video and data packets of each destination back into timecode order
 * before they are published. Packets are held per destination, sorted by timecode; every flush
 * interval the packets older than the buffer size (relative to the newest timecode submitted to the
 * transcoder) are released in order to their destination's sender. A packet held longer than the
 * buffer size in wall clock time is released anyway, so nothing sticks when the source stops.
 */
public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * A held packet plus the wall clock time it was added; flush uses the time for its age limit.
	 */
	class SorterEntry
	{
		TranscoderPacketSorterHolder holder = null;
		long arrivalTime = 0;
	}

	private TranscoderSession session = null;
	private Object lock = new Object();
	private boolean running = true;
	private String sorterName = null;
	/**
	 * A bufferSize of zero or below makes addPacket release every packet at once.
	 */
	private int bufferSize = 750;
	private int flushInterval = 75;

	private Map<String, LinkedList<SorterEntry>> queues = new HashMap<String, LinkedList<SorterEntry>>();
	/**
	 * Long.MIN_VALUE means nothing has been submitted yet. Until something is, only the age limit
	 * releases packets.
	 */
	private long audioSubmitTimecode = Long.MIN_VALUE;
	private long videoSubmitTimecode = Long.MIN_VALUE;
	private long dataSubmitTimecode = Long.MIN_VALUE;

	public TranscoderPacketSorterSession(TranscoderSession session)
	{
		this.session = session;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/** how long (ms) packets are held for sorting */
	public void setBufferSize(int bufferSize)
	{
		synchronized (lock)
		{
			this.bufferSize = bufferSize;
		}
	}

	/** how often (ms) held packets are checked for release */
	public void setFlushInterval(int flushInterval)
	{
		synchronized (lock)
		{
			// A zero interval would make lock.wait block until notified, so it is clamped to 1 ms.
			this.flushInterval = flushInterval > 0 ? flushInterval : 1;
		}
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			audioSubmitTimecode = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			videoSubmitTimecode = timecode;
		}
	}

	public void addDataSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			dataSubmitTimecode = timecode;
		}
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(destinationName, holder);
	}

	private void addPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		if (holder == null)
			return;

		SorterEntry entry = new SorterEntry();
		entry.holder = holder;
		entry.arrivalTime = System.currentTimeMillis();

		boolean releaseNow = false;
		synchronized (lock)
		{
			LinkedList<SorterEntry> queue = queues.get(destinationName);
			if (queue == null)
			{
				queue = new LinkedList<SorterEntry>();
				queues.put(destinationName, queue);
			}

			// after the last entry that is not later, so equal timecodes keep their arrival order
			ListIterator<SorterEntry> iter = queue.listIterator(queue.size());
			// Scanning backwards from the tail; if no entry is earlier, the iterator ends at the
			// head and the packet goes first.
			while (iter.hasPrevious())
			{
				if (iter.previous().holder.packetTimecode <= holder.packetTimecode)
				{
					iter.next();
					break;
				}
			}
			iter.add(entry);

			// After shutdown the run loop no longer flushes, so late packets are released straight
			// away.
			releaseNow = !running || bufferSize <= 0;
		}

		if (releaseNow)
			flush(true);
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				synchronized (lock)
				{
					if (!running)
						break;
					try
					{
						// Wakes every flushInterval ms, or early when shutdown calls notifyAll.
						lock.wait(flushInterval);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the loop the same way shutdown does.
						running = false;
						break;
					}
					if (!running)
						break;
				}
				flush(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: ", e);
		}

		// This final flush sends everything still held, including after an exception has ended the
		// loop.
		flush(true);
	}

	/** releases the packets that are due (all of them when releaseAll) to their senders, in timecode order */
	private void flush(boolean releaseAll)
	{
		List<TranscoderPacketSorterHolder> released = new ArrayList<TranscoderPacketSorterHolder>();

		synchronized (lock)
		{
			long newestSubmit = Math.max(audioSubmitTimecode, Math.max(videoSubmitTimecode, dataSubmitTimecode));
			// Example: newest submit 10000 with bufferSize 750 releases packets with timecodes up
			// to 9250.
			long releaseTimecode = newestSubmit == Long.MIN_VALUE ? Long.MIN_VALUE : newestSubmit - bufferSize;
			long now = System.currentTimeMillis();

			for (LinkedList<SorterEntry> queue : queues.values())
			{
				while (!queue.isEmpty())
				{
					SorterEntry entry = queue.getFirst();
					// Only queue heads are tested, so each destination's packets leave in timecode
					// order. A packet at least bufferSize ms old leaves even when no newer
					// timecode has been submitted.
					boolean due = releaseAll || entry.holder.packetTimecode <= releaseTimecode || (now - entry.arrivalTime) >= bufferSize;
					if (!due)
						break;
					queue.removeFirst();
					released.add(entry.holder);
				}
			}
		}

		if (released.isEmpty())
			return;

		// The LinkedHashSet wakes each sender once, in the order its first packet was released.
		Set<ITranscoderWorkerSorterSender> senders = new LinkedHashSet<ITranscoderWorkerSorterSender>();
		for (TranscoderPacketSorterHolder holder : released)
		{
			ITranscoderWorkerSorterSender sender = holder.sorterSender;
			if (sender == null)
				continue;
			// A sender that throws is logged, and the remaining packets are still delivered.
			try
			{
				sender.addSorterPacket(holder);
				senders.add(sender);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.flush[" + sorterName + "]: ", e);
			}
		}

		for (ITranscoderWorkerSorterSender sender : senders)
		{
			// Only TranscoderWorkerBase senders are woken here.
			if (sender instanceof TranscoderWorkerBase)
				((TranscoderWorkerBase)sender).runIfNeeded();
		}
	}
}
