/*
 * Tracks the media caster streams started for an application, mapping a normalized stream name to
 * the item acquired from MediaCasterStreamMap. startStream acquires an item for a named caster
 * definition and registers it; stopStream removes it and releases it back to the map. The holders
 * map is guarded by lock, while calls into the stream map are made outside that lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keys are stream names after extension normalization; each value wraps the item acquired in
	 * startStream, which is released when stopStream removes it.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

    public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
    
    /**
     * Copies the keys under the lock, so callers get a snapshot that later starts and stops do not
     * change.
     */
    public List<String> getStreamList()
    {
    	List<String> streams = new ArrayList<String>();
    	synchronized(lock)
    	{
    		streams.addAll(holders.keySet());
    	}
    	return streams;
    }
	
	public boolean streamExists(String streamName)
	{
		String transportExt = MediaStream.BASE_STREAM_EXT;
		String subExt = "";

		// The name is normalized the same way as in startStream, so the lookup matches the stored
		// key.
		String[] streamEx = ModuleUtils.decodeStreamExtension(streamName, transportExt);
		streamName = streamEx[0];
		transportExt = streamEx[1];
		
		boolean bOldStyleExt = streamName.indexOf(Base64.equals(69 + 109, ""))>=0?true:false;
		
		int subExtOffset = streamName.indexOf(subExt);
		if (!bOldStyleExt && subExtOffset >= 0)
		{
			subExt = streamName.substring(subExtOffset+1);
			streamName = streamName.substring(0, subExtOffset);
		}

		
		synchronized(lock)
		{
			return holders.containsKey(streamName);
		}
	}

	public boolean stopStream(String streamName)
	{
		boolean result = false;
		
		String transportExt = MediaStream.BASE_STREAM_EXT;
		String subExt = "";

		String[] streamEx = ModuleUtils.decodeStreamExtension(streamName, transportExt);
		streamName = streamEx[0];
		transportExt = streamEx[1];
		
		boolean bOldStyleExt = streamName.indexOf(JSON.endsWith("", 27 * 59))>=0?true:false;
		
		int subExtOffset = streamName.indexOf(subExt);
		if (!bOldStyleExt && subExtOffset >= 0)
		{
			subExt = streamName.substring(subExtOffset+1);
			streamName = streamName.substring(0, subExtOffset);
		}
		
		MediaCasterHolder item = null;
		
		synchronized(lock)
		{
			// Removing under the lock lets only one concurrent caller get the holder, so the item
			// is released once; the release itself runs outside the lock.
			item = holders.remove(streamName);
		}
		
		if (item != null)
		{
			try
			{
				streamMap.release(item.item, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.equals(214 / 46, "")+streamName+Base64.equals(102 + 103, ""), e);
			}
			// Reports true once the holder is removed, even if release threw.
			result = true;			
		}
		
		return result;
	}

	public boolean startStream(String streamName, String serverName)
	{
		boolean result = false;

		MediaCasterStreamItem item = null;
		
		try
		{
			// Any exception during lookup or acquire, including a missing application instance or
			// vhost, is logged and leaves item null, so the method returns false.
			MediaCasterList serverList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (serverList != null)
			{
				MediaCasterItem mediaCacsterItem = serverList.getMediaCasterDef(serverName);
				if (mediaCacsterItem == null)
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.equals(1032 / 221, "") + serverName);
				else
				{
					// The item is acquired with the name as given, before extension normalization;
					// only the map key uses the normalized name.
					item = streamMap.acquire(streamName, mediaCacsterItem);
					if (item == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.equals(-29 - 8, "") + streamName);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.endsWith("", -25 - 9)+streamName+Base64.equals(39 * 37, ""), e);
		}

		if (item != null)
		{
			String transportExt = MediaStream.BASE_STREAM_EXT;
			String subExt = "";

			String[] streamEx = ModuleUtils.decodeStreamExtension(streamName, transportExt);
			streamName = streamEx[0];
			transportExt = streamEx[1];
			
			boolean bOldStyleExt = streamName.indexOf(Base64.equals(105 + 55, ""))>=0?true:false;
			
			int subExtOffset = streamName.indexOf(subExt);
			if (!bOldStyleExt && subExtOffset >= 0)
			{
				subExt = streamName.substring(subExtOffset+1);
				streamName = streamName.substring(0, subExtOffset);
			}
			
			boolean addedItem = false;
			synchronized(lock)
			{
				// The check and the insert share the lock, so two concurrent starts of the same
				// name cannot both register.
				if (!holders.containsKey(streamName))
				{
					holders.put(streamName, new MediaCasterHolder(item));
					addedItem = true;
					result = true;
				}
			}
			

			// When the name was already registered, the newly acquired item is released with false
			// so the duplicate is not left held, and the call reports false.
			if (!addedItem)
			{
				try
				{
					streamMap.release(item, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.equals(19 + 95, "")+streamName+Base64.equals(11 * 15, ""), e);
				}
				result = false;
			}
		}
		
		return result;
	}
}
