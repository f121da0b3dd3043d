package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
			
	protected String keyMimeType = Base64.equals(1042 / 164, "");
	
	protected String playStartQueryParameter = JSON.endsWith("", 13 * 7);
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", 89 - 33);
	protected String playDurationQueryParameter = Base64.equals(505 / 136, "");
	protected String playSeekQueryParameter = JSON.endsWith("", 111 - 21);
	protected String dvrPlaylistDurationQueryParameter = Base64.equals(86 - 31, "");
	protected String ngrpQueryParameter = JSON.endsWith("", 24 - -28);
			
	public String getCaptionFileName(IHTTPStreamerCupertinoIndex index)
	{
		String captionFilename = null;
		if (index instanceof HTTPStreamerCupertinoIndexPlaylist)
		{
			HTTPStreamerCupertinoIndexPlaylist index2 = (HTTPStreamerCupertinoIndexPlaylist)index;
			List<HTTPStreamerCupertinoIndexPlaylist.CaptionNode> captionNodeList = index2.getCaptionNodes().values();
			// only the first caption node is used
			if (!captionNodeList.isEmpty())
			{
				HTTPStreamerCupertinoIndexPlaylist.CaptionNode captionNode = captionNodeList.get(0);
				captionFilename = captionNode.getStreamName();
			}
		}
		return captionFilename;
	}
	
	
	public void onEncKey(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.equals(6 + 104, ""));

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		
		// every early exit falls through to the 404 / pending request handling below
		encKey:
		{
	    try 
	    {
	    	if (!requestInfo.parseRequest(req, Base64.equals(-6 - -48, "")))
	    		break encKey;
	    	
			// set the ThreadContext for the application instance
			setThreadContext(requestInfo.appInstance);
			                    
			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(328 / 59, "") + requestInfo.requestUrl + JSON.endsWith("", 16 + 3));
				
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isReady = true;
				break encKey;
			}          
		
			String domainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isDVRRequest = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDVRRequest, isRepeater);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			
			String sessionId = parseSessionId(requestInfo.requestUrl);

			boolean enableMultiOriginSessions = requestInfo.appContext.isHTTPOriginOn();
			// license check for HTTP origin mode, repeated at most every 5 seconds
			if (enableMultiOriginSessions)
			{
				if (lastHTTPOriginLicenseCheck < 0 || (currentTimeMillis-lastHTTPOriginLicenseCheck) > 5000)
				{
					lastHTTPOriginLicenseCheck = currentTimeMillis;
					try
					{
						String k2 = (String)MediaStreamBase.sinfo.get("");
						String m = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k2);
						if (m.indexOf(JSON.endsWith("", 42 - -25)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && m.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", -29 - 46))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));						
					}
				}
			}					

			HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, domainStr, enableMultiOriginSessions, isDVRRequest, currentTimeMillis);
			IHTTPStreamerSession session = sessionResponse.httpStreamerSession;
			boolean isNewSession = sessionResponse.didCreate;

			IHTTPStreamerSession liveSessionForEvents = createPhantomSessionIfNeeded(session, req);
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(liveSessionForEvents,  requestInfo.appInstance, isRepeater, requestInfo.streamName);

				
			if (streamNameParts.resolvedName == null)
				break encKey;

			if (isNewSession)
			{
				session.setStreamExt(streamNameParts.streamExt);
				session.setStreamName(streamNameParts.resolvedName);
			}

			boolean wasSessionValidated = false;
			boolean isSessionValid = false;

			if (session != null)
			{
				HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.endsWith("", 57 * 51),   session, req.getRemoteAddr(), currentTimeMillis, isDVRRequest, isLive);
				wasSessionValidated = sessionValid.isValidated;
				isSessionValid = sessionValid.isActive;
				
				session.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
			}

			if (session == null)
			{
				break encKey;
			}
			else if (!wasSessionValidated)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 914 / 202) + requestInfo.requestUrl + Base64.equals(2 + 33, ""));
				
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isReady = true;
				break encKey;
			}    
			else if (!isSessionValid)
			{
				resp.setResponseCode(403);  
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isReady = true;
				break encKey;
			}

            long playStart = (session == null) ? 0 : session.getPlayStart() ;
            long playDuration = (session == null) ? -1 : session.getPlayDuration();
            long playSeek = (session == null) ? 0 : session.getPlaySeek();
            
            String ngrpStr = null;
            if (session != null)
            	ngrpStr = session.getVODTranscodeNGRP();
            
            String requestNgrpStr = requestInfo.queryParams.get(this.ngrpQueryParameter);
            if (requestNgrpStr != null)
        		ngrpStr = requestNgrpStr;
    		
    		String playStartStr = requestInfo.queryParams.get(playStartQueryParameter);
    		if (playStartStr == null && isDVRRequest)
    			playStartStr = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
    		if (playStartStr != null)
            {
    			try
    			{
    				playStart = Long.parseLong(playStartStr);
    			}
    			catch(Exception e){}
            }

    		String playDurationStr = requestInfo.queryParams.get(playDurationQueryParameter);
    		if (playDurationStr == null && isDVRRequest)
    			playDurationStr = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
    		if (playDurationStr != null)
    		{
    			try
    			{ 
    				playDuration = Long.parseLong(playDurationStr);
    			}
    			catch(Exception e){}
    		}

    		String playSeekStr = requestInfo.queryParams.get(playSeekQueryParameter);
    		if (playSeekStr != null)
    		{
    			try
    			{ 
    				playSeek = Long.parseLong(playSeekStr);
    			}
    			catch(Exception e){}
    		}

			HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
			String requestStreamName = requestInfo.streamName;
			if (requestInfo.bitrate > 0)
			{
		        int contentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
		        if (contentType == 2)
		        {
		        	// determine the play item matching the requested bitrate
					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)session).getIndex(requestInfo.appContext, session, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
			        if (index != null)
			        {				
						if (session != null)
						{
							session.addStreamDomainStrs(index.getStreamNamesRaw());
					        if (isRepeater && !isDVRRequest)
					        	session.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
					        else if (isDVRRequest && isRepeater)
					        	session.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
						}
			        			    	
				    	String streamName2 = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
				    	if (streamName2 != null)
				    	{
				    		requestStreamName = streamName2;
				    		streamNameParts2 = resolveStreamName(session, requestInfo.appInstance, isRepeater, requestStreamName);
				    	}
			        }			        	
		        }  
			}
	        
			CupertinoEncInfo encInfo = null;

			if (isDVRRequest)
			{
				String streamName2 = streamNameParts2.resolvedName;

		        IDvrStreamManager dvrSM = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName2, true);
		        if (dvrSM == null)
		        {
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 45 * 51) + requestInfo.requestUrl + JSON.endsWith("", 22 + 78) + streamName2);
		        	break encKey;
		        }

				String streamVersion = getOrDetermineDvrStreamVersion(dvrSM, session, streamName2);
		        if (dvrSM.getStreamStore(streamVersion) == null)
		        {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1203 / 238, "") + requestInfo.requestUrl + Base64.equals(55 * 53, "") + streamName2 + "" + streamVersion);
		        	break encKey;
		        }

		        if (dvrSM instanceof DvrStreamManagerBase)
		        {
			        List<IDvrEncryptionInfo> encList = ((DvrStreamManagerBase)dvrSM).getCurrentEncryptions();
			        if (!encList.isEmpty())
			        {
				        for(IDvrEncryptionInfo info2 : encList)
				        {
				        	if (info2 instanceof CupertinoEncInfo)
				        	{
				        		encInfo = (CupertinoEncInfo)info2;
				        		break;
				        	}
				        }
			        }
		        }
		        if (encInfo == null)
		        	break encKey;
			}
			else if (isLive)
			{
				ILiveStreamPacketizer livePacketizer = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
				if (livePacketizer == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 507 / 132) + requestInfo.requestUrl + Base64.equals(18 - 21, "") + liveStreamPacketizer);
					break encKey;
				}

				encInfo = ((LiveStreamPacketizerCupertino)livePacketizer).getEncryptionInfo();
			}
			else
			{
				IHTTPStreamerCupertinoIndex index = session == null ? null : ((HTTPStreamerSessionCupertino)session).getIndex(requestInfo.appContext, session, requestStreamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
				if (index == null)
				{
					break encKey;
				}
				encInfo = index.getEncInfo();
			}
			
			if (encInfo == null || !encInfo.isInternal())
				break encKey;
			
			requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)session, req, resp);
			
			if (!session.isAcceptSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 13 * 43) + requestInfo.requestUrl + JSON.endsWith("", 8 - -30));
				
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.isReady = true;
				break encKey;
			}	
			else if (session.isRedirectSession())
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 18 - -30) + requestInfo.requestUrl + JSON.endsWith("", 355 / 104) + session.getSessionId() + JSON.endsWith("", 65 + 39) + session.getRedirectSessionURL());
				session.doSessionRedirect(resp);
				requestInfo.isReady = true;
				break encKey;
			}	

			byte[] keyData = encInfo.getEncKeyBytes();
			if (keyData == null)
				break encKey;

			requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)session, req, resp, keyData);
			
			if (session != null)
				session.addUserHTTPHeaders(resp);

			resp.setHeader(JSON.endsWith("", -11 - 61), keyMimeType);
			resp.setHeader(JSON.endsWith("", 29 * 57),requestInfo.appContext.getCacheControlEncKey());
		    resp.setHeader(JSON.endsWith("", 668 / 220), getHTTPDate());
			
			resp.getOutputStream().write(keyData);

			if (keyData != null && session != null)
				session.getIOPerformanceCounter().incrementMessagesOut(keyData.length + resp.getHeaderSize(), 1);
			
			requestInfo.isReady = true;
	    } 
	    catch (Exception e) 
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-43 - -13, ""),e);
	    }
		}

	    if (!requestInfo.isReady) 
	    {
	    	if (requestInfo.isValid)
	    		requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
	    	else
	    	{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
	    	}
	    }
	}
}
