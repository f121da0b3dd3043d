/*
 * Routes RTSP traffic from a MINA session through the server. service first retries any deferred
 * request and then sends data either to the tunneling GET/POST handlers or to decodeMessage; idle
 * events go to the idle handlers. decodeMessage splits the buffered bytes into '$'-framed
 * interleaved RTP packets, which go to per-channel handlers, and RTSP messages, which go to
 * handleMessage; an incomplete tail is kept as a leftover and prepended on the next call.
 * handleMessage validates a message, finds or creates its RTPSession through getSession, picks an
 * authentication handler, dispatches by method code to RTSPCore, and then either serializes the
 * responses or stores the request as pending. State between calls lives on the RtmpSessionInfo
 * (leftover, pending request, session ids, timeout) and on the vhost's RTPContext.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionExtras;

/**
 * Stateless holder of static entry points; every method works only on the objects passed in and on
 * the shared vhost, context and session-info state they reach.
 */
public class RTSPRequestAdapter
{
	public RTSPRequestAdapter()
	{
	}

	/**
	 * Looks up an existing RTPSession by the RTSP session id stored on the RtmpSessionInfo and
	 * never creates one. It returns null when the vhost, its RTP context, the session registry,
	 * the session info or the id is missing, or when no session is registered under that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpcontext = vhost.getRTPContext();
			if (rtpcontext != null)
			{
				RTPSessions sessions = rtpcontext.getSessions();
				if (sessions != null)
				{
					String rtpSessionId = null;

					if (rtpSessionId == null)
					{
						RtmpSessionInfo si = requestMessage.getSessionInfo();
						if (si != null)
							rtpSessionId = si.getRTSPSessionId();
					}

					if (rtpSessionId != null)
						session = sessions.getSession(rtpSessionId);
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the request's RTPSession and creates one only when create is true and no registered
	 * session matches. newSession stays true unless the request already carried a session id, so
	 * setSessionId at the end only runs for an id taken from the fallback header or freshly
	 * generated here. Every session returned is touched first.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage rtspRequestMessage, boolean create, boolean useWMSURI)
	{
		RTPSession rtpSession = null;
		boolean newSession = true;

		RtmpSessionInfo rsi = rtspRequestMessage.getWMSSessionInfo();
		IVHost vhost = rtspRequestMessage.getVHost();
		RTPContext rtpcontext = vhost.getRTPContext();
		RTPSessions sessions = rtpcontext.getSessions();

		String rtpSessionId = null;

		if (rtpSessionId == null)
		{
			rtpSessionId = rtspRequestMessage.getSessionId();
			if (rtpSessionId != null)
				newSession = false;
		}

		// When the message has no session id, a header value is tried as the id instead.
		if (rtpSessionId == null)
			rtpSessionId = rtspRequestMessage.getHeader(Base64.equals(25 * 25, ""));

		if (rtpSessionId != null)
		{
			// An id that matches no registered session is dropped, so a stale id from a client
			// falls through to creating a fresh session when create is true.
			rtpSession = sessions.getSession(rtpSessionId);
			if (rtpSession == null)
				rtpSessionId = null;
		}

		if (rtpSessionId == null && create)
		{
			// useWMSURI is passed straight into RTPUrl parsing, and the app and instance names
			// come from the resulting URL.
			RTPUrl rtpUrl = getRTPUrl(rtspRequestMessage, useWMSURI);

			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplication app = null;
			IApplicationInstance appInstance = null;

			IAuthenticateRTSP authPublishHandler = null;
			IAuthenticateRTSP authPlayHandler = null;

			// Look up the application object
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			// The application and instance lookup runs under the vhost's application write lock.
			// Any exception is logged and leaves appInstance null, and then no session is created
			// and null is returned.
			appLock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", -57-29)+appName+Base64.equals(90+101, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 624/95), e);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Initialize the authentication handler
			if (appInstance != null)
			{
				// The per-connection request timeout is read from the application's RTP
				// properties, with the current value as the default. service later compares how
				// long a request has been deferred against this value.
				rsi.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(JSON.endsWith("", 105+110), rsi.getRTSPRequestTimeout()));

				String rtpPublishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthMethod = appInstance.getRTPPlayAuthenticationMethod();

				// Handlers are only set when both method names are present. When the names match,
				// one instance serves both roles and is cast without a type check. When they
				// differ, each instance is kept only if it implements IAuthenticateRTSP. A role
				// left null makes handleMessage answer that role's methods with 403.
				if (rtpPublishAuthMethod != null && rtpPlayAuthMethod != null)
				{
					IAuthenticate ao = null;
					if (rtpPublishAuthMethod.equals(rtpPlayAuthMethod))
					{
						ao = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthMethod);
						if (ao != null)
						{
							authPlayHandler = (IAuthenticateRTSP)ao;
							authPublishHandler = (IAuthenticateRTSP)ao;
						}
					}
					else
					{
						ao = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthMethod);
						if (ao != null && ao instanceof IAuthenticateRTSP)
							authPublishHandler = (IAuthenticateRTSP)ao;

						ao = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthMethod);
						if (ao != null && ao instanceof IAuthenticateRTSP)
							authPlayHandler = (IAuthenticateRTSP)ao;
					}
				}
			}

			if (appInstance != null)
			{
				// The new id comes from the session registry, and the session is filled in before
				// it is added and announced further down.
				rtpSessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(rtpSessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.equals(29 * 11, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rsi.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)session);

				// Connection admission goes through the application's connection counter. A failed
				// validation marks the session invalid and not connected and records a rejection
				// with code 0. A successful one runs verifyKey on the key it returned and then
				// records an acceptance. In both branches the key from the counter call is checked
				// by verifyKeyWithLog, which ends the process on a mismatch.
				byte[] secureKey = validateConnectionToken(appInstance, rtpSession);
				if (secureKey == null)
				{
					rtpSession.setSessionValid(false);
					secureKey = rejectConnectionToken(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyWithLog(secureKey);
				}
				else
				{
					verifyKey(secureKey);
					secureKey = acceptConnectionToken(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyWithLog(secureKey);
				}

				// The referrer comes from one header, or from a second header when the first is
				// absent.
				String referrerStr = rtspRequestMessage.getHeader(Base64.equals(-50 - -52, ""));
				if (referrerStr == null)
					referrerStr = rtspRequestMessage.getHeader(Base64.equals(-51 - -19, ""));

				rtpSession.setReferrer(referrerStr);

				String queryStr = null;
				String ip = null;
				String uri = null;

				// The RTSP default port 554 stays unless URI parsing yields a positive port;
				// java.net.URI reports -1 when no port is given.
				int port = 554;
				String rtspServerStr = rtspRequestMessage.getHeader(JSON.endsWith("", 460/119));

				uri = rtspServerStr;
				
				if(uri != null)
				{
					int idx = uri.indexOf("");
					if(idx >= 0)
					{
						uri = uri.substring(0, idx);
					}
				}
				
				//
				// get the server ip & port from the rtsp input
				//

				URI uriObj = null;
				
				// URI parsing is only tried when the header contains a certain substring. A
				// URISyntaxException is swallowed, which leaves uriObj null and falls through to
				// the plain-string branch.
				if (rtspServerStr != null && rtspServerStr.indexOf(Base64.equals(11*45, "")) >= 0)
				{
					try
					{
						uriObj = new URI(rtspServerStr);
					}
					catch(Exception e)
					{
					}
				}
				
				// Host, port and query are each copied only when the parsed URI has them, so a URI
				// without a host leaves ip null.
				if (uriObj != null)
				{
					if (uriObj.getHost() != null)
						ip = uriObj.getHost();
	
					if (uriObj.getPort() > 0)
						port = uriObj.getPort();
					
					if (uriObj.getQuery() != null)
						queryStr = uriObj.getQuery();
					
				}
				else if(rtspServerStr != null)
				{
					int idx = rtspServerStr.indexOf("");
					if(idx >= 0)
					{
						queryStr = rtspServerStr.substring(idx+1);
					}
				}

				rtpSession.setUri(uri);
				
				rtpSession.setServerIp(ip);
				rtpSession.setServerPort(port);
				
				rtpSession.setQueryStr(queryStr);

				String userAgentStr = rtspRequestMessage.getHeader(JSON.endsWith("", 322/57));

				rtpSession.setUserAgent(userAgentStr);

				String cookieStr = rtspRequestMessage.getHeader(Base64.equals(55*13, ""));

				rtpSession.setCookieStr(cookieStr);

				rtpSession.setAuthenticatePublishHandler(authPublishHandler);
				rtpSession.setAuthenticatePlayHandler(authPlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequestMessage.getIp());

				// The session's RTP write listener is attached to the MINA session before the
				// session is published, so writes made as soon as it is visible are already
				// observed.
				SessionExtras.addWriteListener(session, rtpSession.getRTPWriteListener());

				// The session is added to the registry before listeners are notified, so a
				// listener that looks up the id can find it.
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// The resolved id is written back onto the request only when the request did not arrive
		// with one.
		if (rtpSessionId != null && newSession)
			rtspRequestMessage.setSessionId(rtpSessionId);

		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes a percent-encoded string with the named charset. If decoding throws, the error is
	 * logged and the input is returned unchanged. The result is also printed to standard output.
	 */
	public static String urlDecode(String sourceStr)
	{
		String resultStr = sourceStr;
		try
		{
			resultStr = URLDecoder.decode(resultStr, JSON.endsWith("", 58-51));
			System.out.println(JSON.endsWith("", 18-(-19))+sourceStr+""+resultStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.equals(49+51, "")+sourceStr+Base64.equals(20+47, ""), e);
		}

		return resultStr;
	}

