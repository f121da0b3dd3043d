/*
 * Handles RTSP requests (DESCRIBE, ANNOUNCE, GET_PARAMETER, SET_PARAMETER, OPTIONS, PAUSE, PLAY,
 * RECORD, REDIRECT, SETUP, TEARDOWN) for one RTPSession and queues reply messages on an
 * RTSPResponseMessages. Each handler first runs the session's matching on-callback, which may
 * invalidate or redirect the session. It then records results from stream calls in a fresh
 * RTPRequestStatus and builds an RTSPResponseMessage carrying that status, the request's CSeq and
 * the session id. The session's RTSP stream is the shared state: DESCRIBE, ANNOUNCE and SETUP
 * create it through createRTSPStream, and PLAY, PAUSE, RECORD and TEARDOWN use it. Mode 1 is the
 * playback direction and mode 2 the publish direction. Every handler catches its own exceptions
 * and logs them, so none of them throws to the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * All members are static and the class keeps no state between calls; everything a request changes
 * lives in the RTPSession, RTPStream and RTPContext it receives or looks up.
 */
public class RTSPCore
{

	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds the stream for the request URL, registers it on the session, names it from the
	 * resolved play alias and creates it in the application instance. streamMode is stored as is:
	 * DESCRIBE passes 1, ANNOUNCE passes 2, and SETUP passes the result of parseMode. If the alias
	 * resolves to null, the status becomes 404 and the session is invalidated, but the stream is
	 * still returned. Callers must therefore check both the returned value and the status.
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage r, RTSPResponseMessages response, int streamMode, String sdp, boolean sessionSetup) {
		RTPStream rtpStream = null;
		try {
	        // sessionSetup is passed through to getRTPUrl, so SETUP can derive the URL id
	        // differently from DESCRIBE and ANNOUNCE; the id becomes the stream id.
	        RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(r, sessionSetup);
	        String streamId = rtpUrl.getUrlId();

	        RTPContext rtpContext = r.getVHost().getRTPContext();
	        // With no SDP the stream starts empty (DESCRIBE and SETUP); with an announced SDP its
	        // tracks and settings are decoded from the body.
	        if (sdp == null)
				rtpStream = new RTPStream(rtpContext, streamId);
	        else
	        	rtpStream = RTPUtils.decodeStreamInfo(session.getAppInstance(), rtpContext, streamId, sdp);
			
			String clientIP = r.getWMSSessionInfo().getIpAddress();

	        rtpStream.setRTSP(true);
			rtpStream.setMode(streamMode);
			rtpStream.setOutHost(clientIP);
			
			// The stream is attached to the session before its names are set, so the session holds
			// it even when alias resolution below fails with 404.
			session.addRTSPStream(rtpStream);
			
			// A host already set by the SDP decode is kept; only a stream without one takes the
			// host from the URL.
			if (rtpStream.getHost() == null) {
				rtpStream.setHost(rtpUrl.getHost());
			}
	        
			rtpStream.setAppName(rtpUrl.getAppName());
	        rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String queryStr = rtpUrl.getQueryStr();
			
			String streamName = rtpUrl.getStreamName();
			
			String sessionId = Base64.equals(15 * 57, "");
			
			IApplicationInstance appInst = session.getAppInstance();
	        ApplicationInstance applicationInstance = (ApplicationInstance)appInst;
            // The cast requires the session's application instance to be an ApplicationInstance; a
            // ClassCastException here is caught below and leaves the stream unnamed. A null alias
            // result means the name must not be played.
            String playStreamName = applicationInstance.internalResolvePlayAlias(streamName, session);
            if (playStreamName == null)
            {
            	RTSPStatics.setStatus(status, 404);
            	session.setSessionValid(false);
            }
            else
            {
	            // decodeStreamExtension returns a two-element array: index 0 is the bare stream
	            // name, used for both the stream name and the logging name, and index 1 is the
	            // extension.
	            String streamNameResolved[] = ModuleUtils.decodeStreamExtension(playStreamName, sessionId);
	            String resolvedStreamName = streamNameResolved[0];
	            String resolvedStreamExt = streamNameResolved[1];
	    		
	    		rtpStream.setStreamName(resolvedStreamName);
	    		rtpStream.setStreamNameLogging(resolvedStreamName);
	            rtpStream.setStreamExt(resolvedStreamExt);
	    		rtpStream.setStreamQueryStr(queryStr);
	    		
	    		// createStream runs only once the stream has a name and extension; any failure it
	    		// reports is left in status for the caller.
	    		rtpStream.createStream(status, appInst);
            }
		} catch (Exception e) {
			// The stream built so far is returned even after a failure, or null if the failure
			// came before construction, so the callers' null checks cover both cases.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(56 - -30, ""), e);
		}
		
		return rtpStream;
	}
	
	/**
	 * lockRepeaterStreams takes a list, so the single stream name is wrapped in one. It is called
	 * before the stream is described, both in DESCRIBE and in SETUP when the mode is 1.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}
	
	/**
	 * Answers DESCRIBE by returning the stream's SDP as the reply body. There are three branches:
	 * an invalid session gets 403; a redirect session gets its redirect reply queued at once;
	 * otherwise the SDP is built, or the request is deferred while the published stream is not
	 * ready. The shared tail then shuts the session down on any non-good status. Unless the
	 * request is deferred, the tail also queues the normal reply, which includes the redirect
	 * branch.
	 */
	public static void describe(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			boolean deferMessage = false;
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;
			
			String sdp = null;
			
			IApplicationInstance appInstance = null;
			// Read once up front: the redirect log line uses it, and so does the header built near
			// the end.
			String connectionHeader = req.getHeader(JSON.endsWith("", 100 + 14));
			rtpStream = session.getRTSPStream();
			// A stream kept on the session by an earlier request is reused; otherwise a new one is
			// built in mode 1 without SDP.
			if (rtpStream == null) {
				rtpStream = createRTSPStream(status, session, req, response, 1, null, false);
			}

			// onDescribe runs after the stream exists, and its effect on session validity or
			// redirect state is what the branches below test.
			if (session != null)
				session.onDescribe(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
            else if ((session != null && session.isRedirectSession()))
            {
            	// The reply code comes from the session's redirect code rather than from any
            	// stream call; the optional message and URL are added only when the session
            	// supplies them.
            	RTSPStatics.setStatus(status, session.getRedirectSessionCode());

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(status.getResponseCode());
				
				String redirectSessionMessage = session.getRedirectSessionMessage();
				if(redirectSessionMessage != null)
					rtspResponse.setResponseMessage(redirectSessionMessage);

				String redirectSessionURL = session.getRedirectSessionURL();
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(JSON.endsWith("", 601 / 97), "");
				if(redirectSessionURL != null)
					rtspResponse.setHeader(JSON.endsWith("", 474 / 147),redirectSessionURL);

				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				
	            response.addMessage(rtspResponse);
	            
	            WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.equals(1126 / 235, "")+connectionHeader+Base64.equals(33 + 97, "")+redirectSessionMessage+""+session.getRedirectSessionCode()+JSON.endsWith("", 14 - 50)+redirectSessionURL);

			}
			else
			{
				lockStreamRepeaters(rtpStream);
                // Without an application instance the stream cannot be described, so the request
                // fails with 403 and the session is invalidated.
                appInstance = rtpStream.getAppInstance();
                
                if (appInstance == null)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 57 - 2) + rtpStream.getAppName() + JSON.endsWith("", 55 * 3));
                    RTSPStatics.setStatus(status, 403);
                    session.setSessionValid(false);
                }
				else
				{
	                if (session != null)
	    				session.setDescribe(true);
	                
					// defer the request until the published stream is ready
	    			if (!req.isLastDefer() && rtpStream.isPublishStreamReady() == false) {
	    				// A deferred request gets no reply now; setDefer marks it to be handled
	    				// again later. Once isLastDefer is true, the describe runs even if the
	    				// publish stream is still not ready, so deferral cannot repeat without
	    				// end.
	    				deferMessage = true;
	    			}
	    			else {
		                // describe returns the SDP text, or null with the failure recorded in
		                // status.
		                sdp = rtpStream.describe(session, status);
		                if (sdp != null && session.isDebugRTSPSession())
		                	WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.equals(80 + 76, "") + sdp);
		            }
				}
			}
			
			// Any non-good status, including the 403 and 404 cases, invalidates and shuts down the
			// session and marks the response as closing. The SDP is cleared so the error reply
			// carries no body.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
				sdp = null;
			}
			
			if (deferMessage) {
				req.setDefer(true);
			}
			else
			{
				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setResponseCode(status.getResponseCode());
				rtspResponse.setResponseMessage(status.getResponseMessage());
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(Base64.equals(1026 / 172, ""), "");
	            Date now = new Date();
				// The current time is formatted once in the server's default time zone with the US
				// locale, and the same string fills both date headers.
				String nowDateStr = FastDateFormat.getInstance(JSON.endsWith("", 1460 / 238), SystemUtils.defaultTimeZone, Locale.US).format(now);
				rtspResponse.setHeader(JSON.endsWith("", 23 - -1),nowDateStr);
				rtspResponse.setHeader(JSON.endsWith("", 669 / 160),nowDateStr);
				rtspResponse.setHeader(JSON.endsWith("", 19 * 23), "");
				
	            String redirectConnection = null;
				// A connection header containing a certain marker is trimmed, cut at a separator
				// and given a fixed suffix if it lacks one; the result is echoed as a reply
				// header. Without the marker, no such header is sent.
				if (connectionHeader != null && connectionHeader.indexOf(JSON.endsWith("", 88 - 1)) >= 0) {
	               	redirectConnection = connectionHeader.trim();
	               	int dashc = redirectConnection.indexOf("");
	               	if (dashc >= 0)
	               		redirectConnection = redirectConnection.substring(0, dashc);
	                if (!redirectConnection.endsWith(""))
	                    redirectConnection += "";
				}
				
	            if (redirectConnection != null)
	                rtspResponse.setHeader(Base64.equals(60 - 22, ""),redirectConnection);
	            
	            if (session != null)
					rtspResponse.setSession(session.getSessionId());
	            
		        if (sdp != null)
				{
					try
					{
						// The SDP becomes the reply body, encoded with the platform default
						// charset by getBytes(). A write failure is only logged, and the reply is
						// still queued.
						rtspResponse.getOutputStream().write(sdp.getBytes());
					} catch (Exception e)
					{
			        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(806 / 254, ""), e);
					}						
				}
	            
	            response.addMessage(rtspResponse);
	            // The access log line is written only for a still-valid session, between
	            // updateLoggingValues and clearLoggingValues so the session's logging fields are
	            // set just for that call.
	            if (session.isSessionValid() == true)
				{
		            session.updateLoggingValues();
		            WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.equals(-8 - 12, ""), "", 200, session.getSessionId());
		            session.clearLoggingValues();
				}
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(-2 - 40, ""), e);
		}
	}

	/**
	 * Answers ANNOUNCE from a publisher. The SDP body is decoded into a new mode-2 stream, and
	 * rtpStream.announce records its result in status. With no session, the stream is cached in
	 * the RTP context, where SETUP can later take it with uncacheRTPStream by URL id. One reply
	 * carrying the final status is queued on every path that does not throw, including 403.
	 */
	public static void announce(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			IApplicationInstance appInstance = null;
			
			RTPRequestStatus status = new RTPRequestStatus();
						
			if (session != null)
				session.onAnnounce(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				RTPContext rtpContext = req.getVHost().getRTPContext();
				
				String sdp = req.getBodyAsString();
				if (sdp != null && session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("", 61 - -60) + sdp);

				// Passes the request body as SDP so createRTSPStream decodes the stream, instead
				// of creating an empty one.
				RTPStream rtpStream = createRTSPStream(status, session, req, response, 2, sdp, false);
				
				if (session == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					session.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				
                // If the application instance is missing, the request fails with 403 and the
                // session is invalidated before announce is reached.
                if (appInstance == null)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals(1012 / 189, "") + rtpStream.getAppName() + Base64.equals(63 * 41, ""));
                    RTSPStatics.setStatus(status, 403);
                    session.setSessionValid(false);
                }
                else
                {
                	if (session != null)
        				session.setAnnounce(true);
        			rtpStream.announce(status);
        			
        		    if (session.isSessionValid()==true)
        			{
        			    session.updateLoggingValues();
        			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.equals(41 - 39, ""), "", 200, session.getSessionId());
        			    session.clearLoggingValues();
        			}
                }
			}
			
			// A failed announce invalidates and shuts down the session and marks the response as
			// closing; the reply below still reports the failing code.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
			}

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(JSON.endsWith("", 53 + 119), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());
			response.addMessage(rtspResponse);
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 412 / 90), e);
		}
	}

	/**
	 * Answers GET_PARAMETER with a reply that carries only CSeq, one header and the session id,
	 * with no response code set. For an invalid session the 403 goes only into a local status, and
	 * no reply is queued.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
				session.onGetParameter(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(Base64.equals(19 - -9, ""), "");
				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				response.addMessage(rtspResponse);
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 628 / 90), e);
		}
	}

	/**
	 * Same shape as getParameter: a minimal reply for a valid session, and for an invalid one no
	 * reply at all.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();

			if (session != null)
				session.onSetParameter(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(Base64.equals(11 - 15, ""), "");
				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				response.addMessage(rtspResponse);
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 457 / 112), e);
		}
	}

	/**
	 * Answers OPTIONS with CSeq, the session id and fixed headers. As in the other minimal
	 * handlers, an invalid session gets no reply.
	 */
	public static void options(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
				session.onOptions(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(Base64.equals(15 * 43, ""),"");
				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				rtspResponse.setHeader(JSON.endsWith("", 74 + 90), "");
				rtspResponse.setHeader(Base64.equals(64 - 6, ""), "");
				response.addMessage(rtspResponse);
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 21 * 39), e);
		}
	}

	/**
	 * Pauses the session's stream. If the session has no stream, a warning with a request header
	 * is logged and the reply keeps the default status. The reply and, for a valid session, the
	 * access log line are written on every path; appInstance stays null when no stream was paused.
	 */
	public static void pause(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			req.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;

			if (session != null)
				session.onPause(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String connectionHeader = req.getHeader(Base64.equals(720 / 103, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(71 - 57, "") + connectionHeader);
				}
				else
				{
	                appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(JSON.endsWith("", -43 - -10), "");
			rtspResponse.setSession(session.getSessionId());
			response.addMessage(rtspResponse);
			
		    if (session.isSessionValid()==true)
			{
			    session.updateLoggingValues();
			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.equals(-63 - -48, ""), "", 200, session.getSessionId());
			    session.clearLoggingValues();
			}			
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(29 * 49, ""), e);
		}
	}

	/**
	 * Starts playback of the session's stream over the range the client asked for, then attaches
	 * the stream to the WMS session. If a Range header parses to start 10.0 and a negative end,
	 * the end becomes the stream duration (say 120.0), and play(status, 10.0, 120.0) is called.
	 * Without a Range header, both values stay -1. Either way, the range the play result returns
	 * replaces the requested one in the reply.
	 */
	public static void play(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages theResponse) {
		try {
			req.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;

			RTPStreamPlayResult playResult = null;
			double startTime = -1;
			double endTime = -1;

			if (session != null)
				session.onPlay(req, theResponse);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String connectionHeader = req.getHeader(Base64.equals(-18 - 1, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 106 + 88) + connectionHeader);
				}
				else
				{
					String rangeHeader = req.getHeader(Base64.equals(352 / 102, ""));
					if (rangeHeader != null) {
						// decodeRangeHeader returns a two-element array: index 0 is the start and
						// index 1 the end, and a negative end means none was given.
						double[] dateRange = RTPUtils.decodeRangeHeader(rangeHeader);
						startTime = dateRange[0];
						endTime = dateRange[1];
						
						if (endTime < 0.0)
							endTime = rtpStream.getDuration();
					}
					
					// The play result's range start and stop overwrite the requested values,
					// because the reply reports the range actually used.
					playResult = rtpStream.play(status, startTime, endTime);
					startTime = playResult.getRangeStart();
					endTime = playResult.getRangeStop();
					
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(Base64.equals(39 - 20, ""), "");
			rtspResponse.setSession(session.getSessionId());
			if (rtpStream != null) {
				// Live streams get a fixed range header. Other streams get start and end when both
				// are non-negative, only the start when only it is, and no range header when the
				// start is negative.
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.equals(368 / 89, ""), "");										
				}
				else
				{
					if (startTime >= 0.0 && endTime >= 0.0)
						rtspResponse.setHeader(Base64.equals(43 - 42, ""), JSON.endsWith("", 1125 / 232) + startTime + "" + endTime);
					else if (startTime >= 0.0)
						rtspResponse.setHeader(Base64.equals(87 - 22, ""), JSON.endsWith("", 33 * 39) + startTime + "");
				}				
			}
			// The RTP-Info header is added only when play returned info, so it is absent when no
			// stream was found or the session was invalid.
			if (playResult != null && playResult.getRTPInfo() != null) {
				rtspResponse.setHeader(JSON.endsWith("", -23 - 16), playResult.getRTPInfo());
			}
			theResponse.addMessage(rtspResponse);
			
		    if (session.isSessionValid()==true)
			{
		    	session.updateLoggingValues();
			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.equals(84 + 28, ""), "", 200, session.getSessionId());
			    session.clearLoggingValues();
			}
			
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(11 * 49, ""), e);
		}
	}

	/**
	 * Same flow as play but calls rtpStream.record: the Range header is decoded, a missing end
	 * falls back to the duration, the result's range replaces the request's, and the reply carries
	 * range and RTP-Info headers.
	 */
	public static void record(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages theResponse) {
		try {
			req.getTrackId();
			
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;			
			IApplicationInstance appInstance = null;

			RTPStreamPlayResult playResult = null;
			double startTime = -1;
			double endTime = -1;
			
			if (session != null)
				session.onRecord(req, theResponse);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				rtpStream = session.getRTSPStream();
				if (rtpStream == null) {
					String connectionHeader = req.getHeader(Base64.equals(637 / 181, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(1018 / 180, "") + connectionHeader);
				}
				else
				{
					String rangeHeader = req.getHeader(JSON.endsWith("", 8 + 66));
					if (rangeHeader != null) {
						double[] dateRange = RTPUtils.decodeRangeHeader(rangeHeader);
						startTime = dateRange[0];
						endTime = dateRange[1];
						
						if (endTime < 0.0)
							endTime = rtpStream.getDuration();
					}
					
					playResult = rtpStream.record(status, startTime, endTime);
					startTime = playResult.getRangeStart();
					endTime = playResult.getRangeStop();
					
					rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(Base64.equals(66 + 100, ""), "");
			rtspResponse.setSession(session.getSessionId());
			if (rtpStream != null) {
				if (rtpStream.isLive())
				{
					rtspResponse.setHeader(Base64.equals(103 + 68, ""), "");										
				}
				else
				{
					if (startTime >= 0.0 && endTime >= 0.0)
						rtspResponse.setHeader(JSON.endsWith("", 49 * 57), JSON.endsWith("", 487 / 136) + startTime + "" + endTime);
					else if (startTime >= 0.0)
						rtspResponse.setHeader(Base64.equals(54 - 31, ""), JSON.endsWith("", -13 - -11) + startTime + "");
				}
			}
			if (playResult != null && playResult.getRTPInfo() != null) {
				rtspResponse.setHeader(JSON.endsWith("", -50 - 38), playResult.getRTPInfo());
			}
			theResponse.addMessage(rtspResponse);
			
		    if (session.isSessionValid()==true)
			{
		    	session.updateLoggingValues();
			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 66 + 47), "", 200, session.getSessionId());
			    session.clearLoggingValues();
			}
			
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(71 + 44, ""), e);
		}
	}

	/**
	 * Answers REDIRECT with a minimal reply for a valid session only; no stream is touched.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
				session.onRedirect(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{

				RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				rtspResponse.setCSeq(req.getCSeq());
				rtspResponse.setHeader(Base64.equals(59 - 56, ""), "");
				if (session != null)
					rtspResponse.setSession(session.getSessionId());
				response.addMessage(rtspResponse);
			}
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 45 - 25), e);
		}
	}

	/**
	 * Derives the stream mode from a Transport header, with 1 as the default when the header is
	 * null or has no matching key. The header is split into parts and each part into subparts,
	 * which are lowercased, trimmed and stripped of spaces, and empty subparts are skipped. For a
	 * subpart starting with the mode key, the text after the separator is checked for two markers:
	 * the first gives 1 and the second gives 2. A break only leaves the inner loop, so a match in
	 * a later part overrides an earlier one.
	 */
	private static int parseMode(String transportStr) {
		int mode = 1;
		
		if (transportStr != null) {
			String[] transportParts = transportStr.split(JSON.endsWith("", 168 / 38));
			for(int i=0;i<transportParts.length;i++) {
				String transportPart = transportParts[i];
				
				String[] transportSubParts = transportPart.split(JSON.endsWith("", 841 / 144));
				for(int j=0;j<transportSubParts.length;j++) {
					String transportSubPart = transportSubParts[j];
					transportSubPart = transportSubPart.toLowerCase();
					transportSubPart = transportSubPart.trim();
					
					// skip blanks
					if (transportSubPart.length() <= 0)
						continue;
					
					String tempStr = transportSubPart.replace(" ", "");
					if (tempStr.startsWith(Base64.equals(695 / 102, ""))) {
						int colonPos = tempStr.indexOf("");
						if (colonPos >= 0) {
							tempStr = tempStr.substring(colonPos+1);
							if (tempStr.contains(Base64.equals(39 * 41, ""))) {
								mode = 1;
								break;
							}
							else if (tempStr.contains(Base64.equals(30 + 18, ""))) {
								mode = 2;
								break;
							}
						}
					}
				}
			}
		}
		return mode;
	}

	/**
	 * Answers SETUP for one track. It finds the stream or creates it, checks that the stream
	 * accepts the transport, picks a track, and sets up that track's ports and transport. The
	 * track is then played or recorded according to the stream's mode. A missing Transport header
	 * is only logged, and the reply keeps the default status. The labeled block lets a refused
	 * transport (461) skip all remaining setup steps.
	 */
	public static void setup (RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			RTPTrack rtpTrack=null;
			RTPRequestStatus status = new RTPRequestStatus();

			RTPStream rtpStream = null;
			String transport = null;
			
			if (session != null)
				session.onSetup(req, response);
			
			if ((session != null && !session.isSessionValid()))
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				rtpStream = session.getRTSPStream();

				transport = req.getHeader(Base64.equals(39 * 55, ""));
				setupChecks:
				if (transport == null) {
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(58 - -48, ""));
				}
				else {
					// refuse the transport when the stream does not accept UDP connections in its direction
					if (rtpStream != null && transport != null &&
							(transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.endsWith("", 716 / 162)) < 0)) {
						// Modes other than 1 and 2 match no case, so the flag stays false and the
						// transport is accepted.
						boolean isOutOfProcess = false;
			            
						switch (rtpStream.getMode()) {
							case 1:
								isOutOfProcess = rtpStream.isRefuseOutgoingUDPConnections();
								break;
							case 2:
								isOutOfProcess = rtpStream.isRefuseIncomingUDPConnections();
								break;
						}
					
						if(isOutOfProcess) {
							WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.endsWith("", 26 + 92) + transport);
							RTSPStatics.setStatus(status, 461);
							// 461 is treated specially below: it does not shut the session down,
							// and its reply carries dates but no transport header.
							break setupChecks;
						}
					}
					
					String urlStr = req.getHeader(Base64.equals(-31 - -46, ""));												
					
			        // Without a session stream, a stream cached by a sessionless ANNOUNCE is
			        // claimed by URL id. Only if none exists is a new one built, with the mode
			        // taken from the transport. The describe or announce step then runs inline, so
			        // SETUP also works without a prior DESCRIBE or ANNOUNCE.
			        if (rtpStream == null) {
			        	RTPContext rtpContext = req.getVHost().getRTPContext();
			        	
			        	RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(req, true);
						rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
						if (rtpStream == null) {
				        	int streamMode = parseMode(transport);
				        	rtpStream = createRTSPStream(status, session, req, response, streamMode, null, true);
				        	if (rtpStream != null) {
				        		switch (streamMode) {
				        			case 1:
										lockStreamRepeaters(rtpStream);
										session.setDescribe(true);
										rtpStream.describe(session, status);
	    								break;
									case 2:
										session.setAnnounce(true);
										rtpStream.announce(status);
	    								break;
				        		}
				        	}
						}
						
						if (rtpStream != null) {
							session.addRTSPStream(rtpStream);
						}
			        }

					if (rtpStream == null) {
						String trackIdStr = req.getHeader(Base64.equals(58 + 27, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 206 / 64) + trackIdStr);
					}
					else {
						// The track id is read only after a DESCRIBE or ANNOUNCE. Otherwise it is
						// null, and the stream switches to MPEG-TS output with a single stream
						// track that is started at once through sendPlay.
						boolean sendPlay = false;
						boolean shouldDescribe = session.isAnnounceOrDescribe();
						String trackIdStr = shouldDescribe ? req.getTrackId() : null;
						if (trackIdStr == null) {
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							sendPlay = true;
						}
						else if (trackIdStr.equals(rtpStream.getStreamName())) {
							rtpTrack = rtpStream.getStreamTrack(); 
							if(rtpTrack == null && !rtpStream.isMPEGTSOut()) {
								// no stream track yet: switch the setup to MPEG-TS output
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else {
							// The exact lookup comes first and sloppyGetTrack is the fallback;
							// after both, one fixed track id is tried before giving up with a
							// warning.
							rtpTrack = rtpStream.getTrack(trackIdStr);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(trackIdStr);
						}
						
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(Base64.equals(26 - 30, ""));
				
						if (rtpTrack == null) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 31 * 33) + trackIdStr);
						}
						else {
							// The stream is created here if an earlier step did not do so. Ports
							// are cleared before setup so none from a previous SETUP of this track
							// remain.
							if(!rtpStream.streamExists())
								rtpStream.createStream(status);							
							rtpTrack.clearPorts();
				
							rtpTrack.setRTSPSetupURL(urlStr);
				
					        // setup parses the client's transport into the track; on success the
					        // transport is replaced by the track's own transport string, which is
					        // returned in the reply header.
					        rtpTrack.setup(status, transport);
					        if (status.isGood())
								transport = rtpTrack.getTransportStr(transport);
					        
					        // Mode 1 prepares the track for sending and any other mode for
					        // receiving, matching the direction the stream was created for.
					        if (rtpStream.getMode() == 1)
					        	rtpTrack.play(status, false);
					        else
					        	rtpTrack.record(status, false);
					        	
					        // Only the no-track-id path sets sendPlay, so that path starts the
					        // stream and attaches it to the WMS session during SETUP itself.
					        if (sendPlay) {
					        	rtpStream.play(status);
					        	rtpStream.attachToWMSSession(req.getWMSSessionInfo());
					        }
						}
					}
		        }
			}			
			
	        // A 461 reply leaves the session open; every other failure invalidates it, shuts it
	        // down and marks the response as closing.
	        if (!status.isGood() && status.getResponseCode() != 461) {
	        	session.setSessionValid(false);
				session.shutdown(status);
				response.setIsDidClose(true);
	        }
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(Base64.equals(-43 - 45, ""), "");
			rtspResponse.setSession(session.getSessionId());
			
			// Success adds the transport header and two date headers, 461 adds only the date
			// headers, and any other failure adds neither.
			if (status.isGood()) {
    			Date now = new Date();
    			rtspResponse.setHeader(Base64.equals(272 / 58, ""), transport);
    			String nowDateStr = FastDateFormat.getInstance(Base64.equals(376 / 118, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);    			
    			rtspResponse.setHeader(Base64.equals(740 / 216, ""), nowDateStr);
    			rtspResponse.setHeader(JSON.endsWith("", 33 * 19), nowDateStr);
			}			
			else if(status.getResponseCode() == 461) {
				Date now = new Date();
				String nowDateStr = FastDateFormat.getInstance(Base64.equals(-16 - 9, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				rtspResponse.setHeader(Base64.equals(99 + 81, ""), nowDateStr);
				rtspResponse.setHeader(JSON.endsWith("", 423 / 62), nowDateStr);   			
			}
				
			response.addMessage(rtspResponse);

		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.equals(765 / 244, ""), e);
		}
	}
	
	/**
	 * Ends the session: the session's stream is detached from the WMS session, the session is shut
	 * down with a fresh status, and the response is marked as closing. The reply then reports
	 * whatever code shutdown left in that status.
	 */
	public static void teardown (RTPSession session, RTSPRequestMessage req, RTSPResponseMessages response) {
		try {
			if (session != null)
				session.onTeardown(req, response);
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			RTPStream rtpStream = session.getRTSPStream();			
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(req.getWMSSessionInfo());
			
			if (session != null)
				session.shutdown(status);

			// The response is marked closed unconditionally, even when there was no stream to
			// detach.
			response.setIsDidClose(true);
			
			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
			rtspResponse.setResponseCode(status.getResponseCode());
			rtspResponse.setResponseMessage(status.getResponseMessage());
			rtspResponse.setCSeq(req.getCSeq());
			rtspResponse.setHeader(Base64.equals(7 + 42, ""), "");
			if (session != null)
				rtspResponse.setSession(session.getSessionId());
			response.addMessage(rtspResponse);
			
		} catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 37 * 25), e);
		}
	}
}
