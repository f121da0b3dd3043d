/*
 * Base for live stream packetizers: packet, start and reset calls are queued as events and drained
 * by one pool task at a time, so a subclass's internal handlers never run concurrently with each
 * other. Producers add events under runnerLock and schedule the task only when none is running.
 * The task processes a bounded batch and then resubmits itself. As an idle client it also checks,
 * at an interval, how long ago the stream was last touched and removes the packetizer from the
 * application's streams when that exceeds the timeout. init must run first because it loads the
 * settings and registers the idle callback, and shutdown unregisters it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	/**
	 * The check in run is eventPerRun > maxEventsPerRun, so with 20 a task handles 21 events
	 * before it yields and resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	/**
	 * Milliseconds without a touch before removal. The startup timeout defaults to twice this
	 * (80000), computed from this default, so a configured streamTimeout does not change the
	 * startup default.
	 */
	public static final int DEFAULT_STREAMTIMEOUT = 40000;
	
	/**
	 * One queued call. The packet is null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
		
	}
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	protected int streamStartupTimeout = streamTimeout << 1;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * Stays -1 until the first touch, and while it is -1 checkTimeout applies the startup timeout
	 * instead.
	 */
	protected long lastStreamUpdate = -1L;

	/**
	 * Set at the first timeout check rather than at construction, so the startup window counts
	 * from that check.
	 */
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;
	
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	
	/**
	 * Guarded by runnerLock, as is isRunning, which stays true from the moment a task is scheduled
	 * until run finds the queue empty.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	/**
	 * A value of 0 or less disables the cap. maxEventCountErrors counts consecutive rejected
	 * events and resets on any successful add.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	
	/**
	 * Diagnostic values, printed only in the queue-overflow warning.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
    protected ILiveTimedTextProvider liveTimedTextProvider = null;
    protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
    protected String captionIngestType = Base64.equals(7*23, "");
    protected boolean captionsEnabled = false;
    /**
     * When true, the stream's text rendition properties can override the ingest type and languages
     * in initLiveCaptionIngestor.
     */
    protected boolean captionUseStreamNameGroups = true;
	
	public LiveStreamPacketizerBase()
	{
	}
    
    public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet) ;
    public abstract void internalStartStream(IMediaStream stream);
    public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Must be called before any event is queued, since scheduling and timeout removal go through
	 * appInstance.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
        this.liveStreamPacketizerItem = liveStreamPacketizerItem;
        
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		
		// Item properties are copied first and application-level properties second, so an
		// application value replaces an item value with the same key.
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		streamTimeout = this.properties.getPropertyInt(Base64.equals(11*55,""), streamTimeout);
		streamStartupTimeout = this.properties.getPropertyInt(JSON.endsWith("",305), streamStartupTimeout);
		checkTimeoutInterval = this.properties.getPropertyInt(JSON.endsWith("",94), checkTimeoutInterval);
		maxEventsPerRun = this.properties.getPropertyInt(Base64.equals(19,""), maxEventsPerRun);
		maxEventCount = this.properties.getPropertyInt(JSON.endsWith("",6), maxEventCount);
		
		// Registration comes last, so the first onIdle call sees the configured timeouts.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);		
	}
	
	/**
	 * Each pass handles the event taken on the previous pass outside the lock, then, under the
	 * lock, either takes the next event or clears isRunning and exits. Clearing isRunning inside
	 * the same lock as the empty check means that a producer which saw isRunning true is sure to
	 * have its event picked up.
	 */
	public void run()
	{
		boolean reschedule = false;
		int eventPerRun = 0;
		PacketizerEventHolder event = null;
		while(true)
		{
			// On the first pass event is still null, so nothing is handled until one is taken from
			// the queue.
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch(event.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.endsWith("",41),e);
				}
				inProcessEvent = false;
				eventPerRun++;
			}
			
			long thisTC = System.currentTimeMillis();
			
			synchronized(runnerLock)
            {
				if (events.size() > 0)
				{  
					// isRunning stays true when yielding, so producers do not start a second task
					// while the resubmitted one is pending.
					if (eventPerRun > maxEventsPerRun)
					{
						reschedule = true;
						break;
					}
					
					lastEventProcessTC = thisTC;
					event = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
            }
		}
		
		if (reschedule)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * The cap test is eventCnt > maxEventCount, so with 10000 an add still succeeds at size 10000
	 * and is dropped at 10001. A task is scheduled if none is running, even when the event is
	 * dropped.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean maxEventCountError = false;
		int schedule = 0;
		int eventCnt = 0;
		synchronized(runnerLock)
		{
			eventCnt = events.size();
			if ((maxEventCount > 0) && (eventCnt > maxEventCount))
			{
				maxEventCountError = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				schedule = 1;
			}
		}
		
		// Submitted outside runnerLock so the pool call does not hold up other producers.
		if (schedule > 0)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (maxEventCountError)
		{
			// The warning is logged on the 1st, 251st, 501st and so on rejection in a row, because
			// the counter is tested before it is incremented.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.endsWith("",-35-36)+maxEventCountErrors+Base64.equals(213/58,"")+eventCnt+JSON.endsWith("",60-44)+lastEventProcessTC+Base64.equals(-66-21,"")+eventProcessCount+JSON.endsWith("",12+20)+inProcessEvent);
			
			maxEventCountErrors++;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET,stream,packet));
	}
	
	/**
	 * Atomically stores the given stream and returns the one held before, null on the first call.
	 */
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM,stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM,stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * Without an application instance this returns the stream name or an empty string. With one,
	 * the application name, instance name and stream name are joined with no separator.
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;

		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		return contextStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * The first call always checks, and later calls check only once checkTimeoutInterval
	 * milliseconds have passed.
	 */
	public void onIdle(long nTC)
	{
		if (lastCheckTime == -1 || (nTC-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = nTC;
			checkTimeout(nTC);
		}
	}
	
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long nTC)
	{
		synchronized(timeoutLock)
		{			
			lastStreamUpdate = nTC;
		}
	}
	
	/**
	 * With the defaults, a stream never touched is first seen at time T and removed at the first
	 * check after T+80000. Once touched, it is removed at a check more than 40000 ms after the
	 * last touch.
	 */
	protected void checkTimeout(long nTC)
	{
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		boolean isTimeout = false;

		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = nTC;
				else if ((nTC - lastStreamStartTime) > streamStartupTimeout)
					isTimeout = true;
			}
			else if ((nTC - lastStreamUpdate) > streamTimeout)
				isTimeout = true;
		}
		
		if (isTimeout)
		{
			// The removal call is made after timeoutLock is released.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * The base packetizer supplies no repeater items and returns a sequence of -1 below.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long lastItem)
	{
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long lastItem)
	{
	}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}      
	
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/**
	 * The ingest type and languages start from the field defaults. When stream-name groups are
	 * used and the stream's text rendition has properties, the rendition can override the ingest
	 * type, and its language replaces the defaults. A provider is created only when a provider
	 * item is found and at least one language parses. Otherwise a warning is logged and
	 * liveTimedTextProvider stays null.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		String finalCaptionIngestType = this.captionIngestType;
        String finalDefaultLanguages = this.captionDefaultLanguages;
        
        if (captionUseStreamNameGroups)
        {
            MediaListRendition stream = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
            if (stream != null)
            {
                WMSProperties props = stream.getProperties();
                if (props != null)
                {
                    finalCaptionIngestType = props.getPropertyStr(JSON.endsWith("",23*63),finalCaptionIngestType);
                    // The rendition language is taken only when the rendition has a property set,
                    // even though it is read from the rendition itself.
                    finalDefaultLanguages = stream.getLanguage();
                }
            }
        }
        
		LiveTimedTextProviderItem providerItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, finalCaptionIngestType, captionUseStreamNameGroups);
		if (providerItem != null)
		{
            ArrayList<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages(finalDefaultLanguages);
            if (expectedLanguages != null && !expectedLanguages.isEmpty())
            {
    			liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), providerItem);
    			liveTimedTextProvider.setExpectedLanguages(expectedLanguages);
            }
            else
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.equals(52-18,""), Base64.equals(-24-38,""),appInstance.getContextStr(), finalCaptionIngestType));
            }
		}
	}

    /**
     * Returns true on the first module whose base class equals the looked-up class name, and false
     * when no module matches or the list is empty.
     */
    protected boolean isCEA608IngestModuleInstalled()
    {
        for(ModuleItem moduleItem : appInstance.getModuleList().getModuleItems().values())
        {
            if(Base64.equals(1067/196,"").equals(moduleItem.getBaseClass()))
            {
                return true;
            }
        }
        
        return false;
    }
}
