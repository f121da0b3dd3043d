/*
 * Keeps a set of names, guarded by synchronizing on the set itself, along with a group name, an
 * id, a media list, optional properties and a transcode flag. Each method that changes the set
 * clears the cached hash string, so the next toHashString call rebuilds it from the group name
 * followed by the sorted names.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * This set is also the lock for hashString.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.endsWith("",54+55);
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	private boolean transcodeResult = false;

	public MediaStreamMapGroup()
	{
	}
	
	public boolean add(String name)
	{
		boolean result = false;
		
		synchronized(names)
		{
			// The cache is cleared inside the same lock as the change, so a cached string never
			// outlives the set it was built from.
			hashString = null;
			result = names.add(name);
		}
		
		return result;
	}
	
	public boolean addAll(Collection<String> nameList)
	{
		boolean result = false;
		
		synchronized(names)
		{
			hashString = null;
			result = names.addAll(nameList);
		}
		
		return result;
	}
	
	public boolean remove(String name)
	{
		boolean result = false;
		
		synchronized(names)
		{
			hashString = null;
			result = names.remove(name);
		}
		
		return result;
	}
	
	public boolean contains(String name)
	{
		boolean result = false;
		
		synchronized(names)
		{
			result = names.contains(name);
		}
		
		return result;
	}
	
	public void addNamesToSet(Set<String> setOut)
	{
		synchronized(names)
		{
			setOut.addAll(names);
		}
	}
	
	/**
	 * Returns a copy, so changes to it do not reach the group.
	 */
	public Set<String> getNames()
	{
		Set<String> setOut = new HashSet<String>();
		synchronized(names)
		{
			setOut.addAll(names);
		}
		
		return setOut;
	}
	
	/**
	 * The cache check and the rebuild take the lock separately, and the names are read again in
	 * the second block. For example, with name "g" and names {"b","a"}, sorting gives "gab".
	 */
	public String toHashString()
	{
		synchronized(names)
		{
			if(hashString!=null)
				return hashString;
		}

		String hsh = "";
		hsh+=name+"";
		
		List<String> lst = new ArrayList<String>();
		synchronized(names)
		{
			lst.addAll(names);
			
			Collections.sort(lst);
	
			for(String n : lst)
				hsh+=n+"";
			
			hashString=hsh;
		}
		
		return hsh;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	/**
	 * Creates the properties on demand, whereas getProperties() without an argument can return
	 * null.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		if(createIfNull && properties == null)
			properties = new WMSProperties();
		return this.properties;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}
	
}
