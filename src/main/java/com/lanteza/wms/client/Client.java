/*
 * Holds the state of one client connection and coordinates how its incoming requests, outgoing
 * responses and streams are processed. addRequestData queues incoming data and starts the
 * ClientWorker on the vhost thread pool, and getNextRequestData hands entries out in arrival
 * order; both run under the worker's monitor. Outgoing messages are queued as ResponseFunction
 * objects, and each play stream gets a block of three response AMFObj slots (data, audio, video)
 * after the five reserved low slots. shutdownClientInternal waits for the worker, then releases
 * media caster items, the RTP stream, open streams and shared objects before detaching from the
 * application instance. Limits such as ping timeout or pending byte caps come from the application
 * instance, else the vhost, else the class constants.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionExtras;

public class Client implements IClient
{
	/**
	 * Step size for byte-received confirmation: nextConfirmBytesReceived starts at this value and
	 * incrementNextConfirmBytesReceived adds it again, so the thresholds run 625500, 1251000,
	 * 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Last-resort defaults returned by getValidationFrequency, getMaximumPendingWriteBytes,
	 * getMaximumPendingReadBytes and getMaximumSetBufferTime when neither an application instance
	 * nor a vhost is attached.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;
	
	// handshake
	private String flashVer = Base64.equals(61 * 21, "");    // Flash Client App Version 
	/**
	 * Handshake progress value; this class only stores it and returns it through getHandshake and
	 * setHandshake.
	 */
	private int handshake;
	private int debugDumpData = 0; 	
	private byte lastHandshakeByte = 0;
	/**
	 * Bytes of an incomplete chunk kept between reads; leftOverMissing counts what is still needed
	 * and leftOverCID is the channel, with -1 meaning none. isLeftOverData reports true while
	 * either the bytes are set or the channel is non-negative.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	
	/**
	 * Request-side AMFObj list; the constructor fills indexes 0 to 4 with null so that channel
	 * numbers can be used directly as indexes.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();	

	/**
	 * Chunk sizes in bytes for each direction; they start at 128 for receiving and 512 for sending
	 * until setReceiveChunkSize or setSendChunkSize changes them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize    = 512;
	
	// requests
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

    // responses
    private int responseIndex = 0;
    /**
     * Type of the most recent request as recorded by setLastRequestType; this class does not
     * interpret it.
     */
    private int lastRequestType = 0;    
    /**
     * Queue of outgoing ResponseFunction objects; callInternal, ping, shutdownClient and
     * closeOpenStream append to it, and setRespFunctions can swap the whole queue.
     */
    private ResponseFunctions respFunctions = new ResponseFunctions();
    /**
     * Streams whose player reported data in getPlayResponse are added here.
     */
    private ResponseStreams  responseStreams = new ResponseStreams();
	/**
	 * Outgoing AMFObj per channel index: 0 to 4 are reserved and only 3 and 4 are created, and
	 * from 5 upward each play stream owns three consecutive entries, which are set back to null
	 * when released so the block can be reused.
	 */
	private List<AMFObj> responseAMFObjs = new ArrayList<AMFObj>();	
	/**
	 * Maps a stream to the first index of its three-slot block; data uses that index, audio the
	 * next one and video the one after.
	 */
	private Map<IMediaStream, Integer> streamAMFIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Used as its own monitor for every read and change in this class, so slot allocation and
	 * release happen under the same lock as list changes.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	/**
	 * Locked only by getPublishStreamCount and getStreamSendDirectMessages; addPublishStreams and
	 * removePublishStreams do not take its monitor.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Reusable AMFObj built with arguments 5 and 0; setObjectEncoding keeps its encoding in step
	 * with the client's.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0); //create a reusable control AMFObj
	
	//performance
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Previous clones of the total counter, one for addIOPerformance and one for
	 * addIOPerformance2, so the two callers each get their own deltas without shifting each
	 * other's baseline.
	 */
	private IOPerformanceCounter lastTotalIOSnapshot = null;
	private IOPerformanceCounter lastTotalIOSnapshot2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
			
	/**
	 * Set by init or setAppInstance; getApplication, fcSubscribe, fcUnSubscribe and getStreamFile
	 * dereference it without a null check, so they need it set first.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Last activity time in milliseconds, written by touch and read by getTouch; doIdle touches it
	 * both before and after firing the idle event.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();	// guards touchTime
	
	/**
	 * Plain flag set by setIsConnected and cleared in shutdownClientInternal; it is not
	 * synchronized.
	 */
	private boolean connected = false;
	/**
	 * FIFO of incoming request data, created in the constructor and accessed only under the
	 * clientWorker monitor.
	 */
	private List<RequestData> requestDataList = null;
	/**
	 * Worker task whose monitor guards requestDataList and whose running flag controls whether
	 * addRequestData submits it; stopWorker waits on that flag during shutdown.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	/**
	 * Id passed to the constructor; it is also written into several log values, notifications and
	 * warnings.
	 */
	private int clientId = -1;
	
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Last stream id recorded by setLastStreamId; this class does not allocate ids itself.
	 */
	private int lastStreamId = 0;
	
	/**
	 * Pending call handlers; callInternal registers one per call that has a result handler and
	 * uses the returned value as the call id.
	 */
	private ClientCallResults callResults = new ClientCallResults();
	/**
	 * Outstanding pings; ping adds entries, handlePingResult resolves them and checkPingTimeout
	 * expires them.
	 */
	private ClientPingResults pingResults = new ClientPingResults();
	/**
	 * Shared objects this client is registered with, kept without duplicates and used as its own
	 * monitor.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();

	/**
	 * Streams opened by this client, used as its own monitor; removeOpenStreams closes every entry
	 * during shutdown.
	 */
	private List<IMediaStream> openStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null; 
		
	/**
	 * Validation state; this class only stores it through its getters and setters, together with
	 * lastValidateTime.
	 */
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	
	/**
	 * Set through setShutdownClient, which also runs doIdle immediately when the flag becomes
	 * true.
	 */
	private boolean shutdownFlag = false;
	
	/**
	 * Created with this client and given connection type 0 in the constructor.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

    /**
     * Measures how long the session has run; it feeds getDateStarted, getTimeRunning,
     * getTimeRunningSeconds and the logged duration.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Value stored by setBufferTime; getMaximumSetBufferTime supplies the configured cap
     * separately and is not applied here.
     */
    private int bufferTime = 0;
    
	/**
	 * Stream type name used by fcSubscribe and fcUnSubscribe to look up the stream definition;
	 * when it is null those methods use their own default name.
	 */
	private String streamType = JSON.endsWith("", 20 - 39);
	
	private String queryStr = "";		// query string
	private String referrer = "";		// referrer
	private String pageUrl = "";		// pageUrl
	private String uri = "";
	private String ip = JSON.endsWith("", 45 + 46);
	/**
	 * Protocol code; updateLoggingValues picks among three log labels for the values 4, 3 and
	 * anything else.
	 */
	private int protocol = 1;
	/**
	 * isSecure returns true when either ssl or encrypted is set.
	 */
	private boolean ssl = false;
	private boolean encrypted = false;
	
	/**
	 * Local address and port of the connection, or null, in which case both related log values are
	 * put as null.
	 */
	private HostPort serverHostPort = null;

	// immediate idle
	private boolean immediateIdle = false;
	/**
	 * Guards immediateIdle for isImmediateIdle, setImmediateIdle and clearImmediateIdle.
	 */
	private Object immediateIdleLock = new Object();
  	
	// time based
	private int idleFrequency = 500;
	
	//mina access
	private IoSession ioSession = null;
	
	//access
	private String streamVideoSampleAccess = "";	// samples
	private String streamAudioSampleAccess = "";
	/**
	 * Read and write access strings for streams and shared objects, alongside the sample access
	 * pair; this class only stores and returns them.
	 */
	private String streamReadAccess = "";		// streams
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";	// sharedObjects
	private String sharedObjectWriteAccess = "";
	
	/**
	 * Write listener created with this client and returned by getWriteListener.
	 */
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	
	// internal timebase
	private long timebase = 0L;
	
    /**
     * Number of outstanding I/O waits, changed by incWaitingForIOCount and decWaitingForIOCount
     * under waitingForIOLock.
     */
    private int waitingForIOCount = 0;
    private Object waitingForIOLock = new Object();
    /**
     * Start of the current wait as seen by isWaitingForIO, or -1 when not yet timed; every
     * increment or decrement resets it to -1.
     */
    private long waitingSince = -1;

	/**
	 * Per-client override; when null, getRepeaterOriginUrl falls back to the application
	 * instance's value.
	 */
	private String repeaterOriginUrl = null;
	
	/**
	 * 0 means AMF0 and any other value AMF3, as tested by isObjectEncodingAMF0 and
	 * isObjectEncodingAMF3; new response slots are created with the current value.
	 */
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream can be called from different
	 * threads without a lock.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);
	/**
	 * Encryption handlers for incoming and outgoing data, only set and read through their
	 * accessors.
	 */
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	/**
	 * Id of the last ping write, -1 until setLastPingWriteId is called.
	 */
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	/**
	 * Capability bits stored for a live repeater; this class does not interpret them.
	 */
	private int liveRepeaterCapabilities = 0;

	/**
	 * Subscription record for one stream name: each fcSubscribe that acquires a media caster item
	 * increments refCount and appends the item, and each fcUnSubscribe decrements refCount and
	 * releases the oldest item.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Guards fcSubscribeHolders; in this class no media caster lock is taken while it is held, so
	 * the two locks are never taken in opposite orders here.
	 */
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscription and keyed by the stream name after any mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	/**
	 * Stream cache by id, returned as the live map by getStreamCache.
	 */
	private Map<Long, IMediaStream> streamsById = new HashMap<Long, IMediaStream>();
	/**
	 * Flag stored for callers; it defaults to true.
	 */
	private boolean validateFMLEConnections = true;
	
	/**
	 * Counter advanced by incAndGetLastReqChunkCounter; it has no lock of its own.
	 */
	private long lastReqChunkCounter = 0;
	/**
	 * Monitor handed out by getRequestLock; this class never synchronizes on it itself.
	 */
	private Object requestMonitor = new Object();
	/**
	 * Created lazily by getRequestPending.
	 */
	private Map<Long, RequestRTMPTHolder> pendingRequests = null;
	/**
	 * Sequence value starting at 1, stored and read only through its accessors.
	 */
	private long requestRTMPTSequence = 1;
	
	private WOWZSession wowzSession = null;
	/**
	 * Connection decision state filled in by acceptConnection, rejectConnection and
	 * redirectConnection and read back through the getters; acceptance is the default.
	 */
	private boolean sendCloseOnRejectConnection = true;
	private boolean acceptConnection = true;
	private boolean acceptConnectionExIsRedirect = false;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private String acceptConnectionDescription = null;
	private boolean acceptConnectionSendClientId = true;
	/**
	 * Extra named values for the accept response; a repeated name replaces the earlier value.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	/**
	 * Guards sending, so that canSendData gives the send right to one caller at a time until
	 * doneSendData releases it.
	 */
	private Object sendLock = new Object();
	private boolean sending = false;	
	
	/**
	 * Records the connect time, pulls the idle frequency from the vhost and reserves the fixed
	 * channel slots; init still has to attach the application instance.
	 */
	public Client(IVHost vhost, int clientId )
	{
		this.vhost = vhost;
		this.clientId = clientId;

		requestDataList = new ArrayList<RequestData>();
		
		// Time base for pings: ping and checkPingTimeout measure milliseconds since this value.
		connectTime = System.currentTimeMillis();
		// idle times based
		idleFrequency = vhost.getClientIdleFrequency();	// pull setting
		connectionHolder.setConnectionType(0);
		
		// reserve slots 0 through 4
		for(int i=0; i<=4; i++)
		{
			// Indexes 0 to 4 must exist before set() can be used on them, so both lists are padded
			// with nulls; this padding is also why allocateRespAMFSlots starts its blocks at 5.
			responseAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// create channel 3 and 4 AMFObjs that should always be present 
		responseAMFObjs.set(3, new AMFObj(3, objectEncoding));
		// Slots 3 and 4 get objects at once; callInternal passes 4 to setRetAMFNumber for every
		// outgoing call.
		responseAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost and reloads the idle frequency from it; later worker
	 * starts in addRequestData use the new vhost's thread pool.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the application instance and then lets it run its client setup; the instance must be
	 * an ApplicationInstance or the cast throws ClassCastException.
	 */
	@NoMBean
	public void init( IApplicationInstance appInstance )
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}
	// need to wait for client worker to finish processing
	// before allowing any shutdown tasks
	private final void stopWorker()
	{
		// With no worker there is nothing to wait for.
		if (clientWorker==null)
			return;
		// Checked under the same monitor addRequestData uses; a set running flag with no thread is
		// cleared and the wait below is skipped.
		synchronized(clientWorker)
		{
			boolean running = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			if (running && thread == null)
			{
				//worker not actually running, but still running flag is set..
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", -36 - 23) + this.getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		
		// Polls every 100 ms; after 101 polls, about ten seconds, it logs the worker thread's
		// stack, interrupts it and returns without waiting further.
		int count = 0;
		while (clientWorker.isRunning())
		{
            try
            {
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.equals(677 / 177, ""), e);
            }
			if (++count > 100)
			{
				// worker did not stop in time, dump its stack and interrupt it
				Thread thread = null;
				// The thread may already be gone, in which case only the client id is logged
				// before giving up.
				if ((thread = clientWorker.getThread()) != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.equals(108 + 36, "") + this.getClientId());
					StackTraceElement[] stacks = thread.getStackTrace();
					if (stacks != null)
					{
						for(int i=0; i<stacks.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.equals(84 + 20, "")+stacks[i].getClassName()+""+stacks[i].getMethodName()+Base64.equals(17 * 61, "")+stacks[i].getLineNumber());
						}
					}
					try
					{
						thread.interrupt();
					}
					catch(Exception e) 
					{ 
						WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 35 + 44), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 122 + 11) + this.getClientId());
				}
				break;
			}
		}
	}
	
	/**
	 * Reads the queue size under the clientWorker monitor so it agrees with concurrent adds and
	 * removals.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		// need to sync here
		synchronized(clientWorker)
		{
			return requestDataList.size();
		}
	}
		
	/**
	 * Appends under the clientWorker monitor and starts the worker only if it is not running;
	 * setting the flag before execute means a second caller in between sees it running and does
	 * not submit the worker twice.
	 */
	@NoMBean
	public void addRequestData( ByteBuffer bytes, int size, int channelId, List amfPacketStore )
	{
		// need to sync here
		synchronized(clientWorker)
		{
			requestDataList.add( new RequestData( bytes, size, channelId, amfPacketStore ) );	
			if( clientWorker.isRunning() == false )
			{
				ThreadPool threadPool = vhost.getThreadPool();			
				clientWorker.setRunning(true);				
				threadPool.execute( clientWorker );
			}
		}		
	}

	/**
	 * Removes the oldest entry under the clientWorker monitor, or returns null when the queue is
	 * empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{	
		RequestData requestData = null;
		
		// need to sync here
		synchronized(clientWorker)
		{
			if( requestDataList.size() > 0 )
			{
				requestData = requestDataList.remove(0);
			}
		}	
		
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return responseAMFObjs;
	}				
		
	/**
	 * Returns the first slot index of the stream's block, or -1 when the stream has no block, as
	 * before addPlayStreams or after removePlayStreams.
	 */
	@NoMBean
	public int getRespAFMIndex( IMediaStream stream )
	{
		int index = -1;
		
		try
		{
			Integer intObj = streamAMFIndexes.get( stream );
			if( intObj != null )
			{
				index = intObj.intValue();
			}
		}
		catch( Exception err )
		{
			WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 47 * 29), err );
		}
		
		return index;
	}
	
	/**
	 * Audio uses the second slot of the stream's block, so a block at 5 gives slot 6; the result
	 * is null when the stream has no block.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj( IMediaStream stream )
	{
		AMFObj amfObj = null;
		try 
		{
			int index = getRespAFMIndex(stream);
			if( index >= 0)
			{
				amfObj = responseAMFObjs.get(index + 1);
			}
		} 
		catch (Exception err) 
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 73 + 110), err );
		}
		return amfObj;
	}
	
	/**
	 * Video uses the third slot of the block, so a block at 5 gives slot 7.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj( IMediaStream stream )
	{
		AMFObj amfObj = null;
		try 
		{
			int index = getRespAFMIndex(stream);
			if( index >= 0)
			{
				amfObj = responseAMFObjs.get(index + 2);
			}					
		} 
		catch (Exception err) 
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( Base64.equals(18 - -5, ""), err );
		}
		
		return amfObj;		
	}
	
	/**
	 * Data uses the first slot of the block, slot 5 for a block starting at 5.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj( IMediaStream stream )
	{
		AMFObj amfObj = null;
		try 
		{
			int index = getRespAFMIndex(stream);
			if( index >= 0)
			{
				amfObj = responseAMFObjs.get(index + 0);
			}
		} 
		catch (Exception err) 
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 33 * 11), err );
		}
		
		return amfObj;		
	}
	
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}
	
	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}
	
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData() 
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}
	
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	
	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	/**
	 * Post-increment: returns the current index and then advances it, so starting from 0 the first
	 * call returns 0 and leaves the field at 1.
	 */
	@NoMBean
	public int incResponseIndex() {
		int retIndex = responseIndex;
		responseIndex++;
		return retIndex;
	}
	
	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	
	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int currentRequestType) {
		this.lastRequestType = currentRequestType;
	}
	
	/**
	 * Clones the live totals, lets mc add the change since this method's previous snapshot, and
	 * keeps the clone as the next baseline; it returns the live counter, not the clone.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter mc) 
	{
		IOPerformanceCounter current = this.totalIOPerformanceCounter.clone();
		mc.addDifference(current, lastTotalIOSnapshot);
		lastTotalIOSnapshot = current;
		return totalIOPerformanceCounter;
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline in lastTotalIOSnapshot2, so calls to one
	 * never shift the deltas seen by the other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter mc) 
	{
		IOPerformanceCounter current = this.totalIOPerformanceCounter.clone();
		mc.addDifference(current, lastTotalIOSnapshot2);
		lastTotalIOSnapshot2 = current;
		return totalIOPerformanceCounter;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() 
	{
		return totalIOPerformanceCounter;
	}


	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() 
	{
		return mediaIOPerformanceCounter;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long inBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(inBytes);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long outBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(outBytes);
	}
	
	/**
	 * Media output also records waitTime alongside the byte count.
	 */
	@NoMBean
	public long incrementMediaOutBytes(long outBytes, long waitTime) 
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(outBytes, waitTime);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long lossBytes, long lossPackets) 
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(lossBytes, lossPackets);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long lossBytes, long lossPackets) 
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(lossBytes, lossPackets);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long inBytes) 
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(inBytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold forward by one step; from 625500 it returns 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@Override
	@NoMBean
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	/**
	 * Needs an attached application instance; with none this throws NullPointerException.
	 */
	@Override
	@NoMBean
	public IApplication getApplication() 
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}
	
	private final void allocateRespAMFSlots( IMediaStream stream )
	{
		// A stream already mapped keeps its block, so adding the same stream twice does not
		// allocate a second block.
		if( streamAMFIndexes.containsKey( stream ) == true )
		{
			// stream has allocated slots, don't allocate again
			return;
		}
		
		boolean availableSlots = false;
		
		// look for empty slots, three per stream starting at index 5
		int i = 5;
		// Only the first slot of each block is checked, since blocks are always filled and cleared
		// together. At the initial size 5 the test 5 <= 2 fails at once; with one block (size 8)
		// it checks slot 5 and stops at 8.
		for( ; i <= (responseAMFObjs.size() - 3); i = i + 3)
		{
			if( responseAMFObjs.get( i ) == null )
			{
				availableSlots = true;
				break;
			}
		}
		
		// When no free block is found, i already equals the old list size, so the three nulls
		// appended here become the new block; for example size 8 grows to 11 and the block starts
		// at 8.
		if( availableSlots == false )
		{
			// no avialable slots, expand
			responseAMFObjs.add( null );
			responseAMFObjs.add( null );
			responseAMFObjs.add( null );
		}
		
		// update stream mapping
		streamAMFIndexes.put( stream, new Integer( i ) );
		// Each slot gets its own AMFObj carrying its index and the current object encoding.
		responseAMFObjs.set(i, new AMFObj(i, objectEncoding));
		responseAMFObjs.set(i+1, new AMFObj(i + 1, objectEncoding));
		responseAMFObjs.set(i+2, new AMFObj(i + 2, objectEncoding));

	}
	
	private final void releaseRespAMFSlots( IMediaStream stream )
	{
		try 
		{
			// Frees all three slots of the block for reuse and drops the mapping; an unmapped
			// stream leaves the list untouched.
			int i = getRespAFMIndex( stream );
			if( i >= 0 )
			{
				responseAMFObjs.set(i, null);
				responseAMFObjs.set(i+1, null);
				responseAMFObjs.set(i+2, null);
			}
			
			streamAMFIndexes.remove( stream );
		} 
		catch (Exception err) 
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 34 - -3), err );
		}			
	}

	/**
	 * Reads the size under the playStreams monitor.
	 */
	@Override
	public int getPlayStreamCount()
	{
		int count = 0;
		synchronized( playStreams )
		{
			count = playStreams.size();			
		}
		return count;
	}

	@Override
	public int getPublishStreamCount()
	{
		int count = 0;
		synchronized( publishStreams )
		{
			count = publishStreams.size();	
		}
		return count;
	}

	/**
	 * Adds the stream and allocates its response slots in one locked step, so getPlayResponse
	 * never sees a listed stream without slots.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized( playStreams )
		{
			playStreams.add( stream );		
			allocateRespAMFSlots( stream );
		}
	}
	
	/**
	 * Lets each publishing stream process its direct messages under the publishStreams monitor;
	 * every entry must be a MediaStream because of the cast.
	 */
	@NoMBean
	public void getStreamSendDirectMessages() 
	{
		synchronized( publishStreams )
		{
			if( publishStreams.size() > 0 )
			{
				for (IMediaStream pStream : publishStreams)
				{
					((MediaStream)pStream).processSendDirectMessages();
				}			
			}				
		}
	}
	
	/**
	 * Under the playStreams monitor, runs each stream's player once and queues the stream in
	 * responseStreams when play() reports true; streams with no player are skipped.
	 */
	@NoMBean
	public int getPlayResponse() 
	{
		int responseFound = 0;

		synchronized( playStreams )
		{
			if( playStreams.size() > 0 )
			{
				for (IMediaStream stream : playStreams)
				{
					boolean requestFound = false;
					IMediaStreamPlay streamPlay = stream.getPlayer();
					if( streamPlay != null )
					{
						requestFound = streamPlay.play();
					}
					
					if( requestFound )
					{
						responseStreams.addStreamResponse( stream );
					}
				}				
			}
		}	
		return responseFound;
	}
		
	/**
	 * Removes the stream and frees its response slots under the playStreams monitor; the slots are
	 * released even when the stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{	
		try 
		{	
			synchronized( playStreams )
			{
				int i = playStreams.indexOf(stream);
				if( i >= 0 )
				{				
					playStreams.remove(i);					
				}
				releaseRespAMFSlots( stream );				
			}								
		} 
		catch (Exception err) 
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( Base64.equals(48 - -20, ""), err );
		}
	}
	
	@Override
	@NoMBean
	public List getPlayStreams() 
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add( stream );
	}
	
	/**
	 * List.remove(Object) drops only the first matching entry, so a stream added twice stays
	 * listed once.
	 */
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try 
		{
			publishStreams.remove(stream);
		} 
		catch (Exception err)
		{ 
			WMSLoggerFactory.getLogger(Client.class).error( Base64.equals(13 * 57, ""), err );
		}
	}
	
	@Override
	@NoMBean
	public List getPublishStreams() 
	{
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams() {
		return responseStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams responseStreams) {
		this.responseStreams = responseStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	/**
	 * Merges into the existing map rather than replacing it; entries with the same channel id are
	 * overwritten and all others are kept.
	 */
	@NoMBean
	public void setPartialFunctions( Map partialFunctions )
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}
	
	/**
	 * Keyed by channel id, so a new partial function replaces any earlier one on the same channel.
	 */
	@NoMBean
	public void addPartialFunction(Integer channelId, RequestFunction function)
	{
		this.partialFunctions.put(channelId, function);
	}
	
	// shuts down and clears the RTP stream, if any
	private final void shutdownRTPStream()
	{		
		// Shuts the stream down under its own stream lock and then clears the reference, so later
		// getRTPStream calls return null.
		RTPStream rtpStream = getRTPStream();
		if( rtpStream != null )
		{
			synchronized( rtpStream.getStreamLock() )
			{
				RTPRequestStatus requestStatus = new RTPRequestStatus();
				rtpStream.shutdown( requestStatus );
			}
			setRTPStream(null);
		}
	}
		
	/**
	 * Runs the teardown in order: worker, media caster subscriptions, RTP stream, open streams, a
	 * log entry, shared objects, then the application instance, before clearing the connection
	 * state.
	 */
	public void shutdownClientInternal()
	{
		stopWorker();
		// Releases every media caster item this client acquired through fcSubscribe.
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 739 / 188), "", 200, this.getClientId()+"");
		removeFromSharedObjects();
		
		// make sure to check for null
		if(appInstance != null) 
		{
			appInstance.shutdownClient(this);
		}	
		connected = false;
		respFunctions.clear();
		// Write listeners are removed from the MINA session before the reference is dropped, since
		// nothing here can reach the session afterwards.
		if (ioSession != null)
		{
			SessionExtras.clearWriteListeners(ioSession);
		}
		ioSession = null;
	}
	
	/**
	 * Only queues an empty ResponseFunction on the response queue and returns; it does not call
	 * shutdownClientInternal itself.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] chunk = {};
		ResponseFunction func = new ResponseFunction(this);
		func.addBytes( chunk );
		getRespFunctions().add(func);
	}

	// Idle related
	@Override
	@NoMBean
	public void touch() 
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		synchronized(touchLock)
		{
			return touchTime;
		}	
	}

	@NoMBean
	public void setIsConnected(boolean isConnected) {
		this.connected = isConnected;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sending = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock: the first caller gets true and sets sending, and others get
	 * false until doneSendData clears it.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (sending == false)
			{
				sending = true;
				canSend = true;
			}
		}
		return canSend;
	}
	
	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID() {
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID) {
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Keeps the partial bytes with nothing missing and leaves the channel unchanged.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int index, int leftOver) 
	{
		setLeftOverData(data, index, leftOver, 0);
	}

	/**
	 * Copies leftOver bytes from data starting at index into a new array, so index 200 and
	 * leftOver 100 keep bytes 200 to 299; a null data keeps the earlier bytes but still replaces
	 * missing.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int index, int leftOver, int missing) 
	{
		if( data != null )
		{
			leftOverData = new byte[leftOver];
			System.arraycopy(data, index, leftOverData, 0, leftOverData.length );
		}
		this.leftOverMissing = missing;
	}

	/**
	 * Same as the four-argument form, but also records the channel id of the partial chunk.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int index, int leftOver, int missing, int cid) 
	{
		if( data != null )
		{
			leftOverData = new byte[leftOver];
			System.arraycopy(data, index, leftOverData, 0, leftOverData.length );
		}
		this.leftOverMissing = missing;
		this.leftOverCID = cid;
	}
	
	/**
	 * Returns to the empty state, in which isLeftOverData returns false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;		
		this.leftOverMissing = 0;		
		this.leftOverCID = -1;		
	}
	
	@NoMBean
	public boolean isLeftOverData(){
		return (leftOverData != null || leftOverCID >= 0);
	}
	
	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int recvChunkSize) {
		this.receiveChunkSize = recvChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}
	
	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Accepts with no extra data, clearing any object set earlier.
	 */
	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String data)
	{
		acceptConnection(new AMFDataItem(data));
	}

	/**
	 * Accepting overwrites the stored object even with null, unlike reject and redirect, which
	 * keep the earlier object when given null.
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData data)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = data;
	}

	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String data)
	{
		rejectConnection(null, new AMFDataItem(data));		
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData data)
	{
		rejectConnection(null, data);
	}

	@Override
	@NoMBean
	public void rejectConnection(String description, String data)
	{
		rejectConnection(description, new AMFDataItem(data));
	}

	/**
	 * Marks the connection rejected; a null data or description leaves any earlier value in place.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData data)
	{
		this.acceptConnection = false;
		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@Override
	@NoMBean
	public void redirectConnection(String targetUri)
	{
		redirectConnection(targetUri, null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description)
	{
		redirectConnection(targetUri, description, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description, String data)
	{
		redirectConnection(targetUri, description, new AMFDataItem(data));
	}

	/**
	 * Rejects the connection and records the target URI and the number 302 in the extended object,
	 * creating it if needed; isAcceptConnectionExIsRedirect then returns true.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String targetUri, String description, AMFData data)
	{
		this.acceptConnection = false;
		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();
		this.acceptConnectionExObj.put(JSON.endsWith("", 970 / 182), new AMFDataItem(targetUri));
		this.acceptConnectionExObj.put(Base64.equals(13 + 62, ""), new AMFDataItem(302));
		this.acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}
	
	/**
	 * Tri-state cache: 0 not yet tested, 1 true, -1 false. The referrer comparison runs on the
	 * first call only, so a later setReferrer does not change the result.
	 */
	@Override
	public boolean isLiveRepeater() 
	{
		if (liveRepeaterCache == 0)
		{
			liveRepeaterCache = referrer.equals(JSON.endsWith("", 2 - -56)) ? 1 : -1;
		}
		return liveRepeaterCache > 0;
	}
	
	// vhost
	@Override
	@NoMBean
	public IVHost getVHost() {
		return vhost;
	}
	/**
	 * Set by the constructor and by reparentClient.
	 */
	private IVHost vhost = null;

	public int getLastStreamId() {
		return lastStreamId;
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts the Java arguments to AMFData and queues the call; the result handler, if any, is
	 * matched later through callResults.
	 */
	@Override
	@NoMBean
	public void call(String value, IModuleCallResult callResult, Object ... args)
	{
		AMFData[] params = AMFUtils.convertParams(args);
		callInternal(value, callResult, params);
	}
	
	@Override
	public void call(String value)
	{
		callInternal(value, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Builds and queues one outgoing call: the call id is 0 when no handler is given, otherwise
	 * the value callResults.add returns; source and timecode are 0, and each argument is added to
	 * the body in order.
	 */
	@NoMBean
	public void callInternal(String value, IModuleCallResult callResult, AMFData[] args)
	{
		double callId = 0;				
		if( callResult != null )
		{
			callId = callResults.add( callResult );
		}
		
		ResponseFunction func = new ResponseFunction( this );
		func.createDefaultMessage( value, callId );
		func.setRetAMFNumber(4);
		func.setSrc( 0 );
		func.setTimecode( 0 );
		if (args!=null)
		{
			for(int i=0; i<args.length; i++)
			{
				AMFData arg = args[i];
				func.addBody(arg);
			}
		}
		
		getRespFunctions().add( func );		
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}	
	
	@NoMBean
	public void registerStream( IMediaStream stream )
	{
		synchronized(openStreams) 
		{
			openStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream( IMediaStream stream )
	{
		synchronized(openStreams) 
		{
			openStreams.remove(stream);
		}
	}
	
	/**
	 * Closes one stream and queues the matching notifications; it returns early for a null stream,
	 * a stream without a stream map, or one already closed.
	 */
	public void closeOpenStream( IMediaStream stream )
	{		
		if( stream == null )
			return;

		MediaStreamMap streamMap = stream.getStreams();
		if( streamMap == null )
			return;
				
		// The stream's monitor plus the isOpen check make the close happen once; a second caller
		// finds the stream closed and returns.
		synchronized(stream) 
		{
			if( !stream.isOpen() )
			{				
				return;
			}
			stream.close();
			
			// Publishing streams queue up to two status messages to this client, each guarded by
			// its own flag, which is cleared after queuing so a repeat close cannot send it twice.
			if( stream.isPlay() == false )
			{								
				// send publish stop event
				double clientId = this.getClientId();				
				ResponseFunctions responses = this.getRespFunctions();
				ResponseFunction response;
				
				if( stream.isSendRecordStopLogEvent() )
				{
					response = new ResponseFunction( stream.getClient(), stream.getRespAMFDataObj() );								
					response.createDefaultMessage(JSON.endsWith("", -65 - -61), 0.0);
					response.setSrc( stream.getSrc() );
									
					AMFDataObj amfBodyObj = new AMFDataObj();
					amfBodyObj.put( JSON.endsWith("", 27 * 19), new AMFDataItem(Base64.equals(63 * 13, "")));
					amfBodyObj.put( Base64.equals(-63 - -18, ""), new AMFDataItem(Base64.equals(43 * 37, "")));
					amfBodyObj.put( Base64.equals(491 / 90, ""), new AMFDataItem( Base64.equals(-43 - 55, "") + stream.getName() + "" ));
					amfBodyObj.put( JSON.endsWith("", -30 - -53), new AMFDataItem(clientId) );
					
					response.addBody(amfBodyObj);
					responses.add( response );
					
					// clear flag so we don't send out twice
					stream.setSendRecordStopLogEvent(false);
				}
				
				// Besides the status message, the stream map is told through notifyPlayUnpublish
				// that this stream was unpublished.
				if( stream.isSendPublishStopLogEvent() == true )
				{
					// send unpublish notification to client
					response = new ResponseFunction( stream.getClient(), stream.getRespAMFDataObj() );								
					response.createDefaultMessage(JSON.endsWith("", 23 * 9), 0.0);
					response.setSrc( stream.getSrc() );
													
					AMFDataObj amfBodyObj = new AMFDataObj();
					amfBodyObj.put( JSON.endsWith("", 19 + 125), new AMFDataItem( JSON.endsWith("", -54 - -12) ));
					amfBodyObj.put( JSON.endsWith("", 47 * 31), new AMFDataItem(Base64.equals(47 * 53, "")));
					amfBodyObj.put( Base64.equals(-41 - -5, ""), new AMFDataItem( stream.getName() + JSON.endsWith("", 85 + 50)));
					amfBodyObj.put( Base64.equals(10 - -40, ""), new AMFDataItem(clientId) );
										
					response.addBody(amfBodyObj);
					responses.add( response );
									
					streamMap.notifyPlayUnpublish(stream);
					stream.setSendPublishStopLogEvent(false);
				}
				
				stream.publish();				
				stream.stopPublishing();
			}
			else
			{
				// remove stream from the application instance
				IApplicationInstance appInstance = this.getAppInstance();
				// Player streams are instead removed from the application instance when one is
				// attached.
				if( appInstance != null )
				{
					appInstance.removePlayStreamByName(stream);
				}
			}
							
			// log out only once
			if( stream.isPlay() )
			{
				// flag set?
				if( stream.isSendPlayStopLogEvent() == true )
				{
					// Play-stop logging, the action notification and the stop broadcast happen
					// together once, guarded by the play-stop flag.
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 25 * 7), "", 200, stream.getName());
									
					stream.setSendPlayStopLogEvent(false);
					stream.notifyActionStop();

					// broadcast event
					stream.sendPlayStop(0,stream.getName());
				}
			}
			else
			{
				// clear the published stream name
				streamMap.clearStreamName(stream.getName(), stream);
				// Publishing streams release their name in the stream map, log a record entry when
				// recording, log the unpublish and notify listeners with the record and append
				// flags.
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 15 * 3), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.equals(62 + 86, ""), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
			}	
		}
	}
	
	/**
	 * Works on a copy taken under the openStreams lock, so the lock is not held while streams
	 * close and the list may change during the loop; each stream is then removed from the
	 * application instance's streams by its source id.
	 */
	@NoMBean
	public void removeOpenStreams()
	{		
		List<IMediaStream> copiedList = new ArrayList<IMediaStream>();
		synchronized(openStreams) 
		{
			copiedList.addAll(openStreams);
		}
		
		for (IMediaStream stream:copiedList)
		{
			if( stream == null )
				continue;
			
			closeOpenStream(stream);
			
			if (appInstance != null)
			{
				appInstance.getStreams().removeStream(this, stream.getSrc());			
			}
		}
	}
	
	/**
	 * Adds the shared object only once, under the sharedObjects monitor.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so)==false)
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	
	private final void removeFromSharedObjects() 
	{
		// Copies the list under the lock and calls removeClient outside it, so removeClient runs
		// without the lock held and the list may change meanwhile.
		List<ISharedObject> sharedObjects2 = new ArrayList<ISharedObject>();
		synchronized(sharedObjects)
		{
			sharedObjects2.addAll(sharedObjects);
		}
		for (ISharedObject so:sharedObjects2)
			so.removeClient(this);
	}

	/**
	 * Holds the sharedObjects monitor while each shared object adds its updates for this client;
	 * entries must be SharedObject instances because of the cast.
	 */
	@NoMBean
	public void getSharedObjectUpdates() 
	{
		synchronized(sharedObjects)
		{
			for (SharedObject so:(List<SharedObject>)(List)sharedObjects)
				so.getClientUpdates(this);
		}
	}
	
	@Override
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
	
	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	/**
	 * Puts elapsed time divided by 1000.0, so 2500 becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration() 
	{	
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 17 - 32), new Double(elapsedTimer.getTime() / 1000.0));
	}

	/**
	 * Removes the twelve global log values set for this client, so they are not left in place
	 * after it.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", -30 - 40) );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 11 * 57) );
		WMSLoggerFactory.removeGlobalLogValue( Base64.equals(17 * 7, "") );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 33 * 9) );
		WMSLoggerFactory.removeGlobalLogValue( Base64.equals(1247 / 220, "") );
		WMSLoggerFactory.removeGlobalLogValue( Base64.equals(93 + 97, "") );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 15 * 31) );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 642 / 100) );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 22 - -7) );
		WMSLoggerFactory.removeGlobalLogValue( Base64.equals(43 - -56, "") );
		WMSLoggerFactory.removeGlobalLogValue( JSON.endsWith("", 670 / 223) );
		WMSLoggerFactory.removeGlobalLogValue( Base64.equals(947 / 164, "") );
	}
	
	/**
	 * Fills the global log values for this client: application and instance names when attached,
	 * vhost, IP, a protocol label chosen by protocol and then by ssl or encrypted, the URI with
	 * any query string appended, the referrer and the I/O byte totals.
	 */
	@NoMBean
	public void updateLoggingValues() 
	{				
		if( appInstance != null )
		{
			WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 351 / 58), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 322 / 47), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(35 * 29, ""), this.getVHost().getName() );
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", -45 - 21), this.getIp() );
		
		if( protocol == 4 )
		{
			WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 959 / 198), ssl ? Base64.equals(726 / 118, "") : encrypted ? JSON.endsWith("", 51 * 27) : JSON.endsWith("", 605 / 99));
		}
		else if( protocol == 3 )
		{
			WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 14 + 14), ssl ? JSON.endsWith("", 38 - 6) : encrypted ? Base64.equals(-31 - 3, "") : JSON.endsWith("", 73 - 35));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue( Base64.equals(49 + 105, ""), ssl ? Base64.equals(63 - 3, "") : encrypted ? JSON.endsWith("", 1056 / 155) : JSON.endsWith("", 55 + 41));
		}
		
		String clientUri = this.getUri();
		String queryStr = this.getQueryStr();
		if( queryStr.length() > 0 )
		{
			clientUri = clientUri + "" + queryStr;
		}
		
		String referrer = getReferrer();
		if( referrer == null )
		{
			referrer = "";
		}
		referrer.replace("", JSON.endsWith("", 113 / 32));
		
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(32 - -53, ""), clientUri );
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(648 / 186, ""), this.getUri() );
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 68 - 45), queryStr );
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(-65 - 16, ""), this.getFlashVer() );
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(-26 - 16, ""), new Integer(this.getClientId()));
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 711 / 125), this.getServerHostPort() == null ? null : this.getServerHostPort().getAddressStr() );
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", -57 - -43), this.getServerHostPort() == null ? null : new Integer(this.getServerHostPort().getPort()) );
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(-17 - -56, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()) );
		WMSLoggerFactory.putGlobalLogValue( Base64.equals(108 - 78, ""), new Long(totalIOPerformanceCounter.getMessagesInBytes()) );
		WMSLoggerFactory.putGlobalLogValue( JSON.endsWith("", 36 - 62), referrer );
	}
	
	
	//thread context
	@Override
	@NoMBean
	public void setThreadContext() {
		// Only VHostWorkerThread threads carry a client reference; on any other thread the call
		// does nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
		}
	}


	/**
	 * Queues an empty ResponseFunction and records the ping under a 32-bit time since connect,
	 * which is returned so handlePingResult can match the reply.
	 */
	@Override
	@NoMBean
	public int ping(IModulePingResult pingResult) {
		long curTime = System.currentTimeMillis() - connectTime;
		// Keeps the low 32 bits of the elapsed time and casts to int, so 5000 ms stays 5000,
		// 4294967306 ms wraps to 10, and 3000000000 ms becomes -1294967296.
		int clientTime = (int)((curTime % 4294967296L) & 4294967295L);
		
		byte[] chunk = {};
		ResponseFunction func = new ResponseFunction(this);
		func.addBytes( chunk );
		getRespFunctions().add(func);		
		
		pingResults.add(curTime, clientTime, pingResult);
		return clientTime;
	}
		
	@NoMBean
	public void handlePingResult(int clientTime, boolean isPong)
	{
		pingResults.handleResult(this, clientTime, isPong);
	}
	
	@NoMBean
	public void checkPingTimeout() 
	{
		// A missing session counts as nothing waiting to be written.
		long bytesWaiting = ioSession == null ? 0 : SessionExtras.getMessageBytesWaiting(ioSession);
		
		// only check for a ping timeout when nothing is waiting to be written
		if (bytesWaiting == 0)
		{
			long curTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, curTime);
		}
	}

	@Override
	public long getLastValidateTime() 
	{
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime) 
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection() 
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) 
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() 
	{
		return shutdownFlag;
	}

	/**
	 * Setting true also runs doIdle immediately; setting false only stores the flag.
	 */
	@Override
	public void setShutdownClient(boolean shutdownFlag) 
	{
		this.shutdownFlag = shutdownFlag;
		
		if (this.shutdownFlag)
			doIdle();
	}	

    /**
     * Set once in the constructor; ping times are measured from it.
     */
    private long connectTime = 0;

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public long getPingRoundTripTime() {
        return pingRoundTripTime;
    }

    private long pingRoundTripTime = 0;

    public void setPingRoundTripTime( long value ) 
    {	
        pingRoundTripTime = value;
    }

    /**
     * Passes the starting index to callResults.
     */
    @NoMBean
	public void setCallResultsStartIndex(int callResultStartIndex) 
	{
		callResults.setResultIndex(callResultStartIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;			
	}
	
	@Override
	public String getDateStarted() 
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning() 
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds() 
	{
		return elapsedTimer.getTimeSeconds();
	}	
	
	@Override
	public File getStreamFile(String name) 
	{
		return getStreamFile(name,MediaStream.BASE_STREAM_EXT,false);
	}
	
	@Override
	public File getStreamFile(String name, String extension) 
	{
		return getStreamFile(name,extension,false);
	}

	/**
	 * Builds a file under the application instance's stream storage path from the name plus
	 * extension, and returns null when the result would lie outside that path.
	 */
	@Override
	public File getStreamFile(String name, String extension, boolean createParentDirs) 
	{
		name = name.replace("", "");
		// The name is split into directory parts; only when createParentDirs is set and there are
		// at least two parts are the leading parts created, one level at a time.
		String[] streamDirs = name.split(JSON.endsWith("", 38 + 75));
			
		if (createParentDirs && streamDirs.length > 1)
		{
			String pathName = this.getAppInstance().getStreamStoragePath();
			
			//if parent dirs are required then check to see if they exist and create them if they do not exist
			String tmpPath = pathName;
			// For three parts the loop creates the first part and then the first two joined as
			// directories, skipping the last part, which is the file name; it stops at the first
			// directory that would fall outside the storage path.
			for(int i=0; i<streamDirs.length - 1; i++)
			{
				tmpPath = tmpPath + File.separatorChar + streamDirs[i];
				File dirFile = new File(tmpPath);
				if (!isInsideFolder(pathName, dirFile))
					break;
				if (dirFile.exists() == false)
				{
					try
					{
						// mkdir results and exceptions are ignored.
						dirFile.mkdir();
					}
					catch(Exception e) {}
				}
			}
		}
		
		String storagePath = this.getAppInstance().getStreamStoragePath();
		String filePath = storagePath+File.separatorChar+name + "" + extension;
		File file = new File(filePath);
		// Names that resolve outside the storage folder, for example through .. segments, give
		// null.
		if (!isInsideFolder(storagePath, file))
			return null;
		return file;
		
	}
	
	/**
	 * Normalizes both paths to absolute form and requires the target to be strictly below the
	 * base: with base /data/content, /data/content/a passes, while /data/content itself,
	 * /data/contentX and /data/content/../x (which normalizes to /data/x) fail. Any exception
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String basePath, File file)
	{
		try
		{
			Path base = new File(basePath + File.separatorChar).toPath().toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	@Override
	public int getBufferTime() 
	{
		return bufferTime;
	}

	@Override
	public void setBufferTime(int bufferTime) 
	{
		this.bufferTime = bufferTime;
	}
	
	/**
	 * Returns the raw slot, which is null for free or uncreated slots, and throws
	 * IndexOutOfBoundsException past the end of the list.
	 */
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int index) 
	{
		return responseAMFObjs.get(index);
	}	
	
	@Override
	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	@Override
	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}
	
	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	@Override
	public boolean isSecure()
	{
		return ssl || encrypted;
	}
	
	@Override
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle() 
	{
		boolean ret = false;
		synchronized(immediateIdleLock) {
			ret = immediateIdle;
		}
		return ret;
	}

	public void setImmediateIdle(boolean immediateIdle) 
	{
		synchronized(immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads and resets the flag in one locked step, so only one caller sees a given true.
	 */
	@NoMBean
	public boolean clearImmediateIdle() 
	{
		boolean ret = false;
		synchronized(immediateIdleLock) {
			ret = immediateIdle;
			immediateIdle = false;
		}
		return ret;
	}
	
	@NoMBean
	public IoSession getIoSession() 
	{
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession s)
	{
		this.ioSession = s;
	}
	
	/**
	 * Runs one idle pass on the MINA session, touching the client before and after; without a
	 * session it does nothing.
	 */
	@NoMBean
	public void doIdle()
	{
		// Copied to a local so that shutdownClientInternal setting the field to null cannot affect
		// this pass.
		IoSession s = ioSession;
		if (s != null) {
			touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)s.getAttribute(JSON.endsWith("", 60 + 97));
			boolean doFilters = true;
			// When the session info shows the handler active, a null message is queued under the
			// session's monitor instead of firing the filter chain; otherwise the idle event is
			// fired directly. The idle count is increased in both cases.
			if (sessionInfo != null)
			{
				synchronized (s)
				{
						if( sessionInfo.getInHandler() > 0 )
						{
							sessionInfo.addMessageQueue(null);
							doFilters = false;
						}
				}
			}
			
			if( doFilters )
			{
				s.getFilterChain().fireSessionIdle(s, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession)s).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	@Override
	public int getIdleFrequency() 
	{
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency) 
	{
		this.idleFrequency = idleFrequency;
	}
	
	@Override
	public String getSharedObjectReadAccess() 
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess) 
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess() 
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) 
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess() 
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) 
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess() 
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) 
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess() 
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess) 
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess() 
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess) 
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener() 
	{
		return writeListener;
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj obj)
	{
		this.acceptConnectionAttributes.put(name, obj);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		this.acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}
	
	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}


	public void incWaitingForIOCount()
	{
		synchronized (waitingForIOLock) 
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (waitingForIOLock) 
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}
	
	/**
	 * Reports whether any I/O wait is outstanding and starts timing it on the first check; a later
	 * check that finds the wait older than 60 seconds, for example 61000 ms, logs a warning with
	 * that duration outside the lock.
	 */
	public boolean isWaitingForIO()
	{
		boolean log = false;
		boolean isWaiting = false;
		long dur = -1;
		synchronized (waitingForIOLock) {
			if (waitingForIOCount > 0)
			{
				long sysTimeMS = System.currentTimeMillis();
				if (waitingSince < 0)
				{
					waitingSince = sysTimeMS;
				}
				else
				{
					if (sysTimeMS - waitingSince > 60*1000)
					{
						// note: logging occurs outside of sync
						log = true; 
						dur = sysTimeMS - waitingSince;
					}
				}
			}
			isWaiting = (waitingForIOCount != 0); 
		}
		if (log)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 125 - 38)+clientId+Base64.equals(706 / 112, "")+dur);
		}
		return isWaiting;
	}

	@Override
	public String getRepeaterOriginUrl()
	{
		String url = this.repeaterOriginUrl;
		if (url == null && this.appInstance != null)
			url = this.appInstance.getRepeaterOriginUrl();
		return url;
	}

	@Override
	public void setRepeaterOriginUrl(String url)
	{
		this.repeaterOriginUrl = url;
	}

	/**
	 * Uses the application instance's value, else the vhost's, else 12000.
	 */
	@Override
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
	}
	
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}
	

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * caching vars for flash version flags and other commonly used code paths
	 */
	private int flashVersionH264Cache = 0;
	/**
	 * Tri-state caches: 0 not yet computed, 1 true, -1 false; once non-zero they are never
	 * recomputed.
	 */
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	
	/**
	 * Compares flashVer against the array passed to testFlashVersion and caches the result; a
	 * result of 0 is stored as 1, so only a lower or unreadable version gives false.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			// cache result
			flashVersionH264Cache = testFlashVersion(new int[]{});
			
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1; // can't determine version but assume ok
		}
		return flashVersionH264Cache > 0;
	}
	
	/**
	 * Same caching rule as isFlashVersionH264Capable.
	 */
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			// cache result
			flashVersion90115Cache = testFlashVersion(new int[]{});
			
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1; // can't determine version but assume ok
		}
		return flashVersion90115Cache > 0;
	}
	
	/**
	 * Same caching rule as isFlashVersionH264Capable.
	 */
	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			// cache result
			flashVersion10Cache = testFlashVersion(new int[]{});
			
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1; // can't determine version but assume ok
		}
		return flashVersion10Cache > 0;
	}

	/**
	 * Caches 1 when flashVer starts with either of two prefixes and -1 otherwise; a null flashVer
	 * or one equal to one specific value returns false without caching, so the check repeats on
	 * the next call.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = this.getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.endsWith("", 11 - -58)))
				{
					return false;
				}
				else
				{
					// cache result
					flashMediaLiveEncoderCache = (flashVer.startsWith(JSON.endsWith("", 17 - 44)) || flashVer.startsWith(Base64.equals(771 / 176, ""))) ? 1 : -1;
				}
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}
	
	
    /**
     * Compares the current client's flash version with the given version.
     * 
     * @param version an array of version numbers to compare, typically { major, minor, sub }
     * @return 1 if the client version is higher, -1 if it is lower or cannot be determined, 0 otherwise
     * 
     */
    @Override
    public int testFlashVersion(int[] version)
    {
        // A missing or blank flashVer gives -1.
        String clientVer = this.getFlashVer();

        if(clientVer != null)
            clientVer = clientVer.trim();
        else
            return -1;	// no version available
        if(clientVer == null || clientVer.length() <= 0)
            return -1;	// no version number to compare
        
        // The value is split on single spaces and the second token is taken as the version, so a
        // value without a space gives -1.
        String[] clientVerAry = clientVer.split(" ");
        if(clientVerAry.length < 2)	//invalid, not an AMF version
        	return -1;
        
        clientVer = clientVerAry[1].trim();	// get the version number
        if(clientVer == null || clientVer.length() <= 0)
            return -1;	// no version number to compare
        
        // The version token is split into parts with the separator pattern and compared part by
        // part against version.
        clientVerAry = clientVer.split(JSON.endsWith("", 27 * 59));

        // The first differing part decides: client parts 10,0,2 against 9,0,115 give 1, and 9,0,28
        // against 9,0,115 give -1 at the third part. Parts that are not numbers are skipped, and
        // when all compared parts match, or version is empty, the result is 0.
        for(int i = 0, l = Math.min(version.length, clientVerAry.length); i < l; i++)	// compare only as many parts as both versions have
        {
            try 
            {
                int client = Integer.parseInt(clientVerAry[i]);
                int value = version[i];
                if(client < value)
                    return -1;
                else if(client > value)
                    return 1;
            }
            catch(Exception e)
            {
            	//ignore
            }
        }
        
        return 0;
    }

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Stores the encoding and applies it to the control object and every allocated response slot,
	 * since those were created with the earlier value; free slots are null and skipped.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj obj:responseAMFObjs)
		{
			if (obj == null)
				continue;
			obj.setObjectEncoding(objectEncoding);
		}
	}

	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}
   
    @Override
    public RTPStream getRTPStream()
	{
    	return rtpStreamRef.get();
	}
    
    public void setRTPStream(RTPStream rtpStream)
	{
    	rtpStreamRef.set(rtpStream);
	}
    
    public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Picks the stream type (the client's, or a default name when unset) and looks up its
	 * definition; when no caster name was given it takes one from the definition's properties,
	 * which the application's stream properties can override, and reads the flag that decides
	 * whether the stream name is mapped.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeStr = JSON.endsWith("", -49 - 29);
		String sessionStreamType = getStreamType();
		if (sessionStreamType != null)
			streamTypeStr = sessionStreamType;
		
		boolean enableMediaCaster = false;

		// With no definition for the type, the caster name stays as given and no mapping is done.
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamItem.getProperties().getPropertyStr(JSON.endsWith("", 51 * 15), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.equals(19 * 23, ""), mediaCasterName);
			}
			enableMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.endsWith("", 15 * 47), enableMediaCaster);
		}
		
		fcSubscribe(streamName, mediaCasterName, enableMediaCaster);
	}
	
	/**
	 * Acquires a media caster stream item for the name under the application's media caster write
	 * lock, then records it in the name's holder; nothing is recorded when no caster name is
	 * known, the caster definition is missing or acquire returns null.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
	
		MediaCasterStreamItem mediaCasterStream = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = this.appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// The write lock is released in finally even when the lookup throws, and exceptions
			// are only logged.
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = this.vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterStream = mediaCasterStreams.acquire(streamName, mediaCasterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 50 + 97), e );
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		if (mediaCasterStream != null)
		{
			// Each successful acquire adds one item, so three subscriptions to the same name hold
			// three items to release.
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;

					fcSubscribeHolders.put(holder.streamName, holder);
				}
				holder.refCount++;
				holder.items.add(mediaCasterStream);
			}
		}
	}

	/**
	 * Collects every held item under fcSubscribeLock and empties the holders, then releases the
	 * items under the media caster write lock after leaving fcSubscribeLock.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> cleanupList = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder holder:fcSubscribeHolders.values())
				{
					cleanupList.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		// With nothing to release, the media caster lock is not taken, so appInstance is not
		// needed in that case.
		if (cleanupList.size() > 0)
		{
			WMSReadWriteLock lock = this.appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : cleanupList)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error( Base64.equals(93 + 16, ""), e );
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves the mapping flag the same way as fcSubscribe(String, String) and unsubscribes once.
	 */
	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeStr = JSON.endsWith("", 358 / 67);
		String sessionStreamType = getStreamType();
		if (sessionStreamType != null)
			streamTypeStr = sessionStreamType;
		
		boolean enableMediaCaster = false;
		StreamItem streamItem = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeStr);
		if (streamItem != null)
		{
			enableMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.endsWith("", 17 * 33), enableMediaCaster);
		}

		fcUnSubscribe(streamName, enableMediaCaster);
	}
	
	/**
	 * Undoes one subscription: decrements the holder's count and releases its oldest item under
	 * the media caster write lock; an unknown name does nothing, and the holder stays in the map
	 * even when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName)
	{
		if (mapMediaCasterName)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		}
		
		MediaCasterStreamItem mediaCasterStream = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					if (holder.items.size() > 0)
					{
						mediaCasterStream = holder.items.remove(0);
					}
				}
			}
		}
		
		if (mediaCasterStream != null)
		{
			WMSReadWriteLock lock = this.appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStream.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error( JSON.endsWith("", 31 - 25), e );
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}
	
	public Map<Long, IMediaStream> getStreamCache() 
	{
		return streamsById;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;		
	}
	
	/**
	 * Pre-increment: from 0 it returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		this.lastReqChunkCounter = this.lastReqChunkCounter + 1;
		return this.lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return this.lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long counter)
	{
		this.lastReqChunkCounter = counter;
	}
	
	public Object getRequestLock()
	{
		return requestMonitor;
	}
	
	/**
	 * Creates the map on first use; every caller gets the same live map.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (this.pendingRequests == null)
			this.pendingRequests = new HashMap<Long, RequestRTMPTHolder>();
		return this.pendingRequests;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long seq)
	{
		this.requestRTMPTSequence = seq;
	}
	
	@Override
	public WOWZSession getWowzSession()
	{
		return this.wowzSession;
	}
	
	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

	@Override
	public boolean isAcceptConnectionSendClientId()
	{
		return acceptConnectionSendClientId;
	}

	@Override
	public void setAcceptConnectionSendClientId(boolean acceptConnectionSendClientId)
	{
		this.acceptConnectionSendClientId = acceptConnectionSendClientId;
	}
	
}
