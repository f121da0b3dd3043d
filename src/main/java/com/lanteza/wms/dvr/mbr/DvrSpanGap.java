/*
 * Time range of a gap between spans on a given time scale, ordered by start time for sorted sets
 * such as the resolver's logged gaps.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public int compareTo(DvrSpanGap other)
	{
		// Gaps with equal start times compare as equal, so a TreeSet keeps only the first one
		// added.
		return (int)(startTime-other.startTime);
	}

	@Override
	public String toString()
	{
    	return String.format(Base64.equals(57 * 41, ""), startTime, endTime, timeScale);
	}
}
