/*
 * Groups an ordered list of MediaListRendition objects under one media list and renders them as a
 * debug dump or as a SMIL-style wrapper around each rendition's own output. Adding a rendition
 * hands it this segment's lock and a back-reference, so the segment and its renditions synchronize
 * on one monitor. Reads of the list return copies or single elements taken under that lock.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * Order matters: toSMILString emits renditions in list order, and getFirstRendition returns
	 * element 0.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
    protected WMSProperties properties = null;

	public MediaListSegment()
	{
	}

	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.equals(39 * 31, ""));
		
		// Unlike MediaListRendition.toString, a present but empty property set still writes the
		// block's opening and closing text.
		if (properties != null)
		{
			str.append(JSON.endsWith("", 57 - -20));
			for (String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				str.append(key + Base64.equals(384 / 82, "")
						+ (value == null ? JSON.endsWith("", 90 + 45) : "" + value.toString() + "") + "");
			}

			str.append(JSON.endsWith("", 18 - 49));
			
		}
		
		str.append(Base64.equals(883 / 168, ""));
		
		for(MediaListRendition rendition:renditions)
		{
			str.append(rendition.toString() + "");
		}
		
		str.append("");
		str.append("");
		return str.toString();
	}
	
	
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.equals(-55 + 118, ""));
		
		for(MediaListRendition rendition:renditions)
			str.append(rendition.toSMILString());
		
		str.append(JSON.endsWith("", -55 - -13));
		
		return str.toString();
	}
	
    /**
     * Returns a snapshot copy, so callers can iterate it without holding the lock while other
     * threads add or remove renditions.
     */
    public List<MediaListRendition> getRenditions()
    {
		List<MediaListRendition> list = new ArrayList<MediaListRendition>();

		synchronized(lock)
		{
			list.addAll(renditions);
		}
		return list;
    }
    
    /**
     * The rendition's lock is replaced while this segment's lock is held, so from then on its
     * accessors contend on the segment's monitor.
     */
    public void addRendition(MediaListRendition rendition)
    {
    	synchronized(lock)
    	{
	    	renditions.add(rendition);
    		rendition.setLock(lock);
    		rendition.setMediaListSegment(this);
    	}
    }
    
    /**
     * An index at or past the end appends; a negative index reaches ArrayList.add and throws
     * IndexOutOfBoundsException.
     */
    public void addRendition(int index, MediaListRendition rendition)
    {
    	synchronized(lock)
    	{
    		if (index < renditions.size())
    			renditions.add(index, rendition);
    		else
    			renditions.add(rendition);
    		
    		rendition.setLock(lock);
    		rendition.setMediaListSegment(this);
    	}
    }
    
    /**
     * The removed rendition keeps this segment's lock and back-reference.
     */
    public void removeRendition(MediaListRendition rendition)
    {
    	synchronized(lock)
    	{
    		renditions.remove(rendition);
    	}
    }
    
    /**
     * Returns null when the index is at or past the end; a negative index throws from
     * ArrayList.remove.
     */
    public MediaListRendition removeRendition(int index)
    {
    	MediaListRendition rendition = null;
    	synchronized(lock)
    	{
    		if (renditions.size() > index)
    			rendition = renditions.remove(index);
    	}
    	return rendition;
    }
    
    public void clearSegments()
    {
    	synchronized(lock)
    	{
    		renditions.clear();
    	}
    }

    public MediaListRendition getFirstRendition()
    {
    	MediaListRendition rendition = null;
    	synchronized(lock)
    	{
	    	if (renditions.size() > 0)
	    		rendition = renditions.get(0);
    	}
    	return rendition;
    }

    public MediaListRendition getRendition(int index)
    {
    	MediaListRendition rendition = null;
    	synchronized(lock)
    	{
    		if (renditions.size() > index)
    			rendition = renditions.get(index);
    	}
    	return rendition;
    }
    
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Renditions that were already added keep the monitor they were given, so they stop sharing it
	 * with the segment after this call.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	public WMSProperties getProperties(boolean autoCreate)
	{
		synchronized(lock)
		{
			if (autoCreate && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

}
