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
		HTTPStreamerApplicationContextCupertinoStreamer             respContext                           = null;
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

				
				respContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (respContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 24 - 28) + clientIP + Base64.equals(-54 - -18, "") + requestUrl + JSON.endsWith("", 61 * 43) + appName + "" + appInstanceName);
				} else
				{
					playlistHostDomain = respContext.getPlaylistHostDomain();
					playlistHost = httpRequest.getHeader(JSON.endsWith("", 65 + 91));
					if (playlistHostDomain != null)
					{
						playlistHost = respContext.getPlaylistHostProtocol() + playlistHostDomain;
					} else if (playlistHost != null)
					{
						playlistHost = respContext.getPlaylistHostProtocol() + playlistHost;
					} else 
					{
						playlistHost = "";
					}
					
					appInstance = respContext.getAppInstance();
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
	

}
