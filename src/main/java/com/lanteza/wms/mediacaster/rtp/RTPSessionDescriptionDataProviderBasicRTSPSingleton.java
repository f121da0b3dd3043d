/*
 * Keeps a process-wide registry that maps a transport id to the Apache MINA IoSession objects
 * registered under it. All access goes through static methods that lock the shared map, so adds
 * and removes from different threads do not interleave, and both log the list size afterwards.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Created eagerly when the class loads; the static methods reach the map only through this
	 * instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
	}
	
	public static void addSession(String transportId, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(transportId);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(transportId, list);
			}
			
			// A list, not a set, so the same session added twice is stored twice.
			list.add(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.equals(22+60, "")+transportId+Base64.equals(58+21, "")+list.size());
		}	
	}
	
	public static void removeSession(String transportId, IoSession ioSession)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> list = instance.sessions.get(transportId);
			// An unknown id gets an empty list registered before the removal, so removing leaves
			// an entry for that id.
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				instance.sessions.put(transportId, list);
			}
			
			// Removes one occurrence at most, and the result is false when the session was not
			// present.
			boolean remove = list.remove(ioSession);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.endsWith("", 1680/248)+transportId+Base64.equals(106+87, "")+list.size()+""+remove);
		}	
	}	
}
