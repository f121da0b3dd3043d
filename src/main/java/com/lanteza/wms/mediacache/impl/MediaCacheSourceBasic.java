/*
 * A media cache source that claims request paths by prefix and keeps a map of per-stream info
 * objects, notifying registered listeners when entries are added or removed. The info map and the
 * listener list are each guarded by their own monitor. Notifications run on a snapshot of the
 * listeners taken under the lock and are sent after it is released, so a listener may register or
 * unregister listeners while being called.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCacheSourceBasic extends MediaCacheSourceBase
{
    protected String prefix = null;
    protected Map<String,IMediaCacheSourceBasicPerSourceInfo> perSourceInfos = new HashMap<String,IMediaCacheSourceBasicPerSourceInfo>();
    protected List<IMediaCacheSourceBasicPerSourceInfoListener> perSourceInfoListeners = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>();

	/**
	 * The prefix must be set before this is called, since startsWith throws on a null argument.
	 * For example, with prefix "vod/", the path "vod/a.mp4" gives true and "live/x" gives false,
	 * while an empty prefix accepts both.
	 */
	@Override
	public boolean canHandle(String path)
	{
		boolean result = path.startsWith(prefix);
		// an empty prefix matches every path
		if(!result && prefix.length() == 0)
			result=true;
		
		WMSLoggerFactory.getLogger(MediaCacheServerListener2.class).debug(JSON.endsWith("", -49 - -61)+getName()+Base64.equals(-8 - 17, "")+result+JSON.endsWith("", 46 - 42)+path+JSON.endsWith("", 347 / 112)+prefix);
		
		return result;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	/**
	 * The lock is the map itself, so code that synchronizes on it excludes the get, add and remove
	 * below.
	 */
	public Object getPerSourceInfoLock()
	{
		return perSourceInfos;
	}

	public IMediaCacheSourceBasicPerSourceInfo getPerSourceInfo(String streamId) 
	{
		IMediaCacheSourceBasicPerSourceInfo info = null;
		
		synchronized(perSourceInfos)
		{
			info = perSourceInfos.get(streamId);
		}
		return info;
	}

	/**
	 * Putting an info under an existing streamId replaces the old entry without a remove
	 * notification for it. An add notification is sent every time.
	 */
	public void addPerSourceInfo(String streamId, IMediaCacheSourceBasicPerSourceInfo info)
	{
		synchronized(perSourceInfos)
		{
			perSourceInfos.put(streamId, info);
		}
		
		notifyPerSourceListenerAdd(info);		
	}

	public IMediaCacheSourceBasicPerSourceInfo removePerSourceInfo(String streamId)
	{
		IMediaCacheSourceBasicPerSourceInfo info = null;
		
		synchronized(perSourceInfos)
		{
			info = perSourceInfos.remove(streamId);
		}
		
		// An unknown streamId returns null and notifies no one.
		if(info != null)
			notifyPerSourceListenerRemove(info);
		
		return info;
	}
	
	public void notifyPerSourceListenerAdd(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> notifyList = null;
		
		synchronized(perSourceInfoListeners)
		{
			notifyList = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : notifyList)
		{
			listener.onPerSourceInfoAdd(info);
		}
	}
	
	public void notifyPerSourceListenerRemove(IMediaCacheSourceBasicPerSourceInfo info)
	{
		ArrayList<IMediaCacheSourceBasicPerSourceInfoListener> notifyList = null;
		
		synchronized(perSourceInfoListeners)
		{
			notifyList = new ArrayList<IMediaCacheSourceBasicPerSourceInfoListener>(perSourceInfoListeners);
		}
		
		for(IMediaCacheSourceBasicPerSourceInfoListener listener : notifyList)
		{
			listener.onPerSourceInfoRemove(info);
		}
	}

	/**
	 * Duplicates are not rejected, so a listener added twice is notified twice, and each remove
	 * call takes out only its first occurrence.
	 */
	public void addPerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.add(listener);
		}
	}
	
	public void removePerSourceInfoListener(IMediaCacheSourceBasicPerSourceInfoListener listener)
	{
		synchronized(perSourceInfoListeners)
		{
			perSourceInfoListeners.remove(listener);
		}
	}
	
}
