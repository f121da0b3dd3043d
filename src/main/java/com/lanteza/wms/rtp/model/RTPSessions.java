/*
 * Keeps a per-virtual-host registry of RTP sessions keyed by session id, plus a list of listeners
 * told when sessions are created or destroyed. Ids come from the server-wide client id generator
 * and are handed back to it when a session is removed. The session map and the listener list are
 * each guarded by synchronizing on the collection itself, so threads can add, look up and remove
 * sessions concurrently.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null; 
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getNextSessionId()
	{
		
		// The numeric id becomes a string by concatenation; releaseSessionId parses it back, so
		// only numeric ids get returned to the generator.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	public List<String> getSessionIds()
	{		
		// Returns a snapshot copy, so later map changes do not affect the caller's list.
		List<String> array = new ArrayList<String>();
		synchronized(sessions)
		{
			array.addAll(sessions.keySet());
		}
		return array;
	}
	
	public void releaseSessionId(String sessionId)
	{
		int id=-1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{
			
		}
		// A non-numeric or negative id leaves id below zero, for example "abc" stays -1, so
		// nothing is released.
		if (id < 0)
			return;
		Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession streamSession = null;
		
		synchronized(sessions)
		{
			streamSession = sessions.get(sessionId);
		}
		return streamSession;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession streamSession = null;
		synchronized(sessions)
		{
			streamSession = sessions.remove(sessionId);
		}
		// The id is released even when no session was stored under it, after which
		// getNextSessionId may hand it out again.
		releaseSessionId(sessionId);
		
		return streamSession;
	}

	public RTPSession removeSession(RTPSession streamSession)
	{
		RTPSession ssout = null;
		synchronized(sessions)
		{
			ssout = sessions.remove(streamSession.getSessionId());
		}
		releaseSessionId(streamSession.getSessionId());
		return ssout;
	}
	
	public RTPSession addSession(RTPSession streamSession)
	{
		synchronized(sessions)
		{
			// The session is bound to this registry's vhost before it becomes visible to lookups.
			streamSession.setVHost(vHost);
			sessions.put(streamSession.getSessionId(), streamSession);
		}
		return streamSession;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	/**
	 * Runs three notifications in order: registered listeners, the application instance, then its
	 * module functions; each has its own try, so one failure is logged and the rest still run.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance,RTPSession session)
	{
		try
		{
			notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 1377), e);
		}
		try
		{
			appInstance.notifyRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 176/33), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 23), e);
		}

	}
	
	public void notifySessionDestroy(IApplicationInstance appInstance,RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.equals(75, ""), e);
		}

		try
		{
			appInstance.notifyRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 227), e);
		}
		
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("", 86), e);
		}
	}
	
	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		synchronized(sessionListeners)
		{
			// Copying under the lock means callbacks run without holding it and may add or remove
			// listeners without breaking the loop.
			listenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		
		for(IRTPSessionNotify notify : listenersCopy)
		{
			notify.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listenersCopy = null;
		synchronized(sessionListeners)
		{
			listenersCopy = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}
		for(IRTPSessionNotify notify : listenersCopy)
		{
			notify.onRTPSessionDestroy(session);
		}
	}
}
