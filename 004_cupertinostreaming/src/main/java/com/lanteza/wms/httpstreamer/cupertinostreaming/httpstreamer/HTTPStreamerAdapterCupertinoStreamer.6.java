package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	protected String playlistMimeType = JSON.endsWith("", 52 - -6);

public void onSubtitlelist(long httpOriginLicenseChecked, org.apache.mina.common.IoSession ioSession, com.lanteza.wms.vhost.IVHost vhost, com.lanteza.wms.http.IHTTPRequest httpRequest, com.lanteza.wms.http.IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 57 - 33));
		
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(4);
		requestContext.setRequest(httpRequest);
		
		try{
			do
			{
				if (!requestInfo.parseRequest(httpRequest, JSON.endsWith("", 373 / 85)))
					break;

				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}
				setThreadContext(requestInfo.appInstance);

				boolean isSourceAdaptive = isLive(requestInfo.appInstance);
				boolean isRepeat = isRepeater(requestInfo.appInstance);
				boolean isForceDVR = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(isForceDVR, isRepeat);
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				String httpStreamerSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);

				IHTTPStreamerSession httpStreamerSession = null;
				HTTPStreamerStreamNameParts streamNameParts = null;
				boolean isHttpOrigin = requestInfo.appContext.isHTTPOriginOn();
				boolean isCreatedSessionID = false;

				/*
				 * If HTTP origin license is required, check to see if it is valid.
				 */
				if (isHttpOrigin)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (httpOriginLicenseChecked - lastHTTPOriginLicenseCheck) > 5000L)
					{
						lastHTTPOriginLicenseCheck = httpOriginLicenseChecked;

						try
						{
							String sigKey = (String)MediaStreamBase.sinfo.get("");
							String siginfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sigKey);
							if (siginfo.indexOf(JSON.endsWith("", 125 + 104) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& siginfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.equals(502 / 80, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				/**
				 * Get or create the session.
				 */
				HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, requestInfo.appContext, httpStreamerSessionId, streamDomainStr, isHttpOrigin, isForceDVR, httpOriginLicenseChecked);

				httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
				isCreatedSessionID = httpSessionGetResponse.didCreate;

				/**
				 * Resolve the stream name.
				 */
				streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, isRepeat, requestInfo.streamName);
				if (streamNameParts.resolvedName == null)
					break;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(-56 - 33, "") + requestInfo.requestUrl + Base64.equals(43 * 27, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
					break;
				}

				if (isCreatedSessionID)
				{
					httpStreamerSession.setStreamExt(streamNameParts.streamExt);
					httpStreamerSession.setStreamName(streamNameParts.resolvedName);
				}

				String postURLHttpReturn = HTTPUtils.assembleQueryStr(filterQueryParameters(requestInfo.appInstance, requestInfo.queryParams));

				if (httpStreamerSession != null)
					httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);

				/**
				 * Mark the session as valid.
				 */
				boolean isAuthenticated = false;
				boolean isStreamAccessAllowed = false;
				if (httpStreamerSession != null)
				{
					HTTPStreamerSessionValid httpStreamerSessionValidResult = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.equals(-40 - 14, ""), httpStreamerSession, httpRequest.getRemoteAddr(), httpOriginLicenseChecked, isForceDVR, isSourceAdaptive);
					isAuthenticated = httpStreamerSessionValidResult.isValidated;
					isStreamAccessAllowed = httpStreamerSessionValidResult.isActive;
				}

				if (!isAuthenticated)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(51 * 17, "") + requestInfo.requestUrl + Base64.equals(25 + 69, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.isReady = true;
					break;
				}
				if (!isStreamAccessAllowed)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.isReady = true;
					break;
				}

				/**
				 * Send out the session create event if needed.
				 */
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

				/* send out the HTTP Streamer Request event */
				notifyStreamerRequest((HTTPStreamerSessionCupertino) httpStreamerSession, requestInfo.appInstance, requestContext);

				/*
				 * Play range from the session, overridden by the request
				 * parameters.
				 */
				long playStart = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlayStart();
				long playDuration = (httpStreamerSession == null) ? -1 : httpStreamerSession.getPlayDuration();
				long playSeek = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlaySeek();
				String vodTranscodeNGRP = (httpStreamerSession == null) ? null : httpStreamerSession.getVODTranscodeNGRP();

				if (requestInfo.ngrpStr != null)
					vodTranscodeNGRP = requestInfo.ngrpStr;

				if (requestInfo.playStartStr != null)
				{
					try
					{
						playStart = Long.parseLong(requestInfo.playStartStr);
					}
					catch (Exception e)
					{
					}
				}
				if (requestInfo.playDurationStr != null)
				{
					try
					{
						playDuration = Long.parseLong(requestInfo.playDurationStr);
					}
					catch (Exception e)
					{
					}
				}
				if (requestInfo.playSeekStr != null)
				{
					try
					{
						playSeek = Long.parseLong(requestInfo.playSeekStr);
					}
					catch (Exception e)
					{
					}
				}

				/**
				 * Reject or redirect the session if needed.
				 */

				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 117 - 70) + requestInfo.requestUrl + JSON.endsWith("", 410 / 101) + httpStreamerSession.getSessionId() + "");
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.isReady = true;
					break;
				}
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 23 * 3) + requestInfo.requestUrl + JSON.endsWith("", 8 + 70) + httpStreamerSession.getSessionId() + Base64.equals(767 / 137, "") + httpStreamerSession.getRedirectSessionURL());
					httpStreamerSession.doSessionRedirect(httpResponse);
					requestInfo.isReady = true;
					break;
				}

				if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 12 + 77) + requestInfo.requestUrl + Base64.equals(61 - -33, "") + httpStreamerSession.getSessionId() + JSON.endsWith("", 5 * 47) + streamDomainStr
							+ JSON.endsWith("", 9 * 5) + httpStreamerSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.isReady = true;
					break;
				}

				/**
				 * Assemble the playlist.
				 */
				String httpReturnPlaylist = "";
				int gzipPlaylist = 0;
				int gzipMinLength = 4000;
				String requestSessionId = extractSessionId(requestInfo.requestUrl);

				HTTPStreamerStreamNameParts streamNamePartsNew = streamNameParts;
				String mediaDir = requestInfo.streamName;
				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				if (requestInfo.bitrate > 0)
				{
					// resolve the rendition stream for the requested bitrate
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
						IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
						if (index != null)
						{
							if (httpStreamerSession != null)
							{
								httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeat && !isForceDVR)
								{
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								}
								else if (isForceDVR && isRepeat)
								{
									httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
								}
							}

							String bitrateDir = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (bitrateDir != null)
							{
								mediaDir = bitrateDir;
								streamNamePartsNew = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeat, mediaDir);
							}
						}
					}
				}

				if (!isForceDVR)
				{
					if (isSourceAdaptive)
					{
						MediaStreamMap mediaStreams = requestInfo.appInstance.getStreams();

						if (isRepeat)
							startLiveStreamRepeat(requestInfo.appContext, streamNamePartsNew.repeaterName);

						ILiveStreamPacketizer liveStreamPacketizer_lsp = mediaStreams.getLiveStreamPacketizer(streamNamePartsNew.resolvedName, liveStreamPacketizer, false);

						if (liveStreamPacketizer_lsp == null)
						{
							if (isRepeat)
								requestInfo.isValid = true;
							else
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(47 * 47, "") + requestInfo.requestUrl + Base64.equals(57 * 35, "") + mediaDir);
							break;
						}

						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer_lsp;
						httpReturnPlaylist = liveStreamPacketizerCupertino.getSubtitlelistStr(requestSessionId);
					}
					else
					{
						// source media stream is a stored file
						if (!doesFileExist(requestInfo.appContext, mediaDir, streamNamePartsNew.streamExt, streamNamePartsNew.resolvedName, httpStreamerSession))
							break;

						HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
						IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(requestInfo.appContext, httpStreamerSession, mediaDir, streamNamePartsNew.streamExt, streamNamePartsNew.resolvedName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
						if (index == null)
							break;

						httpReturnPlaylist = index.getSubtitlelistStr(requestSessionId, requestInfo);
					}
				}

				boolean attachExtraKeys = true;

				if (httpReturnPlaylist != null && httpReturnPlaylist.length() > 0)
				{
					String newSessionId = "";
					if (!isHttpOrigin)
					{
						// attach session id if not origin request
						String prependStr = JSON.endsWith("", 232 / 38);
						if (httpStreamerSessionId == null)
							newSessionId = prependStr + httpStreamerSession.getSessionId();
						else
							newSessionId = prependStr + httpStreamerSessionId;
					}

					/*
					 * the session placeholder is replaced even when no session
					 * id is attached
					 */
					String tmpReplace1 = httpReturnPlaylist.replace(JSON.endsWith("", 53 * 13), newSessionId);
					String tmpReplace2;

					if (attachExtraKeys)
					{
						String tmpUserData1 = tmpReplace1;
						tmpUserData1 = tmpUserData1.replace(Base64.equals(13 - 56, ""), requestInfo.playlistHost);
						tmpUserData1 = tmpUserData1.replace(Base64.equals(7 * 57, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
						tmpUserData1 = tmpUserData1.replace(JSON.endsWith("", 13 + 4), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
						tmpUserData1 = tmpUserData1.replace(Base64.equals(11 * 35, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
						tmpUserData1 = tmpUserData1.replace(Base64.equals(35 * 49, ""), requestInfo.bitrate > 0 ? JSON.endsWith("", 55 * 29) + requestInfo.bitrate : "");
						tmpUserData1 = tmpUserData1.replace(Base64.equals(-39 - 54, ""), requestInfo.playStartStr != null ? JSON.endsWith("", 910 / 161) + requestInfo.playStartStr : "");
						tmpUserData1 = tmpUserData1.replace(Base64.equals(68 - 1, ""), requestInfo.playDurationStr != null ? JSON.endsWith("", 5 * 63) + requestInfo.playDurationStr : "");
						tmpUserData1 = tmpUserData1.replace(JSON.endsWith("", 122 - 73), requestInfo.playSeekStr != null ? Base64.equals(170 / 37, "") + requestInfo.playSeekStr : "");
						tmpUserData1 = tmpUserData1.replace(Base64.equals(264 / 63, ""), isForceDVR ? Base64.equals(-10 - -2, "") : "");
						
						String tmpProtocol = "";
						if (requestInfo.rendition.isAudioOnly())
							tmpProtocol = JSON.endsWith("", 11 + 83);
						else if (requestInfo.rendition.isVideoOnly())
							tmpProtocol = JSON.endsWith("", -23 - -61);
						else if (requestInfo.rendition.isKeyFrameOnly())
							tmpProtocol = Base64.equals(53 * 5, "");
							
						tmpUserData1 = tmpUserData1.replace(Base64.equals(67 + 92, ""), tmpProtocol);
						tmpUserData1 = tmpUserData1.replace(JSON.endsWith("", 690 / 230), requestInfo.ngrpStr != null ? JSON.endsWith("", 490 / 127) + requestInfo.ngrpStr : "");

						// attach authentication if allowed
						String tokenBase64 = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, httpRequest);
						String httpSessionOptions = tmpUserData1.replace(JSON.endsWith("", -41 - 30), tokenBase64 != null ? Base64.equals(-62 - -43, "") + tokenBase64 : "");

						if (postURLHttpReturn.length() == 0)
						{
							tmpReplace2 = httpSessionOptions.replace(Base64.equals(53 * 19, ""), postURLHttpReturn).replace(Base64.equals(23 + 4, ""), postURLHttpReturn);
						}
						else
						{
							tmpReplace2 = httpSessionOptions.replace(JSON.endsWith("", 63 * 49), postURLHttpReturn);
						}
						
					}
					else
					{
						tmpReplace2 = tmpReplace1;
					}

					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(httpResponse);

					boolean useGZIP = acceptsGzipEncoding(httpRequest);
					boolean useGZIPLengthOverride = gzipPlaylist != 0 && tmpReplace2.length() > gzipMinLength;
					if (useGZIP && useGZIPLengthOverride)
					{
						httpResponse.setHeader(JSON.endsWith("", 103 - 5), "");
					}

					httpResponse.setHeader(Base64.equals(-16 - -34, ""), playlistMimeType);
					httpResponse.setHeader(JSON.endsWith("", 43 * 19), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(Base64.equals(24 - 16, ""), getHTTPDate());

					byte[] responseBody = tmpReplace2.getBytes();

					if (responseBody != null)
					{
						if (useGZIP && useGZIPLengthOverride)
						{
							responseBody = ZipUtils.toGzip(responseBody);
							httpResponse.setHeader(Base64.equals(47 * 59, ""), "");
						}
						setResponseBody(responseBody, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);

						if (!httpRequest.isHeadRequest() && responseBody != null)
						{
							if (httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseBody.length + httpResponse.getHeaderSize(), 1L);
						}
					}

					requestInfo.isReady = true;
				}
				else if (isRepeat)
					requestInfo.isValid = true;

			} while (false);

		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 107 - 77), e);
		}

		if (!requestInfo.isReady)
		{
			if (requestInfo.isValid)
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}

}
