/*
 * Serves MPEG-DASH manifests and media chunks to HTTP clients whose requests arrive as RTMP
 * request messages on a MINA IoSession. service is the entry point: a type 3 message carries no
 * request of its own, so it retries a parked request or checks the TCP connection for idleness and
 * stalled writes; any other message goes to serviceMsg, which validates the request and dispatches
 * by path suffix to onManifest or onMediaFile. Both handlers resolve the application context, get
 * or create an HTTP streamer session, check that the session and the stream are valid and ready,
 * and then write a body, send an error, or park the request on the RtmpSessionInfo. A parked
 * request is retried by the next type 3 message until requestTimeout expires. The settings loaded
 * in init drive the timeouts, redirects and query-parameter overrides used along this path.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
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

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Request adapter for MPEG-DASH and, as the session factory, the source of
 * HTTPStreamerSessionMPEGDash instances for getOrCreateSession.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class key for every WMSLoggerFactory lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> thisClass = HTTPStreamerAdapterMPEGDashStreamer.class;
	
	/**
	 * Final value comes from init: forced true when the logger has debug enabled, otherwise the
	 * last of three property reads that is present decides.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Adapter-wide redirect defaults. onManifest copies them only when HTTP origin mode is off,
	 * and application-context properties can override them per request.
	 */
	protected boolean httpRedirectEnabled = false;
	protected int httpRedirectDefaultStatusCode = 307;
	protected boolean httpRedirectDisableStatusCode302Override = false;

	
	/**
	 * Age limit in milliseconds for a parked request. A request that is still pending after a
	 * retry and older than this is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which a connection flagged close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500; 
	/**
	 * Idle time in milliseconds for keep-alive connections, and the longest time queued output may
	 * go without shrinking before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000; 

	/**
	 * Names of the query parameters that override play start, duration, seek and the NGRP value.
	 * They are read from the request's query map, and init can replace them from properties.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 308 / 87);
	protected String playDurationQueryParameter = Base64.equals(1071 / 180, "");
	protected String playSeekQueryParameter = Base64.equals(359 / 73, "");
	protected String ngrpQueryParameter = Base64.equals(27 * 9, "");
	/**
	 * Content-Type header value sent with manifest responses.
	 */
	protected String playlistMimeType = Base64.equals(10 + 72, "");
	
	/**
	 * Query parameter read by createTimedTextRequest to select caption languages.
	 */
	protected String captionLanguageQueryParameter = JSON.endsWith("", 58 - -35);
	
	public HTTPStreamerAdapterMPEGDashStreamer()
	{
	}

	
	/**
	 * super.init runs first. Every setting after it reads through getProperties() and passes its
	 * current field value as the fallback, so a property that is absent keeps the default shown in
	 * the field declaration.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(4);
		
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 1129 / 246),playlistMimeType);
		
		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 51 - 61),requestTimeout);
		
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith("", 7 * 25),tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", 47 * 17),tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 83 + 5),playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.equals(-62 - 31, ""),playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 84 + 92),playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.equals(25 * 49, ""),ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(Base64.equals(478 / 115, ""),httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.endsWith("", 80 + 60),httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.equals(1475 / 219, ""),httpRedirectDisableStatusCode302Override);
				
		// Three reads in a row, each using the previous result as its fallback. An adapter
		// property is read first, then two vhost properties, so a vhost entry that is present wins
		// over the adapter entry.
		debugLog = getProperties().getPropertyBoolean(Base64.equals(72 - 36, ""),debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.endsWith("", 630 / 146),debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(102 + 78, ""),debugLog);

		// Debug level on this class's logger switches debugLog on whatever the properties say.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Resolves the chunk duration target in two steps: a default property with a fallback of
	 * 10000, then the target property with that default as its fallback. With neither set the
	 * result is 10000; with only the first set to 6000 the result is 6000; with the second set to
	 * 4000 the result is 4000 whatever the first holds.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties p = appInstance.getHTTPStreamerProperties();
		
		int defaultChunkDuration = p.getPropertyInt(JSON.endsWith("", 15 + 14), 10000);
		int chunkDurationTarget = p.getPropertyInt(JSON.endsWith("", 60 + 51), defaultChunkDuration);
		
		return chunkDurationTarget;
	}

	
	
	/**
	 * Match decision comes from the base class on the trimmed path, and it is logged when debugLog
	 * is on.
	 */
	@Override
	public boolean canHandle(String path)
	{
		int resourceDelim = path.indexOf("");
		if (resourceDelim >= 0)
			path = path.substring(0, resourceDelim);

		boolean ret = super.canHandle(path);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).debug(Base64.equals(124 + 34, "") + path + JSON.endsWith("", 24 - 59) + ret);
		
		return ret;
	}
	
	/**
	 * Called for every message on the TCP session; nowms is taken once so that every age
	 * comparison in one call uses the same clock value.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long nowms = System.currentTimeMillis();
		
		int type = rtmpRequest.getType();
		// Type 3 messages carry no client request of their own. They drive retries of parked
		// requests and the connection housekeeping below.
		if (type == 3)
		{
			// The RtmpSessionInfo attribute holds per-connection state shared by service,
			// serviceMsg and both handlers: the pending request, the close-on-idle flag, the
			// write-progress snapshot and the attached HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.equals(463 / 99, ""));
			
			// The parked request is taken and cleared before it is retried. If it still cannot be
			// answered, onManifest puts it back on the session.
			RtmpRequestMessage rtmpSessionInfoRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (rtmpSessionInfoRequest != null)
			{
				serviceMsg(nowms, ioSession, rtmpSessionInfoRequest, rtmpResponse);
				// The request was parked again. If it has outlived requestTimeout it is dropped;
				// for example, created at 1000 with now at 9500 and the default of 8000, the age
				// of 8500 exceeds the limit, so the request is cleared and a 404 is set.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if (nowms - rtmpSessionInfoRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(19 - -60, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Set only by the keep-alive and stalled-write closes. A close on the
				// close-on-idle path leaves it false, so the HTTP sessions are still touched.
				boolean closeSession = false;
				
				long lastIoTime = ioSession.getLastIoTime();
				long ts = nowms - lastIoTime;
		        
		        // Bytes queued on the session but not yet written. A count that stays the same
		        // between ticks means the client is not reading.
		        long scheduledWriteBytes = ioSession.getScheduledWriteBytes();
		        
				if (scheduledWriteBytes > 0)
				{
					long lastWrittenScheduledWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastWriteScheduledTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// A value of -1 means there is no snapshot yet. With a snapshot of 4096 bytes
					// taken at 0 and still 4096 at 5001, the default 5000 ms limit is exceeded and
					// the connection is closed.
					if (lastWrittenScheduledWriteBytes != -1 && lastWrittenScheduledWriteBytes == scheduledWriteBytes)
					{
						// pending output has not moved for too long
						if (nowms - lastWriteScheduledTimecode > tcpKeepAliveTimeout)
						{
							ioSession.close();
							closeSession = true;
						}
					}
					else
					{
						// The queued count changed, so output is moving. A new snapshot and
						// timestamp restart the stall timer.
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowms);
					}
				}
				else
				{
					// Nothing is queued, so the stall snapshot is reset to the -1 sentinel before
					// the idle checks.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// The flag is set from a request header in serviceMsg on every request, so it
					// reflects the most recent request on this connection.
					boolean closeOnIdle = rtmpSessionInfo.isCloseOnIdle();
					if (closeOnIdle)
					{
						if (ts >= tcpTimeToLive)
							ioSession.close();
					}
					else if (ts >= tcpKeepAliveTimeout)
					{
						ioSession.close();
						closeSession = true;
					}
				}
				
				if (!closeSession)
				{
					// Touching each attached HTTP session with nowms keeps it alive while the TCP
					// connection stays open. The raw double cast adapts the untyped set returned
					// by getHTTPSession.
					Set<IHTTPStreamerSession> httpSessionList = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
		        	for(IHTTPStreamerSession httpStreamerSession : httpSessionList)
		        	{
		        		httpStreamerSession.touch(nowms);
		        	}
				}
			}
		}
		else
		{
			// Ordinary request messages are handled at once, with no retry bookkeeping.
			serviceMsg(nowms, ioSession, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Wraps the RTMP request and response in HTTP views and routes them. Any exception is logged
	 * and swallowed, so the response stays as the handlers left it.
	 */
	public void serviceMsg(long nowms, IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.equals(386 / 118, ""));
			
			String path = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).debug(JSON.endsWith("", 6 - 14) + path);
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
	
			// Nothing more is done here for a request that checkValidRequest rejects.
			if (checkValidRequest(request, response))
			{
				IVHost vhost = rtmpRequest.getVHost();
	
				// The close-on-idle flag is derived from one request header compared without
				// regard to case. It is stored on RtmpSessionInfo so that service applies the
				// shorter tcpTimeToLive to this connection.
				String connHeader = request.getHeader(JSON.endsWith("", 59 * 41));
				boolean closeOnIdle = false;
				if (connHeader != null && connHeader.equalsIgnoreCase(Base64.equals(37 * 57, "")))
					closeOnIdle = true;
				
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
				
				int resourceDelim = path.indexOf("");
				if (resourceDelim >= 0)
					path = path.substring(0, resourceDelim);
	
				// Three path suffixes route to the media chunk handler and a fourth routes to the
				// manifest handler. A path matching none of them gets no handling here.
				if (path.endsWith(JSON.endsWith("", 1696 / 243)) ||
					path.endsWith(Base64.equals(-35 - 45, "")) ||
					path.endsWith(JSON.endsWith("", -38 - -6)))
				{
					onMediaFile(nowms, ioSession, vhost, request, response);
				}
				else if (path.endsWith(Base64.equals(53 * 53, "")))
				{
					onManifest(nowms, ioSession, vhost, request, response);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 1236 / 251), e);
		}
	}

	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it returns a new
	 * HTTPStreamerSessionMPEGDash filled from the request, which this method does not register
	 * anywhere; callers use it only so that resolveStreamName has request details to work with.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		// create a session with the info needed to resolve the streamname
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				httpStreamerSession.extractHTTPRequestInfo(httpRequest);
		}
		
		return httpStreamerSession;
	}	
	
	/**
	 * Builds and sends a manifest. Failures resolving the application or stream end in a 404, an
	 * invalid or rejected session ends in a 403, and a stream, DVR store or playlist that is not
	 * ready yet parks the request for retry.
	 */
	public void onManifest(long nowms, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// These two flags decide the outcome after the labelled block: a response was written, or
		// the request is parked, or otherwise a 404 is sent.
		boolean msgResponseSent = false;
		boolean msgQueued = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 55 - 38));
		
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		HTTPStreamerMPEGDashRequestContext mpegDashRequestContext = new HTTPStreamerMPEGDashRequestContext();
		mpegDashRequestContext.setRequestType(30);
		mpegDashRequestContext.setRequest(httpRequest);	
		
		// leaving this block without a response sends a 404 or queues the request
		handleRequest:
		{
			try 
			{
				// The resource path comes from a request header and is URL-decoded before
				// MPEGDashStreamingURL splits it into application, instance, stream and query
				// parts.
				String resourcePath = httpRequest.getHeader(JSON.endsWith("", 901 / 177));

				if (resourcePath != null) 
				{
					resourcePath = HTTPStreamerUtils.urlDecode(resourcePath);

					if (debugLog)
						WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 1479 / 246) + resourcePath);

					String protocol = httpRequest.getProtocol();
					
					MPEGDashStreamingURL mpegDashUrl = new MPEGDashStreamingURL(resourcePath, true);
					
					String appName = mpegDashUrl.getAppName();
					String appInstanceName = mpegDashUrl.getAppInstanceName();
					String streamName = mpegDashUrl.getStreamName();
					String queryStr = mpegDashUrl.getQueryStr();
					
					String manifestName = extractChunkName(resourcePath);
					
					Map<String,String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);

					// The manifest file name is parsed into a chunk id that supplies the manifest
					// profile and id, an optional session id and optional play-window values.
					MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(manifestName);
					
					int manifestProfile = mpegDashChunkId.getManifestProfile();
					int manifestId = mpegDashChunkId.getManifestId();
					
					if (debugLog)
						WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 696 / 113) + mpegDashChunkId.toManifestString());

					// Used only in the warning for an unknown application.
					String streamAppName = "" + resourcePath + JSON.endsWith("", 51 * 31) + appName + "" + appInstanceName;

					// A null context leaves no response, so the request ends with the 404 at the
					// end of the method.
					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(125 + 46, "") + streamAppName + JSON.endsWith("", -59 - 3));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer mpegDashAppContext = (HTTPStreamerApplicationContextMPEGDashStreamer) httpStreamerAppContext;
						
						// The manifest base URL uses the configured playlist host domain when one
						// is set, falls back to the request's Host-style header, and stays empty
						// when both are absent. Either way it is prefixed with the context's
						// playlist host protocol.
						String playlistHostDomain = mpegDashAppContext.getPlaylistHostDomain();
						String requestHost = httpRequest.getHeader(Base64.equals(1091 / 205, ""));
						
						String httpProtocolDomain = "";
						if (playlistHostDomain != null)
							httpProtocolDomain = mpegDashAppContext.getPlaylistHostProtocol() + playlistHostDomain;
						else if (requestHost != null)
							httpProtocolDomain = mpegDashAppContext.getPlaylistHostProtocol() + requestHost;
						
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						// These flags choose which readiness block below runs: DVR first, then
						// live repeater, then plain live. VOD requests skip all three.
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrParams);
						String dvrId = determineDvrId(isDvr, isRepeater);
							
						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrParams);
						
						// A session id embedded in the manifest name wins. Otherwise one parsed
						// from the query string is used, and if parsing yields null the empty id
						// is kept.
						String sessionId = mpegDashChunkId.getSessionId();
						if (sessionId.length() <= 0)
						{
							String tmpId = parseSessionId(queryStr);
							if (tmpId != null)
								sessionId = tmpId;
						}
						queryStrParams.remove(JSON.endsWith("", 710 / 124));
						
						// periodic license check while HTTP origin mode is on
						boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
						// The check runs at most once per 5000 ms, shared through the base-class
						// timestamp, where a negative value means it has never run. With the last
						// check at 10000, a request at 14000 skips it and one at 15001 runs it.
						if (isHTTPOriginOn && 
							(		super.lastHTTPOriginLicenseCheck < 0
								||	nowms - super.lastHTTPOriginLicenseCheck > 5000))
						{
							super.lastHTTPOriginLicenseCheck = nowms;
							// Every failure inside the check, including lookup or conversion
							// errors, is rethrown as LicensingException. The outer catch logs it
							// and the method ends with a 404.
							try {
								String squ = (String)MediaStreamBase.sinfo.get("");
								String fj = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), squ);
								
								if (	fj.indexOf(Base64.equals(10 - 45, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& fj.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(66 + 42, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							} catch (Exception e) {
								throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}	
						
						// Returns the session for the id, creating it if needed. didCreate tells
						// later steps whether to seed the stream name and DVR info.
						HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, nowms);
						IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
						boolean isNewSession = httpSessionGetResponse.didCreate;
						
						// For a secure session, a domain beginning with the tested prefix loses
						// its first four characters and gets a different prefix in their place.
						if (httpStreamerSession.isSecure())
						{
							if (httpProtocolDomain.startsWith(JSON.endsWith("", 13 - -56)))
								httpProtocolDomain = Base64.equals(321 / 77, "") + httpProtocolDomain.substring(4);
						}
						
						// Local copies shadow the fields. With HTTP origin mode on, redirects stay
						// disabled with code 307; with it off, the adapter defaults apply unless
						// the application context's properties override them.
						Boolean httpRedirectEnabled = false;
						Boolean httpRedirectDisableStatusCode302Override = false;
						int httpRedirectDefaultStatusCode = 307;
						
						if (!isHTTPOriginOn)
						{
							httpRedirectEnabled = this.httpRedirectEnabled;
							httpRedirectDisableStatusCode302Override = this.httpRedirectDisableStatusCode302Override;
							httpRedirectDefaultStatusCode = this.httpRedirectDefaultStatusCode;

							httpRedirectEnabled = mpegDashAppContext.getProperties().getPropertyBoolean(JSON.endsWith("", 11 + 73),httpRedirectEnabled);
							httpRedirectDisableStatusCode302Override = mpegDashAppContext.getProperties().getPropertyBoolean(JSON.endsWith("", 1231 / 248),httpRedirectDisableStatusCode302Override);
							httpRedirectDefaultStatusCode = mpegDashAppContext.getProperties().getPropertyInt(Base64.equals(99 - 17, ""),httpRedirectDefaultStatusCode);
						}

						// Filled by determineDvrStreamVersion with the version chosen per stream,
						// then stored in the new DvrSessionInfo so later requests reuse the same
						// versions.
						HashMap dvrVersionMap = new HashMap();
						DvrPlaylistRequest dvrPlaylistRequest = null;
						IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
						
						// 0 and -1 mean unset, because only values above 0 are later written into
						// the manifest.
						long playStart = 0;
						long playDuration = -1;
						long playSeek = -1;
						
						if (isDvr)
						{					
							// Resolved through a throwaway session built from the request, so this
							// readiness check does not change the real session.
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);			
							if (streamNameParts.resolvedName == null)
								break handleRequest;
							
							// Content type 2 marks a stream described by an index of several
							// stream names. Each name needs its own DVR store, and every store
							// must be ready before the manifest is served.
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
							{
								IHTTPStreamerMPEGDashIndex index = null;
								if (httpStreamerSession != null)
									index = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									index = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							
								// A missing index, or one with no bitrates, ends in a 404 rather
								// than a retry.
								if (index == null || index.getBitratesStrings().isEmpty())
									break handleRequest;
								
								List<String> streamNames = index.getStreamNames();
								Iterator<String> iterator = streamNames.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								
								// A missing manager or an unloaded store sets msgQueued but the
								// loop continues, so repeats are still started for every stream
								// before the request is parked.
								while (iterator.hasNext())
								{
									String dvrStreamExt = iterator.next();
									if (isRepeater)
									{
										String dvrRecorderName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, dvrStreamExt);
										startDvrRepeat(httpStreamerAppContext, dvrRecorderName);
									}	
											
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamExt, true);
									if (streamManager == null)
									{
										msgQueued = true;
										continue;
									}
									
									String dvrStreamVersion = null;
									// An existing session reuses the version and playlist request
									// stored in its DvrSessionInfo, so follow-up manifests stay on
									// the recording they started with. A new session determines
									// them afresh.
									if (!isNewSession)
									{
										DvrSessionInfo dvrSessionInfo = null;
										if (httpStreamerSession != null)
											dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
										
										if (dvrSessionInfo != null)
										{
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamExt, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}
									if (dvrStreamVersion == null)
										dvrStreamVersion = determineDvrStreamVersion(dvrVersionMap, streamManager, dvrStreamExt);
	
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
		
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										msgQueued = true;
										continue;
									}
									dvrStreamStores.add(dvrStreamStore);
								}
								
								if (msgQueued)
									break handleRequest;
								
								// The playlist request is built once over every store and the
								// query parameters unless the session already holds one. A null
								// result parks the request.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStores, queryStrParams);
									
								if (dvrPlaylistRequest == null)
								{
									msgQueued = true;
									break handleRequest;
								}
								
								// Bitrate alignment across the stores. Its id is saved in the
								// DvrSessionInfo created further down.
								if (dvrMbrPlaylistAlignment == null)
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, index.getBitratesLongs(), dvrStreamStores);
									
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									msgQueued = true;
									break handleRequest;
								}
							}
							else
							{				
								if (isRepeater)
								{
									String dvrRecorderName = streamNameParts.repeaterName;
									startDvrRepeat(httpStreamerAppContext, dvrRecorderName);
								}	
									
								String resolvedName = streamNameParts.resolvedName;
	
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
								if (streamManager == null)
								{
									msgQueued = true;
									break handleRequest;
								}
								
								String dvrStreamVersion = null;
								if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(resolvedName, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrVersionMap, streamManager, resolvedName);
	
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
	
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									msgQueued = true;
									break handleRequest;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrParams);
											
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									msgQueued = true;
									break handleRequest;
								}
							}
						}
						else if (isRepeater && isLive)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
		
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);			
							if (streamNameParts.resolvedName == null)
								break handleRequest;
							
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
							{
								// A missing index file ends in a 404, not a retry.
								boolean fileExists = doesFileExist(mpegDashAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest));
								if (!fileExists)
									break handleRequest;
								
								IHTTPStreamerMPEGDashIndex index = null;
								if (httpStreamerSession != null)
									index = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								else
									index = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
								
								if (index == null)
									break handleRequest;
								
								// Each stream in the index gets a repeat started and its
								// packetizer checked. A missing packetizer or a playlist that is
								// not ready parks the request after the loop has finished.
								for (String liveStreamExt : index.getStreamNames())
								{
									if (isRepeater)
									{
										String recorderName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, liveStreamExt);
										startLiveStreamRepeat(httpStreamerAppContext, recorderName);
									}	
									
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(liveStreamExt, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										msgQueued = true;
										continue;
									}
									if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady())
										msgQueued = true;
								}
								
								if (msgQueued)
									break handleRequest;
							}
							else
							{
								if (isRepeater)
								{
									String recorderName = streamNameParts.repeaterName;
									startLiveStreamRepeat(httpStreamerAppContext, recorderName);
								}	

								// A single live repeater stream must have an MPEG-DASH packetizer
								// whose playlist is ready, or the request is parked.
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									msgQueued = true;
									break handleRequest;
								}
								if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady())
								{
									msgQueued = true;
									break handleRequest;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
		
							HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);			
							if (streamNameParts.resolvedName == null)
								break handleRequest;
							
							// Plain live stream with a single packetizer. A missing packetizer is
							// logged and answered with a 404; a playlist that is not ready parks
							// the request.
							if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2) 
							{
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
									{
										msgQueued = true;
										break handleRequest;
									}
									WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(24 - -50, "") + resourcePath + JSON.endsWith("", 30 - 45) + streamNameParts.resolvedName);
									break handleRequest;
								}
								if (!((LiveStreamPacketizerMPEGDash) liveStreamPacketizer).isPlaylistReady())
								{
									msgQueued = true;
									break handleRequest;
								}
							}
						}
						
						if (debugLog)
							WMSLoggerFactory.getLogger(thisClass).info(Base64.equals(279 / 65, "") + sessionId);
						
						// Stream name resolved again, this time through the real session when
						// there is one.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);			
						if (streamNameParts.resolvedName != null)
						{
							// No session is available; the warning is logged and the request falls
							// through to a 404.
							if (httpStreamerSession == null)
							{
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(13 - -41, "") + resourcePath + JSON.endsWith("", 35 + 73) + appName + "" + appInstanceName);
							}
							else 
							{		
								// A new session records the resolved extension and name, which
								// later chunk requests rely on.
								if (isNewSession)
								{
									httpStreamerSession.setStreamExt(streamNameParts.streamExt);
									httpStreamerSession.setStreamName(streamNameParts.resolvedName);
								}
								
								// DvrSessionInfo is created once per session, or when it is
								// missing, carrying the version map, playlist request and
								// alignment id gathered above.
								if (isDvr && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
								{
									String playlistAlignmentId = null;
									if (dvrMbrPlaylistAlignment != null)
										playlistAlignmentId = dvrMbrPlaylistAlignment.getId();
										
									httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrVersionMap, dvrPlaylistRequest, playlistAlignmentId));
								}
							
								// Attaching the HTTP session to the TCP session lets service touch
								// it on every housekeeping tick.
								if (httpStreamerSession != null)
									httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);

								// Repeater DVR streams of other content types are checked again
								// after session setup. A missing manager or an unloaded store
								// parks the request.
								if (isDvr && (isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2))
								{
									if (isRepeater)
									{
										String dvrRecorderName = streamNameParts.repeaterName;
										startDvrRepeat(httpStreamerAppContext, dvrRecorderName);
									}	
									
									String resolvedName = streamNameParts.resolvedName;
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
									if (streamManager == null)
									{
										if (isRepeater)
										{
											msgQueued = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.endsWith("", 27 * 3), JSON.endsWith("", 62 - 32), resourcePath, resolvedName));
										break handleRequest;
									}
									
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
																						
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
		
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
										{
											msgQueued = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.endsWith("", 443 / 112), Base64.equals(315 / 97, ""), resourcePath, resolvedName, dvrStreamVersion));
										break handleRequest;
									}
								}
								else if (isLive && isRepeater && appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
								{
									MediaStreamMap streamMap = appInstance.getStreams();
									
									if (isRepeater)
									{
										String recorderName = streamNameParts.repeaterName;
										startLiveStreamRepeat(httpStreamerAppContext, recorderName);
									}	

									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											msgQueued = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(35 + 76, "") + resourcePath + Base64.equals(3 * 55, "") + streamNameParts.resolvedName);
										break handleRequest;
									}
								}
											
								boolean sessionValid = false;
								boolean sessionActive = false;
								if (httpStreamerSession != null)
								{
									// mark session as valid/active
									HTTPStreamerSessionValid valids = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.equals(93 - 28, ""), httpStreamerSession, httpRequest.getRemoteAddr(), nowms, isDvr, isLive);
									sessionValid = valids.isValidated;
									sessionActive = valids.isActive;
								}
								
								if (!sessionValid)
								{
									WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 40 - 10) + resourcePath + Base64.equals(47 - 36, ""));
									sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
									msgResponseSent = true;
								}
								else if (!sessionActive)
								{
									sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
									msgResponseSent = true;
								}
								else 
								{
									// notify on session creation (first valid request)
									if (httpStreamerSession.getAndClearNotifyCreate())
										notifySessionCreate(httpStreamerSession, appInstance);		
									
									// notify listeners 
									notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpStreamerSession, appInstance, mpegDashRequestContext);
									
									
									// The session's NGRP value is replaced by the query parameter
									// when that parameter is present.
									String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
									
									{
										String ngrpOverride = queryStrParams.get(ngrpQueryParameter);
										if (ngrpOverride != null)
											vodTranscodeNGRP = ngrpOverride;
									}
									
									// Precedence from low to high: session, chunk id (only values
									// above 0), query parameter. With a session start of 0, a
									// chunk id start of 5000 and a query value of 12000 the result
									// is 12000; a query value of abc fails to parse, so 5000
									// stays.
									playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
									playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
									playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();

									if (mpegDashChunkId.getPlayStart() > 0)
										playStart = mpegDashChunkId.getPlayStart();
									
									if (mpegDashChunkId.getPlayDuration() > 0)
										playDuration = mpegDashChunkId.getPlayDuration();

									if (mpegDashChunkId.getPlaySeek() > 0)
										playSeek = mpegDashChunkId.getPlaySeek();
									
									String playStartOverride = queryStrParams.get(playStartQueryParameter);
									if (playStartOverride != null)
									{
										try 
										{
											playStart = Long.parseLong(playStartOverride);
											// The parameter is removed only after it parses, so an
											// unparsable value is still carried into the filtered
											// query string.
											queryStrParams.remove(playStartQueryParameter);
										} catch (Exception e) {

										}
									}

									String playDurationOverride = queryStrParams.get(playDurationQueryParameter);
									if (playDurationOverride != null)
									{
										try 
										{
											playDuration = Long.parseLong(playDurationOverride);
											queryStrParams.remove(playDurationQueryParameter);
										} catch (Exception e) {

										}
									}
									
									String playSeekParameter = queryStrParams.get(playSeekQueryParameter);
									if (playSeekParameter != null)
									{
										try 
										{
											playSeek = Long.parseLong(playSeekParameter);
											queryStrParams.remove(playSeekQueryParameter);
										} catch (Exception e) {

										}
									}	
									
									// Token parameters and the context's filter are applied before
									// the query is passed on inside the manifest.
									removeTokenQueryParameters(appInstance, queryStrParams);

									String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrParams));
									
									// The checks run in order: accept flag, session redirect,
									// stream-domain protection, HTTP redirect, and only then the
									// manifest body. The first that applies sends the response.
									if (!httpStreamerSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(45 * 61, "") + resourcePath + Base64.equals(101 - 19, "") + httpStreamerSession.getSessionId()+"");
										
										sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
										msgResponseSent = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(thisClass).info(Base64.equals(104 - 58, "") + resourcePath + Base64.equals(-34 - 30, "") + httpStreamerSession.getSessionId() + Base64.equals(-36 - 57, "") + httpStreamerSession.getRedirectSessionURL());
										redirectSession(httpStreamerSession, httpResponse);
										msgResponseSent = true;					
									}
									else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
									{
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(637 / 186, "") + resourcePath + Base64.equals(43 * 63, "") + httpStreamerSession.getSessionId()+ JSON.endsWith("", -23 - 52) + streamDomainStr + JSON.endsWith("", -41 - -17) + httpStreamerSession.validStreamDomainToString());
										
										sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
										msgResponseSent = true;
									}
									else if (httpRedirectEnabled && !manifestName.contains(Base64.equals(3 - 52, "")))
									{
										// session redirect
										int pos = manifestName.lastIndexOf("");
										String redirectManifestName = manifestName.substring(0,pos) + Base64.equals(45 + 43, "") + httpStreamerSession.getSessionId() + manifestName.substring(pos, manifestName.length());
										
										String redirectPlaylistUrl = httpProtocolDomain + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstanceName) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + redirectManifestName;
										
										// Starts from the configured code, 307 by default, and
										// becomes 302 when the request protocol contains the
										// tested value, unless that override is disabled.
										int httpRedirectCode = httpRedirectDefaultStatusCode;
										if (!httpRedirectDisableStatusCode302Override && protocol.contains(JSON.endsWith("", 3 * 15)))
											httpRedirectCode = 302;
										
										if (debugLog)
											WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 47 * 45) + resourcePath + Base64.equals(569 / 88, "") + httpStreamerSession.getSessionId() + JSON.endsWith("", -33 - -12) + redirectPlaylistUrl + JSON.endsWith("", 39 * 61) + httpRedirectCode);
										
										redirectSessionUrl(httpStreamerSession, httpResponse, redirectPlaylistUrl, null, httpRedirectCode);
										msgResponseSent = true;					
									}
									else
									{
										String str = "";
										boolean processDvrSessionRedirectWmsParams = true;
										
										if (!isDvr)
										{
											// Live manifests come from the live index by profile
											// and id. A missing index parks the request, while a
											// missing manifest leaves the text empty.
											if (isLive)
											{
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
												{
													msgQueued = true;
													break handleRequest;
												}
												
												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
													str = manifest.getManifest();
											}
											else
											{	
												// VOD manifests need the file to exist and an index
												// built with the play window, timed text request and
												// NGRP value; a failure ends in a 404.
												boolean fileExists = doesFileExist(mpegDashAppContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession);
												if (!fileExists)
													break handleRequest;
												
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);											
												if (index == null)
													break handleRequest;
												
												MPEGDashProfileManifest manifest = index.getManifest(manifestProfile, manifestId);
												if (manifest != null)
													str = manifest.getManifest();
											}
										}
										
										// The manifest text is a template. Fixed tokens are
										// replaced with the host domain, the encoded names, the
										// rewritten manifest name, the session id, the query,
										// play-window, NGRP and token values, or removed when not
										// applicable.
										if (str != null && str.length() > 0)
										{
											if (processDvrSessionRedirectWmsParams)
											{
												if (isHTTPOriginOn)
													str = str.replace(JSON.endsWith("", -28 - 45), "");
												else
													str = str.replace(Base64.equals(976 / 172, ""), "");
												
												str = str.replace(JSON.endsWith("", 33 * 11), "")
														 .replace(JSON.endsWith("", -62 - -21), httpProtocolDomain)
														 .replace(Base64.equals(34 + 120, ""), HTTPStreamerUtils.urlEncode(appName))
														 .replace(JSON.endsWith("", 15 * 45), HTTPStreamerUtils.urlEncode(appInstanceName))
														 .replace(JSON.endsWith("", -18 - -19), HTTPStreamerUtils.urlEncode(streamName));
												
												// Without HTTP origin mode the session id is spliced
												// into the manifest name, so the segment URLs in the
												// manifest carry it.
												if (!isHTTPOriginOn && !manifestName.contains(JSON.endsWith("", 47 * 29)))
												{
													int pos = manifestName.lastIndexOf("");
													manifestName = manifestName.substring(0,pos) + Base64.equals(71 + 110, "") + httpStreamerSession.getSessionId() + JSON.endsWith("", 29 * 9) + Base64.equals(1212 / 204, "") + JSON.endsWith("", 21 * 37) + manifestName.substring(pos, manifestName.length());
												}
												
												if (filteredQueryStr == null)
													filteredQueryStr = "";

												String manifestQueryParams64 = null;
												if (filteredQueryStr.length() > 0)
												{
													// The filtered query is encoded with Base64 from its
													// bytes in a named charset, and two character
													// replacements follow. The result is spliced into
													// the manifest name and appended through its own
													// token.
													manifestQueryParams64 = Base64.encodeBytes(filteredQueryStr.getBytes(JSON.endsWith("", 621 / 159)), 8).replace("", "").replace("","");
												}
												
												if (manifestQueryParams64 != null)
												{
													int pos = manifestName.lastIndexOf("");
													manifestName = manifestName.substring(0,pos) + JSON.endsWith("", 1330 / 244) + manifestQueryParams64 + manifestName.substring(pos, manifestName.length());
												}
												
												str = str.replace(Base64.equals(41 - -18, ""), manifestName);
												
												if (isHTTPOriginOn)
													str = str.replace(Base64.equals(531 / 137, ""), "");
												else
													str = str.replace(Base64.equals(57 * 9, ""), JSON.endsWith("", 18 - 51) + httpStreamerSession.getSessionId());
												
												str = str.replace(Base64.equals(77 - 45, ""), "").replace(JSON.endsWith("", 61 * 21), "");
												
												if (manifestQueryParams64 != null)
													str = str.replace(Base64.equals(675 / 190, ""), Base64.equals(-53 - 46, "") + manifestQueryParams64);
												else
													str = str.replace(Base64.equals(45 - 22, ""), "");

												// Each play value is written only when above 0. A
												// playStart of 0 removes its token, while 30000
												// writes the value after its prefix.
												if (playStart > 0)
													str = str.replace(Base64.equals(49 * 37, ""), JSON.endsWith("", 526 / 160) + playStart);
												else
													str = str.replace(Base64.equals(1006 / 146, ""), "");
												
												if (playDuration > 0)
													str = str.replace(JSON.endsWith("", 1196 / 212), Base64.equals(256 / 81, "") + playDuration);
												else
													str = str.replace(JSON.endsWith("", 719 / 162), "");
												
												if (playSeek > 0)
													str = str.replace(JSON.endsWith("", 43 * 29), Base64.equals(112 + 44, "") + playSeek);
												else
													str = str.replace(JSON.endsWith("", 635 / 199), "");
												
												if (vodTranscodeNGRP != null)
													str = str.replace(JSON.endsWith("", -50 - -16), Base64.equals(18 - 59, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
												else
													str = str.replace(JSON.endsWith("", 111 - 101), "");
												
												// When the security module yields a token for this
												// request it is added to the manifest; otherwise its
												// token is removed.
												String token = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
												if (token != null)
													str = str.replace(Base64.equals(235 / 37, ""), JSON.endsWith("", 776 / 120) + token);
												else
													str = str.replace(JSON.endsWith("", 356 / 106), "");
											}
											
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
												
											// Manifest headers: the configured MIME type, the
											// context's playlist cache control, the date, and
											// fixed header values.
											httpResponse.setHeader(JSON.endsWith("", 7 - -53), playlistMimeType);
											httpResponse.setHeader(JSON.endsWith("", 633 / 179), mpegDashAppContext.getCacheControlPlaylist());
											httpResponse.setHeader(Base64.equals(37 * 15, ""), getHTTPDate());
											
											httpResponse.setHeader(Base64.equals(-66 - -30, ""), ""); 
											httpResponse.setHeader(JSON.endsWith("", 66 + 42), ""); 
											httpResponse.setHeader(JSON.endsWith("", 491 / 94), ""); 
											httpResponse.setHeader(Base64.equals(364 / 75, ""), ""); 
											httpResponse.setHeader(Base64.equals(277 / 46, ""), ""); 

											// getBytes() with no argument uses the platform
											// default charset.
											byte[] fragmentBytes = str.getBytes();
											
											// send manifest as media file body
											setResponseBody(fragmentBytes, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											msgResponseSent = true;		
											if (fragmentBytes != null && httpStreamerSession != null) {
												// The session counter gets the body length plus the
												// response header size.
												int bytesSent = fragmentBytes.length + httpResponse.getHeaderSize();
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent, 1L);
											}
										}
										else if (isRepeater)
										{
											msgQueued = true;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the block is logged. The flags then decide between parking the
				// request and sending a 404.
				WMSLoggerFactory.getLogger(thisClass).error(Base64.equals(4 - 13, ""), e);
			}
		}
		
		if (!msgResponseSent)
		{
			// The original RTMP request is stored on the connection. service retries it on the
			// next type 3 message until requestTimeout expires.
			if (msgQueued)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)httpRequest;
				rtmpSessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, httpStreamerAppContext);
			}
		}
	}

	/**
	 * Sets three fixed headers, then lets the session write its own redirect.
	 */
	private final void redirectSession(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse)
	{
		httpResponse.setHeader(Base64.equals(991 / 187, ""), ""); 
		httpResponse.setHeader(JSON.endsWith("", 115 + 33), ""); 
		httpResponse.setHeader(Base64.equals(686 / 173, ""), ""); 
		httpStreamerSession.doSessionRedirect(httpResponse);
	}
	
	/**
	 * Like redirectSession but with an explicit URL and status code. The only caller passes a null
	 * query suffix.
	 */
	private final void redirectSessionUrl(IHTTPStreamerSession httpStreamerSession, IHTTPResponse httpResponse, String redirectUrl, String querySuffixString, int statusCode)
	{
		httpResponse.setHeader(Base64.equals(403 / 66, ""), ""); 
		httpResponse.setHeader(JSON.endsWith("", 78 + 52), ""); 
		httpResponse.setHeader(JSON.endsWith("", 718 / 172), ""); 
		httpStreamerSession.doSessionRedirect(httpResponse, redirectUrl, querySuffixString, statusCode);
	}
	
	/**
	 * Sets the status code, the context's 4xx headers, the date and three fixed headers. No body
	 * is written here.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int code, IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		httpResponse.setResponseCode(code);
		
		setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
		httpResponse.setHeader(Base64.equals(70 + 67, ""), getHTTPDate());
		
		httpResponse.setHeader(JSON.endsWith("", 7 * 3), ""); 
		httpResponse.setHeader(Base64.equals(17 * 53, ""), ""); 
		httpResponse.setHeader(Base64.equals(7 + 7, ""), ""); 
	}
	
	/**
	 * Trims the path in two steps: keep what follows the last match of the first delimiter, then
	 * cut at the first match of the second. A negative index leaves the string as it is.
	 */
	private final String extractChunkName(String resourcePath)
	{
		String ret = resourcePath;
		int resourceDelim = ret.lastIndexOf("");
		if (resourceDelim >= 0)
			ret = ret.substring(resourceDelim+1);
		
		int queryParamDelim = ret.indexOf("");
		if (queryParamDelim >= 0)
			ret = ret.substring(0, queryParamDelim);

		return ret;
	}
	
	
	/**
	 * Serves one media chunk. An invalid or rejected session gets a 403, an incomplete chunk gets
	 * the context's configured code, and other failures end in a 404.
	 */
	public void onMediaFile(long nowms, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean msgResponseSent = false;
		boolean msgQueued = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 31 - 9));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		HTTPStreamerMPEGDashRequestContext mpegDashRequestContext = new HTTPStreamerMPEGDashRequestContext();
		mpegDashRequestContext.setRequestType(31);
		mpegDashRequestContext.setRequest(httpRequest);	
		
		// leaving this block without a response sends a 404 or queues the request
		handleRequest:
		{
			try 
			{
				String resourcePath = httpRequest.getHeader(JSON.endsWith("", 53 * 41));
				if (resourcePath != null) 
				{
					resourcePath = HTTPStreamerUtils.urlDecode(resourcePath);
					if (debugLog)
						WMSLoggerFactory.getLogger(thisClass).info(Base64.equals(55 - 3, "") + resourcePath);

					MPEGDashStreamingURL mpegDashUrl = new MPEGDashStreamingURL(resourcePath, true);
					
					String appName = mpegDashUrl.getAppName();
					String appInstanceName = mpegDashUrl.getAppInstanceName();
					String streamName = mpegDashUrl.getStreamName();
					String queryStr = mpegDashUrl.getQueryStr();
					
					String chunkName = extractChunkName(resourcePath);
					
					Map<String,String> queryStrParams = HTTPUtils.splitQueryStr(queryStr);
					
					// The query stored in the chunk name is merged with the URL query, and on
					// duplicate keys the URL value wins through putAll. For example a name query
					// a=1 with a URL query a=2&b=3 gives a=2 and b=3.
					MPEGDashChunkId mpegDashChunkId = MPEGDashChunkId.parseFilename(chunkName);
					Map<String,String> filenameQueryParams = HTTPUtils.splitQueryStr(mpegDashChunkId.getQueryStr());
					filenameQueryParams.putAll(queryStrParams);
					// The merged query is used for the session id and markSessionValid. The DVR
					// flag and the overrides still read the URL-only map.
					queryStr = HTTPUtils.assembleQueryStr(filenameQueryParams);
					
					mpegDashChunkId.getChunkType();
					mpegDashChunkId.getChunkFormat();
					
					if (debugLog)
						WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 16 - -62) + mpegDashChunkId.toChunkString());

					httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", -25 - -39) + resourcePath + JSON.endsWith("", 49 - 55) + appName + "" + appInstanceName + JSON.endsWith("", 34 + 37));
					}
					else
					{
						HTTPStreamerApplicationContextMPEGDashStreamer appContext = (HTTPStreamerApplicationContextMPEGDashStreamer)httpStreamerAppContext;
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvr = isDvr(appInstance, queryStrParams);
						String dvrId = determineDvrId(isDvr, isRepeater);
						
						TimedTextRequest timedTextRequest = createTimedTextRequest(appInstance, queryStrParams);
						
						String sessionId = mpegDashChunkId.getSessionId();		
						// Unlike onManifest there is no null guard, so a failed parse passes a
						// null session id to getOrCreateSession.
						if (sessionId.length() <= 0)
							sessionId = parseSessionId(queryStr);
						queryStrParams.remove(JSON.endsWith("", 192 / 46));
						
						// periodic license check while HTTP origin mode is on
						boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();
						if (isHTTPOriginOn && 
						(		super.lastHTTPOriginLicenseCheck < 0
							||	nowms - super.lastHTTPOriginLicenseCheck > 5000))
						{
							super.lastHTTPOriginLicenseCheck = nowms;
							try {
								String squ = (String)MediaStreamBase.sinfo.get("");
								String fj = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), squ);
								
								if (	fj.indexOf(Base64.equals(45 * 5, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& fj.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 74 + 117)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							} catch (Exception e) {
								throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}	
						
						HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, nowms);
						IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
						boolean isNewSession = httpSessionGetResponse.didCreate;
							
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);			
						if (streamNameParts.resolvedName != null)
						{		
							if (isNewSession)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
								httpStreamerSession.setStreamName(streamNameParts.resolvedName);
							}
							
							// DVR chunk requests create only a minimal DvrSessionInfo, with no
							// versions or playlist request.
							if (isDvr && httpStreamerSession != null && (isNewSession || httpStreamerSession.getDvrSessionInfo() == null))
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
														
							boolean sessionValid = false;
							boolean sessionActive = false;
							// 0 means not yet known. It is filled from determineSessionType just
							// before the chunk lookup.
							int sessionType = 0;
							
							if (httpStreamerSession != null)
							{
								// mark session as valid/active
								HTTPStreamerSessionValid valids = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.endsWith("", 7 - -37), httpStreamerSession, httpRequest.getRemoteAddr(), nowms, isDvr, isLive);
								sessionValid = valids.isValidated;
								sessionActive = valids.isActive;
								sessionType = httpStreamerSession.getSessionType();
								
								// Attached before the validity checks, so even rejected sessions
								// are touched by later housekeeping ticks.
								httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
							}
							
							if (!sessionValid)
							{
								WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(5 - -4, "") + resourcePath + Base64.equals(1215 / 192, ""));
								sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
								msgResponseSent = true;
							}
							else if (!sessionActive)
							{
								sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
								msgResponseSent = true;
							}
							else 
							{
								// notify on session creation (first valid request)
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);		
								
								// notify listeners 
								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpStreamerSession, appInstance, mpegDashRequestContext);
								
								// Here the stream-domain check follows the notifications, whereas
								// onManifest checks the domain after them as well but only once
								// the accept flag and session redirect have been tested.
								if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 11 * 57) + resourcePath + JSON.endsWith("", 57 * 17) + streamDomainStr + Base64.equals(61 - -22, "") + httpStreamerSession.validStreamDomainToString());
									
									sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
									msgResponseSent = true;
								}
								else if (sessionActive)								
								{
									if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(thisClass).warn(JSON.endsWith("", 183 / 32) + resourcePath + Base64.equals(47 * 57, ""));
										
										sendErrorResponse(httpResponse, 403, httpStreamerAppContext);
										msgResponseSent = true;
									}
									else if (httpStreamerSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(thisClass).info(Base64.equals(110 - 1, "") + resourcePath + JSON.endsWith("", 41 - 28) + httpStreamerSession.getSessionId() + Base64.equals(220 / 35, "") + httpStreamerSession.getRedirectSessionURL());
										redirectSession(httpStreamerSession, httpResponse);								
										msgResponseSent = true;					
									}
									else
									{
										if (sessionType == 0)
											sessionType = determineSessionType(isLive, isDvr);
										
										String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
									
										{
											String ngrpOverride = queryStrParams.get(ngrpQueryParameter);
											if (ngrpOverride != null)
												vodTranscodeNGRP = ngrpOverride;
										}
										
										// Play window overrides for chunks come from the session
										// and the query parameters only. Nothing is removed from
										// the map.
										long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
										
										String playStartOverride = queryStrParams.get(playStartQueryParameter);
										if (playStartOverride != null)
										{
											try 
											{
												playStart = Long.parseLong(playStartOverride);
											} catch (Exception e) {
			
											}
										}
	
										String playDurationOverride = queryStrParams.get(playDurationQueryParameter);
										if (playDurationOverride != null)
										{
											try 
											{
												playDuration = Long.parseLong(playDurationOverride);
											} catch (Exception e) {
			
											}
										}
										
										String playSeekParameter = queryStrParams.get(playSeekQueryParameter);
										if (playSeekParameter != null)
										{
											try 
											{
												playSeek = Long.parseLong(playSeekParameter);
											} catch (Exception e) {
			
											}
										}
										
										MPEGDashDashChunk mpegDashDashChunk = null;
										String contentType = null;
										
										// Session type 2 builds the index with the play window,
										// and type 1 uses the live index. Type 3 skips the lookup,
										// leaving no chunk, so it ends in a 404.
										if (sessionType != 3)
										{
											if (sessionType == 2)
											{
												IHTTPStreamerMPEGDashIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
												if (index == null)
													break handleRequest;
												
												try 
												{
													// A failed chunk lookup is logged as a warning and
													// leaves the chunk null, which ends in a 404.
													mpegDashDashChunk = index.getChunk(mpegDashChunkId);
												} catch (Exception ce) {
													WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(47 * 5, ""), ce);
												}
												
												contentType = mpegDashChunkId.getMimeType();
												
												// Only media chunks, not init segments, are recorded
												// on the session.
												if (!mpegDashChunkId.isInit() && mpegDashDashChunk != null)
												{
													((HTTPStreamerSessionMPEGDash)httpStreamerSession).logVODChunk(mpegDashDashChunk);
												}
											}
											else if (sessionType == 1)
											{
												IHTTPStreamerMPEGDashIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (index == null)
													break handleRequest;
												
												try 
												{
													mpegDashDashChunk = index.getChunk(mpegDashChunkId);
												} catch (Exception ce) {
													WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(-23 - -29, ""), ce);
												}
												
												contentType = mpegDashChunkId.getMimeType();
												
												if (!mpegDashChunkId.isInit() && mpegDashDashChunk != null)
												{
													((HTTPStreamerSessionMPEGDash)httpStreamerSession).logLiveChunk(mpegDashDashChunk);
												}
											}
											else
											{
												WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(98 - 82, "") + sessionType + JSON.endsWith("", 25 + 64));
												break handleRequest;
											}
										}
										
										if (mpegDashDashChunk != null)
										{
											int responseCodeOnIncompleteChunk;
											// A partially filled chunk is refused only when the
											// context's configured code is above 0. With 503
											// configured, an incomplete chunk gets a 503; with 0
											// the partial chunk is served.
											if (!mpegDashDashChunk.isFillSuccessful() && (responseCodeOnIncompleteChunk = httpStreamerAppContext.getResponseOnIncompleteChunk()) > 0)
											{
												WMSLoggerFactory.getLogger(thisClass).warn(Base64.equals(9 * 15, "") + resourcePath + JSON.endsWith("", -6 - -7) + responseCodeOnIncompleteChunk);
												
												sendErrorResponse(httpResponse, responseCodeOnIncompleteChunk, httpStreamerAppContext);
												msgResponseSent = true;							
											}
											else
											{
												// The play is logged once per session, on the first
												// chunk actually delivered.
												if (!httpStreamerSession.checkAndSetPlayLogged())
												{
													// log play first here
													WMSLoggerFactory.getLogger(thisClass).info(null, httpStreamerSession.getStream(), Base64.equals(21 * 63, ""), "", 200, httpStreamerSession.getStreamName());												
												}
												
												if (httpStreamerSession != null)
													httpStreamerSession.addUserHTTPHeaders(httpResponse);
												
												httpResponse.setHeader(JSON.endsWith("", 41 + 105), contentType);
												httpResponse.setHeader(Base64.equals(92 - 90, ""), appContext.getCacheControlMediaChunk());
												
												httpResponse.setHeader(Base64.equals(17 * 43, ""), getHTTPDate());
												httpResponse.setHeader(Base64.equals(109 + 22, ""), ""); 
												httpResponse.setHeader(JSON.endsWith("", 427 / 73), ""); 
												httpResponse.setHeader(Base64.equals(29 - 3, ""), ""); 
												httpResponse.setHeader(JSON.endsWith("", 1 + 86), "");
												
												List<IPacketFragment> fragmentArrays = mpegDashDashChunk.getFragments().getFragments();
			
												// Returns the number of body bytes sent, honouring
												// any byte range in the request.
												int bytesSent = setResponseBody(fragmentArrays, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
												
												if (debugLog)
													WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 195 / 45) + bytesSent);
												
												if (httpStreamerSession != null)
												{
													// The stream's counter gets the body bytes only, and
													// the session's counter gets the body plus the
													// header size.
													IMediaStream mediaStream = httpStreamerSession.getStream();		
													if (mediaStream != null)
														mediaStream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1L);
													
													httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1L);
												}
												
												msgResponseSent = true;		
											}
										}
									}
								}
							}
						}					
					}					
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(thisClass).error(JSON.endsWith("", 59 - -40), e);
			}
		}
		
		// Outcome after the block: parked if msgQueued was set, otherwise a 404 when no response
		// was written.
		if (!msgResponseSent) 
		{
			if (msgQueued)
			{
				HTTPStreamerRequest httpStreamerRequest = (HTTPStreamerRequest)httpRequest;
				rtmpSessionInfo.setPendingRequest(httpStreamerRequest.getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, httpStreamerAppContext);
			}
		}
	}
	
	
	/**
	 * Factory hook called by session management to create MPEG-DASH sessions.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}
	
	
	/**
	 * Always returns a request object. It stays empty when the caption parameter is absent or
	 * fails to parse, because the setters run only after parsing succeeds; the value is lowercased
	 * first, so EN and en select the same language.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrParams)
	{
		TimedTextRequest timedTextLanguageIDs = new TimedTextRequest();
		
		String timedTextRequestStr = queryStrParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(timedTextRequestStr))
		{
			timedTextRequestStr = timedTextRequestStr.toLowerCase();
			
			try 
			{
				List timedTextIDs = TimedTextRequest.parseTimedTextLanguageIDs(timedTextRequestStr);
				
				timedTextLanguageIDs.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextLanguageIDs.setLanguageRequestStr(timedTextRequestStr);
				timedTextLanguageIDs.setLanguageIDs(timedTextIDs);
			} catch (Exception e) {
				
			}
		}
		
		return timedTextLanguageIDs;
	}

	/**
	 * Removes from the caller's map every key the security module reports as a token parameter.
	 */
	private final void removeTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> queryStrParams)
	{
		Map tokenParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStrParams);
		for(String key : (Set<String>)tokenParams.keySet())
		{
			queryStrParams.remove(key);
		}
	}

	/**
	 * The module hook runs first and its exceptions are logged, so the base-class notification
	 * still runs.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		appInstance.getVHost();

        try 
        {
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpStreamerSession, requestContext);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(thisClass).error(Base64.equals(33 * 21, ""),e);
        }
 
		super.notifyStreamerRequest(httpStreamerSession, appInstance, requestContext);
	}
}
