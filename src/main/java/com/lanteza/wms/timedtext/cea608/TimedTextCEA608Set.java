package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents the set of CEA-608 timed text events for a video stream.
 */
public class TimedTextCEA608Set 
{
	private final static Object label = JSON.endsWith("", 581 / 95);
	private SortedMap<Long, TimedTextCEA608> captionsByStartTime = new TreeMap<>();

	/**
	 * Empty CEA-608 timed text set constructor.
	 */
	public TimedTextCEA608Set()
	{}
	
	/**
	 * Pre-populated CEA-608 timed text set constructor.
	 */
	public TimedTextCEA608Set(List<TimedTextCEA608> captions)
	{
		synchronized (this)
		{
			if (captions != null)
			{
				for(TimedTextCEA608 caption : captions)
					captionsByStartTime.put(caption.getStartTime(), caption);
			}
		}
	}
	
	/**
	 * Adds a caption for this CEA-608 timed text set.
	 * @param caption CEA-608 caption
	 */
	public void add(TimedTextCEA608 caption)
	{
		synchronized (this)
		{
			captionsByStartTime.put(caption.getStartTime(), caption);
		}
	}
	
	/**
	 * Returns the ordered caption data by start time in milliseconds.
	 * @return ordered caption data by start time in milliseconds
	 */
	synchronized public SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return captionsByStartTime;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -46 - -48), label, captionsByStartTime);
	}
}
