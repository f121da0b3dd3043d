/*
 * Records a live stream through a DVR stream manager by queuing incoming stream events and
 * replaying them to subclasses on the virtual host's handler thread pool. Callers feed in packets,
 * stream starts and resets; each one becomes an entry in a shared list guarded by runnerLock, and
 * run drains that list in arrival order into the abstract internal methods. init merges
 * properties, reads limits, can start recording through an IDvrStreamManager found among the
 * application's live packetizers, and registers for idle callbacks. Each idle tick drives
 * checkTimeout, which asks the stream map to remove this recorder once stream updates stop for too
 * long.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;
	
	/**
	 * Queue entry holding an event type, its stream and, for packet events only, the timestamped
	 * packet; the two-argument constructor leaves packet null.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType=eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType=eventType;
			this.stream = stream;
		}
	}
	
	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Compared in checkTimeout with the gap between an idle tick's ts and the last touch; init may
	 * replace it from properties.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * A value of -1 means touch has not been called yet, so checkTimeout applies the startup limit
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO of pending events, read and written only under runnerLock; addRecorderEvent caps it
	 * through maxEventCount.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * True from the moment a drain is submitted until run empties the queue. Both sides flip it
	 * under runnerLock, so at most one run drains the queue at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	/**
	 * Held atomically so getStream can read the current stream without taking any lock.
	 */
	protected AtomicReference<IMediaStream> startStream =  new AtomicReference<IMediaStream>(null);
	
	public boolean debugDVRShutdown = false; 
	
	protected IDvrStreamManager dvrManager = null;
	
	protected Object lock = new Object();
	
	/**
	 * Any failed check, and any exception thrown while checking, ends in the same
	 * LicensingException, so the object is never built.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
    	try 
    	{
    		String sinfoPubStr = (String)MediaStreamBase.sinfo.get(""); 
			String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),sinfoPubStr);
			if (s1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(35 * 7, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135)))<0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			if (s1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(-14 - -42, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141)))<0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		} 
    	catch (Exception e) 
    	{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}				
	}
	
	/**
	 * The fields are set before validateStoreConfig because getContextStr reads them in its log
	 * lines. recordingStreamName falls back to streamName only if setRecordingName has not already
	 * set it.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
    	validateStoreConfig();
		
		// The recorder item's properties go in first, so an application DVR property with the same
		// key overwrites it.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.equals(-14 + 34, ""),Base64.equals(32 - -13, ""),getContextStr(),properties));
		
		// Each read keeps the field's current value as the default when the key is absent.
		streamTimeout = properties.getPropertyInt(JSON.endsWith("", 114 - 111), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.equals(56 + 99, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.equals(22 + 42, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.equals(31 - 33, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.equals(21 * 19, ""), maxEventCount);
		
		// This flag is read only from the application's DVR properties, not from the merged set.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.endsWith("", 45 * 7), debugDVRShutdown);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.equals(58 - -54, ""), shouldStartRecordingOnStartup);

		// Recording starts before the idle registration, so the timeout checks begin only after
		// the first startRecording attempt.
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Returns the manager in use, or null when none could be found. In that case only a warning is
	 * logged.
	 */
	public IDvrStreamManager startRecording()
	{
		// re-use an existing DVRManager for a stream as long as the recording name is the same.
		if (dvrManager != null && !recordingStreamName.equals(dvrManager.getStreamBaseName()))
			dvrManager = null;
		
		synchronized(this.lock)
		{
			if (dvrManager == null)
				createDvrManager();
			
			if (dvrManager != null)
			{
		        // A manager that is already recording only triggers a warning; startRecording is
		        // not called a second time.
		        if (dvrManager.isRecording())
		        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 31 + 91), Base64.equals(31 - -11, ""),getContextStr()));
		        else
		        {
		        	dvrManager.startRecording();
		        }
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 388 / 100), JSON.endsWith("", 486 / 118), getContextStr()));
		}
		return dvrManager;
	}	
	
	/**
	 * Problems here are only logged as errors; init carries on regardless.
	 */
	private final void validateStoreConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
    	DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
    	
    	String storeName = dvrApplicationContext.getStoreName();

    	if (StringUtils.isEmpty(storeName))
    		logger.error(String.format(JSON.endsWith("", 1151 / 172), JSON.endsWith("", 428 / 69), getContextStr()));
    	else
    	{
        	if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
        		logger.error(String.format(JSON.endsWith("", 116 - 105), JSON.endsWith("", 3 * 63), getContextStr(), storeName));
    	}
    	
    	if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
    		logger.error(String.format(Base64.equals(19 + 126, ""), Base64.equals(3 + 119, ""), getContextStr()));
	}
	
	/**
	 * Splits the application's packetizer list, trims each name and drops blanks. A null list
	 * gives an empty result.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> list = new ArrayList<String>();
		String packetizersStr = appInstance.getLiveStreamPacketizerList();
		if (packetizersStr != null)
		{
			String[] packetizerNames = packetizersStr.replace("", "").replace("", "").split(JSON.endsWith("", 61 - -50));
			for(int i=0;i<packetizerNames.length;i++)
			{
				String packetizerName = packetizerNames[i].trim();
				if (packetizerName.length() > 0)
					list.add(packetizerName);
				
			}
		}
		return list;
	}

	
	/**
	 * Does nothing when required state is missing or a manager already exists. Callers check
	 * dvrManager afterwards rather than a return value.
	 */
	protected void createDvrManager()
	{
		
		if(appInstance == null || streamName == null || recordingStreamName == null)
			return;

		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -58 - 2), JSON.endsWith("", 22 - -25), getContextStr()));
			return;
		}
		
		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> packetizerNames = getPacketizerNames();
				// The loop does not stop at the first match, so when several packetizers are
				// stream managers, the last one in list order wins.
				for(String packetizerName : packetizerNames)
				{
					// Names without a definition on the virtual host are skipped.
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager mgr = null;
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (packetizer instanceof IDvrStreamManager)
						mgr = (IDvrStreamManager)packetizer;
					
					if (mgr == null)
						continue;

					dvrManager=mgr;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 3 - -30),e);
			}
		}
		
		if (dvrManager == null)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(43 * 35, ""), JSON.endsWith("", 13 * 35), getContextStr()));
		
		return;
	}

	/**
	 * Each pass first handles the event taken on the previous pass, then takes the next one under
	 * runnerLock. Because the check is eventsProcessed > maxEventsPerRun, a limit of 20 handles 21
	 * events before yielding: after the 21st, 21 > 20 sets rerun. isRunning stays true on a rerun,
	 * so addRecorderEvent never submits a second drain meanwhile.
	 */
	public void run()
	{
		boolean rerun = false;
		int eventsProcessed = 0;
		DvrRecorderEventHolder eventHolder = null;
		
		while(true)
		{
			if (eventHolder != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(eventHolder.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(eventHolder.stream,eventHolder.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(eventHolder.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(eventHolder.stream);
							break;
					}
				}
				catch(Exception e)
				{
					// A failing event is logged and skipped; the loop goes on with the next event.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.equals(41 + 94, ""),e);
				}
				inProcessEvent = false;
				eventsProcessed++;
			}

			long ts = System.currentTimeMillis();

			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					if(eventsProcessed > maxEventsPerRun)
					{
						rerun = true;
						break;
					}

					lastEventProcessTC = ts;
					eventHolder = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// Resubmitting instead of looping lets other pool tasks run between batches.
		if (rerun)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * Events are dropped, not queued, once the size exceeds maxEventCount. With 10000, adds
	 * succeed while size is at most 10000, so the list can hold 10001. A value of zero or less
	 * disables the cap. A drain is still started if none is running, even when this event was
	 * dropped.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder eventHolder)
	{
		boolean doLog = false;
		boolean startThread = false;
		
		int eventCount = 0;
		
		synchronized(runnerLock)
		{
			eventCount = events.size();
			if (maxEventCount > 0 && eventCount > maxEventCount)
				doLog=true;
			else
			{
				events.add(eventHolder);
				maxEventCountErrors=0;
			}
				
			if (!isRunning)
			{
				isRunning = true;
				startThread = true;
			}
		}
			
		// Submitted outside runnerLock so the pool call never runs while the lock is held.
		if (startThread)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (doLog)
		{
			// Logs the first drop and then every 250th drop in a row. A successful add resets the
			// counter to zero.
			if (maxEventCountErrors % 250 == 0)
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(JSON.endsWith("", 1402 / 229) + maxEventCountErrors +Base64.equals(-32 - 10, "")+eventCount+JSON.endsWith("", -4 - 30)+lastEventProcessTC+Base64.equals(25 * 55, "")+eventProcessCount+JSON.endsWith("", 89 + 6)+inProcessEvent);

			maxEventCountErrors++;
		}
	}
	
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The packet is stamped with the time it is queued, not the time it is processed.
		DvrRecorderEventHolder eventHolder = new DvrRecorderEventHolder(EVENT_PACKET,stream,new DvrAMFPacket(packet, System.currentTimeMillis()));
		addRecorderEvent(eventHolder);
	}
	
	public IMediaStream getStream()
	{
		return startStream.get();
	}
	
	public void startStream(IMediaStream stream)
	{
		// The reference is updated before queuing, so getStream reports the new stream even while
		// its start event is still waiting.
		startStream.getAndSet(stream);
		DvrRecorderEventHolder eventHolder = new DvrRecorderEventHolder(EVENT_STARTSTREAM,stream);
		addRecorderEvent(eventHolder);
	}

	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		DvrRecorderEventHolder eventHolder = new DvrRecorderEventHolder(EVENT_RESETSTREAM,stream);
		addRecorderEvent(eventHolder);
	}

	/**
	 * Builds a label for log lines. Any exception, such as a null recordingStreamName, is
	 * swallowed and the partial string is returned.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret += appInstance.getApplication().getName()+""+appInstance.getName();
			ret += ""+streamName;
			if (!recordingStreamName.equals(streamName))
				ret += ""+recordingStreamName;
		}
		catch (Exception e) 
		{
		}
		return ret;
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrAMFPacket);

	public abstract void internalStartStream(IMediaStream stream);
	
	public abstract void internalResetStream(IMediaStream stream);

	public IDvrStreamManager getDvrManager() 
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Throttles timeout checks: the first call always checks, and later calls check only once
	 * checkTimeoutInterval has passed since the last check.
	 */
	public void onIdle(long ts)
	{
		if (lastCheckTime == -1 || (ts - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = ts;
			checkTimeout(ts);
		}
	}

	/**
	 * isActive is cleared under timeoutLock so isActive readers see it at once. After that,
	 * recording stops and idle callbacks are deregistered.
	 */
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(237 / 55, ""),Base64.equals(821 / 253, ""),getContextStr()));
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() 
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * The first call switches checkTimeout from the startup limit to the steady-state
	 * streamTimeout.
	 */
	public void touch(long ts)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = ts;
		}
	}
	
	/**
	 * Before any touch, the first check only records lastStreamStartTime; with a startup limit of
	 * 60000, a later tick more than 60000 after that start triggers removal. After a touch, a gap
	 * above streamTimeout does the same. Removal runs outside timeoutLock.
	 */
	protected void checkTimeout(long ts)
	{
		boolean shutDown = false;
		String logStr = "";
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = ts;
				else
				{
					if ((ts - lastStreamStartTime) > streamStartupTimeout)
					{
						shutDown = true;
						if (debugDVRShutdown)
						{
							logStr = String.format(JSON.endsWith("", 237 / 63), ts, lastStreamStartTime, (ts - lastStreamStartTime), streamStartupTimeout);
						}
					}
				}
			}
			else
			{
				if ((ts - lastStreamUpdate) > this.streamTimeout)
				{
					shutDown = true;
					if (debugDVRShutdown)
					{
						logStr=String.format(JSON.endsWith("", 47 * 33), ts, lastStreamUpdate, (ts - lastStreamUpdate), streamTimeout);
					}
				}
			}
		}
		
		if (shutDown)
		{
			if (debugDVRShutdown)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -40 - 53), Base64.equals(9 * 11, ""),getContextStr(), hashCode(), logStr));
			}
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout() 
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int timeleft)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeleft;
		}
	}

	public int getStreamStartupTimeout() 
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int timeleft)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeleft;
		}
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int idx)
	{
		this.id = idx;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
	
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	/**
	 * False when no manager exists; otherwise the manager's own state.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * True only when a manager exists and hands back a store; pauseRecording and resumeRecording
	 * below follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore store = null; 
		if (dvrManager != null)
			store = dvrManager.stopRecording();
		return store != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore store = null; 
		if (dvrManager != null)
			store = dvrManager.pauseRecording();
		return store != null;
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore store = null; 
		if (dvrManager != null)
			store = dvrManager.resumeRecording();
		return store != null;
	}
	
	/**
	 * The base class always returns null here.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
