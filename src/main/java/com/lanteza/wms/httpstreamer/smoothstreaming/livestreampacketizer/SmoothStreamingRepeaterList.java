package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater log of one live Smooth Streaming track (type 8 audio, 9 video). Items get increasing
 * sequence numbers; old whole fragments are trimmed once the log holds more than the minimum fragment
 * count and spans more than the target duration.
 */
public class SmoothStreamingRepeaterList
{
	private final Object lock;
	private final int type;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long nextSequence = 0;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		// A shared lock guards this list together with anything else that holds the same lock; a
		// null lock gets a private one.
		this.lock = lock == null ? new Object() : lock;
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			// This overwrites any sequence already set. Numbers are consecutive and trim only
			// removes from the front, so an item's index is its sequence minus the first held
			// sequence.
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	/**
	 * Adds to list the items from sequence number sequence on (all items when sequence is negative).
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)
			{
				list.addAll(items);
				return;
			}
			if (items.isEmpty())
				return;
			long firstSeq = items.get(0).getSequence();
			// Example: with 40 as the first held sequence, a request for 45 starts at index 5. A
			// request older than the first held item returns everything held; one past the last
			// returns nothing.
			int firstIndex = (int)Math.max(0, sequence - firstSeq);
			for (int i = firstIndex; i < items.size(); i++)
				list.add(items.get(i));
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			// Returns -1 when empty, although later adds continue the old numbering.
			if (items.isEmpty())
				return -1;
			return items.get(items.size() - 1).getSequence();
		}
	}

	/**
	 * Drops the oldest complete fragments (items up to a fragment end) while more than minFragmentCount
	 * fragments remain, the log spans more than targetDuration (ms), and the fragment started before
	 * minLastStartTimecode (100ns; negative for no limit).
	 */
	public void trim(int minFragmentCount, int targetDuration, long minLastStartTimecode)
	{
		synchronized (lock)
		{
			// Each pass rescans the list and drops one fragment, together with any items before
			// its end.
			while (true)
			{
				int fragmentCount = 0;
				int firstEnd = -1;
				long firstStart = -1;
				long lastEnd = -1;
				for (int i = 0; i < items.size(); i++)
				{
					SmoothStreamingRepeaterHolder holder = items.get(i);
					if (firstStart < 0 && holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
						firstStart = holder.getStartTime();
					if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_END)
					{
						fragmentCount++;
						lastEnd = holder.getEndTime();
						if (firstEnd < 0)
							firstEnd = i;
					}
				}
				if (firstEnd < 0 || fragmentCount <= minFragmentCount)
					break;
				// Dividing by 10000 turns 100ns units into ms: 100,000,000 units is 10,000 ms.
				// Without both a start item and an end item, the duration check is skipped.
				if (firstStart >= 0 && lastEnd >= 0 && (lastEnd - firstStart) / 10000 < targetDuration)
					break;
				SmoothStreamingRepeaterHolder end = items.get(firstEnd);
				// The limit is compared with the start time stored on the end item.
				if (minLastStartTimecode >= 0 && end.getStartTime() >= minLastStartTimecode)
					break;
				items.subList(0, firstEnd + 1).clear();
			}
		}
	}
}
