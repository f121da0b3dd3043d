/*
 * Serves an HTTP streaming protocol over a raw TCP connection: manifest and bootstrap playlists,
 * media fragments and a cross-domain policy file. service is the entry point. A housekeeping tick
 * (message type 3) replays a parked request or enforces the idle and stalled-write limits. Any
 * other message goes to serviceMsg, which routes by URL shape to onPlaylist, onMediaFile or
 * onCrossdomain. The playlist and fragment handlers resolve the application context, session and
 * stream name, then take a DVR, live or VOD path; when data is not ready they park the request on
 * the connection's RtmpSessionInfo for the next tick, otherwise an unanswered request gets 404.
 * Shared mutable state lives in the cross-domain cache fields and the inherited origin check
 * timestamp.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * The adapter also acts as its own session factory: it passes itself to getOrCreateSession, so
 * sessions created there come from createHTTPSessionInstance. init must run before any request is
 * serviced, because every DVR path casts the dvrPlayerAdapter that init installs.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{

	/**
	 * All logging goes through this class's logger, except one fragment debug message that is
	 * logged under ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

    /**
     * When true, request URLs, routing results and written byte counts are logged at info level.
     * init derives it from adapter and vhost properties and forces it on when the logger has debug
     * enabled.
     */
    protected boolean debugLog = false;
    /**
     * Gates the per-chunk trace message at the top of getDvrChunk.
     */
    protected boolean dvrLog = false;

    /**
     * Minimum age in milliseconds of the cached policy text before onCrossdomain rereads the file.
     * The test is strict, so a read at t=1000 is reused at t=6000 and reread at t=6001.
     */
    public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * A parked request that is still pending once this many milliseconds have passed since its
     * creation is dropped with a 404 during a service tick.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle limit in milliseconds for connections marked close-on-idle by their latest request.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit for all other connections. It is also the stall limit while the queued write byte
     * count stays unchanged.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Default content types. init replaces each one from adapter properties, keeping the default
     * when the property is absent.
     */
    protected String playlistMimeType = JSON.endsWith("", -48 - 14);
    protected String videoMimeType = JSON.endsWith("", 41 - 1);
    protected String audioAACMimeType = JSON.endsWith("", 16 + 54);
    protected String audioMP3MimeType = Base64.equals(1 - -4, "");
    protected String keyMimeType = Base64.equals(547 / 162, "");

    /**
     * Policy file path. It may hold variables that getCrossdomainFile expands once.
     * crossdomainResolved records that the expansion happened, lastCrossdomainRead is -1 until the
     * first read, and crossdomainStr stays null until a read succeeds.
     */
    protected String crossdomainPath = Base64.equals(121 - 79, "");
    protected boolean crossdomainResolved = false;
    protected long lastCrossdomainRead = -1;
    protected String crossdomainStr = null;

    /**
     * Names of the query parameters whose values, when present and numeric, override the session's
     * play start, duration, seek and ngrp values in onPlaylist.
     */
    protected String playStartQueryParameter = Base64.equals(-64 - 26, "");
    protected String playDurationQueryParameter = JSON.endsWith("", 29 * 63);
    protected String playSeekQueryParameter = Base64.equals(1096 / 167, "");
    protected String ngrpQueryParameter = JSON.endsWith("", 122 - 106);
    
    /**
     * Query parameter names that buildTimedTextRequest looks up to fill caption language and
     * caption filename selections.
     */
    protected String captionLanguageQueryParameter = Base64.equals(74 + 125, "");
	protected String captionFilenameQueryParameter = Base64.equals(21 - 14, "");

    /**
     * Calls the superclass init first, then overrides every field from properties. Each
     * getProperty call passes the current field value as its default, so an absent key leaves the
     * compiled default in place.
     */
    public void init()
    {
        super.init();

        this.setSessionProtocol(2);

        // onPlaylist, onMediaFile and getDvrChunk all cast this field to DvrPlayerAdapterSanJose,
        // so a subclass that replaces it must keep that type.
        this.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

        // Only the raw path is read here. Variable expansion waits for the first
        // getCrossdomainFile call, which needs the vhost name and home path.
        this.crossdomainPath = this.properties.getPropertyStr(JSON.endsWith("", 47 * 23), this.crossdomainPath);

        this.playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 60 + 105), this.playlistMimeType);
        this.videoMimeType = getProperties().getPropertyStr(Base64.equals(51 * 7, ""), this.videoMimeType);
        this.audioAACMimeType = getProperties().getPropertyStr(Base64.equals(55 * 15, ""), this.audioAACMimeType);
        this.audioMP3MimeType = getProperties().getPropertyStr(Base64.equals(43 - 34, ""), this.audioMP3MimeType);
        this.keyMimeType = getProperties().getPropertyStr(Base64.equals(57 * 7, ""), this.keyMimeType);

        // Integer properties for the parked-request timeout and the two TCP limits that service
        // applies on each tick.
        this.requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 119 + 13), this.requestTimeout);

        this.tcpTimeToLive = getProperties().getPropertyInt(Base64.equals(11 - -27, ""), this.tcpTimeToLive);
        this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.equals(29 - 12, ""), this.tcpKeepAliveTimeout);

        this.playStartQueryParameter = getProperties().getPropertyStr(Base64.equals(47 + 73, ""), this.playStartQueryParameter);
        this.playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 37 * 53), this.playDurationQueryParameter);
        this.playSeekQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 1173 / 232), this.playSeekQueryParameter);

        this.ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 38 - 2), this.ngrpQueryParameter);
        
        this.captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.equals(37 * 43, ""), this.captionLanguageQueryParameter);
        this.captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.equals(810 / 210, ""), this.captionFilenameQueryParameter);
        
        // debugLog is decided in order. First the adapter property, then two vhost properties,
        // each overriding the earlier value only when it is set; finally the logger's debug level
        // can force it on.
        this.debugLog = getProperties().getPropertyBoolean(Base64.equals(971 / 204, ""), this.debugLog);
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 51 - -26), this.debugLog);

        // Allow this to be configured at the vhost level.
        this.debugLog = this.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 1128 / 252), this.debugLog);

        // Debug logging enabled on this logger turns tracing on whatever the properties say.
        if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
            this.debugLog = true;
    }


    /**
     * Method canHandle.
     * @param url - incoming URL
     * @return boolean
     */
    public boolean canHandle(String url)
    {
    	// Anything from the separator onward is cut off before matching, so text in the query
    	// cannot make the adapter claim a URL.
    	int queryIndex = url.indexOf("");
    	if (queryIndex >= 0)
    		url = url.substring(0, queryIndex);
    	
        // The base class match is tried first. Only when it fails does the substring check below
        // give the adapter a second chance to accept the URL.
        boolean resp = super.canHandle(url);

        if (!resp)
        	resp = url.indexOf(Base64.equals(85 - 9, "")) >= 0;

        if (this.debugLog)
            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 3 - 12) + url + Base64.equals(59 * 3, "") + resp);

        return resp;
    }

    /**
     * Method service. Handles messages arriving on the TCP connection; messages of type 3 retry a pending request
     * or check the connection for idle and stalled-write timeouts and touch its HTTP sessions.
     * @param conn - IoSession
     * @param msg - RtmpRequestMessage
     * @param msgOut - RtmpResponseMessage
     */
    public void service(IoSession conn, RtmpRequestMessage msg, RtmpResponseMessage msgOut)
    {
        // The clock is read once, and the same value drives the timeout checks and the session
        // touches for the whole call.
        long curTime = System.currentTimeMillis();

        // Type 3 messages are housekeeping ticks rather than client requests. They either replay a
        // parked request or check the connection's health.
        if (msg.getType() == 3)
        {
            // The per-connection state object is stored as a connection attribute. It carries the
            // parked request, the close-on-idle flag, the stall tracker and the HTTP sessions
            // bound to the connection.
            RtmpSessionInfo rtmpInfo = (RtmpSessionInfo)conn.getAttribute(JSON.endsWith("", 1470 / 243));

            // Check for a pending request.
            RtmpRequestMessage msgLast = rtmpInfo.getAndClearPendingRequest();
            if (msgLast != null)
            {
                this.serviceMsg(curTime, conn, msgLast, msgOut);

                // Check timeout.
                if (rtmpInfo.isPendingRequest() && curTime - msgLast.getCreateTime() > this.requestTimeout)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 822 / 160) + this.requestTimeout);
                    rtmpInfo.getAndClearPendingRequest();
                    msgOut.setResponseCode(404);
                }
            }
            else
            {
                // closed records whether the keep-alive or stall checks closed the connection on
                // this tick, so that the sessions are not touched afterwards.
                boolean closed = false;
                long idleTime = (curTime - conn.getLastIoTime());
                long bytesToWrite = conn.getScheduledWriteBytes();
                // Nothing is queued for writing. The stall tracker is reset to -1 and the plain
                // idle limit applies. For example, with an idle time of 600 ms, a close-on-idle
                // connection (limit 500) is closed, while a keep-alive connection (limit 5000)
                // stays open.
                if (bytesToWrite <= 0)
                {
                    rtmpInfo.setLastBytesToWriteBytes(-1);
                    if (rtmpInfo.isCloseOnIdle())
                    {
                        if (idleTime >= this.tcpTimeToLive)
                        {
                            conn.close();
                        }
                    }
                    else
                    {
                        if (idleTime >= this.tcpKeepAliveTimeout)
                        {
                            closed = true;
                            conn.close();
                        }
                    }
                }
                else
                {
                    // Bytes are still queued, so a stall is checked for instead of idleness. A new
                    // or changed queued count restarts the timer. For example, 1200 bytes queued
                    // at t=0 and still 1200 at t=5001 closes the connection, but a drop to 800 at
                    // t=3000 restarts timing from 3000.
                    long lastBytesToWriteBytes = rtmpInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = rtmpInfo.getLastBytesToWriteTimecode();
                    if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
                    {
                        rtmpInfo.setLastBytesToWriteBytes(bytesToWrite);
                        rtmpInfo.setLastBytesToWriteTimecode(curTime);
                    }
                    else
                    {
                        if (curTime - lastBytesToWriteTimecode > this.tcpKeepAliveTimeout)
                        {
                            closed = true;
                            conn.close();
                        }
                    }
                }

                if (!closed)
                {
                    // Each HTTP session bound to this connection is touched with the tick time.
                    // This is what keeps sessions alive while the TCP connection is healthy.
                    for (IHTTPStreamerSession httpStreamerSession : rtmpInfo.getHTTPSession())
                        httpStreamerSession.touch(curTime);
                }
            }
        }
        else
            this.serviceMsg(curTime, conn, msg, msgOut);
    }

    /**
     * Routes one request to its handler. Any exception is caught and logged here, so a failing
     * request does not propagate into the connection's message loop; the handlers set their own
     * response codes.
     */
    public void serviceMsg(long curTime, IoSession conn, RtmpRequestMessage msg, RtmpResponseMessage msgOut)
    {
    	try
    	{
			RtmpSessionInfo rtmpInfo = (RtmpSessionInfo)conn.getAttribute(Base64.equals(368 / 61, ""));
			String url = msg.getPath();
			// A single trailing character of the given kind is trimmed before logging and routing.
			if (url.endsWith(Base64.equals(43 * 39, "")))
				url = url.substring(0, url.length()-1);
	        if (this.debugLog)
	            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 11 - -43) + url);

	        // Wraps the raw messages. The handlers later cast req and resp back to these types for
	        // byte ranges and the raw request, so they must receive these wrappers.
	        HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(msg);
	        HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(msgOut);

	        // Check for a valid request.
	        if (this.checkValidRequest(httpRequest, httpResponse))
	        {
	            IVHost vhost = msg.getVHost();
	            
	            // A specific value of this header, compared ignoring case, marks the connection
	            // close-on-idle, so service then applies tcpTimeToLive. The flag is rewritten on
	            // every request, so the latest request decides.
	            String connectionStr = httpRequest.getHeader(JSON.endsWith("", 39 * 7));
	            boolean closeOnIdle = false;
	            if (connectionStr != null && connectionStr.equalsIgnoreCase(JSON.endsWith("", 18 - 14)))
	                closeOnIdle = true;
	            rtmpInfo.setCloseOnIdle(closeOnIdle);

	            // The query part is removed before suffix matching, so routing depends only on the
	            // path.
	            int queryIndex = url.indexOf("");
	        	if (queryIndex >= 0)
	        		url = url.substring(0, queryIndex);
	            
	            // Routing order matters. The two playlist suffixes are tested first, and only one
	            // of them sets f4mRequest. Then a fragment marker anywhere in the path, then the
	            // policy file suffix. Other paths get no response code from this method.
	            if (url.endsWith(Base64.equals(23 * 33, "")) || url.endsWith(JSON.endsWith("", 66 - 42)))
	            	this.onPlaylist(curTime, conn, vhost, httpRequest, httpResponse, url.endsWith(Base64.equals(-36 - 55, "")));
	            else if (url.indexOf(Base64.equals(31 * 39, "")) >= 0)
	            	this.onMediaFile(curTime, conn, vhost, httpRequest, httpResponse);            	
	            else if (url.endsWith(Base64.equals(384 / 95, "")))
	            	this.onCrossdomain(curTime, conn, vhost, httpRequest, httpResponse);
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(39 - 34, ""), e);
    	}
    }

    /**
     * Returns the given session unchanged when there is one. Otherwise it builds a fresh session
     * filled from the request but not stored anywhere, so resolveStreamName always has a session
     * object to read request details from.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest req)
    {
    	IHTTPStreamerSession httpStreamerSession = httpSession;
    	if (httpStreamerSession == null)
    	{
    		httpStreamerSession = new HTTPStreamerSessionSanJose();
    		if (req != null)
    			httpStreamerSession.extractHTTPRequestInfo(req);
    	}
    	return httpStreamerSession;
    }
    
    /**
     * Expansion runs at most once, and only once a vhost is available. The expanded path
     * overwrites crossdomainPath, so later calls build the File from it directly. Without a vhost
     * the raw path is used, and expansion is tried again on the next call.
     */
    public File getCrossdomainFile()
    {
        if (!this.crossdomainResolved && this.vhost != null)
        {
            Map<String, String> map = new HashMap<String, String>();
            map.put(JSON.endsWith("", 35 + 33), this.vhost.getName());
            map.put(JSON.endsWith("", 259 / 42), this.vhost.getHomePath());
            this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, map);
            this.crossdomainResolved = true;
        }

        File crossdomainFile = new File(this.crossdomainPath);
        return crossdomainFile;
    }

    /**
     * Serves the policy file from a cache that is refreshed at most every
     * CROSSDOMAIN_READ_FREQUENCY ms. A missing or empty policy answers 404. Errors while reading
     * or responding are logged and never reach the caller.
     */
    public void onCrossdomain(long curTime, IoSession conn, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        try
        {
            // A read happens when nothing is cached yet or the cache is stale. If the file does
            // not exist, lastCrossdomainRead is not updated, so each request checks again, and any
            // text cached earlier is still served.
            if (this.crossdomainStr == null || curTime - this.lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
            {
                File crossdomainFile = getCrossdomainFile();
                if (crossdomainFile.exists())
                {
                    BufferedReader br = null;
                    try
                    {
                        StringBuffer sb = new StringBuffer();
                        String st = null;
                        br = new BufferedReader(new FileReader(crossdomainFile));
                        // readLine drops line terminators. Each line is re-terminated with a
                        // newline, so CRLF files are served with LF endings and the text always
                        // ends with a newline.
                        while ((st = br.readLine()) != null)
                            sb.append(st + "\n");
                        // The cache is replaced only after the whole file has been read. A failure
                        // part way through keeps the earlier text, and lastCrossdomainRead is
                        // still advanced, so the next attempt waits a full interval.
                        this.crossdomainStr = sb.toString();
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        if (br != null)
                        {
                            try
                            {
                                br.close();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }

                    this.lastCrossdomainRead = curTime;
                }
            }

            // A policy that is null or empty leads to 404 rather than an empty 200.
            boolean respond = true;
            if (this.crossdomainStr == null)
                respond = false;
            else if (this.crossdomainStr.length() == 0)
                respond = false;

            try
            {
                if (respond)
                {
                    // Three fixed response headers come first. The body is then written through
                    // setResponseBody so client byte ranges are honoured, using the platform
                    // default charset for getBytes.
                    resp.setHeader(Base64.equals(8 - 46, ""), "");
                    resp.setHeader(Base64.equals(29 * 21, ""), "");
                    resp.setHeader(JSON.endsWith("", -65 - -13), "");
                    this.setResponseBody(this.crossdomainStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
                }
                else
                {
                    resp.setResponseCode(404);
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(5 * 53, ""), e);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 33 * 57), e);
        }
    }
    
    /**
     * Answers manifest (f4mRequest) and bootstrap requests. Every exit is a break out of the
     * playlistRequest block to a single tail: if no response was written, pendingResponse parks
     * the raw request for the next tick, otherwise the answer is 404. The work runs in three
     * phases: a readiness check per mode, session validation, then building the playlist text or
     * bootstrap bytes.
     */
    public void onPlaylist(long curTime, IoSession conn, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean f4mRequest)
    {
    	boolean responded = false;
    	boolean pendingResponse = false;

        RtmpSessionInfo rtmpInfo = (RtmpSessionInfo)conn.getAttribute(JSON.endsWith("", 1044 / 200));

        String sessionId = null;

        // Filled by determineDvrStreamVersion while streams are checked, and stored in the
        // DvrSessionInfo of a session that has none. Later requests of that session then read the
        // same recording versions.
        HashMap<String, String> dvrVersionMap = new HashMap<String, String>();
        DvrPlaylistRequest dvrPlaylistRequest = null;
        IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

        // Keep for exception reporting.
        String url = "";
        IHTTPStreamerApplicationContext httpStreamerAppContext = null;

        HTTPStreamerSanJoseRequestContext httpStreamerSanJoseRequestContext = new HTTPStreamerSanJoseRequestContext();
        // The context starts as a manifest request (10) and is switched to 11 below for bootstrap
        // requests, before modules are notified.
        httpStreamerSanJoseRequestContext.setRequestType(10);
        httpStreamerSanJoseRequestContext.setRequest(req);

        playlistRequest:
        {
        try
    	{
        	// The request address is taken from a header, not from the message path. Without that
        	// header nothing runs and the tail answers 404.
        	String originURLHeader = req.getHeader(JSON.endsWith("", 542 / 153));
        	if (originURLHeader != null)
        	{
        		String originURL = HTTPStreamerUtils.urlDecode(originURLHeader);
        		// One trailing character of the given kind is trimmed before the URL is parsed
        		// into application, instance, stream and query.
        		if (originURL.endsWith(Base64.equals(818 / 212, "")))
        			originURL = originURL.substring(0, originURL.length()-1);
        		
		    	// Get app name, path and query.
        		SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(originURL, 1);
        		String appName = sanjoseURL.getAppName();
    	    	String appInstance = sanjoseURL.getAppInstanceName();
    			String streamName = sanjoseURL.getStreamName();
    	    	req.getHeader(JSON.endsWith("", 944 / 145));
    	    	
    	    	String urlQueryStr = sanjoseURL.getQueryStr();
                
            	Map<String, String> queryMap = HTTPUtils.splitQueryStr(urlQueryStr);

            	// Stream name whose first bootstrap request gets recorded in the session.
            	String abstStreamName = null;
            	
            	url = "" + originURL + JSON.endsWith("", -58 - -47) + appName + "" + appInstance;
            	
    	    	// Looks up the streamer context for the application and instance with the create
    	    	// flag set. A null result is only logged, and the tail answers 404.
    	    	httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
    	    	if (httpStreamerAppContext == null)
    	    	{
    	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(632 / 190, "") + url + Base64.equals(140 / 37, "") + appName + "" + appInstance);
    	    	}
    	    	else
    	    	{
        			IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();

        			// The thread context is set to the application instance before any
        			// application-specific work runs.
        			setThreadContext(appInstanceObj);

    	    		// The query is filtered by the application context and reassembled. It is
    	    		// computed before the session id is added to queryMap, so that entry never
    	    		// reaches the URLs rewritten into the playlist.
    	    		String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryMap));
    	    		String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
    	    		String bitrateStr = null;
    	    		
        			vhost.getHTTPStreamerContext();

    	    		// Determine if this is a streaming repeater.
    	    		boolean isLive = this.isLive(appInstanceObj);
    	    		boolean isRepeater = this.isRepeater(appInstanceObj);
    	    		boolean isDvr = this.isDvr(appInstanceObj, queryMap);
    	    		
    	    		// The DVR identifier depends on both flags and selects which DVR stream
    	    		// managers are looked up.
    	    		String dvrId = this.determineDvrId(isDvr, isRepeater);
    	    		
    	        	TimedTextRequest timedTextRequest = this.buildTimedTextRequest(appInstanceObj, queryMap);

					// Bootstrap URLs carry a fragment id that gives the session id and bitrate.
					// bitrateStr stays null when parsing fails or the bitrate is 0 or less, and
					// bitrateStrToStreamName then receives null.
					if (!f4mRequest)
					{
						httpStreamerSanJoseRequestContext.setRequestType(11);
						
						SanJoseFragmentId fid = SanJoseFragmentId.parseURL(originURL, false);
						if (fid != null)
						{
							sessionId = fid.getSessionId();
							if (fid.getBitrate() > 0)
								bitrateStr = fid.getBitrate() + "";
						}
					}
					
                    // The origin check runs at most once every 5000 ms across all requests. The
                    // timestamp is stored before checking, so a failed check is not rerun within
                    // the window. Any failure, including exceptions from the lookups, is rethrown
                    // as LicensingException.
                    boolean wowzaHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
                    if (wowzaHTTPOrigin)
                    {
                    	if (this.lastHTTPOriginLicenseCheck < 0 || (curTime - this.lastHTTPOriginLicenseCheck) > 5000)
                    	{
                    		this.lastHTTPOriginLicenseCheck = curTime;
                    		try
                    		{
	                    		String tmpSinfoStr = (String)MediaStreamBase.sinfo.get("");
	                    		byte[] lBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	                    		String lSINFOStr = RTMPRequestAdapter.fS(lBytes, tmpSinfoStr);
	                    		if (lSINFOStr.indexOf(JSON.endsWith("", 25 * 45) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lSINFOStr.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.equals(933 / 230, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	                    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    		}
                    		catch (Exception e)
                    		{
                    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    		}
                    	}
                    }
                    
                    // The session may come back null, and later steps test for that. didCreate
                    // distinguishes a brand-new session from one found by id.
                    HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, wowzaHTTPOrigin, isDvr, curTime);
                    IHTTPStreamerSession httpStreamerSession = getSessionResponse.httpStreamerSession;
                    boolean isNewSession = getSessionResponse.didCreate;

                    // Set during the readiness check and reused during the build phase, so an
                    // index is normally loaded once per request.
                    IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = null;
    	    		
					// Do a pre-flight check to determine if we are ready on this DVR stream.
					if (isDvr)
					{
						// The readiness checks resolve names with a throwaway session, so they
						// work the same whether or not a real session exists.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(this.createPhantomSessionIfNeeded(null, req), appInstanceObj, isRepeater, streamName);
						if (nameParts == null || nameParts.resolvedName == null)
							break playlistRequest;

						// With content type 2 the name leads to an index that lists several stream
						// names. Every listed stream must be ready before the multi-bitrate
						// playlist can be built.
						if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							if (this.doesFileExist(httpStreamerAppContext, streamName, nameParts.streamExt, nameParts.resolvedName, this.createPhantomSessionIfNeeded(null, req)) == false)
								break playlistRequest;

							if (httpStreamerSession != null)
								httpStreamerSanJoseIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
							else
								httpStreamerSanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, nameParts.streamExt, nameParts.resolvedName);

							// An index with no bitrates or no stream names is answered with 404,
							// not parked.
							if (httpStreamerSanJoseIndex == null || httpStreamerSanJoseIndex.getBitrates().isEmpty())
								break playlistRequest;
							
							List<String> streamNames = httpStreamerSanJoseIndex.getStreamNames();
                	        if (streamNames == null || streamNames.isEmpty())
                	        	break playlistRequest;

                	        Iterator<String> streamIter = streamNames.iterator();
                	        List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
                	        // Each listed stream starts its repeater if needed, then needs a
                	        // stream manager (created if absent) and a loaded store. A miss sets
                	        // pendingResponse but continues, so every repeater is started in a
                	        // single pass.
                	        while (streamIter.hasNext())
                	        {
                	        	String currentStreamName = streamIter.next();
                	        	
							    // If repeating, start the DVR repeater.
							    if (isRepeater)
							        this.startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, currentStreamName));

				        		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, currentStreamName, true);
				        		if (dvrStreamManager == null)
				        		{
				        			pendingResponse = true;
				        			continue;
				        		}

				        		String dvrStreamVersion = null;
				            	// An existing session reuses the version names and playlist
				            	// request pinned in its DvrSessionInfo, so all of its requests
				            	// read the same recording. Otherwise a version is determined and
				            	// recorded in dvrVersionMap.
				            	if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = null;
        							if (httpStreamerSession != null)
        								dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
        							if (dvrSessionInfo != null)
        							{
        								dvrStreamVersion = dvrSessionInfo.getStreamVersionName(currentStreamName, false);
        								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
        							}
								}

								if (dvrStreamVersion == null)
									dvrStreamVersion = this.determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, currentStreamName);

				            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
				            	if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
				            	{
				            		pendingResponse = true;
				            		continue;
				            	}

				            	dvrStreamStoreList.add(dvrStreamStore);
				        	}

							if (pendingResponse)
								break playlistRequest;
							
							// The playlist request is derived from the query only when the session
							// has none. A null result parks the request rather than failing it.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryMap);
							
							if (dvrPlaylistRequest == null)
							{
								pendingResponse = true;
								break playlistRequest;
							}
							
							// Alignment is computed across the index's bitrates and stores. The
							// build phase and the saved session info reuse it, so fragments for
							// different bitrates line up.
							if (dvrPlaylistAlignment == null)
								dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpStreamerSanJoseIndex.getBitrates(), dvrStreamStoreList);
							
							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
							{
								pendingResponse = true;
								break playlistRequest;
							}
						}
						else
						{
							// For a single DVR stream, a missing manager or an unloaded store
							// parks the request only when repeating; otherwise the tail answers
							// 404.
							if (isRepeater)
								this.startDvrRepeat(httpStreamerAppContext, nameParts.repeaterName);

							String resolvedStreamName = nameParts.resolvedName;
				    		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedStreamName, true);
				    		if (dvrStreamManager == null)
				    		{
						    	if (isRepeater)
						    		pendingResponse = true;
						    	break playlistRequest;
				    		}

				    		String resolvedDvrStreamVersion = null;
			            	if (!isNewSession)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									resolvedDvrStreamVersion = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (resolvedDvrStreamVersion == null)
								resolvedDvrStreamVersion = this.determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, resolvedStreamName);

			            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(resolvedDvrStreamVersion);
							if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
							{
						    	if (isRepeater)
						    		pendingResponse = true;
						    	break playlistRequest;
							}

							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryMap);
							if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pendingResponse = true;
								break playlistRequest;
							}
						}
					}
					else if (isRepeater && isLive)
					{
						MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();

						HTTPStreamerStreamNameParts nameParts = resolveStreamName(this.createPhantomSessionIfNeeded(null, req), appInstanceObj, isRepeater, streamName);
						if (nameParts.resolvedName == null)
							break playlistRequest;

						if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							if (httpStreamerSession != null)
								httpStreamerSanJoseIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
							else
								httpStreamerSanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, nameParts.streamExt, nameParts.resolvedName);
							
							if (httpStreamerSanJoseIndex == null)
								break playlistRequest;
							
							List<String> streamNames = httpStreamerSanJoseIndex.getStreamNames();
							Iterator<String> streamIter = streamNames.iterator();
							while (streamIter.hasNext())
							{
								String currentStreamName = streamIter.next();
								if (isRepeater)
									this.startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstanceObj, null, currentStreamName));
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);
					            if (liveStreamPacketizer == null)
					            {
					            	pendingResponse = true;
					            	continue;
					            }
					            
				            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;		
				            	if (!liveStreamPacketizerSanJose.isPlaylistReady())
				            		pendingResponse = true;
							}
							if (pendingResponse)
								break playlistRequest;
						}
						else
						{
							if (isRepeater)
								this.startLiveStreamRepeat(httpStreamerAppContext, nameParts.repeaterName);
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
				            if (liveStreamPacketizer == null)
				            {
								pendingResponse = true;
								break playlistRequest;
				            }
				            
			            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;		
			            	if (!liveStreamPacketizerSanJose.isPlaylistReady())
			            	{
							    pendingResponse = true;
							    break playlistRequest;
			            	}
						}
					}
					else if (isLive)
					{
						MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();
						
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(this.createPhantomSessionIfNeeded(null, req), appInstanceObj, isRepeater, streamName);
						if (nameParts.resolvedName == null)
							break playlistRequest;

						if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) != 2)
						{
							abstStreamName = nameParts.resolvedName;
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
				            if (liveStreamPacketizer == null)
				            {
						    	if (isRepeater)
						    		pendingResponse = true;
						    	break playlistRequest;
				            }
				            
			            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			            	if (liveStreamPacketizerSanJose.isPlaylistReady() == false)
			            	{
							    pendingResponse = true;
							    break playlistRequest;
			            	}
						}
					}
					
					// See if we have a high-level resolved name yet.
					HTTPStreamerStreamNameParts nameParts = resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession, req), appInstanceObj, isRepeater, streamName);
					if (nameParts.resolvedName != null)
					{
			        	if (httpStreamerSession == null)
						{
			        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(612 / 109, "") + originURL + Base64.equals(533 / 149, "") + appName + "" + appInstance);
						}
						else
						{
							// Only a new session takes the resolved stream name and extension, so
							// an existing session keeps what it first played.
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(nameParts.streamExt);
								httpStreamerSession.setStreamName(nameParts.resolvedName);
							}
							
							// Save the context for this session.
							if (isDvr)
							{
								// DVR context is saved once per session, or when missing. It
								// stores the pinned versions, the playlist request and the
								// alignment id that later requests read back.
								if (httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
								{
									String mbrAlignmentId = null;
									if (dvrPlaylistAlignment != null)
										mbrAlignmentId = dvrPlaylistAlignment.getId();
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceObj, dvrId, dvrVersionMap, dvrPlaylistRequest, mbrAlignmentId));
								}
							}

							// Add the session id to the query map.
							queryMap.put(JSON.endsWith("", 675 / 101), httpStreamerSession.getSessionId());

				            if (httpStreamerSession != null)
				            	httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
				            
				            boolean sessionActive = false;
				            boolean sessionAccepted = false;
							if (httpStreamerSession != null)
							{
								// Validation yields two flags. A request that is not validated or
								// not active gets 403 with the 4xx headers.
								HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstanceObj, nameParts.resolvedName, nameParts.streamExt, urlQueryStr, JSON.endsWith("", 55 * 53), httpStreamerSession, req.getRemoteAddr(), curTime, isDvr, isLive);
								sessionAccepted = httpStreamerSessionValid.isValidated;
								sessionActive = httpStreamerSessionValid.isActive;
							}
							
							if (!sessionAccepted)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(530 / 168, ""));
								resp.setResponseCode(403);
								this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								responded = true;
							}
							else if (!sessionActive)
							{
								resp.setResponseCode(403);
								this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								responded = true;
							}
							else
							{
								// The create notification fires once per session, because the flag
								// is cleared when it is read.
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstanceObj);

								// Modules are told of every accepted request before the accept and
								// redirect flags are checked, so a module can reject or redirect
								// the session here.
								this.notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstanceObj, httpStreamerSanJoseRequestContext);

								if (!httpStreamerSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									responded = true;
								}
								else if (httpStreamerSession.isRedirectSession() == true)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(53 + 9, "") + originURL + JSON.endsWith("", 112 - 31) + httpStreamerSession.getSessionId() + JSON.endsWith("", 16 - 13) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									responded = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									resp.setResponseCode(403);
									this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									responded = true;
								}
								else
								{
									// Send playlist data to client.
									String sessionQueryStr = httpStreamerSession.getUserQueryStr();
									// The session's user query is appended to the filtered query,
									// with a separator added only when the filtered query is not
									// empty.
									if (sessionQueryStr != null)
									{
										if (filteredQueryStr.length() > 0)
											filteredQueryStr += "";
										filteredQueryStr += sessionQueryStr;
									}

									// Session values are the defaults, and query parameters
									// override them. A value that does not parse, such as "abc"
									// for the start parameter, is ignored and the session value is
									// kept.
									long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();									
									long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
									
									String ngrp = httpStreamerSession == null? null : httpStreamerSession.getVODTranscodeNGRP();
									String ngrpStr = queryMap.get(this.ngrpQueryParameter);
									if (ngrpStr != null)
										ngrp = ngrpStr;
									
									String playStartStr = queryMap.get(this.playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch (Exception e) {}
									}

									String playDurationStr = queryMap.get(this.playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch (Exception e) {}
									}

									String playSeekStr = queryMap.get(this.playSeekQueryParameter);
									if (playSeekStr != null)
									{
										try
										{
											playSeek = Long.parseLong(playSeekStr);
										}
										catch (Exception e) {}
									}
									
									String playlistStr = null;
									byte[] outData = null;
									// -1 and null mean no debug headers. They are set only when
									// fragment-error debugging is enabled on the application
									// context.
									int abstBootstrapVersion = -1;
					            	long[] chunkRange = null;
					            	int responseMediaChunkIndex = 0;
									
					            	// The build phase repeats the lookups of the readiness check
					            	// with the real session. Stream managers are now fetched
					            	// without creating them, and a non-repeater miss is logged and
					            	// answered with 404.
					            	if (isDvr)
									{
										if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
										{
											if (this.doesFileExist(httpStreamerAppContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession) == false)
												break playlistRequest;
											
											if (httpStreamerSession != null)
											{
												httpStreamerSanJoseIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
												if (httpStreamerSanJoseIndex == null)
													break playlistRequest;
												
												List<String> streamNames = httpStreamerSanJoseIndex.getStreamNames();
		                    	        		// Every stream in the index is added to the
		                    	        		// session's allowed domain strings. For repeaters
		                    	        		// the streams are also locked through the DVR
		                    	        		// packetizer and repeater so they stay available.
		                    	        		httpStreamerSession.addStreamDomainStrs(streamNames);
		                    	        		if (isRepeater)
		                    	        			httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
											}

											// Stores are gathered again in index order. A missing
											// store parks the request only when repeating;
											// otherwise it is logged and the request ends with
											// 404.
											if (f4mRequest)
											{
												DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
												if (dvrSessionInfo != null)
													dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
					                    	        
					                    	    Iterator<String> streamIter = httpStreamerSanJoseIndex.getStreamNames().iterator();
												boolean allStoresReady = true;
				                    	        List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
				                    	        while (streamIter.hasNext())
				                    	        {
				                    	        	String currentStreamName = streamIter.next();
				                    	        	
									        		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, currentStreamName, false);
									        		if (dvrStreamManager == null)
									        		{
									        			allStoresReady = false;
									        			if (isRepeater)
									        			{
									        				pendingResponse = true;
									        				continue;
									        			}
									        			
											        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(90 - 63, ""), JSON.endsWith("", 36 - 19), originURL, currentStreamName));
									        			continue;
									        		}

									        		String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, currentStreamName);
									            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									            	if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
									            	{
									            		allStoresReady = false;
									            		if (isRepeater)
									            		{
									            			pendingResponse = true;
									            			continue;
									            		}
									            		
									            		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 33 + 83), JSON.endsWith("", 19 + 101), originURL, currentStreamName, streamVersion));
									            		continue;
									            	}

									            	dvrStreamStoreList.add(dvrStreamStore);
									        	}
					                    	        
												if (!allStoresReady)
													break playlistRequest;
												
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryMap);
												
												if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
												{
													allStoresReady = false;
													pendingResponse = true;
												}
											
												if (!allStoresReady)
													break playlistRequest;
												
												// The multi-bitrate manifest uses the session's DVR
												// info, the playlist request and the alignment found
												// in the readiness check. A null manifest ends the
												// request with 404.
												playlistStr = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, originURL, appInstanceObj, dvrSessionInfo, nameParts.resolvedName, httpStreamerSanJoseIndex, dvrPlaylistRequest, dvrPlaylistAlignment);
												if (playlistStr == null)
													break playlistRequest;
											}
											else
											{
												// A bootstrap serves a single bitrate, mapped from
												// bitrateStr. A null mapped name leaves outData
												// null, which parks a repeater request and answers
												// 404 otherwise.
												String resolvedName = httpStreamerSanJoseIndex.bitrateStrToStreamName(bitrateStr);
												if (resolvedName != null)
												{
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedName, false);
										    		if (dvrStreamManager == null)
										    		{
										    			if (isRepeater)
												    	{
												    		pendingResponse = true;
												    		break playlistRequest;
												    	}
										    			
											        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(49 * 35, ""), Base64.equals(45 * 51, ""), originURL, resolvedName));
											        	break playlistRequest;
										    		}
									        		
									        		String streamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedName);
									            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									            	if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
									            	{
									            		if (isRepeater)
											            {
											            	pendingResponse = true;
											            	break playlistRequest;
											            }
									            		
											        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 12 - -59), Base64.equals(-36 - 14, ""), originURL, resolvedName, streamVersion));
											        	break playlistRequest;
									            	}

													outData = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest, dvrPlaylistAlignment);
												}
											}
										}
										else
										{
											// Single-stream DVR: the store must be loaded and its
											// playlist ready. Then a manifest string or bootstrap
											// bytes is produced from it, and a null result ends
											// with 404.
											String resolvedStreamName = nameParts.resolvedName;
								    		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, resolvedStreamName, false);
								    		if (dvrStreamManager == null)
								    		{
								    			if (isRepeater)
									            {
									            	pendingResponse = true;
									            	break playlistRequest;
									            }
								    			
									        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 712 / 115), JSON.endsWith("", 1142 / 217), originURL, resolvedStreamName));
									        	break playlistRequest;
								    		}
								    		
			            	        		String resolvedDvrStreamVersion = this.getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, resolvedStreamName);
							            	IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(resolvedDvrStreamVersion);
							            	if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
								            {
								            	if (isRepeater)
								            	{
								            		pendingResponse = true;
								            		break playlistRequest;
								            	}
								            	
								            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 49 * 31), Base64.equals(61 + 81, ""), originURL, resolvedStreamName, resolvedDvrStreamVersion));
								            	break playlistRequest;
								            }
									
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = this.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryMap);
											if (!this.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
											{
												pendingResponse = true;
												break playlistRequest;
											}
								
											if (f4mRequest)
											{
												playlistStr = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
												if (playlistStr == null)
													break playlistRequest;
											}
											else
											{
												outData = ((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
												if (outData == null)
													break playlistRequest;
											}
										}
									}
									else if (isLive)
					            	{										
										// Live build. For an index, the listed streams feed a
										// multi-bitrate manifest or a single-bitrate bootstrap;
										// otherwise the one packetizer supplies both.
										MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();            
										if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
										{
											httpStreamerSanJoseIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
											if (httpStreamerSanJoseIndex == null)
												break playlistRequest;

											if (httpStreamerSession != null)
											{
												List<String> streamNames = httpStreamerSanJoseIndex.getStreamNames();
		                    	        		httpStreamerSession.addStreamDomainStrs(streamNames);
		                    	        		if (isRepeater)
		                    	        			httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
											
											if (f4mRequest)
											{
												// Only ready packetizers are gathered, in index
												// order. Any missing or unready stream aborts the
												// manifest; the request is parked when
												// pendingResponse was set and answered with 404
												// otherwise.
												Map<String, LiveStreamPacketizerSanJose> streamPacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
												
												List<String> streamNames = new ArrayList<String>();
												boolean allReady = true;
												
												Iterator<String> streamIter = httpStreamerSanJoseIndex.getStreamNames().iterator();
												while (streamIter.hasNext())
												{
													String currentStreamName = streamIter.next();
													ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(currentStreamName, super.liveStreamPacketizer, false);
										            if (liveStreamPacketizer == null)
										            {
														allReady = false;
												    	if (isRepeater)
												    	{
												    		pendingResponse = true;
												    		continue;
												    	}
											            
												    	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 31 * 63) + originURL + Base64.equals(45 * 21, "") + nameParts.resolvedName);
												    	continue;
										            }
										            
									            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
				                                	if (liveStreamPacketizerSanJose.isPlaylistReady() == false)
		                                        	{
		                                        		allReady = false;
		                                        		pendingResponse = true;
		                                        		continue;
		                                        	}
				                                	
													streamPacketizerMap.put(currentStreamName, liveStreamPacketizerSanJose);
													streamNames.add(currentStreamName);
												}
												if (!allReady)
													break playlistRequest;
												
												playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameParts.resolvedName, httpStreamerSanJoseIndex, streamNames, streamPacketizerMap);
											}
											else
											{
												String resolvedName = httpStreamerSanJoseIndex.bitrateStrToStreamName(bitrateStr);
												if (resolvedName != null)
												{
													abstStreamName = resolvedName;
													ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false);
										            if (liveStreamPacketizer == null)
										            {
													    if (isRepeater)
											            {
											            	pendingResponse = true;
											            	break playlistRequest;
											            }
											            
											            WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 9 * 11) + originURL + Base64.equals(-28 - 47, "") + nameParts.resolvedName);
											            break playlistRequest;
										            }
										            
									            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
									            	// Bootstrap data and the debug chunk range and
									            	// version are read while holding the packetizer's
									            	// lock object, so they come from the same packetizer
									            	// state.
									            	Object liveStreamPacketizerSanJoseLockObj = liveStreamPacketizerSanJose.getLock();
				                                	// The first bootstrap request for this stream in the
				                                	// session gets start data and later ones get full
				                                	// data. The switch happens through
				                                	// addFirstABSTRequest once the response is written.
				                                	boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
				                    				synchronized(liveStreamPacketizerSanJoseLockObj)
													{
				                    					if (firstABSTRequest)
				                    						outData = liveStreamPacketizerSanJose.getABSTStartData();
				                                		else
				                                			outData = liveStreamPacketizerSanJose.getABSTFullData();

				                                		if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
				                                		{
				                                			chunkRange = liveStreamPacketizerSanJose.getChunkRange();
				                                			abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
				                                		}
													}
												}
											}
										}										
										else
										{
											abstStreamName = nameParts.resolvedName;
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
								            if (liveStreamPacketizer == null)
								            {
										    	if (isRepeater)
										    	{
										    		pendingResponse = true;
										    		break playlistRequest;
										    	}
									            
										    	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1378 / 209) + originURL + Base64.equals(452 / 95, "") + nameParts.resolvedName);
										    	break playlistRequest;
								            }
								            
							            	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
		                                	if (liveStreamPacketizerSanJose.isPlaylistReady() == false)
		                                	{
		                                		pendingResponse = true;
		                                		break playlistRequest;
		                                	}

							            	// A live manifest comes straight from the packetizer.
							            	// A bootstrap follows the same first-request rule
							            	// under the packetizer lock as the index case.
							            	if (f4mRequest)
							            		playlistStr = liveStreamPacketizerSanJose.getPlaylistStr();
							            	else
							            	{
								            	Object liveStreamPacketizerSanJoseLockObj = liveStreamPacketizerSanJose.getLock();
			                                	boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpStreamerSession).isFirstABSTRequest(abstStreamName);
			                    				synchronized(liveStreamPacketizerSanJoseLockObj)
												{
			                    					if (firstABSTRequest)
			                    						outData = liveStreamPacketizerSanJose.getABSTStartData();
			                                		else
			                                			outData = liveStreamPacketizerSanJose.getABSTFullData();
			
			                                		if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
			                                		{
			                                			chunkRange = liveStreamPacketizerSanJose.getChunkRange();
			                                			abstBootstrapVersion = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
			                                		}
												}
										    }
										}
									}
									// VOD request.
									else
									{	
										// VOD: the index is built from the play window, timed text
										// selection and ngrp. It yields either the manifest text
										// or the bootstrap bytes for the requested bitrate.
										if (this.doesFileExist(httpStreamerAppContext, streamName, nameParts.streamExt, nameParts.resolvedName, httpStreamerSession) == false)
											break playlistRequest;
										
										IHTTPStreamerSanJoseIndex vodIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
										if (vodIndex == null)
											break playlistRequest;
										
										if (f4mRequest)
											playlistStr = vodIndex.getPlaylistStr();
										else
							            	outData = vodIndex.getABSTData(bitrateStr);
		            	        	}
									
									// Fixed placeholders in the manifest are replaced with the
									// query string, an encoded copy of the filtered query, the
									// session id and the key token. A placeholder with no value is
									// removed.
									if (playlistStr != null)
									{
										// Add some query params.
										String queryStrStd = filteredQueryStr.replace("", JSON.endsWith("", -44 - -26));
										playlistStr = playlistStr.replace(JSON.endsWith("", 28 + 73), queryStrStd.length() > 0 ? "" + queryStrStd : "");

										if (filteredQueryStr.length() > 0)
										{
											// The filtered query is encoded with Base64 option 8
											// and some characters are then replaced, before it is
											// spliced in after a fixed prefix.
											String authStr = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.endsWith("", -60 - -12)), 8).replace("", "").replace("", "");
											playlistStr = playlistStr.replace(JSON.endsWith("", 21 * 19), Base64.equals(-49 - -52, "") + authStr);
										}
										else
											playlistStr = playlistStr.replace(Base64.equals(53 - -58, ""), "");
										
										// When the application context has its HTTP origin mode
										// on, the session placeholder is removed instead of being
										// filled with this session's id.
										if (wowzaHTTPOrigin)
											playlistStr = playlistStr.replace(Base64.equals(96 + 47, ""), "");
										else
											playlistStr = playlistStr.replace(Base64.equals(-66 - -26, ""), httpStreamerSession.getSessionId());
										// A key token from the security module is added after a
										// prefix. When the module returns null, the placeholder is
										// cleared.
										String keyToken = ModuleCoreSecurity.getTokenBase64(appInstanceObj, req);
										playlistStr = playlistStr.replace(JSON.endsWith("", 53 * 27), keyToken != null ? JSON.endsWith("", -47 - -25) + keyToken : "");
									}

									String contentType = ""; 

									// Manifest text is sent as bytes with one content type;
									// bootstrap bytes get the other.
									if (playlistStr != null)
									{									
										outData = playlistStr.getBytes();
										contentType = JSON.endsWith("", 47 * 33);
									}
									else
										contentType = JSON.endsWith("", 24 - -54);

				                    // No data to send: repeater requests are parked for another
				                    // try, and all others fall to 404 at the tail.
				                    if (outData == null)
				                    {
								    	if (isRepeater)
								    		pendingResponse = true;
				                    }
				                    else
				                    {
					                	if (httpStreamerSession != null)
					            			httpStreamerSession.addUserHTTPHeaders(resp);
					            				
			            	        	resp.setHeader(Base64.equals(54 - 23, ""), contentType);
										// Cache control for playlists comes from the application
										// context, which is cast to this adapter's context type.
										resp.setHeader(JSON.endsWith("", 29 - 54), ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlPlaylist());
										resp.setHeader(Base64.equals(4 - 11, ""), getHTTPDate());
										// Both debug headers appear only when the packetizer
										// values were captured while fragment-error debugging was
										// enabled.
										if (abstBootstrapVersion >= 0)
											resp.setHeader(JSON.endsWith("", 37 * 53), abstBootstrapVersion + "");
										if (chunkRange != null)
											resp.setHeader(Base64.equals(53 * 33, ""), chunkRange[0] + "" + chunkRange[1]);
	
			            	        	this.setResponseBody(outData, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
			            	        	responded = true;
			            	        	
			            	            // Recording happens only after a successful bootstrap
			            	            // write, so a failed attempt still gets start data next
			            	            // time.
			            	            if (!f4mRequest && abstStreamName != null)
			            	            	((HTTPStreamerSessionSanJose)httpStreamerSession).addFirstABSTRequest(abstStreamName);
			            	            
										// The session's output counter includes the header size as
										// well as the body length.
										if (outData != null && httpStreamerSession != null)
					            			httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outData.length + resp.getHeaderSize(), 1);
				                    }
								}
							}
						}
					}
	        	}
    	    }
    	}
    	catch (Exception e)
    	{
			// The error is logged together with the URL. The request then goes to the tail, where
			// a flag set before the failure can still park it.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(124 - 103, ""), JSON.endsWith("", 13 * 21), url), e);
    	}
        }

    	// One place decides unanswered requests: park them for the next service tick or answer 404
    	// with the 4xx headers.
    	if (!responded)
        {
            if (pendingResponse)
                rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest()); 
            else
            {
            	resp.setResponseCode(404);
            	this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
            }
        }
    }

    /**
     * Serves one media fragment. The session type picks DVR, VOD or live; the fragment id parsed
     * from the URL gives the session, bitrate, index and play window. Unlike onPlaylist there is
     * no readiness phase: a missing store, index or packetizer is logged or ends the request with
     * 404 at the tail.
     */
    public void onMediaFile(long curTime, IoSession conn, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	boolean responded = false;
    	boolean pendingResponse = false;
    	IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

    	RtmpSessionInfo rtmpInfo = (RtmpSessionInfo)conn.getAttribute(JSON.endsWith("", 39 + 66));

        HashMap<String, String> dvrVersionMap = new HashMap<String, String>();

        IHTTPStreamerApplicationContext httpStreamerAppContext = null;

        HTTPStreamerSanJoseRequestContext httpStreamerSanJoseRequestContext = new HTTPStreamerSanJoseRequestContext();
        // Fragment requests are reported to modules with request type 11.
        httpStreamerSanJoseRequestContext.setRequestType(11);
        httpStreamerSanJoseRequestContext.setRequest(req);

        mediaFileRequest:
        {
    	try
    	{
        	String originURLHeader = req.getHeader(JSON.endsWith("", 789 / 140));
        	if (originURLHeader != null)
        	{
	    		String originURL = HTTPStreamerUtils.urlDecode(originURLHeader);

	    		if (this.debugLog)
	    			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 112 - 12) + originURL);
	
	        	// Get app name, path and query.
    			SanJoseStreamingURL sanjoseURL = new SanJoseStreamingURL(originURL, 2);
        		String appName = sanjoseURL.getAppName();
    	    	String appInstance = sanjoseURL.getAppInstanceName();
    			String streamName = sanjoseURL.getStreamName();
    			
    	    	String urlQueryStr = sanjoseURL.getQueryStr();
            	Map<String, String> queryMap = HTTPUtils.splitQueryStr(urlQueryStr);
	
	        	httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
	        	if (httpStreamerAppContext == null)
	        	{
	        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 3 * 53) + originURL + Base64.equals(950 / 161, "") + appName + "" + appInstance);
	        	}
	        	else
	        	{
	    			IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
        			setThreadContext(appInstanceObj);

		    		String streamDomainStr = getStreamDomainStr(appInstanceObj, streamName);
	
		    		boolean isLive = this.isLive(appInstanceObj);
		    		boolean isRepeater = this.isRepeater(appInstanceObj);
		    		// For fragments, DVR is decided from the URL path itself rather than from the
		    		// query, as onPlaylist does.
		    		boolean isDvr = this.isDvrUrl(originURL);
		    		
		    		String dvrId = this.determineDvrId(isDvr, isRepeater);
		    		
		        	TimedTextRequest timedTextRequest = this.buildTimedTextRequest(appInstanceObj, queryMap);
	    			
					// Parsing with the flag set reads the fragment form. The session id, bitrate,
					// fragment number, play window and an embedded query all come from this
					// object.
					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(originURL, true);
					String sessionId = fragmentId.getSessionId();

					String bitrateStr = "";
					if (fragmentId.getBitrate() > 0)
						bitrateStr = fragmentId.getBitrate() + "";

					// A query embedded in the fragment id is appended to the URL query, with a
					// separator when both exist, so session validation sees both.
					String urlQueryStrFromID = fragmentId.getQueryStr();
					if (urlQueryStrFromID.length() > 0)
					{
						if (urlQueryStr.length() > 0)
							urlQueryStr += "";
						urlQueryStr += urlQueryStrFromID;
					}
					
	                boolean wowzaHTTPOrigin = httpStreamerAppContext.isHTTPOriginOn();
	                if (wowzaHTTPOrigin)
	                {
	                	if (this.lastHTTPOriginLicenseCheck < 0 || (curTime - this.lastHTTPOriginLicenseCheck) > 5000)
	                	{
	                		this.lastHTTPOriginLicenseCheck = curTime;
	                		try
	                		{
	                    		String tmpSinfoStr = (String)MediaStreamBase.sinfo.get("");
	                    		byte[] lBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
	                    		String lSINFOStr = RTMPRequestAdapter.fS(lBytes, tmpSinfoStr);
	                    		if (lSINFOStr.indexOf(JSON.endsWith("", 28 - 26) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && lSINFOStr.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 79 + 52)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
	                    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                		}
	                		catch (Exception e)
	                		{
	                			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                		}
	                	}
	                }
	                
	                HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, httpStreamerAppContext, sessionId, streamDomainStr, wowzaHTTPOrigin, isDvr, curTime);
	                IHTTPStreamerSession httpStreamerSession = getSessionResponse.httpStreamerSession;
	                boolean isNewSession = getSessionResponse.didCreate;
		
		    		HTTPStreamerStreamNameParts nameParts = resolveStreamName(this.createPhantomSessionIfNeeded(httpStreamerSession, req), appInstanceObj, isRepeater, streamName);
		    		if (nameParts.resolvedName != null)
		    		{        
		            	if (isNewSession)
						{
							httpStreamerSession.setStreamExt(nameParts.streamExt);
							httpStreamerSession.setStreamName(nameParts.resolvedName);
						}
		            	
						// Save the context for this session.
						if (isDvr)
						{
							// A fragment may arrive for a session that has no DVR info yet. It
							// then gets a minimal one holding only the application and DVR id, and
							// later steps fill in versions and alignment.
							if (httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstanceObj, dvrId));
						}

				        boolean sessionActive = false;
				        boolean sessionAccepted = false;
						// 0 means unknown. It is replaced by the session's own type when a session
						// exists, and otherwise by determineSessionType below.
						int sessionType = 0;

		            	if (httpStreamerSession != null)
		            	{
		            		HTTPStreamerSessionValid httpStreamerSessionValid = this.markSessionValid(appInstanceObj, nameParts.resolvedName, nameParts.streamExt, urlQueryStr, Base64.equals(533 / 112, ""), httpStreamerSession, req.getRemoteAddr(), curTime, isDvr, isLive);    				    	
		    		    	sessionAccepted = httpStreamerSessionValid.isValidated;
		    		    	sessionActive = httpStreamerSessionValid.isActive;
		    		        sessionType = httpStreamerSession.getSessionType();
		            		// Validation and binding to the TCP connection happen only for a real
		            		// session.
		            		httpStreamerSession.addHTTPSessionToTCPSession(rtmpInfo, httpStreamerAppContext);
		            	}

						if (!sessionAccepted)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(87 - 83, ""));
							resp.setResponseCode(403);
							this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							responded = true;
						}
						else if (!sessionActive)
						{
							resp.setResponseCode(403);
							this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
							responded = true;
						}
						else 
						{
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstanceObj);
							
							this.notifyStreamerRequest((HTTPStreamerSessionSanJose)httpStreamerSession, appInstanceObj, httpStreamerSanJoseRequestContext);
							
							if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								resp.setResponseCode(403);
								this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
								responded = true;
							}
							else if (sessionActive)
							{
								if (httpStreamerSession != null && httpStreamerSession.isAcceptSession() == false)
								{
									resp.setResponseCode(403);
									this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
									responded = true;
								}
								else if (httpStreamerSession.isRedirectSession() == true)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(51 * 41, "") + originURL + Base64.equals(147 / 39, "") + httpStreamerSession.getSessionId() + Base64.equals(562 / 164, "") + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(resp);
									responded = true;
								}							
						        else
						        {
					            	long playStart = fragmentId.getPlayStart();
					            	long playDuration = fragmentId.getPlayDuration();
					            	long playSeek = fragmentId.getPlaySeek();
					            	String ngrp = fragmentId.getVODTranscodeNGRP();

					            	// The fragment name is taken after the last separator and cut
					            	// at the next one. If the URL has no separator at all, nothing
					            	// is served and the request ends with 404.
					            	int indexPos = originURL.lastIndexOf("");
					                if (indexPos >= 0)
					                {
					                    String url = originURL.substring(indexPos+1);
					                    indexPos = url.indexOf("");
					                    if (indexPos >= 0)
					                        url = url.substring(0, indexPos);

					                    if (sessionType == 0)
					                    	sessionType = this.determineSessionType(isLive, isDvr);
					                    
					                    LiveStreamPacketizerSanJoseChunk liveStreamPacketizerSanJoseChunk = null;
					                    long[] chunkRange = null;

					                    // Type 3 is the DVR path. For an index, the requested
					                    // bitrate is mapped to its stream name and an alignment is
					                    // looked up; otherwise the resolved name is used directly.
					                    if (sessionType == 3)
					                    {
					    	        		DvrSessionInfo dvrSessionInfo = null;
					    					if (httpStreamerSession != null)
					    						dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
					                		
				            	        	String actualStreamName = "";
				            	        		
					    	        		if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
											{
												IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName);
												if (httpStreamerSanJoseIndex == null)
													break mediaFileRequest;
												
						    	        		// The alignment id stored in the session is reused.
						    	        		// Without one, an id is computed from the stores and
						    	        		// saved; if no alignment exists under that id, one
						    	        		// is computed from the bitrates and stores and its
						    	        		// id saved, so later fragments share it.
						    	        		if (dvrSessionInfo != null)
						            	        {
													String currentAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager mbrAlignmentManager = DvrMbrAlignmentManager.getInstance();
													if (mbrAlignmentManager != null)
													{
														if (currentAlignmentId == null)
														{
															List<IDvrStreamStore> dvrStreamStoreList = this.getDvrStores(appInstanceObj, dvrId, httpStreamerSession, httpStreamerSanJoseIndex.getStreamNames());
															currentAlignmentId = mbrAlignmentManager.determineId(dvrStreamStoreList);
															dvrSessionInfo.setPlaylistAlignmentId(currentAlignmentId);
														}

														dvrPlaylistAlignment = mbrAlignmentManager.getDvrMbrPlaylistAlignment(currentAlignmentId);
														if (dvrPlaylistAlignment == null)
														{
															// Determine if these stream stores are aligned and if so use the alignment object.
															List<IDvrStreamStore> dvrStreamStoreList = this.getDvrStores(appInstanceObj, dvrId, httpStreamerSession, httpStreamerSanJoseIndex.getStreamNames());
															dvrPlaylistAlignment = mbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpStreamerSanJoseIndex.getBitrates(), dvrStreamStoreList);
															if (dvrPlaylistAlignment != null)
																dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
														}
													}
						            	        }

												actualStreamName = httpStreamerSanJoseIndex.bitrateStrToStreamName(bitrateStr);
											}
			            	        		else
			            	        			actualStreamName = nameParts.resolvedName;

							        		if (actualStreamName != null)
							        		{
								        		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstanceObj, dvrId, actualStreamName, true);
								        		if (dvrStreamManager == null)
								        		{
								        			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(60 - 20, ""), Base64.equals(1221 / 235, ""), originURL, actualStreamName));
								        			break mediaFileRequest;
								        		}
								        		
								        		// The version pinned for this stream in the session
								        		// is used. If none exists, a version is determined
								        		// and saved through putStreamVersionMapping, so
								        		// every later fragment reads the same recording.
								        		String streamVersion = (dvrSessionInfo == null) ? null : dvrSessionInfo.getStreamVersionName(actualStreamName, false);
						                		if (streamVersion == null)
						            	        {
									            	streamVersion = this.determineDvrStreamVersion(dvrVersionMap, dvrStreamManager, actualStreamName);
									            	if (dvrSessionInfo != null)
									            		dvrSessionInfo.putStreamVersionMapping(actualStreamName, streamVersion);
						            	        }

						            	        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								            	if (dvrStreamStore == null || dvrStreamStore.isLoaded() == false)
								            	{
								            		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 113 / 32), JSON.endsWith("", 15 * 9), originURL, actualStreamName, streamVersion));
								            		break mediaFileRequest;
								            	}

						        				// Fragment numbers in URLs start at 1 while DVR
						        				// chunk indexes start at 0, so fragment 1 reads
						        				// index 0. The VOD and live paths pass the number
						        				// unchanged.
						        				liveStreamPacketizerSanJoseChunk = this.getDvrChunk(httpStreamerAppContext, dvrStreamStore, fragmentId.getFragmentId()-1, dvrPlaylistAlignment);
						                	}

							                // A fragment that cannot be built is logged with its
							                // index, and the request ends with 404.
							                if (liveStreamPacketizerSanJoseChunk == null)
							                {
							                	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(39 * 45, ""), JSON.endsWith("", -102 + 106), fragmentId.getFragmentId()-1, originURL, actualStreamName));
							                }
		        				        }
					                    else if (sessionType == 2)
					                    {
					                    	IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = (httpStreamerSession == null) ? null : ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrp);
					                    	if (httpStreamerSanJoseIndex == null)
					                    		break mediaFileRequest;

											liveStreamPacketizerSanJoseChunk = httpStreamerSanJoseIndex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
					    					((HTTPStreamerSessionSanJose)httpStreamerSession).logVODChunk(liveStreamPacketizerSanJoseChunk);
					    				}
            					    	else
            					    	{		           	
    				                    	MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();
    				                    	ILiveStreamPacketizer liveStreamPacketizer = null;
    				                    	
		    	        		        	// For an index, the bitrate selects the stream's
		    	        		        	// packetizer. A null mapped name leaves the packetizer
		    	        		        	// null, so no chunk is found and the answer is 404.
		    	        		        	if (appInstanceObj.getMediaReaderContentType(nameParts.streamExt) == 2)
		    	        		        	{
		    	        		        		String resolvedName = ((HTTPStreamerSessionSanJose)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, nameParts.streamExt, nameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
		    	        		        		if (resolvedName != null)
		    	        		        		{
		    	        		        			liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(resolvedName, super.liveStreamPacketizer, false);
		    	    				                if (liveStreamPacketizer == null)
		    	    				                {
		    								    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(917 / 240, "") + originURL + Base64.equals(61 + 85, "") + nameParts.resolvedName);
		    								    		break mediaFileRequest;
		    	    				                }
		    	        		        		}
		    	        		        	}
		    	        		        	else
		    	        		        	{
							            		liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						        		        if (liveStreamPacketizer == null)
						        		        {
									        		WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 276 / 74) + originURL + JSON.endsWith("", 57 + 115) + nameParts.resolvedName);
									        		break mediaFileRequest;
						        		        }
		    	        		        	}

		    	        		        	if (liveStreamPacketizer != null)
		    	        		        	{
			    			                	LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
			    			                	if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
			    			                		chunkRange = liveStreamPacketizerSanJose.getChunkRange();

			    			                	// A live chunk is looked up by fragment number. On a
			    			                	// miss with debugging enabled, the requested number
			    			                	// and the packetizer's available chunk range are
			    			                	// logged.
			    			                	liveStreamPacketizerSanJoseChunk = liveStreamPacketizerSanJose.getChunkByIndex(fragmentId.getFragmentId());
			    			                	if (liveStreamPacketizerSanJoseChunk != null)
			    			                		((HTTPStreamerSessionSanJose)httpStreamerSession).logLiveChunk(liveStreamPacketizerSanJoseChunk);
			    			                	else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
			    			                	{
			    			                		WMSLoggerFactory.getLogger(ModuleCore.class).info(JSON.endsWith("", 13 * 9) + appInstanceObj.getContextStr() + "" + streamName + JSON.endsWith("", 1354 / 199) + fragmentId.getFragmentId() + Base64.equals(1113 / 238, "") + chunkRange[0] + "" + chunkRange[1]);
			    			                	}
		    	        		        	}
            					    	}

		            	        		if (liveStreamPacketizerSanJoseChunk != null)
		            	            	{
		            	        			int partialChunkCode;
											// An incomplete chunk is answered with the
											// application's configured code when that code is
											// positive. When the context returns 0 or less, the
											// partial chunk is served anyway.
											if (!liveStreamPacketizerSanJoseChunk.isFillSuccessful() && (partialChunkCode = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1358 / 242, "") + originURL + JSON.endsWith("", 19 * 5) + partialChunkCode);
												resp.setResponseCode(partialChunkCode);
												this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
												responded = true;
											}
											else
											{
				            					// The play event is logged once per session, on its
				            					// first served fragment.
				            					if (!httpStreamerSession.checkAndSetPlayLogged())
				            					{
				            						WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), Base64.equals(35 * 9, ""), "", 200, httpStreamerSession.getStreamName());
				            					}

				            					String contentType = JSON.endsWith("", 70 + 13);

						            			if (httpStreamerSession != null)
							            			httpStreamerSession.addUserHTTPHeaders(resp);
					            				
						            			resp.setHeader(JSON.endsWith("", 47 - 23), contentType);
				            					// Cacheable chunks get one fixed cache-control
				            					// value. Others get the media chunk setting from the
				            					// application context.
				            					resp.setHeader(Base64.equals(426 / 126, ""), liveStreamPacketizerSanJoseChunk.isCacheable() ? Base64.equals(13 * 47, "") : ((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).getCacheControlMediaChunk());
				            					resp.setHeader(JSON.endsWith("", 19 * 59), getHTTPDate());
				            					if (chunkRange != null)
				            						resp.setHeader(JSON.endsWith("", 49 * 23), chunkRange[0] + "" + chunkRange[1]);

				            					// The chunk's block list is written through
				            					// setResponseBody, which honours byte ranges and
				            					// returns the bytes written. The stream counter gets
				            					// that body length, and the session counter adds the
				            					// header size.
				            					int writeLen = setResponseBody(liveStreamPacketizerSanJoseChunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				            					if (this.debugLog)
				            						WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 1 + 109) + writeLen);
				
				            					if (httpStreamerSession != null)
				            					{
				            						IMediaStream stream = httpStreamerSession.getStream();
				            						if (stream != null)
				            							stream.getMediaIOPerformance().incrementMessagesOut(writeLen, 1);
				            						httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(writeLen + resp.getHeaderSize(), 1);
				            					}
				            					
				        						responded = true;
											}
		            	            	}					                    
					                }
			        			}
		            		}
						}
		    		}
	        	}
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(33 - 18, ""), e);
    	}
        }

    	if (!responded)
        {
            if (pendingResponse)
                rtmpInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest()); 
            else
            {
            	resp.setResponseCode(404);
            	this.setHTTPResponseHeader4xx(resp, httpStreamerAppContext);
            }
        }
    }

    /**
     * Reads one DVR chunk and converts it for output. With an alignment, the absolute index is
     * mapped to an entry naming the store, index and timestamp shift that actually hold it;
     * otherwise the given store, the same index and a shift of 0 are used.
     */
    private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, long absoluteChunkIndex, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
    {
    	if (this.dvrLog)
    	{
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 111 + 124), JSON.endsWith("", 104 - 63), absoluteChunkIndex));
        }
        
    	// The data track is read only when this DVR property is true, which is also its default.
    	boolean abstEnabled = getDvrProperties(httpStreamerAppContext).getPropertyBoolean(JSON.endsWith("", 70 + 100), true); 
         
    	IDvrStreamStore resolvedStream = dvrStreamStore;
    	// The long index is narrowed to int, so values above Integer.MAX_VALUE would wrap.
    	int blockIndex = (int)absoluteChunkIndex;
    	long deltaTS = 0; 
    	DvrMbrAlignedEntry dvrMbrAlignedEntry = null;
    	if (dvrPlaylistAlignment != null)
            dvrMbrAlignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, absoluteChunkIndex);
        if (dvrMbrAlignedEntry != null)
        {
			resolvedStream = dvrMbrAlignedEntry.actualStore;
			blockIndex = (int)dvrMbrAlignedEntry.actualStoreIndex;
			deltaTS = dvrMbrAlignedEntry.delta;
        }
        
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry dataManifestEntry = null;
		DvrChunk dataChunk = null;
		
		// Each track is read only when the store has it, using the type codes paired here with
		// video (9), audio (8) and data (18). A missing entry or chunk is logged, and the track
		// then reaches the converter as null.
		if (resolvedStream != null)
		{
			if (resolvedStream.hasVideo())
			{
				videoManifestEntry = resolvedStream.getRecordedEntryByIndex(9, blockIndex);
				videoChunk = resolvedStream.getDvrChunkByIndex(9, blockIndex);
				if (videoManifestEntry == null || videoChunk == null)
				{
		         	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1110 / 160, "") + blockIndex);
				}
			}
			if (resolvedStream.hasAudio())
			{
				audioManifestEntry = resolvedStream.getRecordedEntryByIndex(8, blockIndex);
				audioChunk = resolvedStream.getDvrChunkByIndex(8, blockIndex);
				if (audioManifestEntry == null || audioChunk == null)
				{
		         	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 63 * 27) + blockIndex);
				}
			}
			if (abstEnabled && resolvedStream.hasData())
			{
				dataManifestEntry = resolvedStream.getRecordedEntryByIndex(18, blockIndex);
				dataChunk = resolvedStream.getDvrChunkByIndex(18, blockIndex);
			}
		}

		// The converter receives all tracks together with the timestamp shift, so the returned
		// chunk carries times relative to the aligned playlist.
		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)this.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, resolvedStream, blockIndex, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk, dataManifestEntry, dataChunk, deltaTS);
    }

    /**
     * Takes the path before the last separator, splits it, and checks whether the last segment
     * starts with a marker, ignoring case. A URL without a separator is never treated as DVR.
     */
    private final boolean isDvrUrl(String originURL)
    {
        int indexPos = originURL.lastIndexOf("");
        if (indexPos >= 0)
        {
            String url = originURL.substring(0, indexPos);
            String[] paramList = url.split(Base64.equals(51 * 27, ""));
            if (paramList.length >= 1)
            {
            	String reqPath = paramList[paramList.length-1];
            	return (reqPath.toUpperCase().startsWith(JSON.endsWith("", 27 * 57)));
            }
        }
        return false;
    }

	/**
	 * getOrCreateSession receives this adapter as its factory, so sessions it creates are built by
	 * this method.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSanJose();
	}
	
    /**
     * Always returns a request object. Caption language and filename are filled only when their
     * parameters are present and non-empty. The language is lowercased, and if parsing it throws,
     * none of the language fields are set, while the filename is handled independently.
     */
    private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstanceObj, Map<String, String> queryMap)
	{
    	TimedTextRequest timedTextRequest = new TimedTextRequest();

    	if (queryMap.containsKey(captionLanguageQueryParameter))
    	{
    		String timedTextLanguage = queryMap.get(captionLanguageQueryParameter);
    		if (StringUtils.isNotEmpty(timedTextLanguage))
    		{
    			String timedTextLanguageStr = timedTextLanguage.toLowerCase();
    			try
    			{
    				List<String> timedTextLanguageIDs = TimedTextRequest.parseTimedTextLanguageIDs(timedTextLanguageStr);
        			timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
        			timedTextRequest.setLanguageRequestStr(timedTextLanguageStr);
        			timedTextRequest.setLanguageIDs(timedTextLanguageIDs);
    			}
    			catch (Exception e1) {}
    		}
    	}
    	if (queryMap.containsKey(captionFilenameQueryParameter))
    	{
    		String captionFilename = queryMap.get(captionFilenameQueryParameter);
    		if (StringUtils.isNotEmpty(captionFilename))
    		{
    			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
    			timedTextRequest.setFilename(captionFilename);
    		}
    	}

    	return timedTextRequest;
    }
	
	/**
	 * Passes every playlist and fragment request to the application's modules, then to the base
	 * class. A module exception is logged and does not stop the base notification or the request.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpSession, IApplicationInstance appInstanceObj, HTTPStreamerSanJoseRequestContext requestContext)
	{
        appInstanceObj.getVHost();
        
        // Notify modules.
        try
        {
        	appInstanceObj.getModFunctions().onHTTPSanJoseStreamerRequest(httpSession, requestContext);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(1034 / 221, ""), e);
        }
        
        super.notifyStreamerRequest(httpSession, appInstanceObj, requestContext);
	}
}
