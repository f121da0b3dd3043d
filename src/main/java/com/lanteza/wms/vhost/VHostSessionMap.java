/*
 * Tracks the network sessions of one virtual host and reports write and read backlog figures
 * across them. addSession records each session with its start time. notifySessionOpen later picks
 * an idle handler by protocol code and registers it with the host's idle workers, and
 * removeSession unregisters it. getUnidentifiedSessions lists sessions that never got a handler
 * and have waited too long, or that were opened with an unknown protocol. The map is guarded by
 * this object's lock. Every reporting method copies the keys under that lock, then reads each
 * session's counters outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionExtras;

public class VHostSessionMap
{
	private IVHost vHost = null;
	/**
	 * Keyed by the session object passed to addSession, so each key is also the BaseIoSession
	 * stored in its holder.
	 */
	private Map<Object, VHostSessionHolder> sessions = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vHost)
	{
		this.vHost = vHost;
	}

	/**
	 * A second call with the same session replaces the holder, which drops any idle handler it had
	 * without unregistering it.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder svr = new VHostSessionHolder();
		svr.session = (BaseIoSession) session;
		svr.vhost = vHost;
		svr.startTime = System.currentTimeMillis();
		sessions.put(session, svr);
	}
	
	/**
	 * Returns null, not an empty list, when nothing qualifies. The holders are copied under the
	 * lock and checked without it, so a session opened or removed meanwhile may still be listed.
	 */
	public List<Object> getUnidentifiedSessions(int maxSecondsToHoldSession)
	{
		List<Object> sessionsToClose = null;
		List<VHostSessionHolder> sessionsClone = new ArrayList<VHostSessionHolder>();
		synchronized(this)
		{
			sessionsClone.addAll(sessions.values());
		}
		
		long curTime = System.currentTimeMillis();
		for(VHostSessionHolder session : sessionsClone)
		{
			if (session.idleNotify == null)
			{
				// a negative start time means the session was opened without an idle handler
				if (session.startTime < 0 || curTime - session.startTime > maxSecondsToHoldSession)
				{
					if (sessionsToClose == null)
						sessionsToClose = new ArrayList<Object>();
					
					sessionsToClose.add(session.session);
				}
			}
		}
		
		return sessionsToClose;
	}

	/**
	 * Unregistering here pairs with the registration in notifySessionOpen, so a closed session
	 * stops receiving idle callbacks.
	 */
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder svr = sessions.remove(session);
		if (svr != null && svr.idleNotify != null)
			vHost.getIdleWorkers().unregisterIdleClient(svr.idleNotify);
	}

	/**
	 * Ignores unknown sessions and repeat calls for a session that already has a handler.
	 */
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder svr = sessions.get(session);
		if (svr == null)
			return;
		
		if (svr.idleNotify != null)
			return;
			
		// Marking the start time negative ends the waiting-time check. A session left without a
		// handler by an unknown protocol code is then listed by getUnidentifiedSessions on its
		// next call.
		svr.startTime = -1;

		IIdleNotify idleNotify = null;

		// Codes not listed fall to default and leave idleNotify null.
		switch (protocol)
		{
			case 1:
			case 4:
			{
				idleNotify = new VHostSessionIdleRTMP(svr);
				break;
			}
			case 3:
			case 32:
			case 33:
			{
				idleNotify = new VHostSessionIdleHTTP(svr);
				break;
			}
			case 16:
			{
				idleNotify = new VHostSessionIdleMediaCaster(svr);
				break;
			}
			case 17:
			{
				idleNotify = new VHostSessionIdleNetConnection(svr);
				break;
			}
			case 34:
			case 38:
			{
				idleNotify = new VHostSessionIdleRTSP(svr);
				break;
			}
			case 37:
			{
				idleNotify = new VHostSessionIdleHTTPStreamer(svr);
				break;
			}
			case 40:
			{
				idleNotify = new VHostSessionIdleSIP(svr);
				break;
			}
			default:
				break;
		}

		// Fields are set under the holder's own lock so idle handlers reading through the holder
		// see a consistent client, protocol and handler.
		synchronized (svr)
		{
			svr.client = (Client) client;
			svr.protocol = protocol;
			svr.idleNotify = idleNotify;
		}
		if (idleNotify != null)
			vHost.getIdleWorkers().registerIdleClient(idleNotify);
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessions.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		long sessionBytes = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				int sessionSentBytes = session.getScheduledWriteBytes();
				if (sessionSentBytes > sessionBytes)
				{
					sessionBytes = sessionSentBytes;
				}
			}
		}
		
		return sessionBytes;
	}
	
	/**
	 * Returns the client id of the session with the largest scheduled write bytes. For backlogs
	 * 10, 30 and 20, the id of the 30-byte session wins. Ties keep the first session seen. The
	 * result is 0 when no backlog exceeds 0 or when the winning session has no RtmpSessionInfo
	 * attribute.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long sessionBytes = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				int sessionSentBytes = session.getScheduledWriteBytes();
				if (sessionSentBytes > sessionBytes)
				{
					sessionBytes = sessionSentBytes;
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 4 - -2));
					if (sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
				}
			}
		}
		
		return clientId;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long sessionBytes = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				// Unlike the write figures, the waiting read bytes come from SessionExtras rather
				// than the session itself.
				long sessionRecvBytes = SessionExtras.getMessageBytesWaiting(session);
				if (sessionRecvBytes > sessionBytes)
				{
					sessionBytes = sessionRecvBytes;
				}
			}
		}
		
		return sessionBytes;
	}
	
	/**
	 * Counts sessions with at least one pending write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				if (session.getScheduledWriteRequests() > 0)
					sessionCount++;
			}
		}
		return sessionCount;
	}
	
	public long getScheduledWriteRequests()
	{
		long requests = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				requests += session.getScheduledWriteRequests();
			}
		}
		return requests;
	}
	
	public long getScheduledWriteBytes()
	{
		long bytes = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				bytes += session.getScheduledWriteBytes();
			}
		}
		return bytes;
	}
	
	public long getWaitingReadBytes()
	{
		long bytes = 0;
		IoSession systemSession = null;
		List<IoSession> sessionList = null;
		synchronized (this)
		{
			sessionList = new ArrayList(sessions.keySet());
		}
		if (sessionList != null)
		{
			for (IoSession session : sessionList)
			{
				bytes += SessionExtras.getMessageBytesWaiting(session);
			}
		}
		return bytes;
	}
	
}
