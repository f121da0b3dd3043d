/*
 * Keeps push publish state shared per virtual host: named profile property maps and a counter
 * guarded by one lock, and a table of cross sessions guarded by another. doWatchdog, when called,
 * drops cross sessions that report themselves invalid, at most once per five seconds.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	private IVHost vHost = null;
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	private Object profileLock = new Object();
	private int mapIndex = 0;

	private long lastWatchdogTime = -1;
	private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
	private Object crossSessionLock = new Object();

	public PushPublishContext(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Returns the stored map itself, or null for an unknown name.
	 */
	public HashMap<String, String> getProfileData(String profileName)
	{
		HashMap<String, String> profileData = null;
		
		synchronized(profileLock)
		{
			profileData = profileDataMap.get(profileName);
		}
		
		return profileData;
	}

	public void putProfileData(String profileName, HashMap<String, String> profileHashMap)
	{
		synchronized(profileLock)
		{
			profileDataMap.put(profileName, profileHashMap);
		}
	}
	
	/**
	 * Shares profileLock with the profile map; the first call returns 1.
	 */
	public int getNextMapIndex()
	{
		synchronized(profileLock)
		{
			mapIndex++;
			return mapIndex;
		}
	}

	public void putCrossSession(String crossSessionId, IPushPublishCrossSession crossSession)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(crossSessionId, crossSession);
		}
	}
	
	public IPushPublishCrossSession getCrossSession(String crossSessionId)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.get(crossSessionId);
		}
	}
	
	public IPushPublishCrossSession removeCrossSession(String crossSessionId)
	{
		synchronized(crossSessionLock)
		{
			return crossSessions.remove(crossSessionId);
		}
	}
	
	public void doWatchdog()
	{
		try
		{
			// Example: with lastWatchdogTime at 10000, a call at 15000 is skipped because 5000 is
			// not greater than 5000, while one at 15001 sweeps.
			long now = System.currentTimeMillis();
			
			// Only go ahead and try to flush old cross session entries every 5 seconds
			if(lastWatchdogTime < 0 || (now - lastWatchdogTime) > 5000)
			{
				lastWatchdogTime = now;

				synchronized(crossSessionLock)
				{
					// Iterator.remove deletes entries during the walk without a
					// ConcurrentModificationException.
					Iterator<Map.Entry<String, IPushPublishCrossSession>> it = crossSessions.entrySet().iterator();
					while(it.hasNext())
					{
						IPushPublishCrossSession crossSession = it.next().getValue();
						
						if(!crossSession.isSessionValid())
							it.remove();
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged rather than thrown to the caller.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -22 - 41), e);
		}
	}
	
	/**
	 * Returning the lock lets a caller hold it across several cross-session calls.
	 */
	public Object getCrossSessionLock()
	{
		return this.crossSessionLock;
	}
}
