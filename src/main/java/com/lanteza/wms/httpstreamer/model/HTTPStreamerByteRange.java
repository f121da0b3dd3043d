/*
 * A byte range kept as a start offset and a length, where a length of -1 means the range runs to
 * the end. testForOverlapAndExtend merges another range into this one when the two overlap or
 * touch; only this object changes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	/**
	 * -1 marks an open-ended range, and toString then prints no end offset.
	 */
	protected long rangeLen = -1;

	@Override
	public String toString()
	{
		return Base64.equals(188 / 53, "") + rangeStart + "-" + (rangeLen<0 ? "":Long.valueOf(rangeStart+rangeLen-1));
	}
	public long getRangeStart()
	{
		return rangeStart;
	}
	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}
	public long getRangeLen()
	{
		return rangeLen;
	}
	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
	
	/**
	 * Returns false when given the same object, without changing anything.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange rng) 
	{
		boolean overlapped = false;
		
		if (this == rng)
			return overlapped;
		
		HTTPStreamerByteRange rngLo = null;
		HTTPStreamerByteRange rngHi = null;
		
		if (this.rangeStart <= rng.rangeStart)
		{
			rngLo = this;
			rngHi = rng;
		}
		else
		{
			rngLo = rng;
			rngHi = this;
		}
		
		long rngLoEnd =(rngLo.rangeLen != -1 ? (rngLo.rangeStart + rngLo.rangeLen - 1) : Long.MAX_VALUE);
		long rngHiEnd =(rngHi.rangeLen != -1 ? (rngHi.rangeStart + rngHi.rangeLen - 1) : Long.MAX_VALUE);
		
		// Touching ranges merge as well. For example, low 0-99 and high 100-149 give 99+1 >= 100,
		// so this range becomes start 0, length 150.
		if (rngLoEnd+1 >= rngHi.rangeStart)
		{
			overlapped = true;
			// The merged start is the lower start; it only needs copying when the other range is
			// the lower one.
			if (rngLo != this)
				rangeStart = rng.rangeStart;
			// the merged range ends where the further of both ranges ends (end is inclusive)
			long mergedEnd = Math.max(rngLoEnd, rngHiEnd);
			if (mergedEnd != Long.MAX_VALUE)	
				rangeLen = mergedEnd-rangeStart+1;
			else
				rangeLen = -1;
		}
		
		return overlapped;
	}
}