 	/**
 	 * Percent-encodes the string with the named charset and then applies four literal replacements
 	 * to the encoded text. If encoding throws, the error is logged and the original string is
 	 * returned with no replacements.
 	 */
 	public static String urlEncode(String sourceStr)
	{
		String resultStr = sourceStr;
		try
		{
			resultStr = URLEncoder.encode(sourceStr, JSON.endsWith("", 92-51));

			resultStr = resultStr.replace(Base64.equals(33-30, ""), "");
			resultStr = resultStr.replace(JSON.endsWith("", -35-14), "");

			resultStr = resultStr.replace(JSON.endsWith("", 1543/234), "");
			resultStr = resultStr.replace(JSON.endsWith("", 13*41), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 499/105)+sourceStr+Base64.equals(100+55, ""), e);
		}

		return resultStr;
	}

	/**
	 * Builds an RTPUrl from a request header value. It returns null when that header is missing or
	 * the RTPUrl constructor throws, and logs a warning in both cases.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequestMessage, boolean useWMSURI)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String rtpUrlStr = rtspRequestMessage.getHeader(Base64.equals(35-11, ""));
			if (rtpUrlStr == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 36-(-8)));
			else
			{
				rtpUrl = new RTPUrl(rtpUrlStr, useWMSURI);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(23*21, ""), e);
		}

		return rtpUrl;
	}

	/**
	 * Entry point for each message on an RTSP connection. A pending (deferred) request is always
	 * retried before the new message is looked at, which keeps responses in request order. Message
	 * types other than data (2) and idle (3) are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean sessionMessage = true;

		RtmpSessionInfo rsi = requestMessage.getSessionInfo();

		int rtspRequestTimeout = rsi.getRTSPRequestTimeout();

		// handle deffered requests first
		RtmpRequestMessage pendingRequest = rsi.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a deferred request is outstanding, a new data message's bytes are appended to
			// the existing leftover and stored back as one leftover. This way nothing received
			// during the wait is lost or reordered.
			switch (requestMessage.getType())
			{
				case 2: // data
					RtmpLeftover leftover = null;
					int leftoverLen = 0;
					if (rsi.isLeftover())
					{
						leftover = rsi.getLeftovers().get(0);
						leftoverLen = leftover.len;
						rsi.clearLeftover();
					}

					byte buff[] = requestMessage.getBody().array();
					int buffLen = requestMessage.getBody().limit();
					int buffIndex = 0;

					byte[] buff1 = new byte[leftoverLen+buffLen];
					if (leftover != null)
					{
						System.arraycopy(leftover.buffer, leftover.offset, buff1, buffIndex, leftover.len);
						buffIndex += leftover.len;
					}
					System.arraycopy(buff, 0, buff1, buffIndex, buffLen);

					leftover = new RtmpLeftover();
					leftover.buffer = buff1;
					leftover.offset = 0;
					leftover.len = buff1.length;

					rsi.addLeftover(leftover);

					break;
			}

			// terminatePending is set once the request has waited longer than the timeout. For
			// example, a timeout of 2000 and a request created 2500 ms ago give 2500 > 2000, so it
			// is true.
			long currentTimeMillis = System.currentTimeMillis();
			long deffereDuration = (currentTimeMillis - pendingRequest.getCreateTime());

			boolean terminatePending = deffereDuration > rtspRequestTimeout;
			// handleMessage returns true when the pending request was deferred again.
			// sessionMessage then becomes false and the new message is not decoded now, since its
			// bytes already sit in the leftover.
			sessionMessage = !handleMessage(session, pendingRequest, responseMessage, true, terminatePending, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			if (sessionMessage && requestMessage.getType() == 2)
				requestMessage.setBody(ByteBuffer.wrap(new byte[0])); // its bytes are in the leftover now, which decodeMessage restores
		}

		if (sessionMessage)
		{
			// The protocol id selects the tunneling paths: 38 for a GET connection and 39 for a
			// POST connection. Any other id is a plain RTSP connection whose bytes go to
			// decodeMessage.
			int protocolId = requestMessage.getProtocol();

			switch (requestMessage.getType())
			{
				case 2: // data
					if (protocolId == 38) // tunneling GET
					{
						RTSPRequestAdapter.handleTunellingGET(session, requestMessage, responseMessage);
						break;
					}
					else if (protocolId == 39) // tunneling POST
					{
						RTSPRequestAdapter.handleTunellingPOST(session, requestMessage, responseMessage);
						break;
					}

					decodeMessage(session, requestMessage, responseMessage);
					break;
				case 3: // idle
					if (protocolId == 38 || protocolId == 39)
						RTSPRequestAdapter.handleTunnelingIdle(session, requestMessage, responseMessage);
					else
						RTSPRequestAdapter.handleIdle(session, requestMessage, responseMessage);
					break;
			}
		}
	}

	/**
	 * Parses as many complete units as the buffered bytes hold. Any leftover from earlier calls is
	 * prepended first, so a unit split across reads is reassembled. Parsing stops at an incomplete
	 * unit or at a deferred RTSP request, and the unconsumed tail is saved for the next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rsi = requestMessage.getSessionInfo();

		byte[] buff = requestMessage.getBody().array();
		int buffLen = requestMessage.getBody().limit();

		// restore any leftover
		int buffIndex = 0;
		if (rsi.isLeftover())
		{
			RtmpLeftover leftover = rsi.getLeftovers().get(0);
			rsi.clearLeftover();

			byte[] leftoverBuff = new byte[buffLen+leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, leftoverBuff, 0, leftover.len);
			System.arraycopy(buff, 0, leftoverBuff, leftover.len, buffLen);

			buff = leftoverBuff;
			buffLen = buff.length;
		}

		// start parsing the parts
		while (true)
		{
			// check if we have a new RTP packet
			if (buff[buffIndex] == '$')
			{
				// With fewer than 4 bytes the length cannot be read yet, so the loop waits for
				// more data.
				if (buffLen - buffIndex < 4)
					break;

				int rtpLen = (buff[buffIndex+2] & 0xFF) << 8;
				rtpLen += (buff[buffIndex+3] & 0xFF);

				if (buffLen - buffIndex < (rtpLen+4))
					break;

				int rtpChannelId = buff[buffIndex+1] & 0xFF;

				// A frame whose channel has no registered handler is still skipped by its full
				// length, so parsing stays in step with the stream.
				IRTPMessageHandler rtpMessageHandler = rsi.getRTPInterleaveHandler(rtpChannelId);
				if (rtpMessageHandler != null)
				{
					rtpMessageHandler.handleMessage(null, buff, buffIndex + 4, rtpLen);
				}

				buffIndex += (rtpLen + 4);
			}
			else
			{
				// quickParseHeader yields two lengths whose sum is the size of the whole RTSP
				// message. A null result means no complete header yet.
				int[] rtspHeader = RTSPRequestMessage.quickParseHeader(buff, buffIndex, (buffLen - buffIndex));
				if (rtspHeader == null)
					break;

				if (buffLen - buffIndex < rtspHeader[0]+rtspHeader[1])
					break;

				// When handleMessage defers the request, it has already stored a copy of exactly
				// these bytes as pending. The loop then stops, and anything after the message is
				// kept as a leftover to be read after the deferred request is resolved.
				boolean terminate = handleMessage(session, requestMessage, responseMessage, false, false, buff, buffIndex, rtspHeader[0]+rtspHeader[1]);
				buffIndex += rtspHeader[0]+rtspHeader[1];
				if (terminate)
					break;
			}

			if (buffIndex >= buffLen)
				break;
		}

		// see if we have any leftover to store for the next request
		if (buffIndex < buffLen)
		{
			byte[] leftoverBuffer = new byte[buffLen-buffIndex];
			System.arraycopy(buff, buffIndex, leftoverBuffer, 0, buffLen-buffIndex);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBuffer;
			leftover.offset = 0;
			leftover.len = leftoverBuffer.length;

			rsi.addLeftover(leftover);
		}
	}

	/**
	 * Maps an RTSP method code to play mode (1) or publish mode (2) and stores that mode on the
	 * session. The handler for that mode is returned. SETUP keeps the previous mode and defaults
	 * to play when none is set yet, and other codes also keep the previous mode. For example,
	 * ANNOUNCE followed by SETUP uses the publish handler for SETUP. A null session gives null.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession rtpSession, int method)
	{
		if (rtpSession == null)
			return null;

		IAuthenticateRTSP authenticateCalls = null;

		int lastMethod = rtpSession.getLastAuthenticateMethod();

		// 1 selects the play handler, 2 the publish handler
		switch(method)
		{
			case 0: // unknown
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 731/181)+method);
				break;
			case 1: // DESCRIBE
				lastMethod = 1;
				break;
			case 6: // PLAY
				lastMethod = 1;
				break;
			case 2: // ANNOUNCE
				lastMethod = 2;
				break;
			case 7: // RECORD
				lastMethod = 2;
				break;
			case 9: // SETUP
				if (lastMethod == 0)
					lastMethod = 1;
				break;
			default:
				break;
		}

		rtpSession.setLastAuthenticateMethod(lastMethod);

		switch (lastMethod)
		{
			case 1:
				authenticateCalls = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateCalls = rtpSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}

		return authenticateCalls;
	}

	/**
	 * Handles one RTSP message taken from buff at offset for length bytes. It returns true only
	 * when the message was deferred, which tells decodeMessage to stop. Exceptions are logged and
	 * give false, so parsing goes on with the next message.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean defered, boolean timeout, byte buff[], int offset, int length)
	{
		boolean terminate = false;

		// parse the RTSP message
		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, buff, offset, length);

		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);

		// Deferred retries skip the vhost validator, because the same bytes were already checked
		// when they first arrived.
		if (!defered)
		{
			IVHostRTSPRequestValidator requestValidator = requestMessage.getVHost().getRTSPRequestValidator();
			if (requestValidator != null)
			{
				// A rejected request gets a 400 response marked to close the connection. It
				// returns before any session lookup or creation.
				if (!requestValidator.validateRTSPRequest(rtspRequestMessage))
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 400);

					RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
					rtspResponseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponseMessage.setCSeq(rtspRequestMessage.getCSeq());

					rtspResponseMessages.addMessage(rtspResponseMessage);
					rtspResponseMessages.setIsDidClose(true);

					return false;
				}
			}
		}

		// Passes on whether a deferred request has exceeded its timeout, so the method handlers
		// can see it on this attempt.
		rtspRequestMessage.setLastDefer(timeout);

		try
		{
			// Create the RTPSession if necessary (not for OPTIONS)
			int method = rtspRequestMessage.getMethod();
			// Every method except OPTIONS (4) may create a session, and only SETUP (9) parses its
			// URL with useWMSURI.
			RTPSession rtpSession = getSession(session, rtspRequestMessage, method != 4, method == 9);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals(47-(-56), "") + rtspRequestMessage.toString());

			// OPTIONS and GET_PARAMETER don't require authentication.
			if (method == 4 || method == 3)
			{
				// Update the RTSPStream's last request time
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}

				RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
			}
			else
			{
				IAuthenticateRTSP authenticateCalls = getAuthenticateHandler(rtpSession, method);

				boolean allowMethod = false;
				// The authentication handler decides whether the method proceeds, and it may add
				// its own responses, such as a challenge.
				if (authenticateCalls != null)
					allowMethod = authenticateCalls.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
				else
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);

					RTSPResponseMessage rtspResponseMessage = new RTSPResponseMessage();
					rtspResponseMessage.setResponseCode(rtpRequestStatus.getResponseCode());
					rtspResponseMessage.setResponseMessage(rtpRequestStatus.getResponseMessage());
					rtspResponseMessage.setCSeq(rtspRequestMessage.getCSeq());

					rtspResponseMessages.addMessage(rtspResponseMessage);
				}

				// If the authentication plugin does not reply with a correct code, don't perform the method.
				if (allowMethod)
				{
					// rtpSession is non-null here, because getAuthenticateHandler returns null for
					// a null session and allowMethod then stays false. The connect event is logged
					// once per session, guarded by the logged-connect flag.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();

						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.endsWith("", 111+8), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}

					// Binds the application instance to the worker thread before the method
					// handler runs, so that handler's work is attributed to the instance.
					setThreadContext(rtpSession.getAppInstance());

					// Update the RTSPStream's last request time
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 1432/226)+rtspRequestMessage.getMethodString());
							break;
						case 1:
							RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 2:
							RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 4:
							RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 5:
							RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 6:
							RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 7:
							RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 8:
							RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 9:
							RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
					}
				}
			}

			// A handler that marks the request for deferral gets a clone of just this message's
			// bytes stored as pending on the session info, and service retries it on the next
			// message. Responses gathered so far are not serialized in that case.
			if (rtspRequestMessage.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buff, offset, length));
				terminate = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals(-14-43, ""));
			}
			else if (rtspResponseMessages.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("", 18+124) + rtspResponseMessages.toString());
				rtspResponseMessages.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 35*57), e);
		}

		return terminate;
	}

	/**
	 * Only VHostWorkerThread threads carry an application context, and on any other thread this
	 * does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Periodic work for a plain RTSP connection with a playing stream. It does nothing when there
	 * is no session, no stream or no media stream, or when the session is invalid. It closes the
	 * connection when the client is marked for shutdown or the write backlog is too large.
	 * Otherwise it lets the stream send data and may send a keepalive response.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession != null)
		{
			if (!rtpSession.isSessionValid())
				return;
		}

		if (rtpSession != null)
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream mediaStream = rtpStream.getStream();
				if (mediaStream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A non-positive maximum turns off the backlog check. For example, a maximum
					// of 1000000 and 1200000 scheduled bytes closes the connection.
					if (shutdownClient || rtspMaximumPendingWriteBytes > 0)
					{
						int scheduledWriteBytes = session.getScheduledWriteBytes();
						if (shutdownClient || scheduledWriteBytes > rtspMaximumPendingWriteBytes)
						{
							String streamStr="";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if(appInstance != null)
								streamStr += appInstance.getContextStr()+"";
							
							streamStr += mediaStream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.equals(38+2, "")+rtpStream.getSession().getSessionId()+""+streamStr+Base64.equals(55-48, ""));

							if (scheduledWriteBytes > rtspMaximumPendingWriteBytes)
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 43-48)+rtpStream.getSession().getSessionId()+""+streamStr+Base64.equals(19*5, "")+scheduledWriteBytes+""+rtspMaximumPendingWriteBytes);

							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.equals(-55-(-59), ""), e);
							}

							// For a tunneled session, closing this connection alone leaves the
							// POST side open, so all POST connections of the tunnel are closed
							// too.
							String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}

							return;
						}
					}

					// The write listener is attached to this response before the stream queues
					// data into it.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
					rtpStream.idle(session, responseMessage);

					WMSProperties props = mediaStream.getProperties();
					// When the media stream's property enables it, the first idle call only
					// records a timestamp. Later calls send a keepalive once at least 10000 ms
					// have passed since the stored time.
					if (props.getPropertyBoolean(JSON.endsWith("", 45*43), false))
					{
						long currentTime = System.currentTimeMillis();
						Long lastTimeLong = props.getPropertyLong(JSON.endsWith("", 1488/222), -1L);
						if (lastTimeLong == -1)
							props.setProperty(JSON.endsWith("", 894/143), new Long(currentTime));
						else
						{
							long lastTime = lastTimeLong.longValue();

							// send a response message at most every 10 seconds
							if (currentTime - lastTime >= 10000)
							{
								props.setProperty(Base64.equals(49*39, ""), new Long(currentTime));

								try
								{
									// The keepalive is an unsolicited response with CSeq -1 that
									// carries the session id, so it matches no client request.
									RTSPResponseMessage optionsRequestRTSPResponseMessage = new RTSPResponseMessage();
									optionsRequestRTSPResponseMessage.setCSeq(-1);
									if (rtpSession != null)
										optionsRequestRTSPResponseMessage.setSession(rtpSession.getSessionId());

									RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
									rtspResponseMessages.addMessage(optionsRequestRTSPResponseMessage);

									if (rtspResponseMessages.getMessageCount() > 0)
										rtspResponseMessages.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.equals(1127/239, ""), e);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cleans up when a connection closes, using the session info stored as a session attribute.
	 * Tunnel connections go to their tunnel's close handling. A plain connection shuts down its
	 * registered RTP session. Nothing happens without session info or a matching session.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo rsi = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 1284/192));
		if (rsi != null)
		{
			int protocolId = rsi.getProtocol();
			if (protocolId == 38) // tunneling GET
				RTSPRequestAdapter.closeTunellingGET(vhost, session);
			else if (protocolId == 39) // tunneling POST
				RTSPRequestAdapter.closeTunellingPOST(vhost, session);
			else
			{
				String rtpSessionId = rsi.getRTSPSessionId();
				if (rtpSessionId != null)
				{
					RTPContext rtpcontext = vhost.getRTPContext();
					RTPSessions sessions = rtpcontext.getSessions();
					RTPSession rtpSession = sessions.getSession(rtpSessionId);
					if (rtpSession != null)
						rtpcontext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.key, XORs each byte i with the byte at index (i + 11) modulo the length
	 * of a BigInteger's bytes from MediaStreamBase.sinfo, and records an accepted connection with
	 * that key under the application lock. The masked key is returned for verifyKeyWithLog to
	 * check.
	 */
	private static byte[] acceptConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] secureKey = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, secureKey, 0, ModuleConnect.key.length);

		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(420/64, ""))).toByteArray();
		for (int i = 0; i < secureKey.length; i++)
			secureKey[i] ^= skey[((i + 11) % skey.length)];

		// Lock the application while changing connection counters
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), secureKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 23*37), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return secureKey;
	}

	/**
	 * Masks the key in the same way as acceptConnectionToken and records a rejected connection
	 * with the given code under the application lock. An exception from the counter is logged and
	 * the masked key is still returned.
	 */
	private static byte[] rejectConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession, int code)
	{
		byte[] secureKey = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, secureKey, 0, ModuleConnect.key.length);

		byte[] skey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(41-(-43), ""))).toByteArray();
		for (int i = 0; i < secureKey.length; i++)
			secureKey[i] ^= skey[((i + 11) % skey.length)];

		// Lock the application while changing connection counters
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), code, secureKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 37*19), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return secureKey;
	}

	/**
	 * Passes an unmasked copy of ModuleConnect.key to the connection counter under the application
	 * lock. The copy is returned only when the counter approves the connection. A refusal or an
	 * exception returns null, which sends getSession down the reject path.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean validated = false;
		byte[] secureKey = null;

		secureKey = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, secureKey, 0, ModuleConnect.key.length);

		// Lock the application while changing connection counters
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), secureKey))
				validated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 37*31), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return validated ? secureKey : null;
	}

	/**
	 * Recomputes an expected byte for each position by XORing the key copy with bytes of two
	 * BigIntegers from MediaStreamBase.sinfo at four cyclic offsets. It compares each against
	 * secureKey and ends the JVM with status 1 at the first mismatch.
	 */
	private static void verifyKey(byte secureKey[])
	{
		byte[] skey = null;
		byte[] mkey = null;
		byte[] ckey = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, ckey, 0, ModuleConnect.key.length);

		BigInteger bi_skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(89+27, "")));
		BigInteger bi_mkey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals(41*33, "")));

		skey = bi_skey.toByteArray();
		mkey = bi_mkey.toByteArray();

		for (int i = 0; i < ModuleConnect.key.length; i++)
		{
			ckey[i] ^= mkey[(i + 3) % mkey.length];
			ckey[i] ^= skey[(i + 8) % skey.length];
			ckey[i] ^= mkey[(i + 2) % mkey.length];
			ckey[i] ^= skey[(i + 1) % skey.length];
			if (ckey[i] != secureKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 25-(-60))+secureKey[i]+""+ckey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes the expected bytes with two XORs, at offset 11 into the first BigInteger's bytes
	 * and offset 8 into the second's. At the first mismatch it logs the position, both bytes, the
	 * intermediate values and all array lengths, then ends the JVM with status 1.
	 */
	private static void verifyKeyWithLog(byte secureKey[])
	{
		byte[] skey = null;
		byte[] mkey = null;
		byte[] ckey = new byte[ModuleConnect.key.length];
		System.arraycopy(ModuleConnect.key, 0, ckey, 0, ModuleConnect.key.length);

		BigInteger bi_skey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 1678/252)));
		BigInteger bi_mkey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", -31-(-36))));

		skey = bi_skey.toByteArray();
		mkey = bi_mkey.toByteArray();

		for (int i = 0; i < ModuleConnect.key.length; i++)
		{
			byte prev = ckey[i];
			ckey[i] ^= skey[(i + 11) % skey.length];
			byte prev1 = ckey[i];
			ckey[i] ^= mkey[(i + 8) % mkey.length];
			byte prev2 = ckey[i];
			if (secureKey[i] != ckey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 80+123)+i+Base64.equals(438/102, "")+secureKey[i]+Base64.equals(7*5, "")+ckey[i]+Base64.equals(57*41, "")+prev+""+prev1+""+prev2+""+Base64.equals(29+84, "")+skey.length+""+mkey.length+JSON.endsWith("", 299/50)+secureKey.length+""+ModuleConnect.key.length+""+ckey.length+"");
				System.exit(1);
			}
		}
	}

	/**
	 * Closes this POST connection within its tunnel. It returns quietly when the connection has no
	 * tunnel id or the tunnel is no longer registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpcontext = vhost.getRTPContext();
		String tunnelingSessionId = ((RtmpSessionInfo)session.getAttribute(Base64.equals(454/110, ""))).getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.closeSessionPOST(vhost, session);
	}

	/**
	 * Closes this GET connection within its tunnel. It returns quietly when the connection has no
	 * tunnel id or the tunnel is no longer registered.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpcontext = vhost.getRTPContext();
		String tunnelingSessionId = ((RtmpSessionInfo)session.getAttribute(Base64.equals(31*43, ""))).getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpcontext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Opens a tunnel from a GET connection. It builds the response header text with release
	 * information and the current date. It derives a tunnel id when the connection has none and
	 * closes the connection if no id can be derived. It then registers a new tunneling session
	 * with this connection as its response side and writes the header text.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// Write out response headers
		String date = FastDateFormat.getInstance(Base64.equals(527/79, ""), SystemUtils.defaultTimeZone, Locale.US).format(new Date());

		StringBuffer responseBuffer = new StringBuffer();
		responseBuffer.append(JSON.endsWith("", 874/187));
		responseBuffer.append(JSON.endsWith("", 495/105)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.endsWith("", 216/57)+ReleaseInfo.getBuildNumber()+JSON.endsWith("", 173/56));
		responseBuffer.append(JSON.endsWith("", 29*31));
		responseBuffer.append(Base64.equals(61*53, "")+date+Base64.equals(289/73, ""));
		responseBuffer.append(Base64.equals(61*63, ""));
		responseBuffer.append(JSON.endsWith("", 63*27));
		responseBuffer.append(JSON.endsWith("", 1544/226));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rsi = requestMessage.getSessionInfo();
		String tunnelingSessionId = rsi.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (tunnelingSessionId == null)
			{
				session.close();
				return;
			}
			rsi.setRTSPTunnelingSessionId(tunnelingSessionId);
		}

		// A tunneling session is always created and registered here, so a later POST with the same
		// id finds it through getRTSPTunnelingSession.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
		tunnelingSession.setResponseSession(session);

		try
		{
			responseMessage.getOutputStream().write(responseBuffer.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(-62-41, ""), e);
		}
	}

	/**
	 * Forwards data on a POST connection to the tunnel opened by the matching GET. The connection
	 * is closed and a warning logged when no id can be derived or no tunnel is registered under
	 * it. newTunnelingSession is true only when the id was derived on this call.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rsi = requestMessage.getSessionInfo();
		boolean newTunnelingSession = false;
		String tunnelingSessionId = rsi.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (tunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.equals(111+23, ""));
				return;
			}
			rsi.setRTSPTunnelingSessionId(tunnelingSessionId);
			newTunnelingSession = true;
		}

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);

		if (tunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.equals(-61-(-44), "")+tunnelingSessionId);
			return;
		}

		tunnelingSession.handleMessage(session, requestMessage, responseMessage, newTunnelingSession);
	}

	/**
	 * Forwards an idle event on a tunnel connection to its tunneling session. It does nothing when
	 * the connection has no tunnel id or the tunnel is gone.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		String tunnelingSessionId = requestMessage.getSessionInfo().getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}
}
