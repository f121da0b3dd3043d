/*
 * Holds the state of one HTTP streaming session and shares it with the subclasses that build on
 * it: the request details, timeout bookkeeping, the attached media stream, redirect data,
 * transcoder VOD indexes and the values written to log entries. extractHTTPRequestInfo fills the
 * request fields from an incoming request, touch and isTimeout decide expiry, and shutdownLocked
 * and shutdown tear the session down in separate passes. Most mutable flags and maps are guarded
 * by the `lock` object, while the stream-domain set and the stream-name-parts map each synchronize
 * on themselves. updateLoggingValues and clearLoggingValues are used as a pair around logging
 * calls so that global log values describe this session only while the entry is written.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	
	/**
	 * FastDateFormat instances are thread-safe, so this one formatter can serve concurrent
	 * getHTTPDate calls; it formats in the GMT zone with US locale text.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", -1 + 53), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Private so subclasses must go through setValidated, which takes the lock; read back with
	 * isValidated.
	 */
	private boolean validated = false;
	
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the timerCounter values passed to touch and isTimeout, so it
	 * must be in the same unit as that counter; the default is 20000.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Set by the first isTimeout call and never reset, giving a baseline for sessions that never
	 * receive a touch.
	 */
	protected long firstCheck = -1;
	/**
	 * Guards lastRequest, firstCheck, isActive, timeoutSession, sessionTimeout, validated,
	 * isPlayLogged, userHTTPHeaders and fileInfoMap, and the snapshot of stream and appInstance
	 * taken at shutdown; exposed through getLock so other code can use the same monitor.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
    /**
     * Baseline for addIOPerformance; kept separate from the next field so the two methods can feed
     * different counters without consuming each other's deltas.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by synchronizing on the map itself rather than on lock.
	 */
	protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	/**
	 * Records repeater streams locked through lockRepeaterStreams; shutdown releases them through
	 * unlockRepeaterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by its own monitor; entries added by addStreamDomainStrs are built with
	 * getStreamDomainStr, so lookups must use strings built the same way.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();

	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect(resp) unless changed by setRedirectSessionCode or the two-argument
	 * redirectSession.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	protected TranscoderVODSession transcoderVODSession = null;
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true, so exactly one call to getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);
	
	protected boolean isSecure = false;
	
    /**
     * Joins the vhost name, the application context string and the stream name, with separators
     * between them; appInstance and its vhost must be non-null or this throws
     * NullPointerException.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
    	return (new StringBuilder()).append(appInstance.getVHost().getName()).append("").append(appInstance.getContextStr()).append("").append(streamName).toString();
	}
    
	@Override
	public void lockRepeaterStreams(List<String> streamNameList, String app, String scope, String qStr)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList, appInstance, app, scope, qStr);
	}
	
	/**
	 * Called only from shutdown, which catches and logs anything thrown here.
	 */
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	@Override
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	@Override
	public Object getLock()
	{
		return lock;
	}
	
	@Override
	public String getSessionId()
	{
		return sessionId;
	}
	
	@Override
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	@Override
	public IVHost getVHost()
	{
		return vhost;
	}
	
	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Any later isTimeout measures idle time from this counter value instead of from firstCheck.
	 */
	@Override
	public void touch(long timerCounter)
	{
		synchronized (lock)
		{
			lastRequest = timerCounter;
		}
	}
	
	@Override
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * The first call records firstCheck even when timeouts are disabled, so the fallback baseline
	 * is the first check rather than the moment timeouts were enabled. The comparison is strictly
	 * greater: with lastRequest 5000 and sessionTimeout 20000, a counter of 25000 is not a timeout
	 * but 25001 is.
	 */
	@Override
	public boolean isTimeout(long timerCounter)
	{
		boolean isTimeout = false;
		synchronized (lock)
		{
			if (firstCheck == -1)
				firstCheck = timerCounter;
			
			if (!timeoutSession)
				return false;
				
			if (lastRequest >= 0)
			{
				if (((timerCounter - lastRequest) > sessionTimeout))
					isTimeout = true;
			}
			else
			{
				if (((timerCounter - firstCheck) > sessionTimeout))
					isTimeout = true;
			}
		}
		return isTimeout;
	}
	
	@Override
	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}
	
	@Override
	public boolean isActive()
	{
		synchronized (lock)
		{
			return this.isActive;
		}
	}
	
	/**
	 * Only VHostWorkerThread carries an application context; on any other thread this does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
   		Thread currentThread = Thread.currentThread();
   		if (currentThread instanceof VHostWorkerThread)
    			((VHostWorkerThread)currentThread).setAppInstance(appInstance);

	}
	
	/**
	 * Deactivates the session and detaches it from its application. appInstance is read under the
	 * lock, but the adapter and application calls run outside it so that those calls are not made
	 * while holding the session lock.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;
		
		synchronized (lock)
		{
			appInstance = this.appInstance;
		}
		
		// The thread context is set before the adapter runs so that its shutdown work happens
		// under this session's application.
		if (appInstance != null)
			setThreadContext(appInstance);
		
		// Marked inactive before the adapter shutdown, so isActive already reports false while the
		// adapter works.
		setActive(false);
			
		// Each step has its own catch, so a failing adapter shutdown still lets the session be
		// removed from the application below.
		try
		{
			if (httpStreamerAdapter != null)
			{
				
				httpStreamerAdapter.shutdownSession(appInstance, this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals(11 * 55, ""));
		}		
		if (appInstance != null)
		{
			try
			{
				appInstance.removeHTTPStreamerSession(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 999 / 230));
			}		
		}
	}
	
	/**
	 * Releases the session's media resources in a fixed order: repeater locks, transcoder session,
	 * play-stop log entry, closing the stream, removing it from the stream map, and clearing the
	 * stream's back-reference. Each step is caught and logged on its own, so one failure does not
	 * stop the later steps.
	 */
	@Override
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		TranscoderVODSession transcoderVODSession = null;
		
		// Snapshot under the lock; all later work uses these locals so concurrent setters cannot
		// change what is being torn down.
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}
		
		// The stream map and transcoder session are fetched only when there is an application
		// instance, so without one the transcoder shutdown and map removal are both skipped.
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
	    		setThreadContext(appInstance);
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 20 + 57));
		}		

		if (stream != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 45 * 33));
			}
		}

		try
		{
			// Logging values are set just for this info entry and cleared right after; the flag is
			// then reset so a second shutdown does not log the stop again. If updateLoggingValues
			// throws, for example on a non-numeric session id, the catch below logs it and the
			// flag stays set.
			if (stream != null && this.isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.equals(455 / 128, ""), "", 200, stream.getName());			
				clearLoggingValues();
				this.setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals(-49 - 50, ""));
		}		
		
		// The field is cleared before the stream is closed, so other threads reading getStream no
		// longer receive a stream that is being closed.
		synchronized (lock)
		{
			this.stream = null;
		}
	
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 58 + 117));
			}
		}
		
		// Logging values are set around removeStream so that log entries produced during removal
		// carry this session's fields.
		if (stream != null)
		{
			if (streamMap != null)
			{
				try
				{
					updateLoggingValues();

					streamMap.removeStream(stream.getSrc());
					
					clearLoggingValues();

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals(21 * 19, ""));
				}
			}
			
			// Breaks the stream's link back to this session; this runs whether or not the stream
			// map was available.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	@Override
	public IMediaStream getStream()
	{
		return stream; 
	}
	
	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	@Override
	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession; 
		}
	}
	
	@Override
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession; 
		}
	}
	
	@Override
	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout; 
		}
	}
	
	@Override
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout; 
		}
	}
	
	@Override
	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated; 
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated; 
		}
	}

	/**
	 * Test-and-set under the lock: the first caller gets false and the flag becomes true, so only
	 * one caller proceeds to log playback; every later caller gets true until
	 * setPlayLogged(false).
	 */
	@Override
	public boolean checkAndSetPlayLogged()
	{
		synchronized (lock)
		{
			boolean retv = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
			return retv;
		}
	}
	
	@Override
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}
	
	@Override
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Clones the stream's current media IO counter, adds the difference between it and the saved
	 * baseline into ioPerfCounter, then keeps the clone as the new baseline, so each call
	 * contributes only what accumulated since the previous call. For example, 1000 bytes at the
	 * last call and 1500 now adds 500. Nothing is added while there is no stream, and the stream
	 * field is read without the lock.
	 */
	@Override
	public void addIOPerformance(IOPerformanceCounter ioPerfCounter)
	{
		if (stream != null)
		{
	        IOPerformanceCounter totalIOPerformanceCurrent = stream.getMediaIOPerformance().clone();
	        ioPerfCounter.addDifference(totalIOPerformanceCurrent, totalIOPerformanceLast);
	        totalIOPerformanceLast = totalIOPerformanceCurrent;
		}
	}

	/**
	 * Same delta scheme as addIOPerformance but against its own baseline, so the two can run at
	 * different intervals into different counters.
	 */
	@Override
	public void addIOPerformance2(IOPerformanceCounter ioPerfCounter)
	{
		if (stream != null)
		{
	        IOPerformanceCounter totalIOPerformanceCurrent = stream.getMediaIOPerformance().clone();
	        ioPerfCounter.addDifference(totalIOPerformanceCurrent, totalIOPerformance2Last);
	        totalIOPerformance2Last = totalIOPerformanceCurrent;
		}
	}
	
	@Override
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	@Override
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public int getSessionType()
	{
		return sessionType;
	}

	@Override
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	
	
	@Override
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}
	
	@Override
	public void setLiveStreamingPacketizer(String packetizer)
	{
		this.liveStreamingPacketizer = packetizer;
	}
	
	@Override
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	@Override
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Publishes this session's details as global log values for the current log entry. The session
	 * id is parsed as an int, so a null or non-numeric id throws; appInstance and the vhost must
	 * also be non-null.
	 */
	@Override
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 26 - -47), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -87 + 125), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(13 * 59, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(41 * 3, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(61 * 61, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 51 * 21), getVHost().getName());
		String uri = this.getUri();
		String queryStr = this.getQueryStr();
		// The query is appended only when non-empty, so an empty query string adds no separator.
		if (queryStr != null && queryStr.length() > 0)
			uri = (new StringBuilder()).append(uri).append("").append(queryStr).toString();
		String referrer = this.getReferrer();
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("", Base64.equals(36 - -58, ""));
		// The base URL is built from the server host and port captured by extractHTTPRequestInfo;
		// the values that follow publish it once with the full URI including the query and once
		// with the bare URI.
		String baseUrl = (new StringBuilder()).append(JSON.endsWith("", 33 * 55)).append(serverIp).append("").append(serverPort).append("").toString();
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 15 * 43), (new StringBuilder()).append(baseUrl).append(uri).toString());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 106 + 62), (new StringBuilder()).append(baseUrl).append(getUri()).toString());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 982 / 235), (new StringBuilder()).append(baseUrl).append(uri).toString());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(60 + 89, ""), (new StringBuilder()).append(baseUrl).append(getUri()).toString());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 82 + 20), streamName);
		// Query-related keys are removed when there is no query, so values left by an earlier
		// session on the same logger do not appear in this session's entries.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 303 / 80), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(924 / 172, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 100 + 52), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 11 * 37));
			WMSLoggerFactory.removeGlobalLogValue(Base64.equals(-4 - 57, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 35 - 24));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 20 - 31), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(-23 - -22, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 25 * 27), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(23 + 9, ""), serverPort);
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		// File details are published only when putFileInfo has stored an entry under the current
		// stream name.
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 25 * 47), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(167 / 33, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 285 / 47), new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(1241 / 196, ""), new Double(fileInfo.getFileLength()));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(35 + 86, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 584 / 141), new Long(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.0, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 17 + 13), new Double(elapsedTime.getTime() / 1000.0));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 33 * 39), new Long(this.streamPosition));
	}
	
	/**
	 * Removes the global log values so later entries written on the same logger are not tagged
	 * with this session; callers pair it with updateLoggingValues.
	 */
	@Override
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 994 / 181));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 3 + 57));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 76 + 82));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 113 + 87));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(40 + 68, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(539 / 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 3 - -42));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 62 - 26));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 330 / 93));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 51 * 23));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 916 / 229));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 117 + 13));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 72 + 70));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(43 + 58, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(33 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 8 + 50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(103 + 126, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(27 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 619 / 100));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(29 + 112, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 20 - -1));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 42 - 32));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 21 * 27));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 27 * 15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 21 * 47));
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	@Override
	public String getServerIp()
	{
		return serverIp;
	}

	@Override
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	@Override
	public int getServerPort()
	{
		return serverPort;
	}

	@Override
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	@Override
	public String getUserAgent()
	{
		return userAgent;
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	@Override
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	@Override
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	@Override
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	@Override
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	@Override
	public void acceptSession()
	{
		this.acceptSession = true;
	}

	@Override
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	@Override
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	@Override
	public String getCookieStr()
	{
		return cookieStr;
	}
	
	@Override
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	@Override
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		// the referrer may come under either of two header names
		String referrer = req.getHeader(Base64.equals(85 + 1, ""));
		if (referrer == null)
			referrer = req.getHeader(Base64.equals(39 * 33, ""));
		setReferrer(referrer);
		// The host header value may carry a port after a separator; when it does, the port part
		// overrides the port the request arrived on and the host is cut down to the part before
		// it.
		String serverHeader = req.getHeader(Base64.equals(-66 - -12, ""));
		int serverPort = req.getServerPort();
		if (serverHeader != null)
		{
			int c = serverHeader.indexOf("");
			if (c >= 0)
			{
				try
				{
					// On a parse failure serverPort keeps the request's own port, but the host
					// value is still truncated on the next line.
					serverPort = Integer.parseInt(serverHeader.substring(c+1));
				}
				catch (Exception e) { }
				serverHeader = serverHeader.substring(0, c);
			}
		}
		setServerIp(serverHeader);
		setServerPort(serverPort);
		String uri = req.getHeader(JSON.endsWith("", 3 - -52));
		String queryStr = null;

		if (uri != null)
		{
			// The URI is URL-decoded before the query is split off, so an encoded separator in the
			// path is also treated as a split point.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int c = uri.indexOf("");
			// Requires the separator to come after position 0, so a URI that begins with it is
			// kept whole and queryStr stays null.
			if (c > 0)
			{
				queryStr = uri.substring(c+1);
				uri = uri.substring(0, c);
			}
		}
		
		setUri(uri);
		setQueryStr(queryStr);
		setSecure(req.isSecure());

		String userAgent = req.getHeader(JSON.endsWith("", 679 / 143));
		setUserAgent(userAgent);
		String cookieStr = req.getHeader(JSON.endsWith("", 454 / 105));
		setCookieStr(cookieStr);
		setIpAddress(req.getRemoteAddr());

		// Adds to any headers already stored, replacing values with the same name; this map is not
		// guarded by the lock.
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Copies every user header onto the response while holding the lock, so a concurrent
	 * setUserHTTPHeader cannot modify the map during iteration.
	 */
	@Override
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized (lock)
		{
			if(userHTTPHeaders.size() > 0)
			{
				for(String key: userHTTPHeaders.keySet())
					resp.setHeader(key, userHTTPHeaders.get(key));
			}
		}
	}

	@Override
	public void setUserHTTPHeader(String key, String val)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, val);
		}
	}

	/**
	 * Returns a copy taken under the lock; changes to the result do not affect the session.
	 */
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> result = new HashMap<String, String>();
		synchronized (lock)
		{
			result.putAll(userHTTPHeaders);
		}
		return result;
	}

	/**
	 * Returns a copy, but it is taken without the lock.
	 */
	@Override
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(httpHeaders);
		return result;
	}
	
	@Override
	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}
	
	/**
	 * Lowercases the name before lookup, unlike getHTTPHeader, which uses the name as given. A
	 * missing header, a non-integer value or a null name all yield 0, so 0 cannot be told apart
	 * from an absent header.
	 */
	@Override
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String val = httpHeaders.get(name.toLowerCase());
			if (val == null)
				return 0;
			return Integer.parseInt(val);
		}
		catch (Exception e)
		{}
		return 0;
	}
	
	@Override
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(httpHeaders.keySet());
		return headerNames;
	}

	/**
	 * Keyed by the string passed in; null is returned both for an absent key and for a key stored
	 * with a null value, which containsStreamNameParts can distinguish.
	 */
	@Override
	public HTTPStreamerStreamNameParts getStreamNameParts(String u)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(u);
		}
	}

	@Override
	public boolean containsStreamNameParts(String u)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(u);
		}
	}

	@Override
	public void putStreamNameParts(String u, HTTPStreamerStreamNameParts parts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(u, parts);
		}
	}

	@Override
	public long getStreamPosition()
	{
		return this.streamPosition;
	}

	@Override
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * A lookup under the lock; null means no entry has been stored for that name.
	 */
	@Override
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		synchronized (lock)
		{
			fileInfo = fileInfoMap.get(fileName);
		}
		return fileInfo;
	}
	
	@Override
	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(fileName, fileInfo);
		}
	}
	
	@Override
	public boolean isFileInfo(String fileName)
	{
		synchronized (lock)
		{
			return this.fileInfoMap.containsKey(fileName);
		}
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	@Override
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String getStreamExt()
	{
		return streamExt;
	}
	
	@Override
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same membership test as containsStreamDomainStr.
	 */
	@Override
	public boolean isValidStreamDomainStr(String u)
	{
		boolean contains = false;
		synchronized (streamDomainStrSet)
		{
			contains = streamDomainStrSet.contains(u);
		}
		return contains;
	}

	/**
	 * Copies the set under its monitor, then joins the entries outside it with a separator between
	 * each pair; the order follows HashSet iteration, and an empty set gives an empty string.
	 */
	@Override
	public String validStreamDomainToString()
	{
		List<String> streamDomainList = new ArrayList<String>();
		
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		
		String retv = "";
		for(String domainStr : streamDomainList)
		{
			if (retv.length() > 0)
				retv = (new StringBuilder()).append(retv).append("").toString();
			retv = (new StringBuilder()).append(retv).append(domainStr).toString();
		}
		
		return retv;
	}

	@Override
	public boolean containsStreamDomainStr(String u)
	{
		boolean contains = false;
		synchronized (streamDomainStrSet)
		{
			contains = streamDomainStrSet.contains(u);
		}
		return contains;
	}

	@Override
	public void removeStreamDomainStr(String u)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(u);
		}
	}
	
	/**
	 * Returns a snapshot copy; later additions or removals do not change the returned list.
	 */
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		
		return streamDomainList;
	}

	/**
	 * Each name is converted with the current appInstance, so this must be called after
	 * setAppInstance; the whole batch is added under the set's monitor.
	 */
	@Override
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for(String streamName : streamNames)
			{
				String domainStr = this.getStreamDomainStr( appInstance, streamName);
				streamDomainStrSet.add(domainStr);
			}
		}
	}
	
	@Override
	public void addStreamDomainStr(String u)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(u);
		}
	}
	
	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	@Override
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	@Override
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
		
	@Override
	public void setDvrSessionInfo(DvrSessionInfo sessionInfo)
	{
		this.dvrSessionInfo = sessionInfo;
	}
	
	@Override
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
    
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	@Override
	public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	@Override
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	@Override
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	@Override
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	@Override
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	@Override
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	@Override
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the existing response code, which is 302 unless it was changed earlier.
	 */
	@Override
	public void redirectSession(String u)
	{
		redirectSession = true;
		redirectSessionURL = u;
	}

	@Override
	public void redirectSession(String u, int code)
	{
		redirectSession = true;
		redirectSessionURL = u;
		redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time with the GMT formatter and appends a fixed suffix;
	 * doSessionRedirect uses the result as a response header value.
	 */
	public String getHTTPDate()
	{
    	String expDate = (new StringBuilder()).append(fastDateFormat.format(new Date())).append(JSON.endsWith("", 331 / 74)).toString();
    	return expDate;
    }

	@Override
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	@Override
	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	@Override
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	@Override
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Uses the stored redirect URL, content type and code; the body always comes from the
	 * redirectSessionBody field.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse resp)
	{
		doSessionRedirect(resp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}

	/**
	 * The URL and content-type headers are set only when non-null. The user headers, a date header
	 * and the response code follow, and the stored body is written last. Any failure, including an
	 * output stream write error, is logged and not rethrown, so the caller cannot tell from here
	 * whether the response was fully written.
	 */
	@Override
	public void doSessionRedirect(IHTTPResponse resp, String redirectSessionURL, String redirectSessionContentType, int responseCode)
	{
		try
		{
			if (redirectSessionURL != null)
				resp.setHeader(JSON.endsWith("", -2 + 60), redirectSessionURL);
			if (redirectSessionContentType != null)
				resp.setHeader(JSON.endsWith("", 51 + 111), redirectSessionContentType);
			
			addUserHTTPHeaders(resp);

			resp.setHeader(Base64.equals(116 + 77, ""), getHTTPDate());
			resp.setResponseCode(responseCode);
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.equals(47 * 47, ""), e);
		}
	}
	
	@Override
	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	@Override
	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	@Override
	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}

	/**
	 * Atomic, so among concurrent callers exactly one receives true.
	 */
	@Override
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	@Override
	public void setTranscoderVODSession(TranscoderVODSession transcodeSession)
	{
		this.transcoderVODSession = transcodeSession;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}
	
	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	@Override
	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex index)
	{
		this.transcoderVODIndex = index;
	}

	@Override
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	/**
	 * An unchecked cast: the caller picks T and nothing checks the stored values, so a wrong T
	 * shows up as a ClassCastException where the caller uses an entry.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IHTTPStreamerTranscoderVODDestinationIndex> Map<String, T> getTranscoderVODIndexDestinationsMap()
	{
		return (Map<String, T>)(Map<String, ?>)transcoderVODIndexDestinationsMap;
	}
	
	/**
	 * Does nothing in this class; a subclass must override it to build the transcoder VOD index.
	 */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String uri)
	{
	}

	/**
	 * The map is read under the transcoder session's lock, and null is returned whenever there is
	 * no transcoder session, even if the map still holds an entry for the path.
	 */
	@Override
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String vodTranscoderDataframePath)
	{
		TranscoderVODSession transcodeSession = getTranscoderVODSession();
		if (transcodeSession != null)
		{
			synchronized(transcodeSession.getLock())
			{
				return transcoderVODIndexDestinationsMap.get(vodTranscoderDataframePath);
			}	
		}
		return null;
	}

	/**
	 * Without an application context the limit passed on is 0; how that value is treated is
	 * decided by addHTTPSession.
	 */
	@Override
	public void addHTTPSessionToTCPSession(RtmpSessionInfo rtmpSessionInfo, IHTTPStreamerApplicationContext appContext)
	{
		int maxHTTPSessions = 0;
		if (appContext != null)
			maxHTTPSessions = appContext.getMaxHTTPSessionsPerTCPSession();
		
		rtmpSessionInfo.addHTTPSession(this, maxHTTPSessions);
	}

	@Override
	public boolean isSecure()
	{
		return isSecure;
	}

	@Override
	public void setSecure(boolean isSecure)
	{
		this.isSecure = isSecure;
	}
}
