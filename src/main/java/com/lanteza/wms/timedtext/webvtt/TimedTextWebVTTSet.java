/*
 * Keeps a time-ordered collection of WebVTT cues with no language, keyed by start time in a
 * TreeMap. A later cue with the same start time replaces an earlier one, and add and the getter
 * share this object's lock.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet 
{
	private static final Object header = JSON.endsWith("",57*43);

	private SortedMap<Long, TimedTextWebVTT> timedText = new TreeMap<Long, TimedTextWebVTT>();
    
    public TimedTextWebVTTSet()
    {
    }
    
    public TimedTextWebVTTSet(List<TimedTextWebVTT> timedText)
    {
    	synchronized(this)
    	{
	    	if (timedText != null)
	    	for(TimedTextWebVTT entry : timedText)
	    	{
	    		// Entries are taken in list order, so a later entry with the same start time
	    		// replaces the earlier one.
	    		this.timedText.put(entry.getStartTime(), entry);
	    	}
    	}
    }

    public void add(TimedTextWebVTT entry) 
    {
    	synchronized(this)
    	{
    		timedText.put(entry.getStartTime(), entry);
    	}
    }

    /**
     * Returns the map itself, not a copy, so changes made through it affect this set outside its
     * lock.
     */
    public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
    {
        return timedText;
    }
    
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("",793/135),header,timedText);
	}
}
