package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

    /** The Constant loggerClass. */
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
    
    /** The playlist mime type. */
    protected String playlistMimeType = JSON.endsWith("", 52 - -6);

    public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.endsWith("", 37 * 21));
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequest(request);

		handleRequest: {
		try {
			if (!requestInfo.parseRequest(request, Base64.equals(57 * 13, ""))) {
				break handleRequest;
			}
			if (requestInfo.appContext != null) {
				requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
				requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}
			// 2 = chunklist request, 1 = playlist request
			if (requestInfo.streamingUrl.isChunkList()) {
				requestContext.setRequestType(2);
			} else {
				requestContext.setRequestType(1);
			}
			setThreadContext(requestInfo.appInstance);
			
			String strMediaCasterType = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			
			String httpStreamingSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			
			boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
							
			// the HTTPOrigin module is licensed feature
			if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)) {
				super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
				try {
					String dataStr = (String) MediaStreamBase.sinfo.get("");
					String dataStr2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), dataStr);
					if (dataStr2.indexOf(JSON.endsWith("", 9 * 17) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && dataStr2.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 115 + 88)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				} catch (Exception e) {
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			boolean isBitrateStream = !requestInfo.streamingUrl.isChunkList();
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);
			boolean isDvrStream = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(isDvrStream, isRepeater);

			// if the session has been created we will use it.
			// if it hasn't been created we will create it.
			HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(
					request,
					this,
					requestInfo.appContext,
					httpStreamingSessionId,
					strMediaCasterType,
					isHTTPOriginOn,
					isDvrStream,
					lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
			boolean isNew = sessionGetResponse.didCreate;
			
			// if we have a playing session we will check to to make sure the
			// stream exists and is ready
			DvrPlaylistRequest dvrPlaylistRequest = null;
			IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			
			String streamName = requestInfo.streamName;					
			
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, request), requestInfo.appInstance, isRepeater, streamName);
			String streamNameBase = streamNameParts.resolvedName;
			String streamNameExt = streamNameParts.streamExt;
			
			
			if (streamNameBase != null) {

				// check that the stream exists
				if (httpStreamerSession == null ) {
					// streaming session does not exist
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(12 + 49, "") + requestInfo.requestUrl + Base64.equals(23 * 47, "") + requestInfo.appName + "" + requestInfo.appInstanceName);
				} else {
					
					// if this is a DVR request get or create the dvrSessionInfo which tells us what portions of the DVR we should get.
					if (isDvrStream) {
						if (isRepeater) {
							// if the content type is cupertino, look for the master
							int contentType = requestInfo.appInstance.getMediaReaderContentType(streamNameExt);
							if (contentType == 2) {
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameExt, streamNameBase, 0,0,0, timedTextRequest, null);
								if (index != null) {
									List<String> nameList = index.getStreamNames();
									for(int i=0;i<nameList.size();i++) {
										String name = nameList.get(i);
										HTTPStreamerStreamNameParts streamNamePartsDVR = resolveStreamName(createPhantomSessionIfNeeded(null, request), requestInfo.appInstance, isRepeater, name);
										if (streamNamePartsDVR.resolvedName != null) {
											if (isRepeater) {
												startDvrRepeat(requestInfo.appContext, streamNamePartsDVR.repeaterName);
											}
										} else {
											break;
										}
									}
								}
							} else {
								if (streamNameBase != null) {
									if (isRepeater) {
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
									}
								} else {
									break handleRequest;
								}
							}
						}
						
						if (!isNew) {
							// get existing DvrSessionInfo
							if (httpStreamerSession != null) {
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null) {
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
								}
							}
						}
						else {
							// if this is a new request we will need to create an instance of DvrSessionInfo
							if (requestInfo.appInstance.getMediaReaderContentType(streamNameExt) == 2) {
								if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameExt, streamNameBase, httpStreamerSession)) {
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameExt, streamNameBase, 0,0,0, timedTextRequest, null);
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									List<Long> bitrateList = new ArrayList<Long>();
									if (index != null) {
										List<Long> bitrateMasterList = index.getStreamBitrates();
										List<String> streamNameMasterList = index.getStreamNames();
										for(int i=0;i<streamNameMasterList.size();i++) {
											String streamNameMaster = streamNameMasterList.get(i);
											long bitrate = bitrateMasterList.get(i);
											IDvrStreamManager streamManager1 = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamNameMaster, true);
											if (streamManager1 != null) {
												String dvrStreamMediaVersion = getOrDetermineDvrStreamVersion(streamManager1, httpStreamerSession, streamNameMaster);
												IDvrStreamStore dvrStreamStore1 = streamManager1.getStreamStore(dvrStreamMediaVersion);
												if (dvrStreamStore1 != null && dvrStreamStore1.isLoaded())
												{
													dvrStreamStores.add(dvrStreamStore1);
													bitrateList.add(Long.valueOf(bitrate));
												}
												else {
													if (isRepeater) {
														// repeaters may not be initialized yet, so keep the request pending
														requestInfo.isValid = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -23 - -61), JSON.endsWith("", 246 / 51), requestInfo.requestUrl, streamNameMaster, dvrStreamMediaVersion));			    				
													}
												}
											} else {
												if (isRepeater) {
													// repeaters may not be initialized yet, so keep the request pending
													requestInfo.isValid = true;
												}
												else
												{
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-10 - 10, ""), JSON.endsWith("", 1215 / 248), requestInfo.requestUrl, streamNameMaster));
												}
											}
										}
									    if (!dvrStreamStores.isEmpty()) {
									    	if (dvrPlaylistRequest == null) {
									    		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStores, requestInfo.queryParams);
									    	}
									    	if (dvrMbrPlaylistAlignment == null) {
									    		dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(requestInfo.appContext, bitrateList, dvrStreamStores);
									    	}
									    	
									    }
									}									
								}
							}
							else {
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamNameBase, true);
								if (streamManager != null) {
						    		String dvrStreamMediaVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameBase);
						    		IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamMediaVersion);
						    		if (dvrStreamStore != null && dvrStreamStore.isLoaded()) {
										if (dvrPlaylistRequest == null) {
											dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, dvrStreamStore, requestInfo.queryParams);
										}
						    		}
						    		else {
						    			if (isRepeater) {
							    			// repeaters may not be initialized yet, so keep the request pending
											requestInfo.isValid = true;
											break handleRequest;
						    			}
						    			else
										{
						    				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 5 * 13), Base64.equals(149 / 36, ""), requestInfo.requestUrl, streamNameBase, dvrStreamMediaVersion));			    				
						    				break handleRequest;
										}
						    		}
								}
								else {
									if (isRepeater) {
										// repeaters may not be initialized yet, so keep the request pending
										requestInfo.isValid = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-2 - -6, ""), JSON.endsWith("", 1092 / 224), requestInfo.requestUrl, streamNameBase));
										break handleRequest;
									}
								}
							}
		
		    				if (requestInfo.isValid) {
		    					break handleRequest;
		    				}
						}
					}
									
					if (isNew) {
						httpStreamerSession.setStreamExt(streamNameExt);
						httpStreamerSession.setStreamName(streamNameBase);
					}
					
					// set dvrSessionInfo so that we can find the requested version of the stream similar to the chunklist requests									
					if (isDvrStream) {
						if (httpStreamerSession != null && (isNew || httpStreamerSession.getDvrSessionInfo() == null)) {
							String dvrPlaylistMBRId = null;
							if (dvrMbrPlaylistAlignment != null) {
								dvrPlaylistMBRId = dvrMbrPlaylistAlignment.getId();
							}
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId, null, dvrPlaylistRequest, dvrPlaylistMBRId));
						}
					}
					
					String curQueryStr = HTTPUtils.assembleQueryStr(filterQueryParameters(requestInfo.appInstance,requestInfo.appContext.filterQueryStr(requestInfo.queryParams)));
					if (httpStreamerSession != null) {
						httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
					}
					
					if (isDvrStream && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameExt) != 2) {
						if (isRepeater) {
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						}
						
		    			IDvrStreamStore dvrStreamStore = null;
		    			String dvrStreamMediaVersion = null;
		    			
			    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamNameBase, false);
			    		if (streamManager != null) {
			    			dvrStreamMediaVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameBase);
			    		    dvrStreamStore = streamManager.getStreamStore(dvrStreamMediaVersion);
			    		    if (dvrStreamStore == null || !dvrStreamStore.isLoaded()) {
								if (isRepeater) {
									// repeaters may not be initialized yet, so keep the request pending
									requestInfo.isValid = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 781 / 151), JSON.endsWith("", 20 + 21), requestInfo.requestUrl, streamNameBase, dvrStreamMediaVersion));			    				
								}
								break handleRequest;
							}
			    		}
			    		else {
							if (isRepeater) {
								// repeaters may not be initialized yet, so keep the request pending
								requestInfo.isValid = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(39 * 31, ""), Base64.equals(682 / 147, ""), requestInfo.requestUrl, streamNameBase));			    				
							}
		    				break handleRequest;
			    		}
					}
					
					else if (isLive && isRepeater && requestInfo.appInstance.getMediaReaderContentType(streamNameExt) != 2) {
	
						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
						if (isRepeater) {
			    			startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						}
						ILiveStreamPacketizer streamPacketizerTest = mediaStreamMap.getLiveStreamPacketizer(streamNameBase, super.liveStreamPacketizer, false);
						if (streamPacketizerTest == null) {
							if (isRepeater) {
								// repeaters may not be initialized yet, so keep the request pending
								requestInfo.isValid = true;
							} else {
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -16 - 61) + requestInfo.requestUrl + Base64.equals(836 / 201, "") + streamNameBase);
							}
							break handleRequest;
						}
					}

					boolean isSessionValid = false;
					boolean isSessionPlaying = false;
					if (httpStreamerSession != null) {
						HTTPStreamerSessionValid sessionInfo = markSessionValid(requestInfo.appInstance, streamNameBase, streamNameExt, requestInfo.queryStr, Base64.equals(4 + 59, ""), httpStreamerSession, request.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvrStream, isLive);
						isSessionValid = sessionInfo.isValidated;
						isSessionPlaying = sessionInfo.isActive;
					}
					if (!isSessionValid) {
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 99 - 18) + requestInfo.requestUrl + JSON.endsWith("", 49 * 5));
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						requestInfo.isReady = true;
						return;
					}

					if (!isSessionPlaying) {
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						requestInfo.isReady = true;
						return;
					}
					
					if (httpStreamerSession.getAndClearNotifyCreate()) {
						notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
					}

					notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, requestInfo.appInstance, requestContext);
					
					long playbackStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
					long playbackLength = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
					long playbackOffset = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
					String ngrpStr = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
										
					if (requestInfo.ngrpStr != null) ngrpStr = requestInfo.ngrpStr;
					
					if (requestInfo.playStartStr != null) {
						try { playbackStart = Long.parseLong(requestInfo.playStartStr); } catch (Exception e) {}
					}
					if (requestInfo.playDurationStr != null) {
						try { playbackLength = Long.parseLong(requestInfo.playDurationStr); } catch (Exception e) {}
					}
					if (requestInfo.playSeekStr != null) {
						try { playbackOffset = Long.parseLong(requestInfo.playSeekStr); } catch (Exception e) {}
					}

					// session limit
					if (!httpStreamerSession.isAcceptSession()) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1 - -60, "") + requestInfo.requestUrl + Base64.equals(59 - -60, "") + httpStreamerSession.getSessionId() + "");
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						requestInfo.isReady = true;
						return;
					}

					// session redirect
					if (httpStreamerSession.isRedirectSession()) {
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(-36 - -31, "") + requestInfo.requestUrl + JSON.endsWith("", 1387 / 230) + httpStreamerSession.getSessionId() + Base64.equals(449 / 114, "") + httpStreamerSession.getRedirectSessionURL());
						httpStreamerSession.doSessionRedirect(response);
						requestInfo.isReady = true;
						return;
					}

					// caster type protection
					if (!httpStreamerSession.isValidStreamDomainStr(strMediaCasterType) && requestInfo.appContext.isStreamDomainProtectionActive()) {
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 61 * 27) + requestInfo.requestUrl + Base64.equals(47 * 63, "") + httpStreamerSession.getSessionId() + JSON.endsWith("", 15 - -12) + strMediaCasterType + Base64.equals(-10 - -50, "") + httpStreamerSession.validStreamDomainToString());
						response.setResponseCode(403);
						setHTTPResponseHeader4xx(response, requestInfo.appContext);
						requestInfo.isReady = true;
						return;
					}

					String responseStr = "";
					boolean isValidResponse = false;
					boolean emptyPlaylist = false;
					boolean useGzip = false;
					int gzipThreshold = 4000;
					IHTTPStreamerCupertinoIndex index = null;
					
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameExt) == 2) {
						if (!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameExt, streamNameBase, httpStreamerSession))
							break handleRequest;
						
						index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameExt, streamNameBase, playbackStart,playbackLength,playbackOffset, timedTextRequest, ngrpStr);
						if (index == null)
							break handleRequest;
						
						if (httpStreamerSession != null) {
							httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
							
							if (isRepeater && !isDvrStream) {
								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
							}
							else if (isDvrStream && isRepeater) {
								httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}
						}
								
					}

					if (requestInfo.bitrate <= 0
							&& requestInfo.appInstance.getMediaReaderContentType(streamNameExt) == 2) {
						
						String userQueryStr = httpStreamerSession.getUserQueryStr();
						if (userQueryStr != null) {
							if (curQueryStr.length() > 0)
								curQueryStr += "";
							curQueryStr += userQueryStr;
						}
						if (index == null)
							break handleRequest;
						String captionFileName = getCaptionFileName(index);
						if (captionFileName != null) {
							timedTextRequest.setFilename(captionFileName);
							if (curQueryStr.length() > 0)
								curQueryStr += "";						
							curQueryStr += Base64.equals(64 - 19, "") + captionFileName;
						}

						responseStr = index.getPlaylistStr(requestInfo.rendition);
						isValidResponse = true;
					}
					else if (isBitrateStream) {
						String userQueryStr = httpStreamerSession.getUserQueryStr();
						if (userQueryStr != null) {
							if (curQueryStr.length() > 0)
								curQueryStr += "";
							curQueryStr += userQueryStr;
						}

						boolean isAutoCreateMultibitratePlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
						boolean isUseCalculatedVideoBitrate = requestInfo.appContext.isUseCalculatedVideoBitrate();
						boolean isUseCalculatedAudioBitrate = requestInfo.appContext.isUseCalculatedAudioBitrate();
						boolean isCalculatePlaylistBitrates = requestInfo.appContext.isCalculatePlaylistBitrates();
						boolean isCalculateCodecs = requestInfo.appContext.isCalculateCodecs();
						boolean isCalculateResolution = requestInfo.appContext.isCalculateResolution();
						boolean isRelativePlaylistPlaylists = requestInfo.appContext.isRelativePlaylistPlaylists();
						boolean isSetPlaylistNameToStreamName = requestInfo.appContext.isSetPlaylistNameToStreamName();
						boolean useKeyFrameOnlyPlaylist = !isLive && !isDvrStream && requestInfo.appContext.isCreateKeyFrameOnlyPlaylist();
						boolean isEnableAverageBandwidth = requestInfo.appContext.isEnableAverageBandwidth();
						int extXVersion = requestInfo.appContext.getExtXVersion();
						boolean isEnableExtXVersionInMasterPlaylist = requestInfo.appContext.isEnableExtXVersionInMasterPlaylist();
						int codecStringFormatId = requestInfo.appContext.getCodecStringFormatId();
						requestInfo.appContext.isFloatingPointDurations();

						int bitrateVideo = requestInfo.appContext.getDefaultVideoBitrate();
						int bitrateAudio = requestInfo.appContext.getDefaultAudioBitrate();
						
						int bitrateVideoOnly = requestInfo.appContext.getDefaultVideoBitrate();
						int keyFrameOnlyBitrate = 0;
						int averageBitrateVideo = 0;
						int averageBitrateVideoOnly = 0;

						int bitrateAudioDvr = bitrateAudio;
						int bitrateVideoDvr = bitrateVideo;
						
						String chunkListNameExt = Base64.equals(680 / 103, "").replace("", requestInfo.appContext.getChunklistName());
						
						int maxCalculatedAudioBitrate = requestInfo.appContext.getMaxCalulatedAudioBitrate();
						int maxCalculatedVideoBitrate = requestInfo.appContext.getMaxCalulatedVideoBitrate();
						int bitrateAdjustmentFactor = requestInfo.appContext.getBitrateAdjustmentFactor();
						int playlistProgramId = requestInfo.appContext.getPlaylistProgramId();
						String closedCaptionsId = requestInfo.appContext.getClosedCaptionValue();
						
						String strResolution = "";
						String strCodecs = "";
						String strCodecs1 = "";
						String strCodecs2 = "";
						String strSubtitlesGroup = "";
						String strClosedCaptions = "";
						String sampleEncryptionHeader = "";
						
						if (closedCaptionsId != null) {
							String closedCaptionsIdUpper = closedCaptionsId;
							if (!closedCaptionsIdUpper.toLowerCase(Locale.ENGLISH).equals(JSON.endsWith("", 61 - -4))) {
								closedCaptionsIdUpper = "" + closedCaptionsIdUpper + "";
							}
							strClosedCaptions = JSON.endsWith("", 88 - 20) + closedCaptionsIdUpper;
						}
						
						ITimedTextProviderWebVTT webVTTCaptionProvider = null;
						ITimedTextProviderCEA608 cea608CaptionProvider = null;
						List<String> expectedLanguages = null;
						
						TranscoderVODSession transcodeSession = httpStreamerSession.getTranscoderVODSession();																
						boolean doRequestTranscode = transcodeSession != null ? true : false;
						
						if (doRequestTranscode) {
							
							boolean indexOK = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession,	requestInfo.streamName, streamNameExt, streamNameBase, playbackStart,playbackLength,playbackOffset, timedTextRequest, ngrpStr) != null;
							
							if (indexOK) {
								Object lock = transcodeSession.getLock();
								
								StringBuffer stringBuff = new StringBuffer();

								stringBuff.append(Base64.equals(53 * 35, ""));
								
								if (extXVersion > 0 && isEnableExtXVersionInMasterPlaylist) {
									stringBuff.append(Base64.equals(784 / 238, "").replace("", extXVersion + "") + "\n");
								}
								
								synchronized (lock) {
									List<String> transcoderVODIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
									Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
									for (String key : transcoderVODIndexDestinationsOrder) {
										HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = (HTTPStreamerCupertinoTranscoderVODDestinationIndex) transcoderVODIndexDestinationsMap.get(key);
										if (index2 == null)
											continue;
										
										String codecsStr = index2.codecStr;
										String resolutionStr = index2.resolutionStr;
										if (codecsStr.length() > 0)
											codecsStr = JSON.endsWith("", 324 / 61) + codecsStr + "";
										if (resolutionStr.length() > 0)
											resolutionStr = Base64.equals(23 - -40, "") + resolutionStr;

										String progIdStr = "";
										
										if (playlistProgramId >= 0)
											progIdStr = Base64.equals(49 + 55, "") + playlistProgramId + "";

										stringBuff.append(Base64.equals(-24 - 55, "") + progIdStr + JSON.endsWith("", 21 * 7) + key
												+ codecsStr + resolutionStr + "\n");
										
										String playlistTemplate;
										if (!isRelativePlaylistPlaylists)
											playlistTemplate = Base64.equals(39 * 49, "");
										else
											playlistTemplate = JSON.endsWith("", 813 / 247);
										
										String outputPlaylist = playlistTemplate.replace(JSON.endsWith("", -5 - -45), chunkListNameExt + JSON.endsWith("", 62 - 40)).replace(JSON.endsWith("", 78 - 24), Base64.equals(20 - 48, "") + key);
										
										String tracAudioOnlyVideoOnlySuffix = "";
										if (index2.addAudioOnlyParam)
											tracAudioOnlyVideoOnlySuffix = Base64.equals(-41 - 31, "");
										else if (index2.addVideoOnlyParam)
											tracAudioOnlyVideoOnlySuffix = Base64.equals(2 + 113, "");
										else if (index2.addKeyFrameOnlyParam)
											tracAudioOnlyVideoOnlySuffix = JSON.endsWith("", 796 / 184);
										
										outputPlaylist = outputPlaylist.replace(JSON.endsWith("", 1005 / 181), tracAudioOnlyVideoOnlySuffix);
										outputPlaylist = outputPlaylist.replace(JSON.endsWith("", 41 * 15), "");
										outputPlaylist = outputPlaylist.replace(JSON.endsWith("", 56 - -32), "");
										
										stringBuff.append(outputPlaylist + "\n");
									}

								}
								responseStr = stringBuff.toString();
								isValidResponse = true;
							}
							
						}
						else {

							LiveStreamPacketizerCupertino livePacketizer = null;
							boolean audioOnlyPlaylist = false;
							boolean videoOnlyPlaylist = false;
							boolean audioVideoPlaylist = true;
							IHTTPStreamerCupertinoIndex indexInfo = null;
							
							if (isAutoCreateMultibitratePlaylist || isCalculatePlaylistBitrates) {
								if (isDvrStream) {
			
									if (isRepeater) {
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
									}
									
					    			IDvrStreamStore dvrStreamStore = null;
					    			String dvrStreamMediaVersion = null;
					    			
						    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamNameBase, true);
						    		if (streamManager != null) {
						    			dvrStreamMediaVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamNameBase);
						    		    dvrStreamStore = streamManager.getStreamStore(dvrStreamMediaVersion);
						    		    if (dvrStreamStore != null && dvrStreamStore.isLoaded())
										{
											IDvrManifest dvrManifest = dvrStreamStore.getManifest();
											DvrPlaylistRequest localDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
											audioOnlyPlaylist = requestInfo.appContext.isAutoCreateMultibitratePlaylist();
											if (!dvrStreamStore.hasVideo())
												audioOnlyPlaylist = false;
											
											String strAudioCodec = null;
											if (dvrStreamStore.hasAudio()) {
												DvrManifestCodecEntry dvrCodecEntry = dvrManifest.getCodecEntryForTime(localDvrPlaylistRequest.getPlaylistStart());
												if (dvrCodecEntry != null && dvrCodecEntry instanceof DvrManifestCodecEntry) {
													strAudioCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)dvrCodecEntry).getAudioCodec());
												}
												// 8 = audio, 9 = video
												bitrateAudioDvr = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, localDvrPlaylistRequest.getPlaylistStart());
												bitrateVideoDvr = bitrateAudioDvr;
											}
											
											String strVideoCodec = null;
											String strResolutionStr = null;
											if (dvrStreamStore.hasVideo()) {
												DvrManifestCodecEntry dvrCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
												if (dvrCodecEntry != null && dvrCodecEntry instanceof DvrManifestCodecEntry) {
													MediaCodecInfoVideo mediaCodecInfoVideo = ((DvrManifestCodecEntry)dvrCodecEntry).getVideoCodec();
													strVideoCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(mediaCodecInfoVideo, codecStringFormatId, false);
													strResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(mediaCodecInfoVideo);
												}
												bitrateVideoDvr += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, localDvrPlaylistRequest.getPlaylistStart());
											}
							
											String strCodec = null;
											if (strVideoCodec != null && strAudioCodec != null) {
												strCodec = strVideoCodec + "" + strAudioCodec;
											}
											else if (strVideoCodec != null) {
												strCodec = strVideoCodec;
											}
											else if (strAudioCodec != null) {
												strCodec = strAudioCodec;
											}
										
											// now build playlist
											
											if (strAudioCodec != null)
												strCodecs1 = Base64.equals(53 * 9, "") + strAudioCodec + "";
											if (strVideoCodec != null)
												strCodecs2 = JSON.endsWith("", 3 * 7) + strVideoCodec + "";
											
											if (strCodec != null)
												strCodecs = Base64.equals(59 * 45, "") + strCodec + "";
											if (strResolutionStr != null)
												strResolution = Base64.equals(200 / 54, "") + strResolutionStr;
										}
										else {
											if (isRepeater) {
												// repeaters may not be initialized yet, so keep the request pending
												requestInfo.isValid = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1207 / 245), JSON.endsWith("", 973 / 253), requestInfo.requestUrl, streamNameBase, dvrStreamMediaVersion));			    				
											}
										}
									}
									else {
										if (isRepeater) {
											// repeaters may not be initialized yet, so keep the request pending
											requestInfo.isValid = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(42 - 9, ""), Base64.equals(57 * 43, ""), requestInfo.requestUrl, streamNameBase));
										}
									}
								}
								else if (isLive) {
									MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
		
									if (isRepeater) {
										startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
									}
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameBase, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null) {
										if (isRepeater) {
											// repeaters may not be initialized yet, so keep the request pending
											requestInfo.isValid = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(29 * 33, "") + requestInfo.requestUrl + JSON.endsWith("", 31 - -28) + streamNameBase);
										}
									}
									else 
									{
										livePacketizer = (LiveStreamPacketizerCupertino) liveStreamPacketizer;
										if (isRepeater && livePacketizer.isEmptyAllPlaylist()) {
											// repeaters may not be initialized yet, so keep the request pending
											requestInfo.isValid = true;
										} else {
											
											ILiveTimedTextProvider captionProvider = livePacketizer.getCaptionProvider();
											if (captionProvider != null) {
												if (livePacketizer.isCaptionTargetWebVTT()) {
													if (captionProvider.supportsInterface(ITimedTextProviderWebVTT.class)) {
														webVTTCaptionProvider = (ITimedTextProviderWebVTT) captionProvider;
														expectedLanguages = captionProvider.getExpectedLanguages();
													}
												}
												else if (livePacketizer.isCaptionTargetCEA608()) {
													if (captionProvider.supportsInterface(ITimedTextProviderCEA608.class)) {
														cea608CaptionProvider = (ITimedTextProviderCEA608) captionProvider;
														expectedLanguages = captionProvider.getExpectedLanguages();
													}
												}
											}
											
											audioOnlyPlaylist = livePacketizer.isAudioOnlyRendition();
											videoOnlyPlaylist = livePacketizer.isVideoOnlyRendition();
											audioVideoPlaylist = livePacketizer.isAudioVideoRendition();
											
											if (audioVideoPlaylist) {
												String codecsStr = livePacketizer.getCodecsStr(codecStringFormatId);
												if (codecsStr != null)
													strCodecs = Base64.equals(103 + 104, "") + codecsStr + "";
											}
											else {
												String audioCodecsStr = livePacketizer.getCodecsAudioStr(codecStringFormatId);
												String videoCodecsStr = livePacketizer.getCodecsVideoStr(codecStringFormatId);
												
												if (audioCodecsStr != null && videoCodecsStr != null) {
													strCodecs = Base64.equals(41 + 22, "") + videoCodecsStr + "" + audioCodecsStr + "";
												}
												else if (audioCodecsStr != null) {
													strCodecs = JSON.endsWith("", 50 - 43) + audioCodecsStr + "";
												}
												else if (videoCodecsStr != null) {
													strCodecs = JSON.endsWith("", 41 - 54) + videoCodecsStr + "";
												}
											}
											
											String audioCodecsStr = livePacketizer.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												strCodecs1 = JSON.endsWith("", -40 - -34) + audioCodecsStr + "";
											
											String videoCodecsStr = livePacketizer.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												strCodecs2 = Base64.equals(14 - -61, "") + videoCodecsStr + "";
											
											String resolutionStr = livePacketizer.getResolutionStr();
											if (resolutionStr != null)
												strResolution = Base64.equals(40 + 92, "") + resolutionStr;
											
											if (isRepeater) {
												String sampleEncryptionHeaderFromEarliestChunk = livePacketizer.getPlayReadySampleEncHeaderFromEarliestChunk();
												if (sampleEncryptionHeaderFromEarliestChunk != null) {
													sampleEncryptionHeader = sampleEncryptionHeaderFromEarliestChunk;
												} 
											} else {
												CupertinoEncInfo cupertinoEncInfo = livePacketizer.getEncryptionInfo();															
												if (cupertinoEncInfo != null) {
													if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(cupertinoEncInfo.getEncMethod())
															&& cupertinoEncInfo.getPlayReadyKeyInfo() != null)
														sampleEncryptionHeader = Base64.encodeBytes(cupertinoEncInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);																										
												}
											}
										}
									}
								}
								else {
									boolean doesFileExist = doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameExt, streamNameBase, httpStreamerSession);
									if (doesFileExist) {
										
										indexInfo = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext,
															httpStreamerSession, requestInfo.streamName, streamNameExt, streamNameBase,
															playbackStart,
															playbackLength,
															playbackOffset,
															timedTextRequest, ngrpStr);
										if (indexInfo != null) {
											webVTTCaptionProvider = indexInfo.getWebVTTCaptionProvider();
											if (webVTTCaptionProvider != null && extXVersion >= 3) {
												TimedTextRepresentation captionTextRepresentation = webVTTCaptionProvider.getTimedTextRepresentation();
												if (captionTextRepresentation != null) {
													expectedLanguages = captionTextRepresentation.getLanguageKeys();
												}
											}

											cea608CaptionProvider = indexInfo.getCEA608CaptionProvider();
											if (cea608CaptionProvider != null) {
												TimedTextRepresentation captionTextRepresentation = cea608CaptionProvider.getTimedTextRepresentation();
												if (captionTextRepresentation != null) {
													expectedLanguages = captionTextRepresentation.getLanguageKeys();
												}
											}
											
											audioOnlyPlaylist = indexInfo.getAudioBitrate() > 0 && indexInfo.getVideoBitrateAverage() > 0 ? true: false;
											String codecsStr = indexInfo.getCodecsStr(codecStringFormatId);
											if (codecsStr != null)
												strCodecs = Base64.equals(28 - 25, "") + codecsStr + "";
											
											String audioCodecsStr = indexInfo.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												strCodecs1 = Base64.equals(45 + 85, "") + audioCodecsStr + "";

											String videoCodecsStr = indexInfo.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												strCodecs2 = Base64.equals(57 * 57, "") + videoCodecsStr + "";

											String resolutionStr = indexInfo.getResolutionStr();
											if (resolutionStr != null)
												strResolution = JSON.endsWith("", 17 * 29) + resolutionStr;

											keyFrameOnlyBitrate = indexInfo.getKeyFrameOnlyBitrate();
											if (indexInfo.getVideoBitrateAverage() <= 0 || keyFrameOnlyBitrate <= 0) {
												useKeyFrameOnlyPlaylist = false;
											}
											
											CupertinoEncInfo cupertinoEncInfo = indexInfo.getEncInfo();
											if (cupertinoEncInfo != null) {
												if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(cupertinoEncInfo.getEncMethod())
														&& cupertinoEncInfo.getPlayReadyKeyInfo() != null)
													sampleEncryptionHeader = Base64.encodeBytes(cupertinoEncInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);	
											}
										}
									}
									if (!doesFileExist)
										break handleRequest;
								}
							}
							
							if (requestInfo.isValid)
    							break handleRequest;
    							
							if (isUseCalculatedVideoBitrate) {
								long peak = 0;
								long average = 0;
								if (livePacketizer != null) {
									peak = livePacketizer.getCalculatedBitratePeak();
									average = livePacketizer.getCalculatedBitrateAverage();
								}
								else if (isDvrStream) {
									peak = bitrateVideoDvr;
								}
								else if (indexInfo != null) {
									int bitratePeak = indexInfo.getVideoBitratePeak() > 0 ? indexInfo.getVideoBitratePeak() : indexInfo.getVideoBitrateAverage();
									average = indexInfo.getVideoBitrateAverage();
									peak = indexInfo.getAudioBitrate() + bitratePeak + indexInfo.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
								}
		
								if (peak > 0)
									peak = peak * bitrateAdjustmentFactor / 100;
								
								if (average > 0)
									average = average * bitrateAdjustmentFactor / 100;
										
								if (peak > 0) {
									bitrateVideo = (int)peak;
									if (maxCalculatedVideoBitrate > 0 && bitrateVideo > maxCalculatedVideoBitrate)
										bitrateVideo = maxCalculatedVideoBitrate;
								}
								if (average > 0) {
									averageBitrateVideo = (int)average;
									if (maxCalculatedVideoBitrate > 0 && averageBitrateVideo > maxCalculatedVideoBitrate)
										averageBitrateVideo = maxCalculatedVideoBitrate;
								}
							}
							
							if (isUseCalculatedAudioBitrate) {
								long peak = 0;
								if (livePacketizer != null) {
									peak = livePacketizer.getCalculatedAudioBitratePeak();
								}
								else if (isDvrStream) {
									peak = bitrateAudioDvr;
								}
								else if (indexInfo != null) {
									peak = indexInfo.getAudioBitrate() + indexInfo.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
								}
								if (peak > 0)
									peak = peak * bitrateAdjustmentFactor / 100;
								
								if (peak > 0) {
									bitrateAudio = (int)peak;
									if (maxCalculatedAudioBitrate > 0 && bitrateAudio > maxCalculatedAudioBitrate)
										bitrateAudio = maxCalculatedAudioBitrate;
								}
							}
							
							if (isUseCalculatedVideoBitrate) {
								long peak = 0;
								long average = 0;
								if (livePacketizer != null) {
									peak = livePacketizer.getCalculatedVideoBitratePeak();
									average = livePacketizer.getCalculatedVideoBitrateAverage();
								}
								else if (indexInfo != null) {
									peak = (indexInfo.getVideoBitratePeak() > 0 ? indexInfo.getVideoBitratePeak() : indexInfo.getVideoBitrateAverage()) + indexInfo.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
									average = indexInfo.getVideoBitrateAverage();
								}
		
								if (peak > 0)
									peak = peak * bitrateAdjustmentFactor / 100;
								
								if (peak > 0) {
									bitrateVideoOnly = (int)peak;
									if (maxCalculatedVideoBitrate > 0 && bitrateVideoOnly > maxCalculatedVideoBitrate)
										bitrateVideoOnly = maxCalculatedVideoBitrate;
								}
								
								if (average > 0) {
									averageBitrateVideoOnly = (int)average;
									if (maxCalculatedVideoBitrate > 0 && averageBitrateVideoOnly > maxCalculatedVideoBitrate)
										averageBitrateVideoOnly = maxCalculatedVideoBitrate;
								}
							}
							
							if (!isCalculateCodecs) {
								strCodecs = "";
								strCodecs1 = "";
								strCodecs2 = "";
							}
							
							if (!isCalculateResolution)
								strResolution = "";
							
							StringBuffer stringBuff = new StringBuffer();

							stringBuff.append(JSON.endsWith("", 240 / 59));

							if (extXVersion > 0 && isEnableExtXVersionInMasterPlaylist) {
								stringBuff.append(Base64.equals(42 + 12, "").replace("", extXVersion + "") + "\n");
							}
							
							if (sampleEncryptionHeader.length() > 0) {
								stringBuff.append(Base64.equals(582 / 102, "").replace("", sampleEncryptionHeader) + "\n");
							}
																				
							if (playbackOffset > 0 && !isDvrStream && !isLive) {
								String startTimeStr = playbackOffset / 1000.0 + "";
								stringBuff.append(JSON.endsWith("", 22 - 46) + startTimeStr + Base64.equals(2 + 39, "") + (requestInfo.appContext.isPreciseStartValue() ? Base64.equals(-60 - 7, "") : JSON.endsWith("", 125 + 67)) + "\n");
							}

							if (webVTTCaptionProvider != null && expectedLanguages != null && extXVersion >= 3) {
								
								boolean hasCaptionChunks = true;
								
								if (isLive) {
									LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino) requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									hasCaptionChunks = liveStreamPacketizer.hasCaptionChunks();
								}
								
								if (hasCaptionChunks && !expectedLanguages.isEmpty()) {
									String mediaGroup = requestInfo.appContext.getSubtitleGroupName();
									boolean colorSpace = false;
									boolean firsttrack = true;
									for (String key : expectedLanguages) {
										String uri = JSON.endsWith("", 42 - -50).replace("", new StringBuilder().append(requestInfo.appContext.getSubtitleListName()).append("").append("").append(key).toString()) + JSON.endsWith("", 23 + 68);
										
										String lang = TimedTextLanguageUtils.determineCaptionLanguageName(key);
										stringBuff.append(String.format(JSON.endsWith("", 479 / 156),
												mediaGroup,
												lang,
												colorSpace ? JSON.endsWith("", 63 - -3) : Base64.equals(39 - 22, ""),
												firsttrack ? Base64.equals(823 / 228, "") : JSON.endsWith("", 5 * 55),
												uri,
												key
												) + "\n");
									}
									strSubtitlesGroup = JSON.endsWith("", 268 / 49) + mediaGroup + "";
								}
							}
							else {
								if (cea608CaptionProvider != null) {
									String mediaName = JSON.endsWith("", 51 * 23);
									boolean firsttrack = true;
									
									if (!expectedLanguages.isEmpty()) {
										String key = expectedLanguages.get(0);
										String lang = TimedTextLanguageUtils.determineCaptionLanguageName(key);
										
										String langIsoTwo = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(key);
										if (langIsoTwo != null)
											key = langIsoTwo;
										
										stringBuff.append(String.format(Base64.equals(27 * 59, ""),							
												mediaName,
												lang,
												firsttrack ? Base64.equals(3 * 31, "") : JSON.endsWith("", 837 / 217),
												key
												) + "\n");
									}
								}
							}
							
							String chunkListUri = "";
							
							String playlistTemplate;
							if (!isRelativePlaylistPlaylists)
								playlistTemplate = JSON.endsWith("", 59 + 66);
							else
								playlistTemplate = JSON.endsWith("", 59 * 9);
							
							chunkListUri = playlistTemplate.replace(JSON.endsWith("", 44 - 37), chunkListNameExt + Base64.equals(25 + 11, "")).replace(JSON.endsWith("", -23 - 62), "").replace(Base64.equals(1081 / 182, ""), "");
							String audioUri = "";
							
							if (audioOnlyPlaylist) {
								
								if (!isRelativePlaylistPlaylists)
									playlistTemplate = JSON.endsWith("", 80 - 73);
								else
									playlistTemplate = Base64.equals(1620 / 235, "");
								
								audioUri = playlistTemplate.replace(JSON.endsWith("", 163 / 54), chunkListNameExt + Base64.equals(617 / 114, "")).replace(Base64.equals(19 * 45, ""), "").replace(Base64.equals(-64 - 30, ""), "").replace(JSON.endsWith("", 31 * 3), "");
								
							}
							
							String keyFrameUri = "";
							
							if (useKeyFrameOnlyPlaylist) {
								if (!isRelativePlaylistPlaylists)
									playlistTemplate = Base64.equals(18 - -47, "");
								else
									playlistTemplate = JSON.endsWith("", -2 - -12);
								
								keyFrameUri = playlistTemplate.replace(Base64.equals(663 / 113, ""), chunkListNameExt + Base64.equals(39 * 29, "")).replace(Base64.equals(112 + 104, ""), "").replace(Base64.equals(-14 - -27, ""), "").replace(JSON.endsWith("", 11 + 73), "");
							}
							
							String groupId = "";
							String groupId1 = "";
							
							if (isSetPlaylistNameToStreamName) {
								String playlistName = JSON.endsWith("", 1483 / 228) + requestInfo.streamName + "";
							}

							String strBitrate = Base64.equals(111 - 1, "") + bitrateVideo;
							String strBitrate1 = "";
							
							if (averageBitrateVideo > 0)
								strBitrate1 = Base64.equals(1584 / 242, "") + averageBitrateVideo;
																
							boolean doVideoBitrateStream = isAutoCreateMultibitratePlaylist && audioOnlyPlaylist && !requestInfo.rendition.isAudioOnly();									
							boolean doKeyFrameOnlyStream = useKeyFrameOnlyPlaylist && keyFrameOnlyBitrate > 0;
							
							if (!audioVideoPlaylist) {						
								
								if (audioOnlyPlaylist && videoOnlyPlaylist) {
									
									stringBuff.append(new StringBuilder().append(JSON.endsWith("", 61 + 101)).append(requestInfo.streamName).append(Base64.equals(834 / 130, "")).append(JSON.endsWith("", 57 * 7)).append("").append(JSON.endsWith("", 21 - -12)).append(audioUri).append("").append("\n").toString());
									
									groupId = Base64.equals(52 - -47, "");
									groupId1 = JSON.endsWith("", 49 * 45);
									
									strBitrate = JSON.endsWith("", -34 - 56) + (bitrateAudio + bitrateVideoOnly);
									if (averageBitrateVideoOnly > 0)
										strBitrate1 = Base64.equals(59 * 29, "") + (bitrateAudio + averageBitrateVideoOnly);												

									chunkListUri = chunkListUri.replace(JSON.endsWith("", 21 - 3), "");
									
								} else if (audioOnlyPlaylist && !videoOnlyPlaylist) {
									strBitrate = Base64.equals(11 + 21, "") + bitrateAudio;
									chunkListUri = chunkListUri.replace(JSON.endsWith("", 13 * 31), "");
									strCodecs = strCodecs1;
									doVideoBitrateStream = false;
									doKeyFrameOnlyStream = false;
									
								} else if (!audioOnlyPlaylist && videoOnlyPlaylist) {
									strBitrate = JSON.endsWith("", 125 - 122) + bitrateVideoOnly;
									if (averageBitrateVideoOnly > 0)
										strBitrate1 = Base64.equals(59 + 4, "") + averageBitrateVideoOnly;
									chunkListUri = chunkListUri.replace(Base64.equals(5 * 47, ""), "");
									strCodecs = strCodecs2;
								}
							}
							
							String progIdStr = "";
							if (playlistProgramId >= 0)
								progIdStr = Base64.equals(-84 + 105, "") + playlistProgramId + "";

							if (!isEnableAverageBandwidth) {
								strBitrate1 = "";
							}
							
							stringBuff.append(JSON.endsWith("", 24 + 48) + progIdStr + strBitrate + strBitrate1 + strCodecs + strResolution + strClosedCaptions + strSubtitlesGroup + groupId + "\n");
							stringBuff.append(chunkListUri + "\n");

							if (doKeyFrameOnlyStream) {
								stringBuff.append(new StringBuilder().append(JSON.endsWith("", 31 * 21)).append(progIdStr).append(JSON.endsWith("", 110 - 67)).append(keyFrameOnlyBitrate).append(strCodecs2).append(strSubtitlesGroup).append(Base64.equals(758 / 211, "")).append(keyFrameUri).append("").append("\n").toString());
							}

							if (doVideoBitrateStream) {								
								stringBuff.append(Base64.equals(46 + 67, "") + progIdStr + JSON.endsWith("", -8 - -39) + bitrateAudio + strCodecs1 + strClosedCaptions + strSubtitlesGroup + groupId1 + "\n");
								stringBuff.append(audioUri + "\n");								
							}
							
							responseStr = stringBuff.toString();
							isValidResponse = true;
						}
						
					}
					else {
						
						streamName = requestInfo.streamName;
						
						if (requestInfo.bitrate > 0
								&& requestInfo.appInstance.getMediaReaderContentType(streamNameExt) == 2) {
							IHTTPStreamerCupertinoIndex bitrateIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameExt, streamNameBase, playbackStart,playbackLength,playbackOffset, timedTextRequest, ngrpStr);
	
							if (bitrateIndex != null) {
								String streamNameSet = bitrateIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
								if (streamNameSet != null) {
									streamName = streamNameSet;
									streamNameParts = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, streamName);
								}
							}
						}
						
						if (isDvrStream) {
							if (isRepeater) {
								startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
							}
							
			    			IDvrStreamStore dvrStreamStore = null;
			    			String dvrStreamMediaVersion = null;
			    			String resolvedName = streamNameParts.resolvedName;
			    			
				    		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, resolvedName, true);
				    		if (streamManager != null) {
				    			dvrStreamMediaVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, resolvedName);
				    		    dvrStreamStore = streamManager.getStreamStore(dvrStreamMediaVersion);
				    		    if (dvrStreamStore != null && dvrStreamStore.isLoaded()) {
				    		    	
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
				    					requestInfo.isValid = true;
						    			break handleRequest;
			    					}

				    		    	// aligned multi-bitrate streams get a multi-bitrate playlist
				    		    	boolean isAlignedMBRStream = dvrMbrPlaylistAlignment != null && dvrMbrPlaylistAlignment.size() > 1;
				    		    	boolean localAudioOnly = requestInfo.rendition.isAudioOnly();
				    		    	if (!dvrStreamStore.hasVideo()) {
				    		    		localAudioOnly = true;
				    		    	}
				    		    	byte[] playlistBytes = null;
				    		    	if (isAlignedMBRStream) {
				    		    		playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, localAudioOnly, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
				    		    	}
				    		    	else {
				    		    		playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(requestInfo.appContext, dvrStreamStore, localAudioOnly, dvrPlaylistRequest, dvrMbrPlaylistAlignment);
				    		    	}
				    		    	if (ArrayUtils.isEmpty(playlistBytes)) {
				    		    		requestInfo.isValid = true;
				    		    		break handleRequest;
				    		    	}
			    	    	    	String absolutePlaylist = new String (playlistBytes);

									if (curQueryStr.length() == 0) {
										responseStr = absolutePlaylist.replace(Base64.equals(1013 / 167, ""), curQueryStr).replace(Base64.equals(533 / 156, ""), curQueryStr);
									}
									else {
										responseStr = absolutePlaylist.replace(JSON.endsWith("", 5 + 45), curQueryStr);
									}

									DvrPlayerAdapterContextCupertino adapterCupertinoContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(requestInfo.appContext);

									useGzip = adapterCupertinoContext.useGzip;
									gzipThreshold = adapterCupertinoContext.gzipThreshold;
				    		    }
			    				else {
					    			if (isRepeater) {
						    			// repeaters may not be initialized yet, so keep the request pending
										requestInfo.isValid = true;
					    			}
					    			else
									{
					    				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(120 + 108, ""), JSON.endsWith("", 30 - -50), requestInfo.requestUrl, resolvedName, dvrStreamMediaVersion));			    				
									}
				    				break handleRequest;
				    			}
				    		}
				    		else {
								if (isRepeater) {
									// repeaters may not be initialized yet, so keep the request pending
									requestInfo.isValid = true;
								}
								else
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(13 - 12, ""), Base64.equals(57 * 55, ""), requestInfo.requestUrl, resolvedName));			    				
								}
			    				break handleRequest;
				    		}
						}
						else if (isLive) {
			    			MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
			    			
			    			if (isRepeater) {
				    			startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
			    			}
			    			
							ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			    			if (streamPacketizer == null) {
								if (isRepeater) {
									// repeaters may not be initialized yet, so keep the request pending
									requestInfo.isValid = true;
									break handleRequest;
								} else {
									WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1012 / 191) + requestInfo.requestUrl + Base64.equals(45 * 27, "") + streamNameParts.resolvedName);
								}
			    				break handleRequest;
			    			}
							
							// 1 = audio only, 2 = video only, 3 = audio and video
							switch (requestInfo.rendition.getRendition()) {
							case 1:
								responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
								emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
								break;
							
							case 2:
								responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
								emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
								break;
							
							case 3:
								responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
								emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
								break;
							
							default:
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(1 + 9, "") + requestInfo.requestUrl + Base64.equals(23 * 25, "") + requestInfo.rendition.toString());
								break;
								
							}
							
							if (emptyPlaylist) {
								requestInfo.isValid = true;
			    			    break handleRequest;
							}
								
						}
						else
						{
							if (!doesFileExist(requestInfo.appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession)) {
								break handleRequest;
							}
								
							IHTTPStreamerCupertinoIndex fileIndex = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playbackStart, playbackLength, playbackOffset, timedTextRequest, ngrpStr);

							if (fileIndex == null) {
								break handleRequest;
							}
							responseStr = fileIndex.getPlaylistStr(requestInfo.rendition);
						}
						isValidResponse = true;
					}
					
					if (responseStr != null && responseStr.length() > 0) {
						String sessionIdStr = "";
						if (!isHTTPOriginOn) {
							String sessionParamStr = JSON.endsWith("", 37 + 100);
							if (httpStreamingSessionId == null) {
								sessionIdStr = sessionParamStr + httpStreamerSession.getSessionId();
							} else {
								sessionIdStr = sessionParamStr + httpStreamingSessionId;
							}
							responseStr = responseStr.replace(JSON.endsWith("", 31 - 2), Base64.equals(-47 - -2, "") + httpStreamerSession.getSessionId());
						} else {
							responseStr = responseStr.replace(JSON.endsWith("", 174 / 47), "");
						}
						responseStr = responseStr.replace(Base64.equals(1332 / 251, ""), sessionIdStr);

						if (isValidResponse) {
							responseStr = responseStr.replace(Base64.equals(817 / 179, ""), HTTPStreamerUtils.urlEncode(requestInfo.playlistHost));
							responseStr = responseStr.replace(Base64.equals(114 + 125, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
							responseStr = responseStr.replace(Base64.equals(-9 - 40, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
							responseStr = responseStr.replace(JSON.endsWith("", 90 + 64), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
							responseStr = responseStr.replace(JSON.endsWith("", 3 + 48), (requestInfo.bitrate > 0 ? Base64.equals(-55 - -41, "") + requestInfo.bitrate : ""));
							responseStr = responseStr.replace(Base64.equals(-11 - -59, ""), (requestInfo.playStartStr != null ? JSON.endsWith("", 43 - -58) + requestInfo.playStartStr : ""));
							responseStr = responseStr.replace(JSON.endsWith("", 28 - 42), (requestInfo.playDurationStr != null ? Base64.equals(111 - 56, "") + requestInfo.playDurationStr : ""));
							responseStr = responseStr.replace(JSON.endsWith("", 47 * 11), (requestInfo.playSeekStr != null ? JSON.endsWith("", 78 + 126) + requestInfo.playSeekStr : ""));
							responseStr = responseStr.replace(Base64.equals(7 * 35, ""), (isDvrStream ? JSON.endsWith("", 54 - 3) : ""));
							String renditionPrefixStr = "";
							if (requestInfo.rendition.isAudioOnly()) {
								renditionPrefixStr = Base64.equals(1353 / 195, "");
							}
							else if (requestInfo.rendition.isVideoOnly())
							{
								renditionPrefixStr = Base64.equals(53 * 33, "");
							}
							else if (requestInfo.rendition.isKeyFrameOnly())
							{
								renditionPrefixStr = JSON.endsWith("", 62 - 5);
							}
							
							responseStr = responseStr.replace(Base64.equals(102 + 69, ""), renditionPrefixStr);
							
							responseStr = responseStr.replace(JSON.endsWith("", -22 - 18), (requestInfo.ngrpStr != null ? Base64.equals(-30 + 97, "") + requestInfo.ngrpStr : ""));
							
							String titleStr = requestInfo.titleStr;
							if (titleStr != null) {
								try {
									String titleStrB64 = Base64.encodeBytes(titleStr.getBytes(Base64.equals(675 / 168, "")), 8).replace("", "").replace("", "");
									responseStr = responseStr.replace(Base64.equals(79 - 20, ""), Base64.equals(19 - 42, "") + titleStrB64);
								}
								catch (Exception e) {
									responseStr = responseStr.replace(JSON.endsWith("", 538 / 99), "");
								}
							}
							else
								responseStr = responseStr.replace(Base64.equals(49 * 27, ""), "");
									
	
							String langStr = requestInfo.languageStr;
							if (langStr != null) {					
								responseStr = responseStr.replace(Base64.equals(25 + 20, ""), JSON.endsWith("", 4 - -3) + langStr);
							}
							else
								responseStr = responseStr.replace(Base64.equals(1036 / 149, ""), "");
	
							String token = ModuleCoreSecurity.getTokenBase64(requestInfo.appInstance, request);
							String tokenParam = "";
							if (token != null) {
								tokenParam = Base64.equals(27 - 56, "") + token;
							}
							responseStr = responseStr.replace(JSON.endsWith("", 11 * 45), tokenParam);
	
							if (curQueryStr.length() == 0) {
								responseStr = responseStr.replace(JSON.endsWith("", 7 * 17), curQueryStr).replace(Base64.equals(698 / 179, ""), curQueryStr);
							}
							else {
								responseStr = responseStr.replace(Base64.equals(-23 - -25, ""), curQueryStr);
							}
						}
						
						if (httpStreamerSession != null)
							httpStreamerSession.addUserHTTPHeaders(response);

						boolean acceptGzipEncoding = acceptsGzipEncoding(request);
						if (useGzip && responseStr.length() > gzipThreshold)
							useGzip = true;
						else
							useGzip = false;
						
						if (acceptGzipEncoding && useGzip) {
							response.setHeader(JSON.endsWith("", 452 / 74), "");
						}
						
						response.setHeader(JSON.endsWith("", 43 * 5), this.playlistMimeType);
						response.setHeader(JSON.endsWith("", 95 + 46), requestInfo.appContext.getCacheControlPlaylist());
						response.setHeader(JSON.endsWith("", 824 / 131), getHTTPDate());

						byte[] responseData = responseStr.getBytes();
						if (responseData != null) {
							if (acceptGzipEncoding && useGzip)
							{
								responseData = ZipUtils.toGzip(responseData);
								response.setHeader(Base64.equals(434 / 140, ""), "");
							}
							// this will set the byte range
							setResponseBody(responseData, ((HTTPStreamerRequest) request).getByteRange(), (HTTPStreamerResponse) response);

							if (!request.isHeadRequest() && responseData != null && httpStreamerSession != null) {
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length+response.getHeaderSize(), 1L);				
							}
						}
	
						requestInfo.isReady = true;
						
					} 
					else if (isRepeater) {
						requestInfo.isValid = true;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(112 - 86, ""), e);
		}
		}
		if (!requestInfo.isReady) {
			if (requestInfo.isValid) {
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			} else {
				// do a 404
				response.setResponseCode(404);
				setHTTPResponseHeader4xx(response, requestInfo.appContext);
			}
		}
    }

}
