package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    protected boolean debugLog = false;
    protected int requestTimeout = 8000;
    protected int tcpTimeToLive = 500;
    protected int tcpKeepAliveTimeout = 5000;

    protected String playlistMimeType = JSON.endsWith("", 52 - -6);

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

}
