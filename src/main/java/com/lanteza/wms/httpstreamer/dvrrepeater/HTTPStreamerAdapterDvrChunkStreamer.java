/*
 * Serves stored DVR chunks over HTTP. service either serves a request directly or, for type 3
 * messages, re-serves a parked request or checks whether an idle TCP connection should close.
 * serviceMsg passes paths with the chunk suffix on to onDvrChunk. onDvrChunk parses a stream
 * identifier from a request header, resolves the application instance, and gets or reuses one HTTP
 * session per instance context through sessionIdMap. After a chain of session and stream checks,
 * collectChunks gathers chunks for an inclusive index range into a holder, which is serialized and
 * written as the body. Most rejections answer 403, and any request left unhandled gets 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

// HTTP streamer adapter that serves raw DVR chunks to repeater servers
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	/**
	 * Class passed to WMSLoggerFactory for every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	/**
	 * Set in init from adapter and vhost properties, and forced on when debug logging is enabled
	 * for this class.
	 */
	protected boolean debugLog = false;

	/**
	 * Minimum gap in milliseconds between repeats of the periodic check in onDvrChunk; after a
	 * check at 10000 the next runs only after 15000.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Age in milliseconds after which service drops a request that is still parked and answers it
	 * with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds, with nothing queued to write, after which a connection marked
	 * close-on-idle is closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before other connections are closed; also how long a nonzero write queue
	 * may stay the same size before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Content type sent with each chunk response; init may override it from a property.
	 */
	protected String chunkMimeType = Base64.equals(827 / 137, "");

	/**
	 * Maps an application instance context string to the id of the session created for it, so
	 * later requests on that instance pass that id to getOrCreateSession.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init() {
		super.init();
		setSessionProtocol(5);

		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the value set above.
		chunkMimeType = getProperties().getPropertyStr(Base64.equals(33 + 21, ""), chunkMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 5 * 13), requestTimeout);
		tcpTimeToLive 	= getProperties().getPropertyInt(Base64.equals(49 * 9, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", -31 + 60), tcpKeepAliveTimeout);

		// Three lookups run in order, each using the previous result as its default, so the last
		// of these properties that is present decides the value.
		debugLog = getProperties().getPropertyBoolean(Base64.equals(-29 - -28, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.equals(1457 / 216, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.equals(35 + 90, ""), debugLog);

		// this will enable HTTP logging for all clients
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String url) {

		int p1 = url.indexOf("");
		if (p1 >= 0)
		{
			url = url.substring(0, p1);
		}

		// The base adapter's match is tried first; only if it fails does a substring test on the
		// url decide.
		boolean canHandle = super.canHandle(url);

		if (!canHandle) {
	        canHandle = (url.indexOf(JSON.endsWith("", 46 + 4)) >= 0);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 42 - -49) + url + Base64.equals(21 - -30, "") + canHandle);

		return canHandle;
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long currentTimeMillis = System.currentTimeMillis();
		// Type 3 messages carry no request to serve. They either re-serve a parked request or
		// check the connection's idle state.
		if (rtmpRequest.getType() == 3){
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 107 + 25));
			// Taking and clearing the parked request means it is served at most once per poll
			// unless serving parks it again.
			RtmpRequestMessage clientRTMPRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (clientRTMPRequest != null)
			{
				serviceMsg(currentTimeMillis, session, clientRTMPRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// A request that was parked again is dropped once older than requestTimeout;
					// one created at 1000 with the default 8000 is answered 404 on the first poll
					// after 9000.
					if ((currentTimeMillis - clientRTMPRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1245 / 238, "") + requestTimeout);
						// timeout
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// check for closed connection
				boolean closeConnection = false;
				// Milliseconds since any I/O last happened on this connection.
				long lastIoTime = currentTimeMillis - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// Nothing is queued, so write tracking is reset to -1. The idle time is then
				// compared with tcpTimeToLive for close-on-idle connections and with
				// tcpKeepAliveTimeout for the rest.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive){
							session.close();
						}
					}
					else
					{
						if (lastIoTime >= tcpKeepAliveTimeout){
							session.close();
							closeConnection = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// The same nonzero queue size as the last poll means the write is stalled.
					// With the default 5000, 4096 bytes recorded at time 0 and still 4096 at 5001
					// close the connection.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == scheduledWriteBytes)
					{
						long lastIoWriteMillis = (currentTimeMillis - lastBytesToWriteTimecode);
						if (lastIoWriteMillis > tcpKeepAliveTimeout){
							session.close();
							closeConnection = true;
						}
					}
					else
					{
						// A changed queue size restarts stall tracking from this poll.
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
				}

				// Touching each attached HTTP session on every poll keeps it current while the
				// connection stays open.
				if (!closeConnection)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(currentTimeMillis);
				}
			}
		}
		else
		{
			serviceMsg(currentTimeMillis, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Exceptions are logged here and never reach the caller; the response keeps whatever was set
	 * before the failure.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(96 - 50, ""));

			String requestPath = rtmpRequest.getPath();

			// trim off the trailing suffix if there is one
			if (requestPath.endsWith(Base64.equals(9 + 72, "")))
				requestPath = requestPath.substring(0, requestPath.length()-1);

	        if (debugLog)
	            WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -4 - -9) + requestPath);

            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
            // HEAD requests are marked on the response wrapper so it knows the request was a HEAD.
            httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			// When the base check rejects the request, nothing further is done here.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;

			IVHost vhost = rtmpRequest.getVHost();

            String closeOnIdleProp = httpRequest.getHeader(Base64.equals(-39 - -15, ""));
            // A missing header or any other value gives false; the flag is stored for the idle
            // checks in service.
            boolean closeOnIdle = (closeOnIdleProp != null && closeOnIdleProp.equalsIgnoreCase(JSON.endsWith("", 684 / 194))) ? true : false;
            rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

            int p1 = requestPath.indexOf("");
            if (p1 >= 0)
            	requestPath = requestPath.substring(0, p1);

            // Only paths ending in the chunk suffix reach onDvrChunk; other paths leave the
            // response as it is.
            if (requestPath.endsWith(JSON.endsWith("", 13 * 61)))
	       		onDvrChunk(currentTimeMillis, session, vhost, httpRequest, httpResponse);
		
       	} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 43 * 53), e);
		}
	}

     /**
      * Every branch that writes a response sets handled. If it is still false at the end, because
      * the identifier header is missing, the app context is not found or an exception was thrown,
      * the request is parked or answered 404.
      */
     public void onDvrChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
     {
		boolean handled = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 184 / 55));

		IHTTPStreamerApplicationContext appContext = null;
		try {
			// The stream identifier comes from a request header, is URL-decoded, and is parsed
			// twice: once for application, instance and stream names, and once for the chunk types
			// and index range.
			String streamUUID = httpReq.getHeader(Base64.equals(49 - 16, ""));
			if (streamUUID != null)
			{
				streamUUID = HTTPStreamerUtils.urlDecode(streamUUID);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(34 + 42, ""), Base64.equals(56 + 118, ""), streamUUID));
				
				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(streamUUID, 2);
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				String uriStreamName = dvrStreamingURL.getStreamName();
				
				// The base name drives session lookup and stream-name resolution, while
				// uriStreamName is kept for finding the stream manager and store.
				String streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(uriStreamName);

				String queryStr = dvrStreamingURL.getQueryStr();

				String adapterName = this.getAdapterName();
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				// With no app context only a warning is logged; handled stays false, so the
				// request ends as a 404 with a null context.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 45 * 41), Base64.equals(25 * 21, ""), streamUUID, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isConnect = true;
					// isConnect is fixed true here; with the repeater flag it selects the DVR id
					// and is also passed to session creation and validation.
					boolean isProxyRelay = this.isRepeater(appInstance);
					String dvrId = this.determineDvrId(isConnect, isProxyRelay);

					DvrChunkFragmentId dvrChunkFragment = DvrChunkFragmentId.parseURL(streamUUID);

					// This is null on the first request for an instance, so getOrCreateSession
					// receives no existing id.
					String sessionId = sessionIdMap.get(appInstance.getContextStr());

					boolean isFlush = appContext.isHTTPOriginOn();
					// A negative last-check time forces the first check. Any failure inside,
					// including an exception, throws LicensingException, which the outer catch
					// logs before the request ends as 404.
					if (isFlush && (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
					{
						lastHTTPOriginLicenseCheck = currentTimeMillis;

						try {
							String key = (String)MediaStreamBase.sinfo.get("");
							byte []bf =  ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();

							String s = RTMPRequestAdapter.fS(bf, key);
							if (s.indexOf(JSON.endsWith("", -62 - 60) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0){
								if (s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 962 / 185)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0){
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpReq, this,appContext,sessionId,streamDomainStr,isFlush,isConnect,currentTimeMillis);
					IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
					// Only a newly created session's id is stored, so later requests for this
					// instance look it up.
					if (sessionResponse.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isProxyRelay, streamName);

					boolean sessionAllowed = false;
					boolean sessionIsValidated = false;
					// A null session leaves sessionIsValidated false, which leads to a 403.
					if (httpSession != null)
					{
						// Validate the session after the auth and session info was set so that auth and limits are checked
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
								Base64.equals(47 * 11, ""), httpSession, httpReq.getRemoteAddr(), currentTimeMillis, isConnect, false);
						sessionIsValidated = sessionValid.isValidated;
						sessionAllowed = sessionValid.isActive;
						// Attaches the HTTP session to this TCP connection's session info, the
						// object whose HTTP sessions service touches on idle polls.
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
					}

					// The checks run in order: validated, allowed, stream domain, accepted,
					// redirect, stream manager, canRepeat, collected chunks and serialization; the
					// first failure answers 403.
					if (!sessionIsValidated)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(63 * 23, ""));
						httpResp.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResp, appContext);
						handled = true;
					}
					else if (sessionAllowed && httpSession != null)
					{
						// The create notification fires only once because the flag is cleared as
						// it is read.
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, appInstance);
						
						// A domain mismatch is rejected only while stream domain protection is
						// active for the app context.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 26 - 22), JSON.endsWith("", 9 * 11), streamUUID, streamDomainStr));
							httpResp.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResp, appContext);
							handled = true;
						}
						else if (sessionAllowed)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(45 - -42, ""), JSON.endsWith("", 10 - 14), streamUUID));
								
								httpResp.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResp, appContext);
								handled = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -11 - 13) + streamUUID + JSON.endsWith("", 103 + 93) + httpSession.getSessionId() + Base64.equals(51 * 61, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResp);
								handled = true;
							}
							else
							{
								IDvrStreamManager streamManager = getDvrStreamManager(appInstance, dvrId, uriStreamName);
								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 685 / 216), JSON.endsWith("", -40 - 36), streamUUID, uriStreamName));
									httpResp.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResp, appContext);
									handled = true;
								}
								else
								{
									// Chunks are requested for every listed type at every index
									// from startIndex through endIndex inclusive.
									ArrayList<Integer> chunkIndexList = dvrChunkFragment.getTypes();
									int startIndex = dvrChunkFragment.getStartIndex();
									int endIndex = dvrChunkFragment.getEndIndex();

									if(!canRepeat(streamManager, uriStreamName, chunkIndexList, startIndex, endIndex))
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 17 * 23), JSON.endsWith("", 53 * 23), streamUUID, uriStreamName));
										httpResp.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResp, appContext);
										handled = true;
									}
									else
									{
										DvrRawChunksHolder chunksHolder = collectChunks(streamManager, uriStreamName, chunkIndexList, startIndex, endIndex);
										// A null or empty holder is answered with 403 rather than
										// an empty body.
										if (chunksHolder != null && chunksHolder.getNumberChunks() > 0)
										{
											// The play entry is logged only on the first
											// successful response for a session.
											if (!httpSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.equals(63 * 13, ""), "", 200, httpSession.getStreamName());
											}

											httpResp.setHeader(Base64.equals(91 + 82, ""), this.chunkMimeType);
											// The cast requires the DVR chunk streamer's app
											// context; any other type throws ClassCastException,
											// which the outer catch turns into a 404.
											httpResp.setHeader(Base64.equals(11 * 33, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
											httpResp.setHeader(JSON.endsWith("", -49 - -64), getHTTPDate());

											// An empty property value is treated as absent, so
											// serialize receives null rather than an empty key.
											String encryptionRepeaterKey = streamManager.getProperties().getPropertyStr(Base64.equals(559 / 83, ""), null);
											if (StringUtils.isEmpty(encryptionRepeaterKey))
											{
												encryptionRepeaterKey = null;
											}

											// The third argument joins the server GUID and the
											// stream manager's context string.
											byte[] chunkBytes = chunksHolder.serialize(encryptionRepeaterKey, streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 519 / 155), null), LiveRepeaterKey.getServerGUID()+""+streamManager.getContextStr());
											if (chunkBytes == null)
											{
												WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(72 - 35, ""), Base64.equals(55 + 10, ""), streamUUID, uriStreamName, startIndex, endIndex));
												httpResp.setResponseCode(403);
												setHTTPResponseHeader4xx(httpResp, appContext);
												handled = true;
											}
											else
											{
												// The request's byte range is passed along, and the
												// returned count is what gets recorded as written.
												int bytesWritten = setResponseBody(chunkBytes, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpResp);

												if (debugLog)
													WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 54 + 7) + bytesWritten);

												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
													{
														// The stream counter counts only body bytes, while
														// the session counter also adds the header size.
														stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
													}
													httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResp.getHeaderSize(), 1);
												}
												handled = true;
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 49 + 122), Base64.equals(59 * 59, ""), streamUUID, uriStreamName, startIndex, endIndex));
											httpResp.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResp, appContext);
											handled = true;
										}
									}
								}
							}
						}
					}
					else
					{
						// A validated session that is not allowed still gets 403.
						httpResp.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResp, appContext);
						handled = true;
					}
				}
			}
      } catch (Exception e){
      		// Any exception, including a failed cast or licensing error, leaves handled false, so
      		// the request ends as 404.
      		WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(2 - -41, ""), e);
      }

      if (!handled)
      {
		if (isPendingRequest)
		{
			// The original message is parked on the connection so that a later type 3 poll in
			// service can serve it again.
			rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
		}
		else
		{
			httpResp.setResponseCode(404);
			setHTTPResponseHeader4xx(httpResp, appContext);
		}
	  }
	}
	
	@Override
	public String getStreamDomainStr(IApplicationInstance ai,String streamUUID)
	{
		IVHost vhost =  ai.getVHost();	  
		return vhost.getName() + "" + ai.getContextStr();
	}

	/**
	 * Returns false when the manager is null, when it has no store for the stream, or when the
	 * store is encrypted and the manager has no shared secret for repeaters; only these conditions
	 * are checked.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkIndexList, int startIndex, int endIndex) 
	{
		if (streamManager == null)
			return false;
			
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 58 + 67), Base64.equals(-61 + 62, ""), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(17 + 79, ""), JSON.endsWith("", 17 * 61), streamManager.getContextStr() + "" + streamName));
			return false;
		}
		
		if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(5 * 63, ""), JSON.endsWith("", 15 + 47), streamStore.getContextStr()));	
			return false;
		}

		return true;
	}

	/**
	 * Walks indexes in ascending order and types in list order, so start 10, end 11 and types [a,
	 * b] give (10,a), (10,b), (11,a), (11,b). Missing chunks are logged and skipped. An exception
	 * stops the loop but the partly filled holder is still returned, and startIndex above endIndex
	 * returns an empty holder.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> chunkIndexList, int startIndex, int endIndex)
	{
		    DvrRawChunksHolder holder = null;

            if (streamManager == null) {
            	return null;
            }

            if (debugLog)
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(1074 / 237, ""), JSON.endsWith("", -39 - -57), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

            IDvrStreamStore streamStore = null;

            streamStore = streamManager.getStreamStore(streamName);
            if (streamStore == null) {
            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(785 / 249, ""), Base64.equals(9 * 49, ""), streamManager.getContextStr() + "" + streamName));
                return null;
            }

            holder = new DvrRawChunksHolder();

            int index = 0;
            try
            {
	            for (index = startIndex; index <= endIndex; index++) {
	            	for (int type : chunkIndexList){
		    	        DvrChunk chunk = streamStore.getDvrChunkByIndex(type,  index);
				  	    if (chunk != null) {
							if (debugLog)
					  	      WMSLoggerFactory.getLogger(loggerClass).info( String.format(Base64.equals(-42 - -14, ""), JSON.endsWith("", 31 - -27), type, index));
		
							addRawChunk(holder, type, index, chunk);
						}
						else {
			            	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(43 * 13, ""), Base64.equals(65 - 33, ""), streamStore.getContextStr(), type, index));
						}
	            	}
	            }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(20 + 95, ""), Base64.equals(234 / 38, ""), streamStore.getContextStr(), e.getMessage()), e);
            }
            
            if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(23 * 9, "") + holder + JSON.endsWith("", 55 * 43) + holder.getNumberChunks());

            return holder;
	}

    /**
     * The final true argument is passed on unchanged to DvrStreamManagerUtils.getStreamManager
     * along with the DVR id and stream name.
     */
    private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrId, String streamName)
    {
        if (debugLog)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 25 * 27), Base64.equals(-64 - 33, ""), appInstance.getContextStr() + "" + streamName));

        return DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
    }

    /**
     * Wraps the chunk with its index in a raw block built with the fixed value 9 and appends it to
     * the holder.
     */
    private final void addRawChunk(DvrRawChunksHolder holder, int type, int index, DvrChunk chunk)
    {
    	holder.addChunk(new DvrRawChunkBlock(9, index,chunk));
    }

	/**
	 * Sessions created for this adapter through the factory interface are
	 * HTTPStreamerSessionDvrChunk instances.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}

}
