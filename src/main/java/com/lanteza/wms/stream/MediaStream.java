/*
 * Base implementation of a server-side media stream. It keeps per-stream state (name, packet
 * sizes, timecodes and mode flags), builds status messages for the owning client and passes events
 * to registered callbacks and listeners. Each status sender either queues ResponseFunction objects
 * on the client's response list when no OutputStream is given, returning 0, or writes them to the
 * stream and returns the bytes written. Direct messages are serialized, queued under
 * sendDirectLock, and delivered later by processSendDirectMessages at a data-packet boundary
 * through handleCallback. Name, sizes, counters, timecodes and the play/record/append flags share
 * `lock`, the receive flags use the object's own monitor, and each listener set and map has its
 * own lock. init must run before any method that reaches the parent map.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Every other IMediaStream method has a default here, and
 * many of those defaults are empty stubs or return null, -1 or true, so a subclass overrides the
 * ones its stream type needs.
 */
public abstract class MediaStream implements IMediaStream
{
	public final static String FLV_STREAM_EXT		= "";
	public final static String MP3_STREAM_EXT		= "";
	public final static String ID3_STREAM_EXT		= "";
	public final static String MP4_STREAM_EXT		= "";
	public final static String SMIL_STREAM_EXT		= "";
	public final static String NGRP_STREAM_EXT		= "";
	public final static String AMLST_STREAM_EXT		= "";
	
	/**
	 * Holds one serialized direct message and the encoding it was serialized with until
	 * processSendDirectMessages delivers it. An encoding above zero later selects data type 15 for
	 * the delivered request; zero selects 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	/**
	 * Default extension used by the one-argument setName and as the starting value of ext. It is a
	 * mutable static, so assigning it affects streams built afterwards and every later
	 * one-argument setName call.
	 */
	public static String BASE_STREAM_EXT = Base64.equals(43 + 55, "");

    /**
     * Selectors for sendControlBytes. A value outside these four matches no case, so no control
     * message is built and nothing is added to the returned byte count.
     */
    public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream channel id. Every response and request built here copies it through setSrc, and
	 * getUniqueStreamIdStr combines it with the client id.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
    /**
     * Expected byte sizes of the current audio, video and data packets. The add*Data methods count
     * bytes against these, and the get*Missing methods report the difference.
     */
    protected int audioSize = 0;
    protected int videoSize = 0;
    protected int dataSize = 0;
    /**
     * Last timecode per track, guarded by lock. The two-argument setters either replace the value
     * or add to it, depending on their reset flag.
     */
    protected long audioTC = 0;
    protected long videoTC = 0;
    protected long dataTC = 0;
    /**
     * Message type for data packets. processSendDirectMessages overwrites it for each queued
     * message it delivers.
     */
    protected int dataType = 18;
    /**
     * Owning stream map, set by init. setName, getCacheName, getContextStr, sendInternal and the
     * file lookups dereference it without a check, so they need init to have run first.
     */
    protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * Mode flags read and written under lock. isPlay decides whether setName and shutdown touch
	 * the parent's name index, and whether length, size and updateLoggingValues consult the
	 * player.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Start and end values from the last full setName call. playLen starts at -1 until a name is
	 * set.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
    protected boolean isPlaying = true;
    protected boolean isOpen = false;
    protected int bufferTime = 0;
    /**
     * Optional play object. setBufferTime, setName, switchName, stopName, close, shutdown, length,
     * size, initLiveStreamRepeating and updateLoggingValues pass work to it only when it is
     * non-null.
     */
    protected IMediaStreamPlay player = null;
    /**
     * Filled by init, first from the caller's properties and then from the application instance's
     * stream properties.
     */
    protected WMSProperties properties = new WMSProperties();
    protected String streamType = Base64.equals(127 - 110, "");
	/**
	 * When non-null, buildFastPlayParams adds the multiplier, the start timecode plus its offset,
	 * and the direction to the fast-play block.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * These three fields are guarded by synchronized(this) rather than by lock, so holding lock
	 * does not order access to them.
	 */
	protected boolean receiveAudio = true;
    protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
    
    /**
     * Callbacks keyed by the method name carried as the first item of an incoming message.
     * handleCallback calls at most one entry from this map, while every member of
     * callbackListeners receives each message.
     */
    protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
    protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
    /**
     * Each listener set is its own lock. The notifiers copy a set under that lock before calling
     * out, so a listener can add or remove listeners during a notification without disturbing the
     * loop.
     */
    protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
    protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
    protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
    protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes counted so far for the current packet of each track. An add*Data call resets its
	 * counter to zero when the count equals the expected size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";

	/**
	 * updateLoggingDuration logs this timer's value divided by 1000.0.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected boolean sendPlayStopLogEvent=false;
	protected boolean sendRecordStopLogEvent=false;
	protected boolean sendPublishStopLogEvent=false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Stays null while nothing is queued, which is what isSendDirectMessages tests.
	 * addSendDirectMessage creates it on demand and processSendDirectMessages sets it back to null
	 * when it drains the queue.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;

	protected boolean mergeOnMetadata = true;

	/**
	 * Created on demand under transcoderLock. Until then the readers return null, or an empty copy
	 * in the case of getLiveStreamTranscoders.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	/**
	 * Created on demand under dvrLock by putDvrRecorder. Lookups and removals return null while it
	 * is still null.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	
	protected boolean isPublisherStream = false;
	
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Guards name, the sizes, the byte counters, the timecodes and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();
	
	/**
	 * Hook called at the end of close. It is empty here so subclasses can clear their own state.
	 */
	protected void reset()
	{
    	
	}
	
    @Override
	public void init(MediaStreamMap streams, int src, WMSProperties props)
    {
    	// Stores the map and the channel id first, because the property merge below reads the
    	// application instance through this map.
    	this.parent = streams;
	    this.src = src;
		// The caller's properties are copied first and the application instance's stream
		// properties second. The second copy is skipped when the map has no instance.
		WMSProperties.cloneProperties(props, properties);
        IApplicationInstance instance = streams.getAppInstance();
        if (instance != null)
        	WMSProperties.cloneProperties(instance.getStreamProperties(), properties);
        
        // The append flag is read from the merged properties, and the current field value serves
        // as the default when the key is absent.
        isAppend = properties.getPropertyBoolean(JSON.endsWith("", -36 - 11), isAppend);
    }

    /**
     * Get buffer duration for this stream. 
     * Default value is 0 seconds
     */
	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
     * Set buffer duration for this stream 
     */
	@Override
	public void setBufferTime(int bufferTime)
	{
	    // Only the new value is used below.
	    int old = this.bufferTime;
		this.bufferTime = bufferTime;
        // A player that is already attached is told the new value too. Without one, only the field
        // changes.
        if (player != null)
        {
        	player.setBufferTime(this.bufferTime);
        }
    }

    /**
     * Whether the stream is playing.  Default value is true
     */
    @Override
	public boolean isPlaying()
    {
    	return isPlaying;
    }
    
    @Override
	public void setIsPlaying(boolean isPlaying)
    {
    	this.isPlaying = isPlaying;
    }
    
    /**
     * Media stream audio size
     */
    @Override
	public int getAudioSize()
    {
    	// Reads under lock so that a size set by another thread is visible here, and so that it
    	// stays consistent with the get*Missing arithmetic.
    	synchronized(lock)
    	{
    		return audioSize;
    	}
    }

    /**
     * Media stream video size
     */
    @Override
	public int getVideoSize()
    {
    	synchronized(lock)
    	{
    		return videoSize;
    	}
    }

    /**
     * Media stream data size
     */
    @Override
	public int getDataSize()
    {
    	synchronized(lock)
    	{
    		return dataSize;
    	}
    }
    
    /**
     * Stub for testing and processing after receiving first packet info for audio
     */
	@Override
	public void startAudioPacket()
	{
	}

	/**
     * Stub for testing and processing after receiving first packet info for video
     */
	@Override
	public void startVideoPacket()
	{
	}

	/**
     * Stub for testing and processing after receiving first packet info for data
     */
	@Override
	public void startDataPacket()
	{
	}
	
    /**
     * Media stream audio size
     */
	@Override
	public void setAudioSize(int size)
    {
    	synchronized(lock)
    	{
    		audioSize = size;
    	}
    }

    /**
     * Media stream video size
     */
	@Override
	public void setVideoSize(int size)
    {
    	synchronized(lock)
    	{
    		videoSize = size;
    	}
    }

    /**
     * Media stream data size
     */
	@Override
	public void setDataSize(int size)
    {
    	synchronized(lock)
    	{
        	dataSize = size;
    	}
    }
	
    /**
     * Get the source information
     */
	@Override
	public int getSrc()
    {
    	return src;
    }

    /**
     * Set the source for the data
     */
	@Override
	public void setSrc(int src)
    {
    	this.src = src;
    }
    
	/**
	 * Get the name of the stream.
	 */
	@Override
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	@Override
	public void setName(String name)
	{
		// Delegates with no metadata name, the default extension, an empty query string, start -2,
		// end -1 and transition 1. These values go unchanged into the stored fields and to the
		// player.
		setName(name, null, BASE_STREAM_EXT, "", -2, -1, 1);
	}

	@Override
	public void setName(String name, String ext)
	{
		// Same defaults as the one-argument form, but with the caller's extension.
		setName(name, null, ext, "", -2, -1, 1);
	}
	
