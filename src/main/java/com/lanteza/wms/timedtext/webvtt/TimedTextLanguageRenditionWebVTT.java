/*
 * Holds the WebVTT captions of one language in a map sorted by start time. Lookups are by exact
 * start time or an inclusive time range. Every accessor that touches the map is synchronized and
 * returns list copies, so callers can iterate without holding the lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT
{

	private static final Class<TimedTextLanguageRenditionWebVTT> classRef=TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	
	/**
	 * Keyed by caption start time in milliseconds. Two captions with the same start time cannot
	 * coexist; the later add replaces the earlier one.
	 */
	private TreeMap<Long, TimedTextWebVTT> captions = new TreeMap<Long, TimedTextWebVTT>();
	
	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}
	

	public String getLanguageID()
	{
		return languageID;
	}
	
	public synchronized int getNumberCaptions()
	{
		if(captions==null)
			return 0;
		return captions.size();
	}

	/**
	 * Returns a fresh list in ascending start-time order; changing it does not affect the stored
	 * captions.
	 */
	public synchronized List<Long>getTimedTextKeys()
	{
		List<Long> keyList = new ArrayList<Long>();
		keyList.addAll(captions.keySet());
		return keyList;
	}
	
	public synchronized void clearTimedText()
	{
		captions.clear();
	}
	
	/**
	 * Null captions are ignored rather than stored.
	 */
	public synchronized void addTimedText(TimedTextWebVTT timedText)
	{
		if (timedText != null)
			captions.put(timedText.getStartTime(), timedText);
	}
	
	/**
	 * Both bounds are inclusive. For example, with captions at 1000, 2000 and 3000, the range
	 * 1000–2000 returns the first two. Results come in start-time order from a copied submap.
	 */
	public synchronized List<TimedTextWebVTT> getTimedText(long startTime, long endTime)
	{
		TreeMap<Long, TimedTextWebVTT> subMap = TreeMapUtils.subMapCopy(captions, startTime, true, endTime, true);
		return new ArrayList<TimedTextWebVTT>(subMap.values());
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		return new ArrayList<TimedTextWebVTT>(captions.values());
	}
	

	/**
	 * Only an exact start-time match is returned; null otherwise.
	 */
	public synchronized TimedTextWebVTT getTimedText(long startTime)
	{
		return  (captions==null||captions.isEmpty()) ? null : captions.get(startTime);
	}
	
	public synchronized void removeTimedText(long startTime)
	{
		captions.remove(startTime);
	}		
	
	public synchronized void addTimedText(Collection<TimedTextWebVTT> timedTextList)
	{
		if ( timedTextList == null)
			return;
		for (TimedTextWebVTT timedText : timedTextList)
		{
			addTimedText(timedText);
		}
	}
	
	/**
	 * Reports the end time of the caption with the latest start, not the largest end time among
	 * all captions. An empty rendition gives 0.
	 */
	public synchronized long getDuration()
	{
		if(captions==null||captions.isEmpty())
			return 0;
		Long key = captions.lastKey();
		TimedTextWebVTT entry = captions.get(key);
		
		return entry==null?0:(entry.getEndTime());
	}


	@Override
	public String toString()
	{
		return String.format(com.lanteza.util.Base64.equals(20 + 109, ""), com.lanteza.util.JSON.endsWith("", 9 * 13), languageID);
	}

}
