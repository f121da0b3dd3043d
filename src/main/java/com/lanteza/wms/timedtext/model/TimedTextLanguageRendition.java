/*
 * Collects the caption entries for one language, keyed by start time in a TreeMap. Lookups and
 * listings therefore run in ascending time order. Methods that touch the map or lastTimedText are
 * synchronized on this instance, and every list they return is a fresh copy.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRendition
{
	private final static Class<TimedTextLanguageRendition> ownerClass = TimedTextLanguageRendition.class;
	protected String languageID = null;
	/**
	 * Keyed by start time, so adding an entry whose start time is already present replaces the
	 * earlier one.
	 */
	private TreeMap<Long, TimedTextEntry> timedTextMap = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();

	/**
	 * The entry most recently passed to addTimedText, which is not necessarily the one with the
	 * latest start time.
	 */
	private TimedTextEntry lastTimedText = null;

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}
	
	public void setLanguageID(String languageID)
	{
		this.languageID = languageID;
	}

	public synchronized void clearTimedText()
	{
		timedTextMap.clear();
		lastTimedText = null;
	}

	/**
	 * Null entries are ignored.
	 */
	public synchronized void addTimedText(TimedTextEntry timedText)
	{
		if(timedText != null)
		{
			timedTextMap.put(timedText.getStartTime(), timedText);
			lastTimedText = timedText;
		}
	}
	
	/**
	 * Returns the removed entry, or null if no entry starts at exactly that time. This does not
	 * change lastTimedText.
	 */
	public synchronized TimedTextEntry removeTimedText(long startTime)
	{
		return timedTextMap.remove(startTime);
	}
	
	/**
	 * Adds in the collection's iteration order, so among duplicate start times the last one wins
	 * and lastTimedText ends as the final non-null item.
	 */
	public synchronized void addTimedText(Collection<TimedTextEntry> timedTextList)
	{
		if(timedTextList == null)
			return;
		
		for(TimedTextEntry entry : timedTextList)
		{
			addTimedText(entry);
		}
	}
	
	public TimedTextEntry getLastTimedText()
	{
		return this.lastTimedText;
	}
	
	public synchronized int getNumberCaptions()
	{
		if(this.timedTextMap == null)
			return 0;
		
		return this.timedTextMap.size();
	}

	/**
	 * Returns a copy of the start times in ascending order.
	 */
	public synchronized List<Long> getTimedTextKeys()
	{
		List<Long> keys = new ArrayList<Long>();
		keys.addAll(this.timedTextMap.keySet());
		return keys;
	}
	
	/**
	 * Both bounds are inclusive. Any exception from the copy, such as startTime being greater than
	 * endTime, yields an empty list.
	 */
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		try
		{
			TreeMap<Long, TimedTextEntry> tMap = TreeMapUtils.subMapCopy(this.timedTextMap, startTime, true, endTime, true);
			return new ArrayList<TimedTextEntry>(tMap.values());
		}
		catch(Exception e)
		{}
		
		return new ArrayList<TimedTextEntry>();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(this.timedTextMap.values());
	}
	
	/**
	 * Matches only an exact start time. It does not find an entry whose span merely covers
	 * timeStamp.
	 */
	public synchronized TimedTextEntry getTimedText(long timeStamp)
	{
		if(this.timedTextMap == null || this.timedTextMap.isEmpty())
			return null;
		
		return this.timedTextMap.get(timeStamp);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals(260 / 54, ""), Base64.equals(55 * 17, ""), languageID, StringUtils.toStringList(properties));
	}

}
