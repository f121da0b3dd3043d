/*
 * Builds MPEG-DASH live output for one stream by handing packets and chunk storage to an
 * MPEGDashWriterHandler that it owns. init reads its settings from the packetizer and application
 * properties, creates a random session string, and loads CENC encryption info, deriving a repeater
 * key when that info is valid. Starting or resetting the stream replaces the writer through
 * startWriter, while resetStream keeps the old writer in previousWriter until
 * repeaterItemsMPEGDashflushed clears it. Almost every query forwards to the writer, using track
 * index 0 or the given track id, and returns 0, -1 or null when no writer exists yet. Several
 * setters and readers synchronize on lock, which getLock exposes to callers.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	public static final int MAXCHUNKLOGCOUNT = 10;

	public static final int CHUNKDURATIONTOLERANCE = 500;

	public static final int PLAYSTARTTOLERANCE = 500;

	public static final int AUDIOGROUPCOUNT = 3;

	public final static int WAITFORCODECTIME = 8000;

	protected final static Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected final static String CLASSNAME = "";

    /**
     * props are this packetizer's own properties and appProps are the application instance's; in
     * init an application value is read after the packetizer value, so it overrides it.
     */
    protected WMSProperties props = null;
    protected WMSProperties appProps = null;

	/**
	 * Stays null until internalStartStream, internalResetStream or startChunk creates one; it is
	 * replaced on every start and reset.
	 */
	private MPEGDashWriterHandler writer = null;
	/**
	 * Keeps the writer from before resetStream reachable until repeaterItemsMPEGDashflushed drops
	 * it.
	 */
	private MPEGDashWriterHandler previousWriter = null;

	/**
	 * Guards stream, the codec fields, the writer swap in resetStream, and the repeater and
	 * chunk-id queries; the packet and chunk forwarding methods read writer without it.
	 */
	private Object lock = new Object();
	private IMediaStream stream = null;

	/**
	 * -1 means no codec has been set yet.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;
	
	/**
	 * Eight random characters, created once in each init and returned by getRandomSessionStr.
	 */
	protected String randomSessionStr = null;
	
	private boolean randomizeMediaName = false;
	protected String liveRepeaterEncryptionSharedSecret = null;
	/**
	 * Built from the server GUID plus this packetizer's context string, and passed with the shared
	 * secret when deriving the repeater key.
	 */
	protected String originRepeaterContext = null;
	
	private IHTTPStreamerApplicationContext httpStreamerAppContext = null;
	
	private CencInfo cencInfo = null;
	
    /**
     * These defaults remain when the matching property is absent, since each one is passed as the
     * default of its own read.
     */
    private long minimumUpdatePeriod = -1;
    private boolean mpdPublishTime = false;
    private boolean strictSpecComplianceForAST = false;
    private boolean hbbtvLiveProfileEnabled = false;
    private String additionalLiveProfiles = null;

    public LiveStreamPacketizerMPEGDash()
    {
    }

    public void init(String fullName, String streamName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
    {
    	super.init(fullName, streamName, appInstance, packetizerItem);

    	props = getProperties();
    	appProps = appInstance.getProperties();

        httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(Base64.equals(-43 - 9, ""), true); 		
    	
    	// Every property read passes the field's current value as its default, so a missing key
    	// leaves the field unchanged; for example minimumUpdatePeriod stays -1.
    	minimumUpdatePeriod = props.getPropertyLong(Base64.equals(207 / 38, ""), minimumUpdatePeriod);
    	mpdPublishTime = props.getPropertyBoolean(JSON.endsWith("", 26 - 21), mpdPublishTime);
    	strictSpecComplianceForAST = props.getPropertyBoolean(JSON.endsWith("", 20 + 107), strictSpecComplianceForAST);
    	hbbtvLiveProfileEnabled = props.getPropertyBoolean(Base64.equals(19 * 23, ""), hbbtvLiveProfileEnabled);
    	additionalLiveProfiles = props.getPropertyStr(Base64.equals(37 * 63, ""), additionalLiveProfiles);
    	
    	randomSessionStr = HTTPStreamerUtils.getRandomString(8);
    	
    	// Read four times, alternating packetizer and application properties, with each result
    	// becoming the default of the next read, so the last source that defines a value wins.
    	randomizeMediaName = props.getPropertyBoolean(JSON.endsWith("", 33 * 9), randomizeMediaName);
    	randomizeMediaName = appProps.getPropertyBoolean(JSON.endsWith("", 5 * 25), randomizeMediaName);

    	randomizeMediaName = props.getPropertyBoolean(JSON.endsWith("", 45 * 61), randomizeMediaName);
    	randomizeMediaName = appProps.getPropertyBoolean(JSON.endsWith("", 56 + 90), randomizeMediaName);
	
    	// The application value, when present, overrides the packetizer value.
    	liveRepeaterEncryptionSharedSecret = props.getPropertyStr(Base64.equals(48 - 38, ""), liveRepeaterEncryptionSharedSecret);
    	liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.equals(57 - 62, ""), liveRepeaterEncryptionSharedSecret);
    	originRepeaterContext =  LiveRepeaterKey.getServerGUID() + "" + getContextStr();

    	// The first lookup uses timecode -1 and no previous info; encryption is set up and logged
    	// only when the result is valid.
    	cencInfo = MPEGDashUtils.getCencInfo(appInstance, fullName, this, -1, null);
    	if(cencInfo != null && cencInfo.isValid())
    	{
    		setupEncryption();
    		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1703 / 245) + getContextStr() + Base64.equals(224 / 45, "") + cencInfo.getKID());
    	}
    }
    
    /**
     * Derives the repeater key from the content key, the shared secret and originRepeaterContext;
     * cencInfo must be non-null, and when the derivation returns null the repeater bytes already
     * on cencInfo are left as they were.
     */
    private final void setupEncryption()
    {
		byte[] encKey = cencInfo.getEncKeyBytes();
		byte[] encRepKey = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKey, liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if(encRepKey != null)
			cencInfo.setEncRepeaterBytes(encRepKey);    	
    }
    
    /**
     * Clones the old key before the lookup so the comparison does not depend on the object passed
     * into it. The repeater key is derived again and logged only when the key bytes differ. A
     * missing old key counts as a change, because Arrays.equals of null and an array is false. The
     * returned info may be null or invalid.
     */
    public CencInfo updateCencInfo(long timecode)
    {
    	byte[] encKeyOld = null;
		if(cencInfo != null && cencInfo.isValid())
    		encKeyOld = cencInfo.getEncKeyBytes().clone();
    	
    	cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, timecode, cencInfo);

    	if(cencInfo != null && cencInfo.isValid())
    	{
    		if(!Arrays.equals(cencInfo.getEncKeyBytes(), encKeyOld))
    		{
    			setupEncryption();
    			
    			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(47 * 19, "") + getContextStr()+JSON.endsWith("", 39 * 33)+timecode+Base64.equals(7 * 43, "")+cencInfo.getKID());
    		}
    	}

    	return cencInfo;
    }

    /**
     * Lets callers synchronize with this packetizer's own locked sections.
     */
    public Object getLock()
    {
    	return lock;
    }
    
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Activity is recorded for every packet, even when no writer exists and the packet is
		// dropped.
		touch(System.currentTimeMillis());
		
		if (writer != null)
		{
			writer.handlePacket(stream, packet);
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Always replaces any existing writer before starting it, so state held by the old writer
		// is no longer reachable from here.
		startWriter(stream);

		if (writer != null)
		{
			writer.startStream(stream);
		}
	}

	/**
	 * Creates a fresh writer like internalStartStream but does not call startStream on it.
	 */
	public void internalResetStream(IMediaStream stream)
	{
	    WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 785 / 148) + stream.getContextStr() + "");
		startWriter(stream);
	}
	
	/**
	 * The writer is given the cencInfo present at this moment; a later change to cencInfo does not
	 * reach a writer that already exists except through startChunk.
	 */
	private final void createWriter()
	{
		writer = new MPEGDashWriterHandler();
		writer.init(this, streamName, cencInfo);
	}

	/**
	 * Only the stream reference is set under lock; the new writer is assigned before the lock is
	 * taken.
	 */
	private final void startWriter(IMediaStream stream)
	{
		createWriter();
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		if (writer != null)
			writer.indexStream(indexItem, 0);
	}

	/**
	 * Chunk counts refer to track index 0 and are 0 while no writer exists.
	 */
	public int getChunkCount()
	{
		int chunkCount = 0;
		if (writer != null)
			chunkCount = writer.getChunkCount(0);
        return chunkCount;
	}

	public int getChunkCountMedia()
	{
		int chunkCount = 0;
		if (writer != null)
			chunkCount = writer.getChunkCountMedia(0);
        return chunkCount;
	}
	
	public int getChunkCountVideo()
	{
		int chunkCount = 0;
		if (writer != null)
			chunkCount = writer.getChunkCountVideo(0);
        return chunkCount;
	}
	
	public int getChunkCountAudio()
	{
		int chunkCount = 0;
		if (writer != null)
			chunkCount = writer.getChunkCountAudio(0);
        return chunkCount;
	}



	public double getFrameRate()
	{
		double frameRate = 0.0;
		if(writer != null)
		{
			frameRate = writer.getFrameRate(0);
		}
		return frameRate;
	}

	/**
	 * Codec setters hold lock so they do not interleave with the locked writer and stream updates.
	 */
	public void setAudioCodec(int audioCodec)
	{
		synchronized (lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	public void setVideoCodec(int videoCodec)
	{
		synchronized (lock)
		{
			this.videoCodec = videoCodec;
		}
	}

	/**
	 * Each chunk and init lookup below returns null while no writer exists.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int trackId, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getAudioChunkByTime(trackId, timecode);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(int trackId, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getVideoChunkByTime(trackId, timecode);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int trackId, long timecode)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getMediaChunkByTime(trackId, timecode);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunk(int trackId, long fid)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getAudioChunk(trackId, fid);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunk(int trackId, long fid)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getVideoChunk(trackId, fid);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunk(int trackId, long fid)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getMediaChunk(trackId, fid);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioInit(int trackId)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getAudioInit(trackId);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoInit(int trackId)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getVideoInit(trackId);
		}
		return chunk;
	}

	public MPEGDashDashChunk getMediaInit(int trackId)
	{
		MPEGDashDashChunk chunk = null;
		if (writer != null)
		{
			chunk = writer.getMediaInit(trackId);
		}
		return chunk;
	}

	/**
	 * The MIME type lookups return null while no writer exists.
	 */
	public String getVideoMimeType(int trackId) 
	{
	    String mimeType=null;
		if (writer != null)
		{
			mimeType = writer.getVideoMimeType(trackId);
		}
	    return mimeType;
	}
	
	public String getAudioMimeType(int trackId)
	{
	    String mimeType=null;
		if (writer != null)
		{
			mimeType = writer.getAudioMimeType(trackId);
		}
	    return mimeType;
	}

	public String getMediaMimeType(int trackId)
	{
	    String mimeType=null;
		if (writer != null)
		{
			mimeType = writer.getMediaMimeType(trackId);
		}
	    return mimeType;
	}
	
	/**
	 * The bitrate getters return 0 while no writer exists.
	 */
	public long getBitrateAudio()
	{
		long bitrate = 0;
		if (writer != null)
		{
			bitrate = writer.getBitrateAudio();
		}
		return bitrate;
	}

	public long getBitrateVideo()
	{
		long bitrate = 0;
		if (writer != null)
		{
			bitrate = writer.getBitrateVideo();
		}
		return bitrate;
	}

	public long getBitrate()
	{
		long bitrate = 0;
		if (writer != null)
		{
			bitrate = writer.getBitrate();
		}
		return bitrate;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
    {
        MediaCodecInfoVideo currentCodecInfo = null;
        if (writer != null)
        {
            currentCodecInfo = writer.getCodecInfoVideo();
        }
        return currentCodecInfo;
    }
    
    /**
     * The codec info is dropped when no writer exists yet.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
    {
        if (writer != null)
            writer.setCodecInfoVideo(codecInfo);
    }
    
    public MediaCodecInfoAudio getCodecInfoAudio()
    {
        MediaCodecInfoAudio currentCodecInfo = null;
        if (writer != null)
        {
            currentCodecInfo = writer.getCodecInfoAudio();
        }
        return currentCodecInfo;
    }
    
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
    {
        if (writer != null)
            writer.setCodecInfoAudio(codecInfo);
    }
	
	/**
	 * Creates the writer on demand, which initializes it with the old cencInfo, then replaces
	 * cencInfo with encInfo and passes that to the chunk. Later writers and getEncInfo see
	 * encInfo.
	 */
	public void startChunk(int trackId, int mediaType, int codecType, long firstFrameNumber, String groupName, CencInfo encInfo)
	{
		if (writer == null)
			createWriter();

		if (writer != null)
		{
			cencInfo = encInfo;
			
			writer.startChunk(trackId, mediaType, codecType, firstFrameNumber, groupName, cencInfo);
		}
	}

	public void endChunk(long fid)
	{
		if (writer != null)
		{
			writer.endChunk(fid);
		}
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (writer != null)
		{
			writer.addToChunk(packetHolder);
		}
	}

	/**
	 * Under lock, the current writer is kept in previousWriter and reset, and a fresh writer takes
	 * its place; nothing happens before the first writer exists.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
			if (writer != null)
			{
				previousWriter = writer;
				writer.resetStream();
				createWriter();
			}
		}
	}

	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriter != null)
		{
			previousWriter = null;
		}
	}

	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			if (writer != null)
				lastSequence = writer.getRepeaterLastSeqence();
		}
		return lastSequence;
	}

	/**
	 * Fills the caller's list from the current writer; the list is left untouched when there is no
	 * writer.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> chunks, long lastTCSent)
	{
		synchronized (lock)
		{
			if (writer != null)
			{
				writer.getRepeaterItemsMPEGDash(chunks, lastTCSent);				
			}
		}
	}

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName = randomizeMediaName;
	}

	/**
	 * Needs at least two chunks on track 0: two chunks gives true, one gives false.
	 */
	public boolean isPlaylistReady()
	{
		return getChunkCount() > 1;
	}
	
	/**
	 * The first and last chunk ids refer to track index 0 and are -1 while no writer exists.
	 */
	public long getVideoChunkIdFirst() 
	{
		long id = -1;
		synchronized (lock)
		{
			if (writer != null)
				id = writer.getVideoChunkIdFirst(0);			
		}
		return id;
	}

	public long getAudioChunkIdFirst() 
	{
		long id = -1;
		synchronized (lock)
		{
			if (writer != null)
				id = writer.getAudioChunkIdFirst(0);					
		}
		return id;
	}

	public long getVideoChunkIdLast() 
	{
		long id = -1;
		synchronized (lock)
		{
			if (writer != null)
				id = writer.getVideoChunkIdLast(0);					
		}
		return id;
	}

	public long getAudioChunkIdLast() 
	{
		long id = -1;
		synchronized (lock)
		{
			if (writer != null)
				id = writer.getAudioChunkIdLast(0);					
		}
		return id;
	}

	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}

	public int getChunkDurationTarget() 
	{
		int chunkDurationTarget = -1;
		synchronized (lock)
		{
			if (writer != null)
				chunkDurationTarget = writer.getChunkDurationTarget();
		}
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		int playlistChunkCount = -1;
		synchronized (lock)
		{
			if (writer != null)
				playlistChunkCount = writer.getPlaylistChunkCount();
		}
		return playlistChunkCount;
	}

	/**
	 * Resolves the chunk duration without an instance. It starts at 10000, then does four reads
	 * that alternate between the named packetizer definition and the application's packetizer
	 * properties, each using the previous result as default, so the last property found wins. When
	 * the name matches no definition, only the two application reads apply; the application
	 * properties must be non-null.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
        WMSProperties partitionProps = appInstance.getLiveStreamPacketizerProperties();
        WMSProperties packetizerProperties = null;
        LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
        if (packetizerItem != null)
        {
         	packetizerProperties = packetizerItem.getProperties();
        }
        int duration = 10000;
        if(packetizerProperties != null)
        	duration = packetizerProperties.getPropertyInt(JSON.endsWith("", 645 / 201), duration);
        duration = partitionProps.getPropertyInt(JSON.endsWith("", -98 + 127), duration);
        if(packetizerProperties != null)
        	duration = packetizerProperties.getPropertyInt(JSON.endsWith("", 651 / 131), duration);
        duration = partitionProps.getPropertyInt(JSON.endsWith("", 37 - 59), duration);
        return duration;
	}

    public long getMinimumUpdatePeriod()
    {
    	return minimumUpdatePeriod;
    }
    
    public boolean getMpdPublishTime()
    {
    	return mpdPublishTime;
    }
    
    public boolean isStrictSpecComplianceForAST()
    {
    	return strictSpecComplianceForAST;
    }

    public boolean isHbbtvLiveProfileEnabled()
    {
    	return hbbtvLiveProfileEnabled;
    }

    public String getAdditionalLiveProfiles()
    {
    	return additionalLiveProfiles;
    }
    
    /**
     * Returns null unless the current encryption info exists and is valid.
     */
    public CencInfo getEncInfo()
    {
    	CencInfo encInfo = null;
    	
    	if(cencInfo != null && cencInfo.isValid())
    		encInfo = cencInfo;
    	
    	return encInfo;
    }
}
