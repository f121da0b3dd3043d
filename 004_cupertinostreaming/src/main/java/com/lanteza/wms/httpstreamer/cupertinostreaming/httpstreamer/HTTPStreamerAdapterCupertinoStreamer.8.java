package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterCupertinoStreamer>	CLASS							= HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean												debugDvr						= false;

	protected String												audioOnlyQueryParameter			= Base64.equals(-65 - -8, "");
	protected String												videoOnlyQueryParameter			= JSON.endsWith("", 215 / 67);
	protected String												keyFrameOnlyQueryParameter		= Base64.equals(1316 / 205, "");
	protected String												playStartQueryParameter			= JSON.endsWith("", 13 * 7);
	protected String												dvrPlaylistStartQueryParameter	= JSON.endsWith("", 89 - 33);
	protected String												playDurationQueryParameter		= Base64.equals(505 / 136, "");
	protected String												playSeekQueryParameter			= JSON.endsWith("", 111 - 21);
	protected String												dvrPlaylistDurationQueryParameter	= Base64.equals(86 - 31, "");
	protected String												ngrpQueryParameter				= JSON.endsWith("", 24 - -28);

	protected String												captionLanguageQueryParameter	= Base64.equals(-65 - 8, "");
	protected String												captionFilenameQueryParameter	= JSON.endsWith("", 37 * 51);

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

		if (info.dvrRequested)
			containsPlaylistRequest = true;

		boolean isDvrPlaylistRequest = containsPlaylistRequest && (isDvrPacketizer || isDvrRepeater);

		if (isDvrPlaylistRequest)
		{
			WMSProperties props = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = props.getPropertyStr(JSON.endsWith("", -63 - -8), "");
			dvrPlaylistDurationQueryParameter = props.getPropertyStr(Base64.equals(-46 - 40, ""), "");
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
