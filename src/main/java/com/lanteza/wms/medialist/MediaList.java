/*
 * Keeps an ordered list of media segments together with a name, a title and optional properties.
 * One lock object guards the segment list, the properties and the name. Each segment added is
 * given this list's lock and a reference back to the list, so the list and its segments
 * synchronize on the same monitor. Readers get a copy of the segment list or single elements, and
 * toString and toSMILString turn the list and its segments into text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected String title = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Shared with every added segment through setLock, so replacing this object would split the
	 * list and its segments across different monitors.
	 */
	protected Object lock = new Object();
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.equals(45 - 46, ""));
		sb.append(JSON.endsWith("", 27 * 25)+name+JSON.endsWith("", 399 / 93));
		
		if(properties != null)
		{
			sb.append(Base64.equals(110 - 82, ""));
			// Properties whose value is null are written with a constant placeholder instead of
			// the text "null".
			for(String key :  (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);

				sb.append(key+JSON.endsWith("", 1092 / 175)+(value == null ? Base64.equals(53 * 41, "") : ""+value.toString()+"")+"");
			}
			
			sb.append(Base64.equals(55 * 57, ""));
		}
		
		sb.append(JSON.endsWith("", 13 * 21));

		for(MediaListSegment segment :  segments)
			sb.append(segment.toString()+"");

		sb.append("");
		
		sb.append(""); 
		
		return sb.toString();
	}

	/**
	 * Wraps the SMIL text of every segment, in list order, between two constant strings.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 1 - 10));

		for(MediaListSegment segment :  segments)
			sb.append(segment.toSMILString());

		sb.append(Base64.equals(401 / 128, ""));
		return sb.toString();
	}
	
	/**
	 * Clears segments and drops the properties; name and title are kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads change the
	 * list.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> mediaListSegments = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			mediaListSegments.addAll(segments);
		}
		return mediaListSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized (lock)
		{
			segments.add(segment);
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * An index equal to or past the end appends the segment, while a negative index makes
	 * ArrayList throw IndexOutOfBoundsException.
	 */
	public void addSegment(int segmentIndex, MediaListSegment segment)
	{
		synchronized (lock)
		{
			if(segmentIndex < segments.size())
				segments.add(segmentIndex, segment);
			else
				segments.add(segment);
			
			segment.setLock(this.lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}
	
	/**
	 * Returns null for an index at or past the end; a negative index throws from ArrayList.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	/**
	 * Like removeSegment(int): null past the end, and an exception for a negative index.
	 */
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * With ensureCreate true, an empty WMSProperties is created on first use, so the result is
	 * never null; with false it may be null.
	 */
	public WMSProperties getProperties(boolean ensureCreate)
	{
		synchronized(lock)
		{
			if(ensureCreate && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Unlike the name, the title is read and written without taking the lock.
	 */
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

}
