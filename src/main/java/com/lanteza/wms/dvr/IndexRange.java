/*
 * Represents an inclusive range of integer indexes, where -1 bounds mean empty, and computes
 * overlaps between ranges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	public boolean isInRange(int chunkIndex)
	{
		if(isEmpty())
			return false;
		
		return chunkIndex>=startIndex && chunkIndex<=endIndex;
	}
	
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		// An end below the start is raised to the start, so (5, 3) becomes the single index 5.
		this.endIndex = endIndex >= startIndex ? endIndex: startIndex;
	}
	
	public static IndexRange intersection(IndexRange a, IndexRange b)
	{
		if(a.isEmpty() || b.isEmpty())
			return new IndexRange();
		
		// The overlap runs from the larger start to the smaller end, so (2, 8) with (5, 12) gives
		// (5, 8); disjoint ranges give an empty range.
		int start = Math.max(a.getStartIndex(), b.getStartIndex());
		int end = Math.min(a.getEndIndex(), b.getEndIndex());
		if(start > end)
			return new IndexRange();
		
		return new IndexRange(start, end);
	}

	public boolean isEmpty()
	{
		return startIndex < 0 || startIndex > endIndex;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -41 - -60), Base64.equals(11 * 55, ""), startIndex, endIndex);
	}
}
