/*
 * Collects one store's spans in insertion order and its gaps in a sorted set. It merges the two
 * into one sequence in a chosen time scale, and ignores null spans and gaps.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of continuous chunks of one DVR store (one rendition of a multi-bitrate set) and the gaps found
 * between or around them, used to align the renditions.
 */
public class DvrChunkSpans
{
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	public String identifier;

	private final List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	private long bitrate = 0;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addGap(DvrSpanGap gap)
	{
		if (gap != null)
			gaps.add(gap);
	}

	public void addSpan(DvrChunkSpan span)
	{
		if (span != null)
			spans.add(span);
	}

	public DvrChunkSpan get(int index)
	{
		// An out-of-range index gives null rather than an exception.
		if (index < 0 || index >= spans.size())
			return null;
		return spans.get(index);
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitRate)
	{
		// A null bitrate is stored as 0.
		this.bitrate = bitRate == null ? 0 : bitRate.longValue();
	}

	/**
	 * Returns the first span seen through its TimeMapRecord supertype, or null when there are no
	 * spans.
	 */
	public TimeMapRecord getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public int size()
	{
		return spans.size();
	}

	/**
	 * The spans and the gaps together, ordered by their start time in the given time scale.
	 */
	public Collection<? extends Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>(spans.size() + gaps.size());
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanStart = spanStart(span, timeScale);
			// Gaps that start strictly before this span go first, and a gap starting at the same
			// time follows it. The merge trusts list order for spans and the set's order for gaps.
			// For example, spans at 0 and 10000 with gaps at 5000 and 12000 give span 0, gap 5000,
			// span 10000, and then gap 12000 from the tail loop.
			while (g < gapList.size() && gapList.get(g).startTime < spanStart)
				result.add(gapList.get(g++));
			result.add(span);
		}
		while (g < gapList.size())
			result.add(gapList.get(g++));
		return result;
	}

	private static long spanStart(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		// Any other scale, null included, uses DVR time.
		return span.dvrTime;
	}
}
