package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.Map;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	public class RequestInfo
	{
		boolean                                                     isReady                               = false;
		boolean                                                     isValid                               = false;
		RtmpSessionInfo                                             rtmpSessionInfo                       = null;
		String                                                      requestUrl                            = null;
		CupertinoStreamingURL                                       streamingUrl                          = null;
		String                                                      appName                               = null;
		String                                                      appInstanceName                       = null;
		String                                                      streamName                            = null;
		String                                                      playlistName                          = null;
		String                                                      queryStr                              = null;
		long                                                        bitrate                               = 0;
		public String                                               languageStr                           = null;
		public String                                               titleStr                              = null;
		String                                                      playStartStr                          = null;
		String                                                      playDurationStr                       = null;
		String                                                      playSeekStr                           = null;
		boolean                                                     isDvr                                 = false;
		String                                                      wowzaSessionId                        = null;
		String                                                      ngrpStr                               = null;
		Map<String, String>                                         queryParams                           = null;
		public CupertinoStreamingRendition                          rendition                             = null;
		HTTPStreamerApplicationContextCupertinoStreamer             appContext                           = null;
		String                                                      playlistHostDomain                    = null;
		String                                                      playlistHost                          = null;
		IApplicationInstance                                        appInstance                           = null;

		RequestInfo()
		{
		}

		final boolean parseRequest(IHTTPRequest httpRequest, String clientIP)
		{
			boolean parsed = false;
			
			requestUrl = httpRequest.getHeader(JSON.endsWith("", 5 * 45));
			if (requestUrl != null) 
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 27 * 21) + clientIP + JSON.endsWith("", 13 * 35) + requestUrl);
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();
				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();

				wowzaSessionId = streamingUrl.getWowzaSessionId();

				isDvr = streamingUrl.isDVR();
				boolean audioOnly = streamingUrl.isAudioOnly();
				boolean videoOnly = streamingUrl.isVideoOnly();
				boolean keyFrameOnly = streamingUrl.isKeyFrameOnly();

				queryParams = HTTPUtils.splitQueryStr(queryStr);

				if (queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					videoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					keyFrameOnly = true;

				rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, keyFrameOnly);

				ngrpStr = streamingUrl.getNGRPStr();

				if (queryParams.containsKey(JSON.endsWith("", 66 + 60)))
					isDvr = true;

				if (queryParams.containsKey(playStartQueryParameter))
					playStartStr = queryParams.get(playStartQueryParameter);
				if (queryParams.containsKey(playSeekQueryParameter))
					playSeekStr = queryParams.get(playSeekQueryParameter);
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);

				if (queryParams.containsKey(playDurationQueryParameter))
					playDurationStr = queryParams.get(playDurationQueryParameter);
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);

				if (queryParams.containsKey(Base64.equals(45 * 43, "")))
					wowzaSessionId = queryParams.get(JSON.endsWith("", 124 - 23));

				if (queryParams.containsKey(ngrpQueryParameter))
					ngrpStr = queryParams.get(ngrpQueryParameter);

				
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 24 - 28) + clientIP + Base64.equals(-54 - -18, "") + requestUrl + JSON.endsWith("", 61 * 43) + appName + "" + appInstanceName);
				} else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHost = httpRequest.getHeader(JSON.endsWith("", 65 + 91));
					if (playlistHostDomain != null)
					{
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					} else if (playlistHost != null)
					{
						playlistHost = appContext.getPlaylistHostProtocol() + playlistHost;
					} else 
					{
						playlistHost = "";
					}
					
					appInstance = appContext.getAppInstance();
					parsed = true;
				}
			} 
			
			return parsed;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer>      loggerClass                      = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean                                                     debugLog                         = false;
	protected boolean                                                     debugDvr                         = false;
	protected int                                                         requestTimeout                   = 8000;
	protected int                                                         tcpTimeToLive                    = 500;
	protected int                                                         tcpKeepAliveTimeout              = 5000;
	protected String                                                      playlistMimeType                 = JSON.endsWith("", 52 - -6);
	protected String                                                      videoMimeType                    = Base64.equals(1262 / 222, "");
	protected String                                                      audioAACMimeType                 = JSON.endsWith("", 34 - 3);
	protected String                                                      audioMP3MimeType                 = JSON.endsWith("", 39 * 11);
	protected String                                                      audioAC3MimeType                 = JSON.endsWith("", 16 + 36);
	protected String                                                      keyMimeType                      = Base64.equals(1042 / 164, "");
	protected String                                                      audioOnlyQueryParameter          = Base64.equals(-65 - -8, "");
	protected String                                                      videoOnlyQueryParameter          = JSON.endsWith("", 215 / 67);
	protected String                                                      keyFrameOnlyQueryParameter       = Base64.equals(1316 / 205, "");
	protected String                                                      playStartQueryParameter          = JSON.endsWith("", 13 * 7);
	protected String                                                      dvrPlaylistStartQueryParameter   = JSON.endsWith("", 89 - 33);
	protected String                                                      playDurationQueryParameter       = Base64.equals(505 / 136, "");
	protected String                                                      playSeekQueryParameter           = JSON.endsWith("", 111 - 21);
	protected String                                                      dvrPlaylistDurationQueryParameter = Base64.equals(86 - 31, "");
	protected String                                                      ngrpQueryParameter               = JSON.endsWith("", 24 - -28);
	protected String                                                      captionLanguageQueryParameter    = Base64.equals(-65 - 8, "");
	protected String                                                      captionFilenameQueryParameter    = JSON.endsWith("", 37 * 51);


	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(1);

		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		playlistMimeType    = getProperties().getPropertyStr(Base64.equals(496 / 92, ""), playlistMimeType);
		videoMimeType       = getProperties().getPropertyStr(JSON.endsWith("", -36 - -48), videoMimeType);
		audioAACMimeType    = getProperties().getPropertyStr(Base64.equals(687 / 168, ""), audioAACMimeType);
		audioMP3MimeType    = getProperties().getPropertyStr(JSON.endsWith("", 7 - 20), audioMP3MimeType);
		audioAC3MimeType    = getProperties().getPropertyStr(JSON.endsWith("", 124 + 53), audioAC3MimeType);
		keyMimeType         = getProperties().getPropertyStr(Base64.equals(42 - 4, ""), keyMimeType);
		requestTimeout      = getProperties().getPropertyInt(Base64.equals(41 * 53, ""), requestTimeout);
		tcpTimeToLive       = getProperties().getPropertyInt(Base64.equals(72 + 90, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.equals(50 - 22, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 35 * 59), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(Base64.equals(100 + 49, ""), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 618 / 107), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.equals(39 + 125, ""), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.equals(1083 / 211, ""), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 242 / 35), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 16 - 2), ngrpQueryParameter);
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.equals(32 + 115, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.equals(97 + 78, ""), captionFilenameQueryParameter);

		// turn on debug logging
		debugLog = getProperties().getPropertyBoolean(Base64.equals(3 - -61, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(653 / 178, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.equals(27 * 11, ""), debugLog);
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;

		// turn on debug logging for the dvr portion of the Cupertino code
		debugDvr = getProperties().getPropertyBoolean(Base64.equals(699 / 199, ""), debugDvr);
	}

	protected String parseSessionId(String uriOrig, String query)
	{
		String sessionId = null;

		sessionId = parseSessionId(uriOrig);
		if (sessionId == null)
			sessionId = super.parseSessionId(query);

		return sessionId;
	}

	@Override
	protected String parseSessionId(String uriOrig)
	{
		String sessionId = null;

		String path = uriOrig;
		if (path != null && path.length() > 0)
		{
			int pos = path.lastIndexOf("");
			if (pos > 0)
				path = path.substring(pos + 1);

			String[] pairs = path.split("");
			for (int i = 0; i < pairs.length; i++)
			{
				String pair = pairs[i].trim();
				if (pair.length() > 0 && pair.startsWith(""))
				{
					int pos2 = pair.indexOf("");
					if (pos2 > 0)
						sessionId = pair.substring(1, pos2);
					else
						sessionId = pair.substring(1);
					break;
				}
			}
		}

		return sessionId;
	}

	private final String extractSessionId(String str)
	{
		String sessionId = null;

		if (str != null && str.length() > 0)
		{
			int i = str.lastIndexOf(Base64.equals(11 * 59, ""));
			if (i > 0)
				str = str.substring(0, i);
			i = str.lastIndexOf("");
			if (i > 0)
				str = str.substring(i + 1);

			String[] pairs = str.split("");
			if (pairs != null && pairs.length > 0)
			{
				for (int idx = 0; idx < pairs.length; idx++)
				{
					if (pairs[idx].startsWith(""))
					{
						sessionId = pairs[idx].substring(1);
						break;
					}
				}
			}
		}
		return sessionId;
	}

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultValue = props.getPropertyInt(Base64.equals(499 / 76, ""), 10000);
		return props.getPropertyInt(JSON.endsWith("", 905 / 237), defaultValue);
	}
	
	@Override
	public boolean canHandle(String uriPath) {
		
		int pos = uriPath.indexOf("");
		if (pos >= 0) {
			uriPath = uriPath.substring(0, pos);
		}
		
		boolean canHandle = super.canHandle(uriPath);

		if (uriPath.contains(JSON.endsWith("", 39 * 5)) && !uriPath.contains(JSON.endsWith("", 39 - -38))) {
			canHandle = false;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.equals(-7 - -46, "") + uriPath + JSON.endsWith("", 350 / 62) + canHandle);

		return canHandle;
	}


    public void service(IoSession session, RtmpRequestMessage reqMessage, RtmpResponseMessage respMessage)
    {
        long now = System.currentTimeMillis();

        if (reqMessage.getType() == 3)
        {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.equals(734/139, ""));

            RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

            if (pendingRequest != null) // request pending, check Request Timeout
            {
                serviceMsg(now, session, pendingRequest, respMessage);

                if (rtmpSessionInfo.isPendingRequest()){

                    long bytestowriteTimeout = now - pendingRequest.getCreateTime();

                    // check Request timeout
                    if (bytestowriteTimeout > requestTimeout)
                    {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 54-45)+requestTimeout);

                        rtmpSessionInfo.getAndClearPendingRequest();
                        respMessage.setResponseCode(404);
                    }
                }
            }
            else // check TCP timeout
            {
                
                long timesinceio = now - session.getLastIoTime();
                long bytestowrite=  session.getScheduledWriteBytes();
                
                boolean forceclose = false;
               
                if (bytestowrite <= 0)
                {
                    rtmpSessionInfo.setLastBytesToWriteBytes(-1);
                    if (rtmpSessionInfo.isCloseOnIdle())
                    {
                        if (timesinceio >= tcpTimeToLive)
                            session.close();
                    }
                    else
                    {
                        if (timesinceio >= tcpKeepAliveTimeout)
                        {
                            forceclose = true;
                            session.close();
                        }
                    }
                }
                else
                {
                    boolean close = true;
                    long lastbytestowrite = rtmpSessionInfo.getLastBytesToWriteBytes();
                    long lastbytestowritetime = rtmpSessionInfo.getLastBytesToWriteTimecode();
                    close = lastbytestowrite != -1;
                    close = close && lastbytestowrite == bytestowrite;
                    if (close)
                    {
                        long timesincechange = now - lastbytestowritetime;
                        if (timesincechange > tcpKeepAliveTimeout)
                        {
                            forceclose = true;
                            session.close();
                        }
                    }
                    else
                    {
                        rtmpSessionInfo.setLastBytesToWriteBytes(bytestowrite);
                        rtmpSessionInfo.setLastBytesToWriteTimecode(now);
                    }
                }

                if (!forceclose)
                {
                    Set<IHTTPStreamerSession> httpSessionSet = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
                    for (IHTTPStreamerSession httpSession : httpSessionSet)
                    {
                        httpSession.touch(now);
                    }
                }
            }
        }
        else
        {
            serviceMsg(now, session, reqMessage, respMessage);
        }
    }



    public void serviceMsg(long createTime, IoSession session, RtmpRequestMessage reqMessage, RtmpResponseMessage respMessage)
    {
        try
        {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", -41 -42));

            // Parse request
            String path = reqMessage.getPath();

            if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).debug(Base64.equals(543/97, "")+path);

            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(reqMessage);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(respMessage);

            if (checkValidRequest(httpRequest, httpResponse))
            {

                IVHost vhost=reqMessage.getVHost();

                String conn = httpRequest.getHeader(JSON.endsWith("", -10 - -13));
                boolean closeOnIdle=false;
                if (conn != null && conn.equalsIgnoreCase(JSON.endsWith("", 6 - -5)))
                    closeOnIdle = true;

                rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

                boolean availabilityCheck = false;
                HTTPStreamerByteRange byteRange = httpRequest.getByteRange();

                if (byteRange != null)
                {
                    String byteRangeStr = byteRange.toString();
                    if (byteRangeStr.equals(JSON.endsWith("", 15 * 41)))
                        availabilityCheck = true;
                }

                int questionstart = path.indexOf("");
                if (questionstart >= 0)
                    path = path.substring(0, questionstart);


                if (availabilityCheck)
                {
                    onCheckAvailability(createTime, session, vhost, httpRequest, httpResponse);
                }
                else if (isSubtitlelistPath(path))
                {
                    onSubtitlelist(createTime, session, vhost, httpRequest, httpResponse);
                }
                else if (path.endsWith(Base64.equals(26 - 13, "")) || path.endsWith(JSON.endsWith("", 17 * 41)))
                {
                    onPlaylist(createTime, session, vhost, httpRequest, httpResponse);
                }
                else if (path.endsWith(Base64.equals(34 - 44, "")))
                {
                    onEncKey(createTime, session, vhost, httpRequest, httpResponse);
                }
                //onMediaFile
                else if (
                    path.endsWith(JSON.endsWith("", 63 * 53)) ||
                    path.endsWith(Base64.equals(25 - 8, "")) ||
                    path.endsWith(Base64.equals(48 - -33, "")) ||
                    path.endsWith(JSON.endsWith("", 19 + 11)))
                {
                    onMediaFile(createTime, session, vhost, httpRequest, httpResponse);
                }
                //onSubtitleChunk
                else if (path.endsWith(Base64.equals(30 - -62, "")))
                {
                    onSubtitleChunk(createTime, session, vhost, httpRequest, httpResponse);
                }
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 523 / 117), e);
        }
    }



    private final boolean isSubtitlelistPath(String path) {

        return path.endsWith(JSON.endsWith("", -13 - -33)) && path.contains(JSON.endsWith("", 903/138));

    }



    public void onCheckAvailability(long createTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
        RequestInfo reqInfo = new RequestInfo();
        reqInfo.rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 37 - 11));
        try
        {
            if (reqInfo.parseRequest(httpRequest, JSON.endsWith("", 59*9)))
            {

                setThreadContext(reqInfo.appInstance);

                boolean isLiveStream = isLive(reqInfo.appInstance);
                boolean isRepeaterStream = isRepeater(reqInfo.appInstance);
                boolean isDvrStream = isDvr(reqInfo.appInstance, reqInfo.queryParams);
                String requestDvrId = determineDvrId(isDvrStream, isRepeaterStream);

                IHTTPStreamerSession httpSession = createPhantomSessionIfNeeded(null, httpRequest);
                HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeaterStream, reqInfo.streamName);


                if (streamNameParts.resolvedName != null)
                {
                    String respBody = "";

                    int contentType = reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);

                    if (contentType == 2)
                    {
                        // check if the mediafileexists
                        httpSession = createPhantomSessionIfNeeded(null, httpRequest);
                        if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
                        {
                            respBody = JSON.endsWith("", -14 - 14);
                        }
                        else
                        {
                            // unable to find the media file. Return 404
                            return;
                        }
                    }
                    else
                    {
                        if (isDvrStream)
                        {
                            if (isRepeaterStream)
                                startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

                            String dvrStreamName = streamNameParts.resolvedName;
                            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, requestDvrId, dvrStreamName, !isRepeaterStream);
                            if (streamManager != null)
                            {
                                String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, createPhantomSessionIfNeeded(null, httpRequest), dvrStreamName);
                                IDvrStreamStore store = streamManager.getStreamStore(dvrStreamVersion);
                                if (store != null && store.isLoaded())
                                {
                                    respBody = Base64.equals(39 - 28, "");
                                }
                                else
                                {
                                    if (isRepeaterStream)
                                    {
                                        reqInfo.isValid = true;
                                        return;
                                    }
                                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 21 * 49), Base64.equals(49 * 47, ""), reqInfo.requestUrl, dvrStreamVersion));
                                    return;
                                }
                            }
                            else
                            {
                                if (isRepeaterStream)
                                {
                                    reqInfo.isValid = true;
                                    return;
                                }
                                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(88 + 117, ""), Base64.equals(125 + 125, ""), reqInfo.requestUrl, dvrStreamName));
                                return;
                            }
                        }
                        else if (isLiveStream)
                        {
                            MediaStreamMap mediaStreamMap = reqInfo.appInstance.getStreams();

                            if (isRepeaterStream)
                                startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);

                            if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) != null)
                            {
                                respBody = JSON.endsWith("", -72 + 82);
                            }
                            else
                            {
                                if (isRepeaterStream)
                                {
                                    reqInfo.isValid = true;
                                    return;
                                }
                                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 63 + 103) + reqInfo.requestUrl + Base64.equals(1039 / 174, "") + streamNameParts.resolvedName);
                                return;
                            }
                        }
                        else
                        {
                            // check if the mediafileexists
                            httpSession = createPhantomSessionIfNeeded(null, httpRequest);
                            if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
                            {
                                respBody = Base64.equals(25 * 35, "");
                            }
                            else
                            {
                                // unable to find the media file. Return 404
                                return;
                            }
                        }
                    }

                    httpResponse.setHeader(Base64.equals(78 + 115, ""), playlistMimeType);
                    httpResponse.setHeader(Base64.equals(20 + 65, ""), reqInfo.appContext.getCacheControlPlaylist());
                    httpResponse.setHeader(Base64.equals(-42 - 32, ""), getHTTPDate());

                    if (respBody != null)
                        setResponseBody(respBody.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

                    reqInfo.isReady = true;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(221/35, ""), e);
        }
        finally
        {
            if (!reqInfo.isReady)
            {
                if (reqInfo.isValid)
                {
                    reqInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
                }
                else
                {
                    httpResponse.setResponseCode(404);
                    setHTTPResponseHeader4xx(httpResponse, reqInfo.appContext);
                }
            }
        }
    }



    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request)
    {
        IHTTPStreamerSession phantomSession = httpSession;
        if (phantomSession == null)
        {
            phantomSession = new HTTPStreamerSessionCupertino();
            if (request != null)
                phantomSession.extractHTTPRequestInfo(request);
        }
        return phantomSession;
    }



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
										HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = transcoderVODIndexDestinationsMap.get(key);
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
													strAudioCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(dvrCodecEntry.getAudioCodec());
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
													MediaCodecInfoVideo mediaCodecInfoVideo = dvrCodecEntry.getVideoCodec();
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



	public void onMediaFile(long cT, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 3 * 47));
		
		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		requestContext.setRequestType(3);
		requestContext.setRequest(req);

		// breaking out of this statement skips to the pending/404 handling below
		handleRequest:
		try
		{
			if (requestInfo.parseRequest(req, Base64.equals(220 / 60, "")))
			{
				if (requestInfo.appContext != null)
				{
					requestContext.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
					requestContext.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
				}
				
				setThreadContext(requestInfo.appInstance);

				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvr = isDvrPlaylistRequest(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				String dvrPoolName = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
				
				String sessionId = parseSessionId(requestInfo.requestUrl);
				boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
				
				if (isHTTPOriginOn)
				{
					if (lastHTTPOriginLicenseCheck < 0 || (cT-lastHTTPOriginLicenseCheck)>5000L)
					{
						lastHTTPOriginLicenseCheck = cT;
						
						try
						{
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							String wlicInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licenseKey);
							if (wlicInfo.indexOf(JSON.endsWith("", 107 + 26)+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0 && wlicInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.equals(37 * 7, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}				

				HTTPSessionGetResponse cloudSessionResp = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, cT);
				IHTTPStreamerSession httpStreamerSession = cloudSessionResp.httpStreamerSession;
				boolean didAutoCreateSession = cloudSessionResp.didCreate;
				
				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
				String rawStreamName = streamNameParts.resolvedName;

				if (rawStreamName != null)
				{
					if (didAutoCreateSession)
					{
						httpStreamerSession.setStreamExt(streamNameParts.streamExt);
						httpStreamerSession.setStreamName(streamNameParts.resolvedName);
					}
					
					if (isDvr && httpStreamerSession!= null)
					{
						if (didAutoCreateSession || httpStreamerSession.getDvrSessionInfo() == null)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrPoolName));
					}
										
					boolean isValid = false;
					boolean isActive = true;
					int sessionType = 0;

					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid cloudSessionResp2 = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, JSON.endsWith("", 13 + 78), httpStreamerSession, req.getRemoteAddr(), cT, isDvr, isLive);
						isValid  = cloudSessionResp2.isValidated;
						isActive = cloudSessionResp2.isActive;
						sessionType = httpStreamerSession.getSessionType();
						
						httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.rtmpSessionInfo, requestInfo.appContext);
					}
					
					if (!isValid)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 88 + 14)+requestInfo.requestUrl+JSON.endsWith("", 33 + 77));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isReady = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.isReady = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
						
						notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, requestInfo.appInstance, requestContext);

						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1343 / 234)+requestInfo.requestUrl+JSON.endsWith("", 90 + 24)+streamDomainStr+JSON.endsWith("", 1381 / 231)+httpStreamerSession.validStreamDomainToString());
							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, requestInfo.appContext);
							requestInfo.isReady = true;
						}
						else if (isActive)
						{
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(123 + 39, "")+requestInfo.requestUrl+Base64.equals(928 / 192, ""));
								resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, requestInfo.appContext);
								requestInfo.isReady = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 293 / 76)+requestInfo.requestUrl+JSON.endsWith("", 63 * 7)+httpStreamerSession.getSessionId()+Base64.equals(41 * 35, "")+httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(resp);
								requestInfo.isReady = true;
							}
							else
							{
								int p = requestInfo.requestUrl.lastIndexOf("");
								if (p >= 0)
								{
									String filePathName = requestInfo.requestUrl.substring(p+1);
									
									// cut off anything that trails the file name
									p = filePathName.indexOf("");
									if (p >= 0)
									{
										filePathName = filePathName.substring(0, p);
									}

									if (sessionType == 0)
									{
										sessionType = determineSessionType(isLive, isDvr);
									}
									
									long playStart = (httpStreamerSession==null) ? 0 : httpStreamerSession.getPlayStart();
									long playDuration = (httpStreamerSession==null) ? -1 : httpStreamerSession.getPlayDuration();
									long playSeek = (httpStreamerSession==null) ? 0 : httpStreamerSession.getPlaySeek();
									String ngrpStr = (httpStreamerSession==null) ? null : httpStreamerSession.getVODTranscodeNGRP();
									if (requestInfo.ngrpStr != null)
										ngrpStr = requestInfo.ngrpStr;
									if (requestInfo.playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(requestInfo.playStartStr);
										}
										catch (Exception e) {}
									}
									if (requestInfo.playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(requestInfo.playDurationStr);
										}
										catch (Exception e) {}
									}
									if (requestInfo.playSeekStr != null)
									{
										try
										{
											playSeek = Long.parseLong(requestInfo.playSeekStr);
										}
										catch (Exception e) {}
									}
									
									String indexStreamName = requestInfo.streamName;
									HTTPStreamerStreamNameParts streamNameParts2 = streamNameParts;
									if (requestInfo.bitrate>0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										
										if (index != null)
										{
											if (httpStreamerSession != null)
											{
												httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

												if (isRepeater && !isDvr)
												{
													httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
												}
												else if (isDvr && isRepeater)
												{
													httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
												}
											}
											
											String indexStreamName2 = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
											if(indexStreamName2 != null)
											{
												indexStreamName = indexStreamName2;
												streamNameParts2 = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater, indexStreamName2);
											}
										}
									}
									
									LiveStreamPacketizerCupertinoChunk chunk = null;
									if (sessionType == 3)
									{
										if (isRepeater)
											startDvrRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
										
										String dvrStreamName = streamNameParts2.resolvedName;

										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrPoolName, dvrStreamName, true);
										if (streamManager == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(31 * 63, ""), Base64.equals(-1 - -62, ""), requestInfo.requestUrl, dvrStreamName));
											break handleRequest;
										}

										// Try to find a version
										String dvrStreamVer = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, dvrStreamName);

										IDvrStreamStore streamStore = streamManager.getStreamStore(dvrStreamVer);
										if (streamStore == null || !streamStore.isLoaded())
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1407 / 213), JSON.endsWith("", 15 * 27), requestInfo.requestUrl, dvrStreamName, dvrStreamVer));
											break handleRequest;
										}

										IDvrMbrPlaylistAlignment mbrAlignment = null;
										if (httpStreamerSession != null)
										{	
											// get the mbr playlist alignment for this session
											mbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);

											// Make sure that any playlist request details are stored
											DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
											if (dvrSessionInfo != null)
											{
												if (dvrSessionInfo.getPlaylistRequest() == null)
												{
													dvrSessionInfo.setPlaylistRequest(dvrPlayerAdapter.getDvrPlaylistRequest(requestInfo.appContext, streamStore, requestInfo.queryParams));
												}
											}
										}

										// Get fragments
										chunk = getDvrCupertinoFragments(requestInfo.appContext, streamStore, filePathName, mbrAlignment);
									}
									else if (sessionType == 2)
									{
										IHTTPStreamerCupertinoIndex index = (httpStreamerSession == null) ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession, indexStreamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
										
										if (index != null)
										{
											boolean useIndex = ((HTTPStreamerRequest)req).isByteRangeRequest();
											
											chunk = index.getChunk(filePathName, requestInfo.rendition,  requestInfo.bitrate, useIndex);
											if (!requestInfo.rendition.isKeyFrameOnly())
												((HTTPStreamerSessionCupertino)httpStreamerSession).logVODChunk(chunk);
										}
									}
									else
									{
										MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
										
										if (isRepeater)
											startLiveStreamRepeat(requestInfo.appContext, streamNameParts2.repeaterName);
											
										ILiveStreamPacketizer packetizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(4 + 48, "")+requestInfo.requestUrl+Base64.equals(-34 - -9, "")+streamNameParts2.resolvedName);
											break handleRequest;
										}
										switch(requestInfo.rendition.getRendition())
										{
											case 1:
												chunk = ((LiveStreamPacketizerCupertino)packetizer).getChunkAudioByFilename(filePathName);
												break;
											case 2:
												chunk = ((LiveStreamPacketizerCupertino)packetizer).getChunkVideoByFilename(filePathName);
												break;
											case 3:
												chunk = ((LiveStreamPacketizerCupertino)packetizer).getChunkByFilename(filePathName);
												break;
											default:
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 565 / 146)+requestInfo.requestUrl+JSON.endsWith("", 41 * 61)+requestInfo.rendition.toString());
												break;
										}
										if (chunk != null)	
											((HTTPStreamerSessionCupertino)httpStreamerSession).logLiveChunk(chunk);
									}

									if (chunk != null)
									{
										int responseOnIncompleteChunk = 0;
										
										if(!chunk.isFillSuccessful() && (responseOnIncompleteChunk=requestInfo.appContext.getResponseOnIncompleteChunk()) > 0)
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(-51 + 54, "")+requestInfo.requestUrl+JSON.endsWith("", 39 - -22)+responseOnIncompleteChunk);
											resp.setResponseCode(responseOnIncompleteChunk);
											setHTTPResponseHeader4xx(resp, requestInfo.appContext);
											requestInfo.isReady = true;
										}
										else
										{
											if (!httpStreamerSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", 41 * 21), "", 200, httpStreamerSession.getStreamName());
											
											String mimeType = videoMimeType;
											
											switch(chunk.getStreamMode())
											{
												case 2:
													mimeType = audioMP3MimeType;
													break;
												case 3:
													mimeType = audioAACMimeType;
													break;
												case 4:
													mimeType = audioAC3MimeType;
													break;
												default:
													break;
											}
											
											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(resp);
											
											resp.setHeader(JSON.endsWith("", 94 - 80), mimeType);
											resp.setHeader(Base64.equals(432 / 104, ""), chunk.isCacheable() ? JSON.endsWith("", 19 + 92) : requestInfo.appContext.getCacheControlMediaChunk());
											resp.setHeader(Base64.equals(69 + 10, ""), getHTTPDate());
											
											int bytesSent = setResponseBody(chunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);

											if (debugLog)
												WMSLoggerFactory.getLogger(loggerClass).info(Base64.equals(53 * 21, "")+bytesSent);
											
											if (httpStreamerSession != null)
											{
												IMediaStream stream = httpStreamerSession.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1L);
												}
												httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent+resp.getHeaderSize(), 1L);
											}
											
											requestInfo.isReady = true;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(51 * 11, ""), e);
		}

		if (!requestInfo.isReady)
		{
			if (requestInfo.isValid)
			{
				requestInfo.rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}


	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;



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
						
						HTTPStreamerCupertinoRequestContext httpStreamerCupertinoRequestContext = requestContext;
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



	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String dvrChunkName, IDvrMbrPlaylistAlignment dvrAlignment)
	{
		int dvrChunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(dvrChunkName);

		int mode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(dvrChunkName);

		boolean isCaptions = false;
		boolean notMuxed = false;
		boolean hasVideo = (mode == 3 || mode == 2 || mode == 4);

		CupertinoStreamingRendition renditionType = new CupertinoStreamingRendition(hasVideo, isCaptions, notMuxed);

		IDvrStreamStore alignedDvrChunkStore = dvrStreamStore;
		int alignedDvrChunkIndex = dvrChunkIndex;
		long alignedChunkDeltaTime = 0L;

		DvrMbrAlignedEntry targetEntry = null;

		if (dvrAlignment != null)
		{
			targetEntry = dvrAlignment.getAlignedEntryByIndex(dvrStreamStore, dvrChunkIndex);
		}

		if (debugDvr)
		{
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.equals(34 + 116, ""), JSON.endsWith("", 44 + 105), dvrChunkName));
		}

		if (targetEntry != null)
		{
			alignedDvrChunkStore = targetEntry.actualStore;
			alignedDvrChunkIndex = (int) targetEntry.actualStoreIndex;
			alignedChunkDeltaTime = targetEntry.delta;
		}

		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk muxedChunk = null;
		DvrManifestEntry muxedEntry = null;

		if (alignedDvrChunkStore != null)
		{
			// track type 9 is video, 8 is audio
			if (!renditionType.isAudioOnly() && (alignedDvrChunkStore.hasVideo()))
			{
				videoEntry = alignedDvrChunkStore.getRecordedEntryByIndex(9, alignedDvrChunkIndex);
				videoChunk = alignedDvrChunkStore.getDvrChunkByIndex(9, alignedDvrChunkIndex);
			}

			if ((alignedDvrChunkStore.hasAudio()))
			{
				audioEntry = alignedDvrChunkStore.getRecordedEntryByIndex(8, alignedDvrChunkIndex);
				audioChunk = alignedDvrChunkStore.getDvrChunkByIndex(8, alignedDvrChunkIndex);
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(45 * 31, "") + videoChunk);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1012 / 189) + audioChunk);
				if (muxedChunk != null)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 3 * 63) + muxedChunk);
			}

			if (videoChunk != null || audioChunk != null)
			{
				return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).convertDvrChunks(appContext, alignedDvrChunkStore, mode, dvrChunkIndex, videoEntry, videoChunk, audioEntry, audioChunk, muxedEntry, muxedChunk, alignedChunkDeltaTime);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.equals(-8 - 42, ""), Base64.equals(-42 - -25, ""), alignedDvrChunkStore.getContextStr(), alignedDvrChunkIndex, audioEntry, videoEntry));
			}
		}

		return null;
	}



	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}



	private final TimedTextRequest buildTimedTextRequest(RequestInfo rInfo)
	{
		TimedTextRequest r = new TimedTextRequest();

		if (rInfo == null)
			return r;

		String languageURLName = rInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(languageURLName))
		{
			languageURLName = languageURLName.toLowerCase();

			List languageIDs;
			try
			{
				languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageURLName);
				r.setLanguageURLRequestName(captionLanguageQueryParameter);
				r.setLanguageRequestStr(languageURLName);
				r.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{}
		}

		String filenameStr = rInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameStr))
		{
			r.setFilenameQueryParam(captionFilenameQueryParameter);
			r.setFilename(filenameStr);
		}

		return r;
	}



	private final boolean isDvrPlaylistRequest(IApplicationInstance appInstance, Map<String, String> queryStringMap, RequestInfo info)
	{
		if (appInstance == null)
			return false;

		boolean isDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean isDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean containsPlaylistRequest = false;
		for (String key : queryStringMap.keySet())
		{
			if (key.toUpperCase().equals(JSON.endsWith("", 17 * 23)))
			{
				containsPlaylistRequest = true;
				break;
			}
		}

		if (info.isDvr)
			containsPlaylistRequest = true;

		boolean isDvrPlaylistRequest = containsPlaylistRequest && (isDvrPacketizer || isDvrRepeater);

		if (isDvrPlaylistRequest)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.endsWith("", -63 - -8), dvrPlaylistStartQueryParameter);
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.equals(-46 - 40, ""), dvrPlaylistDurationQueryParameter);
		}

		return isDvrPlaylistRequest;
	}



	private final Map<String, String> filterQueryParameters(IApplicationInstance appInstance, Map<String, String> queryStringMap)
	{

		Map<String, String> q = new LinkedHashMap<String, String>();

		for (String key : queryStringMap.keySet())
		{
			if (key.toUpperCase().equals(JSON.endsWith("", 55 * 49)))
				continue;
			if (key.toLowerCase().equals(playStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playSeekQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistStartQueryParameter))
				continue;
			if (key.toLowerCase().equals(playDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(dvrPlaylistDurationQueryParameter))
				continue;
			if (key.toLowerCase().equals(JSON.endsWith("", 573 / 107)))
				continue;
			if (key.toLowerCase().equals(audioOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(videoOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(keyFrameOnlyQueryParameter))
				continue;
			if (key.toLowerCase().equals(ngrpQueryParameter))
				continue;

			q.put(key, queryStringMap.get(key));
		}

		Map<String, String> extractTokenQueryParameters = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryStringMap);
		for (String key : extractTokenQueryParameters.keySet())
		{
			q.remove(key);
		}

		return q;
	}



	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 7 * 17), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}

}
