/*
 * Runs the client side of an RTSP-style session over a MediaCaster connection. doConnect opens the
 * socket, onOpen sends the first request, and most responses are matched by CSeq to a pending
 * request. handleRequestResponse then moves the session forward: it retries with credentials after
 * a 401, parses the session description, sends one setup request per selected track and, when all
 * are answered, calls buildSdp to publish a rewritten description through getSDPData. sessionStart
 * sends the start request and, in interleaved mode, maps channels to track handlers. onMessage
 * hands incoming bytes in order to decodeMessage or decodeMessageInterleaved, doIdle sends
 * keep-alives, and close returns ports and ends the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * buildSdp uses this as pingInterval when the server reported no session timeout; doIdle
	 * compares it against elapsed milliseconds.
	 */
	static public final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15000;
	static public final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	static public final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	static public final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	static public final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	
	/**
	 * Minimum size of the accumulation buffer that decodeMessage allocates; a larger first chunk
	 * gets a buffer of exactly its own size instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;

    /**
     * Holds one payload waiting for delivery: either a packet found by decodeMessageInterleaved or
     * a sender report built from the start response. onMessage passes it to its handler after
     * decoding finishes. data may be the whole shared input array, so offset and length pick out
     * the payload.
     */
    class PenndingInterleaveMessage
    {
    	byte[] data = null;
    	int offset = 0;
    	int length = 0;
    	IRTPMessageHandler handler = null;
    }

    /**
     * Channel entry built by sessionStart; firstPacket lets decodeMessageInterleaved log only the
     * first payload seen on each channel.
     */
    class TrackHolder
    {
    	boolean firstPacket = true;
    	IRTPMessageHandler handler = null;
    	public TrackHolder(IRTPMessageHandler handler)
    	{
    		this.handler = handler;
    	}
    }
    
    /**
     * Per-track state gathered first from the session description and later from the transport
     * header of the track's setup answer. The first getter that needs transport fields parses
     * transport once, and that parse can overwrite the port, destination and multicast values
     * taken from the description.
     */
    class RTSPTrack
    {
    	public String trackId = null;
    	public List<String> lines = new ArrayList<String>();
    	public String transport = null;
    	
    	private boolean parsed = false;
    	private int clientPort = 0;
    	private int clientCPort = 0;
    	private long ssrc = 0;
    	private String ssrcStr = null;
    	private String destination = null;
    	private String mode = null;
    	
    	private boolean multicast = false;
    	private int ttl = -1;
        private int transportType = 0;
        private String trackUrl = null;
        
        /**
         * Splits transport on the separator from the lookup, sets transportType from the first
         * part, then checks each part against the known prefixes. A parse error is logged, but
         * parsed is still set, so a failed transport is not parsed again.
         */
        private final void parseTransport()
    	{
    		try
    		{
    			if (this.transport != null)
    			{
					String[] parts = this.transport.split(Base64.equals(33 - 3, ""));
					if(parts.length > 0)
					{
						String transportProtocol = parts[0].trim();
						// If the first part contains both tested substrings, the second check runs
						// last and transportType ends as 1.
						if (transportProtocol.indexOf(JSON.endsWith("", 7 + 8)) >= 0)
							transportType = 2;
						if (transportProtocol.indexOf(Base64.equals(57 * 35, "")) >= 0)
							transportType = 1;
					}
					
	    			for(int i=0;i<parts.length;i++)
	    			{
	    				String part = parts[i].trim();
	    				
	    				if (part.equalsIgnoreCase(Base64.equals(42 - 17, "")))
	    				{
	    					// A case-insensitive exact match sets multicast; nothing here clears
	    					// it, so a multicast flag taken from the description stays true.
	    					this.multicast = true;
	    				}
	    				else if (part.startsWith(JSON.endsWith("", 8 + 94)))
	    				{
	    					int pos = part.indexOf("");
	    					if(pos < 0)
	    						pos = part.indexOf("");
	    					if(pos >= 0)
	    					{
	    						ssrcStr = part.substring(pos + 1);
	    				        // The value is read as hex; ssrc stays 0 when decoding returns
	    				        // null, and buildSdp treats 0 as no ssrc.
	    				        byte[] data = BufferUtils.decodeHexString(ssrcStr);
	    				        if (data != null)
	    				        	this.ssrc = BufferUtils.byteArrayToLong(data, 0, data.length);
	    					}
	    				}
	    				else if (part.startsWith(JSON.endsWith("", 807 / 169)))
	    				{
	    					int pos = part.indexOf("");
	    					if(pos < 0)
	    						pos = part.indexOf("");
	    					if(pos >= 0)
	    						this.destination = part.substring(pos + 1);
	    				}
	    				else if (part.startsWith(Base64.equals(110 + 94, "")))
	    				{
	    					int pos = part.indexOf("");
	    					if(pos < 0)
	    						pos = part.indexOf("");
	    					if(pos >= 0)
	    						this.mode = part.substring(pos + 1);    					
	    				}
	    				else if (part.startsWith(Base64.equals(268 / 61, "")))
	    				{
	    					int pos = part.indexOf("");
	    					if(pos < 0)
	    						pos = part.indexOf("");
	    					if(pos >= 0)
	    					{
	    						String value = part.substring(pos + 1);
	    						pos = value.indexOf("");
	    						if(pos >= 0)
	    						{
	    							String p1 = value.substring(0, pos);
	    							String p2 = value.substring(pos + 1);
	    							
		    						try
		    						{
		    	    					// Both numbers must parse. If the second fails after the
		    	    					// first succeeds, clientPort already holds the new value
		    	    					// while clientCPort keeps its old one.
		    	    					this.clientPort = Integer.parseInt(p1);
		    	    					this.clientCPort = Integer.parseInt(p2);
		    						}
		    						catch(Exception e)
		    						{}
	    						}
	    					}
	    				}
	    				else if (part.startsWith(Base64.equals(416 / 137, "")))
	    				{
			            	// With transportType 2 this parameter is only logged, so the ports
			            	// come from the other port branch or stay as the description set them.
			            	if (this.transportType == 2)
			            	{
			            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 31 - 47) + this.transport);
			            	}
			            	else
			            	{
		    					int pos = part.indexOf("");
		    					if(pos < 0)
		    						pos = part.indexOf("");
		    					if(pos >= 0)
		    					{
		    						String value = part.substring(pos + 1);
		    						pos = value.indexOf("");
		    						if(pos >= 0)
		    						{
		    							String p1 = value.substring(0, pos);
		    							String p2 = value.substring(pos + 1);
		    							
			    						try
			    						{
			    	    					this.clientPort = Integer.parseInt(p1);
			    	    					this.clientCPort = Integer.parseInt(p2);
			    						}
			    						catch(Exception e)
			    						{}
		    						}
		    					}
			            	}
	    				}
	    			}
    			}
    		}
    		catch (Exception e) 
    		{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(1279 / 238, ""),e);
			}
    		
    		// Marks the transport as consumed; a transport assigned later is not parsed unless
    		// parsed is reset.
    		parsed = true;
    	}
    	
    	/**
    	 * Unlike the other getters this one does not trigger parsing, so it returns null until
    	 * some other getter has run parseTransport.
    	 */
    	public String getSSRCStr()
    	{
    		return ssrcStr;
    	}
    	
    	public long getSSRC()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return ssrc;
    	}
    	
    	public int getClientPort()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return clientPort;
    	}
    	
    	public int getClientCPort()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return clientCPort;
    	}
    	
    	public String getDestination()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return destination;
    	}
    	
    	public String getMode()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return mode;
    	}
    	
    	public boolean isMulticast()
    	{
    		if (!parsed)
    			parseTransport();
    		
    		return multicast;
    	}
    	
    	/**
    	 * Returns the ttl taken from the description; parseTransport never changes it.
    	 */
    	public int getTTL()
    	{
    		return ttl;
    	}
    	
    }
    
	/**
	 * Eleven command names, copied in lowercase into knownCommands by the constructor.
	 */
	public static final String RTSP_COMMANDS[] = new String[] {JSON.endsWith("", 847 / 164), JSON.endsWith("", 1117 / 183), JSON.endsWith("", -57 - -39), JSON.endsWith("", 25 * 33), Base64.equals(968 / 204, ""), JSON.endsWith("", 27 * 47), JSON.endsWith("", -63 - 35), JSON.endsWith("", 23 * 19), JSON.endsWith("", -61 - -42), JSON.endsWith("", 641 / 158), Base64.equals(75 + 46, "")};

	private IApplicationInstance appInstance = null;
	
	/**
	 * Final description built by buildSdp and returned by getSDPData; it stays null until the last
	 * selected track's setup has been answered.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the description response, with line endings normalized to newlines before it is
	 * split.
	 */
	private String sdpBody = null;
	private String originalUrl = null;
	/**
	 * requestUrl is the URL that is actually sent; doConnect starts it equal to originalUrl and
	 * strips the user info from it when removeUserInfo is set.
	 */
	private String requestUrl = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;	
	/**
	 * Sequence number for the next outgoing request. Every sender stores its request in
	 * pendingRequests under this value and then increments it, so a response can be matched back
	 * to its request.
	 */
	private int cSeq = 1;
	
	/**
	 * Accumulation buffer for decodeMessage. Bytes between bufferStart and bufferEnd have been
	 * received but not yet parsed; the buffer is null when nothing is pending.
	 */
	private byte[] pendingBytes = null;
	private int bufferEnd = 0;
	private int bufferStart = 0;
	
	/**
	 * Outgoing requests keyed by CSeq. A TreeMap is used so handleResponse can walk downward from
	 * a matched number and drop older entries.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Ids of the tracks chosen for setup, in description order; nextTrackIndex points at the next
	 * one to request.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Every parsed track by id, including the session-level entry under the lookup key that
	 * buildSdp reads back.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int nextTrackIndex = 0;
	
	private String sessionId = null;
	/**
	 * Timeout from the first message that carries a session id; buildSdp halves it to get
	 * pingInterval.
	 */
	private int sessionTimeout = 0;
	
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	private String bindIpAddress = null;
	private int blockSize = 0;
	/**
	 * Port pairs taken from the RTPContext for unicast tracks; close returns each of them and
	 * empties the list.
	 */
	private List<Integer> udpPorts = new ArrayList<Integer>();
	
	private Set<String> knownCommands = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic provider = null;

	/**
	 * A value of -1 keeps doIdle from pinging; buildSdp sets it to the current time once
	 * keep-alives are due.
	 */
	private long lastPingTime = -1;
	private int pingInterval = 30000;
	
	/**
	 * User info taken from the connect URL. It is kept for the 401 handling even when it is
	 * removed from requestUrl.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeAuthentication = true;
	private boolean authUseFullUri = false;
	
	/**
	 * Incomplete bytes left from the previous interleaved buffer, prepended to the next one.
	 */
	private RtmpLeftover leftover = null;
	/**
	 * Count of interleaved tracks requested so far; track n asks for channels 2n and 2n+1.
	 */
	private int interleaveChannel = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler that receives its payloads; sessionStart
	 * builds it and close clears it.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	
	private boolean debug = false;
	/**
	 * Shared nonce-count source for the first digest answer and for every later
	 * AuthInfo.getResponse call, so counts keep rising across requests.
	 */
	private int authNonceCounter = 1;
	
	private boolean resendAuthHeader = true;
	/**
	 * Credentials replayed on later requests. They are set after a 401 only when resendAuthHeader
	 * is on, and cleared when a new connection opens.
	 */
	private AuthInfo authInfo = null;

	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;
	// 1 = interleaved on the RTSP connection, 2 = separate UDP port pairs
	private int transportMode = 2;
	
	private MediaCaster mediaCaster = null;
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps each setup target URL to its track id, so track references in the start response can be
	 * resolved.
	 */
	private Map<String, String> trackIdByUrl = new HashMap<String, String>();
	private String keepAliveCommand = JSON.endsWith("", 19 * 9);
	private String userHeaders = null;
	/**
	 * Extra headers parsed from userHeaders and added to every request built here.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		this.provider = provider;
		this.appInstance = appInstance;
		this.mediaCaster = provider.getMediaCaster();
		
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		// Settings are built in layers: the application's media caster properties first, then the
		// transport mode of an RTPMediaCaster, then a property that forces mode 1 or 2.
		WMSProperties mcProps = appInstance.getMediaCasterProperties();
		if (mcProps != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext gContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			gContext.loadSettings(mcProps);
			this.applyContext(gContext);
			
            if (mediaCaster instanceof RTPMediaCaster)
            	transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
            
            // When the property is present, its boolean value selects mode 1 if true and mode 2 if
            // false, overriding the media caster's mode.
            if (mcProps.containsKey(JSON.endsWith("", 461 / 127)))
            {
            	if (mcProps.getPropertyBoolean(Base64.equals(452 / 103, ""),false))
            		transportMode = 1;
            	else
            		transportMode = 2;
            }
		}
		
		// The per-connection context is applied last, so its values override every earlier layer.
		this.applyContext(context);

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// Debug logging on this logger turns on the debug traces even when no context asked for
		// them.
		if (logger.isDebugEnabled())
			debug = true;
		
		// Names are lowercased so later lookups in knownCommands do not depend on letter case.
		for(int i=0;i<RTSP_COMMANDS.length;i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
		
	/**
	 * Each setting is read with the current value passed in, so settings that this context does
	 * not set can keep what earlier layers chose. A null context changes nothing.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		
		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debug = context.debugRTSPSession.get(debug);
		urlDecodeAuthentication = context.rtspURLDecodeAuthentication.get(urlDecodeAuthentication);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authUseFullUri = context.rtspAuthenticationUseFullURI.get(authUseFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);
		
		userHeaders = context.rtspUserHeaders.get(userHeaders);
		// The header map is rebuilt from the current userHeaders on every call; an unparsable or
		// null value leaves it empty.
		headers.clear();				
		if (userHeaders != null)
		{
			Map<String, String> uhMap = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (uhMap != null)
				headers.putAll(uhMap);
		}
	}
	
	/**
	 * Writes at debug level when that is enabled and at info otherwise, so traces gated by the
	 * debug flag still appear without debug logging.
	 */
	public void logDebug(String msg)
    {
        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
        if (logger.isDebugEnabled())
        	logger.debug(msg);
        else
            logger.info(msg);
    }

    public void logDebug(WMSLogger logger,String msg)
    {
        if (logger.isDebugEnabled())
            logger.debug(msg);
        else
            logger.info(msg);
    }
	    
	/**
	 * Credentials and challenge values saved after a 401; getResponse builds a fresh authorization
	 * value from them for each later request.
	 */
	class AuthInfo
	{
		String method = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String cnonce = null;
		String basicAuth = null;
		
		/**
		 * Returns the cached basic value unchanged. Otherwise it recomputes the digest for the
		 * given method and target, using the next nonce count and the cnonce chosen when the
		 * challenge arrived.
		 */
		public String getResponse(String method, String requestUrl)
		{
	   		String authHeader = "";

    		String auth = null;
    		if (basicAuth != null)
    		{
    			auth = basicAuth;
    		}
    		else
    		{
    			String reqUri = requestUrl;

    	        try
    	        {
 	           		// Rebuilding the URI with null user info removes any credentials from the
 	           		// target. authUseFullUri chooses the full cleaned URI; otherwise only the path
 	           		// is signed. If parsing fails, uri keeps its previous value.
 	           		URI uri1 = new URI(reqUri); 
 	           		URI uri2 = new URI(uri1.getScheme(), null, uri1.getHost(), uri1.getPort(), uri1.getPath(), uri1.getQuery(), uri1.getFragment());
 	           		
 	           		if (authUseFullUri)
 	           			uri = uri2.toString();
 	           		else
 	           			uri = uri1.getPath();
    	        }
    	        catch(Exception e)
    	        {}

    	        // zero-padded to eight characters
    	        nonceCount = authNonceCounter + "";
   				// Example: authNonceCounter 12 gives 00000012, and the counter then moves on to
   				// 13.
   				while(nonceCount.length() < 8)
   					nonceCount = "0" + nonceCount;
   				authNonceCounter++;
   				
	    		this.method = method;

	    		// The hash is computed from the method and uri just set, together with the stored
	    		// credentials and challenge values.
	    		String authResp = MD5DigestUtils.generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, cnonce);

	    		authHeader += JSON.endsWith("", 72 + 28) + username + "";
	    		authHeader += JSON.endsWith("", 19 * 49) + realm + "";
	    		authHeader += JSON.endsWith("", 63 * 47) + nonce + "";
	    		authHeader += Base64.equals(779 / 121, "") + uri + "";

	    		if (qop != null)
	    		{
	    			// The qop-related fields are added only when the challenge carried qop, just
	    			// as in the first answer built by handleRequestResponse.
	    			authHeader += Base64.equals(5 + 30, "") + qop + "";
	    			authHeader += Base64.equals(1208 / 197, "") + nonceCount;
	    			authHeader += JSON.endsWith("", -56 - -4) + cnonce + "";
	    		}

	    		authHeader += Base64.equals(-31 - -37, "") + authResp + "";
	    		
	    		auth = Base64.equals(37 * 63, "") + authHeader;
    		}
    		
    		return auth;
		}
	}
	
	/**
	 * Sends the keep-alive command to requestUrl, adding the session id and credentials when they
	 * are known. It is registered in pendingRequests like any other request, so its response is
	 * matched and consumed. Any exception is logged and not thrown.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.addHeaders(headers);
			req.setCommand(keepAliveCommand);
			req.setTarget(requestUrl);
			req.setCSeq(cSeq);
			
    		if (authInfo != null)
    		{
    			String auth = authInfo.getResponse(req.getCommand(), req.getTarget());
    			req.addHeader(JSON.endsWith("", 31 * 15), auth);
    		}
    		
			if (sessionId != null)
				req.addHeader(Base64.equals(5 * 55, ""), sessionId);
			
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;
	
			// The provider hook sees the request before its message bytes are taken and written.
			provider.rtspMessageHook(req);
			
			byte[] outData = req.getMessage();
	        
			if (debug)
				logDebug(Base64.equals(-19 - -6, "") + req.getCommand());
	        
			session.write(ByteBuffer.wrap(outData));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 55 * 27) ,e);
		}
	}	
	
    /**
     * Starts the exchange on a fresh connection: earlier credentials are dropped, and the first
     * request is flagged initial so handleRequestResponse knows to follow it up.
     */
    public void onOpen(IoSession session)
    {
		try
		{
			synchronized(this)
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.addHeaders(headers);
				req.setCommand(Base64.equals(51 * 9, ""));
				req.setTarget(requestUrl);
				req.setCSeq(cSeq);
				req.setInitialReq(true);
				
				pendingRequests.put(new Integer(cSeq), req);
				cSeq++;
				
				provider.rtspMessageHook(req);
				
				byte[] outData = req.getMessage();
				if (debug)
					logDebug(JSON.endsWith("", 55 - -20) + req.getCommand() + "" + requestUrl + "\n" + req.toString());

				
				session.write(ByteBuffer.wrap(outData));
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(713 / 188, "") ,e);
		}
		// Registration runs even if sending failed. It uses requestUrl, the same key that onClose
		// removes.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUrl, session);
	}

    public void onClose(IoSession session)
    {
    	synchronized(this)
    	{
       		// Clearing session stops doIdle from pinging and sessionStart from sending on a closed
       		// connection.
       		this.session = null;
    	}
    	
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals(3 * 19, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUrl, session);
    }
    
    /**
     * dispatching, lock and pendingBuffers let only one thread decode at a time while keeping
     * buffers in arrival order.
     */
    private boolean dispatching = false;
    private Object lock = new Object();
    private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
    
    /**
     * The first thread to arrive becomes the dispatcher and drains the queue. A thread that finds
     * a dispatcher already running only enqueues its buffer and returns.
     */
    public void onMessage(IoSession session, ByteBuffer message)
    {
    	ByteBuffer bufferToProcess = null;
    	synchronized (lock) 
    	{
            pendingBuffers.add(message);
        	if (!dispatching)
        	{
        		bufferToProcess = pendingBuffers.remove(0);
                dispatching = true;

        	}
        	else
        		return; // the dispatching thread takes the buffer from the queue
		}
    	
        while(true)
        {
        	if (this.transportMode == 1)
        	{
        		synchronized (this) 
            	{
        			this.decodeMessageInterleaved(session, bufferToProcess);
            	}   		
        		
        		// Payload handlers run after decoding and outside synchronized(this); the list is
        		// cleared once every message has been delivered.
        		for(PenndingInterleaveMessage msg : pendingInterleaved)
        		{
        			msg.handler.handleMessage(null, msg.data, msg.offset, msg.length);
        		}
        		
        		pendingInterleaved.clear();
        	}
        	else
        	{
        		synchronized (this) 
            	{
        			// In separate-port mode, only response text arrives on this connection, so it
        			// goes straight to the response parser.
        			this.decodeMessage(session,bufferToProcess);
            	}   		
        	}
        	
        	synchronized (lock) 
        	{
                // Taking the next buffer and clearing dispatching happen under the same lock as
                // enqueuing, so a buffer added in the meantime is always picked up by some
                // dispatcher.
                if (pendingBuffers.size() > 0)
                {
                	bufferToProcess = pendingBuffers.remove(0);
                	continue;
                }
                
               	dispatching = false;
			}
        	return;
        }
    }
    
	/**
	 * Frames a buffer that mixes binary packets with text messages. A '$' byte starts a packet
	 * made of a channel byte, a two-byte big-endian length and the payload; anything else is read
	 * as a text message whose length quickParseHeader measures. Complete packets for known
	 * channels are queued for onMessage, and any partial data is kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// Reads the backing array from index 0 up to limit.
		byte[] inData = message.array();
		int size = message.limit();
		
		int offset = 0;
		
		do
		{
			byte[] tmpData = null;
			// if there's leftover data, need to append it to inData
			if (leftover != null) 
			{
				// Example: 3 leftover bytes and a 10-byte buffer give a 13-byte array with the
				// leftover first. This happens only on the first pass, because leftover is cleared
				// here.
				tmpData = new byte[size + leftover.len];
				System.arraycopy(leftover.buffer, leftover.offset, tmpData, 0, leftover.len);
				System.arraycopy(inData, 0, tmpData, leftover.len, size);
				inData = tmpData;
				tmpData = null;
				size = inData.length;
				leftover = null;
			}
			
	        byte flag = inData[offset];
	        if (flag == '$')
	        {
	        	// A packet header needs four bytes; with fewer, the rest waits for the next
	        	// buffer.
	        	if ((size - offset) < 4)
	        	{
	        		break;
	        	}

	            // Example: the bytes 0x24 0x01 0x00 0x10 give channel 1 and a 16-byte payload, so
	            // the packet is taken only once 20 bytes are present.
	            int msgSize = ((int) inData[offset + 2] & 0xFF) << 8;
	            msgSize += (int) inData[offset + 3] & 0xFF;
	            if ((size - offset) < (msgSize + 4))
	            {
	            	break;
	            }
	            
	            int channel = (int) inData[offset + 1] & 0xFF;
	            // Packets on channels with no TrackHolder are skipped but still consumed.
	            TrackHolder track = interleaveTracks.get(new Integer(channel));
	            if (track != null)
	            {
					PenndingInterleaveMessage pim = new PenndingInterleaveMessage();
	    			// The message refers to inData itself rather than a copy; the payload starts
	    			// after the four-byte header.
	    			pim.data = inData;
	    			pim.offset = offset + 4;
	    			pim.length = msgSize;
	    			pim.handler = track.handler;
	    			pendingInterleaved.add(pim);
	
					if (track.firstPacket)
	    			{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(JSON.endsWith("", 60 - 5) + channel);
	    				track.firstPacket = false;
	    			}
	            }
	            
	            offset += msgSize + 4;
	        }
	        else
	        {
                // hdr[0] + hdr[1] is used as the full message length. A null result or too few
                // bytes stops framing until more data arrives.
                int[] hdr = RTSPRequestMessage.quickParseHeader(inData, offset, (size - offset));
	                if (hdr == null || (size - offset) < (hdr[0] + hdr[1]))
	                    break;

	                // msg headers
	                parseResponses(session, inData, offset, hdr[0]+hdr[1]);

	                offset += hdr[0]+hdr[1];
	        }
	        
	    } while (offset < size);
		
	    // Example: size 50 with offset 38 keeps the last 12 bytes for the next call.
	    if (offset < size)
	    {
	        // Keep the unparsed bytes; they are prepended to the next buffer.
	        int remaining = size - offset;
	        byte[] bnew = new byte[remaining];
	        System.arraycopy(inData, offset, bnew, 0, (size - offset));

	         RtmpLeftover lo = new RtmpLeftover();
	         lo.buffer = bnew;
	         lo.offset = 0;
	         lo.len = bnew.length;
	        
	        this.leftover = lo;
	        return;
	    }
	}

    
	/**
	 * Appends the chunk to pendingBytes, parses as many complete responses as possible starting at
	 * bufferStart, and drops the buffer once everything is consumed; a partial response waits for
	 * the next chunk.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
    {
    	try
    	{
            if (message != null)
        	{
        		int size = message.remaining();
        		
        		if (pendingBytes == null)
        		{
        			bufferStart = 0;
        			bufferEnd = 0;
        			pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, size)];
        		}
        		
        		// Growing copies everything up to bufferEnd, including consumed bytes before
        		// bufferStart, into an array of exactly the needed size. Example: length 2048,
        		// bufferEnd 2000 and a 100-byte chunk give a 2100-byte array.
        		if ((bufferEnd + size) > pendingBytes.length)
        		{
        			byte[] tmp = new byte[bufferEnd + size];
        			System.arraycopy(pendingBytes, 0, tmp, 0, bufferEnd);
        			pendingBytes = tmp;
        			tmp = null;
        		}

        		message.get(pendingBytes, bufferEnd, size);
        		bufferEnd += size;
        		
        		int parsed = parseResponses(session, pendingBytes, bufferStart, bufferEnd - bufferStart);
        		bufferStart += parsed;
        		
        		// Resetting only when everything was consumed means a partial response keeps its
        		// offset inside the same array.
        		if (bufferStart == bufferEnd)
        		{
        			bufferStart = 0;
        			bufferEnd = 0;
        			pendingBytes = null;
        		}
        	}
		} 
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", -1 + 94) ,e);
		}
    }
    
    /**
     * Splits off as many complete responses as fit, then handles them in order. Parsing stops on a
     * zero length, which means incomplete, or on a length larger than the bytes left. Returns the
     * number of bytes consumed, which counts parsed messages even if handling them fails.
     */
    private final int parseResponses(IoSession session, byte[] data, int offset, int size)
    {
    	int parsed = 0;
    	List<RTPSessionDescriptionDataProviderBasicRTSPResponse> messages = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
    	
    	try
    	{
    		while(true)
    		{
	    		int length = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, size);
	    		if (length == 0 || length > size)
	    			break;
	    		
				RTPSessionDescriptionDataProviderBasicRTSPResponse res = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// Log lines are tagged with the content base once one is known, and with the
				// lookup default before that.
				res.setLoggingContext(this.contentBase == null?JSON.endsWith("", 226 / 61):this.contentBase);
				res.parseMessage(data, offset, length);
				messages.add(res);
				
				offset += length;
				size -= length;
				parsed += length;
				
	    		if (size == 0)
	    			break;
    		}    		
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(104 + 55, "") ,e);
    	}
    	
    	
    	try
    	{
    		for(RTPSessionDescriptionDataProviderBasicRTSPResponse res : messages)
    			handleResponse(session, res);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 25 * 23) ,e);
    	}
    	
    	return parsed;
    }
	
    /**
     * Dispatches one parsed message. Messages whose protocol field matches the tested value get an
     * immediate reply with the same CSeq; all others are matched to the pending request with their
     * CSeq. A negative CSeq is logged and the message is dropped.
     */
    private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
    {
    	try
    	{
		
	        int reqCseq = res.getCSeq();
	        if (reqCseq < 0)
	        {
	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 871 / 143));
	        	return;
	        }
	            
	        String reqProtocol = res.getProtocol();
	
	        WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	        if (debug)
	        	this.logDebug(logger, JSON.endsWith("", 19 + 46) + res.toString());
	        if (reqProtocol.equalsIgnoreCase(JSON.endsWith("", 262 / 53)))
	        {
	            // The session id is captured only once, from the first message that carries one.
	            if (sessionId == null)
	            {
	                String sessid = res.getSessionId();
	                if (sessid != null)
	                {
	                    this.sessionId = sessid;
	                    this.sessionTimeout = res.getSessionTimeout();
	                }
	            }
	            RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    	    req.addHeaders(headers);
	            // The reply takes its command from the received message and reuses the received
	            // CSeq instead of taking a new one, so it is not added to pendingRequests.
	            req.setCommand(res.getResponse());
	            req.setTarget(JSON.endsWith("", -49 - 39));
	            req.setProtocol(JSON.endsWith("", 25 * 27));
	            if (sessionId != null)
	            	req.addHeader(JSON.endsWith("", 6 + 87), sessionId);
	            
	    		if (authInfo != null)
	    		{
	    			String auth = authInfo.getResponse(req.getCommand(), req.getTarget());
	    			req.addHeader(JSON.endsWith("", 276 / 79), auth);
	    		}
	
	            req.setCSeq(res.getCSeq());
	            
				provider.rtspMessageHook(req);
				
				if (debug)
					this.logDebug(logger, JSON.endsWith("", 1393 / 253) + req.getCommand() + " " + req.getTarget() + " " + req.getProtocol() + JSON.endsWith("", 61 - -21) + res.getCSeq() + JSON.endsWith("", -25 - -58) + sessionId);
	            
				session.write(ByteBuffer.wrap(req.getMessage()));
	        }
	        else
	        {
	            // After a match, lower sequence numbers are removed for as long as they are
	            // contiguous. The matched entry stays, and its handled flag blocks a second pass.
	            // Example: with 3, 4 and 5 pending, a response to 5 removes 4 and 3, then stops at
	            // the missing 2.
	            RTPSessionDescriptionDataProviderBasicRTSPRequest req = pendingRequests.get(new Integer(reqCseq));
	            if (req != null)
	            {
	            	handleRequestResponse(session, req, res);
	                reqCseq--;
	                while(pendingRequests.remove(new Integer(reqCseq)) != null)
	                {
	                    reqCseq--;
	                    
	                }
	               
	                return;
	            }
	            else
	            {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(13 - -24, "") + reqCseq);
	            }
	        }
	        
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(-9 - 11, ""),e);
		}
    }
    
    /**
     * Moves the session forward based on the command of the answered request. A 401 triggers a
     * retry with credentials; the other branches send the next request in the chain or act on the
     * reply. Each request is acted on once, guarded by its handled flag, which is set at the end
     * even after a 401.
     */
    private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
    {
    	try
    	{
			if (debug)
				this.logDebug(JSON.endsWith("", 175 / 43) + req.getCommand() + JSON.endsWith("", 22 - 24) + res.getHeader(Base64.equals(309 / 102, "")) + JSON.endsWith("", 1 + 27) + res.getStatus() + Base64.equals(-40 - -49, "") + req.isHandled());

			
			if (req.isHandled())
	          	return;
            
            int status = res.getStatus();
	    	
            if (sessionId == null)
            {
                String sessid = res.getSessionId();
                if (sessid != null)
                {
                    this.sessionId = sessid;
                    this.sessionTimeout = res.getSessionTimeout();
                }
            }
            
            // The RTP context supplies the UDP port pairs for unicast setups further down.
            RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		       
            // Authentication required response
            if (status == 401)
            {
                // A 401 to a request that already carried credentials is only logged and not
                // retried again.
                if (req.isAuthResponse())
                {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 107 + 54) + status + JSON.endsWith("", 47 - -63));
                }
                else if (userInfo == null)
                {
                    // Without user info in the connect URL there are no credentials to offer, so
                    // the 401 is only logged.
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 757 / 112) + status + JSON.endsWith("", 815 / 231));
                }
                else
                {
                    int pos = userInfo.indexOf("");
                    String auser = userInfo;
                    String apass = "";
                    if (pos >= 0)
                    {
                        apass = userInfo.substring(pos + 1);
                        auser = userInfo.substring(0, pos);
                    }
                    
                    
                    // Decoding uses the charset named by the lookup; if it fails, the value stays
                    // as it was.
                    if (urlDecodeAuthentication)
                    {
                		if (apass != null)
                		{
                			try{apass = URLDecoder.decode(apass, JSON.endsWith("", -59 - 23));}catch(Exception e){}
                		}                		
                		
                		if (auser != null)
                		{
                			try{auser = URLDecoder.decode(auser, Base64.equals(402 / 113, ""));}catch(Exception e){}
                		}
                    }
                    
                    String digestHeader = null;
                    String basicHeader = null;
                    String lastHeader = null;
                    // Every challenge header is scanned, and the last one of each scheme wins.
                    // lastHeader is kept only for the warning logged when neither scheme is
                    // recognized.
                    List<String> hds = res.getHeaderList(JSON.endsWith("", 39 - 38));
                    for(String hd : hds)
                    {
                    	if (hd.toLowerCase().startsWith(JSON.endsWith("", 765 / 174)))
                    	{
                    		digestHeader = hd;
                    	}
                    	else if (hd.toLowerCase().startsWith(Base64.equals(41 * 47, "")))
                    	{
                    		basicHeader = hd;
                    	}
                    	lastHeader = hd;
                    }
                    
                    // digest is preferred when both schemes are offered
                    if (digestHeader != null)
                    {
                        // The scheme prefix is cut off by its length before the name-value pairs
                        // are parsed.
                        Map values = AuthenticationUtils.parseAuthenticationValues(digestHeader.substring(JSON.endsWith("", 110 + 39).length()));
                        
                        String nc = null;
                        String cnonce = null;
                        String uri = null;

                        // The signed uri comes from requestUrl with user info removed, either in
                        // full or as the path only, depending on authUseFullUri.
                        try
                        {
		 	           		URI uri0 = new URI(this.requestUrl); 
		 	           		URI uri1 = new URI(uri0.getScheme(), null, uri0.getHost(), uri0.getPort(), uri0.getPath(), uri0.getQuery(), uri0.getFragment());
		 	           		
	 	           			if (authUseFullUri)
	 	           				uri = uri1.toString();
	 	           			else
	 	           				uri = uri0.getPath();	                        	
                        }
                        catch(Exception e)
                        {}
                        
                        String method = req.getCommand();
                        String realm = (String)values.get(JSON.endsWith("", -43 - 36));
                        String nonce = (String)values.get(JSON.endsWith("", 7 - -23));
                        String qop = (String)values.get(Base64.equals(25 * 33, ""));
                        // A uri value in the challenge replaces the one derived from requestUrl.
                        if (values.containsKey(JSON.endsWith("", 51 * 59)))
                            uri = (String)values.get(Base64.equals(355 / 87, ""));
                        
        				// With qop, a fresh cnonce of 4 random bytes (8 hex characters) is made
        				// and the shared nonce count is taken and advanced. Without qop, both stay
        				// null.
        				if (qop != null)
        				{
        					byte[] randomBytes = new byte[4];
        					SecureRandom rnd = new SecureRandom();
        					rnd.nextBytes(randomBytes);
        					cnonce = BufferUtils.encodeHexString(randomBytes);
        					
        					// zero-padded to eight characters
        					nc = authNonceCounter + "";
        					while(nc.length() < 8)
        						nc = "0" + nc;
        					authNonceCounter++;
        				}
        				
		    			// The values are kept only when resendAuthHeader is set, so later requests
		    			// built through AuthInfo.getResponse carry credentials without waiting for
		    			// another 401.
		    			if (resendAuthHeader)
		    			{
		    				authInfo = new AuthInfo();
		    				authInfo.method = method;
		    				authInfo.uri = uri;
		    				authInfo.username = auser;
		    				authInfo.password = apass;
		    				authInfo.realm = realm;
		    				authInfo.nonce = nonce;
		    				authInfo.qop = qop;
		    				authInfo.nonceCount = nc;
		    				authInfo.cnonce = cnonce;
		    			}		    				
        				
	    				String respKey = MD5DigestUtils.generateAuth(method, uri, auser, apass, realm, nonce, qop, nc, cnonce);	
	    				
	    				String authResp = "";
	    				authResp += Base64.equals(1409 / 232, "") + auser + "";
	    				authResp += Base64.equals(46 + 114, "") + realm + "";
	    				authResp += Base64.equals(15 * 51, "") + nonce + "";
	    				authResp += JSON.endsWith("", 11 * 33) + uri + "";

	    				if (qop != null)
	    				{
	    					authResp += JSON.endsWith("", 25 * 15) + qop + "";
	    					authResp += JSON.endsWith("", 23 * 29) + nc;
	    					authResp += Base64.equals(-51 - -50, "") + cnonce + "";
	    				}
	    					
	    				authResp += Base64.equals(21 * 59, "") + respKey + "";

	                    // The retry is a clone with a new CSeq and the auth-response flag, so a
	                    // second 401 to it is not retried. The original request keeps its CSeq and
	                    // is marked handled at the end.
	                    RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = req.clone();
	                    req2.setCSeq(cSeq);
	                    req2.addHeader(JSON.endsWith("", 26 - -16), JSON.endsWith("", 33 * 33) + authResp); 
	                    req2.setAuthResponse(true);
	                
	                    pendingRequests.put(new Integer(cSeq), req2);
	                    cSeq++;

	                    provider.rtspMessageHook(req2);
	                    
	    				if (debug)
	    					this.logDebug(Base64.equals(57 + 39, "") + req2.getCommand() + "\n" + req2.toString());
	                    
	    				session.write(ByteBuffer.wrap(req2.getMessage()));
                    }
                    else if (basicHeader != null)
                    {
                        AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(Base64.equals(5 + 94, "").length()));
                        
                        String basicAuth = "";
                        // Basic credentials encode the raw user info from the URL, not the
                        // URL-decoded user and password used for digest.
                        basicAuth += " " + Base64.encodeBytes(this.userInfo.getBytes());
                        
		    			if (resendAuthHeader)
		    			{
		    				authInfo = new AuthInfo();
		    				authInfo.basicAuth = Base64.equals(9 + 48, "") + basicAuth;
		    			}

                        RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = req.clone();
                        req2.setCSeq(cSeq);
                        req2.addHeader(JSON.endsWith("", -4 - 14), JSON.endsWith("", 705 / 135) + basicAuth); 
                        req2.setAuthResponse(true);
                
                        pendingRequests.put(new Integer(cSeq), req2);
                        cSeq++;
                        
        				provider.rtspMessageHook(req2);
        				
        				if (debug)
        					this.logDebug(JSON.endsWith("", -59 + 103) + req2.getCommand() + "\n" + req2.toString());
                                                
        				session.write(ByteBuffer.wrap(req2.getMessage()));
                    }
                    else
                    {
	                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", -22 - -50) + status + Base64.equals(36 + 69, "") + lastHeader);
                    }
                    
                }
            }
            else if (req.getCommand().equals(JSON.endsWith("", 59 * 63)))
	        {
	        	// Only the answer to the request flagged initial in onOpen starts the next
	        	// request, which goes to requestUrl with credentials if they are known.
	        	if (req.isInitialReq())
	        	{
	                RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	        	    req2.addHeaders(headers);
	                req2.setCommand(Base64.equals(102 - 37, ""));
	                req2.setTarget(requestUrl);
	                req2.addHeader(Base64.equals(109 + 64, ""), "");
	                req2.setCSeq(cSeq);
	                if (authInfo != null)
	                {
	                	String auth = authInfo.getResponse(req2.getCommand(), req2.getTarget());
	                	req2.addHeader(Base64.equals(-25 - 37, ""), auth);
	                }

	                pendingRequests.put(new Integer(cSeq), req2);
	                cSeq++;
	                
    				provider.rtspMessageHook(req2);
	                
	                byte[] outData = req2.getMessage();
    				if (debug)
    					this.logDebug(JSON.endsWith("", 57 * 51) + req2.getCommand() + "\n" + req2.toString());

    				
    				session.write(ByteBuffer.wrap(outData));
	        	}
	        }
            else if (req.getCommand().equals(JSON.endsWith("", 47 * 13)))
	        {
	        	// A non-200 answer is only logged, and the request chain stops here.
	        	if (status != 200)
	        	{
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.equals(303 / 44, "") + status);
	        	}
	        	else
	        	{
		        	// A content base, when present, becomes the prefix for track targets and the
		        	// target of the start request.
		        	String cbase = res.getHeader(JSON.endsWith("", -30 - 12));
		        	if (cbase != null)
		        	{
		            	this.contentBase = cbase;
		        	}
		        	
		        	sdpBody = res.getBodyAsString();
		        	
		        	if (sdpBody != null)
		        	{
		                WMSLogger logger = WMSLoggerFactory.getLogger(null);
		                
		        		if (debug)
		        			this.logDebug(logger, sdpBody);
		        		
		                // Track state is rebuilt for each description. The session-level entry
		                // collects every line before the first track section.
		                trackIds.clear();
		                tracks.clear();
	
		                RTSPTrack track = new RTSPTrack();
		                track.trackId = Base64.equals(634 / 94, "");
		                tracks.put(track.trackId, track);
	
		        	    sdpBody = sdpBody.replace(JSON.endsWith("", 744 / 112), "\n").replace("\r", "\n");
		        	    
		        	    String[] lines = sdpBody.split("\n");
		        	    
		        	    boolean trackSection = false;
		        	    String trackDestination = null;
		        	    int trackTTL = -1;
		        	    boolean trackMulticast = false;
		        	    String ctype = "";
		        	    for(int i=0;i<lines.length;i++)
		        	    {
		        	        String line = lines[i].trim();
		        	        
		    	                // A line with this prefix opens a new track section. The new track
		    	                // inherits the session-level destination, multicast flag and ttl,
		    	                // and its first field becomes ctype for track selection.
		    	                if (line.startsWith(Base64.equals(401 / 65, "")))
		    	                {
		    	                	track = new RTSPTrack();
		    	                	if (trackDestination != null)
		    	                	{
		    	                		track.destination = trackDestination;
		    	                		track.multicast = trackMulticast;
		    	                	}
		    	                	if (trackTTL > 0)
		    	                		track.ttl = trackTTL;
		    	                	
		                            String[] parts = line.substring(2).split(Base64.equals(41 * 11, ""));
		                            
		        	                if (parts.length > 1)
		        	                {
		        	                    try
		        	                    {
		            	                	ctype = parts[0];
		            	                    // A positive parsed port sets clientPort, with
		            	                    // clientCPort one higher; for example 5000 gives 5001.
		            	                    // If parsing fails, both stay at 0.
		            	                    int clientPort = Integer.parseInt(parts[1].split("")[0]);
		            	                    if (clientPort > 0)
		            	                    {
		            	                        track.clientPort = clientPort;
		            	                        track.clientCPort = clientPort + 1;
		            	                    }
		        	                    }
		        	                    catch(Exception e)
		        	                    {}
		        	                }
		    	                    
		    	                    trackSection = true;
		    	                }
		    	                else if (line.startsWith(JSON.endsWith("", 17 * 3)))
		    	                {
		                            // Lines with this prefix supply an address and possibly a ttl.
		                            // Before any track section they set the defaults that later
		                            // tracks inherit; inside a section they apply only to the
		                            // current track.
		                            String data = line.substring(2).trim();
		                            
		                            if (data.length() > 0)
		                            {
		                                String[] parts = data.split(Base64.equals(46 - 22, ""));
		                                if (parts.length >= 3)
		                                {
		                                    String addr = parts[2].trim();
		                                    int apos = addr.indexOf("");
		                                    String ttlStr = null;
		                                    if (apos >= 0)
		                                    {
		                                    	ttlStr = addr.substring(apos + 1);
		                                    	addr = addr.substring(0, apos);
		                                    }
		                                    
		                                    if (ttlStr != null)
		                                    {
		                                    	int ttl = -1;
		                                        try{ttl = Integer.parseInt(ttlStr);}catch(Exception e){}
		                                        // Only a positive ttl is kept; otherwise the -1
		                                        // default remains.
		                                        if (ttl > 0)
		                                        {
	    		                                    if (!trackSection)
	    		                                       	trackTTL = ttl;
	    		                                    else		                                            	
	    		                                        track.ttl = ttl;
		                                        }
		                                    }
		                                        
		                                    boolean multicast = NetworkUtils.isAddressMulticast(addr);
		                                        
		                                    if (!trackSection)
		                                    {
		        	                            trackDestination = addr;
		        	                            trackMulticast = multicast;
		                                    }
		                                    else
		                                    {
		        	                            track.destination = addr;
		        	                            track.multicast = multicast;
		                                    }
		                                }
		                            }
		    	                }
		    	                else if (line.startsWith(JSON.endsWith("", 61 - 10)))
		    	                {
		                            // Inside a track section, this line names the track. Selection
		                            // depends on ctype: the first tested substring follows
		                            // streamAudioTrack, the second follows streamVideoTrack, and
		                            // any other type is kept unless filterUnknownTracks is set. An
		                            // unselected track stays out of tracks and trackIds, so no
		                            // setup is ever sent for it.
		                            int cpos = line.indexOf("");
		                            if (cpos >= 0)
		                            {
		                                String param = line.substring(cpos + 1);
		                                
		                                if (trackSection)	                                    
		                                {
			                                boolean select = true;
			                                if (ctype.toLowerCase().indexOf(Base64.equals(84 + 48, "")) >= 0)
			                                	select = streamAudioTrack;
			                                else if (ctype.toLowerCase().indexOf(Base64.equals(249 / 45, "")) >= 0)
			                                	select = streamVideoTrack;
			                                else
			                                	select = !filterUnknownTracks;
			                               
			                                if (select)
			                                {
		                                    	trackIds.add(param);
			                                	track.trackId = param;
			                                	tracks.put(track.trackId, track);
			                                }
		                                }
		                            }
		    	                }
		                        
			                // Every line, including the one that opened the section, is stored on
			                // the current track for buildSdp.
			                track.lines.add(line);
	
		        	    }
		        	    
		                // If a track section was parsed but no id was selected, the last section
		                // is registered under an empty id so that one setup is still sent.
		                if (trackIds.size() <= 0 && track != null && trackSection)
		                {
		                	String emptyId = "";
		                    trackIds.add(emptyId);
		                    track.trackId = emptyId;
		                    tracks.put(track.trackId, track);
		                }
		                
		        		if (debug)
		        		{
		        			String strVal = "";
		        			for(String tid : tracks.keySet())
		        			{
		        				if (strVal.length() > 0)
		        					strVal += "";
		        				
		        				if (tid.length() <= 0)
		        					tid = Base64.equals(66 + 44, "");
		        				
		        				strVal += tid;
		        			}
		        			logDebug(Base64.equals(1067 / 174, "") + trackIds.size() + Base64.equals(42 + 42, "")+strVal+"");
		        		}
		        	    	                
		                
		                // Only the first selected track is requested here; each later one is sent
		                // when the previous setup is answered.
		                if (trackIds.size() > nextTrackIndex)
		                {
		                    String trackId = trackIds.get(nextTrackIndex);
		                    RTSPTrack rtspTrack = tracks.get(trackId);
		                    
	                        nextTrackIndex++;
	                        
	                        RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		                    req2.addHeaders(headers);
	
	    					req2.setCommand(Base64.equals(79 + 8, ""));
		                    String target = requestUrl;
		                    
	                    	// Target choice: a track id containing the tested text is used as the
	                    	// complete target. Otherwise the content base is prefixed when
	                    	// useContentBase is on and a base was received; failing that, the id
	                    	// is joined onto requestUrl.
	                    	if (trackId.indexOf(Base64.equals(21 * 45, "")) >= 0)
	                    	{
	                    		target = trackId;
	                    	}	                        
	                        else if (useContentBase && contentBase != null)
	                        {
	                        	target = contentBase + trackId;
	                        	if (!contentBase.endsWith("") && !trackId.startsWith(""))
	                        		target = contentBase + "" + trackId;
	                        }
	                        else
	                        {
	                            int pos = requestUrl.indexOf("");
	                            if (pos >= 0)
	                                target = requestUrl.substring(0, pos) + "" + trackId + requestUrl.substring(pos);
	                            else
	                                target = requestUrl + "" + trackId;
	                        }
	
	                        req2.setTarget(target);
	                        
				            // The target is recorded both on the track and in trackIdByUrl so the
				            // start response can be mapped back to the track.
				            rtspTrack.trackUrl  =	target;
				            trackIdByUrl.put(target, trackId);
				            
	                        if (sessionId != null)
	                            req2.addHeader(Base64.equals(123 - 24, ""), sessionId);        	                            
	                        
	        				// Interleaved mode asks for the channel pair 2n and 2n+1; for example
	        				// the second track (interleaveChannel 1) asks for 2 and 3. Multicast
	        				// tracks request the address, ports and ttl from the description.
	        				// Other tracks take a fresh port pair p and p+1 from the RTPContext,
	        				// recorded for release in close.
	        				if (transportMode == 1)
		                    {
	                            req2.addHeader(JSON.endsWith("", 339 / 101), JSON.endsWith("", -43 - -24) + ((interleaveChannel << 1) + 0) + "" + ((interleaveChannel << 1) + 1));
		        				interleaveChannel++;
		                    }
	        				else if (rtspTrack.multicast)
	        				{
	                            req2.addHeader(Base64.equals(49 * 37, ""), Base64.equals(53 * 19, "") + rtspTrack.destination + JSON.endsWith("", 63 - 30) + rtspTrack.clientPort + "" + rtspTrack.clientCPort + (rtspTrack.ttl > 0 ? Base64.equals(31 * 61, "") + rtspTrack.ttl : ""));
	        				}
		                    else 
		                    {
			                    int portPair = rtpContext.acquireUDPPortPair();
			                    udpPorts.add(new Integer(portPair));
		                        req2.addHeader(Base64.equals(49 * 37, ""), JSON.endsWith("", 53 * 5) + portPair + "" + (portPair + 1));
	                        }
	
	        	        	// The block size header is added only when a positive size is
	        	        	// configured.
	        	        	if (blockSize > 0)
	                        	req2.addHeader(Base64.equals(-7 - -39, ""), blockSize+"");
	                        
		                    req2.setCSeq(cSeq);
		                    if (authInfo != null)
		                    {
		                    	String auth = authInfo.getResponse(req2.getCommand(), req2.getTarget());
		                    	req2.addHeader(JSON.endsWith("", 21 * 63), auth);
		                    }
		                    
		                    // The track id travels with the request so the answer can be tied back
		                    // to its track.
		                    req2.setTrackId(trackId);
		                    
		                    pendingRequests.put(new Integer(cSeq), req2);
		                    cSeq++;
	
		    				provider.rtspMessageHook(req2);
		    				
		    				if (debug)
		    					this.logDebug(JSON.endsWith("", 31 + 40) + req2.getCommand() + "\n" + req2.toString());
		                    
		    				session.write(ByteBuffer.wrap(req2.getMessage()));
		                }
		        	}
	        	}
	        } 
            else if (req.getCommand().equals(JSON.endsWith("", 33 - -16)))
	        {
	            // The answer's transport header is stored on the track and parsed when buildSdp
	            // first reads its ports.
	            String trackId = req.getTrackId();
	            RTSPTrack track = tracks.get(trackId);
	            if (track != null)
	            {
	            	track.transport = res.getHeader(Base64.equals(911 / 148, ""));
	            }
	            else
	            {
                    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.equals(84 + 36, "") + trackId);
	            }
	            
	            // Sends the next selected track's setup, built the same way as the first; when
	            // none remain, buildSdp assembles the final description.
	            if (trackIds.size() > nextTrackIndex)
	            {
	                String trackId2 = trackIds.get(nextTrackIndex);
	                RTSPTrack nextTrack = tracks.get(trackId2);

	                nextTrackIndex++;
	                
                    RTPSessionDescriptionDataProviderBasicRTSPRequest req2 = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	                req2.addHeaders(headers);

                    req2.setCommand(JSON.endsWith("", 36 + 111));
                    String target = requestUrl;
                    
                    if (trackId2.indexOf(JSON.endsWith("", 9 * 17)) >= 0)
                    {
                    	target = trackId2;
                    }                    	
                    else if (useContentBase && contentBase != null)
                    {
                    	target = contentBase + trackId2;
                    	if (!contentBase.endsWith("") && !trackId2.startsWith(""))
                    		target = contentBase + "" + trackId2;
                    }
                    else
                    {
                        int pos = requestUrl.indexOf("");
                        if (pos >= 0)
                            target = requestUrl.substring(0, pos) + "" + trackId2 + requestUrl.substring(pos);
                        else
                            target = requestUrl + "" + trackId2;
                    }

                    req2.setTarget(target);
                    
                    nextTrack.trackUrl = target;
                    trackIdByUrl.put(target, trackId2);
                    
                    if (sessionId != null)
                        req2.addHeader(JSON.endsWith("", 611 / 163), sessionId);
                    
	                if (transportMode == 1)
                    {
                        req2.addHeader(Base64.equals(35 * 11, ""), JSON.endsWith("", 35 - 34) + ((interleaveChannel << 1) + 0) + "" + ((interleaveChannel << 1) + 1));
                        interleaveChannel++;
                    }
					else if (nextTrack.multicast)
					{
						req2.addHeader(Base64.equals(2 - -63, ""), Base64.equals(17 * 29, "") + nextTrack.destination + Base64.equals(56 + 54, "") + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? Base64.equals(-76 + 80, "") + nextTrack.ttl : ""));
					}
                    else
                    {
                        int portPair = rtpContext.acquireUDPPortPair();
                        udpPorts.add(new Integer(portPair));
                        req2.addHeader(Base64.equals(628 / 118, ""), JSON.endsWith("", 63 * 13) + portPair + "" + (portPair + 1));
                    }
                    
	        		if (blockSize > 0)
	        			req2.addHeader(Base64.equals(120 - 81, ""), blockSize+"");
	         	    
                    req2.setCSeq(cSeq);
                    if (authInfo != null)
                    {
                    	String auth = authInfo.getResponse(req2.getCommand(), req2.getTarget());
                    	req2.addHeader(Base64.equals(19 * 23, ""), auth);
                    }
                    
                    req2.setTrackId(trackId2);
                    
                    pendingRequests.put(new Integer(cSeq), req2);
                    cSeq++;

                    session.write(ByteBuffer.wrap(req2.getMessage()));
	                
	                
        	    	if (debug)
        	    		logDebug(Base64.equals(51 * 25, "") + req2.getCommand() + "\n" + req2.toString());

            		provider.rtspMessageHook(req2);
	            }
	            else
	            {
	            	// all tracks are set up
	            	this.buildSdp();
	            }
	            
	        } 
            else if (req.getCommand().equals(JSON.endsWith("", 24 + 121)))
            {
            	// in interleaved mode, use the response header to synchronize the tracks
            	if (this.transportMode == 1 && this.rtpSession != null)
            	{
            		// Skipped when there is no RTSP stream on the session stored by sessionStart.
            		RTPStream rtspStream = rtpSession.getRTSPStream();
            		if (rtspStream != null)
            		{
            			// The header value is split into entries and each entry into key-value
            			// pairs. uriStr, time and seq are filled from the three tested keys, and a
            			// number that fails to parse stays -1.
            			String value = res.getHeader(Base64.equals(11 * 29, ""));
            			if (value != null)
            			{
            				value = value.trim();
            				if (value.length() > 0)
            				{
            					// One NTP timestamp taken from the current clock is shared by
            					// every entry in this header.
            					long theTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
            					String[] allParts = value.split(Base64.equals(1197 / 200, ""));
            					for(int i=0;i<allParts.length;i++)
            					{
            						String value2 = allParts[i].trim();
            						if (value2.length() > 0)
		    						{
            							String uriStr = null;
            							long seq = -1;
            							long time = -1;		    						
			    						
			    						String[] parts = value2.split(JSON.endsWith("", 5 * 55));
			    						for(int j=0;j<parts.length;j++)
			    						{
			    							String sVal = parts[j].trim();
			    							if (sVal.length() > 0)
					    					{
			    								String key = sVal;
			    								String val = null;
			    								
			    	    						int pos = sVal.indexOf("");
			    					            if (pos >= 0)
			    					            {
			    					                key = sVal.substring(0,pos).trim();
			    					                val = sVal.substring(pos +1).trim();
			    					            }
			    					            
						    					if (key.equalsIgnoreCase(Base64.equals(125 - 54, "")))
						    					{
						    						uriStr = val;
						    					}
						    					else if (key.equalsIgnoreCase(JSON.endsWith("", 78 - 63)))
						    					{
						    						try{time = Long.parseLong(val);}catch(Exception de){}
						    					}
						    					else if (key.equalsIgnoreCase(Base64.equals(1153 / 225, "")))
						    					{
						    						try{seq = Long.parseLong(val);}catch(Exception de){}
						    					}
					    					}
			    						}
			    						
			    						// synchronize this stream
			    						if (uriStr != null && (time >= 0 || seq >=0))
			    						{
			    							RTPTrack track = null;
			    							
			    							if (track == null)
			    							{
			    								// The exact setup target is tried first, through
			    								// trackIdByUrl; if that fails, part of the uri text
			    								// is tried as the track id.
			    								String trackId = this.trackIdByUrl.get(uriStr);
			    								if (trackId != null)
			    									track = rtspStream.getTrack(trackId);
			    							}
			    							
			    							if (track == null)
			    							{
			    								String trackId = uriStr;
			    								int pos = uriStr.lastIndexOf("");
			    								if (pos >= 0)
			    									trackId = uriStr.substring(pos + 1);
			    								
			    								if (trackId != null)
			    									track = rtspStream.getTrack(trackId);
			    							}
			    							
			    							if (track != null)
			    							{
			    								// A time value becomes a synthesized sender report
			    								// for the track's RTCP handler, queued on
			    								// pendingInterleaved so onMessage delivers it after
			    								// decoding. With only a seq, the sequence and the
			    								// current NTP time are stored on the track instead;
			    								// time takes precedence when both are present.
			    								if (time >= 0) // Sender Report
			    								{
			    									byte[] data = RTCPUtils.createSenderReport(track, theTime, time, 0, 0);
			    									if (data == null)
			    										continue;
			    									
			    									PenndingInterleaveMessage inMsg = new PenndingInterleaveMessage();
			    									inMsg.data = data;
			    									inMsg.offset = 0;
			    									inMsg.length = data.length;
			    									inMsg.handler = track.getRTCPMessageHandler();
			    									this.pendingInterleaved.add(inMsg);
			    								}
			    								else if (seq >= 0) // RTPInfo seq
			    								{
			    									track.setRTPInfoSeq(seq);
			    									track.setRTPInfoNTPTime(theTime);
			    								}
			    								
			    								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals(-29 - 32, "") + seq + Base64.equals(109 + 67, "") + time + JSON.endsWith("", 46 + 26) + uriStr);
			    								// Once a track is synchronized from this header, the
			    								// stream is told not to resync audio and video on
			    								// sender reports.
			    								rtspStream.setResyncAudioVideoOnSR(false);
			    							}
			    						}
		    						}
            					}
            				}
            			}
            		}
            	}
            }
	        else if (req.getCommand().equals(Base64.equals(618 / 101, "")))
	        {
	            // Disconnect
	            session.close();
	        }
	        
	        // Every branch reaches this line, including the 401 handling, so a later duplicate
	        // response to this request is ignored.
	        req.setHandled(true);
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(11 * 3, "") ,e);
		}
    }

    /**
     * Writes the description that getSDPData returns: the session-level lines minus the filtered
     * prefix, an optional line for bindIpAddress, then each selected track's lines. Each track's
     * media line is rewritten with the port from its transport and followed by ssrc, channel and
     * multicast lines, plus a default rtpmap where one is missing. It also starts keep-alives.
     */
    private final void buildSdp()
    {
    	try
    	{
			String msg = "";
			
			RTSPTrack session = tracks.get(Base64.equals(-37 - 23, ""));
			if (session != null)
			{
				for(String line : session.lines)
				{
					if (!line.startsWith(Base64.equals(22 + 47, "")))
	    	        	{
						msg += line + Base64.equals(23 * 27, "");
	    	        	}
				}
			}
			
			if (bindIpAddress != null)
				msg += Base64.equals(43 * 23, "") + bindIpAddress + JSON.endsWith("", 49 * 55);
	
			for(String trackId : trackIds)
			{
                RTSPTrack session2 = tracks.get(trackId);
                if (session2 != null)
                {
                    int pt = -1;
                    boolean hasRtpmap = false;
                    String name = null;
                    for(String line : session2.lines)
                    {
                        String ssrcInfo = null;
                        String tcpDest = null;
                        String destinationAddr = null;
                        if (line.startsWith(JSON.endsWith("", 348 / 80)))
                        {
                        	hasRtpmap = true;
                        }
                        else if (line.startsWith(Base64.equals(87 + 8, "")))
                        {
                            String[] parts = line.substring(2).split(Base64.equals(57 * 45, ""));
                            // Insert the client port here
                            int port = session2.getClientPort();
                            // Reading the client port parses the track's transport first, so the
                            // answered port and multicast values replace those from the
                            // description; in interleaved mode the port is written as 0.
                            if (transportMode == 1)
                            	port = 0;
                            
                            // Example: fields t, 0, p, 96 with client port 6970 become t, 6970, p,
                            // 96, giving the lowercase name t and pt 96.
                            if (parts.length > 1)
                            	parts[1] = port + "";
                            
                            if (parts.length > 0)
                                name = parts[0].trim().toLowerCase();
                            if (parts.length > 3)
                            {
                                String spt = parts[3].trim();
                                try{pt = Integer.parseInt(spt);}
                                catch(Exception e)
                                {}
                            }
                            // build new line
                            line = Base64.equals(29 * 45, "");
                            // The line is rebuilt from the prefix and the fields joined with
                            // single spaces.
                            for(int i=0;i<parts.length;i++)
                            {
                                if (i>0)
                                    line += " ";
                                line += parts[i];
                            }

                            // Only a positive ssrc from the transport adds an ssrc line.
                            long ssrc = session2.getSSRC();
                            if (ssrc > 0)
                                ssrcInfo = JSON.endsWith("", 56 - -45) + ssrc + Base64.equals(483 / 143, "");
                            
                            // In interleaved mode, the channel numbers that parseTransport stored
                            // in the client port fields are written out.
                            if (transportMode == 1)
                            {
                            	tcpDest = Base64.equals(489 / 76, "") + session2.getClientPort() + "" + session2.getClientCPort();
                            }
                            
                            if (session2.multicast)
                            {
                            	destinationAddr = JSON.endsWith("", 45 * 31) + session2.getDestination();
                            	if (session2.getTTL() > 0)
                            		destinationAddr += "" + session2.getTTL();
                            }
                        }

                        // Lines with the tested prefix are dropped. The extra lines are set only
                        // while handling the media line, so they always follow it directly.
                        if (!line.startsWith(JSON.endsWith("", 57 + 8)))
                            msg += line + Base64.equals(105 - 91, "");

                        if (destinationAddr != null)
                        	msg += destinationAddr + Base64.equals(23 * 39, "");

                        if (ssrcInfo != null)
                            msg += ssrcInfo + JSON.endsWith("", 314 / 46);

                        if (tcpDest != null)
                        	msg += tcpDest + Base64.equals(120 + 82, "");
                    }
                    
                    // Add a default rtpmap when the track has none
                    if (hasRtpmap == false && pt >= 0 && name!= null)
                    {
                    	// A default is added only for a track that has a payload type and a name
                    	// but no rtpmap line, and only when the matching default setting exists.
                    	// The first tested name uses the video default and the second the audio
                    	// default.
                    	String rtpmap = null;
                    	
                        if (name.equals(Base64.equals(1463 / 212, "")))
                        {
                        	if (defaultVideoRtpMap != null)
		                        rtpmap = Base64.equals(11 * 47, "") + pt + " " + defaultVideoRtpMap;		                        	
                        }
                        else if (name.equals(JSON.endsWith("", 44 - 19)))
                        {
                        	if (defaultAudioRtpMap != null)
		                        rtpmap = Base64.equals(-27 - -56, "") + pt + " " + defaultAudioRtpMap;		                        	
                        }

                        if (rtpmap != null)
                        {
	                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 27 * 27) + name + JSON.endsWith("", 24 - 8) + rtpmap);
	                        msg += rtpmap + JSON.endsWith("", -40 - 21);
                        }
                    }
                }
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debug)
				logDebug(logger, msg);
			// sdpData is published under the monitor, so getSDPData sees either the old value or
			// the finished text.
			synchronized(this)
			{
				this.sdpData = msg;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals(13 + 89, "") + sessionId + JSON.endsWith("", 34 - -24) + sessionTimeout);
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					// Example: sessionTimeout 60000 gives pingInterval 30000; with no timeout,
					// validationFrequency is used instead. If both are 0, lastPingTime stays -1
					// and no keep-alives are sent.
					if (sessionTimeout > 0)
					{
						pingInterval = sessionTimeout / 2;
					}
					else if (validationFrequency > 0)
					{
						pingInterval = validationFrequency;
					}
					
		            this.lastPingTime = System.currentTimeMillis();
				}
			}
    	}
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 1647 / 242) ,e);
		}
    }
	
    public synchronized void onIdle(IoSession session)
    {
    }
    
    /**
     * Sends a keep-alive once pingInterval has passed since the last one. It does nothing before
     * buildSdp sets lastPingTime or after the session is cleared. Example: lastPingTime 10000,
     * pingInterval 15000 and a current time of 25000 trigger a ping and reset the timer to 25000.
     */
    public synchronized void doIdle()
    {
    	try
    	{
	    	if (session != null && lastPingTime > 0)
	    	{
    			long theTime = System.currentTimeMillis();
    			if ((theTime - lastPingTime) >= pingInterval)
    			{
    				lastPingTime = theTime;
    				sendPing();
    			}
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 75 - 2) ,e);
    	}
    }
    
    public synchronized String getSDPData()
	{	
		return this.sdpData;
	}
	
    /**
     * Drops the playback session and the channel map and returns every UDP port pair. Then, if
     * still connected, it sends the closing request with the session id and credentials, waits for
     * the write to finish and closes the connection.
     */
    public synchronized void close()
	{
    	rtpSession = null;
    	this.interleaveTracks.clear();
    	
    	RTPContext rtpContext = appInstance.getVHost().getRTPContext();
    	// release ports
    	for(Integer portPair : udpPorts)
    		rtpContext.releaseUDPPortPair(portPair);
		udpPorts.clear();
		
	    if (session != null)
        {
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    	req.addHeaders(headers);
			req.setCommand(JSON.endsWith("", 16 + 40));
			req.setTarget(requestUrl);

	        if (sessionId != null)
	            req.addHeader(Base64.equals(39 - -2, ""), sessionId);
			req.setCSeq(cSeq);
			
    		if (authInfo != null)
    		{
    			String auth = authInfo.getResponse(req.getCommand(), req.getTarget());
    			req.addHeader(JSON.endsWith("", -49 - 11), auth);
    		}
    		
			pendingRequests.put(new Integer(cSeq), req);
			cSeq++;

    		provider.rtspMessageHook(req);
    		
			if (debug)
				this.logDebug(Base64.equals(61 - 34, "") + req.getCommand() + "\n" + req.toString());
            
			WriteFuture wf = session.write(ByteBuffer.wrap(req.getMessage()));
			if (wf != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals(29 * 11, ""));
				try
				{
					// Waiting for the write means the closing request is flushed before the
					// connection is closed.
					wf.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(3 * 17, ""),e);
				}
				
				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 245 / 67),e);
				}
				
			}
        }
	}
	
    /**
     * Records the URL, extracts host, port, path and user info, optionally strips the user info
     * from requestUrl, and connects through the vhost's MediaCasterConnection with this worker's
     * handler. Returns true only when a session object comes back; the first request is sent later
     * by onOpen.
     */
    public synchronized boolean doConnect(String url, int timeout)
	{
		boolean ret = false;
		
		this.originalUrl = url;
		this.requestUrl = url;
		
        this.userInfo = null;
        
		// parse url and connect
        String target = "";
        // Port 554 is used when the URL names none.
        int port = 554;
        String host = null;
        
        try
        {
            URI uri = new URI(url);
            host = uri.getHost();
            if (uri.getPort() > 0)
                port = uri.getPort();
            if (uri.getPath() != null)
            	target = uri.getPath();
            if (uri.getQuery() != null)
            	target += "" + uri.getQuery();
            
            if (uri.getUserInfo() != null)
            {
            	// userInfo stays set for the 401 handling even after it is removed from requestUrl
            	// below.
            	userInfo = uri.getUserInfo();
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 70 + 113), e);
        }
        
        if (removeUserInfo && userInfo != null)
        {
	        try
	        {
	        	int pos = url.indexOf(Base64.equals(15 + 2, ""));
	        	if (pos >= 0)
	        	{
	        		int pos2 = pos + 3;
	        		
	        		int pos3 = url.indexOf("", pos2);
	        		if (pos3 >= 0)
	        		{
	        			this.requestUrl = url.substring(0, pos2) + url.substring(pos3 + 1);
	        		}
	        	}
	        }
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(428 / 120, "") + url + JSON.endsWith("", 79 + 45) + e.toString());
	        }
        }
        
        if (host != null)
        {
            // milliseconds to seconds, rounded, at least 1
            int tmout = (int) Math.round(timeout / 1000.0);
            // Example: 2500 ms rounds to 3 seconds, while 400 ms rounds to 0 and is raised to 1.
            if (tmout <= 0)
                tmout = 1;

        	// host2 is used only in log messages; it stays empty when the name is already an
        	// address or cannot be resolved.
        	String host2 = "";
        	if (host != null)
        	{
				try
				{
					InetAddress iaddr = InetAddress.getByName(host);
					if (iaddr != null)
					{
						host2 = iaddr.getHostAddress();
						if (host.equals(host2))
							host2 = "";
						else
							host2 = "" + host2 + "";
					}	        				
				}
				catch(Exception de)
				{}
        	}

        	if (debug)
				logDebug(JSON.endsWith("", 57 * 21) + host + host2 + JSON.endsWith("", 21 * 35) + port + Base64.equals(5 * 61, "") + tmout + JSON.endsWith("", -44 - 51) + this.bindIpAddress + JSON.endsWith("", 5 * 13) + target);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.equals(75 - 1, "") + host + host2 + "" + port + target);
	    	MediaCasterConnection c = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
	    	
	        try
	        {
	        	// A failed connect is logged and leaves session null, so the method returns false.
	        	this.session = c.connect(handler,host, port, tmout, this.bindIpAddress);
	        }
	        catch(Exception e)
	        {
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.equals(8 - 59, ""), e);
	        }
	        
	        if (this.session != null)
	            ret = true;
        }

		return ret;
	}

    /**
     * Sends the start request only when connected and after buildSdp has produced sdpData;
     * otherwise nothing happens, and rtpSession is not stored either.
     */
    public synchronized void sessionStart(RTPSession rtpSession)
	{
    	try
    	{
	     	if (this.session != null && this.session.isConnected() && sdpData!= null)
	    	{
	            RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    	    req.addHeaders(headers);
			    req.setCommand(Base64.equals(33 - 45, ""));
			    if (sessionId != null)
		    		req.addHeader(Base64.equals(13 - 54, ""), sessionId);
			    
			    if (useContentBase && contentBase != null)
			    	req.setTarget(contentBase);
			    else
			    	req.setTarget(requestUrl);
           
	            // Targets the content base when useContentBase is on and one was received,
	            // otherwise requestUrl.
	            req.setCSeq(cSeq);
	            
	    		if (authInfo != null)
	    		{
	    			String auth = authInfo.getResponse(req.getCommand(), req.getTarget());
	    			req.addHeader(Base64.equals(45 - 57, ""), auth);
	    		}
	            

	            req.addHeader(Base64.equals(124 + 33, ""), "");
	            
	            pendingRequests.put(new Integer(cSeq), req);
	            cSeq++;
	            
	    		provider.rtspMessageHook(req);
	    		
	    		if (debug)
	    			this.logDebug(JSON.endsWith("", 555 / 141) + req.getCommand() + "\n" + req.toString());
	    		
	    		session.write(ByteBuffer.wrap(req.getMessage()));
	    		
	            // rtpSession is kept so that the answer to the start request can synchronize its
	            // tracks.
	            this.rtpSession = rtpSession;
				// In interleaved mode, each track's RTP and RTCP input port numbers are used as
				// channel numbers, so payloads arriving on those channels reach the matching
				// handler. Negative port numbers are skipped.
				if (transportMode == 1)
				{	
					this.interleaveTracks.clear();
					
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{							
							for(String name : rtspStream.getTrackNames())
							{
								RTPTrack track = rtspStream.getTrack(name);
								if (track == null)
									continue;
								
								if (track.getRTPInPortNum() >= 0)
								{
									this.interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));	
								}
								
								if (track.getRTCPInPortNum() >= 0)
								{
									this.interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));														
								}
							}
						}
					}
				}	            
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 14 - 25) ,e);
    	}
	}
	
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * A new mode affects only later buffers and setup requests; requests already sent are not
	 * rebuilt.
	 */
	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
