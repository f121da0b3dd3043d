package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected String ngrpQueryParameter = JSON.endsWith("", 24 - -28);
		
	public void onSubtitleChunk(long currentTimeMillis, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		String streamDomainStr;
		boolean isLive;
		String relativeTo;
		boolean dvrSessionEnable;
		boolean sessionValid;
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.equals(12 + 107, ""));
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(5);
		requestContext.setRequest(request);

		handleRequest:
		try
		{			
			if (requestInfo.parseRequest(request,Base64.equals(45 * 23, "")))
			{
				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}
				setThreadContext(requestInfo.appInstance);
				
				streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				isLive = false;
				if (isLive(requestInfo.appInstance))
					isLive = true;
				
				boolean isEdge = false;
				if (isRepeater(requestInfo.appInstance))
				{
					isEdge = true;
				}
				
				dvrSessionEnable = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				relativeTo = determineDvrId(dvrSessionEnable, isEdge);
				
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String serverId = parseSessionId(requestInfo.requestUrl);

				boolean isLicensed = requestInfo.appContext.isHTTPOriginOn();

				// periodic HTTP origin license check
				if (isLicensed && (lastHTTPOriginLicenseCheck < 0L || (currentTimeMillis - lastHTTPOriginLicenseCheck) > 5000L))
				{
					lastHTTPOriginLicenseCheck = currentTimeMillis;
					try
					{
						String productKey = (String)MediaStreamBase.sinfo.get("");
						String serialNumber = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),productKey);
						if (serialNumber.indexOf(JSON.endsWith("", 9 - 7) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							&& serialNumber.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.equals(-32 - -7, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)	
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(request, this, requestInfo.appContext, serverId,
						streamDomainStr, isLicensed, dvrSessionEnable, currentTimeMillis);
				IHTTPStreamerSession streamerSession = httpSessionGetResponse.httpStreamerSession;
				boolean created = httpSessionGetResponse.didCreate;
				
				// resolve input sourcename
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(streamerSession, request), requestInfo.appInstance, isEdge, requestInfo.streamName);
				if (streamNameParts.resolvedName != null)
				{
					if (created)
					{
						streamerSession.setStreamExt(streamNameParts.streamExt);
						streamerSession.setStreamName(streamNameParts.resolvedName);
					}
					// init dvr session info
					if (dvrSessionEnable && streamerSession != null && (created || streamerSession.getDvrSessionInfo() == null))
						streamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, relativeTo));
					// validate session
					sessionValid = true;
					boolean isValid = false;
					int chunkListType = 0;
					if (streamerSession != null)
					{
						HTTPStreamerSessionValid httpSessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.equals(742 / 201, ""), streamerSession, request.getRemoteAddr(), currentTimeMillis, dvrSessionEnable, isLive);
						isValid = httpSessionValid.isValidated;
						sessionValid = httpSessionValid.isActive;
						chunkListType = streamerSession.getSessionType();
						streamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
					}
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 25 * 19) + requestInfo.requestUrl + Base64.equals(-14 - 43, ""));
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						// mark as ready (but not valid!)
						requestInfo.isReady = true;
					}
					else if (!sessionValid)
					{
						// session not active
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						// mark as ready (but not valid!)
						requestInfo.isReady = true;
					}
					else
					{
						if (streamerSession.getAndClearNotifyCreate())
							notifySessionCreate(streamerSession, requestInfo.appInstance);
						
						HTTPStreamerCupertinoRequestContext httpStreamerCupertinoRequestContext = (HTTPStreamerCupertinoRequestContext)requestContext;
						notifyStreamerRequest((HTTPStreamerSessionCupertino)streamerSession, requestInfo.appInstance, httpStreamerCupertinoRequestContext);

						if (!streamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 62 + 75) + requestInfo.requestUrl + JSON.endsWith("", 74 - 52) + streamDomainStr + Base64.equals(8 - 13, "") + streamerSession.validStreamDomainToString());
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, requestInfo.appContext);
							// mark as ready (but not valid!)
							requestInfo.isReady = true;
						}
						else if (!sessionValid)
						{
							// already sent a response for these codes
							// request was previously handled
						}
						
						else if (streamerSession != null && !streamerSession.isAcceptSession())
						{
							// session not accepted
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -25 - 50) + requestInfo.requestUrl + JSON.endsWith("", 40 - 33));
							response.setResponseCode(403);
							setHTTPResponseHeader4xx(response, requestInfo.appContext);
							// mark as ready (but not valid!)
							requestInfo.isReady = true;
						}
						else if (streamerSession.isRedirectSession())
						{
							// redirect the session
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 95 - 9) + requestInfo.requestUrl + Base64.equals(61 * 17, "") + streamerSession.getSessionId() + Base64.equals(51 * 51, "") + streamerSession.getRedirectSessionURL());
							streamerSession.doSessionRedirect(response);
							// mark as ready (but not valid)
							requestInfo.isReady = true;
						}
						else
						{
							int offset = requestInfo.requestUrl.lastIndexOf("");
							if (offset >= 0)
							{
								String subtitleChunkBaseName = requestInfo.requestUrl.substring(offset + 1);
							    offset = subtitleChunkBaseName.indexOf(""); //$NON-NLS-1$
							    if (offset >= 0)
							    	subtitleChunkBaseName = subtitleChunkBaseName.substring(0, offset);
							    
								if (chunkListType == 0)
									chunkListType = determineSessionType(isLive, dvrSessionEnable);
							    
								long seekTimecode = streamerSession == null ? 0L : streamerSession.getPlayStart();
								long playLengthTimecode = streamerSession == null ? -1L : streamerSession.getPlayDuration();
								long endTimecodeMaximum = streamerSession == null ? 0L : streamerSession.getPlaySeek(); 
								String vodTranscodeNGrp = streamerSession == null ? null : streamerSession.getVODTranscodeNGRP();
								String vodTranscodeNGrpParam = requestInfo.queryParams.get(ngrpQueryParameter);
								if (vodTranscodeNGrpParam != null)
									vodTranscodeNGrp = vodTranscodeNGrpParam;

								HTTPStreamerStreamNameParts playStreamNameParts = streamNameParts;
								String playStreamNameRaw = requestInfo.streamName;  

								if (requestInfo.bitrate > 0L && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex cupertinoIndex = ((HTTPStreamerSessionCupertino)streamerSession).getIndex(requestInfo.appContext, streamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, seekTimecode, playLengthTimecode, endTimecodeMaximum, timedTextRequest, vodTranscodeNGrp);
									if (cupertinoIndex != null)
									{
										if (streamerSession != null)
										{
											streamerSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
											if (isEdge && !dvrSessionEnable)
												streamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											else if (dvrSessionEnable && isEdge)
												streamerSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}

										String streamName = cupertinoIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
										if (streamName != null)
						    			{
						    				playStreamNameRaw = streamName;
						    				playStreamNameParts = resolveStreamName(streamerSession, requestInfo.appInstance, isEdge, playStreamNameRaw);
						    			}
									}
								}
								
								String vodSessionId = extractSessionId(requestInfo.requestUrl);

								String subtitleChunkStr = "";
									
								// session type 3 yields no subtitle chunk
								if (chunkListType != 3)
								{
									if (chunkListType == 2)
									{
										IHTTPStreamerCupertinoIndex cupertinoIndex = streamerSession == null ? null : ((HTTPStreamerSessionCupertino)streamerSession).getIndex(requestInfo.appContext, streamerSession, playStreamNameRaw, playStreamNameParts.streamExt, playStreamNameParts.resolvedName, seekTimecode, playLengthTimecode, endTimecodeMaximum, timedTextRequest, vodTranscodeNGrp);
										if (cupertinoIndex == null)
											break handleRequest;
										subtitleChunkStr = cupertinoIndex.getSubtitleChunk(subtitleChunkBaseName, vodSessionId, ((HTTPStreamerRequest)request).isByteRangeRequest());
									}
									else
									{
										MediaStreamMap m = requestInfo.appInstance.getStreams();
										if (isEdge)
											startLiveStreamRepeat(requestInfo.appContext, playStreamNameParts.repeaterName);

										ILiveStreamPacketizer packetizer = m.getLiveStreamPacketizer(playStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											if (isEdge)
												requestInfo.isValid = true;
											else
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 700 / 143) + requestInfo.requestUrl + Base64.equals(924 / 178, "") + streamNameParts.resolvedName);
										}
										else
										{
											LiveStreamPacketizerCupertino packetizerC = (LiveStreamPacketizerCupertino)packetizer;
											subtitleChunkStr = packetizerC.getSubtitleChunk(subtitleChunkBaseName, vodSessionId, ((HTTPStreamerRequest)request).isByteRangeRequest());
										}
									}
								}

								String sendSubtitleMessage = ""; //$NON-NLS-1$
								if (!StringUtils.isEmpty(subtitleChunkStr))
									sendSubtitleMessage += subtitleChunkStr;

								if( streamerSession != null )
									streamerSession.addUserHTTPHeaders(response);
								
								response.setHeader(Base64.equals(74 + 73, ""), "");
								response.setHeader(JSON.endsWith("", 59 + 50), requestInfo.appContext.getCacheControlPlaylist());
								response.setHeader(JSON.endsWith("", -11 - -62), getHTTPDate());
								byte[] messageBytes = sendSubtitleMessage.getBytes(JSON.endsWith("", -5 - -34));
								if( messageBytes != null )
								{
									setResponseBody(messageBytes, ((HTTPStreamerRequest)request).getByteRange(), (HTTPStreamerResponse)response);
									if (!request.isHeadRequest() && messageBytes != null && streamerSession != null)
										streamerSession.getIOPerformanceCounter().incrementMessagesOut(messageBytes.length + response.getHeaderSize(), 1L);
								}
								
								requestInfo.isReady = true;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// there was an error
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(92 + 57, ""),e);
		}

		if (!requestInfo.isReady)
		{
			if (requestInfo.isValid)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
			else
			{
				// there was an error
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
	}

}
