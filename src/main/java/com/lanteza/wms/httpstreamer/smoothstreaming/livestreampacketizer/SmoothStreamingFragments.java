package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The completed fragments of one live Smooth Streaming track (type 8 audio, 9 video, 18 data), keyed by
 * start time in 100ns units. The window is trimmed to the buffer target duration (ms) but keeps at least
 * the buffer's minimum fragment count.
 */
public class SmoothStreamingFragments
{
	private final int type;
	private final Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private String contextStr = "";
	/**
	 * In milliseconds: trim multiplies it by 10000 to get 100ns units, so 120000 means 120 s.
	 */
	private int smoothBufferTargetDuration = 120000;
	private int smoothBufferMinFragmentCount = 10;
	private int smoothManifestTargetDuration = 60000;
	private int smoothManifestMinFragmentCount = 10;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}


	public Object getLock()
	{
		return lock;
	}

	/**
	 * A fragment with the same start replaces the older one. Media info comes from the newest
	 * fragment that carries it, and is kept when later fragments carry none.
	 */
	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			fragments.put(Long.valueOf(startTimecode), fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	/**
	 * Runs from the first start to the last stop, so gaps between fragments count. Returns 0 when
	 * empty.
	 */
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstEntry().getValue().getStartTimecode();
		}
	}

	/**
	 * Returns -1 when empty.
	 */
	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	/**
	 * Drops the oldest fragments while the window is longer than the buffer target, never going below the
	 * buffer's minimum fragment count and never dropping a fragment that starts at or after minLastStartTimecode
	 * (the newest start of the slower track).
	 */
	public void trim(long minLastStartTimecode)
	{
		synchronized (lock)
		{
			// Example: 120000 ms becomes 1,200,000,000 units.
			long target = smoothBufferTargetDuration * 10000L;
			// Math.max keeps at least one fragment. Because size is above 1 inside the loop,
			// second is never null.
			while (fragments.size() > Math.max(1, smoothBufferMinFragmentCount))
			{
				Map.Entry<Long, SmoothStreamingFragment> first = fragments.firstEntry();
				Map.Entry<Long, SmoothStreamingFragment> second = fragments.higherEntry(first.getKey());
				long windowWithoutFirst = fragments.lastEntry().getValue().getStopTimecode() - second.getValue().getStartTimecode();
				// Stop once dropping the oldest fragment would leave less than the target.
				if (windowWithoutFirst < target)
					break;
				// A negative minLastStartTimecode turns this limit off.
				if (minLastStartTimecode >= 0 && first.getKey().longValue() >= minLastStartTimecode)
					break;
				fragments.remove(first.getKey());
			}
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly)
	{
		return getFragmentBytes(timecode, infoOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at timecode (100ns), or of the fragment whose start is nearest
	 * to it within toleranceMillis (key frame alignment tolerance between bitrates). With infoOnly
	 * (a FragmentInfo request) only the fragment header (moof) is returned. Null if there is no such fragment.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly, int toleranceMillis)
	{
		SmoothStreamingFragment fragment = null;
		synchronized (lock)
		{
			fragment = fragments.get(Long.valueOf(timecode));
			if (fragment == null && toleranceMillis > 0)
			{
				// Example: with fragments at 0 and 20,000,000, a request for 19,990,000 with a 5
				// ms tolerance (50,000 units) is 10,000 units from the later fragment, so the
				// later one is returned. At equal distance the earlier fragment wins.
				long tolerance = toleranceMillis * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(Long.valueOf(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(Long.valueOf(timecode));
				long floorDiff = floor == null ? Long.MAX_VALUE : timecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - timecode;
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}
		// Logging happens after the lock is released.
		if (fragment == null)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("SmoothStreamingFragments.getFragmentBytes[" + contextStr + "]: fragment not found: type:" + type + " timecode:" + timecode);
			return null;
		}
		// Returns the stored list itself, not a copy.
		if (!infoOnly)
			return fragment.getFragmentList();

		// The header is taken to be the first packet fragment. A fragment with no parts gives an
		// empty list.
		PacketFragmentList header = new PacketFragmentList();
		List<?> parts = fragment.getFragmentList().getFragments();
		if (parts != null && !parts.isEmpty())
			header.addPacketFragment((IPacketFragment)parts.get(0));
		return header;
	}

	/**
	 * Returns {start of first fragment, stop of last fragment, duration} or null when fewer fragments than
	 * minFragmentCount (at least one) are held.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized (lock)
		{
			// An empty map always gives null, even with minFragmentCount 0.
			if (fragments.isEmpty() || fragments.size() < minFragmentCount)
				return null;
			long start = fragments.firstEntry().getValue().getStartTimecode();
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			return new long[]{start, stop, stop - start};
		}
	}

	/**
	 * Returns {start, stop} of each fragment that overlaps [startTimecode, stopTimecode) (all fragments when
	 * startTimecode is negative), extended backwards so that at least minFragmentCount items are listed.
	 */
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized (lock)
		{
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int firstIdx = -1;
			int lastIdx = -1;
			for (int i = 0; i < all.size(); i++)
			{
				SmoothStreamingFragment f = all.get(i);
				// A negative stopTimecode means there is no upper bound.
				boolean inWindow = startTimecode < 0 || (f.getStopTimecode() > startTimecode && (stopTimecode < 0 || f.getStartTimecode() < stopTimecode));
				if (inWindow)
				{
					if (firstIdx < 0)
						firstIdx = i;
					lastIdx = i;
				}
			}
			// When nothing overlaps, the list falls back to the newest fragment.
			if (firstIdx < 0)
			{
				if (all.isEmpty())
					return ret;
				firstIdx = lastIdx = all.size() - 1;
			}
			// The list grows only backwards and stops at the oldest fragment, so fewer than
			// minFragmentCount items may come back.
			while (firstIdx > 0 && (lastIdx - firstIdx + 1) < minFragmentCount)
				firstIdx--;
			for (int i = firstIdx; i <= lastIdx; i++)
			{
				SmoothStreamingFragment f = all.get(i);
				ret.add(new long[]{f.getStartTimecode(), f.getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			return mediaInfoAudio;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			return mediaInfoVideo;
		}
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}


	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

}
