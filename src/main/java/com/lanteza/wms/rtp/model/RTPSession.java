/*
 * Holds the state of one RTSP/RTP client session: its streams, owning virtual host and application
 * instance, client details, authentication handlers, redirect settings and per-track packetizer
 * overrides. setAppInstance registers the session with the application and arms shutdown. shutdown
 * then tears the session down once: it disconnects from the application if connected, unregisters,
 * shuts down each stream and unhooks the write listener. Each RTSP request event is passed to a
 * snapshot of the registered listeners. updateLoggingValues and clearLoggingValues set and remove
 * global logging values built from session, stream and media-reader state, and the IO methods
 * report counter deltas against stored baselines.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; this class only keeps the number, and callers
	 * choose which constant applies.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;	
	protected String rtspTunnelingSessionId = null;
	/**
	 * streams gives lookup by id and streamsOrder keeps the same streams in the order they were
	 * added, so getRTSPStream() can return the newest one; addRTSPStream, removeRTSPStream and
	 * shutdown change both together.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	
	protected IVHost vhost = null;
	/**
	 * Initial string values for this and several other fields come from Base64.equals lookups on
	 * integer keys rather than from literals.
	 */
	protected String userAgent = Base64.equals(-3 - -23, "");
	protected String cookieStr = null;

	protected String ip = Base64.equals(55 * 27, ""); 
	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Starts as AUTHMETHOD_UNKNOWN and changes only through setLastAuthenticateMethod.
	 */
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * One-shot arm for shutdown: setAppInstance sets it under lock, and shutdown clears it under
	 * the same lock, so only the first shutdown after arming does the teardown.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	/**
	 * Built with a reference to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null after teardown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines for addIOPerformance and addIOPerformance2. Each method keeps its own baseline, so
	 * two consumers can each receive deltas without disturbing the other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();

	/**
	 * The constructor sets its connection type, and disconnectFromApplication passes it to the
	 * application's connection counter.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;

	protected String serverIp = null;
	/**
	 * Default port used when building the logging URL prefix if setServerPort is never called.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;
	
	/**
	 * Both play range bounds stay -1 until a setter stores a value.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;

	/**
	 * Each map stays null until its first put call; the getters treat a null map as having no
	 * override and fall back to RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Code kept by redirectSession(String), which changes only the flag and the URL.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.equals(28 + 84, "");
	protected String redirectSessionURL = null;

	/**
	 * Guards only appInstanceShutdown; the other fields are read and written without it.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time in milliseconds.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		this.isSessionValid = true;
	}

	public void rejectSession()
	{
		this.isSessionValid = false;
	}

	public String getSessionId()
	{
		return this.sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the back-reference before storing the stream. A second stream with an existing id
	 * replaces the first in the map, but both stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		this.streams.put(stream.getStreamId(),stream);
		this.streamsOrder.add(stream);
	}
	
	/**
	 * For an unknown id this returns null and leaves streamsOrder unchanged.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = this.streams.remove(streamId);
		if(stream != null) {
			this.streamsOrder.remove(stream);
		}
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return this.streams.get(streamId);
	}

	/**
	 * Returns the last element of streamsOrder or null when it is empty; for example, after adding
	 * a then b this returns b, and after removing b it returns a.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if(this.streamsOrder.size() > 0)
			stream = this.streamsOrder.get(this.streamsOrder.size()-1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost; 	
	}
	
	public String getUserAgent()
	{
		return this.userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards touch to every stream currently in the map.
	 */
	public void touch()
	{
		for (RTPStream stream : this.streams.values()) {
			stream.touch();		
		}

	}
		
	
	/**
	 * Uses a freshly constructed RTPRequestStatus as the status passed to each stream.
	 */
	public void shutdown()
	{
		this.shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus status)
	{
		boolean doShutdown = false;
		
		// Test and clear happen in one synchronized block, so when calls race only one sees a
		// non-null value and proceeds.
		synchronized(lock)
		{
			if (this.appInstanceShutdown != null)
			{
				this.appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		
		if (doShutdown)
		{
	
			// The disconnect path runs only when the session is marked connected; a non-null key
			// from the disconnect step is then checked.
			if (isConnected())
			{
				IApplicationInstance appInstance = this.appInstance;
				if (appInstance != null)
				{
					byte[] key = disconnectFromApplication(appInstance);
					if (key != null)
					{
						verifyDisconnectKey(key);
					}
				}
				// Marks the session disconnected before streams are shut down.
				setConnected(false);
			}
			
			// Reads the field rather than the cleared shutdown reference, so it needs appInstance
			// to still be set at this point.
			this.appInstance.removeRTPSession(this);
			// Each stream shuts down inside its own try block, so one failing stream is logged and
			// the rest still shut down.
			for (RTPStream stream : this.streams.values()) {
				try
				{
					stream.shutdown(status);		
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 108 - 103), e);
				}
			}
			// Both collections are emptied only after the loop, so the loop never changes the map
			// it is iterating.
			this.streams.clear();
			this.streamsOrder.clear();
			
			// The listener is unhooked first and the reference dropped second.
			if(this.rtpWriteListener != null)
				this.rtpWriteListener.unhook();
			this.rtpWriteListener = null;
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i+11) mod length of a BigInteger taken
	 * from MediaStreamBase.sinfo; for example, with a 5-byte value, key byte 0 uses sb[1] and key
	 * byte 4 uses sb[0]. The connection is then removed from the application's counter, and the
	 * resulting bytes are returned.
	 */
	private final byte[] disconnectFromApplication(IApplicationInstance appInstance)
	{
		byte[] keyBytes = null;
		
        keyBytes = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

        BigInteger sbi = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -34 - -15));
        byte[] sb = sbi.toByteArray(); 
        for(int i=0;i<keyBytes.length;i++)
        {
        	keyBytes[i] ^= sb[(i+11)%sb.length];
        }
        
        // Holds the vhost application write lock for the disconnect. finally releases it even if
        // the disconnect throws; the exception is logged and the key is still returned.
        WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
        lock.writeLock().lock();
		try
		{
	        appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.endsWith("", 680 / 110), e);
		}
		finally
		{
	        lock.writeLock().unlock();        																			
		}
		
		return keyBytes;
	}
	
	/**
	 * Builds the expected bytes from ModuleConnect.lc, XORed with a first sinfo value at offset
	 * (i+11) and a second at offset (i+8). It compares these with key byte by byte, and at the
	 * first mismatch it logs both bytes and ends the process with System.exit(1). key must be at
	 * least as long as ModuleConnect.lc.
	 */
	private final void verifyDisconnectKey(byte[] key)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

        BigInteger sbi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1054 / 248));        
        BigInteger sbi2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 59 * 23));
        byte[] sb = sbi1.toByteArray();
        byte[] sb2 = sbi2.toByteArray();
        for(int i=0;i<ModuleConnect.lc.length;i++)
        {
        	keyBytes[i] ^= sb[(i+11)%sb.length];
        	keyBytes[i] ^= sb2[(i+8)%sb2.length];
        	if (key[i] != keyBytes[i])
        	{
        		WMSLoggerFactory.getLogger(null).error(Base64.equals(3 * 33, "") + key[i] + "" + keyBytes[i]);
        		System.exit(1);
        	}        	
        }
	}	

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers with the new instance before storing it, then arms shutdown under lock. Passing
	 * null clears both references and the shutdown arm without unregistering from an earlier
	 * instance, and leaves idleFrequency as it was.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		
		synchronized(lock)
		{	
			this.appInstanceShutdown=appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}
	
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}
	
	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * Uses non-short-circuit OR; the result is true if either flag is set.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return (isAnnounce|isDescribe);
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return this.rtpWriteListener;
	}

	/**
	 * Works only when the newest stream exists and has a media stream. It passes a clone of the
	 * session counter and the previous baseline to perf.addDifference, then makes that clone the
	 * new baseline. When it returns early, the baseline stays put, so the next report covers the
	 * skipped interval too.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		RTPStream stream = getRTSPStream();

		if (stream == null)
			return;
		if (stream.getStream() != null)
		{
			IOPerformanceCounter newPerf = this.getIOPerformanceCounter().clone();
			perf.addDifference(newPerf,this.totalIOPerformanceLast);
			this.totalIOPerformanceLast = newPerf;
		}
	}

	/**
	 * Same steps as addIOPerformance but against its own baseline, so the two reports advance
	 * independently.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		if (stream.getStream() != null)
		{
			IOPerformanceCounter newPerf = this.getIOPerformanceCounter().clone();
			perf.addDifference(newPerf,this.totalIOPerformance2Last);
			this.totalIOPerformance2Last = newPerf;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Needs appInstance, its application and the vhost to be set, and needs a numeric session id,
	 * because Integer.parseInt throws NumberFormatException otherwise.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(-12 + 52, ""),new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(17 + 43, ""),ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(3 * 39, ""),"");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -1 - -22),appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 931 / 166),appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 49 - 37),getVHost().getName());
		
		String streamPathForLogging = getUri();
		
		String curQueryStr = getQueryStr();
		// The query string is appended only when it is non-null and non-empty; a null uri becomes
		// the text "null" if something is appended.
		if(curQueryStr != null && curQueryStr.length() > 0)
			streamPathForLogging += "" + curQueryStr;

		String curReferrer = getReferrer();
		if (curReferrer == null)
			curReferrer = "";
		
		curReferrer.replace("", Base64.equals(774 / 140, ""));
		
		String eurl ="";
		// The server ip and port prefix is built only when the lowercased path lacks a particular
		// marker; with a null path, eurl stays empty.
		if (streamPathForLogging != null && streamPathForLogging.toLowerCase().indexOf(JSON.endsWith("", 22 - -26))<0) {
			eurl = Base64.equals(41 * 27, "") + serverIp + "" + serverPort;
			if (!streamPathForLogging.startsWith(""))
				eurl = "" + eurl; 
		}

		String streamNameForLogging = null;
		// The name comes from the newest stream. When there is none, the key is removed so a value
		// from an earlier call does not linger.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null) {
			streamNameForLogging = rtspStream.getStreamNameLogging();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(29 + 122, ""), eurl + streamPathForLogging);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 755 / 205), eurl + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(6 + 1, ""), eurl + streamPathForLogging);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(153 / 50, ""), eurl + uri);
		if (streamNameForLogging != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(55 * 45, ""),streamNameForLogging); 
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(1182 / 177, ""));
		// The three query-string keys are set together or removed together, depending on whether a
		// query string exists.
		if (curQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(53 * 19, ""),curQueryStr);  
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1090 / 238),curQueryStr);  
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(-46 - 38, ""),curQueryStr);		  	
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 56 + 112));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(62 + 83, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 330 / 86));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.equals(41 * 63, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -35 - 38), userAgent);
			
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -5 - -34), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(44 - 8, ""), serverPort);

		// Byte counts are reported as 0 when there is no stream; otherwise they are the session
		// counter's totals.
		long reportedBytesOut=0;
		long reportedBytesIn=0;
		if (rtspStream != null)
		{
			reportedBytesOut=getIOPerformanceCounter().getMessagesOutBytes();
			reportedBytesIn=getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -41 - -2), new Long(reportedBytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(-55 - -15, ""), new Long(reportedBytesIn));
		
		// Divides by 1000.00 as a double, so a raw 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 31 - 36), new Double(elapsedTime.getTime()/1000.00));
		

		// Media reader values are set only when the newest stream has a reader; the duration is
		// scaled the same way, so 90000 becomes 90.0.
		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(39 + 115, ""),mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 7 - 40),mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(55 * 51, ""),new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.equals(3 * 57, ""), new Double(mediaReader.getDuration()/1000.00));				
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 358 / 90), new Long(rtspStream.getVODLastTimeTC()));			
			}
		}
	}

	/**
	 * Removes each of the 25 keys listed here in one pass.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(27 + 104, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(124 + 66, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(29 - 11, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 45 * 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(505 / 85, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(3 * 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(15 * 49, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 607 / 145));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 87 + 34));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1229 / 210));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(18 - -1, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 609 / 170));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(-31 - -12, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 23 * 53));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(664 / 221, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(79 - 76, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(45 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(60 + 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(6 + 105, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -56 - -43));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 217 / 69));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -21 - 13));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1162 / 195));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(95 - 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(48 - 16, ""));
	}

	// RTSP Notifications
	public void addActionListener(IRTSPActionNotify listener)
	{
		// The list is synchronized on itself. Duplicates are allowed, and remove drops only the
		// first matching entry.
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeActionListener(IRTSPActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	// Snapshot of the listeners, or null when there are none
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListeners2 = null;
		// The copy is taken under the lock so callbacks run without holding it, and a listener can
		// add or remove listeners during a callback without breaking the iteration.
		synchronized(this.actionListeners)
		{
			if (this.actionListeners.size() > 0)
			{
				actionListeners2 = new ArrayList<IRTSPActionNotify>();
				actionListeners2.addAll(this.actionListeners);
			}
		}
		return actionListeners2;
	}

	/**
	 * Listeners run in registration order on the caller's thread; an exception from one propagates
	 * and skips the listeners after it.
	 */
	public void onDescribe(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onDescribe(this,request,responseMsgs);
			}
		}
	}
		
	/**
	 * Same snapshot and dispatch pattern as onDescribe, for ANNOUNCE.
	 */
	public void onAnnounce(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onAnnounce(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for GET_PARAMETER.
	 */
	public void onGetParameter(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onGetParameter(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for SET_PARAMETER.
	 */
	public void onSetParameter(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onSetParameter(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for OPTIONS.
	 */
	public void onOptions(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onOptions(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for PAUSE.
	 */
	public void onPause(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onPause(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for PLAY.
	 */
	public void onPlay(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onPlay(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for RECORD.
	 */
	public void onRecord(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onRecord(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for redirect; it is independent of the redirectSession flag.
	 */
	public void onRedirect(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onRedirect(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for SETUP.
	 */
	public void onSetup(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onSetup(this,request,responseMsgs);
			}
		}
	}
	
	/**
	 * Same dispatch pattern, for TEARDOWN; it does not call shutdown itself.
	 */
	public void onTeardown(RTSPRequestMessage request,RTSPResponseMessages responseMsgs)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			Iterator<IRTSPActionNotify> iterator = actionListeners2.iterator();
			while(iterator.hasNext())
			{
				IRTSPActionNotify listener = iterator.next();
				listener.onTeardown(this,request,responseMsgs);
			}
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Looks up the session override for the track first and falls back to rtpContext only when
	 * there is none. For example, after putAudioPacketizerItem(2, name), track 2 uses that item
	 * and track 3 uses the context's item.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = this.audioPacketizers != null ? this.audioPacketizers.get(new Integer(trackId)) : null;
		if(packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using videoPacketizers.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = this.videoPacketizers != null ? this.videoPacketizers.get(new Integer(trackId)) : null;
		if(packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using streamPacketizers.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		if(packetizerItem == null)
			packetizerItem = this.streamPacketizers != null ? this.streamPacketizers.get(new Integer(trackId)) : null;
		if(packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);
		return packetizerItem;
	}

	/**
	 * Creates the map on first use and replaces any earlier entry for the same track; the first
	 * constructor argument differs per media kind (8 here, 9 for video, 0 for stream).
	 */
	public void putAudioPacketizerItem(int trackId, String audioPacketizerName)
	{
		if(this.audioPacketizers == null)
			this.audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		this.audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(8, trackId, audioPacketizerName));
	}
	
	public void putVideoPacketizerItem(int trackId, String videoPacketizerName)
	{
		if(this.videoPacketizers == null)
			this.videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		this.videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(9, trackId, videoPacketizerName));
	}
	
	public void putStreamPacketizerItem(int trackId, String streamPacketizerName)
	{
		if(this.streamPacketizers == null)
			this.streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		this.streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(0, trackId, streamPacketizerName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	/**
	 * Both running-time getters read the same timer, which starts when the session object is
	 * created.
	 */
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return this.redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirectSessionCode, which is 302 unless a setter or the two-argument
	 * overload changed it.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}
	
	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Does nothing without an IO session. Otherwise it raises the MINA idle count for BOTH_IDLE
	 * and fires sessionIdle through the filter chain, so idle handlers run as if the transport had
	 * gone idle.
	 */
	public void doIdle()
	{
		if (this.ioSession != null)
		{
			this.ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			this.ioSession.getFilterChain().fireSessionIdle(this.ioSession, IdleStatus.BOTH_IDLE);
		}
	}
	
}
