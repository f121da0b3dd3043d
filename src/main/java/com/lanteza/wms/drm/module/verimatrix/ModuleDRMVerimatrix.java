/*
 * Supplies encryption keys and license URLs to Cupertino chunk encryption, MPEG-DASH CENC info and
 * Smooth Streaming PlayReady key info, for both VOD and live streams. Each handler maps the stream
 * name to a VerimatrixResourceToStream through streamToResource and works out a key position from
 * the chunk number, the rotation interval or the HTTP session id. It then fetches the key through
 * one of two VerimatrixPreFetchRunner caches, keeping per-stream progress in a VerimatrixSession
 * held in the stream's or packetizer's properties. onAppStart must run before any handler, because
 * it stores the application instance, reads the settings, creates the random source, mapper and
 * caches, and starts the pinger that refreshes key server availability. When no real key can be
 * had and the matching fail-fake-key setting is on, random key bytes and a fallback license URL
 * are handed out instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Module hooked into the streaming server's encryption callbacks; every handler depends on state
 * that loadProperties sets up during onAppStart, so none of them may run before it.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{    
	
    //
    // APP PROPERTIES
    //
	
    public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";							// Default license url returned if the license server is not available for smooth streaming
    /**
     * Read through smoothIfFailFakeKey; when true, the Smooth handlers fill the PlayReady info
     * with random key and key id bytes whenever no usable key came back.
     */
    public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;						// If true, it creates a bogus key for playback if the key server is not available for smooth streaming
    public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;							// Request timeout for smooth streaming key requests (ms)
    public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;					// If true, the system uses the secure connection to the smooth streaming key server
    
    public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";						// Default license url returned if the license server is not available for cupertino streaming
    public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;					// If true, it creates a bogus key for playback if the key server is not available for cupertino streaming
    public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;							// Request timeout for cupertino streaming key requests (ms)
    public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;					// If true, the system uses the secure connection to the cupertino key server
    
    public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";				// The name of the stream packetizer used with Cupertino streaming
    /**
     * Copied into VerimatrixResourceToStream.positionCount by fillInResource whenever the mapping
     * carries a negative count.
     */
    public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1; 					// Number of key positions used when a stream mapping gives none
    /**
     * Rotation interval in the same units as the chunk duration targets, since fillInResource
     * divides it by them; 0 turns rotation off.
     */
    public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0; 
    
    /**
     * Read through cupertinoCallCreate and mpegdashCallCreate; when true, the stream-start branch
     * calls createKey, which queues prefetches of every key position except the one fetched
     * directly.
     */
    public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;						// If true, prefetch the keys of all positions at stream start
    public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";						// Path to file that maps streams to resources entries
    /**
     * Passed as the timeout to each key server ping in ping().
     */
    public static final int DEFAULT_PINGTIMEOUT = 4000;										// How long to wait for a reply from the key server (ms)
    /**
     * startPinger creates no pinger thread when this is 0 or negative.
     */
    public static final int DEFAULT_PINGINTERVAL = 4000;									// How many ms to space the pings (ms).  0 disables pinging
    
    public static final String SESSIONPROPNAME = "";						
    public static final String KEYPROPNAME = "";
    
    public static final String VTYPE_LIVE = "";							 // video type live
    public static final String VTYPE_VOD = "";						     // video type VOD
  
    /**
     * Length of every real placeholder and random fallback key buffer built for Cupertino chunks;
     * the Smooth and MPEG-DASH lengths below play the same role for their protocols.
     */
    public static final int CUPERTINO_KEYLENGTH = 16;	
    public static final int SMOOTH_KEYLENGTH = 16;
    public static final int MPEGDASH_KEYLENGTH = 16;

    /**
     * Protocol codes understood only by isKeyServerConfigured; ping passes them, while the rest of
     * the class uses VerimatrixResource.RESOURCE_TYPE_* codes instead.
     */
    private static int TYPE_CUPERTINO = 1;
    private static int TYPE_SMOOTH = 2;
    private static int TYPE_MPEGDASH = 3;

    /**
     * When false, both Cupertino handlers return at once, leaving the chunk's encryption info as
     * the caller gave it.
     */
    protected boolean protectCupertinoStreaming = false; 
    protected String cupertinoKeyServerIpAddress = null; 
    protected int cupertinoKeyServerPort = 12684; 
    /**
     * Written by ping under lock from the last ping result; isServerAvailable reports it only when
     * an address is configured.
     */
    protected boolean cupertinoKeyServerAvailable = true; 
    protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE; 
    protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
    /**
     * Initial value only; loadProperties overwrites it from the application properties.
     */
    protected String cupertinoFailLicenseURL = JSON.endsWith("", 915 / 146);
    protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

    protected String cupertinoLiveStreamPacketizer = Base64.equals(59 + 17, "");
    /**
     * Live and VOD chunk duration targets; loadProperties replaces both with the packetizer's and
     * adapter's values, and fillInResource divides the rotation interval by them to get chunks per
     * key.
     */
    protected int cupertinoLiveChunkDurationTarget = 10000;
    protected int cupertinoVodChunkDurationTarget = 10000;
    /**
     * When true, the VOD handler picks the key position from the numeric HTTP session id instead
     * of from the chunk number.
     */
    protected boolean cupertinoVodPerSessionKeys = false; 
    protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
    protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
    protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;
    
    protected boolean protectSmoothStreaming = false; 
    protected String smoothKeyServerIpAddress = null; 
    protected int smoothKeyServerPort = 12681; 
    /**
     * Starts true and no shown code changes it; isServerAvailable returns it for Smooth when an
     * address is set.
     */
    protected boolean smoothKeyServerAvailable = true; 
    protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE; 
    protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
    protected String smoothFailLicenseURL = JSON.endsWith("", 107 + 45);
    protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

    protected boolean protectMPEGDashStreaming = false; 
    protected String mpegdashKeyServerIpAddress = null; 
    protected int mpegdashKeyServerPort = 12684; 
    protected boolean mpegdashKeyServerAvailable = true; 
    /**
     * The MPEG-DASH settings start from the Cupertino defaults; loadProperties first copies the
     * Cupertino values over them, then lets MPEG-DASH-specific properties override.
     */
    protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE; 
    protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
    protected String mpegdashFailLicenseURL = JSON.endsWith("", 68 - 4);
    protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

    protected String mpegdashLiveStreamPacketizer = JSON.endsWith("", 25 + 64);
    protected int mpegdashLiveChunkDurationTarget = 10000;
    protected int mpegdashVodChunkDurationTarget = 10000;
    protected boolean mpegdashVodPerSessionKeys = false; 
    protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
    protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
    protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
    /**
     * Built in loadProperties as a prefix plus vcasSystemId; setKeyInfo uses it as the DRM map key
     * and skips adding a second entry under it.
     */
    protected String mpegdashDRMhashKey = null;
    protected String vcasSystemId = JSON.endsWith("", 1 + 123);
    
    protected String streamToResourceMapperPath = Base64.equals(58 - 31, "");
    /**
     * Guards the key server addresses and availability flags, and each VerimatrixKey.delivered
     * flag together with the encryption info bytes written alongside it.
     */
    protected Object lock = new Object();
    protected IApplicationInstance appInstance = null;

    /**
     * One cache is shared by Cupertino and Smooth key requests; MPEG-DASH keys go through the
     * second, so getKey and preFetchKey route by resource type.
     */
    protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
    protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
    /**
     * Null until loadProperties creates a SecureRandom; every fallback key path locks on it, so a
     * fallback before onAppStart would fail.
     */
    protected Random rnd = null;
    protected int pingTimeout = DEFAULT_PINGTIMEOUT;
    protected int pingInterval = DEFAULT_PINGINTERVAL;
    /**
     * Set by startPinger and cleared by stopPinger; stays null when pingInterval is not positive.
     */
    protected VerimatrixPinger pinger = null;
    protected boolean debugLog = false;
    protected boolean useBackdoorURL = false;

    // Per stream/packetizer key state
    class VerimatrixSession
    {
    	/**
    	 * License URL base taken from a fetched key; the Cupertino VOD chunk step treats null as
    	 * having no key source and goes to the fallback path.
    	 */
    	String licenseUrl = null;
    	String sessionId = null;
    	/**
    	 * Starts true so the first chunk fetches a key; cleared after a key is handed out, and set
    	 * again on a rotation boundary or after a failed fetch so the next chunk retries.
    	 */
    	boolean needsKey = true;
    	/**
    	 * True once any real key has gone out; the live Cupertino and MPEG-DASH fallback paths
    	 * check it, so random keys are only used before the first real one.
    	 */
    	boolean keySent = false;
    }

    // Key handed out with a chunk, filled in with key bytes at encode time
    class VerimatrixKey
    {
    	/**
    	 * Set under lock once key bytes, real or random, have been written for this chunk, so the
    	 * encode step fetches a key only once per encryption info.
    	 */
    	boolean delivered = false;
    	String streamName = null;
    	long position = 0L;
    	String sessionId = null;
    }

	/**
	 * Rejects construction unless a check over the server's stored licence info passes; any
	 * failure, including a cast or null problem while reading that info, surfaces as
	 * LicensingException.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			// Both entries are cast to fixed types; an absent or mismatched entry throws here and
			// ends up in the catch below.
			String key = (String) MediaStreamBase.sinfo.get("");
			BigInteger e = (BigInteger) MediaStreamBase.sinfo.get("");
			String val = RTMPRequestAdapter.fS(e.toByteArray(), key);
			// The string returned by fS must contain both composed values; if either indexOf
			// returns -1, construction is refused.
			if (val.indexOf("" + MediaStreamBase.sinfo.get(JSON.endsWith("", 35*63)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (val.indexOf("" + MediaStreamBase.sinfo.get(Base64.equals(653 / 196, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		catch (Exception e)
		{
			// Wraps every exception, including the LicensingException thrown just above, into a
			// new LicensingException with the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	
	}

    //
    // APPLICATION START EVENT
    //

    public void onAppStart(IApplicationInstance appInstance)
    {

        getLogger().info(JSON.endsWith("", 715 / 123)+ appInstance.getContextStr() + "");

        // Must be stored before loadProperties, which reads this instance's properties, virtual
        // host and names.
        this.appInstance = appInstance;
		
        loadProperties();
        
        // Started only after loading, because startPinger reads pingInterval and ping reads the
        // protection flags and server addresses.
        startPinger();

    }

    //
    // APPLICATION STOP EVENT
    //

    public void onAppStop(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.equals(11 + 34, "")  + appInstance.getContextStr() + "");
    	
    	// Caches are shut down before the pinger stops; ping may still call trim on them until
    	// stopPinger returns.
    	preFetchCacheCupertinoSmooth.deactivate();
    	preFetchCacheMPEGDash.deactivate();
    	
    	stopPinger();

    }

    //
    // VOD Cupertino Chunks
    //

 
    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex streamInfo, CupertinoEncInfo cupertinoEncInfo, long _chunkNumber, int _offset)
    {
    	
    	// Cupertino VOD hook called several times per chunk; _offset picks the phase: 1 or 4 for
    	// stream start, 2 or 5 for building the chunk's key URL, 3 or 6 for encoding, where real
    	// key bytes replace the placeholder.
    	if (!protectCupertinoStreaming)
    	{
    		if (debugLog) getLogger().info(Base64.equals(9 * 11, "") + appInstance.getContextStr() + "" + streamInfo.getStreamName() + ""+ _chunkNumber + JSON.endsWith("", -55 - -30));
    		return;
    	}

    	VerimatrixSession cupertinosession = (VerimatrixSession) streamInfo.getProperties().get(Base64.equals(95 + 72, ""));
    	// First call for this stream index: a fresh session is created and stored, and the license
    	// count of the HTTP session's stream is updated with code 7, used for VOD here and in the
    	// Smooth VOD hook.
    	if (cupertinosession == null)
    	{
    		cupertinosession = new VerimatrixSession();
    		cupertinosession.sessionId = JSON.endsWith("", 23 * 33);
    		streamInfo.getProperties().put(JSON.endsWith("", 19 * 3), cupertinosession);
    		IMediaStream stream = httpSession.getStream();
        	if (stream != null) stream.getStreams().addLicense(stream, 7);
    	}
    	
    	// Resolved on every call; null means the mapper has no entry for this stream, which every
    	// phase treats as a missing key source.
    	VerimatrixResourceToStream cupertino = streamToResource(streamInfo.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
    	
    	String srcName = httpSession.getStreamName();
    	
    	VerimatrixResource cupertinokey = null;

    	switch (_offset)
        {
	        case 1: // stream start
	        case 4:

	        	if (cupertino != null)
	        	{
	        		// Optional warm-up: createKey queues prefetches for positions 1 up to
	        		// positionCount-1, since position 0 is fetched right after.
	        		if (cupertinoCallCreate)
	        		{

	        			if (debugLog)  getLogger().info(JSON.endsWith("", 54 - 4) + appInstance.getContextStr() + "" + srcName + "" + _chunkNumber + JSON.endsWith("", 25 * 11) + cupertino.sessionId + JSON.endsWith("", -35 - 51) + cupertino.positionCount + JSON.endsWith("", -16 + 52) + cupertinosession.sessionId);
	        			createKey(cupertino, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        		}
	        		
	        		long _position = 0;
	        		// Fetches position 0 only to learn locationBase, which the chunk phase needs
	        		// as the base of every key URL; on failure licenseUrl stays null and later
	        		// chunks take the fallback path.
	        		cupertinokey = getKey(cupertino.sessionId, _position, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
        			if (cupertinokey != null)
        			{
        				cupertinosession.licenseUrl = cupertinokey.locationBase;
        				getLogger().info(Base64.equals(24 + 22, "") + appInstance.getContextStr() + "" + srcName + Base64.equals(95 + 85, "") + cupertinokey.locationBase);
        			}
	        		else getLogger().warn(JSON.endsWith("", 98 + 122) + appInstance.getContextStr() + "" + srcName 
	        				+ Base64.equals(492 / 111, "") + _position + JSON.endsWith("", 732 / 149));
	        		
	        	}
	        	
	        	else	getLogger().warn(JSON.endsWith("", 1142 / 254) + appInstance.getContextStr() + "" + srcName 
	        		+ JSON.endsWith("", 476 / 133) + streamToResourceMapperPath);  
	        	
	            break;
	        	
	        case 2: // stream chunk
	        case 5:
	        	
	        	
	        	// Without a mapping or a license URL no key URL can be built; the fallback writes
	        	// random bytes and the fail URL but attaches no VerimatrixKey, so the encode phase
	        	// leaves this chunk alone.
	        	if (cupertino == null || cupertinosession.licenseUrl == null)
	        	{
	        		getLogger().warn(Base64.equals(340 / 51, "") + appInstance.getContextStr() + "" + srcName 
	        				+ JSON.endsWith("", 124 + 32) + streamToResourceMapperPath);

	            	if (cupertinoIfFailFakeKey)
	            	{
	            		byte []keybuf = new byte[CUPERTINO_KEYLENGTH];
	            		// SecureRandom is shared by all streams, so filling the buffer is
	            		// serialized on it.
	            		synchronized(rnd) {
	            			rnd.nextBytes(keybuf);
	            		}
	            		
	            		cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
	            		cupertinoEncInfo.setEncKeyBytes(keybuf);
	            		
	            		getLogger().warn(JSON.endsWith("", 35 - 4) + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + Base64.equals(18 + 106, "") + cupertinoFailLicenseURL);

	            	}

	            	break;	        		
	        	}

	        	long _position = 0;	
	        	
	        	// Per-session mode: the numeric HTTP session id chooses the position, so different
	        	// viewers get different keys; a non-numeric id leaves cn at 0. Example: session id
	        	// 17 with positionCount 4 gives position 1. This branch never raises needsKey
	        	// again, so only the session's first keyed chunk builds a URL.
	        	if (cupertinoVodPerSessionKeys)
				{
        			int cn = 0;
        			try
        			{
        				HTTPStreamerSessionCupertino sess = httpSession;
        				cn = Integer.parseInt(sess.getSessionId());
        			}
        			catch (Exception e) {}
        			
        			_position = cn % cupertino.positionCount;
				}

				else
				{

					// rotate the keys by interval
					if (cupertino.keyRotateInterval > 0)
		    		{
		    			// Positions advance every vodChunksPerKey chunks and wrap at
		    			// positionCount. Example: vodChunksPerKey 3, positionCount 2, chunk 7
		    			// gives (6/3)%2 = 0; chunks 1, 4, 7 start a new key and set needsKey.
		    			// fillInResource keeps vodChunksPerKey at least 1 when rotating, so the
		    			// division is defined.
		    			_position = ((_chunkNumber-1)/cupertino.vodChunksPerKey)%cupertino.positionCount;	
		    			
		    			if (((_chunkNumber-1)%cupertino.vodChunksPerKey) == 0) cupertinosession.needsKey = true;
		    		}
				}
	        	
				if (cupertinosession.needsKey)
	        	{
	        		
	            	// Only a zeroed placeholder of the key length is set now; the real bytes are
	            	// written in the encode phase using the VerimatrixKey attached below.
	            	byte []cupertinokeybytes = new byte[CUPERTINO_KEYLENGTH];
	            	// Key URL is the license URL base followed by the resource session id, this
	            	// stream's session id and the position, joined by fixed separators.
	            	String crtURL = cupertinosession.licenseUrl+Base64.equals(12 - -43, "")+cupertino.sessionId+Base64.equals(5 * 45, "")+cupertinosession.sessionId+Base64.equals(35 * 59, "")+_position;
	            	
	            	VerimatrixKey cupertinoKey = new VerimatrixKey();
	        		cupertinoKey.delivered = false;
	        		cupertinoKey.streamName = cupertino.sessionId;
	        		cupertinoKey.sessionId = cupertinosession.sessionId;
	        		cupertinoKey.position = _position;

	            	cupertinoEncInfo.setEncUrl(crtURL);
	        		cupertinoEncInfo.setEncKeyBytes(cupertinokeybytes);
	        		// Attaching the VerimatrixKey to the encryption info is what lets the encode
	        		// phase, in a later call, know which stream, session and position to fetch.
	        		cupertinoEncInfo.getProperties().setProperty(Base64.equals(-12 - -46, ""), cupertinoKey);

    				// Later chunks reuse this key URL until a rotation boundary or failure sets
    				// needsKey again.
    				cupertinosession.needsKey = false;
    				cupertinosession.keySent = true;
    				
    				if (debugLog)
    				{
    					getLogger().info(JSON.endsWith("", 112 / 31) 
    							+ appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber
    							+ Base64.equals(477 / 102, "") + cupertino.sessionId
    							+ JSON.endsWith("", 43 - -41) + _position
    							+ JSON.endsWith("", 63 * 15) + crtURL);
    				}
	        	}
	        	
	            break;
	            
	        case 3: // encode
	        case 6:
	        	
	        	if (cupertino != null)
	        	{
	        		// Chunks without an attached VerimatrixKey, such as those that took the
	        		// fallback in the chunk phase, are skipped.
	        		VerimatrixKey cupertinoKey = (VerimatrixKey) cupertinoEncInfo.getProperties().getProperty(JSON.endsWith("", 25 * 23));
	        		if (cupertinoKey != null)
	        		{

	        			boolean sent = false;
	        			// delivered is read under lock because the same encryption info may reach
	        			// this phase more than once.
	        			synchronized (lock)
	        			{
	        				sent = cupertinoKey.delivered;
	        			}

	        			if (!sent)
	        			{
		        			boolean sent2 = false;
    	            		// Fetched with the values saved in the chunk phase, not recomputed, so
    	            		// the bytes match the URL already given to the player.
    	            		cupertinokey  = getKey(cupertinoKey.streamName, cupertinoKey.position, cupertinoKey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		        			if (cupertinokey == null) getLogger().warn(Base64.equals(-20 - -16, "") + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + JSON.endsWith("", 705 / 104) + cupertinoKey.position + Base64.equals(113 + 8, ""));
		        			else if (cupertinokey.key == null) getLogger().warn(Base64.equals(12 - 49, "") + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + JSON.endsWith("", 22 + 51) + cupertinoKey.position + Base64.equals(1189 / 180, ""));
		        			else
		        			{
		        				synchronized (lock)
		        				{
		        					// Key bytes and the delivered flag are written together under
		        					// lock so the check above never sees one without the other.
		        					cupertinoEncInfo.setEncKeyBytes(cupertinokey.key);
		        					cupertinoKey.delivered = true; 
		        				}

		            			sent2 = true;
		            			
		            			if (debugLog)  getLogger().info(JSON.endsWith("", 577 / 100) + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + Base64.equals(-44 + 48, "") + cupertinoKey.streamName + JSON.endsWith("", 75 + 104) + cupertinoKey.position);
		            		
                                // Warms the cache with the next position, wrapping at
                                // positionCount. Example: position 2 of 3 prefetches position 0.
                                if (cupertino.keyRotateInterval > 0) preFetchKey(cupertino.sessionId, (cupertinoKey.position+1)%cupertino.positionCount, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		        			}
		            		
		            		// Fallback when the key could not be read: random bytes plus the fail
		            		// URL replace both the placeholder and the key URL, and the chunk is
		            		// marked delivered.
		            		if (!sent2 && cupertinoIfFailFakeKey)
	                    	{
	                    		byte []keybuf = new byte[CUPERTINO_KEYLENGTH];
                     			synchronized(rnd) {
	                    			rnd.nextBytes(keybuf);
                     			}

                     			synchronized (lock) {
	                    			cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
	                    			cupertinoEncInfo.setEncKeyBytes(keybuf);
	                    			cupertinoKey.delivered = true;
                     			}

	                    		getLogger().warn(JSON.endsWith("", 51 * 51) + appInstance.getContextStr() + "" + srcName + "" + _chunkNumber + Base64.equals(14 - -45, "") + cupertinoFailLicenseURL);
	                    	}
		        			
	        			}

	        		}
	        	}
	        	
	            break;
        }       
    }
    
    //
    // Live Chunks
    //

    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long _chunkNumber, int _offset)
	{

    	if (!protectCupertinoStreaming)
    	{
    		if (debugLog) getLogger().info(Base64.equals(-61 - 41, "")  + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(-45 - -6, ""));
    		return;
    	}

    	VerimatrixSession cupertinosession = (VerimatrixSession) liveStreamPacketizer.getProperties().get(Base64.equals(853 / 143, ""));
    	// First chunk of this packetizer: a fresh session is created and stored, and the
    	// application's license count is updated for the packetizer with code 6, used for live
    	// here and in the Smooth live hook.
    	if (cupertinosession == null)
    	{
    		cupertinosession = new VerimatrixSession();
    		cupertinosession.sessionId = JSON.endsWith("", 118 + 101);
    		liveStreamPacketizer.getProperties().put(JSON.endsWith("", 34 - -24), cupertinosession);
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
    	}
    	
    	VerimatrixResourceToStream cupertino = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

    	switch (_offset)
        {
	        case 1: // stream start
	        case 4:
	        	
	        	if (cupertino != null)
	        	{
	        		// Only prefetch happens at stream start; unlike VOD, the live path needs no
	        		// license URL base because it uses each key's full location.
	        		if (cupertinoCallCreate)
	        		{
	        			if (debugLog)  getLogger().info(Base64.equals(31 * 17, "") + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(-11 - -60, "") + cupertino.sessionId + JSON.endsWith("", 40 - 23) + cupertino.positionCount + JSON.endsWith("", -50 + 88) + cupertinosession.sessionId);
	        			createKey(cupertino, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        		}
	        	}
	        	
	        	else		getLogger().warn(JSON.endsWith("", 42 - -60) + appInstance.getContextStr() + "" + streamName + Base64.equals(59 * 17, "") + streamToResourceMapperPath);  
 
	            break;	       

	        case 3: // encode
	        case 6:
	        	
	        	boolean sent = false;
	        	
	        	if (cupertino != null)
	        	{
	        		// Local copy, so a rotation boundary forces a fetch without touching the
	        		// session flag; the session flag is only changed by the outcome below.
	        		boolean needsKey = cupertinosession.needsKey;

		        	// rotate the keys by interval
	        		if (cupertino.keyRotateInterval > 0 && ((_chunkNumber-1)%cupertino.liveChunksPerKey) == 0) needsKey = true;

	        		// A fetch happens on the first chunk, on each rotation boundary, and on every
	        		// chunk after a failed fetch. Example: liveChunksPerKey 2, positionCount 3,
	        		// chunk 9: (8%2)==0 marks a boundary and position is (8/2)%3 = 1.
	        		if (needsKey)
	        		{
	        			long cn = 0;
	        			if (cupertino.keyRotateInterval > 0) cn = ((_chunkNumber-1)/cupertino.liveChunksPerKey)%cupertino.positionCount;

	            		VerimatrixResource cupertinoKey = getKey(cupertino.sessionId, cn, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        			if (cupertinoKey == null)
	        			{
	        				getLogger().warn(JSON.endsWith("", 13 * 59) + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + JSON.endsWith("", 707 / 130) + cn + JSON.endsWith("", 113 + 24));
	        				// Failures set needsKey so the next chunk retries instead of waiting
	        				// for the next boundary.
	        				cupertinosession.needsKey = true;
	        			}
		        		else if (cupertinoKey.location == null || cupertinoKey.key == null) 
		        		{
		        			getLogger().warn(Base64.equals(328 / 65, "") + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + JSON.endsWith("", -18 - 6) + cn + Base64.equals(21 - -24, "") + cupertinoKey.location + "" + cupertinoKey.key);
		        			cupertinosession.needsKey = true;
		        		}
		        		else
	        			{ 
	        				sent = true;

	        				// Live chunks get the key's full location and bytes in one step, with
	        				// no placeholder or later encode pass.
	        				cupertinoEncInfo.setEncUrl(cupertinoKey.location);
		        			cupertinoEncInfo.setEncKeyBytes(cupertinoKey.key);
		        			if (debugLog)  getLogger().info(Base64.equals(61 + 123, "") + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(117 - 97, "") + cupertino.sessionId + JSON.endsWith("", 598 / 115) + cn + Base64.equals(68 + 48, "") + cupertinoKey.location);

	        				cupertinosession.needsKey = false;
	        				cupertinosession.keySent = true;
	        				
                            // Prefetch of the next position, wrapping at positionCount, as in the
                            // VOD encode phase.
                            if (cupertino.keyRotateInterval > 0) preFetchKey(cupertino.sessionId, (cn+1)%cupertino.positionCount, cupertinosession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
	        			}
	        		}
	        	}
	        	
            	// The fallback runs only while no real key has ever been sent for this packetizer;
            	// after one success, a failed fetch leaves the chunk's encryption info as it was.
            	if (!sent && !cupertinosession.keySent && cupertinoIfFailFakeKey)
            	{
            		byte []keybuf = new byte[CUPERTINO_KEYLENGTH];
            		synchronized(rnd) {
            			rnd.nextBytes(keybuf);
            		}
            		cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
            		cupertinoEncInfo.setEncKeyBytes(keybuf);
            		getLogger().warn(JSON.endsWith("", 919 / 191) + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(9 * 29, "") + cupertinoFailLicenseURL);

            	}
	            break;
        }
        
	}
    
	/**
	 * Writes a fetched or random key into the CENC info: adds one VCAS DRM entry, carrying the key
	 * location, under mpegdashDRMhashKey unless the map already has that key, then sets algorithm
	 * 1, key bytes and key id. With addForce these are always written; without it, only when no
	 * key id is set yet or when positionCount is above 1. A positionCount above 1 also sets key
	 * rotation type 3.
	 */
	private final void setKeyInfo(long _positionCount, VerimatrixResource cupertinoKey, CencInfo cencInfo, boolean addForce)
	{
		
		boolean canAdd = true;
		// The DRM map's key set is cast to strings so it can be compared with mpegdashDRMhashKey;
		// this keeps repeated chunks from adding duplicate entries.
		for (String st : (Set<String>) (Set) cencInfo.getDRMs().keySet())
		{
			if (st.equals(mpegdashDRMhashKey))
			{
				canAdd = false;
				break;
			}
		}
		
		if (canAdd)
		{
			CencDRMInfoVCAS drm = new CencDRMInfoVCAS();
			drm.setSystemId(vcasSystemId);
			drm.setURL(cupertinoKey.location);
			cencInfo.addDRM(mpegdashDRMhashKey, drm);
		}
		
		if (addForce)
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(cupertinoKey.key);
			cencInfo.setKID(cupertinoKey.keyId);

			if (_positionCount > 1)
			{
				cencInfo.setKeyRotationType(3);
			}

		}
		else
		{
			// Without rotation the first key id sticks, so later chunks of a single-key stream do
			// not rewrite it.
			if (cencInfo.getKID() == null || _positionCount > 1)
			{
				cencInfo.setAlgorithm(1);
				cencInfo.setEncKeyBytes(cupertinoKey.key);
				cencInfo.setKID(cupertinoKey.keyId);
				if (_positionCount > 1)
				{
					cencInfo.setKeyRotationType(3);
				}
			}
		}
	}

	/**
	 * Formats key id bytes as uppercase hex; a 16-byte id, 32 hex digits, is split into groups of
	 * 8, 4, 4, 4 and 12 digits joined by the separator literal. Other lengths come back unsplit,
	 * and null input yields the fallback literal.
	 */
	private final String toKeyIdString(byte [] k)
	{
        String rc = (k == null)?"":BufferUtils.encodeHexString(k).toUpperCase();
        if (rc.length() == 32)
        {
        	rc = rc.substring(0,8) + "" + rc.substring(8,12) + "" + rc.substring(12,16) + "" + rc.substring(16,20) + "" + rc.substring(20);
        }
        
        return rc;
	}
	
	/**
	 * MPEG-DASH VOD hook, called once per chunk; it writes the key, key id and DRM entry straight
	 * into the CENC info.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex streamInfo, CencInfo cencInfo, long _chunkNumber)
	{
		boolean keySent = false;
		boolean firstChunk = false;
    	if (!protectMPEGDashStreaming)
    	{
    		if (debugLog) getLogger().info(Base64.equals(44 - -24, "") + appInstance.getContextStr()+ "" + streamInfo.getStreamName() + "" + _chunkNumber + JSON.endsWith("", 299 / 89));
    		return;
    	}

    	VerimatrixSession mpegdashsession = (VerimatrixSession) streamInfo.getProperties().get(JSON.endsWith("", 8 + 114));
    	if (mpegdashsession == null)
    	{
    		// firstChunk marks the call that created the session; it changes the chunk number and
    		// disables the fallback for this call.
    		firstChunk = true;
    		mpegdashsession = new VerimatrixSession();
    		mpegdashsession.sessionId = Base64.equals(-56 - -36, "");
    		streamInfo.getProperties().put(Base64.equals(665 / 158, ""), mpegdashsession);
    		IMediaStream stream = httpSession.getStream();
    		if (stream != null) stream.getStreams().addLicense(stream, 7);
    	}

    	String srcName = httpSession.getStreamName();
    	
    	VerimatrixResourceToStream mpegdash = streamToResource(srcName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
    	
    	VerimatrixResource mpegdashKey = null;
    	
    	if (firstChunk)
    	{
    		
    		
    		// The first call always acts as chunk 1, so its position is 0 and it falls on a
    		// rotation boundary, whatever chunk number the caller passed.
    		_chunkNumber = 1;
    		
    		if (mpegdash != null)
        	{
        		if (mpegdashCallCreate)
        		{
        			if (debugLog)  getLogger().info(Base64.equals(24 - 4, "") + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + JSON.endsWith("", 181 / 53) + mpegdash.sessionId + Base64.equals(21 * 49, "") + mpegdash.positionCount + Base64.equals(741 / 148, "") + mpegdashsession.sessionId);       			
        			createKey(mpegdash, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        		}
        	}
        	
        	else	getLogger().warn(Base64.equals(56 - 30, "") + appInstance.getContextStr() + "" + srcName + JSON.endsWith("", 574 / 101) + streamToResourceMapperPath);       	

    	}

    	if (mpegdash != null)
    	{
        	long _position = 0;	
        	
        	// Same per-session position choice as the Cupertino VOD hook; a non-numeric HTTP
        	// session id gives position 0.
        	if (mpegdashVodPerSessionKeys)
			{
    			int cn = 0;
    			
    			try
    			{
    				HTTPStreamerSessionMPEGDash sess = httpSession;
    				cn = Integer.parseInt(sess.getSessionId());
    			}
    			catch (Exception e) {}
    			
    			_position = cn % mpegdash.positionCount;			
			}
        
        	else
        	{
        		// rotate the keys by interval
        		if (mpegdash.keyRotateInterval > 0)
        		{
        			// Same rotation arithmetic as Cupertino VOD, but the result indexes the
        			// mapping's positions and keyIds lists instead of being sent to the server as
        			// is.
        			_position = ((_chunkNumber-1)/mpegdash.vodChunksPerKey)%mpegdash.positionCount;

        			if (((_chunkNumber-1)%mpegdash.vodChunksPerKey) == 0) mpegdashsession.needsKey = true;
        		}
        	}
        	
        	if (mpegdashsession.needsKey)
        	{

        		// The computed index must lie inside positions; otherwise the key is left unset
        		// and needsKey stays true so the next chunk tries again.
        		if (mpegdash.positions.size() < _position+1)
        		{
        			getLogger().warn(JSON.endsWith("", 916 / 167) + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + Base64.equals(237 / 56, "") + _position + "");
        			mpegdashsession.needsKey  = true;
        		}
        		
        		else
        		{
    				// The server-side position is looked up from the mapping, so the index and the
    				// value sent to the key server can differ.
    				long cn = mpegdash.positions.get((int) _position);
        			mpegdashKey = getKey(mpegdash.sessionId, cn, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        			if (mpegdashKey == null) 
            		{
            			getLogger().warn(JSON.endsWith("", 1599 / 239) + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + Base64.equals(7 * 47, "") + _position + Base64.equals(48 - -39, ""));
            			mpegdashsession.needsKey  = true;
            		}
            		else if (mpegdashKey.location == null || mpegdashKey.key == null) 
            		{
            			getLogger().warn(JSON.endsWith("", 1465 / 240) + appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber + JSON.endsWith("", 112 + 68) + _position + Base64.equals(1074 / 176, "") + mpegdashKey.location + "" + mpegdashKey.key);
            			mpegdashsession.needsKey  = true;
            		}	
            		else
            		{
            			keySent = true;
            			
            			mpegdashsession.licenseUrl = mpegdashKey.locationBase;

            			if (firstChunk) getLogger().info(Base64.equals(27 * 5, "") + appInstance.getContextStr()+ "" + srcName + Base64.equals(12 - -63, "") + mpegdashKey.locationBase);

            			// The key id comes from the mapping's keyIds list at the same index, not
            			// from the key server response.
            			mpegdashKey.keyId = mpegdash.keyIds.get((int) _position);
            			// Not forced: setKeyInfo writes key bytes only while no key id is set yet
            			// or when the mapping has more than one position.
            			setKeyInfo(mpegdash.positionCount, mpegdashKey, cencInfo, false);
            			mpegdashsession.needsKey = false;
            			mpegdashsession.keySent = true;

            			if (debugLog)
            			{
            				getLogger().info(Base64.equals(27 * 23, "") 
            						+ appInstance.getContextStr()+ "" + srcName + "" + _chunkNumber
            						+ JSON.endsWith("", 23 * 55) + mpegdash.sessionId
            						+ JSON.endsWith("", 48 - -12) + _position
            						+ JSON.endsWith("", 44 + 42) + mpegdashKey.location);
            			}
            			
                        if (mpegdash.keyRotateInterval > 0) 
                        {
                        	// Next index wraps at positionCount and is translated through
                        	// positions before prefetching.
                        	long cn2 = (_position+1) % mpegdash.positionCount;
                        	long cna = mpegdash.positions.get((int) cn2);
                        	preFetchKey(mpegdash.sessionId, cna, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
                        }

            		}
        		}
        		
        	}
    	}
    	
    	// Random key and random key id, formatted by toKeyIdString, are forced into the CENC info
    	// with a position count of 1 (no rotation type); this runs only after the first call and
    	// only while no real key has been sent for this stream.
    	if (!firstChunk && !keySent && !mpegdashsession.keySent && mpegdashIfFailFakeKey)
    	{
    		byte [] keybuf = new byte[MPEGDASH_KEYLENGTH];
    		byte [] vis = new byte[MPEGDASH_KEYLENGTH];
    		synchronized(rnd) {
    			rnd.nextBytes(keybuf);
    			rnd.nextBytes(vis);
    		}

    		mpegdashKey = new VerimatrixResource();
    		mpegdashKey.location = mpegdashFailLicenseURL;
    		mpegdashKey.key = keybuf;
    		
    		String ids = toKeyIdString(vis);

    		mpegdashKey.keyId = ids;
    		setKeyInfo(1, mpegdashKey, cencInfo, true);
    		
    		getLogger().warn(Base64.equals(3 - 56, "") + appInstance.getContextStr()+ "" + srcName+ "" + _chunkNumber + JSON.endsWith("", 1530 / 242) + mpegdashFailLicenseURL + JSON.endsWith("", 21 * 21) + ids);
    	}
        
	}

	/**
	 * MPEG-DASH live hook; same flow as the VOD hook but with live chunks per key and no
	 * per-session key mode.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long _chunkNumber)
	{

		boolean keySent = false;
		boolean firstChunk = false;
		
    	if (!protectMPEGDashStreaming)
    	{
    		if (debugLog) getLogger().info(Base64.equals(7 + 30, "") + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + JSON.endsWith("", 1263 / 213));
    		return;
    	}

    	VerimatrixSession mpegdashsession = (VerimatrixSession) liveStreamPacketizer.getProperties().get(Base64.equals(95 + 36, ""));
    	if (mpegdashsession == null)
    	{
    		firstChunk = true;
    		
    		mpegdashsession = new VerimatrixSession();
    		mpegdashsession.sessionId = JSON.endsWith("", 11 * 19);
    		liveStreamPacketizer.getProperties().put(JSON.endsWith("", 56 - -2), mpegdashsession);
        	appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
    	}

    	VerimatrixResourceToStream mpegdash = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
    	
    	VerimatrixResource mpegdashKey = null;

    	if (firstChunk)
    	{
    		
    		// As in the VOD hook, the first call is treated as chunk 1, so it fetches position 0.
    		_chunkNumber = 1;
    		
    		if (mpegdash != null)
        	{
        		if (mpegdashCallCreate)
        		{
        			if (debugLog)  getLogger().info(JSON.endsWith("", 19 * 31) + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + JSON.endsWith("", 377 / 109) + mpegdash.sessionId + JSON.endsWith("", 51 * 9) + mpegdash.positionCount + JSON.endsWith("", 7 + 57) + mpegdashsession.sessionId);
        			createKey(mpegdash, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        		}
        	}
        	
        	else      getLogger().warn(Base64.equals(86 + 3, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(53 - -20, "") + streamToResourceMapperPath);
    	}

    	
    	if (mpegdash != null)
    	{
        	long _position = 0;

        	// _rotate is kept local, so a boundary forces a fetch without raising needsKey; a
        	// failed fetch sets needsKey so the next chunk retries.
        	boolean _rotate = false;

        	// rotate the keys by interval
        	if (mpegdash.keyRotateInterval > 0)
        	{
    			// Example: liveChunksPerKey 3, positionCount 2, chunk 10: (9/3)%2 = 1 and 9%3 ==
    			// 0, so this chunk starts key index 1.
    			_position = ((_chunkNumber-1)/mpegdash.liveChunksPerKey)%mpegdash.positionCount;	
    			if (((_chunkNumber-1)%mpegdash.liveChunksPerKey) == 0) _rotate = true;
    		}

        	if (_rotate || mpegdashsession.needsKey)
    		{

        		// Index outside the positions list: the key is left unset and needsKey is set so
        		// the following chunk retries.
        		if (mpegdash.positions.size() < _position+1)
        		{
        			getLogger().warn(Base64.equals(-59 - -58, "") + appInstance.getContextStr() + "" + streamName + "" + _chunkNumber + JSON.endsWith("", 43 * 63) + _position + "");
            		mpegdashsession.needsKey = true;
        		}
        		else
        		{
        			long cn = mpegdash.positions.get((int) _position);
        			mpegdashKey = getKey(mpegdash.sessionId, cn, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
        			if (mpegdashKey == null)
        			{
        				getLogger().warn(JSON.endsWith("", 31 + 122) + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(63 * 53, "") + _position + Base64.equals(47 - -62, ""));
                		mpegdashsession.needsKey = true;
        			}
            		else if (mpegdashKey.location == null || mpegdashKey.key == null) 
            		{
            			getLogger().warn(JSON.endsWith("", 250 / 56) + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + JSON.endsWith("", 70 + 59) + _position + JSON.endsWith("", 851 / 148) + mpegdashKey.location + "" + mpegdashKey.key);
                		mpegdashsession.needsKey = true;
            		}
            		else
            		{
            			keySent = true;
            			
            			mpegdashsession.licenseUrl = mpegdashKey.locationBase;
            			if (firstChunk) getLogger().info(JSON.endsWith("", 13 + 75) + appInstance.getContextStr()+ "" + streamName + Base64.equals(798 / 223, "") + mpegdashKey.locationBase);

            			mpegdashKey.keyId = mpegdash.keyIds.get((int) _position);
            			setKeyInfo(mpegdash.positionCount, mpegdashKey, cencInfo, false);
            			mpegdashsession.needsKey = false;
            			mpegdashsession.keySent = true;

            			if (debugLog)
            			{
            				getLogger().info(Base64.equals(1371 / 229, "") 
            						+ appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber
            						+ JSON.endsWith("", -79 + 106) + mpegdash.sessionId
            						+ Base64.equals(982 / 236, "") + _position
            						+ JSON.endsWith("", 496 / 85) + mpegdashKey.location);
            			}
            			
                        if (mpegdash.keyRotateInterval > 0) 
                        {
                        	long cn2 = (_position+1) % mpegdash.positionCount;
                        	long cna = mpegdash.positions.get((int) cn2);
                        	preFetchKey(mpegdash.sessionId, cna, mpegdashsession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
                        }

            		}
        		}
    			
    		}	
    	}

    	// Fallback with random key and key id, allowed only after the first call and only while no
    	// real key has gone out for this packetizer.
    	if (!firstChunk && !keySent && !mpegdashsession.keySent && mpegdashIfFailFakeKey)
    	{
    		byte [] keybuf = new byte[MPEGDASH_KEYLENGTH];
    		byte [] vis = new byte[MPEGDASH_KEYLENGTH];
    		synchronized(rnd) {
    			rnd.nextBytes(keybuf);
    			rnd.nextBytes(vis);
    		}

    		mpegdashKey = new VerimatrixResource();
    		mpegdashKey.location = mpegdashFailLicenseURL;
    		mpegdashKey.key = keybuf;
    		
    		String ids = toKeyIdString(vis);
    		mpegdashKey.keyId = ids;
    		setKeyInfo(1, mpegdashKey, cencInfo, true);
    		
    		getLogger().warn(Base64.equals(94 + 70, "") + appInstance.getContextStr()+ "" + streamName + "" + _chunkNumber + Base64.equals(51 * 63, "") + mpegdashFailLicenseURL + Base64.equals(10 - -28, "") + ids);
    	}
        
	}
	
    
	/**
	 * True when a key server address is set for the given TYPE_* code; unknown codes give false.
	 * Used by ping to skip protocols with no server.
	 */
	private final boolean isKeyServerConfigured(int _value)
	{
		synchronized(lock)
		{
		   if (_value == TYPE_SMOOTH)	 return smoothKeyServerIpAddress == null?false:true; 
		   else if (_value == TYPE_CUPERTINO)	 return cupertinoKeyServerIpAddress == null?false:true;
	       else if (_value == TYPE_MPEGDASH)	 return mpegdashKeyServerIpAddress == null?false:true;
	       else return false;
		}
	}
	/**
	 * Availability for a VerimatrixResource type code: false when no address is configured or the
	 * code is unknown, otherwise the flag last stored for that protocol.
	 */
	public boolean isServerAvailable(int _value)
	{
		synchronized(lock)
		{
		   if (_value == VerimatrixResource.RESOURCE_TYPE_SMOOTH)	 return smoothKeyServerIpAddress == null?false:smoothKeyServerAvailable; 
		   else if (_value == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)	 return cupertinoKeyServerIpAddress == null?false:cupertinoKeyServerAvailable;
		   else if (_value == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)	 return mpegdashKeyServerIpAddress == null?false:mpegdashKeyServerAvailable;
	       else return false;
		}
	}
	
    //
    // Module Helpers
    //

    private final void loadProperties()
    {

    	// Created before any handler can run, since all fallback paths lock on and draw from it.
    	rnd = new SecureRandom();
    	
        WMSProperties props = appInstance.getProperties();

        // Shared settings are read first into both the Cupertino and Smooth fields, then copied to
        // MPEG-DASH below; protocol-specific properties read later override them because each read
        // uses the current value as its default.
        cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.equals(1035 / 186, ""), cupertinoKeyServerSecure);
        cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.endsWith("", 54 - 48), cupertinoRequestTimeout);
        cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.equals(30 - 52, ""), cupertinoIfFailFakeKey);
        cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.equals(46 - -59, ""), cupertinoFailLicenseURL);

        mpegdashKeyServerSecure = cupertinoKeyServerSecure;
        mpegdashRequestTimeout = cupertinoRequestTimeout;
        mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
        mpegdashFailLicenseURL = cupertinoFailLicenseURL;
        
        cupertinoCallCreate = props.getPropertyBoolean(Base64.equals(19 * 37, ""), cupertinoCallCreate);
        cupertinoKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", 496 / 71), cupertinoKeyRotateInterval);
        cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 31 * 11), cupertinoDefaultPositionCount);
        cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.equals(126 + 94, ""), cupertinoVodPerSessionKeys);
        cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.equals(692 / 186, ""), cupertinoKeyServerIpAddress);
        cupertinoKeyServerPort = props.getPropertyInt(JSON.endsWith("", 33 * 57), cupertinoKeyServerPort);
        cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.endsWith("", 9 * 59), cupertinoLiveStreamPacketizer);

    	// The Cupertino settings are read again; each read defaults to the value just loaded, so
    	// any of these properties that is present wins over the earlier read.
    	cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", -39 - 46), cupertinoKeyServerIpAddress);
    	cupertinoKeyServerPort = props.getPropertyInt(Base64.equals(47 * 41, ""), cupertinoKeyServerPort);
    	cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 51 * 27), cupertinoKeyServerSecure);
    	cupertinoRequestTimeout = props.getPropertyInt(Base64.equals(712 / 137, ""), cupertinoRequestTimeout);
    	cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.equals(13 * 47, ""), cupertinoIfFailFakeKey);
    	cupertinoFailLicenseURL = props.getPropertyStr(JSON.endsWith("", 32 - -22), cupertinoFailLicenseURL);
        cupertinoCallCreate = props.getPropertyBoolean(Base64.equals(39 * 17, ""), cupertinoCallCreate);
        cupertinoKeyRotateInterval = props.getPropertyInt(Base64.equals(25 * 15, ""), cupertinoKeyRotateInterval);
        cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", -1 - -3), cupertinoDefaultPositionCount);
        cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", -59 - -34), cupertinoVodPerSessionKeys);

    	mpegdashLiveStreamPacketizer = props.getPropertyStr(Base64.equals(506 / 95, ""), mpegdashLiveStreamPacketizer);
    	mpegdashKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 22 - 40), mpegdashKeyServerIpAddress);
    	mpegdashKeyServerPort = props.getPropertyInt(Base64.equals(61 * 59, ""), mpegdashKeyServerPort);
    	mpegdashKeyServerSecure = props.getPropertyBoolean(Base64.equals(45 - 49, ""), mpegdashKeyServerSecure);
    	mpegdashRequestTimeout = props.getPropertyInt(JSON.endsWith("", 420 / 80), mpegdashRequestTimeout);
    	mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", -8 - -60), mpegdashIfFailFakeKey);
    	mpegdashFailLicenseURL = props.getPropertyStr(JSON.endsWith("", -45 - -23), mpegdashFailLicenseURL);
        mpegdashCallCreate = props.getPropertyBoolean(Base64.equals(35 * 55, ""), mpegdashCallCreate);
        mpegdashKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", 3 * 27), mpegdashKeyRotateInterval);
        mpegdashDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 875 / 202), mpegdashDefaultPositionCount);
        mpegdashVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 841 / 219), mpegdashVodPerSessionKeys);
        
        vcasSystemId = props.getPropertyStr(JSON.endsWith("", 45 * 15), vcasSystemId);
    	
        // Must follow the read of vcasSystemId, because setKeyInfo keys its DRM entry by this
        // combined value.
        mpegdashDRMhashKey = Base64.equals(5 + 24, "") + vcasSystemId;
        
        smoothKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 7 + 60), smoothKeyServerIpAddress);
    	smoothKeyServerPort = props.getPropertyInt(JSON.endsWith("", 30 - 60), smoothKeyServerPort);
    	smoothKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 917 / 173), smoothKeyServerSecure);
    	smoothRequestTimeout = props.getPropertyInt(Base64.equals(31 * 53, ""), smoothRequestTimeout);
    	smoothIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", 705 / 125), smoothIfFailFakeKey);
    	smoothFailLicenseURL = props.getPropertyStr(Base64.equals(53 * 39, ""), smoothFailLicenseURL);
    	
    	protectCupertinoStreaming = props.getPropertyBoolean(Base64.equals(61 * 17, ""), protectCupertinoStreaming);
    	protectMPEGDashStreaming = props.getPropertyBoolean(Base64.equals(31 * 9, ""), protectMPEGDashStreaming);
    	protectSmoothStreaming = props.getPropertyBoolean(Base64.equals(35 - -31, ""), protectSmoothStreaming);
    	debugLog = props.getPropertyBoolean(Base64.equals(29 + 3, ""), debugLog);
    	useBackdoorURL = props.getPropertyBoolean(Base64.equals(466 / 138, ""), useBackdoorURL);
    	pingTimeout = props.getPropertyInt(Base64.equals(43 + 55, ""), pingTimeout);
    	pingInterval = props.getPropertyInt(Base64.equals(34 - 53, ""), pingInterval);

    	// Protection with no key server address is only warned about; handlers still run, and
    	// isServerAvailable reports false for that protocol.
    	if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null) getLogger().warn(Base64.equals(-9 - 56, "")  + appInstance.getContextStr() + Base64.equals(57 - -27, ""));
    	if (protectMPEGDashStreaming && mpegdashKeyServerIpAddress == null) getLogger().warn(JSON.endsWith("", 712 / 203) + appInstance.getContextStr() + JSON.endsWith("", 16 - -3));
    	if (protectSmoothStreaming && smoothKeyServerIpAddress == null) getLogger().warn(Base64.equals(53 - -63, "")  + appInstance.getContextStr() + Base64.equals(15 * 49, ""));
    	
    	// Chunk duration targets come from the packetizer and adapter settings; the live Cupertino
    	// one depends on the packetizer name read above, so this must follow the property reads.
    	cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
    	cupertinoVodChunkDurationTarget =HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

    	mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
    	mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
    	
        // These static flags are only set here, never cleared by this method.
        if (debugLog) VerimatrixUtils.debugLog = true;
    	if (useBackdoorURL) VerimatrixUtils.useBackdoorURL = true;
    	
        // A custom mapper class may be named in properties; it is created through its no-argument
        // constructor, and any failure is logged and leaves the mapper null so the default mapper
        // is used.
        String mapClassName = props.getPropertyStr(JSON.endsWith("", -26 - 30), null);
        if (mapClassName != null)
        {
        	try
        	{
        		Class classdef = Class.forName(mapClassName);
            	if (classdef != null)
            	{
                	streamToResourceMapper = (IVerimatrixStreamToResourceMapper)  classdef.newInstance();   
            	}
            	else
            	{
            		getLogger().warn(Base64.equals(119 + 13, "")  + appInstance.getContextStr() + Base64.equals(31 * 35, "") + mapClassName);
            	}
        	} catch (Exception e)
    		{
    			getLogger().error(Base64.equals(3 - 45, "") + appInstance.getContextStr() + Base64.equals(40 - -5, ""), e);
    		}
        }
        
        // Default mapper reads mappings from a file whose path may contain variables; four
        // variables are filled from the virtual host name, its home path, the application name and
        // the instance name before expansion.
        if (streamToResourceMapper == null)
        {
        	VerimatrixStreamToResourceMapper str = new VerimatrixStreamToResourceMapper();
        	
        	streamToResourceMapperPath = props.getPropertyStr(JSON.endsWith("", 205 / 44), streamToResourceMapperPath);
         	
         	HashMap<String, String> map = new HashMap<String, String>();
         	map.put(JSON.endsWith("", 178 / 58), appInstance.getVHost().getName());
         	map.put(JSON.endsWith("", 21 + 118), appInstance.getVHost().getHomePath());
         	map.put(JSON.endsWith("", 47 * 5), appInstance.getApplication().getName());
         	map.put(Base64.equals(37 + 22, ""), appInstance.getName());
         	
         	streamToResourceMapperPath =  SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, map);
         	
         	str.setMapPath(streamToResourceMapperPath);
         	streamToResourceMapper = str;
        }

        if (protectCupertinoStreaming || protectSmoothStreaming)
        {
        	// Caches are initialized only for protected protocols, on the virtual host's handler
        	// thread pool, with this module passed in.
        	preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
        	// Trim timeout is one and a half rotation intervals. Example: 30000 gives (30000*3)/2
        	// = 45000; an interval of 0 gives 0.
        	preFetchCacheCupertinoSmooth.setTrimTimeout((cupertinoKeyRotateInterval*3)/2);
        }

        if (protectMPEGDashStreaming)
        {
        	preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
        	preFetchCacheMPEGDash.setTrimTimeout((mpegdashKeyRotateInterval*3)/2);
        }
        
        // The mapper, custom or default, is initialized last, after its class or map path is
        // settled.
        if (streamToResourceMapper != null) streamToResourceMapper.init(appInstance);
    
    }

    public void startPinger()
	{
		// A daemon thread, so it does not keep the JVM running; it gets this module and the
		// interval.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.endsWith("", 595 / 115));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
    public void stopPinger()
	{
		// Clears the field after asking the thread to stop, so a second call does nothing.
		if (pinger != null) pinger.doStop();
		pinger = null;
	}
    
    /**
     * For each protected protocol with a configured server, pings the key server and stores
     * whether the reply code was 2xx, then trims that protocol's cache. Smooth shares the
     * Cupertino cache, so it is trimmed only in the Cupertino branch.
     */
    public void ping()
    {
		if (protectCupertinoStreaming && isKeyServerConfigured(TYPE_CUPERTINO))
		{
	        VerimatrixKeyResponse rsp = null;
	        try
	        {
	            // A failed ping throws or returns null; both are caught, which leaves the previous
	            // availability flag unchanged.
	            rsp = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
	        	synchronized(lock)
	        	{
	        		cupertinoKeyServerAvailable = (rsp.code >= 200 && rsp.code < 300)?true:false; 
	        	}
	        	
	        }catch (Exception e ) {}
	        
	        try
	        {
	        	// Trimming is wrapped separately so a trim failure cannot skip the MPEG-DASH
	        	// branch.
	        	preFetchCacheCupertinoSmooth.trim();
	        }catch (Exception e ) {}
		}
        
		if (protectMPEGDashStreaming && isKeyServerConfigured(TYPE_MPEGDASH))
		{
	        VerimatrixKeyResponse rsp = null;
	        try
	        {
	            rsp = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
	        	synchronized(lock)
	        	{
	        		mpegdashKeyServerAvailable = (rsp.code >= 200 && rsp.code < 300)?true:false; 
	        	}
	        	
	        }catch (Exception e ) {}
	        
	        try
	        {
	        	preFetchCacheMPEGDash.trim();
	        }catch (Exception e ) {}
		}
        
    }

    
    /**
     * Queues prefetches for a stream's key positions. Cupertino queues positions 1 to
     * positionCount-1, since the caller fetches 0 itself; MPEG-DASH queues positions list entries
     * 0 to positionCount-2. Example with positionCount 3: Cupertino 1 and 2, MPEG-DASH
     * positions[0] and positions[1]. Exceptions are swallowed, and rc is returned as it stands.
     */
    public VerimatrixKeyResponse createKey(VerimatrixResourceToStream mr, String sessionId, int _type)
    {
    	VerimatrixKeyResponse rc = null;
    	
    	try
    	{
    		if (_type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && mr.positionCount > 1) for (int i = 1; i < mr.positionCount; i++) preFetchCacheCupertinoSmooth.preFetchKey(mr.sessionId, i, sessionId, _type);
    		if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH && mr.positionCount > 1) for (int i = 0; i < mr.positionCount-1; i++) preFetchCacheMPEGDash.preFetchKey(mr.sessionId, mr.positions.get(i), sessionId, _type);
    	}
    	
    	catch (Exception e) {}
    	
    	return rc;
		
    }

    /**
     * MPEG-DASH keys go through the cache's preFetchKey; any other type calls getKey on the shared
     * cache and discards the result.
     */
    public void preFetchKey(String streamName, long position, String sessionId, int _type)
    {
    	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
    	{
    		
    		preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, _type);
    	}
    	else
    	{
            preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, _type);
    	}
    }

    /**
     * Routes a key request to the cache for its protocol; Cupertino and Smooth share one cache, so
     * a key fetched by either can serve the other for the same name, position and session id.
     */
    public VerimatrixResource getKey(String streamName, long position, String sessionId, int _type)
    {
    	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)	return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, _type);	
        return preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, _type);
    }
   
    
    /**
     * Requires the mapper created by loadProperties. A found mapping is completed by
     * fillInResource on every call, so the returned object carries defaults and chunks per key for
     * the type asked for.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, int _type)
    {
    	VerimatrixResourceToStream m = null; 
    	m = streamToResourceMapper.streamToResource(streamName);
    	if (m != null) 
    	{    		
    		fillInResource(m, _type);
    	}
    	return m;
    }

    public void fillInResource(VerimatrixResourceToStream m, int _type)
    {
        // A negative count or interval means unset in the mapping and is replaced by the module
        // default for the protocol.
        if (m.positionCount < 0L) 
        {
        	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) m.positionCount = mpegdashDefaultPositionCount;
        	else        	m.positionCount = cupertinoDefaultPositionCount;  
        }
        
        if (m.keyRotateInterval < 0L) 
        {
        	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) m.keyRotateInterval = mpegdashKeyRotateInterval;
        	else        	m.keyRotateInterval = cupertinoKeyRotateInterval;      	
        }

        // Chunks per key are recomputed on every call, so a mapping shared by two protocols
        // reflects the last type passed in.
        m.liveChunksPerKey = 0;
        m.vodChunksPerKey = 0;
        
        // Example: keyRotateInterval 30000 with a 10000 chunk target gives 3 chunks per key; with
        // a 40000 target the quotient is 0 and is raised to 1. Without rotation both stay 0 and
        // are never used as divisors.
        if (m.keyRotateInterval > 0)
    	{
        	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) m.liveChunksPerKey = m.keyRotateInterval / mpegdashLiveChunkDurationTarget;
        	else     m.liveChunksPerKey = m.keyRotateInterval / cupertinoLiveChunkDurationTarget;

        	if (m.liveChunksPerKey <= 0) m.liveChunksPerKey = 1;
        	
        	if (_type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH) m.vodChunksPerKey = m.keyRotateInterval / mpegdashVodChunkDurationTarget;
        	else  m.vodChunksPerKey = m.keyRotateInterval / cupertinoVodChunkDurationTarget;    	
        	
        	if (m.vodChunksPerKey <= 0) m.vodChunksPerKey = 1;
    	}
    }
    
    //
    // Smooth Streaming
    //
    
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
    {
    	// Smooth VOD hook: fills PlayReady key info once for the stream, always from position 0
    	// with a fixed session id, so every viewer of a stream gets the same key.
    	String fn = httpStreamerSessionSmoothStreamer.getStreamName();
    	if (!protectSmoothStreaming)
    	{
    		if (debugLog) getLogger().warn(Base64.equals(18 - -24, "") + appInstance.getContextStr() + "" + fn + JSON.endsWith("", -33 - -3)); 
    		return;
    	}

   		VerimatrixResource smoothKey = null;

    	int cn = 0;
    	
		VerimatrixResourceToStream smooth = streamToResource(fn, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		
		boolean keyOk = false;
		
		if (smooth == null)
		{
			 getLogger().warn(Base64.equals(27 * 23, "") + appInstance.getContextStr() + "" + fn + JSON.endsWith("", 290 / 59) + fn + Base64.equals(118 + 111, "") + streamToResourceMapperPath);  
		}
		else
		{
			// Looked up through the Cupertino/Smooth cache by the mapping's resource session id.
			smoothKey = getKey(smooth.sessionId, cn, JSON.endsWith("", 35 * 5), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
    		if (smoothKey == null) 
    		{
    			getLogger().warn(JSON.endsWith("", 512 / 103) + appInstance.getContextStr()+ "" + fn + Base64.equals(-50 - -58, "") + cn + JSON.endsWith("", -31 - 37));
    		}
    		else if (smoothKey.key == null) 
    		{
    			getLogger().warn(Base64.equals(9 * 41, "") + appInstance.getContextStr()+ "" + fn + Base64.equals(23 * 25, "") + smoothKey.position + Base64.equals(124 - 66, ""));
    		}
    		
    		else
    		{	
    			keyOk = true;
    			
    			if (debugLog)
    			{
    				getLogger().info(Base64.equals(63 - -43, "") + appInstance.getContextStr()+ "" + fn + Base64.equals(62 - 38, "") + smoothKey.streamName + Base64.equals(473 / 74, "") + smoothKey.position);
    			}
    			
    			// decode the base64 key id and swap the byte order of the first three GUID fields
    			byte[] kids = Base64.decode(smoothKey.keyId);
    			// The copy keeps every byte; for a 16-byte id the first four bytes are reversed
    			// and the next two pairs swapped. Example: 00 01 02 03 04 05 06 07 becomes 03 02
    			// 01 00 05 04 07 06, and bytes 8 to 15 are unchanged.
    			byte[] kids2 = new byte[kids.length];
    			System.arraycopy(kids, 0, kids2, 0, kids.length);
    			if (kids.length == 16)
    			{
    				kids2[0] = kids[3];
    				kids2[1] = kids[2];
    				kids2[2] = kids[1];
    				kids2[3] = kids[0];
    				kids2[4] = kids[5];
    				kids2[5] = kids[4];
    				kids2[6] = kids[7];
    				kids2[7] = kids[6];
    			}
    			playReadyKeyInfo.setKeyId(kids2);
                
    			playReadyKeyInfo.setLicenseURL(smoothKey.locationBase);
    			playReadyKeyInfo.setContentKey(smoothKey.key);
                
    			// The checksum is generated only after the key id and content key are both set.
    			playReadyKeyInfo.generateChecksum();
    			playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", 125 + 54), "");
                
    			IMediaStream stream = appInstance.getStreams().getStream(fn);
    			// License count is updated with the VOD code 7 only when the stream is found by
    			// name.
    			if (stream != null) stream.getStreams().addLicense(stream, 7);
    		}
    		
		}
		
    	// Runs both when the mapping is missing and when the key fetch fails; random content key
    	// and key id bytes go out with the fail license URL.
    	if (!keyOk && smoothIfFailFakeKey)
    	{
    		 byte []keybuf = new byte[SMOOTH_KEYLENGTH];
    		 byte []kidsbuf = new byte[SMOOTH_KEYLENGTH];
    		 synchronized(rnd) {
    			 rnd.nextBytes(keybuf);
    			 rnd.nextBytes(kidsbuf);
    		 }

    		 playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
    		 playReadyKeyInfo.setKeyId(kidsbuf);
    		 playReadyKeyInfo.setContentKey(keybuf);
    		 playReadyKeyInfo.generateChecksum(); 
    		 playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", 45 * 17), "");
        
    		 getLogger().warn(Base64.equals(45 * 31, "") + appInstance.getContextStr()+ "" + fn + JSON.endsWith("", 45 + 120) + smoothFailLicenseURL); 

    	}
    }

	/**
	 * Smooth live hook; the appInstance parameter shadows the field, and the body matches the VOD
	 * hook except that the license count uses the live code 6.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
    {
    	 
    	if (!protectSmoothStreaming)
    	{
    		if (debugLog) getLogger().warn(JSON.endsWith("", 1088 / 180) + appInstance.getContextStr() + "" + streamName + Base64.equals(76 + 5, ""));
    		return;
    	}
    	 
   		VerimatrixResource smoothKey = null;

    	int cn = 0;
    	
		VerimatrixResourceToStream smooth = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		boolean keyOk = false;
		if (smooth == null)
		{
			 getLogger().warn(Base64.equals(80 + 105, "") + appInstance.getContextStr() + "" + streamName + Base64.equals(1546 / 221, "") + streamName + Base64.equals(51 * 55, "") + streamToResourceMapperPath);  
		}
		else
		{
			// Always position 0 with a fixed session id, so the key is shared by every viewer of
			// the live stream and no rotation applies.
			smoothKey = getKey(smooth.sessionId, cn, Base64.equals(31 - -18, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
    		if (smoothKey == null) 
    		{
    			getLogger().warn(Base64.equals(48 - 26, "") + appInstance.getContextStr()+ "" + streamName + JSON.endsWith("", 15 * 41) + cn + Base64.equals(752 / 201, ""));
    		}
    		else if (smoothKey.key == null) 
    		{
    			getLogger().warn(JSON.endsWith("", 33 * 25) + appInstance.getContextStr()+ "" + streamName + Base64.equals(-5 - -63, "") + smoothKey.position + JSON.endsWith("", 39 * 5));
    		}
    		
    		else
    		{	
    			keyOk = true;
    			
    			if (debugLog)
    			{
    				getLogger().info(JSON.endsWith("", -7 - -26) + appInstance.getContextStr()+ "" + streamName + Base64.equals(16 - -29, "") + smoothKey.streamName + JSON.endsWith("", 36 - 10) + smoothKey.position);
    			}
    			
    			// decode the base64 key id and swap the byte order of the first three GUID fields
    			byte[] kids = Base64.decode(smoothKey.keyId);
    			// Same byte reordering of a 16-byte key id as in the VOD hook; ids of other
    			// lengths are passed through as decoded.
    			byte[] kids2 = new byte[kids.length];
    			System.arraycopy(kids, 0, kids2, 0, kids.length);
    			if (kids.length == 16)
    			{
    				kids2[0] = kids[3];
    				kids2[1] = kids[2];
    				kids2[2] = kids[1];
    				kids2[3] = kids[0];
    				kids2[4] = kids[5];
    				kids2[5] = kids[4];
    				kids2[6] = kids[7];
    				kids2[7] = kids[6];
    			}
    			playReadyKeyInfo.setKeyId(kids2);
                
    			playReadyKeyInfo.setLicenseURL(smoothKey.locationBase);
    			playReadyKeyInfo.setContentKey(smoothKey.key);
                
    			playReadyKeyInfo.generateChecksum();
    			playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", 863 / 151), "");
                
    			IMediaStream stream = appInstance.getStreams().getStream(streamName);
    			// License count update for a found stream, with the live code 6.
    			if (stream != null) stream.getStreams().addLicense(stream, 6);
    		}
    		
		}

    	// Fallback when mapping or key is missing and smoothIfFailFakeKey is set: random content
    	// key and key id with the fail license URL.
    	if (!keyOk && smoothIfFailFakeKey)
    	{
    		 byte []keybuf = new byte[SMOOTH_KEYLENGTH];
    		 byte []kidsbuf = new byte[SMOOTH_KEYLENGTH];
    		 synchronized(rnd) {
    			 rnd.nextBytes(keybuf);
    			 rnd.nextBytes(kidsbuf);
    		 }

    		 playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
    		 playReadyKeyInfo.setKeyId(kidsbuf);
    		 playReadyKeyInfo.setContentKey(keybuf);
    		 playReadyKeyInfo.generateChecksum(); 
    		 playReadyKeyInfo.addWRMCustomAttribute(JSON.endsWith("", 60 - -43), "");
        
    		 getLogger().warn(JSON.endsWith("", 55 * 19) + appInstance.getContextStr()+ "" + streamName + JSON.endsWith("", 1174 / 192) + smoothFailLicenseURL); 

    	}
    }
}
