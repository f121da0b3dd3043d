/*
 * Keeps the per-host table of HTTP streamer sessions by session id, together with a two-way
 * mapping between HTTP origin ids and session ids. All three maps are guarded by one shared lock
 * object. Session ids come from the server's client id generator. Plain sessions give their id
 * back on removal. Origin sessions keep their id and are only marked with a removal time; the
 * watchdog releases the id once an hour has passed with no live session using it. Timeout checks
 * shut sessions down and then notify registered listeners and the application. The notifications
 * run outside the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	/**
	 * Grace period, in milliseconds, before a removed origin session's id is released (3,600,000
	 * ms = 1 hour).
	 */
	public static final int HTTPORIGINMAP_TIMEOUT = 3600000;

	/**
	 * Guards sessions and both origin maps. It is exposed through getLock so callers can hold it
	 * across several calls.
	 */
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	/**
	 * The two origin maps hold the same HTTPOriginSession objects, indexed by origin id and by
	 * session id.
	 */
	private Map<String, HTTPOriginSession> httpOriginSessionsByOriginId = new HashMap<String, HTTPOriginSession>();
	private Map<String, HTTPOriginSession> httpOriginSessionsBySessionId = new HashMap<String, HTTPOriginSession>();
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@NoMBean
	public void doWatchdog()
	{
		try
		{
			checkHTTPOriginTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.endsWith("", 46 - 44), e);
		}
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Works on a snapshot taken under the lock and takes the lock again for each entry, so the
	 * whole map is never held locked for the full scan. An entry is released only if it has a
	 * removal time, no live session uses its id, and at least an hour has passed. For example,
	 * removed at T and checked at T + 3,600,000 ms, it is released.
	 */
	public void checkHTTPOriginTimeout()
	{
		List<HTTPOriginSession> l = null;
		synchronized (lock)
		{
			if (httpOriginSessionsByOriginId.size() > 0)
			{
				l = new ArrayList<HTTPOriginSession>();
				l.addAll(httpOriginSessionsByOriginId.values());
			}
		}
		
		if (l == null)
			return;
		
		long now = System.currentTimeMillis();
		for (HTTPOriginSession os : l)
		{
			boolean doRelease = false;
			synchronized (lock)
			{
				if (os.lastRemoveTC < 0)
					continue;

				if (sessions.containsKey(os.sessionId))
					continue;

				if ((now - os.lastRemoveTC) < HTTPORIGINMAP_TIMEOUT)
					continue;
				
				httpOriginSessionsByOriginId.remove(os.httpOriginId);
				httpOriginSessionsBySessionId.remove(os.sessionId);
				doRelease = true;
			}

			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(JSON.endsWith("", 31 * 41) + os.httpOriginId + "" + os.sessionId + JSON.endsWith("", -6 - 57));

			if (doRelease)
				releaseSessionId(os.sessionId);
		}
	}

	/**
	 * Returns the same session id for an origin id until the watchdog drops the mapping. The first
	 * call creates a new id.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		HTTPOriginSession os = null;
		String sessionId = null;
		boolean isNew = false;

		synchronized (lock)
		{
			os = httpOriginSessionsByOriginId.get(httpOriginId);
			if (os == null)
			{
				os = new HTTPOriginSession();
				os.sessionId = getNextSessionId();
				os.httpOriginId = httpOriginId;
				httpOriginSessionsByOriginId.put(httpOriginId, os);
				httpOriginSessionsBySessionId.put(os.sessionId, os);
				isNew = true;
			}
			sessionId = os.sessionId;
		}

		if (isNew)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.equals(13 * 49, "") + os.httpOriginId + "" + os.sessionId + Base64.equals(101 + 42, ""));

		return sessionId;
	}

	/**
	 * Only records the removal time. The mapping stays in place so the origin id keeps its session
	 * id during the grace period.
	 */
	public void removeHTTPOriginSession(String sessionId)
	{
		HTTPOriginSession os = null;

		synchronized (lock)
		{
			os = httpOriginSessionsBySessionId.get(sessionId);
			if (os != null)
				os.lastRemoveTC = System.currentTimeMillis();
		}

		if (os != null)
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).info(Base64.equals(21 * 57, "") + os.httpOriginId + "" + os.sessionId + Base64.equals(-9 - 43, ""));
	}

	/**
	 * For each timed-out session, shutdownLocked and the removal run while both the table lock and
	 * the session's own lock are held. shutdown and all notifications run after those locks are
	 * released. Each notification has its own try block, so one failure does not skip the rest.
	 */
	public void checkTimeout(long timeout)
	{
		List<String> sessionIdList = getSessionIds();
		for (String sessionId : sessionIdList)
		{
			if (sessionId == null)
				continue;

			boolean isTimeout = false;
			IHTTPStreamerSession httpStreamerSession = null;
			IApplicationInstance appInst = null;
			synchronized (lock)
			{
				httpStreamerSession = sessions.get(sessionId);
				if (httpStreamerSession == null)
					continue;

				synchronized (httpStreamerSession.getLock())
				{
					if (httpStreamerSession.isTimeout(timeout))
					{
						isTimeout = true;

						appInst = httpStreamerSession.getAppInstance();
						
						try
						{
							((HTTPStreamerSessionBase)httpStreamerSession).shutdownLocked();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.endsWith("", 75 - 55), e);
						}
					}
				}
				
				if (isTimeout)
					removeSession(sessionId);
			}

			if (isTimeout)
			{
				try
				{
					httpStreamerSession.shutdown();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.equals(368 / 99, ""), e);
				}

				try
				{
					notifySessionDestroy(httpStreamerSession);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.equals(-1 - -31, ""), e);
				}

				if (appInst != null)
				{
					try
					{
						appInst.notifyHTTPSessionDestroy(httpStreamerSession);
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(JSON.endsWith("", 27 * 15), e);
					}

					try
					{
						appInst.getModFunctions().onHTTPSessionDestroy(httpStreamerSession);						
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.equals(53 * 11, ""), e);
					}
					
					if (httpStreamerSession instanceof IHTTPSessionNotify)
					{
						try
						{
							((IHTTPSessionNotify) httpStreamerSession).notifyHTTPSessionDestroy(appInst, httpStreamerSession);
						} 
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.equals(410 / 61, ""), e);
						}
					}
				}
			}
		}
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}

	/**
	 * A positive numeric tryId is offered to the generator first. A zero, negative or unparsable
	 * id, or a rejected one, falls back to the next free id.
	 */
	public String getNextSessionId(String tryId)
	{
		int reqId = -1;
		int sessId = -1;

		if (tryId != null)
		{
			try
			{
				reqId = Integer.parseInt(tryId);
			}
			catch (Exception e)
			{

			}
		}

		RandomIdGenerator ri = Server.getInstance().getClientIdGenerator();

		if (reqId > 0)
			sessId = ri.tryToGetId(reqId);

		if (sessId <= 0)
			sessId = ri.getNextId();

		return sessId + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int intSessionId = -1;

		try
		{
			intSessionId = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{

		}

		// Ids that are unparsable or negative are ignored.
		if (intSessionId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(intSessionId);
	}
	
	public List<String> getSessionIds()
	{
		List<String> sessionIdList = new ArrayList<String>();
		synchronized (lock)
		{
			sessionIdList.addAll(sessions.keySet());
		}
		
		return sessionIdList;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;

		synchronized (lock)
		{
			if (sessionId != null)
				httpStreamerSession = sessions.get(sessionId);
		}
		
		return httpStreamerSession;
	}
	
	/**
	 * Same as getSession, but also updates the session's last-access time while the lock is held.
	 * The touch flag itself is not read.
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		IHTTPStreamerSession httpStreamerSession = null;

		synchronized (lock)
		{
			if (sessionId != null)
				httpStreamerSession = sessions.get(sessionId);
			
			if (httpStreamerSession != null)
				httpStreamerSession.touch(System.currentTimeMillis());
		}

		return httpStreamerSession;
	}
	
	/**
	 * Origin sessions keep their id, which checkHTTPOriginTimeout releases later. Other ids,
	 * including ids with no session, go straight back to the generator.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpStreamerSession = null;
		boolean releaseSession = true;
		
		synchronized (lock)
		{
			httpStreamerSession = sessions.remove(sessionId);
			if (httpStreamerSession != null && httpStreamerSession.isHTTPOrigin())
			{
				removeHTTPOriginSession(sessionId);
				releaseSession = false;
			}
		}
		
		if (releaseSession)
			releaseSessionId(sessionId);
		
		return httpStreamerSession;
	}

	/**
	 * Stamps the session with this host and stores it under its own id. An existing entry with the
	 * same id is replaced.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized (lock)
		{
			httpStreamerSession.setVHost(vhost);
			sessions.put(httpStreamerSession.getSessionId(), httpStreamerSession);
		}
		
		return httpStreamerSession;
	}

	public IVHost getVHost()
	{
		return vhost;
		
	}
	
	class HTTPOriginSession
	{
		public String httpOriginId = null;
		public String sessionId = null;
		/**
		 * Stays -1 while the origin's session is live. Otherwise it holds the time of the last
		 * removal.
		 */
		public long lastRemoveTC = -1;
	}

	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied before the loop, so a callback can add or remove listeners safely. An
	 * exception thrown by a listener stops the remaining calls.
	 */
	public void notifySessionCreate(	IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;

		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
		
		for (IHTTPStreamerSessionNotify listener : listeners)
		{
			listener.onHTTPStreamerSessionCreate(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;

		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}

		for (IHTTPStreamerSessionNotify listener : listeners)
		{
			listener.onHTTPStreamerSessionDestroy(session);
		}
	}

}
