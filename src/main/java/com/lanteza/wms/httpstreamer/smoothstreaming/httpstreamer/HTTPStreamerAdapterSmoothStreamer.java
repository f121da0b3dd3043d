/*
 * Serves an adaptive-bitrate HTTP streaming protocol on top of the server's request and response
 * messages: manifests, media fragments, data fragments, a client access policy file and a chunked
 * publish upload. service is the entry point; it either retries a request parked on the
 * connection's RtmpSessionInfo or hands a fresh message to serviceMsg, which routes it by path to
 * one of the on* handlers. Each media handler resolves the application context, gets or creates an
 * HTTP streamer session, validates it and runs module notifications, then fills the response from
 * a VOD index, DVR stream stores or live packetizers. When content is not ready yet, a handler
 * parks the raw request on the RtmpSessionInfo so a later service call retries it; any other
 * unfinished request ends as a 404.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used for every log call in this adapter, so all of its messages share one logger
	 * and one debug-level setting.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Static, so one switch is shared by every adapter instance; when true the handlers print
	 * manifests, request paths and written byte counts to standard output. Nothing in this class
	 * sets it from configuration.
	 */
	public static boolean doDebug = false;
	/**
	 * Per-instance verbose logging flag, settled in init from adapter and virtual host properties
	 * or from the logger's debug level.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds a cached policy file is served before onClientAccessPolicy reads it again; it
	 * is compared with differences of System.currentTimeMillis values passed in as timerNow.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * One outstanding fragment request in the debug tracker: its fragment type and the
	 * start-timecode key it is stored under in DebugSession.requests.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String key = null;
	}
	
	/**
	 * Debug tracker entry for one fragment session id, mapping request keys to the requests not
	 * yet answered.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Background loop that calls dumpDebugRequests on its adapter, then sleeps 1000 ms, forever;
	 * an exception from a dump is printed and the loop carries on. The adapter field must be set
	 * before the thread is started.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter = null;
		
		@Override
		public void run()
		{
			System.out.println(Base64.equals(57 * 33, ""));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000L);
				}
				catch(Exception e)
				{
					System.out.println(JSON.endsWith("", 59 * 37) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Policy file path as configured; it may hold variables that getClientAccessPolicyFile expands
	 * once against the virtual host's name and home path, after which this field holds the
	 * expanded path.
	 */
	protected String clientAccessPolicyPath = Base64.equals(7 - -45, "");
	/**
	 * Set once the path above has been expanded, so the expansion is not repeated on later
	 * requests.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last attempt to read the policy file; -1 means it has never been read, which
	 * forces the first request to load it.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy file text; null until a read succeeds, and a null or empty value makes
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may keep being retried by service before it is dropped with a
	 * 404; with the default 12000, a request created at t=1000 is dropped on the first retry after
	 * t=13000.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection whose close-on-idle flag is set
	 * and that has nothing queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for connections without the close-on-idle flag, and also how long service
	 * tolerates a write queue whose size has not changed before closing the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug tracker keyed by fragment session id; null unless set up, and every fragment handler
	 * tests it for null before touching it and locks on it while reading or changing it.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;
	
	/**
	 * Names of the query parameters that carry play start, duration, seek and the transcode group.
	 * onManifest reads them from manifest URLs and also substitutes them into placeholders in the
	 * manifest text; onISMVData reads them from fragment URLs. init may replace each default.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 72 + 17);
	protected String playDurationQueryParameter = JSON.endsWith("", 10 + 80);
	protected String playSeekQueryParameter = Base64.equals(637 / 147, "");
	protected String ngrpQueryParameter = Base64.equals(336 / 112, "");
	
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	/**
	 * Finishes setup after the base class: installs the DVR player adapter this protocol needs and
	 * loads timeouts, query parameter names and the debug flag from properties.
	 */
	@Override
	public void init()
	{				
		super.init();
		
		setSessionProtocol(0);
		
		// Handlers cast super.dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so it must be
		// this subclass; installing another type would make those casts throw ClassCastException.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		// Each property read passes the current field value as its default, so a property that is
		// absent keeps the default set in the field declaration.
		clientAccessPolicyPath        = super.properties.getPropertyStr(JSON.endsWith("", 99 + 12), clientAccessPolicyPath);
		requestTimeout                = getProperties().getPropertyInt(Base64.equals(3 - -27, ""), requestTimeout);
		tcpTimeToLive                 = getProperties().getPropertyInt(JSON.endsWith("", 50 + 107), tcpTimeToLive);
		tcpKeepAliveTimeout           = getProperties().getPropertyInt(Base64.equals(21 + 103, ""), tcpKeepAliveTimeout);
		
		playStartQueryParameter      = getProperties().getPropertyStr(Base64.equals(421 / 81, ""), playStartQueryParameter);
		playDurationQueryParameter   = getProperties().getPropertyStr(Base64.equals(27 * 39, ""), playDurationQueryParameter);
		playSeekQueryParameter       = getProperties().getPropertyStr(JSON.endsWith("", 20 + 19), playSeekQueryParameter);
		
		ngrpQueryParameter           = getProperties().getPropertyStr(Base64.equals(-13 + 78, ""), ngrpQueryParameter);
		
		// The three debug flag lookups are chained: each takes the value so far as its default, so
		// the last property present wins, and debug-level logging below forces the flag on
		// whatever the properties say.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 24 + 54), debugLog);
		
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(3 + 45, ""), debugLog);

		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(373 / 94, ""), debugLog);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Delegates the path decision to the base class and, when debugLog is on, logs the path with
	 * the result.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int ltoken = path.indexOf("");
		if (ltoken >= 0)
			path = path.substring(0, ltoken);
		
		boolean ret = super.canHandle(path);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.equals(51 * 53, "") + path + JSON.endsWith("", 13 * 21) + ret);
			
		return ret;
	}
	
	/**
	 * Prints one line per request still held in the debug tracker, with its session id, key and
	 * fragment type.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.equals(114 / 35, ""));
		// Holds the same lock the fragment handlers take when adding and removing tracker entries,
		// so the maps are not changed while they are walked.
		synchronized(debugSessions)
		{
			for(String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				if (debugSession == null)
					continue;
				
				for(String key : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(key);
					buff.append(Base64.equals(408 / 134, "") + sessionId + "" + key + "" + debugRequest.fragmentType + "\n");
				}
			}
		}
		// Nothing is printed when the buffer stays empty, so a quiet tracker produces no output
		// from the debug thread.
		if (buff.length() > 0)
			System.out.println(buff.toString());
	}
	
	/**
	 * Entry point for every message on a connection. A message of type 3 is not handled as a new
	 * request: it either retries the request parked on the connection or does idle and
	 * stalled-write housekeeping. Any other message goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and passed down, so every timeout and session touch in
		// this request uses the same clock value.
		long timerNow = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(55 - 52, ""));
			// The parked request is taken and cleared before it is retried; if the handler still
			// cannot answer it, the handler parks it again, which is why isPendingRequest is
			// checked right after.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(timerNow, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// A request that parks itself again is given up once it is older than
					// requestTimeout: with the default 12000, a request created at t=1000 and
					// retried at t=13500 is 12500 ms old, so it is cleared and answered with 404.
					if (timerNow-pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(-20 - 2, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean closedSession = false;
				// No request is waiting, so this is housekeeping: idle time is measured from the
				// connection's last I/O, and the queued write bytes decide which rule applies.
				long idleTimeMS = timerNow-session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				if (bytesToWriteBytes <= 0)
				{
					// With nothing queued the stalled-write tracker is reset to -1, so the next
					// time bytes are queued they start a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// For close-on-idle connections the shorter tcpTimeToLive limit applies:
						// with 500 ms, a connection idle for 600 ms is closed.
						if (idleTimeMS >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTimeMS >= tcpKeepAliveTimeout)
					{
						closedSession = true;
						session.close();
					}
				}
				else
				{
					// Stalled-write detection: the queued byte count and the time it was first
					// seen are remembered, and the clock restarts whenever the count changes.
					// Example with the default 5000: 4096 bytes queued at t=0 are recorded; if
					// 4096 bytes are still queued at t=5001, 5001 exceeds 5000 and the connection
					// is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(timerNow);
					}
					else if (timerNow-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						closedSession = true;
						session.close();
					}
				}
				// Touching every HTTP session mapped to a live connection keeps those sessions
				// from timing out while the connection is open but quiet.
				if (!closedSession)
				{
					// The set is returned without a type parameter, so it is cast through a raw
					// Set to iterate it as streamer sessions.
					for(IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(timerNow);
					}
				}
			}
		}
		else
			serviceMsg(timerNow, session, request, response);
	}

	/**
	 * Routes one message: chunked bodies go to the chunked publish handler, everything else is
	 * wrapped as an HTTP request and dispatched by path suffix. Exceptions are logged and the
	 * response is left as the handler left it.
	 */
	public void serviceMsg(long timerNow, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 126 / 32));
			
			// Chunked messages skip checkValidRequest and the path routing below, and are handled
			// from the raw message.
			if (request.isChunkedMsg())
			{
				onPublishChunked(timerNow, session, request.getVHost(), request, response);
			}
			else
			{
				String path = request.getPath();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).debug(Base64.equals(800 / 223, "") + path);
				int ltoken = path.indexOf("");
				if (ltoken >= 0)
					path = path.substring(0, ltoken);
				// The wrappers expose the raw message through the HTTP request and response
				// interfaces; handlers later unwrap the request with getRTMPRequest when they need
				// to park it.
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
				
				// Requests that fail checkValidRequest are not routed to any handler.
				if (checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = request.getVHost();
					
					String connectionHeader = httpRequest.getHeader(JSON.endsWith("", 5 * 53));
					boolean isKeepAlive = false;
					// Only the one header value compared here counts as keep-alive; a missing
					// header leaves the flag false.
					if (connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.endsWith("", 742 / 139)))
						isKeepAlive = true;
					
					// The flag stored here is what service reads through isCloseOnIdle to choose
					// between tcpTimeToLive and tcpKeepAliveTimeout when the connection goes idle.
					rtmpSessionInfo.setCloseOnIdle(isKeepAlive);
					
					// Dispatch by path suffix: manifest, two suffixes for media fragments, data
					// fragments, the policy file, and publish paths matched by suffix or by a
					// substring anywhere in the path. A path matching none of them gets no handler
					// and no response code from this method.
					if (path.endsWith(Base64.equals(1139 / 225, "")))
					{
						onManifest(timerNow, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(Base64.equals(902 / 212, "")) || path.endsWith(Base64.equals(33 * 27, "")))
					{
						onISMVData(timerNow, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(Base64.equals(50 + 100, "")))
					{
						onISMDData(timerNow, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(Base64.equals(31 * 61, "")))
					{
						onClientAccessPolicy(timerNow, session, vhost, httpRequest, httpResponse);
					}
					else if (path.endsWith(JSON.endsWith("", 2 - 47)) || path.indexOf(JSON.endsWith("", 45 - 38)) >= 0)
					{
						onPublish(timerNow, session, vhost, httpRequest, httpResponse);
					}
				}
				
			}
		}
		catch(Exception e)
		{
			// One catch covers routing and every handler, so an exception from a handler is logged
			// here and never reaches service.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 42 + 77), e);
		}
	}

	/**
	 * Returns the policy file, expanding variables in the configured path on the first call made
	 * once a virtual host is known.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			// Without a virtual host there is nothing to expand with, so the path stays unexpanded
			// and resolution is tried again on the next call.
			if (super.vhost != null)
			{
				Map<String, String> vars = new HashMap<String, String>();
				vars.put(Base64.equals(322 / 61, ""), super.vhost.getName());
				vars.put(Base64.equals(182 / 44, ""), super.vhost.getHomePath());
				// The expanded path replaces the configured one in the field, and the resolved
				// flag stops a second expansion.
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
				clientAccessPolicyResolved = true;
			}
		}
		// A new File object is returned on each call; whether the file exists is checked by the
		// caller.
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from an in-memory copy that is refreshed from disk at most once every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms, honouring a requested byte range. A missing or empty
	 * file gives 404.
	 */
	public void onClientAccessPolicy(long timerNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		try
		{
			// Reads happen when nothing is cached or the copy is stale: after a read at t=10000, a
			// request at t=14000 uses the cache and one at t=15001 reads the file again, since
			// 5001 exceeds 5000.
			if (clientAccessPolicyStr == null || timerNow - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// If the file is missing, the cached text is kept and the read time is not
				// updated, so once the copy is stale the existence check is repeated on every
				// request until the file appears.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					
					try
					{
						StringBuffer fileBuff = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String thisLine = null;
						// Lines are rejoined with a newline after each one, so the served text
						// always ends in a newline and uses newline-only line endings whatever the
						// file had.
						while ((thisLine = br.readLine()) != null)
						{
							fileBuff.append(thisLine + "\n");
						}
						// The cache is only replaced after the whole file is read; a read that
						// throws leaves the previous text in place.
						clientAccessPolicyStr = fileBuff.toString();
					}
					catch(Exception e)
					{
					}
					finally
					{
						if (br != null)
						{
							try{br.close();}
							catch(Exception e) {}
						}
					}
					
					// The read time advances even when the read failed, so with a cached copy the
					// next attempt waits another full interval.
					lastClientAccessPolicyRead = timerNow;
				}
			}
			
			boolean wasFound = true;
			
			// Both a null cache, meaning no successful read yet, and an empty file count as not
			// found.
			if (clientAccessPolicyStr == null)
				wasFound = false;
			else if (clientAccessPolicyStr.length() == 0)
				wasFound = false;
			
			try
			{
				if (wasFound)
				{				
					// Response headers are set before the body so they go out with it.
					response.setHeader(JSON.endsWith("", 23 * 29), "");
					response.setHeader(Base64.equals(17 * 33, ""), "");
					response.setHeader(Base64.equals(979 / 170, ""), "");
					
					// setResponseBody applies the request's byte range, if any, to the policy
					// text.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
				}
				else
				{
					response.setResponseCode(404);
				}
			}
			catch(Exception e)
			{
				// A failure while writing the response is logged separately from a failure while
				// loading the file.
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(-63 - -30, ""), e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(85 - 3, ""), e);
		}
	}
	
	/**
	 * Returns the given session, or when there is none a fresh smooth streaming session filled
	 * from the request. The fresh session is not registered anywhere; it only gives
	 * resolveStreamName a session object to read request details from.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}
	
	/**
	 * Builds and returns a manifest. After the session and stream checks it generates the manifest
	 * text for VOD, DVR or live, single or multi-bitrate, then fills in query string and session
	 * id placeholders. If content is not ready the request is parked for retry; any other failure
	 * ends as 404.
	 */
	public void onManifest(long timerNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// serviceComplete marks that a response has been fully decided; suspendRequest marks that
		// the request should be parked instead of answered. Both are read by the fallback after
		// the labeled block.
		boolean serviceComplete = false;
		boolean suspendRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(-3 - 19, ""));
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerSession httpSession = null;
		boolean didCreate = false;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// The request type is recorded on the context before module listeners see it in
		// notifyStreamerRequest.
		requestContext.setRequestType(20);
		requestContext.setRequest(request);
		
		// Every break handleRequest jumps to the fallback after this block, where the request is
		// parked or answered with 404.
		handleRequest:
		{
			try
			{
				// The path comes from a request header, not the request line; without it nothing
				// inside runs and the request ends as 404.
				String smoothStreamingPath = request.getHeader(JSON.endsWith("", 7 * 21));
				
				if (smoothStreamingPath != null)
				{
					smoothStreamingPath = HTTPStreamerUtils.urlDecode(smoothStreamingPath);
					
					if (doDebug)
						System.out.println(Base64.equals(101 + 105, "") + smoothStreamingPath);
					
					// Splits the decoded path into application, instance, stream name and query
					// string.
					SmoothStreamingURL uri = new SmoothStreamingURL(smoothStreamingPath, true);
					String appName = uri.getAppName();
					String appInstanceName = uri.getAppInstanceName();
					String streamName = uri.getStreamName();
					String queryStr = uri.getQueryStr();
					
					// This map is changed further down: the play parameters are removed from it so
					// they do not reach the rebuilt query string.
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					// getHTTPStreamerAppContext is asked to create the context if needed; a null
					// result means the application could not be resolved and the request ends as
					// 404.
					appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1353 / 219) + smoothStreamingPath + JSON.endsWith("", 27 * 47) + appName + "" + appInstanceName);
					}
					else
					{	
						HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
						// The smooth streaming context stays null when the app context is another
						// type; the manifest code below nevertheless casts appContext directly in
						// several places.
						if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) 
							appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
						
						appInstance = appContext.getAppInstance();
						// The thread context is set before any application or module code runs on
						// this thread.
						setThreadContext(appInstance);
						 
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isLive = isLive(appInstance);
						boolean isReplicate = isRepeater(appInstance);
						// Unlike the live and repeater checks, the DVR decision also looks at the
						// request's query string.
						boolean isDvr = isDvr(appInstance, queryStrMap);

						// Filled by determineDvrStreamVersion with the version chosen for each
						// stream, then stored in the session's DvrSessionInfo together with the
						// playlist request.
						HashMap dvrStreamPacketizerInfoMap = new HashMap();
						DvrPlaylistRequest dvrPlaylistRequest = null;
						IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
						
						String dvrDirPrefix = determineDvrId(isDvr, isReplicate);
						
						// Manifest requests do not carry a session id, so getOrCreateSession
						// receives null here, unlike the fragment handlers that pass the id from
						// the fragment URL.
						String proxySessionId = null;

						boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
						// A licence check runs for HTTP origin mode at most once every 5000 ms,
						// timed by the shared lastHTTPOriginLicenseCheck field. Any mismatch, and
						// any exception during the check, becomes a LicensingException thrown out
						// of this block.
						if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (timerNow-lastHTTPOriginLicenseCheck) > 5000L))
						{
							lastHTTPOriginLicenseCheck = timerNow;
							try
							{
								String fsd = (String)MediaStreamBase.sinfo.get("");
								String ld = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fsd);
								if (ld.indexOf(JSON.endsWith("", 13 - 26) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ld.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 72 - 23)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}						
						}

						// didCreate tells whether this request made the session, which decides
						// below whether stream name, extension and DVR info are written onto it.
						HTTPSessionGetResponse getSessionResponse = getOrCreateSession(request, this, appContext, proxySessionId, streamDomainStr, isHTTPOriginOn, isDvr, timerNow);
						httpSession = getSessionResponse.httpStreamerSession;
						didCreate = getSessionResponse.didCreate;

						// A throwaway session is passed instead of httpSession, so resolution does
						// not depend on whether a session was found.
						HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isReplicate, streamName);
						
						// An unresolvable stream name skips all of the work below and ends as 404.
						if (resolvedStreamNameParts.resolvedName != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							SmoothStreamingLivePlaylist livePlaylist = null;
							boolean isMBR = false; 
							
							if (isDvr)
							{	
								// Media reader content type 2 is what this code treats as a
								// multi-bitrate playlist; any other type is served as a single
								// stream.
								isMBR = appInstance.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2;
								if (isMBR)
								{
									// For a DVR playlist the playlist file itself must exist
									// before it is parsed.
									if (!doesFileExist(appContextSmoothStreamer, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
										break handleRequest;
									
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(39 * 25, "") + smoothStreamingPath);
										break handleRequest;
									}
									
									boolean hasError = false;
									
									// The bitrates are the playlist's keys; their numeric form is
									// used later to build the multi-bitrate alignment.
									List<String> playlistBitrates = livePlaylist.getBitrates();
									List<Long> playlistBitratesLong = bitratesToLongs(playlistBitrates);
									
									Iterator<String> bitratesIter = playlistBitrates.iterator();
									List<IDvrStreamStore> listDvrStreamStores = new ArrayList<IDvrStreamStore>();
									
									// Every entry must have a loaded DVR store before the manifest
									// is built; failures set hasError but the loop keeps going so
									// all entries are checked.
									while (bitratesIter.hasNext())
									{
										String bitrate = bitratesIter.next();
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
										
										HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isReplicate, playlistEntry.getStreamName());
										// An entry whose name does not resolve ends the scan
										// without setting hasError, so only the stores gathered so
										// far are used below.
										if (resolvedEntryStreamNameParts.resolvedName == null)
											break;
										
										// In repeater mode DVR repeating is started for the entry
										// before its stream manager is looked up.
										if (isReplicate)
										{
											startDvrRepeat(appContext, resolvedEntryStreamNameParts.repeaterName);
										}
										
										String streamName2 = resolvedEntryStreamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
										// A missing stream manager parks the request in repeater
										// mode and is logged as a warning otherwise; either way
										// the request fails below.
										if (dvrStreamManager == null)
										{
											if (isReplicate)
												suspendRequest = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 17 * 21), JSON.endsWith("", 31 * 39), smoothStreamingPath, streamName2));

											hasError = true;
											continue;
										}

										// The chosen version is also recorded in
										// dvrStreamPacketizerInfoMap, which later goes into the
										// session's DvrSessionInfo.
										String streamVersion = determineDvrStreamVersion(dvrStreamPacketizerInfoMap, dvrStreamManager, streamName2);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
										// Only stores that exist and report loaded are collected;
										// any other store fails the request like a missing
										// manager.
										if (dvrStreamStore != null && dvrStreamStore.isLoaded())
										{
											listDvrStreamStores.add(dvrStreamStore);
											continue;
										}
										
										if (isReplicate)
											suspendRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(655 / 174, ""), Base64.equals(53 * 39, ""), smoothStreamingPath, streamName2, streamVersion));

										hasError = true;
									}
	
									if (hasError) 
										break handleRequest;
									
									// The playlist request is built once, from all collected
									// stores and the query parameters.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, listDvrStreamStores, queryStrMap);
									
									// A playlist that is not ready yet is not an error for the
									// client: the request is parked and retried by service.
									if (!super.dvrPlayerAdapter.isPlaylistReady(listDvrStreamStores, dvrPlaylistRequest))
									{
										suspendRequest = true;
										hasError = true;
									}
									
									if (hasError)
										break handleRequest;
									
									// The alignment ties the bitrates to their stores; its id is
									// stored in DvrSessionInfo so fragment requests can find it
									// later through the session.
									if (dvrMbrPlaylistAlignment == null)
									{
										dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, playlistBitratesLong, listDvrStreamStores);
									}
								}
								else 
								{
									if (resolvedStreamNameParts.resolvedName == null)
										break handleRequest;
									
									if (isReplicate)
										startDvrRepeat(appContext, resolvedStreamNameParts.repeaterName);
									
									String streamName2 = resolvedStreamNameParts.resolvedName;
									// Single-bitrate DVR: the same checks as the multi-bitrate
									// loop for one stream, each ending the request at once;
									// repeater mode parks it, other modes log and answer 404.
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
									if (dvrStreamManager == null)
									{
										if (isReplicate)
										{
											suspendRequest = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(1375 / 206, ""), JSON.endsWith("", 1389 / 225), smoothStreamingPath, streamName2));
										break handleRequest;
									}
									
									String streamVersion = determineDvrStreamVersion(dvrStreamPacketizerInfoMap, dvrStreamManager, streamName2);
									
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isReplicate)
										{
											suspendRequest = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(51 + 96, ""), Base64.equals(9 * 39, ""), smoothStreamingPath, streamVersion));
										break handleRequest;
									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
																
									// A store that is loaded but whose playlist is not ready parks
									// the request in every mode, not only for repeaters.
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										suspendRequest = true;
										break handleRequest;
									}
								}
							}
							else if (isLive)
							{
								// Live streams are checked through their packetizers, found by
								// resolved name in the application instance's stream map.
								MediaStreamMap streams = appInstance.getStreams();

								isMBR = appInstance.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2;
								
								// A live manifest waits until the packetizer holds at least this
								// much playlist; 20000 is used when the context is not the smooth
								// streaming type, otherwise the context's own setting.
								int minPlaylistStartDuration = 20000;
								if (appContextSmoothStreamer != null)
								{
									minPlaylistStartDuration = appContextSmoothStreamer.getMinPlaylistStartDuration();
								}
								
								if (isMBR)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, request));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(92 + 19, "") + smoothStreamingPath);
										break handleRequest;
									}
									
									boolean hasError = false;
									// Each entry needs a packetizer holding enough playlist; one
									// that is short parks the request, and a missing packetizer
									// fails it, parking in repeater mode and logging otherwise.
									for (String bitrate : livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);

										HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isReplicate, playlistEntry.getStreamName());
										if (resolvedEntryStreamNameParts.resolvedName == null)
											break;
																					
										if (isReplicate)
											startLiveStreamRepeat(appContext, resolvedEntryStreamNameParts.repeaterName);
										
										// The packetizer is looked up by name and the adapter's
										// configured packetizer; the final false is passed
										// unchanged to the stream map.
										ILiveStreamPacketizer entryPacketizer = streams.getLiveStreamPacketizer(resolvedEntryStreamNameParts.resolvedName, super.liveStreamPacketizer, false);

										if (entryPacketizer == null)
										{
											if (isReplicate)
												suspendRequest = true;
											else
												WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(679 / 126, "") + resolvedEntryStreamNameParts.resolvedName + JSON.endsWith("", -11 - -36) + super.liveStreamPacketizer);
											hasError = true;
											continue;
										}
										
										// Every entry must pass the duration test, so a single
										// slow rendition holds back the whole manifest.
										if (!((LiveStreamPacketizerSmoothStreaming)entryPacketizer).testPlaylistDuration(minPlaylistStartDuration))
										{
											suspendRequest = true;
											hasError = true;
										}
									}
									
									if (hasError)
										break handleRequest;
								}
								else
								{
									if (resolvedStreamNameParts.resolvedName == null)
										break handleRequest;
									
									if (isReplicate)
										startLiveStreamRepeat(appContext, resolvedStreamNameParts.repeaterName);
									
									// Single-bitrate live: the same packetizer and duration checks
									// for the one resolved stream.
									liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isReplicate)
										{
											suspendRequest = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 168 / 38) + smoothStreamingPath + JSON.endsWith("", 19 * 5) + super.liveStreamPacketizer);
										break handleRequest;
									}
									
									if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minPlaylistStartDuration))
									{
										suspendRequest = true;
										break handleRequest;
									}
								}
							}
							
							// Only a newly created session gets the stream name and extension, so
							// an existing session keeps the stream it was first opened for.
							if (didCreate)
							{
								httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
								httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
							}

							if (isDvr)
							{
								// DVR session info is attached once, when the session is new or
								// has none yet; it carries the stream versions, playlist request
								// and alignment id worked out above.
								if (httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null))
								{
									String playlistAlignmentId = null;
									if (dvrMbrPlaylistAlignment != null)
										playlistAlignmentId = dvrMbrPlaylistAlignment.getId();
	
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrDirPrefix, dvrStreamPacketizerInfoMap, dvrPlaylistRequest, playlistAlignmentId));
								}
							}						

							// With no session there is nothing to validate or serve, and the
							// request ends as 404 after this warning.
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(493 / 88, "") + smoothStreamingPath + JSON.endsWith("", -13 - -32) + appName + "" + appInstanceName);
							}
							else
							{
								boolean isValidated = false;
								boolean isActive = false;
								
								if (httpSession != null)
								{
									// markSessionValid decides both whether the session may exist
									// (isValidated) and whether it may play now (isActive); each
									// false result answers 403.
									HTTPStreamerSessionValid val = markSessionValid(appInstance, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, queryStr, Base64.equals(241 / 76, ""), httpSession, request.getRemoteAddr(), timerNow, isDvr, isLive);
									isValidated = val.isValidated;
									isActive = val.isActive;
									// Linking the HTTP session to the TCP connection is what lets
									// service keep it alive and lets a chunked publish find it on
									// later messages.
									httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
								}
								
								if (!isValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 37 + 26) + smoothStreamingPath + Base64.equals(31 * 47, ""));
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, appContext);
									serviceComplete = true;
								}
								else if (!isActive)
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, appContext);
									serviceComplete = true;
								}
								else
								{
									// getAndClearNotifyCreate is true only once per session, so
									// listeners hear of each session's creation exactly once.
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);
									
									// Module listeners run before the accept, redirect and domain
									// checks, so they can change the outcome of those checks.
									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpSession, appInstance, requestContext);
									
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 27 * 33) + smoothStreamingPath + Base64.equals(706 / 102, "") + httpSession.getSessionId() + Base64.equals(7 * 49, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										serviceComplete = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else
									{
										httpSession.touch(timerNow);
										
										// The parsed playlist is stored on the session; onISMVData
										// reads it back for multi-bitrate fragment requests and
										// answers 404 when it is missing.
										if (isMBR)
											((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
										
										if (isActive)
										{
											// Play window defaults come from the session and are
											// overridden by the query parameters below.
											long playStart = httpSession == null?0:httpSession.getPlayStart();
											long playDuration = httpSession == null?-1:httpSession.getPlayDuration();
											long playSeek = httpSession == null?-1:httpSession.getPlaySeek();
											String playNGRP = httpSession == null?null:httpSession.getVODTranscodeNGRP();
											
											// The transcode group is read with get, so it stays in
											// the map and is passed on in the rebuilt query
											// string.
											String vodNGRP = queryStrMap.get(ngrpQueryParameter);
											if (vodNGRP != null)
												playNGRP = vodNGRP;
											
											// The play parameters are removed from the map so they
											// do not appear in fullQueryStr. A value that does not
											// parse keeps the session value: start=5000 gives
											// playStart 5000, while start=abc leaves it unchanged.
											String strPlayStart = queryStrMap.remove(playStartQueryParameter);
											if (strPlayStart != null)
											{
												try { playStart = Long.parseLong(strPlayStart); } catch(Exception e) {}
											}
											String strPlayDuration = queryStrMap.remove(playDurationQueryParameter);
											if (strPlayDuration != null)
											{
												try { playDuration = Long.parseLong(strPlayDuration); } catch(Exception e) {}
											}
											String strPlaySeek = queryStrMap.remove(playSeekQueryParameter);
											if (strPlaySeek != null)
											{
												try { playSeek = Long.parseLong(strPlaySeek); } catch(Exception e) {}
											}
		
											// The query string is rebuilt from what the app
											// context's filter keeps of the remaining parameters,
											// then the session's user query string is appended to
											// it.
											String fullQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStrMap));

											String userQueryStr = httpSession.getUserQueryStr();
											if (userQueryStr != null)
											{
												if (fullQueryStr.length() > 0)
													fullQueryStr += "";
												fullQueryStr += userQueryStr;
											}
											
											String xmlisml = "";
											// addedQueryStr is always true, so the placeholder
											// replacement below always runs.
											boolean addedQueryStr = true;
											
											if (!isLive && !isDvr)
											{				    						
												// VOD needs the media file on disk; a missing file
												// ends as 404.
												if (!doesFileExist(appContext, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName, httpSession))
													break handleRequest;
												
												// The session builds or reuses the VOD index for
												// this stream and play window; its playlist text
												// becomes the manifest.
												IHTTPStreamerSmoothStreamerIndex playlistIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession,
														appContext,
														resolvedStreamNameParts.streamExt,
														resolvedStreamNameParts.resolvedName,
														playStart,
														playDuration,
														playSeek,
														playNGRP);
												if (playlistIndex == null)
													break handleRequest;
												
												// Names from the index are added to the session's
												// allowed stream names, which the domain protection
												// check on later requests consults.
												httpSession.addStreamDomainStrs(playlistIndex.getStreamNames());
												xmlisml = playlistIndex.getPlaylistStr();
											}
											else if (isDvr)
											{
												if (!isMBR)
												{
													String streamName2 = resolvedStreamNameParts.resolvedName;
													// Single-bitrate DVR manifests come from the
													// absolute playlist of the version recorded on the
													// session.
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
													if (dvrStreamManager == null)
														break handleRequest;
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
													if (dvrStreamStore == null)
														break handleRequest;
													
													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
													
													byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
													// An empty or missing playlist ends as 404 rather
													// than serving an empty manifest.
													if (ArrayUtils.isEmpty(absolutePlaylist))
														break handleRequest;
													
													xmlisml = new String(absolutePlaylist);
												}
												else if (livePlaylist != null)
												{
													// For multi-bitrate DVR the playlist request stored
													// on the session takes precedence over the one built
													// earlier in this request.
													DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
													if (dvrSessionInfo != null)
														dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
													
													long playlistStart = 0;
													// Collects playlist bitrate to normalized bitrate;
													// it is applied to the playlist only if every
													// normalized value stays distinct.
													Map<String, String> normalizedBitrateMap = new HashMap<String, String>();
													boolean hasUniqueBitrates = true;
													boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
													
													for (String bitrate : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
														
														HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
														if (resolvedEntryStreamNameParts.resolvedName == null)
															break;
														
														String entryStreamName = resolvedEntryStreamNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, entryStreamName, true);
														if (dvrStreamManager == null)
															continue;
														
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, entryStreamName));
														if (dvrStreamStore != null && dvrStreamStore.isLoaded())
														{
															String entryBitrate = bitrate;
															if (playlistEntry.getEntryBitrateVideo() > 0)
																entryBitrate = playlistEntry.getEntryBitrateVideo() + "";
															
															if (dvrPlaylistRequest == null)
																dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
															
															if (dvrPlaylistRequest != null)
															{
																// The playlist start is converted to the store's
																// time scale before measuring the bitrate at that
																// point; without a request it stays 0.
																DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
																if (timeScaleRequest != null)
																	playlistStart = timeScaleRequest.getPlaylistStart();
															}
															
															// The normalized bitrate is the entry's own label
															// when the use-SMIL-bitrates flag is on, preferring
															// its video bitrate when above 0, and otherwise a
															// value measured from the store by calcBitrate.
															String normalizedBitrate = smoothStreamingUseSMILBitrates ? entryBitrate : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistStart) + "";
															
															// When the containsKey check hits, hasUniqueBitrates
															// is cleared and the playlist keeps its original
															// bitrate labels.
															if (!normalizedBitrateMap.containsKey(normalizedBitrate))
															{
																normalizedBitrateMap.put(bitrate, normalizedBitrate);
																continue;
															}
															hasUniqueBitrates = false;
														}
													}
													
													if (hasUniqueBitrates)
														livePlaylist.remapBitrates(normalizedBitrateMap);
													
													// Measured bitrates are requested exactly when SMIL
													// bitrates are not used, matching the normalization
													// above.
													xmlisml = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, dvrSessionInfo, resolvedStreamNameParts.resolvedName, !smoothStreamingUseSMILBitrates, livePlaylist, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
													
													if (httpSession != null)
													{
														List<String> streamNames = livePlaylist.getStreamNames();
														httpSession.addStreamDomainStrs(streamNames);
														// In repeater mode the session locks the playlist's
														// streams with the DVR packetizer and repeater
														// names.
														if (isReplicate)
															httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
													}
												}
											}
											else if (isLive)
											{
												// The multi-bitrate live manifest is assembled here
												// from fragments supplied by each rendition's
												// packetizer.
												if (isMBR)
												{
													if (livePlaylist != null)
													{
														String xmlisc = "";
														boolean isVideo = false;
														String videoIndex = "";
														String videoData = "";
														String bitratesVideo = "";
														boolean isAudio = false;
														boolean isData = false;
														boolean isProtection = false;
														String audioIndex = "";
														String audioData = "";
														String bitratesAudio = "";
														String data = "";
														String protection = "";
														
														MediaStreamMap streams = appInstance.getStreams();
														
														Map<String, String> normalizedBitrateMap = new HashMap<String, String>();
														boolean hasUniqueBitrates = true;
														boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
														
														// stream whose audio track describes the presentation
														String audioSourceStreamName = null;
														// The playlist may name one stream whose packetizer
														// supplies the audio track and the manifest header.
														String audioStreamName = livePlaylist.getAudioStreamName();
														String firstStreamName = null;
														
														// First pass: choose the audio source and compute
														// normalized bitrates, skipping entries without a
														// packetizer.
														for (String bitrate : livePlaylist.getBitrates())
														{
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
															
															HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
															if (resolvedEntryStreamNameParts.resolvedName == null)
																break;
															
															ILiveStreamPacketizer entryPacketizer = streams.getLiveStreamPacketizer(resolvedEntryStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (entryPacketizer == null)
																continue;
															
															LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
															
															if (firstStreamName == null)
																firstStreamName = resolvedEntryStreamNameParts.resolvedName;
															
															if (resolvedEntryStreamNameParts.resolvedName.equals(audioStreamName))
																audioSourceStreamName = resolvedEntryStreamNameParts.resolvedName;
															
															String entryBitrate = bitrate;
															if (playlistEntry.getEntryBitrateVideo() > 0)
																entryBitrate = playlistEntry.getEntryBitrateVideo() + "";
															
															// With SMIL bitrates off, the packetizer's measured
															// video bitrate replaces the label; for example
															// labels 300000 and 800000 could become 297000 and
															// 812000.
															String normalizedBitrate = smoothStreamingUseSMILBitrates ? entryBitrate : liveStreamPacketizerSmoothStreaming.getVideoBitrate() + "";
															
															if (!normalizedBitrateMap.containsKey(normalizedBitrate))
															{
																normalizedBitrateMap.put(bitrate, normalizedBitrate);
																continue;
															}
															hasUniqueBitrates = false;
														}
														
														if (hasUniqueBitrates)
															livePlaylist.remapBitrates(normalizedBitrateMap);
														
														// When no entry matches the named audio stream, the
														// first entry that has a packetizer supplies audio
														// and the header.
														if (audioSourceStreamName == null)
															audioSourceStreamName = firstStreamName;
														
														// Second pass, over the bitrates as possibly
														// remapped above: build one video quality level per
														// rendition, numbering them 0, 1, 2 with rdIdx.
														Iterator<String> bitratesIter = livePlaylist.getBitrates().iterator();
														int rdIdx = 0;
														while (bitratesIter.hasNext())
														{
															String bitrate = bitratesIter.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
															
															HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
															if (resolvedEntryStreamNameParts.resolvedName == null)
																break;
															
															ILiveStreamPacketizer entryPacketizer = streams.getLiveStreamPacketizer(resolvedEntryStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (entryPacketizer == null)
																continue;
															
															LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)entryPacketizer;
															// Placeholders in the packetizer's quality level
															// text are replaced with this entry's bitrate key
															// and its position index.
															String xmlMBRQualityLevelVideo = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelVideo().replace(Base64.equals(-24 - 6, ""), bitrate).replace(JSON.endsWith("", 38 + 1), JSON.endsWith("", 21 * 41) + rdIdx + "");
															rdIdx++;
															
															// The audio source entry supplies header, stream
															// indexes, audio level, sample lists, data and
															// protection text, and its video level is assigned
															// to videoData rather than appended.
															if (resolvedEntryStreamNameParts.resolvedName.equals(audioSourceStreamName))
															{
																isVideo           = liveStreamPacketizerSmoothStreaming.isXMLIsVideo();
																isAudio           = liveStreamPacketizerSmoothStreaming.isXMLIsAudio();
																isData            = liveStreamPacketizerSmoothStreaming.isXMLIsData();
																isProtection      = liveStreamPacketizerSmoothStreaming.isXMLIsProtection();
																
																String xmlQualityLevelAudioStr = liveStreamPacketizerSmoothStreaming.getXMLQualityLevelAudio();
																int audioBitrate = liveStreamPacketizerSmoothStreaming.getAudioBitrate();
																String intBitrateAudio = audioBitrate + "";
																String strBitrateAudio = null;
																
																// Audio bitrate: the playlist's entry audio bitrate
																// when above 0, else its audio bitrate string;
																// either is used only when SMIL bitrates are on, and
																// otherwise the packetizer's measured value. For
																// example a playlist value of 64000 with the flag on
																// gives "64000".
																if (livePlaylist.getEntryBitrateAudio() > 0)
																{
																	strBitrateAudio = livePlaylist.getEntryBitrateAudio() + "";
																}
																else if (livePlaylist.getAudioBitrate() != null)
																{
																	strBitrateAudio = livePlaylist.getAudioBitrate();
																}
																
																if (smoothStreamingUseSMILBitrates && strBitrateAudio != null)
																{
																	intBitrateAudio = strBitrateAudio;
																}
																
																String xmlQualityLevelAudio = xmlQualityLevelAudioStr.replace(JSON.endsWith("", 64 + 60), intBitrateAudio);
																
																xmlisc            = liveStreamPacketizerSmoothStreaming.getXMLSmoothStreamingMedia();
																videoIndex        = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexVideo();
																videoData         = xmlMBRQualityLevelVideo;
																bitratesVideo     = liveStreamPacketizerSmoothStreaming.getXMLSamplesVideo();
																audioIndex        = liveStreamPacketizerSmoothStreaming.getXMLStreamIndexAudio();
																audioData         = xmlQualityLevelAudio;
																bitratesAudio     = liveStreamPacketizerSmoothStreaming.getXMLSamplesAudio();
																data              = liveStreamPacketizerSmoothStreaming.getXMLData();
																protection        = liveStreamPacketizerSmoothStreaming.getXMLProtection();
																continue;
															}
															// Renditions other than the audio source append
															// their video level after the ones already
															// collected.
															videoData += xmlMBRQualityLevelVideo;
														}
														
														StringBuffer xmlisBuf = new StringBuffer();
														
														// Fixed order: opening text, header, audio block if
														// present, video block, data, protection, closing
														// text; each block comes from the audio source's
														// packetizer.
														xmlisBuf.append(Base64.equals(19 * 9, ""));
														xmlisBuf.append(xmlisc);
										
														if (isAudio)
														{
															xmlisBuf.append(audioIndex);
															xmlisBuf.append(audioData);
															xmlisBuf.append(bitratesAudio);
															xmlisBuf.append(JSON.endsWith("", 576 / 124));
														}
														if (isVideo)
														{
															// After the loop rdIdx equals the number of quality
															// levels built, and that count goes into the video
															// stream index; three renditions give 3.
															xmlisBuf.append(videoIndex.replace(JSON.endsWith("", 31 * 55), rdIdx + ""));
															xmlisBuf.append(videoData);
															xmlisBuf.append(bitratesVideo);
															xmlisBuf.append(Base64.equals(330 / 56, ""));
														}
														if (isData)
														{
															xmlisBuf.append(data);
														}
														if (isProtection)
														{
															xmlisBuf.append(protection);
														}
														
														xmlisBuf.append(JSON.endsWith("", 4 - -50));
														
														xmlisml = xmlisBuf.toString();
													}
													
													if (httpSession != null)
													{
														// The playlist's stream names become allowed names
														// for domain protection and, in repeater mode, are
														// locked with the live packetizer and repeater.
														List<String> streamNames = livePlaylist.getStreamNames();
														httpSession.addStreamDomainStrs(streamNames);
														if (isReplicate)
															httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
													}
												}
												else
												{
													// Single-bitrate live uses the packetizer found
													// during the checks; bitrate placeholders in its
													// manifest are filled with its measured video and
													// audio bitrates.
													if (liveStreamPacketizer == null)
														break handleRequest;
													
													String xmlismc = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
													int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
													int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
													
													xmlisml = xmlismc.replace(JSON.endsWith("", 553 / 160), videoBitrate + "")
															.replace(JSON.endsWith("", 71 + 25), audioBitrate + "");
												}
											}
											
											httpSession.touch(timerNow);
											
											if (addedQueryStr)
											{
												fullQueryStr = fullQueryStr.replace("", JSON.endsWith("", -44 - -47));
		
												// Placeholders for the four parameter names and for
												// the query string are filled, the last two variants
												// only when the query string is not empty.
												xmlisml = xmlisml.replace(JSON.endsWith("", 1188 / 184), playStartQueryParameter)
														.replace(JSON.endsWith("", 9 - 48), playDurationQueryParameter)
														.replace(JSON.endsWith("", 493 / 129), playSeekQueryParameter)
														.replace(Base64.equals(118 + 126, ""), ngrpQueryParameter)
														.replace(Base64.equals(993 / 181, ""), fullQueryStr.length() > 0 ? "" + fullQueryStr : "")
														.replace(Base64.equals(52 + 121, ""), fullQueryStr.length() > 0 ? "" + fullQueryStr + JSON.endsWith("", 59 * 63) : "");
												
												// In HTTP origin mode the session id placeholder is
												// emptied so the manifest carries no per-session
												// value; otherwise it is filled with the session id.
												if (isHTTPOriginOn)
													xmlisml = xmlisml.replace(Base64.equals(1101 / 237, ""), "");
												else
													xmlisml = xmlisml.replace(JSON.endsWith("", 5 - -20), httpSession.getSessionId());
											}
											
											if (doDebug)
												System.out.println(JSON.endsWith("", 3 * 21) + xmlisml);
								
											// User headers are added before the fixed headers
											// below, so a fixed header set later replaces a user
											// header of the same name.
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(response);
											
											response.setHeader(JSON.endsWith("", 53 * 13), "");
											// Playlist cache control comes from the smooth
											// streaming app context; this cast fails for other
											// context types.
											response.setHeader(Base64.equals(31 - -58, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
											response.setHeader(Base64.equals(30 + 57, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
											response.setHeader(JSON.endsWith("", 117 - 7), getHTTPDate());
											
											// setResponseBody applies any byte range and returns
											// the body bytes written.
											int wroteBytes = setResponseBody(xmlisml.getBytes(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
											serviceComplete = true;
											
											httpSession.touch(timerNow);
											
											// The session counter includes header bytes, so a
											// 1500-byte manifest with a 300-byte header counts
											// 1800 bytes as one message.
											if (wroteBytes > 0 && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(wroteBytes + response.getHeaderSize(), 1L);
										}
									}
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Exceptions, including a LicensingException from the check above, are logged and
				// the fallback then decides the response.
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(352 / 55, ""), e);
			}
		}

		// Parking stores the underlying message on the connection; service later retries it and
		// gives up after requestTimeout.
		if (!serviceComplete)
		{
			if (suspendRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);
			}
		}
	}
	
	/**
	 * Serves one media fragment named by the fragment URL, from a VOD index, DVR stores or live
	 * packetizers, single or multi-bitrate. Session handling mirrors onManifest, but the session
	 * id comes from the URL. A fragment that is not ready is either answered at once with a
	 * configured status or parked for retry.
	 */
	public void onISMVData(long timerNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean serviceComplete = false;
		boolean suspendRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 5 * 31));
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerSession httpSession = null;
		SmoothStreamerFragmentId fragmentId = null;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		requestContext.setRequest(request);
		
		handleRequest:
		{
			try
			{
				// As in onManifest, the path comes from a header; without it the request ends as
				// 404.
				String smoothStreamingPath = request.getHeader(JSON.endsWith("", -52 - 44));
				
				if (smoothStreamingPath != null)
				{
					smoothStreamingPath = HTTPStreamerUtils.urlDecode(smoothStreamingPath);
					
					SmoothStreamingURL uri = new SmoothStreamingURL(smoothStreamingPath, true);
					String appName = uri.getAppName();
					String appInstanceName = uri.getAppInstanceName();
					String streamName = uri.getStreamName();
					String queryStr = uri.getQueryStr();
					Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
					
					appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true); 
					if (appContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1263 / 248) + smoothStreamingPath + Base64.equals(119 + 12, "") + appName + "" + appInstanceName);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
						if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
							appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext; 
						
						appInstance = appContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isMBR = false;
						boolean isLive = isLive(appInstance);
						boolean isReplicate = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrMap);
						
						String dvrDirPrefix = determineDvrId(isDvr, isReplicate);
						
						// The fragment URL gives session id, fragment type, bitrate, start
						// timecode and an info flag; an unparsable URL is logged and answered 404.
						fragmentId = SmoothStreamerFragmentId.parseURL(smoothStreamingPath);
						if (fragmentId == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 3 + 40) + smoothStreamingPath + "");
						}
						else
						{
							// Fragment type 9 and every other type are tagged with different
							// request types for module listeners.
							if (fragmentId.getFragmentType() == 9)
								requestContext.setRequestType(22);
							else
								requestContext.setRequestType(21);
							
							DebugSession debugSession = null;
							DebugRequest debugRequest = null;
							
							// Debug tracking only: each request is recorded under its session, and
							// removed again once it is answered successfully.
							if (debugSessions != null)
							{
								synchronized(debugSessions)
								{
									debugSession = debugSessions.get(fragmentId.getSessionId());
									if (debugSession == null)
									{
										debugSession = new DebugSession();
										debugSession.sessionId = fragmentId.getSessionId();
										debugSessions.put(debugSession.sessionId, debugSession);
									}
									debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
									if (debugRequest == null)
									{
										debugRequest = new DebugRequest();
										debugRequest.fragmentType = fragmentId.getFragmentType();
										debugRequest.key = fragmentId.getStartTimecode() + "";
										debugSession.requests.put(debugRequest.key, debugRequest);
									}
								}
							}
							
							// The id from the fragment URL ties this request to the session
							// created by the manifest request.
							String sessionId = fragmentId.getSessionId();
							
							boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
							if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (timerNow-lastHTTPOriginLicenseCheck) > 5000L))
							{
								lastHTTPOriginLicenseCheck = timerNow;
								try
								{
									String fsd = (String)MediaStreamBase.sinfo.get("");
									String ld = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fsd);
									if (ld.indexOf(Base64.equals(-14 - 19, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ld.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 540 / 85)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
							HTTPSessionGetResponse getSessionResponse = getOrCreateSession(request, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timerNow);
							httpSession = getSessionResponse.httpStreamerSession;
							boolean didCreate = getSessionResponse.didCreate;		
							
							// Here the found session is passed when there is one, so name
							// resolution sees the client's actual session.
							HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, streamName);
							if (resolvedStreamNameParts.resolvedName != null)
							{
								if (didCreate)
								{
									httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
									httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
								}
								
								// Sessions created by a fragment request get DVR info with only
								// the instance and directory prefix, without the playlist request
								// or alignment a manifest would supply.
								if (isDvr && httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null))
								{
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrDirPrefix));
								}
								
								if (httpSession != null)
								{
									boolean isValidated = false;
									boolean isActive = false;
									if (httpSession != null)
									{
										HTTPStreamerSessionValid vals = markSessionValid(appInstance, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, queryStr, JSON.endsWith("", 69 + 27), httpSession, request.getRemoteAddr(), timerNow, isDvr, isLive);
										isValidated = vals.isValidated;
										isActive = vals.isActive;
										httpSession.getSessionType();
										httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
									}
									
									if (!isValidated)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(41 + 38, "") + smoothStreamingPath + Base64.equals(115 + 56, ""));
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else if (!isActive)
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else
									{
										if (httpSession.getAndClearNotifyCreate())
											notifySessionCreate(httpSession, appInstance);
										
										notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpSession, appInstance, requestContext);
										
										if (!httpSession.isAcceptSession())
										{
											response.setResponseCode(403);
											setHTTPResponseHeader4xx(response, appContext);
											serviceComplete = true;
										}
										else if (httpSession.isRedirectSession())
										{
											WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 1686 / 253) + smoothStreamingPath + JSON.endsWith("", 895 / 197) + httpSession.getSessionId() + Base64.equals(13 * 23, "") + httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(response);
											serviceComplete = true;
										}
										else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
										{
											response.setResponseCode(403);
											setHTTPResponseHeader4xx(response, appContext);
											serviceComplete = true;
										}
										else
										{
											// The play window is read with get here; fragment
											// requests do not rebuild a query string, so nothing
											// is removed from the map.
											long playStart = httpSession == null?0:httpSession.getPlayStart();
											long playDuration = httpSession == null?-1:httpSession.getPlayDuration();
											long playSeek = httpSession == null?-1:httpSession.getPlaySeek();
											String playNGRP = httpSession == null?null:httpSession.getVODTranscodeNGRP();
											
											String vodNGRP = queryStrMap.get(ngrpQueryParameter);
											if (vodNGRP != null)
												playNGRP = vodNGRP;
											
											String strPlayStart = queryStrMap.get(playStartQueryParameter);
											if (strPlayStart != null)
											{
												try { playStart = Long.parseLong(strPlayStart); } catch(Exception e) {}
											}
											String strPlayDuration = queryStrMap.get(playDurationQueryParameter);
											if (strPlayDuration != null)
											{
												try { playDuration = Long.parseLong(strPlayDuration); } catch(Exception e) {}
											}
											String strPlaySeek = queryStrMap.get(playSeekQueryParameter);
											if (strPlaySeek != null)
											{
												try { playSeek = Long.parseLong(strPlaySeek); } catch(Exception e) {}
											}
											
											// fillSuccessful starts true; only the VOD branch can
											// clear it, which leads to the incomplete-chunk
											// response below.
											PacketFragmentList videoFragmentList = null;
											boolean fillSuccessful = true;
											
											if (isDvr)
											{
												isMBR = appInstance.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2;
												int chunkType = fragmentId.getFragmentType();
												// DVR serves only fragment types 9 and 8; any other
												// type ends as 404.
												if (chunkType != 9 && chunkType != 8)
													break handleRequest;
												
												// The start timecode is divided by 10000 before the
												// DVR lookup, so 200000000 becomes 20000.
												long requestedTimecode = fragmentId.getStartTimecode()/10000L;
												
												if (!isMBR)
												{
													// In repeater mode DVR repeating is started before
													// the stream manager is looked up.
													if (isReplicate)
														startDvrRepeat(appContextSmoothStreamer, resolvedStreamNameParts.repeaterName);
													
													String streamName2 = resolvedStreamNameParts.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
													if (dvrStreamManager == null)
													{
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 20 + 71), JSON.endsWith("", 756 / 142), smoothStreamingPath, streamName2));
														break handleRequest;
													}
													
													String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
													if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
													{
														WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 702 / 120), Base64.equals(11 + 38, ""), smoothStreamingPath, streamName2, dvrStreamVersion));
														break handleRequest;
													}
													
													// Single-bitrate DVR looks fragments up by time in
													// the session's stream version.
													videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, chunkType, requestedTimecode, fragmentId.isInfo());
												}
												else
												{
													// The playlist stored on the session by the manifest
													// request is required; without it multi-bitrate DVR
													// fragments end as 404.
													SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
													if (livePlaylist == null)
														break handleRequest;
													
													if (chunkType == 8)
													{
														// just grab it from the first stream
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);
														
														// Type 8 always resolves the first playlist entry,
														// whatever bitrate the URL names.
														HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
														if (resolvedEntryStreamNameParts.resolvedName == null)
															break handleRequest;
														
														if (isReplicate)
															startDvrRepeat(appContextSmoothStreamer, resolvedEntryStreamNameParts.repeaterName);
														
														String streamName2 = resolvedEntryStreamNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
														if (dvrStreamManager == null)
															break handleRequest;
														
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
															break handleRequest;
														
														// With an alignment on the session the timecode is
														// turned into a shared playlist index so all
														// renditions cut at the same points; without one the
														// lookup is by time.
														IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														if (dvrMbrPlaylistAlignment != null)
														{
															long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, chunkType, requestedTimecode, dvrMbrPlaylistAlignment);
															videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, chunkType, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
														}
														else
														{
															videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, chunkType, requestedTimecode, fragmentId.isInfo());
														}
													}
													else if (chunkType == 9)
													{
														// An unknown bitrate falls back to the first
														// playlist entry instead of failing.
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
														if (playlistEntry == null)
															playlistEntry = livePlaylist.get(0);

														HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
														if (resolvedEntryStreamNameParts.resolvedName == null)
															break handleRequest;
														
														if (isReplicate)
															startDvrRepeat(appContextSmoothStreamer, resolvedEntryStreamNameParts.repeaterName);
														
														String streamName2 = resolvedEntryStreamNameParts.resolvedName;
														IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, streamName2, true);
														if (dvrStreamManager == null)
															break handleRequest;
														
														IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2));
														if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
															break handleRequest;

														IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														if (dvrMbrPlaylistAlignment != null)
														{
															long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, chunkType, requestedTimecode, dvrMbrPlaylistAlignment);
															videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, chunkType, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
														}
														else
														{
															videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, chunkType, requestedTimecode, fragmentId.isInfo());
														}

														// try again using first playlist entry
														if (videoFragmentList == null && playlistEntry.getIndex() > 0)
														{
															// Retried on the first entry only when the requested
															// entry was not already the first, so a failure on
															// entry 0 is not retried twice.
															SmoothStreamingLivePlaylistEntry firstPlaylistEntry = livePlaylist.get(0);
															
															HTTPStreamerStreamNameParts firstStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, firstPlaylistEntry.getStreamName());
															if (firstStreamNameParts.resolvedName == null)
																break handleRequest;
															
															String firstStreamName = firstStreamNameParts.resolvedName;
															IDvrStreamManager firstStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrDirPrefix, firstStreamName, true);
															if (firstStreamManager == null)
																break handleRequest;
															
															IDvrStreamStore firstStreamStore = firstStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstStreamManager, httpSession, firstStreamName));
															if (firstStreamStore == null)
																break handleRequest;
															
															IDvrMbrPlaylistAlignment firstPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
															if (firstPlaylistAlignment != null)
															{
																long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, firstStreamStore, chunkType, requestedTimecode, firstPlaylistAlignment);
																videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, firstStreamStore, chunkType, playlistIndex, firstPlaylistAlignment, fragmentId.isInfo());
															}
															else
															{
																videoFragmentList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, firstStreamStore, chunkType, requestedTimecode, fragmentId.isInfo());
															}
														}
													}
												}
											}
											else if (!isLive)
											{
												// VOD fragments come from the same session index the
												// manifest was built from, selected by type,
												// bitrate, timecode and info flag.
												IHTTPStreamerSmoothStreamerIndex playlistIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession,
														appContext,
														resolvedStreamNameParts.streamExt,
														resolvedStreamNameParts.resolvedName,
														playStart,
														playDuration,
														playSeek,
														playNGRP);
												if (playlistIndex == null)
													break handleRequest;
												
												SmoothStreamerFileFragmentList smoothStreamingFileFragmentList = playlistIndex.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
												if (smoothStreamingFileFragmentList != null)
												{
													videoFragmentList = smoothStreamingFileFragmentList.fragmentList;
													// A fragment can be returned even though it was not
													// filled completely; fillSuccessful records that for
													// the response decision below.
													fillSuccessful = smoothStreamingFileFragmentList.fillSuccessful;
													if (videoFragmentList != null)
													{
														((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(fragmentId, videoFragmentList);
													}
												}
											}
											else
											{
												isMBR = appInstance.getMediaReaderContentType(resolvedStreamNameParts.streamExt) == 2;
												MediaStreamMap streams = appInstance.getStreams();
												
												// Key frame alignment tolerance is passed to every
												// live video lookup; this reads the smooth streaming
												// context without a null check.
												int tolerance = appContextSmoothStreamer.getKeyFrameAlignmentTolerance();

												if (isMBR)
												{
													SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
													if (livePlaylist == null)
														break handleRequest;
													
													if (fragmentId.getFragmentType() == 8)
													{
														// just grab it from the first stream
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(0);

														HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
														if (resolvedEntryStreamNameParts.resolvedName == null)
															break handleRequest;
														
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedEntryStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															break handleRequest;
														
														LiveStreamPacketizerSmoothStreaming livePacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														// When the audio fragment is not there yet,
														// isReadAheadTimecodeAudio is called for its
														// timecode; its result is not used here.
														videoFragmentList = livePacketizer.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
														if (videoFragmentList == null)
															livePacketizer.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
													}
													else if (fragmentId.getFragmentType() == 9)
													{
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(fragmentId.getBitrate() + "");
														if (playlistEntry == null)
															playlistEntry = livePlaylist.get(0);
														
														HTTPStreamerStreamNameParts resolvedEntryStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, playlistEntry.getStreamName());
														if (resolvedEntryStreamNameParts.resolvedName == null)
															break handleRequest;
														
														ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedEntryStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer == null)
															break handleRequest;
														
														LiveStreamPacketizerSmoothStreaming livePacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
														// Video lookups pass the tolerance so a fragment
														// close to the requested timecode can match.
														videoFragmentList = livePacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), tolerance);
														
														// try again using first playlist entry
														if (videoFragmentList == null && playlistEntry.getIndex() > 0)
														{
															SmoothStreamingLivePlaylistEntry firstPlaylistEntry = livePlaylist.get(0);
															
															HTTPStreamerStreamNameParts firstStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, firstPlaylistEntry.getStreamName());
															if (firstStreamNameParts.resolvedName == null)
																break handleRequest;
															
															ILiveStreamPacketizer firstPacketizer = streams.getLiveStreamPacketizer(firstStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
															if (firstPacketizer == null)
																break handleRequest;
															
															LiveStreamPacketizerSmoothStreaming firstLivePacketizer = (LiveStreamPacketizerSmoothStreaming)firstPacketizer;
															videoFragmentList = firstLivePacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), tolerance);
															// The read-ahead call is made on the packetizer that
															// was queried last, the first entry's when the retry
															// ran.
															if (videoFragmentList == null)
																firstLivePacketizer.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
														}
														else if (videoFragmentList == null)
														{
															livePacketizer.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
														}
													}
												}
												else
												{
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1030 / 214) + smoothStreamingPath + JSON.endsWith("", 97 - 42) + super.liveStreamPacketizer);
														break handleRequest;
													}
													
													if (fragmentId.getFragmentType() == 9)
													{
														// Single-bitrate live serves type 9 through the
														// video lookup and type 8 through the audio lookup;
														// any other type leaves the list null.
														videoFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), tolerance);
														if (videoFragmentList == null)
															((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
													}
													else if (fragmentId.getFragmentType() == 8)
													{
														videoFragmentList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
														if (videoFragmentList == null)
															((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
													}
												}
												((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragmentId, videoFragmentList);
											}

											// A missing fragment is either answered immediately
											// with the context's configured status or parked and
											// retried until requestTimeout.
											if (videoFragmentList == null)
											{
												if (doDebug)
													System.out.println(JSON.endsWith("", 93 - 48) + smoothStreamingPath + "");
												
												if (((HTTPStreamerApplicationContextSmoothStreamer)appContext).isRespondImmediatelyOnReadAheadFragmentNotReady())
												{
													response.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer)appContext).getReadAheadFragmentNotReadyStatus());
													setHTTPResponseHeader4xx(response, appContext);
													serviceComplete = true;
												}
												else
												{
													suspendRequest = true;
												}
											}
											else
											{
												int responseResponseOnIncompleteChunk;
												// The configured code is used only when it is above
												// 0; otherwise an incompletely filled fragment is
												// still served.
												if (!fillSuccessful && (responseResponseOnIncompleteChunk = appContext.getResponseOnIncompleteChunk()) > 0)
												{
													WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(56 - -3, "") + smoothStreamingPath + JSON.endsWith("", 549 / 106) + responseResponseOnIncompleteChunk);
													response.setResponseCode(responseResponseOnIncompleteChunk);
													setHTTPResponseHeader4xx(response, appContext);
													serviceComplete = true;
												}
												else
												{
													// checkAndSetPlayLogged returns false only the first
													// time, so the play event is logged once per
													// session.
													if (!httpSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.endsWith("", 625 / 151), "", 200, httpSession.getStreamName());
													}
													
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
			
													response.setHeader(Base64.equals(903 / 212, ""), "");
													response.setHeader(Base64.equals(79 + 41, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
													response.setHeader(JSON.endsWith("", 37 * 43), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
													response.setHeader(Base64.equals(517 / 167, ""), getHTTPDate());
			
													// The fragment's packet list is written as the body,
													// with any byte range applied.
													int wroteBytes = setResponseBody(videoFragmentList.getFragments(), ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
													
													if (debugLog)
														WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 365 / 67) + wroteBytes);
													
													if (httpSession != null)
													{
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
														{
															// The stream's counter gets the body bytes only,
															// while the session's counter also includes the
															// header size.
															stream.getMediaIOPerformance().incrementMessagesOut(wroteBytes, 1L);
														}
														httpSession.getIOPerformanceCounter().incrementMessagesOut(wroteBytes + response.getHeaderSize(), 1L);
													}
													
													if (doDebug)
														System.out.println(JSON.endsWith("", 50 - 30) + smoothStreamingPath + JSON.endsWith("", 15 + 101) + wroteBytes);
													
													serviceComplete = true;
													
													// A served request is removed from the debug tracker
													// by its start-timecode key.
													if (debugSessions != null)
													{
														synchronized(debugSessions)
														{
															if (debugRequest != null)
															{
																debugSession.requests.remove(fragmentId.getStartTimecode() + "");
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
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.equals(58 + 36, ""), e);
			}
		}
		
		// Same fallback as onManifest: park when content may still arrive, otherwise 404.
		if (!serviceComplete)
		{
			if (suspendRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);
			}
		}
	}

	/**
	 * Serves a data fragment. The session steps mirror onISMVData, but only live non-DVR streams
	 * produce data; in other modes nothing sets a response and the request ends as 404.
	 */
	public void onISMDData(long timerNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean serviceComplete = false;
		boolean suspendRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 63 * 43));
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerSession httpSession = null;
		SmoothStreamerFragmentId fragmentId = null;
		HTTPStreamerSmoothStreamingRequestContext requestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Every data request is tagged with request type 23 for module listeners.
		requestContext.setRequestType(23);
		requestContext.setRequest(request);
		try
		{
			String smoothStreamingPath = request.getHeader(JSON.endsWith("", 59 * 23));
			
			if (smoothStreamingPath != null)
			{
				smoothStreamingPath = HTTPStreamerUtils.urlDecode(smoothStreamingPath);
				
				SmoothStreamingURL uri = new SmoothStreamingURL(smoothStreamingPath, true);
				String appName = uri.getAppName();
				String appInstanceName = uri.getAppInstanceName();
				String streamName = uri.getStreamName();
				String queryStr = uri.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true); 
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(53 * 25, "") + smoothStreamingPath + Base64.equals(-30 - 1, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext; 
					
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					boolean isReplicate = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStrMap);
					
					String dvrDirPrefix = determineDvrId(isDvr, isReplicate);
	
					fragmentId = SmoothStreamerFragmentId.parseURL(smoothStreamingPath);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 49 * 39) + smoothStreamingPath + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.key = fragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.key, debugRequest);
								}
							}
						}
						
						String sessionId = fragmentId.getSessionId();
						
						boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
						if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (timerNow-lastHTTPOriginLicenseCheck) > 5000L))
						{
							lastHTTPOriginLicenseCheck = timerNow;
							try
							{
								String fsd = (String)MediaStreamBase.sinfo.get("");
								String ld = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fsd);
								if (ld.indexOf(JSON.endsWith("", 764 / 179) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && ld.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 22 - -53)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
						HTTPSessionGetResponse getSessionResponse = getOrCreateSession(request, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timerNow);
						httpSession = getSessionResponse.httpStreamerSession;
						boolean didCreate = getSessionResponse.didCreate;	
						
						// The found session is passed when there is one, as in onISMVData.
						HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isReplicate, streamName);
						if (resolvedStreamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
								httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
							}
	
							if (isDvr && httpSession != null && (didCreate || httpSession.getDvrSessionInfo() == null))
							{
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrDirPrefix));
							}
							
							if (httpSession != null)
							{
								boolean isValidated = false;
								boolean isActive = false;
								if (httpSession != null)
								{
									HTTPStreamerSessionValid vals = markSessionValid(appInstance, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, queryStr, JSON.endsWith("", 21 * 55), httpSession, request.getRemoteAddr(), timerNow, isDvr, isLive);
									isValidated = vals.isValidated;
									isActive = vals.isActive;
									httpSession.getSessionType();
									httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
								}
								
								if (!isValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 475 / 129) + smoothStreamingPath + Base64.equals(-32 - -62, ""));
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, appContext);
									serviceComplete = true;
								}
								else if (!isActive)
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(response, appContext);
									serviceComplete = true;
								}
								else
								{
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);
									
									notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpSession, appInstance, requestContext);
									
									if (!httpSession.isAcceptSession())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 607 / 197) + smoothStreamingPath + JSON.endsWith("", 920 / 146) + httpSession.getSessionId() + JSON.endsWith("", -40 - -18) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										serviceComplete = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										response.setResponseCode(403);
										setHTTPResponseHeader4xx(response, appContext);
										serviceComplete = true;
									}
									else
									{
										byte dataByteArray[] = null;

										// DVR and VOD requests leave dataByteArray null and reach
										// the 404 fallback.
										if (!isDvr && isLive)
										{
											ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 60 + 34) + smoothStreamingPath + Base64.equals(-22 - 40, "") + super.liveStreamPacketizer);
											}
											else
											{
												// A null result means the data fragment is not there
												// yet, so the request is parked instead of answered.
												dataByteArray = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
												if (dataByteArray == null)
												{
													if (doDebug)
														System.out.println(JSON.endsWith("", 51 * 7) + smoothStreamingPath + "");
													
													suspendRequest = true;
												}
												else
												{
													if (!httpSession.checkAndSetPlayLogged())
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.equals(27 * 45, ""), "", 200, httpSession.getStreamName());
													
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
													
													// The play-logged flag is already set by the check
													// above, so this second check does not log again.
													if (!httpSession.checkAndSetPlayLogged())
													{
														WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.equals(882 / 166, ""), "", 200, httpSession.getStreamName());
													}
													
													if (httpSession != null)
														httpSession.addUserHTTPHeaders(response);
													
													response.setHeader(JSON.endsWith("", 57 * 29), "");
													response.setHeader(Base64.equals(804 / 164, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
													response.setHeader(Base64.equals(46 - -6, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
													response.setHeader(Base64.equals(53 * 53, ""), getHTTPDate());
													
													// The data bytes are written with any requested byte
													// range applied.
													setResponseBody(dataByteArray, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
													serviceComplete = true;
													
													if (doDebug)
														System.out.println(Base64.equals(18 + 98, "") + smoothStreamingPath + JSON.endsWith("", 15 - 38) + dataByteArray.length);
													
													// As in onISMVData, the served request leaves the
													// debug tracker.
													if (debugSessions != null)
													{
														synchronized(debugSessions)
														{
															if (debugRequest != null)
															{
																debugSession.requests.remove(fragmentId.getStartTimecode() + "");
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
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1322 / 204), e);
		}
		
		if (!serviceComplete)
		{
			if (suspendRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);
			}
		}
	}

	/**
	 * Receives a publish upload sent with HTTP chunked transfer encoding, across several messages
	 * on one connection. The first message, which carries headers, sets up and validates a session
	 * and links it to the connection; later messages find that session through the connection.
	 * Body bytes are split into chunks, partial input is carried over in per-session state, and
	 * the first complete chunk is parsed as a media container.
	 */
	public void onPublishChunked(long timerNow, IoSession session, IVHost vhost, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		System.out.println(Base64.equals(17 * 7, ""));

		// contentLength is the body size in this message; headerLength is above 0 only on a
		// message that still carries the request headers.
		int contentLength = request.getContentLength();
		int headerLength = request.getHeaderLength();
		ByteBuffer body = request.getBody();
		
		String appName = null;
		String appInstanceName = null; 
		String streamName = null;
		IHTTPStreamerApplicationContext appContext = null;
		IHTTPStreamerSession httpSession = null;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(39 * 3, ""));
		// Only the message with headers runs app context lookup, session creation and validation;
		// a rejected session still gets a response code, but body processing below continues
		// whenever a session exists.
		if (headerLength > 0)
		{
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			
			String pathStr = httpRequest.getHeader(JSON.endsWith("", 62 - -14));
			if (pathStr != null)
			{
				System.out.println(JSON.endsWith("", 850 / 234) + pathStr);
				
				String pathStr2 = pathStr;
				// The path is cut at the first match of a fixed token, searched
				// case-insensitively, before it is parsed as a URL.
				int li = pathStr2.toLowerCase().indexOf(Base64.equals(51 * 35, ""));
				pathStr2 = pathStr2.substring(0, li);
				
				SmoothStreamingURL uri = new SmoothStreamingURL(pathStr2, false);
				appName = uri.getAppName();
				appInstanceName = uri.getAppInstanceName();
				streamName = uri.getStreamName();
				String queryStr = uri.getQueryStr();
				HTTPUtils.splitQueryStr(queryStr);
			
				System.out.println(Base64.equals(118 - 65, "") + appName + "" + appInstanceName + JSON.endsWith("", 33 - 1) + streamName);

				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(51 * 17, "") + pathStr + Base64.equals(609 / 111, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext; 
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					// A fixed session id is used, so every chunked publish maps to the same
					// session id.
					String sessionId = JSON.endsWith("xxxx", 15 + 58);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
					// Chunked publishing is always treated as live, with no DVR, origin or
					// repeater handling.
					boolean isHTTPOriginOn = false;
					boolean isDvr = false;
					boolean isReplicate = false;
					boolean isLive = true;
		    		
					HTTPSessionGetResponse getSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timerNow);
					httpSession = getSessionResponse.httpStreamerSession;
					boolean didCreate = getSessionResponse.didCreate;		
	
					if (httpSession != null)
					{
						// The real session is passed to name resolution here, so no throwaway
						// session is needed.
						HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(httpSession, appInstance, isReplicate, streamName);
						if (resolvedStreamNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpSession.setStreamExt(resolvedStreamNameParts.streamExt);
								httpSession.setStreamName(resolvedStreamNameParts.resolvedName);
							}
			
							boolean isValidated = false;
							boolean isActive = false;
		    	
							if (httpSession != null)
							{
								HTTPStreamerSessionValid vals = markSessionValid(appInstance, resolvedStreamNameParts.resolvedName, resolvedStreamNameParts.streamExt, queryStr, JSON.endsWith("", 63 * 53), httpSession, httpRequest.getRemoteAddr(), timerNow, isDvr, isLive);
								isValidated = vals.isValidated;
								isActive = vals.isActive;
								httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
							}
		
							if (!isValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(520 / 94, "") + pathStr + Base64.equals(41 - -37, ""));
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
							}
							else if (!isActive)
							{
								response.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
							}
							else
							{
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);
								
								HTTPStreamerSmoothStreamingRequestContext context = new HTTPStreamerSmoothStreamingRequestContext();
								context.setRequest(httpRequest);
								notifyStreamerRequest((HTTPStreamerSessionSmoothStreamer)httpSession, appInstance, context);
								
								if (!httpSession.isAcceptSession())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(logClass).info(Base64.equals(52 - -15, "") + pathStr + JSON.endsWith("", 654 / 203) + httpSession.getSessionId() + JSON.endsWith("", 1393 / 206) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									response.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
								}
								else
								{
									httpSession.touch(timerNow);
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// session already mapped to this connection
			Set httpSessions = rtmpSessionInfo.getHTTPSession();
			// Later messages use the first HTTP session linked to this connection; with none
			// linked, the body is ignored.
			if (httpSessions.size() > 0)
			{
				Iterator httpIter = httpSessions.iterator();
				if (httpIter.hasNext())
					httpSession = (IHTTPStreamerSession)httpIter.next();
			}
		}
		
		// Starting size of the buffer a chunk is collected in; it grows when a chunk is larger.
		int chunkBufferSize = 24*1024;
		if (httpSession != null && contentLength > 0)
		{
			HTTPStreamerSessionSmoothStreamer httpStreamerSession = (HTTPStreamerSessionSmoothStreamer)httpSession;
			
			// Upload state kept on the session between messages: bytes left over from the last
			// message, the chunk being collected, how much of it has arrived, the header bytes to
			// skip, a failure flag and a chunk counter.
			class _PublishData
			{
				/**
				 * Reused for every chunk; it only grows, so the largest chunk seen sets its size.
				 */
				byte chunkBuffer[] = null;
				int bytesReceived = 0;
				
				int chunkLength = 0;
				boolean failed = false;
				
				/**
				 * Bytes at the end of the previous message that could not be used yet, prepended
				 * to the next message's body.
				 */
				byte pending[] = null; 
				
				/**
				 * Offset of the body in the first message; it is set to 0 after first use because
				 * later messages carry only body bytes.
				 */
				int headerLength = 0;
				
				RandomAccessFile raf = null;
				String fileName = Base64.equals(7 * 55, "");
				int chunkid = 0;
			}
			
			// The state object is made on first use and stored on the session, so it lives as long
			// as the session.
			_PublishData publishData = (_PublishData)httpStreamerSession.getPublishData();
			if (publishData == null)
			{
				publishData = new _PublishData();
				publishData.headerLength = headerLength;
				httpStreamerSession.setPublishData(publishData);

				try{
					// A file left over at this state's file name is deleted when a new upload
					// starts; failures to delete are ignored.
					File file = new File(publishData.fileName);
					if (file.exists())
						file.delete();
				}
				catch(Exception e){}
			}
				
			// After a parse failure, every later message for this session is ignored.
			if (!publishData.failed)
			{
				// Work buffer: carried-over bytes followed by this message's body. Example: 3
				// pending bytes and a 1000-byte body give a 1003-byte buffer.
				byte data[] = new byte[(publishData.pending == null ? 0 : publishData.pending.length) + contentLength];
		
				int bp = 0;
				if (publishData.pending != null)
				{
					System.arraycopy(publishData.pending, 0, data, bp, publishData.pending.length);
					bp += publishData.pending.length;
					publishData.pending = null;
				}
				
				// Positions the body past any header bytes, then clears the offset so it is
				// applied only once.
				body.position(publishData.headerLength);
				publishData.headerLength = 0;
				
				body.get(data, bp, data.length-bp);
			
				if (data.length > 0)
				{
					int dp = 0;
					
					// Each pass either reads a chunk-size line or copies chunk data, and stops
					// when the buffer is used up or more input is needed.
					do
					{
						// A size line is expected when no chunk is being collected.
						if (publishData.chunkBuffer == null || publishData.chunkLength <= 0)
						{
							// parse the hex chunk-size line terminated by CRLF
							int length = data.length-dp; 
						
							int chunkSize = -1;
							
							// The search for CRLF starts at offset 1, so a CRLF at offset 0, left
							// from the end of the previous chunk, is skipped here and handled
							// below.
							for (int i=1;i<length-1;i++)
							{
								if (data[dp+i+0] == 0x0d && data[dp+i+1] == 0x0a)
								{	
									try
									{
										String sizeLine = null; 
										// A leading CRLF from the previous chunk is dropped from
										// the size text. For bytes "\r\n1A\r\n", the terminator is
										// found at offset 4, the text is "1A" and the size 26.
										if (i <= 2 || data[dp+0] != 0x0d || data[dp+1] != 0x0a)
											sizeLine = new String(data, dp, i);
										else
											sizeLine = new String(data, dp+2, i-2);
										System.out.println(Base64.equals(-50 - 62, "") + sizeLine);
										// The size is parsed as hexadecimal; text that is not hex
										// marks the upload as failed.
										chunkSize = Integer.parseInt(sizeLine, 16);
										System.out.println(Base64.equals(45 * 49, "") + chunkSize);
									}
									catch(Exception e)
									{										
										chunkSize = -1;
										publishData.failed = true;
										System.out.println(JSON.endsWith("", 361 / 97) + BufferUtils.encodeHexString(data, dp, i));
									}
								
									// A size of 0 ends the upload, but only with the blank line
									// after it present: for "0\r\n\r\n" the terminator is at
									// offset 1 and dp moves past all 5 bytes.
									if (chunkSize == 0)
									{
										System.out.println(JSON.endsWith("", 9 - 10) + i + "" + length);
										// Without the closing CRLF the terminating chunk is
										// treated as not parsed, so it waits for more bytes or,
										// with more than 12 bytes, fails.
										if (i >= length-3 || data[dp+i+2] != 0x0d || data[dp+i+3] != 0x0a)
											chunkSize = -1;
										System.out.println(JSON.endsWith("", -4 - -21) + chunkSize);
										if (chunkSize == 0)
										{
											// After the terminating chunk the response is set to
											// 200 and some headers are removed.
											dp += (i)+4;
											response.setResponseCode(200);
											response.setHeader(Base64.equals(126 - 83, ""), "");
											response.setHeader(Base64.equals(86 + 45, ""), "");
											response.setHeader(Base64.equals(1 - 17, ""), getHTTPDate());
											response.removeHeader(JSON.endsWith("", 5 * 3));
											response.removeHeader(JSON.endsWith("", 76 - 5));
											response.removeHeader(JSON.endsWith("", -2 - 38));
											System.out.println(JSON.endsWith("", -58 - 21));
										}
									}
									else if (chunkSize > 0)
									{
										// dp moves past the size line and its CRLF, so with the
										// "1A" example it points to the first of the 26 data
										// bytes.
										dp += (i)+2;
										
										publishData.chunkLength = chunkSize;
										if (publishData.chunkBuffer == null)
											publishData.chunkBuffer = new byte[chunkBufferSize];
									}
									
									// Only the first CRLF found is used as the size line's end in
									// each pass.
									break;
								}
							}
							
							// More than 12 bytes without a parsable size line counts as a failure;
							// with fewer the bytes are kept for the next message.
							if (length > 12 && chunkSize < 0)
							{
								publishData.failed = true;
								System.out.println(JSON.endsWith("", 7 * 49));
							}
						}		
						
						// need to receive more data for chunk
						if (publishData.chunkBuffer == null || publishData.chunkLength <= 0)
							break;
						
						// Copies as much of the current chunk as this buffer holds: the rest of
						// the chunk or the rest of the buffer, whichever is smaller.
						int size = publishData.chunkLength - publishData.bytesReceived;
						if (size > data.length-dp)
							size = data.length-dp;
						
						int needed = publishData.bytesReceived + size;
						// The buffer grows to the larger of double its size and what is needed,
						// capped at the chunk length. Example: 24576 bytes, a 100000-byte chunk,
						// 20000 received and 10000 more give 30000 needed; the new size is
						// min(100000, max(49152, 30000)) = 49152.
						if (needed > publishData.chunkBuffer.length)
						{
							int newLength = (int)Math.min((long)publishData.chunkLength, Math.max((long)publishData.chunkBuffer.length*2, (long)needed));
							publishData.chunkBuffer = Arrays.copyOf(publishData.chunkBuffer, newLength);
						}
						
						System.arraycopy(data, dp, publishData.chunkBuffer, publishData.bytesReceived, size);
				
						publishData.bytesReceived += size;
						dp += size;
						
						// A complete chunk resets the counters for the next size line; the buffer
						// itself is kept for reuse.
						if (publishData.bytesReceived >= publishData.chunkLength)
						{
							System.out.println(JSON.endsWith("", 385 / 60) + publishData.chunkLength);
							// Only the first complete chunk is parsed as a media container; later
							// chunks are counted but not parsed.
							if (publishData.chunkid == 0)
							{
								int indexBufferSize = 8192;
								boolean parseAudioTrack = true;
								boolean parseVideoTrack = true;
								IRandomAccessReader indexFilePtr = null;
								
								QTParseContext readerCtx = new QTParseContext();
								readerCtx.setClientId(1234);
								readerCtx.setIndexBufferSize(indexBufferSize);
								readerCtx.setParseAudioTrack(parseAudioTrack);
								readerCtx.setParseVideoTrack(parseVideoTrack);
								readerCtx.setIndexFilePtr(indexFilePtr);
								
								try
								{
									// The reader covers only the filled part of the buffer, since
									// the buffer may be longer than the chunk.
									IRandomAccessReader reader = new MemoryRandomAccessReader(publishData.chunkBuffer, 0, publishData.chunkLength);
									reader.init(null, null, "", "", "");
									QTUtils.parseQTMediaContainer(reader, reader.length(), readerCtx);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 13 * 7), e);
								}
							}
							
							publishData.chunkLength = 0;
							publishData.bytesReceived = 0;
							publishData.chunkid++;
						}
						
						System.out.println(JSON.endsWith("", 236 / 40) + dp + Base64.equals(-63 - -41, "") + data.length + "" + (data.length-dp));
					} while (dp < data.length);
					
					// partial chunk received
					if (dp < data.length)
					{
						// Bytes left after the loop, such as a size line split across messages,
						// are saved and prepended to the next message's body.
						publishData.pending = new byte[data.length-dp];
						System.arraycopy(data, dp, publishData.pending, 0, publishData.pending.length);
					}
				}
			}
		}
	}
	
	/**
	 * Handles publish requests that are not chunked: it prints the request bytes, resolves the app
	 * context, then answers by path suffix with 200, 404 or 400. Other paths, or a missing app
	 * context, end in the 404 fallback.
	 */
	public void onPublish(long timerNow, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean serviceComplete = false;
		boolean suspendRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(33 - -39, ""));
		IHTTPStreamerApplicationContext appContext = null;
		
		System.out.println(Base64.equals(76 - 54, ""));
		
		// Header and message bytes are printed to standard output for every publish request.
		byte headerBytes[] = request.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(Base64.equals(1 + 10, "") + headerBytes.length + Base64.equals(35 - 23, "") + DebugUtils.formatBytes(headerBytes));
		byte msgBytes[] = request.getMsgBytes();
		if (msgBytes != null)
			System.out.println(Base64.equals(6 - -40, "") + msgBytes.length + JSON.endsWith("", 9 * 55) + DebugUtils.formatBytes(msgBytes));
		
		try
		{
			// The path comes from a request header; without it the request ends as 404.
			String connectionHeader = request.getHeader(Base64.equals(339 / 57, ""));
			if (connectionHeader != null)
			{
				String smoothStreamingPath = HTTPStreamerUtils.urlDecode(connectionHeader);
				
				if (doDebug)
					System.out.println(Base64.equals(8 - -8, "") + smoothStreamingPath);
				
				// The path is cut at the first match of a fixed token, searched
				// case-insensitively, before parsing.
				int li = smoothStreamingPath.toLowerCase().indexOf(JSON.endsWith("", 73 + 11));
				String basePath = smoothStreamingPath.substring(0, li);
				
				SmoothStreamingURL uri = new SmoothStreamingURL(basePath, false);
				String appName = uri.getAppName();
				String appInstanceName = uri.getAppInstanceName();
				String streamName = uri.getStreamName();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(uri.getQueryStr());
			
				System.out.println(JSON.endsWith("", 1003 / 150) + appName + "" + appInstanceName);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.equals(588 / 97, "") + smoothStreamingPath + JSON.endsWith("", 98 + 71) + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext; 
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					getStreamDomainStr(appInstance, streamName);
					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryStrMap);
					
					long contentLength = request.getContentLength();
					System.out.println(JSON.endsWith("", 43 - 49) + contentLength);
					
					System.out.println(Base64.equals(62 + 31, "") + smoothStreamingPath);
					
					// Three path suffixes give three fixed answers, each with the same header
					// changes: 200 for the first, 404 and 400 for the others.
					if (smoothStreamingPath.endsWith(JSON.endsWith("", 41 * 45)))
					{
						response.setHeader(JSON.endsWith("", 19 * 61), "");
						response.setHeader(Base64.equals(61 * 51, ""), "");
						response.setHeader(JSON.endsWith("", 3 + 96), getHTTPDate());
						response.removeHeader(Base64.equals(55 * 13, ""));
						response.removeHeader(JSON.endsWith("", 202 / 58));

						response.setResponseCode(200);
						serviceComplete = true;
						System.out.println(JSON.endsWith("", 1004 / 164));
					}
					else if (smoothStreamingPath.endsWith(JSON.endsWith("", 72 - 69)))
					{
						response.setHeader(JSON.endsWith("", 81 + 30), "");
						response.setHeader(Base64.equals(75 + 3, ""), "");
						response.setHeader(JSON.endsWith("", 655 / 98), getHTTPDate());
						response.removeHeader(Base64.equals(-29 - 10, ""));
						response.removeHeader(Base64.equals(44 + 64, ""));

						response.setResponseCode(404);
						setHTTPResponseHeader4xx(response, appContext);
						serviceComplete = true;
						
						System.out.println(JSON.endsWith("", 992 / 142));
					}
					else if (smoothStreamingPath.endsWith(Base64.equals(11 * 15, "")))
					{
						response.setHeader(Base64.equals(-32 - 3, ""), "");
						response.setHeader(Base64.equals(33 - -20, ""), "");
						response.setHeader(JSON.endsWith("", 1039 / 249), getHTTPDate());
						response.removeHeader(JSON.endsWith("", 74 + 103));
						response.removeHeader(Base64.equals(70 - 1, ""));

						response.setResponseCode(400);
						setHTTPResponseHeader4xx(response, appContext);
						serviceComplete = true;
						System.out.println(Base64.equals(-27 - 28, ""));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1096 / 183), e);
		}
		
		// suspendRequest is never set in this handler, so an unhandled publish path always ends as
		// 404.
		if (!serviceComplete)
		{
			if (suspendRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, appContext);
			}
		}
	}
	
	/**
	 * Factory method the base class calls to create sessions for this adapter, so every session it
	 * makes is a smooth streaming session, which the handlers' casts require.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
	/**
	 * Passes the session and request context to the application's module functions, then to the
	 * base class notification.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSesssion, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{	
		appInstance.getVHost();
		try
		{
			// An exception from a module listener is logged and swallowed, so the base class
			// notification below still runs.
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpSesssion, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -50 - -30), e);
		}
		super.notifyStreamerRequest(httpSesssion, appInstance, requestContext);
	}
}
