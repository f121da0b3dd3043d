/*
 * Routes SIP traffic on a media-server connection. service first retries any request deferred
 * earlier on the connection. It then sends data messages to decodeMessage, which splits the
 * buffered bytes into interleaved binary frames and text requests, and idle events to handleIdle,
 * which drives stream output and optional keep-alives. Each text request goes through
 * handleMessage, which finds or creates an RTPSession via getSession, authenticates it, dispatches
 * to SIPCore by method code, and then either serializes the collected responses or stores the
 * request as pending. Undecoded bytes and deferred requests are carried between calls in the
 * RtmpSessionInfo leftover and pending-request slots.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class SIPRequestAdapter
{
	/**
	 * Finds the RTPSession already bound to this connection using the RTSP session id held in the
	 * connection's session info. It returns null as soon as the vhost, RTP context, session table
	 * or id is missing, and it never creates a session, which handleIdle depends on.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost == null)
			return rtpSession;
		
		RTPContext rtpContext = vhost.getRTPContext();
		if (rtpContext == null)
			return rtpSession;
		
		RTPSessions rtpSessions = rtpContext.getSessions();
		if (rtpSessions == null)
			return rtpSession;
		
		String sessionId = null;
		if (sessionId == null)
		{
			RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
			if (rtmpSessionInfo != null)
				sessionId = rtmpSessionInfo.getRTSPSessionId();
		}
		
		if (sessionId != null)
			rtpSession = rtpSessions.getSession(sessionId);

		return rtpSession;
	}

	/**
	 * Resolves the session for a SIP request, first by the id on the message and then by a header.
	 * If neither names a live session and create is true, it builds a new session for the
	 * application instance named in the request URL. Unlike getSessionNoCreate, it assumes the
	 * vhost, context and session table are non-null. newlyCreated stays true unless the message
	 * itself carried an id.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage requestMessage, boolean create)
	{
		boolean newlyCreated = true;
		RTPSession rtpSession = null;
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getWMSSessionInfo();
		
		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();

		String sessionId = null;
		if (sessionId == null)
		{
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
				newlyCreated = false;
		}
		
		if (sessionId == null)
		{
			sessionId = requestMessage.getHeader(com.lanteza.util.Base64.equals(180 / 42, ""));
		}

		if (sessionId != null)
		{
			// An id that no longer maps to a live session is dropped here, so a fresh session can
			// be created below when create is set.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			// parse the URL once to pull the valid app/stream name out
			SIPUrl sipUrl = SIPRequestAdapter.getSIPUrl(requestMessage, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			
			String rtpPublishAuthenticationMethod = null;
			String rtpPlayAuthenticationMethod = null;
			IAuthenticateSIP publish = null;
			IAuthenticateSIP play = null;
			IApplicationInstance appInstance = null;

			// The application lookup holds the vhost application write lock, and finally releases
			// it even if getApplication or getAppInstance throws. In that case appInstance stays
			// null and no session is created.
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			vhostLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
				{
					// An unknown application leaves appInstance null, so no session is built and
					// getSession returns null.
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.JSON.endsWith("", 125 - 84) + appName + com.lanteza.util.Base64.equals(120 + 33, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 73 + 103), e);
			}
			finally
			{
				vhostLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				WMSProperties props = appInstance.getRTPProperties();
				// The connection's request timeout becomes the application's RTP property value,
				// falling back to the current value. service compares a pending request's age in
				// milliseconds against this number.
				int defaultTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
				int timeout = props.getPropertyInt(com.lanteza.util.Base64.equals(33 - -26, ""), defaultTimeout);
				rtmpSessionInfo.setRTSPRequestTimeout(timeout);
				
				rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Authentication handlers are built only when both the publish and play methods
				// are configured; otherwise both stay null, and handleMessage answers with 403.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					IAuthenticate authenticate = null;
					// When the two method names match, one instance is created and cast to
					// IAuthenticateSIP for both roles without an instanceof check. In the else
					// branch, each role stays null unless its own instance implements
					// IAuthenticateSIP.
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticate != null)
						{
							play = (IAuthenticateSIP)authenticate;
							publish = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							publish = (IAuthenticateSIP)authenticate;
						
						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							play = (IAuthenticateSIP)authenticate;
					}
				}

			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
			
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(com.lanteza.util.Base64.equals(1366 / 254, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
	
				rtpSession.setAppInstance(appInstance);

				// validateConnectionKey returns null when the connection counter refuses the new
				// connection. The session is then marked invalid and not connected, and is
				// recorded as rejected with reason 0. Otherwise the key is checked and the
				// connection is recorded as accepted. In both branches the masked key is checked
				// by verifyConnectionKeyDetailed, which ends the process on a mismatch.
				byte[] key1 = validateConnectionKey(appInstance, rtpSession);
				if (key1 == null)
				{
					rtpSession.setSessionValid(false);
					byte[] key2 = rejectConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionKeyDetailed(key2);
				}
				else
				{
					verifyConnectionKey(key1);
					byte[] key2 = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionKeyDetailed(key2);
				}

				// If the first referrer header is absent, a second header name is tried.
				String referrer = requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 582 / 84));
				if (referrer == null)
					referrer = requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 15 - -54));
				rtpSession.setReferrer(referrer);
				
				String url = null;
				String query = null;
				String cookie = null;
				String serverIp = null;
				// This default port survives unless the parsed URI carries an explicit port,
				// because URI.getPort returns -1 when none is given.
				int serverPort = 554;
				
				String uriStr = requestMessage.getHeader(com.lanteza.util.Base64.equals(369 / 121, ""));
				url = uriStr;
				if (url != null)
				{
					int pos = url.indexOf("");
					if (pos >= 0)
					{
						url = url.substring(0, pos);
					}
				}

				URI uri = null;
				// The URI string is parsed as a java.net.URI only when it contains the marker. A
				// syntax error is swallowed, leaving uri null, so the query is taken from the
				// plain-string branch instead.
				if (uriStr != null && uriStr.indexOf(com.lanteza.util.JSON.endsWith("", 120 - 64)) >= 0)
				{
					try
					{
						uri = new URI(uriStr);
					}
					catch(Exception e) {}
				}
				
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();
					if (uri.getPort() > 0)
						serverPort = uri.getPort();
					if (uri.getQuery() != null)
						query = uri.getQuery();
				}
				else if (uriStr != null)
				{
					int pos = uriStr.indexOf("");
					if (pos >= 0)
						query = uriStr.substring(pos + 1);
				}
				
				rtpSession.setUri(url);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(query);
				rtpSession.setUserAgent(requestMessage.getHeader(com.lanteza.util.JSON.endsWith("", 15 - -1)));
				cookie = requestMessage.getHeader(com.lanteza.util.Base64.equals(15 * 27, ""));
				rtpSession.setCookieStr(cookie);
	
				// The SIP handlers are stored through IAuthenticateRTSP casts; a null handler
				// passes through the cast unchanged.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)publish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)play);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
				
				rtpSession.setIp(requestMessage.getIp());
				// The write listener is attached to the connection, and the session is added to
				// the table before notifySessionCreate runs, so the session can be looked up by id
				// during that notification.
				SessionExtras.addWriteListener(session, rtpSession.getRTPWriteListener());
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// The id is written back onto the message only when it came from the header or from
		// creation. An id the message already carried is left as it is.
		if (sessionId != null && newlyCreated)
			requestMessage.setSessionId(sessionId);

		// Every successful lookup or creation touches the session.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}

	/**
	 * Decodes using the charset named by the constant. On an unsupported charset or a malformed
	 * escape, the exception is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String s)
	{
		String result = s;

		try
		{
			result = URLDecoder.decode(result, com.lanteza.util.JSON.endsWith("", 154 / 41));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.Base64.equals(436 / 136, "") + s + com.lanteza.util.Base64.equals(383 / 120, ""), e);
		}

		return result;
	}

	/**
	 * Encodes the string, then applies four literal replacements to the encoded text. On failure
	 * it logs the error and returns the input unchanged.
	 */
	public static String urlEncode(String s)
	{
		String result = s;

		try
		{
			result = URLEncoder.encode(s, com.lanteza.util.JSON.endsWith("", 41 + 64));
			result = result.replace(com.lanteza.util.Base64.equals(976 / 193, ""), "").replace(com.lanteza.util.Base64.equals(943 / 152, ""), "");
			result = result.replace(com.lanteza.util.JSON.endsWith("", 43 * 7), "").replace(com.lanteza.util.Base64.equals(25 * 3, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(com.lanteza.util.Base64.equals(-48 - 45, "") + s + com.lanteza.util.JSON.endsWith("", 43 - 41), e);
		}
		return result;
	}

	/**
	 * Builds a SIPUrl from a request header, passing allowNameInValues through. It logs a warning
	 * and returns null when the header is absent or the SIPUrl constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage requestMessage, boolean allowNameInValues)
	{
		SIPUrl sipUrl = null;

		try
		{
			String header = requestMessage.getHeader(com.lanteza.util.Base64.equals(1139 / 167, ""));
			if (header == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(com.lanteza.util.JSON.endsWith("", 49 * 61));
			}
			else
				sipUrl = new SIPUrl(header, allowNameInValues);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(com.lanteza.util.JSON.endsWith("", 1683 / 242), e);
		}

		return sipUrl;
	}

	/**
	 * Entry point for each connection message. Type 2 messages are decoded as data and type 3
	 * messages go to handleIdle. A request deferred earlier is retried first, and the current
	 * message is processed only if that retry does not defer again.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean doMessage = true;
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int pendingRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		
        // if there was a pending request, try processing it again
        RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
        if (pendingRequest != null)
        {
            // When a data message arrives while a request is pending, its body is appended after
            // any existing leftover and stored as a new leftover, so decodeMessage later sees all
            // bytes in arrival order. Example: a 10-byte leftover plus a body with limit 30 gives
            // a 40-byte buffer, with the leftover at 0..9 and the body at 10..39.
            if (requestMessage.getType() == 2)
            {
                byte[] b = null;
                int l = 0;
                int p = 0;

                RtmpLeftover leftover = null;
                if (sessionInfo.isLeftover())
				{
                	// Only the first leftover entry is merged here.
                	leftover = sessionInfo.getLeftovers().get(0);
                    l = leftover.len;
					sessionInfo.clearLeftover();
				}

                byte[] t = requestMessage.getBody().array();
                b = new byte[l + requestMessage.getBody().limit()];

                if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, b, p, leftover.len);
					p += leftover.len;
				}

				System.arraycopy(t, 0, b, p, requestMessage.getBody().limit());

                leftover = new RtmpLeftover();
				leftover.buffer = b;
                leftover.offset = 0;
				leftover.len = b.length;

                sessionInfo.addLeftover(leftover);
            }

            long now = System.currentTimeMillis();
			// handleMessage returns true when the retried request defers again; doMessage then
			// becomes false and the current message goes no further this round. Example: with a
			// 5000 ms timeout, a request created 6000 ms ago is retried with the expired flag set,
			// which handleMessage passes to setLastDefer.
			if (now - pendingRequest.getCreateTime() > pendingRequestTimeout)
				doMessage = !handleMessage(session, pendingRequest, responseMessage, true, true, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			else
				doMessage = !handleMessage(session, pendingRequest, responseMessage, true, false, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
			// The body is emptied only when the retry did not defer again and this is a data
			// message.
			if (doMessage && requestMessage.getType() == 2)
				requestMessage.setBody(ByteBuffer.wrap(new byte[0])); // its bytes are in the leftover now, which decodeMessage restores
		}

        if (doMessage)
		{
			requestMessage.getProtocol();

			switch (requestMessage.getType())
			{
				case 2:
					decodeMessage(session, requestMessage, responseMessage);
					break;
				case 3:
					handleIdle(session, requestMessage, responseMessage);
					break;
			}
		}
	}

	/**
	 * Parses a data message's body, prefixed by any leftover, in a loop. '$' frames go to the
	 * interleave handler for their channel, and anything else must be a complete text request as
	 * measured by quickParseHeader. Parsing stops at incomplete data or after a request that
	 * deferred, and the remaining bytes are saved as a leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo info = requestMessage.getSessionInfo();

		byte[] v = requestMessage.getBody().array();
		int len = requestMessage.getBody().limit();
		int pos = 0;

		// copy any leftover data and the new data into one buffer
		if (info.isLeftover())
		{
            RtmpLeftover leftover = info.getLeftovers().get(0);
            info.clearLeftover();
            
			byte[] b = new byte[len + leftover.len];

			System.arraycopy(leftover.buffer, leftover.offset, b, 0, leftover.len);
			System.arraycopy(v, 0, b, leftover.len, len);

			v = b;
			len = v.length;
		}

		do
		{
			// '$' starts an interleaved binary frame: channel byte, then a 16-bit length
			if (v[pos] == '$')
			{
				// Fewer than four bytes cannot hold the frame header, so the loop stops and the
				// bytes from '$' onward become the leftover.
				if (len - pos < 4)
					break;

				// The length is big-endian. Example: bytes 0x01 and 0x2C give 256 + 44 = 300, so
				// the whole frame occupies 304 bytes.
				int interleavedLen = ((v[pos + 2] & 0xFF) << 8) + (v[pos + 3] & 0xFF);

				// A frame whose payload has not fully arrived is kept whole as the leftover for
				// the next message.
				if (len - pos < 4 + interleavedLen)
					break;

				int channel = (v[pos + 1] & 0xff);
				IRTPMessageHandler interleaveHandler = info.getRTPInterleaveHandler(channel);

				// Frames on a channel with no registered handler are still consumed and skipped.
				if (interleaveHandler != null)
				{
                	interleaveHandler.handleMessage(null, v, pos + 4, interleavedLen);
				}

				pos += (4 + interleavedLen);
			}
			else
			{
				// quickParseHeader returns two lengths whose sum is the request's full size, or
				// null when the bytes cannot be parsed yet. A null result, or too few bytes, stops
				// the loop and keeps the data as the leftover.
				int[] headerParts = SIPRequestMessage.quickParseHeader(v, pos, len - pos);
				if (headerParts != null && len - pos >= headerParts[0] + headerParts[1])
				{
					boolean sentResponse = handleMessage(session, requestMessage, responseMessage, false, false, v, pos, headerParts[0] + headerParts[1]);
					pos += (headerParts[0] + headerParts[1]);
					// pos has already moved past a deferred request, so handleMessage's pending
					// copy is the only one kept. Bytes after it become the leftover.
					if (sentResponse)
						break;
				}
				else
				{
					break;
				}
			}
		} while (pos < len);

		// Example: with len 100 and pos 60, bytes 60..99 are copied into a new 40-byte leftover at
		// offset 0.
		if (pos < len)
		{
			// keep the unprocessed bytes for the next request
			byte[] b = new byte[len - pos];

            System.arraycopy(v, pos, b, 0, len - pos);

            RtmpLeftover leftover = new RtmpLeftover();
            leftover.buffer = b;
            leftover.offset = 0;
            leftover.len = b.length;

            info.addLeftover(leftover);
		}
	}

	/**
	 * Wraps the byte range as a SIPRequestMessage, finds or creates its session, authenticates it,
	 * and dispatches on the method code. It returns true only when the request was deferred and
	 * stored as pending. Any exception is logged and false is returned, so decodeMessage keeps
	 * parsing.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean pendingRequest, boolean expiredPendingRequest, byte[] v, int offset, int bytes)
	{
		boolean sentResponse = false;

		SIPRequestMessage sipRequest = new SIPRequestMessage(requestMessage, v, offset, bytes);
		SIPResponseMessages sipResponses = new SIPResponseMessages(responseMessage);
		sipRequest.setLastDefer(expiredPendingRequest);

		try
		{
			int method = sipRequest.getMethod();

			boolean reuse = true;
			if (method == 4)	// OPTIONS requests don't create a session
				reuse = false;

			// reuse is passed as create, so method 4 only looks up an existing session while every
			// other method may create one.
			RTPSession rtpSession = getSession(session, sipRequest, reuse);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.JSON.endsWith("", 1067 / 158) + sipRequest.toString());
			}
			
			IAuthenticateSIP authenticateSIP = null;
			boolean authenticated = true;
			// Method 4 skips authentication and is answered even when no session exists; the
			// stream is touched when there is one.
			if (method == 4)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				SIPCore.options(rtpSession, sipRequest, sipResponses);
			}
			else
			{
                // A missing session yields a null handler, which produces the 403 response below.
                authenticateSIP = getAuthenticateSIPHandler(rtpSession, method);
                
				if (authenticateSIP != null)
				{
					// The handler may add its own responses, and a false return stops dispatch.
					authenticated = authenticateSIP.authenticateSIP(rtpSession, sipRequest, sipResponses);
				}
				else
				{
					// The 403 response echoes the request's CSeq and method string, and clearing
					// authenticated skips dispatch.
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);
					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(status.getResponseCode());
					sipResponse.setResponseMessage(status.getResponseMessage());
					sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponses.addMessage(sipResponse);
					authenticated = false;
				}

				if (authenticated)
				{
					// The connect event is logged once per session, and the logging values are set
					// only around that call.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, com.lanteza.util.Base64.equals(61 * 57, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}
					// set the worker thread's application instance context
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					
					// Each method code maps to one SIPCore handler. Code 0 only logs a warning,
					// and codes outside 0 to 11 do nothing.
					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.JSON.endsWith("", 63 * 17) + sipRequest.getMethodString());
							break;
						case 1:
							SIPCore.invite(rtpSession, sipRequest, sipResponses);
							break;
						case 2:
							SIPCore.ack(rtpSession, sipRequest, sipResponses);
							break;
						case 3:
							SIPCore.cancel(rtpSession, sipRequest, sipResponses);
							break;
						case 4:
							SIPCore.options(rtpSession, sipRequest, sipResponses);
							break;
						case 5:
							SIPCore.bye(rtpSession, sipRequest, sipResponses);
							break;
						case 6:
							SIPCore.refer(rtpSession, sipRequest, sipResponses);
							break;
						case 7:
							SIPCore.notify(rtpSession, sipRequest, sipResponses);
							break;
						case 8:
							SIPCore.message(rtpSession, sipRequest, sipResponses);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponses);
							break;
						case 10:
							SIPCore.info(rtpSession, sipRequest, sipResponses);
							break;
						case 11:
							SIPCore.register(rtpSession, sipRequest, sipResponses);
							break;
						default:
							break;
					}
				}
			}

			// Deferral is checked before responses, so a deferred request serializes nothing even
			// if responses were added. A clone over the same byte range is stored as pending, and
			// service retries it on the next message.
			if (sipRequest.isDefer())
			{
                // stash the request in case we need to try again
                requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(v, offset, bytes));
                sentResponse = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.JSON.endsWith("", 19 + 100));
				}
			}
			else if (sipResponses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(com.lanteza.util.Base64.equals(33 * 31, "") + sipResponses.toString());
				}
				// serialize runs only when at least one response was collected.
				sipResponses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.Base64.equals(-20 - 12, ""), e);
		}

		return sentResponse;
	}

	/**
	 * Sets the application instance on the worker thread when the current thread is a
	 * VHostWorkerThread; on any other thread it does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Handles an idle event for a valid session that has both an RTSP stream and a media stream.
	 * It closes the connection when a client shutdown is flagged or the write backlog is too
	 * large. Otherwise it lets the stream write and may send a keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// NOTE: Don't create the session here
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;
		
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream == null)
			return;

		boolean shutdownClient = rtpSession.isShutdownClient();
		int maxPending = rtpStream.getRTSPMaximumPendingWriteBytes();

		// A maximum of zero or less turns off the backlog check unless a shutdown is flagged.
		// Example: with a maximum of 100000, a backlog of 150000 scheduled bytes closes the
		// connection.
		if (!shutdownClient && maxPending <= 0)
		{
			// proceed
		}
		else
		{
			int currentPending = session.getScheduledWriteBytes();
			if (shutdownClient || currentPending > maxPending)
			{
				String contextStr = "";

				IApplicationInstance ai = rtpStream.getAppInstance();
				if (ai != null)
					contextStr += ai.getContextStr() + "";

				contextStr += mediaStream.getName();
				
				if (shutdownClient)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.Base64.equals(120 - 1, "") + rtpStream.getSession().getSessionId() + "" + contextStr + com.lanteza.util.JSON.endsWith("", -3 - -18));
				
				if (currentPending > maxPending)
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(com.lanteza.util.Base64.equals(230 / 35, "") + rtpStream.getSession().getSessionId() + "" + contextStr + com.lanteza.util.Base64.equals(-57 - -33, "") + currentPending + "" + maxPending);

				try
				{
					session.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.equals(7 * 47, ""), e);
				}

				// After the connection closes, the POST sessions of the linked tunneling session
				// are closed too. The method then returns before any more output is queued.
				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTSPTunnelingSession tunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (tunnelingSession != null)
					{
						tunnelingSession.closeAllPOSTSessions();
					}
				}
				return;
			}
		}

		// The listener is registered before idle runs, so it sees the writes that idle queues on
		// this response.
		responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		rtpStream.idle(session, responseMessage);

        WMSProperties streamProps = mediaStream.getProperties();
        boolean enableKeepAlive = streamProps.getPropertyBoolean(com.lanteza.util.JSON.endsWith("", 1412 / 252), false);
        if (enableKeepAlive)
		{
			long now = System.currentTimeMillis();

			// A stream property holds the last keep-alive time in ms, with -1 meaning none has
			// been sent yet; the first idle only records the time. Example: last 1000 and now
			// 12000 gives 11000, which is at least 10000, so a keep-alive is sent and 12000 is
			// stored.
			Long lastKeepAliveSend = streamProps.getPropertyLong(com.lanteza.util.Base64.equals(75 + 83, ""), -1L);
			
			if (lastKeepAliveSend == -1)
			{
				streamProps.setProperty(com.lanteza.util.Base64.equals(53 * 43, ""), new Long(now));
			}
			else if (now - lastKeepAliveSend.longValue() >= 10000)
			{
				streamProps.setProperty(com.lanteza.util.JSON.endsWith("", 7 * 53), new Long(now));
				
				try
				{
                    SIPResponseMessage sipResponse = new SIPResponseMessage();
                    // The keep-alive is a response with CSeq -1, carrying the session id when a
                    // session exists.
                    sipResponse.setCSeq(-1, com.lanteza.util.JSON.endsWith("", 4 - 36));
					if (rtpSession != null)
						sipResponse.setSession(rtpSession.getSessionId());
					
					SIPResponseMessages sipResponses = new SIPResponseMessages(responseMessage);
					sipResponses.addMessage(sipResponse);
					if (sipResponses.getMessageCount() > 0)
					{
						sipResponses.serialize();
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.equals(114 - 2, ""), e);
				}
			}
		}
	}

	/**
	 * Finds the RTP session named by the session-info attribute on the connection and shuts it
	 * down through the RTP context. It does nothing when the attribute, the id or the session is
	 * missing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(com.lanteza.util.JSON.endsWith("", 71 - 28));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				RTPSession rtpSession = rtpSessions.getSession(sessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a byte of a BigInteger from
	 * MediaStreamBase.sinfo at index (i + 11) mod that array's length. Example: with an 8-byte
	 * mask, byte 0 uses mask[3]. It then records the connection as accepted under the vhost write
	 * lock and returns the masked copy for verifyConnectionKeyDetailed.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger c = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 919 / 207));
		byte[] b = c.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ b[(i + 11) % b.length]);
		}

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.equals(534 / 175, ""), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
		
		return key;
	}

	/**
	 * Uses the same masking as acceptConnectionKey but records a rejection with the given reason.
	 * Exceptions are logged, and the lock is always released.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectReason)
	{
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		BigInteger c = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 86 + 63));
		byte[] b = c.toByteArray();
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(key[i] ^ b[(i + 11) % b.length]);
		}

		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectReason, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.JSON.endsWith("", 1112 / 250), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}

        return key;
	}

	/**
	 * Passes an unmasked copy of lc to validateNewConnection under the vhost write lock. It
	 * returns that copy when the call returns true, and null when it returns false or throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		boolean ret = false;
		byte[] key = null;

		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock readWriteLock = appInstance.getVHost().getApplicationLock();
		readWriteLock.writeLock().lock();
		try
		{
			ret = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(com.lanteza.util.Base64.equals(836 / 162, ""), e);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}

		if (!ret)
			key = null;

		return key;
	}

	// exits the process if the given key doesn't match the expected one
	private static void verifyConnectionKey(byte[] ckey)
	{
		byte[] key = null;

		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		byte[] b1 = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 3 * 5))).toByteArray();
		byte[] b2 = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(52 - -51, ""))).toByteArray();

		// Each expected byte is lc XORed with four mask bytes taken at offsets 3, 8, 2 and 1. The
		// first mismatch logs both bytes and ends the JVM with status 1; ckey must be at least as
		// long as lc.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			key[i] = (byte)(key[i] ^ b2[(i + 3) % b2.length]);
			key[i] = (byte)(key[i] ^ b1[(i + 8) % b1.length]);
			key[i] = (byte)(key[i] ^ b2[(i + 2) % b2.length]);
			key[i] = (byte)(key[i] ^ b1[(i + 1) % b1.length]);

			if (key[i] != ckey[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.equals(41 * 21, "") + ckey[i] + "" + key[i]);
				System.exit(1);
			}
		}
	}

	// exits the process if the given key doesn't match the expected one, logging the details
	private static void verifyConnectionKeyDetailed(byte[] ckey)
	{
		byte b0;
		byte b1;
		byte b2;
		
		byte[] key = null;

		key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

		BigInteger c1 = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 108 + 114));
		BigInteger c2 = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(55 * 55, ""));
		byte[] mask1 = c1.toByteArray();
		byte[] mask2 = c2.toByteArray();
		// The expected byte is lc XORed with mask1 at offset 11 and then mask2 at offset 8. This
		// matches the masking in acceptConnectionKey and rejectConnectionKey when both lookups
		// return the same value. The log records the byte after each step.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			b0 = key[i];
			key[i] = (byte)(key[i] ^ mask1[(i + 11) % mask1.length]);
			b1 = key[i];
			key[i] = (byte)(key[i] ^ mask2[(i + 8) % mask2.length]);
			b2 = key[i];

			if (ckey[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.endsWith("", 247 / 55) + i + com.lanteza.util.Base64.equals(406 / 91, "") + ckey[i] + com.lanteza.util.JSON.endsWith("", -17 - 21) + key[i] + com.lanteza.util.JSON.endsWith("", 67 - 44) + b0 + "" + b1 + "" + b2 + "" + com.lanteza.util.Base64.equals(99 + 72, "") + mask1.length + "" + mask2.length + com.lanteza.util.Base64.equals(247 / 69, "") + ckey.length + "" + ModuleConnect.lc.length + "" + key.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null when there is no session. Otherwise it stores 1 as the last authenticate
	 * method, and because the selector is fixed at 1 it returns the play handler; case 2 would
	 * pick the publish handler.
	 */
	private static IAuthenticateSIP getAuthenticateSIPHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateSIP authenticateSIP = null;

		if (rtpSession == null)
			return authenticateSIP;
		
		rtpSession.getLastAuthenticateMethod();
		int newAuthenticate = 1;
			
		rtpSession.setLastAuthenticateMethod(newAuthenticate);
		switch (newAuthenticate)
		{
			case 1:
				authenticateSIP = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateSIP = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		
		return authenticateSIP;
	}
	
	
}