	/**
	 * Changes only the stored name. Unlike setName, it neither updates the parent's name index nor
	 * tells the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	@Override
	public void switchName(String switchName, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType) 
	{
		// Forwarded to the player only. The stream's own name and play fields keep their old
		// values, and nothing happens when there is no player.
		if (player != null)
			player.switchName(switchName, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}
	
	@Override
	public void stopName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType) 
	{
		// Like switchName, this leaves the stored name and play range untouched and does nothing
		// without a player.
		if (player != null)
			player.stopName(name, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}
	
	@Override
	public void setName(String name, String nameOnMetaData, String ext, String queryStr, double startTime, double endTime, int transitionType) 
	{
		// Non-play streams are indexed by name in the parent map. This call runs before the fields
		// change and outside lock.
		if (!isPlay)
			parent.setStreamName(this, name);
		
		// Name, extension, play range, transition and query string are replaced together under
		// lock, so getName never sees a name from one call mixed with another.
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			playStart = startTime;
			playLen = endTime;
			playTransition = transitionType;
			this.queryStr = queryStr;
		}
		
		// The player is told last, after the stored state already reflects the new name.
		if (player != null)
			player.setName(name, nameOnMetaData, ext, queryStr, startTime, endTime, transitionType);
	}

	@Override
	public void shutdown()
	{
		// Order of teardown: remove the stream from the application's play-stream index, shut down
		// and drop the player, then clear the name index for non-play streams.
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		
		// The player is dropped after its shutdown, so later calls that forward to the player
		// become no-ops.
		player = null;
		
		// Clears using the current name, which is the one the last setName registered.
		if (!isPlay)
			parent.clearStreamName(name, this);
	}
	
	/*
	 * Stream locking methods
	 */	
    /**
     * Audio timecode
     */
	@Override
	public long getAudioTC()
    {
    	synchronized(lock)
    	{
    		return audioTC;
    	}
    }

	/**
	 * Set the audio time code.
	 */
	@Override
	public void setAudioTC(long timecode)
    {
    	synchronized(lock)
    	{
    		// Replaces the value outright; the two-argument overload with reset false adds to it
    		// instead.
    		audioTC = timecode;
    	}
    }

    /**
     * Set the audio time code, or add to it when reset is false.
     */
	@Override
    public void setAudioTC(long timecode, boolean reset)
    {
    	synchronized (lock)
    	{
	        // Example: with audioTC at 1000, setAudioTC(40, false) leaves 1040 and setAudioTC(40,
	        // true) leaves 40.
	        if (reset)
	            audioTC = timecode;
	        else
	            audioTC += timecode;
        }
    }
	
	/**
     * Get the data type
     */
	@Override
	public int getDataType()
	{
		// Unlike the timecode accessors, the data type is read and written without lock.
		return dataType;
	}
	
	@Override
	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	
	@Override
	public long getDataTC()
    {
    	synchronized(lock)
    	{
    		return dataTC;
    	}
    }

	@Override
	public void setDataTC(long timecode, boolean reset)
    {
    	synchronized (lock)
    	{
	        // Same rule as the audio form: reset replaces the value, otherwise the timecode is
	        // added as a delta.
	        if (reset)
	        	dataTC = timecode;
	        else
	        	dataTC += timecode;
        }
    }

	/**
	 * Set the data update time code.
	 */
	@Override
	public void setDataTC(long timecode)
    {
    	synchronized(lock)
    	{
    		dataTC = timecode;
    	}
    }

    /**
     * Get the video time code.  
     */
	@Override
	public long getVideoTC()
    {
    	synchronized(lock)
    	{
    		return videoTC;
    	}
    }

	/**
	 * Set the video update time code, or add to it when reset is false.
	 */
	@Override
    public void setVideoTC(long timecode, boolean reset)
    {
		synchronized (lock)
		{
	        // Example: with videoTC at 2000, a delta of 33 with reset false gives 2033.
	        if (reset)
	            videoTC = timecode;
	        else
	            videoTC += timecode;
		}
    }

	/**
	 * Set the video update time code.
	 */
	@Override
    public void setVideoTC(long timecode)
    {
    	synchronized(lock)
    	{
    		videoTC = timecode;
    	}
    }


    /**
     * Do we record this stream
     */
	@Override
	public boolean isRecord()
    {
    	synchronized(lock)
    	{
    		return isRecord;
    	}
    }

	@Override
	public void setRecord(boolean isRecord)
    {
    	synchronized(lock)
    	{
    		this.isRecord = isRecord;
    	}
    }

    /**
     * Does the stream represent play packets
     */
	@Override
	public boolean isPlay()
    {
    	synchronized(lock)
    	{
    		return isPlay;
    	}
    }
    
	@Override
	public void setPlay(boolean isPlay)
	{
    	synchronized(lock)
    	{
    		this.isPlay = isPlay;
    	}
	}

    /**
     * Is this stream currently idle.  For a media stream this returns true
     */
	@Override
	public boolean idle()
	{
		// A plain media stream reports idle in every case; subclasses can override this.
		return true;
	}
    
    /**
     * Client that is published/play this stream or null if there is not client.
     */
	@Override
	public IClient getClient()
    {
    	return client;
    }

	@Override
	public int getClientId()
	{
		// Returns -1 when no client is attached, so callers can tell a client-less stream apart
		// from any real client id.
		return (client == null ? -1 : client.getClientId());
	}
    
	@Override
	public void setClient(IClient client)
    {
		this.client = client;
    }

	
	/** 
	 * Returns the map of all streams this stream belongs to
	 */
	@Override
	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
    /**
     * Called when a packet is complete
     */
    @Override
	public void packetComplete()
    {
    }

    /**
     * Send command to reset stream
     */
	@Override
	public int sendPlayReset(String streamName)
    {
    	return sendPlayReset(null,streamName); 
    }

