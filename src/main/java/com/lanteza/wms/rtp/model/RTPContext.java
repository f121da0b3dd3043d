/*
 * Holds the RTP state for one virtual host: the session registry, a cache of RTP streams by id,
 * the de-packetizer list, the default packetizer tables for audio, video and stream codecs, and
 * RTSP tunneling sessions keyed by id. Socket-address and UDP port-pair calls are passed to the
 * server's UDP port manager, which the constructor fetches. Packetizer lookups first check the
 * application instance's RTP properties and fall back to the defaults registered in the
 * constructor. The stream cache and the tunneling map are each guarded by locking on the map
 * itself, and doWatchdog removes tunneling sessions that were closed more than ten seconds
 * earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to maintain information that is global to all streaming on a single virtual host.
 */
public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;

	/**
	 * Keyed by RTPStream.getStreamId() and only touched while holding a lock on the map; caching a
	 * second stream with the same id replaces the first.
	 */
	private Map<String, RTPStream> streamCache = new HashMap<String, RTPStream>();
	
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
    /**
     * Fetched from Server.getInstance() in the constructor; every socket-address and port-pair
     * method below passes straight through to it.
     */
    private UDPPortManager udpPortManager = null;
    
	// map from codec to packetizer
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	/**
	 * Keyed by codec id; the put methods replace an existing entry for the same id and do not
	 * lock, so later registration should not run alongside lookups.
	 */
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * This map doubles as the lock returned by getRTSPTunnelingLock, so outside code that
	 * synchronizes on that lock excludes every tunneling method here, doWatchdog included.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();


	public RTPContext(IVHost vhost)
	{
		vHost = vhost;
		sessions = new RTPSessions(vhost);
		
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Default audio RTP packetizers
		this.putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.endsWith("", 52 + 124)));
		// These items are only fallbacks: getAudioPacketizerItem uses them only when the
		// application names no class for the codec, and each item repeats the codec id it is
		// stored under.
		this.putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, Base64.equals(43 * 17, "")));
		this.putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, JSON.endsWith("", 31 * 13)));
		// Default video RTP packetizers
		this.putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.endsWith("", 878 / 188)));
		this.putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.endsWith("", 749 / 128)));
		this.putVideoPacketizerItem(12, new RTPPacketizerItem(9, 12, JSON.endsWith("", 413 / 87)));

		// Default stream RTP packetizer
		this.putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, JSON.endsWith("", 362 / 55)));
	}
	
	/**
	 * Copies the sessions under the lock and then calls shutdown() with the lock released, so slow
	 * shutdowns do not block other tunneling lookups; each expired session is then removed by its
	 * own id under a fresh lock.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> closeTunnelingSessions = null;
		synchronized(rtspTunnelingSessions)
		{
			// An empty map leaves the list null, which skips the loop below.
			if (rtspTunnelingSessions.size() > 0)
			{
				closeTunnelingSessions = new ArrayList<RTSPTunnelingSession>();
				closeTunnelingSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (closeTunnelingSessions != null)
		{
			long timeNow = System.currentTimeMillis();
			for(RTSPTunnelingSession rtspTunnelingSession : closeTunnelingSessions)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				// A negative close time means the session is not closing; otherwise it must be
				// over 10,000 ms old, e.g. closed at 1,000 and checked at 11,001 gives 10,001, so
				// it is shut down, while a check at 11,000 gives exactly 10,000 and keeps it.
				if (closeTime >= 0 && ((timeNow-closeTime) > (1000 * 10)))
				{
					String tunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(tunnelingSessionId);
					}
				}
			}
		}
	}
	
	/**
	 * Both lifecycle hooks have empty bodies; nothing is set up or released through them.
	 */
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * The property name is a fixed prefix joined with FLVUtils.audioCodecToString(codecId); if the
	 * application sets it, a new item naming that class is built on every call, otherwise the
	 * shared default for the codec id is returned, or null when none is registered.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		String classStr = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 71 - 1)+FLVUtils.audioCodecToString(codecId), null);
		if (classStr != null)
			packetizerItem = new RTPPacketizerItem(8, codecId, classStr);
		else
			packetizerItem = audioPacketizerItems.get(new Integer(codecId));
		return packetizerItem;
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem sessionObj)
	{
		audioPacketizerItems.put(new Integer(codecId), sessionObj);
	}
	
	/**
	 * Same lookup as the audio version, using the video codec string and the video defaults.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		String className = appInstance.getRTPProperties().getPropertyStr(Base64.equals(31 * 41, "")+FLVUtils.videoCodecToString(codecId), null);
		if (className != null)
			packetizerItem = new RTPPacketizerItem(9, codecId, className);
		else
			packetizerItem = videoPacketizerItems.get(new Integer(codecId));
		return packetizerItem;
	}
	
	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem sessionObj)
	{
		videoPacketizerItems.put(new Integer(codecId), sessionObj);
	}

	/**
	 * Same lookup again for stream codecs; only codec id 0 has a default, so other ids yield null
	 * unless configured.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		RTPPacketizerItem packetizerItem = null;
		String className = appInstance.getRTPProperties().getPropertyStr(Base64.equals(1075 / 215, "")+FLVUtils.streamCodecToString(codecId), null);
		if (className != null)
			packetizerItem = new RTPPacketizerItem(0, codecId, className);
		else
			packetizerItem = streamPacketizerItems.get(new Integer(codecId));
		return packetizerItem;
	}
	
	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem sessionObj)
	{
		streamPacketizerItems.put(new Integer(codecId), sessionObj);
	}
	
	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's own lock, so callers that hold it are coordinated with that
	 * manager's allocations.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int startingPort)
	{
		return udpPortManager.acquireUDPPortPair(startingPort);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streamCache)
		{
			streamCache.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	/**
	 * Removes as well as returns, so a cached stream can be taken only once; an unknown id returns
	 * null.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streamCache)
		{
			rtpStream = streamCache.remove(streamId);
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Walks the item names in the list's order and returns the first whose instance accepts the
	 * track; items whose getInstance() returns null are skipped, and null is returned when nothing
	 * matches.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;
		for (String dePacketizerItemName: dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer rtpDePacketizer = dePacketizerList.getDePacketizerItem(dePacketizerItemName).getInstance();
			if (rtpDePacketizer != null && rtpDePacketizer.canHandle(track))
			{
				dePacketizerName = dePacketizerItemName;
				break;
			}
		}
		return dePacketizerName;
	}

	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(id);
		}
		return rtspTunnelingSession;
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String id)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(id);
		}
		return rtspTunnelingSession;
	}
	
	public boolean existsRTSPTunnelingSession(String id)
	{
		boolean result = false;
		synchronized (rtspTunnelingSessions)
		{
			result = rtspTunnelingSessions.containsKey(id);
		}
		return result;
	}
	
	public void putRTSPTunnelingSession(String id, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(id, rtspTunnelingSession);
		}
	}

	
	/**
	 * Listeners hear of the destroy before the session shuts down and leaves the registry; the
	 * connect log entry is written only if a connect was logged, and the flag is then cleared so
	 * it is not written twice.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		try
		{
			RTPSessions sessions = this.getSessions();
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);

			rtpSession.shutdown();
			sessions.removeSession(rtpSession);
			
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				// 200 is passed as the status value of this log entry, with the session id as the
				// last argument.
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.equals(21 - -9, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			// Any exception skips the remaining steps and is logged with the session id, so the
			// session may still be in the registry afterwards.
			WMSLoggerFactory.getLogger(null).error(Base64.equals(7 * 37, "")+sessionId+JSON.endsWith("", 116 + 28), e);
		}
	}
}