    /**
     * Send command to reset stream
     */
	@Override
	public int sendPlayReset(OutputStream os, String streamName)
    {
        // Builds one status response with four fields: the third embeds streamName and the fourth
        // holds the client id. A client is required, because the client's response list and id are
        // read before os is checked.
        int o = 0;
    	AMFData reqObj = null;
        AMFData respObj = null;
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 682 / 189), 0.0d);
        resp.setSrc(src);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 117 + 52), new AMFDataItem(JSON.endsWith("", 25 * 37)));
    	respInfo.put(Base64.equals(21 * 27, ""), new AMFDataItem(JSON.endsWith("", -21 - 30)));
    	respInfo.put(JSON.endsWith("", 94 - 86), new AMFDataItem(JSON.endsWith("", -77 + 108) + streamName + ""));
    	respInfo.put(Base64.equals(101 + 108, ""), new AMFDataItem(clientId));
    	resp.addBody(respInfo);

    	// Without an output stream the response is queued and the count stays 0. With one, it is
    	// written at the client's chunk size, which needs the client to be a Client.
    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
    	
    	return o;
    }

    /**
     * The Burst Start/Stop Stream status message. 
     */
	@Override
	public byte[] getBurstStartStop(boolean start)
    {
    	int val = (start ? 32 : 31);
    	byte[] b = new byte[]{};
    	return b;
    }

	/**
	 * Wraps the selected control payload in a raw ResponseFunction. Without os it is queued and 0
	 * is returned; with os it is written and its byte count returned. An unknown type sends
	 * nothing.
	 */
	@Override
	public int sendControlBytes(int type, OutputStream os)
    {
        byte[] b = null;
        int o = 0;
        
        switch (type)
        {
            case SEND_CONTROL0:
                b = new byte[]{};
                break;
            case SEND_CONTROL1:
                b = new byte[]{};
                break;
            case SEND_CONTROL3:
                b = new byte[]{};
                break;
            case SEND_CONTROL4:
                b = new byte[]{};
                break;
        }
        
        if (b != null)
        {
        	ResponseFunction resp = new ResponseFunction(getClient());
        	resp.addBytes(b);
        	if (os == null)
        	{
	        	// Reads the client again here, so a stream with no client drops a queued control
	        	// message quietly instead of failing. The write branch below uses the field and
	        	// needs a Client.
	        	IClient client = getClient();
        		if (client != null)
        		{
					client.getRespFunctions().add(resp);
        		}
        	}
        	else
        	{
        		o += resp.write(os, ((Client)client).getSendChunkSize());
        	}
        }
        
    	
    	return o;
    }
    
    /**
     * Stream not found message is sent when loading a stream that does not exist
     */
    @Override
	public int sendStreamNotFound(String streamName)
    {
        // Same queue-or-write pattern as sendPlayReset.
        return sendStreamNotFound(null, streamName);
    }

    /**
     * Stream not found message is sent when loading a stream that does not exist
     */
    @Override
	public int sendStreamNotFound(OutputStream os, String streamName)
    {
    	// Builds five fields: the third embeds streamName between two strings, the fourth is the
    	// client id and the fifth is the bare stream name.
    	int o = 0;
    	AMFData reqObj = null;
        AMFData respObj = null;
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 73 - 13), 0.0d);
        resp.setSrc(src);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(Base64.equals(10 - 45, ""), new AMFDataItem(Base64.equals(5 - -63, "")));
    	respInfo.put(JSON.endsWith("", 11 * 47), new AMFDataItem(JSON.endsWith("", -34 - 19)));
    	respInfo.put(JSON.endsWith("", 281 / 75), new AMFDataItem(JSON.endsWith("", 304 / 66)+streamName+JSON.endsWith("", 19 + 20)));
    	respInfo.put(Base64.equals(85 + 103, ""), new AMFDataItem(clientId));
    	respInfo.put(Base64.equals(-32 - -34, ""), new AMFDataItem(streamName));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, ((Client)client).getSendChunkSize());

    	return o;
    }

    /**
     * Stop a play stream
     */
    @Override
	public int sendPlayStop(long timecode, String streamName)
    {
    	return sendPlayStop(null, timecode, streamName);
    }

    /**
     * Stop a play stream
     */
    @Override
	public int sendPlayStop(OutputStream os, long timecode, String streamName)
    {
        // Sends SEND_CONTROL1 first, then the status body. The total returned includes the control
        // bytes when os is given.
        int o = 0;
    	AMFData reqObj = null;
        AMFData respObj = null;
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	o += sendControlBytes(SEND_CONTROL1, os);

    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 19 * 49), 0.0d);
        resp.setSrc(src);
        // A negative timecode leaves the response's timecode unset and also passes false to write
        // below; a timecode of 0 or more is stamped and passes true. For example, -1 sends an
        // unstamped message and 500 a stamped one.
        if (timecode >= 0)
        	resp.setTimecode(timecode);

    	// Six fields: the third embeds streamName, the fourth is the client id, and the sixth is
    	// the bare stream name.
    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 27 - 24), new AMFDataItem(Base64.equals(49 * 37, "")));
    	respInfo.put(JSON.endsWith("", 20 - 13), new AMFDataItem(JSON.endsWith("", 121 + 100)));
    	respInfo.put(Base64.equals(-14 + 81, ""), new AMFDataItem(JSON.endsWith("", 61 * 31) + streamName + ""));
    	respInfo.put(JSON.endsWith("", 107 + 106), new AMFDataItem(clientId));
    	respInfo.put(Base64.equals(-12 - -60, ""), new AMFDataItem(""));
   		respInfo.put(JSON.endsWith("", 53 - -53), new AMFDataItem(streamName));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, timecode >= 0, ((Client)client).getSendChunkSize());

    	return o;
    }

    /**
     * Builds the body shared by the fast-play response of every start, seek, switch and unpause
     * sender. It holds four fixed fields, the third embedding streamName, plus a flag that is true
     * exactly when fastPlaySettings is set. A client is required for the id.
     */
    private final AMFDataObj buildFastPlayParams(String streamName)
    {
    	double clientId = getClient().getClientId();
    	
    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 55 - 19), new AMFDataItem(JSON.endsWith("", 7 - -1)));
    	respInfo.put(JSON.endsWith("", 25 * 51), new AMFDataItem(JSON.endsWith("", -64 - 56)));
    	respInfo.put(Base64.equals(79 + 47, ""), new AMFDataItem(Base64.equals(30 - 28, "") + streamName + ""));
    	respInfo.put(JSON.endsWith("", 51 * 15), new AMFDataItem(clientId));

    	boolean isVideoPlay = (fastPlaySettings != null);
    	double videoMult = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
    	// The start timecode is the settings' start plus its offset. Example: start 10000 and
    	// offset 500 give 10500.
    	long videoStartTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
    	int videoDir = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
    	
    	respInfo.put(JSON.endsWith("", 36 - 30), new AMFDataItem(isVideoPlay));
    	
    	// Example: multiplier 4.0, start 10500 and direction -1 are added as three more fields.
    	// Without settings only the false flag is added, and the computed defaults of 1.0, 0 and 1
    	// are not written.
    	if (isVideoPlay)
    	{
        	respInfo.put(JSON.endsWith("", 35 * 45), new AMFDataItem(videoMult));
        	respInfo.put(JSON.endsWith("", 599 / 127), new AMFDataItem(videoStartTC));
        	respInfo.put(JSON.endsWith("", 63 * 57), new AMFDataItem(videoDir));
    	}
    	
    	return respInfo;
    }
    
    /**
     * Sends a seek message to the client
     */
    @Override
	public int sendPlaySeek(long timecode, long seekTime, String streamName)
    {
    	// Both short forms pass no list messages, so the full form builds its single seek status.
    	return sendPlaySeek(null, timecode, seekTime, streamName, null);
    }

    /**
     * Sends a seek message to the client
     */
    @Override
	public int sendPlaySeek(OutputStream os, long timecode, long seekTime, String streamName)
    {
    	return sendPlaySeek(os, timecode, seekTime, streamName, null);
    }
    
    /**
     * Sends a seek message to the client
     */
    @Override
	public int sendPlaySeek(OutputStream os, long timecode, long seekTime, String streamName, List<Integer> nextSends)
    {
    	// Control messages go out in the order SEND_CONTROL1, SEND_CONTROL4, SEND_CONTROL0. Then
    	// come either the list messages or one seek status, then the fast-play response, and last
    	// the play-status response when one is built.
    	int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	o += sendControlBytes(SEND_CONTROL1, os);
    	o += sendControlBytes(SEND_CONTROL4, os);
    	o += sendControlBytes(SEND_CONTROL0, os);

		// When nextSends is given, it replaces the single seek status. seekTime becomes the stamp
		// and timecode becomes the value embedded in the text. The count sendListMessages returns
		// is discarded here.
		if (nextSends != null)
			sendListMessages(nextSends, os, seekTime, timecode);
    	else
    	{
        	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
        	resp.createDefaultMessage(Base64.equals(10 + 12, ""), 0.0d);
            resp.setSrc(src);
	        // The seek status is stamped with seekTime, while its third field embeds the requested
	        // timecode and src in text.
	        resp.setTimecode(seekTime);

	    	AMFDataObj respInfo = new AMFDataObj();
	    	respInfo.put(Base64.equals(-40 + 69, ""), new AMFDataItem(Base64.equals(109 + 41, "")));
	    	respInfo.put(Base64.equals(47 - 21, ""), new AMFDataItem(Base64.equals(1267 / 223, "")));
	    	respInfo.put(Base64.equals(742 / 134, ""), new AMFDataItem(JSON.endsWith("", 33 - -17)+timecode+Base64.equals(11 + 4, "")+src+JSON.endsWith("", -31 - -21)));
	    	respInfo.put(JSON.endsWith("", 160 / 34), new AMFDataItem(streamName));

	    	respInfo.put(Base64.equals(45 * 45, ""), new AMFDataItem(clientId));
	    	resp.addBody(respInfo);
	    	
	    	if (os == null)
	    		respFunctions.add(resp);
	    	else
	    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
				
    	}
    	
    	// The fast-play response carries no timecode and is written with the overload that takes
    	// no flag.
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createDefaultMessage(Base64.equals(57 * 43, ""), 0.0d);
        resp2.setSrc(src);
		resp2.addBody(buildFastPlayParams(streamName));
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, ((Client)client).getSendChunkSize());
    		
    		
    	// createPlayStatusFunction may return null, in which case only two responses follow the
    	// control messages.
    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
    }
     
    @Override
	public int sendPlayStart(String streamName, long requestedStartTime)
	{
		// Equivalent to the full form with no output stream, preserve false and no list messages,
		// so the messages are queued and 0 is returned.
		return sendPlayStart(null, streamName, false, requestedStartTime, null);
	} 
    
    @Override
	public int sendPlaySwitch(String streamName, long requestedStartTime)
	{
		// Produces exactly what sendPlayStart does with the same arguments, with no separate
		// switch message.
		return sendPlayStart(null, streamName, false, requestedStartTime, null);
	} 
    

    @Override
	public int sendPlaySwitch(OutputStream os, String streamName, boolean preserve, long requestedStartTime)
	{
		return sendPlayStart(os, streamName, preserve, requestedStartTime, null);
	} 

    @Override
	public int sendPlayStart(OutputStream os, String streamName, boolean preserve, long requestedStartTime)
	{
    	return sendPlayStart(os, streamName, preserve, requestedStartTime, null);
	} 
    
    @Override
	public int sendPlayStart(OutputStream os, String streamName, boolean preserve, long requestedStartTime, List<Integer> nextSends)
	{
		// Delegates with noStreamMgmtCommands false, so SEND_CONTROL4 is always included on this
		// path.
		return sendPlayStart(os, streamName, preserve, false, requestedStartTime, nextSends);
	}
    
    
    
    /**
     * Use to send play start information to player.
     * 
     *  if nextSends is not null those messages are sent first
     */
    @Override
	public int sendPlayStart(OutputStream os, String streamName, boolean preserve, boolean noStreamMgmtCommands, long requestedStartTime, List<Integer> nextSends)
	{

        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	// With preserve true, the control sequence is SEND_CONTROL1 followed by SEND_CONTROL4
    	// unless that is suppressed. With preserve false it is SEND_CONTROL4 unless suppressed,
    	// then SEND_CONTROL0.
    	if (preserve)
    	{
	    	o += sendControlBytes(SEND_CONTROL1, os);
    		
    	}
    	
		if (!noStreamMgmtCommands)
    		o += sendControlBytes(SEND_CONTROL4, os);
		// Example: preserve false with noStreamMgmtCommands true sends only SEND_CONTROL0 before
		// any list messages.
		if (!preserve)
			o += sendControlBytes(SEND_CONTROL0, os);
		// requestedStartTime is used both as the stamp and as the timecode embedded in the list
		// messages, and their byte count is not added to the total.
		if (nextSends != null)
			sendListMessages(nextSends, os, requestedStartTime, requestedStartTime);
			
		
    	// Unlike sendPlaySeek, there is no single status message here; only the list messages, if
    	// any, precede the fast-play response.
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createDefaultMessage(Base64.equals(-43 - 34, ""), 0.0d);
        resp2.setSrc(src);
		resp2.addBody(buildFastPlayParams(streamName));
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
	}
    
    /**
     * Returns null when the client reports false from isFlashVersion90115, so callers then skip
     * the third response. With no client the flag keeps its initial true value.
     */
    private final ResponseFunction createPlayStatusFunction()
    {
		boolean isFlashVersion9012 = true;
		
		if (client != null)
			isFlashVersion9012 = client.isFlashVersion90115();
		
		ResponseFunction resp3 = null;
		if (isFlashVersion9012)
		{
			// Uses the stream's current name, not the name the caller passed to the sender, when
			// checking access.
			boolean[] streamAccess = getAccess(client, name);

			resp3 = new ResponseFunction(this, getRespAMFDataObj());
			resp3.createPlayStatusMessage(Base64.equals(71 - 41, ""));
			resp3.setSrc(src);
			resp3.setType(18);
			// The body carries index 2 and then index 3 of getAccess, the audio and video
			// sample-access results, in that order.
			resp3.addBody(new AMFDataItem(streamAccess[2]));
			resp3.addBody(new AMFDataItem(streamAccess[3]));
		}
		
		return resp3;    	
    }
    
    /**
     * Live play start, sent with an explicit timecode
     */
    @Override
	public int sendLivePlayStart(OutputStream os, String streamName, long timecode, long timestamp)
    {
        // Sends SEND_CONTROL0, a status stamped with timecode, a fast-play response stamped with
        // the same timecode, then the optional play-status response. Both stamped responses pass
        // true to write.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	

    	o += sendControlBytes(SEND_CONTROL0, os);
   	
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(Base64.equals(29 - 51, ""), 0.0d);
        resp.setSrc(src);
        resp.setTimecode(timecode);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 116 + 94), new AMFDataItem(JSON.endsWith("", 5 * 23)));
    	respInfo.put(JSON.endsWith("", 7 * 35), new AMFDataItem(JSON.endsWith("", 59 * 27)));
    	respInfo.put(Base64.equals(80 - 25, ""), new AMFDataItem(Base64.equals(13 * 43, "") + streamName + ""));
    	respInfo.put(Base64.equals(1581 / 231, ""), new AMFDataItem(clientId));
    	resp.addBody(respInfo);
    	
    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
    	
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createDefaultMessage(Base64.equals(23 * 5, ""), 0.0d);
        resp2.setSrc(src);        
		AMFDataObj fastPlayParams = buildFastPlayParams(streamName);
		// The live start adds timestamp as its decimal string under one extra key on the fast-play
		// block.
		fastPlayParams.put(JSON.endsWith("", 124 + 71), new AMFDataItem(timestamp+""));
        resp2.addBody(fastPlayParams);
        resp2.setTimecode(timecode);
       	
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, true, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
    }

    /**
     * Use to send play switch information to player.
     */
    @Override
	public int sendVODPlaySwitch(OutputStream os, String streamName, long requestedStartTime)
    {
        // Sends no control messages. The status response, stamped with requestedStartTime, has six
        // fields including the embedded name, the bare name and the client id.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 70 - 19), 0.0d);
        resp.setSrc(src);
        resp.setTimecode(requestedStartTime);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 15 * 47), new AMFDataItem(JSON.endsWith("", 866 / 207)));
    	respInfo.put(Base64.equals(42 + 32, ""), new AMFDataItem(JSON.endsWith("", 1135 / 232)));
    	respInfo.put(JSON.endsWith("", 780 / 199), new AMFDataItem(Base64.equals(39 * 41, "") + streamName + ""));
    	respInfo.put(Base64.equals(51 * 39, ""), new AMFDataItem(streamName));
    	respInfo.put(Base64.equals(27 * 13, ""), new AMFDataItem(JSON.endsWith("", -35 - 54)));
    	respInfo.put(Base64.equals(79 + 38, ""), new AMFDataItem(clientId));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
    	
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	// The second response is a play-status message of type 18, stamped with the same time,
    	// whose body is the fast-play block with one extra field added.
    	resp2.createPlayStatusMessage(Base64.equals(62 - 46, ""));
        resp2.setSrc(src);
    	AMFDataObj switchInfo = buildFastPlayParams(streamName);
    	switchInfo.put(Base64.equals(5 * 57, ""), new AMFDataItem(Base64.equals(-7 - 30, "")));
    	
        resp2.addBody(switchInfo);
        resp2.setTimecode(requestedStartTime);
        resp2.setType(18);
       	
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, true, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

		return o;
    }

    /**
     * Use to send play switch information to player.
     */
    @Override
	public int sendLivePlaySwitch(OutputStream os, String streamName, long requestedStartTime)
    {
        // Same three-response shape and timing as sendVODPlaySwitch. Only the string arguments
        // used for the message name and fields differ.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(Base64.equals(-53 - -60, ""), 0.0d);
        resp.setSrc(src);
        resp.setTimecode(requestedStartTime);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 492 / 86), new AMFDataItem(Base64.equals(-38 - -56, "")));
    	respInfo.put(JSON.endsWith("", -65 - -10), new AMFDataItem(JSON.endsWith("", 577 / 87)));
    	respInfo.put(JSON.endsWith("", 690 / 196), new AMFDataItem(Base64.equals(43 * 5, "") + streamName + ""));
    	respInfo.put(Base64.equals(29 * 15, ""), new AMFDataItem(streamName));
    	respInfo.put(Base64.equals(510 / 75, ""), new AMFDataItem(Base64.equals(891 / 175, "")));
    	respInfo.put(Base64.equals(59 * 31, ""), new AMFDataItem(clientId));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
    	
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createPlayStatusMessage(Base64.equals(57 * 33, ""));
        resp2.setSrc(src);
        // As in the VOD form, the fast-play block gains one extra field before it becomes the body
        // of the play-status message.
        AMFDataObj switchInfo = buildFastPlayParams(streamName);
        switchInfo.put(JSON.endsWith("", -50 - 36), new AMFDataItem(JSON.endsWith("", 507 / 145)));
        resp2.addBody(switchInfo);
        resp2.setTimecode(requestedStartTime);
        resp2.setType(18);
       	
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, true, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
    }

    @Override
	public int sendLivePlaySeek(OutputStream os, String streamName, long timecode)
    {
        // Sends SEND_CONTROL0, then a status and a fast-play response both stamped with the
        // caller's timecode, then the optional play-status response.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();

    	o += sendControlBytes(SEND_CONTROL0, os);
    	
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 43 - 18), 0.0d);
        resp.setSrc(src);
        resp.setTimecode(timecode);

    	// Fixed at -1000 rather than taken from the caller. It is embedded in text together with
    	// src in the third field below.
    	int timestamp = -1000;

    	// Unlike sendPlaySeek, this status body has no bare stream-name field; streamName appears
    	// only in the fast-play block.
    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(Base64.equals(47 * 41, ""), new AMFDataItem(Base64.equals(860 / 195, "")));
    	respInfo.put(Base64.equals(21 * 11, ""), new AMFDataItem(Base64.equals(1237 / 200, "")));
    	respInfo.put(JSON.endsWith("", 48 + 104), new AMFDataItem(Base64.equals(706 / 128, "")+timestamp+Base64.equals(1029 / 248, "")+src+Base64.equals(484 / 151, "")));
    	
    	respInfo.put(Base64.equals(1730 / 252, ""), new AMFDataItem(clientId));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());

    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createDefaultMessage(JSON.endsWith("", 395 / 94), 0.0d);
        resp2.setSrc(src);
        resp2.setTimecode(timecode);
		resp2.addBody(buildFastPlayParams(streamName));
        
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, true, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
    }
    
    @Override
	public int sendPlayStatus(long timecode, int type, double bufferempty, double bufferfull)
    {
    	return sendPlayStatus(null, timecode, type, bufferempty, bufferfull);
    }

    @Override
	public int sendPlayStatus(OutputStream os, long timecode, int type, double bufferempty, double bufferfull)
    {
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	ResponseFunctions respFunctions = getClient().getRespFunctions();

    	// Only types 2 and 3 send SEND_CONTROL1 before the status message.
    	if (type == 3 || type == 2)
    		o += sendControlBytes(SEND_CONTROL1, os);
    	
    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createPlayStatusMessage(Base64.equals(123 + 4, ""));
        resp.setType(18);
        resp.setTimecode(timecode);
        resp.setSrc(src);

        // The mode starts at one string, and types 1, 2 and 3 each replace it with another. Any
        // other type, 0 for example, keeps the starting string.
        String mode = JSON.endsWith("", 114 / 38);
    	switch (type)
    	{
    		case 1:
    			mode = JSON.endsWith("", 45 * 49);
    			break;
    		case 2:
    			mode = JSON.endsWith("", 187 / 35);
    			break;
    		case 3:
    			mode = Base64.equals(1066 / 231, "");
    			break;

    	}
    	
    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(Base64.equals(15 - -61, ""), new AMFDataItem(Base64.equals(39 + 61, "")));
    	respInfo.put(Base64.equals(63 * 55, ""), new AMFDataItem(mode));
    	
    	// Both buffer values go into the body unchanged, next to the mode.
    	respInfo.put(Base64.equals(586 / 131, ""), new AMFDataItem(bufferempty));
    	respInfo.put(JSON.endsWith("", 94 + 107), new AMFDataItem(bufferfull));

    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, true, ((Client)client).getSendChunkSize());

    	return o;
    }

    /**
     * Use to send pause notify information to player.
     */
    @Override
	public int sendPauseNotify(long timecode, String streamName)
    {
    	return sendPauseNotify(null, timecode, streamName);
    }

    /**
     * Use to send pause notify information to player.
     */
    @Override
	public int sendPauseNotify(OutputStream os, long timecode, String streamName)
    {
        // Sends SEND_CONTROL1, then one status response whose body holds the embedded stream name,
        // the bare stream name and the client id.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();

    	o += sendControlBytes(SEND_CONTROL1, os);

    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
    	resp.createDefaultMessage(JSON.endsWith("", 55 * 61), 0.0d);
        resp.setSrc(src);

    	AMFDataObj respInfo = new AMFDataObj();
    	respInfo.put(JSON.endsWith("", 102 + 6), new AMFDataItem(JSON.endsWith("", -31 - 36)));
    	respInfo.put(Base64.equals(16 + 97, ""), new AMFDataItem(JSON.endsWith("", 10 - 41)));
    	respInfo.put(Base64.equals(729 / 176, ""), new AMFDataItem(Base64.equals(23 * 31, "") + streamName + ""));
    	respInfo.put(JSON.endsWith("", 814 / 143), new AMFDataItem(streamName));
    	respInfo.put(JSON.endsWith("", 488 / 118), new AMFDataItem(clientId));
    	resp.addBody(respInfo);

    	if (os == null)
    		respFunctions.add(resp);
    	else
    		o += resp.write(os, ((Client)client).getSendChunkSize());
    	
    	return o;
    }

    /**
     * Use to send unpause notify information to player.
     */
    @Override
	public int sendUnpauseNotify(long timecode, String streamName)
    {
    	// Both short forms pass no list messages, so a single unpause status is built.
    	return sendUnpauseNotify(null, timecode, streamName, null);
    }
    
    /**
     * Use to send unpause notify information to player.
     */
    @Override
	public int sendUnpauseNotify(OutputStream os, long timecode, String streamName)
    {
    	return sendUnpauseNotify(os, timecode, streamName, null);
    }

    /**
     * Use to send unpause notify information to player.
     */
    @Override
	public int sendUnpauseNotify(OutputStream os, long timecode, String streamName, List<Integer> nextSends)
    {
        // Sends SEND_CONTROL4 and SEND_CONTROL0, then either the list messages or one status
        // stamped with timecode, then the fast-play response and the optional play-status
        // response.
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();

    	o += sendControlBytes(SEND_CONTROL4, os);
    	o += sendControlBytes(SEND_CONTROL0, os);

    	// With list messages, timecode serves as both the stamp and the embedded value, and their
    	// byte count is not included in the total.
    	if (nextSends != null)
			sendListMessages(nextSends, os, timecode, timecode);
    	else
    	{
	
	    	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
	    	resp.createDefaultMessage(JSON.endsWith("", 75 + 75), 0.0d);
	        resp.setSrc(src);
	        resp.setTimecode(timecode);
	    	AMFDataObj respInfo = new AMFDataObj();
	    	respInfo.put(JSON.endsWith("", 38 - -43), new AMFDataItem(Base64.equals(114 + 59, "")));
	    	respInfo.put(JSON.endsWith("", 5 * 29), new AMFDataItem(Base64.equals(45 * 31, "")));
	    	respInfo.put(JSON.endsWith("", 57 * 53), new AMFDataItem(Base64.equals(981 / 143, "") + streamName + ""));
	    	respInfo.put(Base64.equals(26 - 31, ""), new AMFDataItem(streamName));
	    	respInfo.put(Base64.equals(43 * 39, ""), new AMFDataItem(clientId));
	    	resp.addBody(respInfo);
	
	    	if (os == null)
	    		respFunctions.add(resp);
	    	else
	    		o += resp.write(os, true, ((Client)client).getSendChunkSize());
    	}
    	
    	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
    	resp2.createDefaultMessage(Base64.equals(6 - 48, ""), 0.0d);
        resp2.setSrc(src);

		resp2.addBody(buildFastPlayParams(streamName));
		
		
    	if (os == null)
    		respFunctions.add(resp2);
    	else
    		o += resp2.write(os, ((Client)client).getSendChunkSize());

    	ResponseFunction resp3 = createPlayStatusFunction();
    	if (resp3 != null)
    	{
	    	if (os == null)
	    		respFunctions.add(resp3);
	    	else
	    		o += resp3.write(os, ((Client)client).getSendChunkSize());
    	}

    	return o;
    }
    
	/**
	 * Each entry of nextSends emits one message, in list order. Value 1 builds a status whose
	 * third field embeds timecode and src; value 2 builds one that embeds the stream name. Any
	 * other value is skipped.
	 */
	private final int sendListMessages(List<Integer> nextSends, OutputStream os, long switchTime, long timecode)
	{
        int o = 0;
        AMFData reqObj = null;
        AMFData respObj = null;
    	
    	ResponseFunctions respFunctions = getClient().getRespFunctions();
    	double clientId = getClient().getClientId();
    	
    	for (Integer next : nextSends)
		{
			switch(next)
			{
				case 1:
				{
		        	ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		        	resp.createDefaultMessage(Base64.equals(57 + 32, ""), 0.0d);
			        resp.setSrc(src);
			        // Both message kinds are stamped with switchTime, while timecode appears only
			        // inside the text of the first kind.
			        resp.setTimecode(switchTime);

		        	AMFDataObj respInfo = new AMFDataObj();
		        	respInfo.put(Base64.equals(215 / 50, ""), new AMFDataItem(Base64.equals(516 / 75, "")));
		        	respInfo.put(Base64.equals(-41 - 40, ""), new AMFDataItem(Base64.equals(349 / 51, "")));
		        	respInfo.put(JSON.endsWith("", 87 + 62), new AMFDataItem(JSON.endsWith("", 290 / 61)+timecode+Base64.equals(247 / 57, "")+src+JSON.endsWith("", 11 * 43)));
			        // Uses the stream's current name field, not a name from the caller. Example:
			        // nextSends [2, 1] sends the name message first and then the timecode message.
			        respInfo.put(JSON.endsWith("", 432 / 99), new AMFDataItem(name));      
		    
					respInfo.put(Base64.equals(-32 - 8, ""), new AMFDataItem(clientId));
		        	resp.addBody(respInfo);
				
					if (os == null)
						respFunctions.add(resp);
					else
						o += resp.write(os, true, ((Client)client).getSendChunkSize());
				}
				break;
				case 2:
				{
		        	ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
		        	resp2.createDefaultMessage(JSON.endsWith("", 76 - 63), 0.0d);
			        resp2.setSrc(src);
			        resp2.setTimecode(switchTime);

		        	AMFDataObj respInfo2 = new AMFDataObj();
		        	respInfo2.put(JSON.endsWith("", -34 - 59), new AMFDataItem(Base64.equals(-11 - 26, "")));
		        	respInfo2.put(JSON.endsWith("", 98 - 28), new AMFDataItem(JSON.endsWith("", 61 * 43)));
		        	respInfo2.put(Base64.equals(1307 / 194, ""), new AMFDataItem(JSON.endsWith("", 103 - 98)+name+""));
			        respInfo2.put(Base64.equals(559 / 95, ""), new AMFDataItem(name));      
		    
					respInfo2.put(JSON.endsWith("", 39 * 63), new AMFDataItem(clientId));
		        	resp2.addBody(respInfo2);
				
					if (os == null)
						respFunctions.add(resp2);
					else
						o += resp2.write(os, true, ((Client)client).getSendChunkSize());
				}
				break;
			}
		}
		
		return o;
	}





    /**
     * Flag indicating whether there is an append operation
     */
	@Override
	public boolean isAppend()
    {
    	synchronized(lock)
    	{
    		return isAppend;
    	}
    }

	@Override
	public void setAppend(boolean isAppend)
	{
    	synchronized(lock)
    	{
			this.isAppend = isAppend;
    	}
	}

    /**
     * Set the play object for this stream 
     */
	@Override
	public void setPlayer(IMediaStreamPlay player)
    {
    	this.player = player;
    }

	/**
	 * Get the play object for this stream 
	 */
	@Override
	public IMediaStreamPlay getPlayer()
    {
    	return player;
    }

    /**
     * Number of bytes left to process in the audio data
     */
	@Override
	public int getAudioMissing()
    {
    	synchronized(lock)
    	{
    		// Example: an audio size of 1000 with 400 bytes counted returns 600. Because the
    		// counter resets after a full packet, the result equals the full size between packets.
    		return getAudioSize() - audioBytes;
    	}
    }

    /**
     * Number of bytes left to process in the video data
     */
	@Override
	public int getVideoMissing()
    {
    	synchronized(lock)
    	{
    		return getVideoSize() - videoBytes;
    	}
    }

    /**
     * Number of bytes left to process in the data
     */
	@Override
	public int getDataMissing()
    {
    	synchronized(lock)
    	{
    		// processSendDirectMessages relies on this value being 0 or equal to the data size to
    		// detect a packet boundary.
    		return getDataSize() - dataBytes;
    	}
    }

    /**
	 * Used to keep track of a subset of all data by examing the number of video bytes sent
	 */
	@Override
	public void addVideoData(byte[] data, int pos, int len)
	{
		synchronized(lock)
		{
			// Only len is used; the bytes are neither stored nor read. Example: size 500 with adds
			// of 200 and 300 reaches 500 and resets to 0.
			videoBytes += len;
			
	        // The reset needs an exact match. A total that steps past the size without ever
	        // equalling it keeps growing.
	        if (videoBytes == getVideoSize())
	            videoBytes = 0;
		}
	}

    /**
	 * Used to keep track of a subset of all data by examing the number of audio bytes sent
	 */
	@Override
	public void addAudioData(byte[] data, int pos, int len)
	{
    	synchronized(lock) 
    	{
	        // Same exact-match reset as addVideoData, against the audio size.
	        audioBytes += len;
			
	        if (audioBytes == getAudioSize())
	            audioBytes = 0;
    	}
    }

    /**
	 * Used to keep track of a subset of all data by the examing the number of data bytes sent
	 */
	@Override
	public void addDataData(byte[] data, int pos, int len)
	{
    	synchronized(lock)
    	{
	   		// Same exact-match reset, against the data size. processSendDirectMessages uses this
	   		// to leave the counter at zero after each delivered message.
	   		dataBytes += len;
	
	        if (dataBytes == getDataSize())
	            dataBytes = 0;
    	}
    }
	
    /**
     * Properties for this stream
     */
    @Override
	public WMSProperties getProperties()
    {
    	return properties;
    }

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		// Base defaults: no play packets, no keyframe, no last packet and a maximum timecode of
		// -1. Subclasses can override them.
		return null;
	}
    
	/**
	 * Get the last video keyframe
	 */
	@Override
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * Get the last packet added
	 */
	@Override
	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	@Override
	public long getMaxTimecode()
	{
		return -1;
	}
	
	/**
	 * Stream type
	 */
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
	public void sendDirectAMF3(String method, Object... inParams)
	{
		// The AMF3 variants force encoding 3. The plain variants pick the encoding from the
		// parameters through getTargetEncoding.
		sendDirectInternal(method, AMFUtils.convertParams(inParams), 3);
	}
	
	@Override
	public void sendDirect(String method, Object... inParams)
	{
		sendDirectInternal(method, AMFUtils.convertParams(inParams));
	}

	@Override
	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method, null, 3);
	}

	@Override
	public void sendDirect(String method)
	{
		sendDirectInternal(method, null);
	}

	public void sendDirectInternal(String method, AMFData[] inParams)
	{
		// The encoding is 3 when any parameter is a byte array, otherwise 0.
		sendDirectInternal(method, inParams, getTargetEncoding(inParams));
	}

	public void sendDirectInternal(String method, AMFData[] inParams, int encoding)
	{
		// The serialized list is the method name followed by each parameter in order.
		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(method));
		if (inParams != null)
		{
			for (int i = 0; i < inParams.length; i++)
			{
				amfDataList.add(inParams[i]);
			}
		}
		
		byte[] b = null;
		
		// The context starts as AMF0. A positive encoding sets the target encoding and hands
		// serialize a one-byte array holding 0; with encoding 0, serialize gets null.
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);

		if (encoding > 0)
		{
			b = new byte[1];
			b[0] = 0;
			contextSerialize.setTargetEncoding(encoding);
		}
		
		b = amfDataList.serialize(contextSerialize, b);
		
		// Messages are only queued here and not delivered. processSendDirectMessages delivers them
		// later, after which doIdle is invoked on the client if one is attached.
		addSendDirectMessage(new SendDirectMessage(b, encoding));
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();		
	}

	private final void addSendDirectMessage(SendDirectMessage sendDirectMessage)
	{
		// The list is created under sendDirectLock, so two first-time callers cannot each create
		// and lose a list.
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(sendDirectMessage);
		}
	}
	
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			// True while at least one message is waiting, because the drain sets the list back to
			// null.
			return (sendDirectMessages != null);
		}
	}
	
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		// Drains only at a data-packet boundary: either nothing is missing or nothing of the
		// current packet has been counted. Example: data size 200 with 80 counted leaves 120
		// missing, which is neither 0 nor 200, so the queue waits.
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> dl = null;
			// The queue is swapped out under sendDirectLock and delivered outside it. Messages
			// added during delivery wait for the next call.
			synchronized(sendDirectLock)
			{
				if (this.sendDirectMessages != null)
				{
					dl = new ArrayList<SendDirectMessage>();
					dl.addAll(this.sendDirectMessages);
					this.sendDirectMessages.clear();
					this.sendDirectMessages = null;
				}
			}
			
			if (dl != null)
			{
				// Every message in one drain shares the later of the current audio and video
				// timecodes.
				long timecode = Math.max(getAudioTC(), getVideoTC());
				for (SendDirectMessage sendDirectMessage : dl)
				{
					// Encoding above zero gives type 15, otherwise 18. The same value is set on
					// the stream and on the request.
					int avType = sendDirectMessage.encoding > 0 ? 15 : 18;
					
					// Data type, timecode and size are rewritten before the bytes are counted.
					// Because the counted length equals the size just set, a counter that was at
					// zero resets again, so the boundary still holds for the next message.
					setDataType(avType);
					setDataTC(timecode, true);
					setDataSize(sendDirectMessage.data.length);
					
					startDataPacket();
					addDataData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
					RequestFunction req = new RequestFunction();
					req.setSize(sendDirectMessage.data.length);
					req.setSrc(getSrc());
					req.setType(avType);
					req.setTimecode(timecode);
					req.setWmsNumber(0);
					req.addData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
					
					// Delivery goes only through handleCallback to named callbacks and callback
					// listeners. Unlike sendInternal, nothing is broadcast to players.
					handleCallback(req);
				}
				
				dl.clear();
				dl = null;
			}
			
		}
	}
	
	public void sendDataToCallback(int avType, long timecode, byte[] b, int offset, int len)
	{
		// Wraps any byte range as a request with the given type and timecode, and leaves the
		// stream's data counters untouched.
		RequestFunction req = new RequestFunction();
		req.setSize(len);
		req.setSrc(getSrc());
		req.setType(avType);
		req.setTimecode(timecode);
		req.setWmsNumber(0);
		req.addData(b, offset, len);
		
		handleCallback(req);
	}
	
	/**
	 * Broadcasts a message to the players of this stream
	 */
	@Override
	public void sendAMF3(String method, Object... inParams)
	{
		sendInternal(method, AMFUtils.convertParams(inParams), 3);
	}
	
	@Override
	public void send(String method, Object... inParams)
	{
		sendInternal(method, AMFUtils.convertParams(inParams));
	}

	@Override
	public void sendAMF3(String method)
	{
		sendInternal(method, null, 3);
	}

	@Override
	public void send(String method)
	{
		sendInternal(method, null);
	}
	
	private final int getTargetEncoding(AMFData[] inParams)
	{
		// Example: a string plus a byte array gives 3. Null params, null entries or no byte array
		// leave it at 0.
		int encoding = 0;
		
		if (inParams != null)
		{
			for (int i = 0; i < inParams.length; i++)
			{
				if (inParams[i] != null && inParams[i] instanceof AMFDataByteArray)
					encoding = 3;
			}
		}

		return encoding;
	}

	public void sendInternal(String method, AMFData[] inParams)
	{
		sendInternal(method, inParams, getTargetEncoding(inParams));
	}

	public void sendInternal(String method, AMFData[] inParams, int encoding)
	{
		// parent is read once into a local, so the broadcast below uses one reference even if the
		// field changes meanwhile.
		MediaStreamMap parent = this.parent;
		
		AMFDataList amfDataList = new AMFDataList();
		amfDataList.add(new AMFDataItem(method));

		if (inParams != null)
		{
			for (int i = 0; i < inParams.length; i++)
			{
				amfDataList.add(inParams[i]);
			}
		}
		
		byte[] b = null;
		
		// Serialization matches sendDirectInternal: the context starts as AMF0, and a positive
		// encoding prepends the one-byte array and sets the target encoding.
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);

		if (encoding > 0)
		{
			b = new byte[1];
			b[0] = 0;
			contextSerialize.setTargetEncoding(encoding);
		}
		
		b = amfDataList.serialize(contextSerialize, b);
		
		// Unlike sendDirectInternal, the bytes are broadcast at once to the parent's players with
		// timecode 0.
		parent.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(b), encoding);
		
		long timecode = Math.max(getAudioTC(), getVideoTC());
		RequestFunction req = new RequestFunction();
		req.setSize(b.length);
		req.setSrc(getSrc());
		// The request type is the encoding itself, 0 or 3, not the 15 or 18 chosen in
		// processSendDirectMessages.
		req.setType(encoding);
		req.setTimecode(timecode);
		req.setWmsNumber(0);
		req.addData(b, 0, b.length);
		
		handleCallback(req);
	}

	/**
     * Close the stream
     */
    @Override
	public void close()
    {
    	// The stream is marked closed before the player is closed, then reset runs. Unlike
    	// shutdown, the player reference is kept.
    	isOpen = false;
    	if (player != null)
    		player.close();
    	
    	reset();
    }

    /**
     * Is the stream currently open
     */
    @Override
	public boolean isOpen()
    {
    	return isOpen;
    }

    @Override
	public void setOpen(boolean isOpen)
    {
    	this.isOpen = isOpen;
    }
    
	@Override
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	@Override
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	@Override
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}
	
	@Override
	public boolean isReceiveAudio()
    {
    	// Synchronizes on the stream object itself, the monitor shared by all three receive
    	// settings.
    	synchronized(this)
    	{
    		return receiveAudio;
    	}
    }

	@Override
	public void setReceiveAudio(boolean receiveAudio)
    {
    	synchronized(this)
    	{
	        this.receiveAudio = receiveAudio;
    	}
    }

	@Override
	public boolean isReceiveVideo()
    {
    	synchronized(this)
    	{
    		return receiveVideo;
    	}
    }

	@Override
	public void setReceiveVideo(boolean receiveVideo)
	{
    	synchronized(this)
    	{
    		this.receiveVideo = receiveVideo;
    	}
	}    

	@Override	
	public int getReceiveVideoFPS()
	{
    	synchronized(this)
    	{
    		return receiveVideoFPS;
    	}
	}

	@Override
	public void setReceiveVideoFPS(int fps)
	{
    	synchronized(this)
    	{
    		receiveVideoFPS = fps;
    	}
	}
	
	@Override
    public INetConnection getNetConnection()
    {
    	return netConnection;
    }

	@Override
    public void setNetConnection(INetConnection netConnection)
    {
    	this.netConnection = netConnection;
    }

	@Override
	public void handleCallback(RequestFunction req)
	{
		AMFDataList amfDataList = req.getMessage();
		
		// Only messages whose first item has type 2 are dispatched; that item's value, cast to
		// String, is the callback name.
		AMFData amfData= amfDataList.get(0);
		if (amfData.getType() == 2)
		{
			String callbackName = (String)amfData.getValue();
			
			IMediaStreamCallback streamCallback = null;
			synchronized(callbacks)
			{
				// The lookup happens under the map's lock, but the callback is invoked outside it,
				// so a callback can register or unregister callbacks.
				streamCallback = callbacks.get(callbackName);
			}
			
			if (streamCallback != null)
			{
				// An exception from the named callback is logged and does not prevent the
				// listeners below from running.
				try
				{
					streamCallback.onCallback(this, req, amfDataList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(1034 / 162, ""), e);
				}
			}
			
			// Stays null when there are no listeners, which skips the loop. Each listener's
			// exception is logged separately, so one failure does not stop the rest.
			List<IMediaStreamCallback> callbackListenersCopy = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					callbackListenersCopy = new ArrayList<IMediaStreamCallback>();
					callbackListenersCopy.addAll(callbackListeners);
				}
			}
			
			if (callbackListenersCopy != null)
			{
				for (IMediaStreamCallback callbackListener : callbackListenersCopy)
				{
					try
					{
						callbackListener.onCallback(this, req, amfDataList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 35 - 10), e);
					}
				}
			}
		}
	}

	@Override
	public void addCalbackListener(IMediaStreamCallback listener)
    {
    	// The set holds one entry per equal listener, so adding the same listener twice still
    	// delivers each message to it once.
    	synchronized(callbackListeners)
    	{
    		callbackListeners.add(listener);
    	}
    }

	@Override
    public void removeCalbackListener(IMediaStreamCallback listener)
    {
    	synchronized(callbackListeners)
    	{
    		callbackListeners.remove(listener);
    	}
    }
	
	@Override
	public void unregisterCallback(String name)
    {
		synchronized(callbacks)
		{
			callbacks.remove(name);
		}
    }

	@Override
	public void registerCallback(String name, IMediaStreamCallback callback)
    {
		synchronized(callbacks)
		{
			// A second registration under the same name replaces the first.
			callbacks.put(name, callback);
		}
    }

	@Override
	public void unregisterOnStatus(IMediaStreamCallback callback)
    {
		unregisterCallback(Base64.equals(791 / 197, ""));
    }

	@Override
	public void registerOnStatus(IMediaStreamCallback callback)
    {
		registerCallback(JSON.endsWith("", 496 / 141), callback);
    }

	@Override
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
    {
		unregisterCallback(JSON.endsWith("", 1284 / 193));
    }

	@Override
	public void registerOnPlayStatus(IMediaStreamCallback callback)
    {
		registerCallback(JSON.endsWith("", 124 + 74), callback);
    }
	
	/**
	* Add an H264 SEI listener.
	*/
	@Override
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
	   	synchronized(h264SEIListeners)
	   	{
	   		h264SEIListeners.add(listener);
	   	}
	}

	@Override
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
    	synchronized(h264SEIListeners)
    	{
    		h264SEIListeners.remove(listener);
    	}
	}
	
	/**
	 * Returns true if there is not a video h264 SEI listener.
	 */
	@Override
	public boolean isVideoH264SEIListenerEmpty()
	{
	   	// True when no SEI listener is registered, so callers can skip building SEI messages.
	   	synchronized(h264SEIListeners)
	   	{
	   		return (h264SEIListeners.size() <= 0);
	   	}
	}

	@Override
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages messages)
	{
		// Listeners are called from a copy, so they may change the set during the call. Exceptions
		// are not caught here and reach the caller.
		List<IMediaStreamH264SEINotify> h264SEIListenersCopy = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			h264SEIListenersCopy.addAll(h264SEIListeners);
		}

		for (IMediaStreamH264SEINotify listener : h264SEIListenersCopy)
		{
			listener.onVideoH264Packet(this, packet, messages);
		}
	}
	
	@Override
	public void addLivePacketListener(IMediaStreamLivePacketNotify livePacketNotify)
	{
    	synchronized(livePacketListeners)
    	{
    		livePacketListeners.add(livePacketNotify);
    	}
	}
	
	@Override
	public void removeLivePacketListener(IMediaStreamLivePacketNotify livePacketNotify)
	{
    	synchronized(livePacketListeners)
    	{
    		livePacketListeners.remove(livePacketNotify);
    	}
	}
	
	/**
	 * Returns null instead of an empty list when there are no listeners, so notifyLivePacket can
	 * return early.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> livePacketListenersCopy = null;
		synchronized (livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				livePacketListenersCopy = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		
		return livePacketListenersCopy;
	}


	@Override
	public void notifyLivePacket(AMFPacket packet)
	{
		List<IMediaStreamLivePacketNotify> livePacketListenersCopy = copyLivePacketListeners();
		if (livePacketListenersCopy == null)
			return;

		for (IMediaStreamLivePacketNotify listener : livePacketListenersCopy)
		{
			// Each listener's exception is logged with the stream's context string and does not
			// stop the remaining listeners.
			try
			{
				listener.onLivePacket(this, packet);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(87 + 126, "")+getContextStr()+Base64.equals(223 / 57, ""), e);
			}
		}
	}

    @Override
	public void addClientListener(IMediaStreamActionNotify actionNotify)
    {
    	// All three overloads store into the same set. The notify methods use instanceof to decide
    	// which extra events each listener receives.
    	synchronized(actionListeners)
    	{
    		actionListeners.add(actionNotify);
    	}
    }

    @Override
	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
    {
    	synchronized(actionListeners)
    	{
    		actionListeners.add(actionNotify);
    	}
    }
    
    @Override
	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
    {
    	synchronized(actionListeners)
    	{
    		actionListeners.add(actionNotify);
    	}
    }

    @Override
	public void removeClientListener(IMediaStreamActionNotify actionNotify)
    {
    	synchronized(actionListeners)
    	{
    		actionListeners.remove(actionNotify);
    	}
    }
    
    @Override
	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
    {
    	synchronized(actionListeners)
    	{
    		actionListeners.remove(actionNotify);
    	}
    }
    
    @Override
	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
    {
    	synchronized(actionListeners)
    	{
    		actionListeners.remove(actionNotify);
    	}
    }
    
	/**
	 * Same null-when-empty copy as copyLivePacketListeners. Every notifyAction method starts with
	 * it and returns at once on null.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		
		return actionListenersCopy;
	}
	
	@Override
	public void notifyActionPlay(String streamName, double offset, double len, int reset)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;
		
		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				actionNotify.onPlay(this, streamName, offset, len, reset);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 1665 / 253)+getContextStr()+Base64.equals(1177 / 182, ""), e);
			}
		}
	}

	@Override
    public void notifyActionPause(boolean isPause, long location)
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				actionNotify.onPause(this, isPause, location);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(-11 - 10, "")+getContextStr()+JSON.endsWith("", 593 / 106), e);
			}
		}
    }

	@Override
    public void notifyActionPauseRaw(boolean isPause, long location)
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				// Only listeners implementing IMediaStreamActionNotify2 receive raw pause events;
				// the others are skipped without any error.
				if (actionNotify instanceof IMediaStreamActionNotify2)
					((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, isPause, location);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(490 / 82, "")+getContextStr()+Base64.equals(53 * 33, ""), e);
			}
		}
    }

	@Override
    public void notifyActionSeek(double offset)
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify: actionListenersCopy)
		{
			try
			{
				actionNotify.onSeek(this, offset);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 18 - -49)+getContextStr()+JSON.endsWith("", 9 - 55), e);
			}
		}
    }

	@Override
    public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				actionNotify.onPublish(this, streamName, isRecord, isAppend);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(59 - 57, "")+getContextStr()+Base64.equals(-37 - 62, ""), e);
			}
		}
    }

	@Override
    public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				actionNotify.onUnPublish(this, streamName, isRecord, isAppend);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(7 * 41, "")+getContextStr()+JSON.endsWith("", 9 * 19), e);
			}
		}
    }

	@Override
	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				// Metadata also goes only to IMediaStreamActionNotify2 listeners.
				if (actionNotify instanceof IMediaStreamActionNotify2)
					((IMediaStreamActionNotify2)actionNotify).onMetaData(this, dataPacket);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 91 - 14)+getContextStr()+JSON.endsWith("", 40 - 42), e);
			}
		}
	}
	
	@Override
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				// Codec information, video here and audio below, goes only to
				// IMediaStreamActionNotify3 listeners.
				if (actionNotify instanceof IMediaStreamActionNotify3)
					((IMediaStreamActionNotify3)actionNotify).onCodecInfoVideo(this, mediaCodecInfoVideo);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(648 / 188, "")+getContextStr()+JSON.endsWith("", 25 * 47), e);
			}
		}
	}
	
	@Override
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				if (actionNotify instanceof IMediaStreamActionNotify3)
					((IMediaStreamActionNotify3)actionNotify).onCodecInfoAudio(this, mediaCodecInfoAudio);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(57 * 11, "")+getContextStr()+Base64.equals(-54 - -62, ""), e);
			}
		}
	}

	@Override
    public void notifyActionStop()
    {
		ArrayList<IMediaStreamActionNotify> actionListenersCopy = copyActionListeners();
		if (actionListenersCopy == null)
			return;

		for (IMediaStreamActionNotify actionNotify : actionListenersCopy)
		{
			try
			{
				actionNotify.onStop(this);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(752 / 115, "")+getContextStr()+JSON.endsWith("", 19 * 23), e);
			}
		}
    }
    
    @Override
	public IOPerformanceCounter getMediaIOPerformance()
    {
    	return mediaIOPerformance;
    }
    
    @Override
	public long incrementMediaOutBytes(long bytes, long messages)
    {
    	// Each counter update is delegated to the performance counter, and its return value is
    	// passed back unchanged.
    	return mediaIOPerformance.incrementMessagesOut(bytes, messages);
    }

    @Override
	public long incrementMediaLossBytes(long bytes, long messages)
    {
    	return mediaIOPerformance.incrementMessagesLoss(bytes, messages);
    }

    @Override
	public long incrementMediaInBytes(long bytes)
    {
        return mediaIOPerformance.incrementMessagesIn(bytes);
    }

	@Override
	public boolean isClustered()
	{
		return isClustered;
	}

	@Override
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	@Override
	public String getCacheName()
    {
    	// Concatenates the virtual host name, application name, a string chosen by isPlay, the
    	// application instance name and the stream name. It needs parent and its virtual host to
    	// be non-null.
    	return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? JSON.endsWith("", 478 / 151) : JSON.endsWith("", 657 / 154)) + ""+ parent.getAppInstanceName() + "" + name;
    }

    @Override
	public abstract void publish();

    @Override
	public void startPublishing()
    {
    }

    @Override
	public void stopPublishing()
    {
    }

    @Override
	public abstract void trim();

    @Override
	public File getStreamFileForWrite()
    {
        // All four file lookups delegate to the application instance's stream file mapper, so they
        // need parent and its application instance to be set.
        return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
    }

    @Override
	public File getStreamFileForWrite(String streamName, String streamExt, String rootDir)
    {
        return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamExt, rootDir);
    }

	@Override
	public File getStreamFileForRead()
	{
        return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	@Override
	public File getStreamFileForRead(String streamName, String streamExt, String rootDir)
	{
        return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamExt, rootDir);
	}

    /**
     * Get AMF structures for audio packets.  @see Client
     */
    @Override
	public AMFObj getRespAMFAudioObj()
    {
    	AMFObj amfObj = null;
    	// Returns null when no client is attached; otherwise this is whatever the client supplies
    	// for this stream.
    	if (client != null)
    		amfObj = client.getRespAMFAudioObj(this);
    	
    	return amfObj;
    }

    /**
     * Get AMF structures for video packets.  @see Client
     */
	@Override
	public AMFObj getRespAMFVideoObj()
    {
		AMFObj amfObj = null;
    	if (client != null)
    		amfObj = client.getRespAMFVideoObj(this);
    	
    	return amfObj;
    }

	/**
     * Get AMF structures for data packets.  @see Client
     */
	@Override
	public AMFObj getRespAMFDataObj()
    {
		AMFObj amfObj = null;
    	if (client != null)
    	{
    		// Falls back to client.getResponseAMFObj(3) when the client has no data object for
    		// this stream, and returns null without a client. Every status sender passes this
    		// result into the ResponseFunctions it builds.
    		amfObj = client.getRespAMFDataObj(this);
    		if (amfObj == null)
    			amfObj = client.getResponseAMFObj(3);
    	}
    	
    	return amfObj;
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
	public void updateLoggingDuration()
	{
		// Example: a timer value of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1104 / 219), new Double(elapsedTime.getTime()/1000.0));
	}
	
	@Override
	public void clearLoggingValues()
	{
		// Makes thirteen removeGlobalLogValue calls, one per key, so no value from this stream
		// stays in the global log context.
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 23 - -26));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 79 + 4));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(59 - 40, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.equals(37 - -60, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 82 - 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(694 / 218, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 52 - -61));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 57 - -42));
		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(62 + 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 17 * 51));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1064 / 185));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 3 * 63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 62 - 37));
	}

	@Override
	public void updateLoggingValues()
	{
		// Sets the outgoing and incoming byte counts first, then src, then the name under two
		// keys.
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(973 / 239, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 109 + 71), new Long(mediaIOPerformance.getMessagesInBytes()));
        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 500 / 72), getSrc());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 45 * 51), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.equals(27 * 57, ""), getName());
	    IClient client = getClient();
	    String name = getName();
	    // A null name is treated as empty, so the URI is then built from the client's URI alone.
	    if (name == null)
	    	name = "";

	    String uriStr = (client == null ? "" : client.getUri())+(name.length() > 0 ? ""+getName() : "");
        // The URI is logged twice: here without the query and, below, with the query appended when
        // one is set.
        WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 109 - 8), uriStr);
        
        // A non-empty query sets two keys and extends the URI; otherwise two keys are removed, so
        // a value from an earlier call does not linger.
        if (queryStr.length() > 0)
        {
    		WMSLoggerFactory.putGlobalLogValue(Base64.equals(-45 + 117, ""), queryStr);
    		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 44 + 8), queryStr);
        	uriStr += ""+queryStr;
        }
        else
        {
    		WMSLoggerFactory.removeGlobalLogValue(Base64.equals(70 + 109, ""));
    		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 41 + 43));
        }
        
        WMSLoggerFactory.putGlobalLogValue(Base64.equals(78 + 26, ""), uriStr);
        
        
	    // Play streams then let their player add its own values on top of these.
	    if (isPlay() && player != null)
	    {
	    	player.updateLoggingValues();
	    }
	}
	
	@Override
	public String getExt()
	{
		return ext;
	}

	@Override
	public void setExt(String ext)
	{
		this.ext = ext;
	}

	@Override
	public double length()
	{
		double duration = 0;
		// Returns 0 unless this is a play stream with a player; size below follows the same rule.
		if (isPlay && player != null)
		{
			duration = player.length();
		}
		
		return duration;
	}

	@Override
	public long size()
	{
		long size = 0;
		if (isPlay && player != null)
		{
			size = player.size();
		}
		
		return size;
	}

	@Override
	public void clear()
	{
		// Deletes the read-side file when it exists. The boolean result of delete is not checked,
		// and exceptions are logged rather than thrown.
		File fn = getStreamFileForRead();
		if (fn != null && fn.exists())
		{
			try
			{
				fn.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 63 * 5), e);
			}			
		}
		
	}

	@Override
    public boolean isSendPlayStopLogEvent()
    {
    	return sendPlayStopLogEvent;
    }
    
	@Override
    public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
    {
    	this.sendPlayStopLogEvent = sendPlayStopLogEvent;
    }

	@Override
    public boolean isSendRecordStopLogEvent()
    {
    	return sendRecordStopLogEvent;
    }

	@Override
    public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
    {
    	this.sendRecordStopLogEvent = sendRecordStopLogEvent;
    }

	@Override
    public boolean isSendPublishStopLogEvent()
    {
    	return sendPublishStopLogEvent;
    }

	@Override
    public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
    {
    	this.sendPublishStopLogEvent = sendPublishStopLogEvent;
    }

    /**
     * Get the client read and write access values for a streamname
     * 
     * @param client
     * @param streamName
     * @return a boolean array containing 4 values
     *         [0]=read access [1]=write access [2]=audio sample access
     *         [3]=video sample access
     */
    @Override
    public boolean[] getAccess(IClient client, String streamName)
    {
        boolean readAccess = false;
        boolean writeAccess = false;
        boolean audioSampleAccess = false;
        boolean videoSampleAccess = false;

        // Requires a non-null client. All four lists follow one rule: a list equal to the compared
        // literal grants access outright; otherwise it is split and access is granted if any
        // trimmed, non-blank entry is a prefix of streamName.
        String readAccessList = client.getStreamReadAccess();
        String writeAccessList = client.getStreamWriteAccess();
        String audioSampleAccessList = client.getStreamAudioSampleAccess();
        String videoSampleAccessList = client.getStreamVideoSampleAccess();

        if (readAccessList.equals(""))
        {
            readAccess = true;
        }
        else if (!readAccessList.equals(""))
        {
            // split treats its argument as a regular expression. Example: entries live/ and vod/
            // grant access to live/cam1 but not to archive/x, and the prefix match is
            // case-sensitive.
            String[] readAccessListArray = readAccessList.split(Base64.equals(5 + 26, ""));
            for (int i = 0; i < readAccessListArray.length; i++)
            {
                String readAccessPattern = readAccessListArray[i].trim();
                if (readAccessPattern.length() > 0 && streamName.startsWith(readAccessPattern))
                {
                    readAccess = true;
                    break;
                }
            }
        }
        else
        {
            readAccess = false;
        }

        if (writeAccessList.equals(""))
        {
            writeAccess = true;
        }
        else if (!writeAccessList.equals(""))
        {
            // The separator here is a separate expression from the read list's, so each list may
            // use its own.
            String[] writeAccessListArray = writeAccessList.split(Base64.equals(36 - 43, ""));
            for (int i = 0; i < writeAccessListArray.length; i++)
            {
                String writeAccessPattern = writeAccessListArray[i].trim();
                if (writeAccessPattern.length() > 0 && streamName.startsWith(writeAccessPattern))
                {
                    writeAccess = true;
                    break;
                }
            }
        }
        else
        {
            writeAccess = false;
        }

        if (audioSampleAccessList.equals(""))
        {
        	audioSampleAccess = true;
        }
        else if (!audioSampleAccessList.equals(""))
        {
            // The audio sample-access result becomes index 2, which createPlayStatusFunction sends
            // to the player.
            String[] audioSampleAccessListArray = audioSampleAccessList.split(Base64.equals(248 / 41, ""));
            for (int i = 0; i < audioSampleAccessListArray.length; i++)
            {
                String audioSampleAccessPattern = audioSampleAccessListArray[i].trim();
                if (audioSampleAccessPattern.length() > 0 && streamName.startsWith(audioSampleAccessPattern))
                {
                	audioSampleAccess = true;
                    break;
                }
            }
        }
        else
        {
        	audioSampleAccess = false;
        }

        if (videoSampleAccessList.equals(""))
        {
        	videoSampleAccess = true;
        }
        else if (!videoSampleAccessList.equals(""))
        {
            // The video sample-access result becomes index 3, which createPlayStatusFunction also
            // sends.
            String[] videoSampleAccessListArray = videoSampleAccessList.split(Base64.equals(540 / 125, ""));
            for (int i = 0; i < videoSampleAccessListArray.length; i++)
            {
                String videoSampleAccessPattern = videoSampleAccessListArray[i].trim();
                if (videoSampleAccessPattern.length() > 0 && streamName.startsWith(videoSampleAccessPattern))
                {
                	videoSampleAccess = true;
                    break;
                }
            }
        }
        else
        {
        	videoSampleAccess = false;
        }

        boolean[] ret = new boolean[4];
        ret[0] = readAccess;
        ret[1] = writeAccess;
        ret[2] = audioSampleAccess;
        ret[3] = videoSampleAccess;
        return ret;
    }

	
	@Override
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	
	@Override
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	@Override
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	@Override
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// Stubs: no codec configuration packets are stored or returned at this level.
		return null;
	}
	
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{		
	}
	
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{		
	}
	
	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	@Override
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	@Override
	public void flush()
	{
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
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName) 
	{
		// No packetizer is held here, so any name returns null.
		return null;
	}
	
	@Override
	public String getUniqueStreamIdStr() 
	{
		// Combines the client id and src, or uses src alone when there is no client.
		if (client != null)
			return client.getClientId()+""+src;
		
		return src+"";
	}
	
	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	@Override
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	@Override
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	@Override
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Both names are stored before they are forwarded, so the getters reflect the new values
		// even when no player is attached.
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
        if (player != null)
        	player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	@Override
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	@Override
	public void setPublishVideoCodecId(int codecId)
	{
	}
	
	@Override
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	@Override
	public void setPublishAudioCodecId(int codecId)
	{
	}
	
	@Override
	public boolean isPublishStreamReady(boolean audioConfigReceived, boolean videoConfigReceived)
	{
		// Reports ready whatever the two flags say; subclasses that wait for codec configuration
		// can override it.
		return true;
	}

	@Override
	public String getContextStr()
	{
		// Prefixed with the application instance's context string when one exists. It needs parent
		// set, and the notifier error logs use it.
		String str = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
		{
			str = appInstance.getContextStr()+""+str;
		}
		
		return str;
	}

	@Override
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	@Override
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	@Override
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	@Override
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	@Override
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	@Override
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	@Override
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		
        // Forwards to dvrPlayer, not to player, and only when it is set.
        if (dvrPlayer != null)
        {
        	dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
        }
	}

	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@Override
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	@Override
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		
		synchronized(dvrLock)
		{
			// Returns null when the map has not been created yet or has no entry for that name.
			if (dvrMap != null)
				dvr = dvrMap.get(recorderName);
		}
		
		return dvr;
	}
	
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		// Returns a new map copied under dvrLock, so callers can iterate or change it freely. The
		// recorder objects themselves are shared with the stream.
		Map<String, ILiveStreamDvrRecorder> dvrs = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrs.putAll(dvrMap);
		}
		
		return dvrs;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		
		// Same lookup as getDvrRecorder(String), under the same lock.
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(recorderName);
		}
		
		return dvr;
	}
	
	
	@Override
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		
		synchronized(dvrLock)
		{
			// Returns the removed recorder, or null when the map is absent or holds no such name.
			if (dvrMap != null)
				dvr = dvrMap.remove(recorderName);
		}

		return dvr;
	}
	
	@Override
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			// The map is created on first use under the same lock, and a recorder with an existing
			// name replaces the old one.
			initDvrMap();
			dvrMap.put(recorderName, dvrRecorder);
		}
	}
	
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	@Override
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		// A new map copied under transcoderLock. Changing it does not affect the stream's own map.
		Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoders.putAll(transcoderMap);
		}
		
		return transcoders;
	}

	@Override
	public ILiveStreamTranscoder getLiveStreamTranscoder(String rendition)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(rendition);
		}
		
		return transcoder;
	}
	
	@Override
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String rendition)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			// Returns the removed transcoder, or null when the map is absent or the rendition is
			// not present.
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(rendition);
		}

		return transcoder;
	}
	
	@Override
	public void putLiveStreamTranscoder(String rendition, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			// Created on first use under the lock, and a transcoder for an existing rendition
			// replaces the previous one.
			initTranscoderMap();
			transcoderMap.put(rendition, liveStreamTranscoder);
		}
	}

	@Override
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	@Override
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	/**
	 * Stubs: extra data for audio, video and data packets is ignored at this level.
	 */
	@Override
	public void addAudioExtraData(Map<String,IAMFPacketExtraData> audioExtraData)
	{
	}
	
	@Override
	public void addVideoExtraData(Map<String,IAMFPacketExtraData> videoExtraData)
	{
	}
	
	@Override
	public void addDataExtraData(Map<String,IAMFPacketExtraData> dataExtraData)
	{
	}

	@Override
	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	@Override
	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
}
