/*
 * Serves as the common base for HTTP streaming adapters. It matches request URLs against
 * configured filters, finds application contexts and sessions under vhost locks, and admits
 * sessions through the application instance's connection counter. It also creates and names the
 * play stream, resolves stream names, and writes response bodies with byte-range and HEAD
 * handling. init must run after setHTTPStreamerItem and setVHost, because it reads both and
 * captures the shared session lock that getOrCreateSession and markSessionValid synchronize on.
 * Each connection-counter call gets a byte array built from ModuleConnect.key, and private verify
 * methods recompute the expected bytes and compare them.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	/**
	 * Class used as the logger key by most log calls in this file and by the nested filter.
	 */
	private static final Class<HTTPStreamerAdapterBase> ownClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	/**
	 * Each play, seek, DVR playlist, duration and NGRP query-string key is the same constant as
	 * the matching property name, so changing a PROP_ value changes the query key too.
	 */
	public static final String QUERYSTR_PLAYSTART = PROP_PLAY_START_QUERY_PARAMETER;
	public static final String QUERYSTR_PLAYSEEK = PROP_PLAY_SEEK_QUERY_PARAMETER;
	public static final String QUERYSTR_DVRPLAYLISTSTART = PROP_DVR_PLAYLIST_START_QUERY_PARAMETER;
	public static final String QUERYSTR_PLAYDURATION = PROP_PLAY_DURATION_QUERY_PARAMETER;
	public static final String QUERYSTR_DVRPLAYLISTDURATION = PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER;
	public static final String QUERYSTR_NGRP = PROP_TRANSCODE_NGRP_QUERY_PARAMETER;
	
	public static final String DATEFORMAT = "";
	
	/**
	 * setProperties merges into this object instead of replacing it, so getProperties keeps
	 * returning the same instance for the adapter's lifetime.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Must be set before init; init and getIdleFrequency dereference it.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;

	/**
	 * Classifies a request pattern once, in the constructor, into a filter type plus the text to
	 * compare, so matches only has to do one string test per URL. A pattern that fits none of the
	 * recognised forms stays FILTER_UNKNOWN: a warning is logged and it never matches. The
	 * constructor never assigns FILTER_REGEX.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// The check for a marker at both ends runs before the single-end checks, so a pattern
			// marked at both ends becomes a contains filter and not an ends-with filter.
			if (pattern.equals(""))
				filterType = FILTER_MATCHALL;
			else if (pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Drops the first and last character. A 7-character pattern yields its 5 inner
				// characters as the text to search for.
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Drops one leading character; what remains is the suffix that URLs must end with.
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Drops one trailing character; what remains is the prefix that URLs must start
				// with.
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
				WMSLoggerFactory.getLogger(ownClass).warn(com.lanteza.util.Base64.equals(59 * 51, "") + pattern);
		}
		
		/**
		 * Returns false for FILTER_UNKNOWN and FILTER_REGEX, so such filters never accept a URL.
		 */
		final boolean matches(String url)
		{
			// TODO: add regex matching
			switch(filterType)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_ENDSWITH:
					return url.endsWith(matchText);
				case FILTER_STARTSWITH:
					return url.startsWith(matchText);
				case FILTER_CONTAINS:
					return url.indexOf(matchText) >= 0;
				case FILTER_REGEX:
					// NOT IMPLEMENTED
					break;
			}
			return false;
		}
	}
	
	/**
	 * Filled by init in configuration order and scanned by canHandle. If it stays empty, canHandle
	 * rejects every URL.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * Copied from the streamer item in init and used by isLive, isRepeater, startLiveStreamRepeat
	 * and markSessionValid for non-DVR sessions.
	 */
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
    /**
     * DVR packetizer and repeater names come from static lookups. This class never reassigns them,
     * and isDvr, isRepeater, startDvrRepeat and markSessionValid read them.
     */
    protected String dvrPacketizer = com.lanteza.util.JSON.endsWith("", -54 - 41);
    protected String dvrRepeater = com.lanteza.util.JSON.endsWith("", 7 - 27);
	
	/**
	 * Sessions start with newSessionTimeout, 3000 ms. markSessionValid switches a session to
	 * validSessionTimeout once the connection counter admits it. init can override both from
	 * properties.
	 */
	protected int newSessionTimeout = 3*1000;
	protected int validSessionTimeout = 3*1000*4;		// default to 12 seconds
	
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	
	/**
	 * Looks first in the session's DvrSessionInfo cache for the version mapped to this name. On a
	 * miss it asks the DVR player adapter and stores any non-null answer back in the session, so
	 * later requests for the same name skip the adapter. A null session or missing DvrSessionInfo
	 * means nothing is cached. If the adapter fails, the result is null.
	 */
	protected java.lang.String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, java.lang.String ce_name) {
        String streamVersion = null;
        DvrSessionInfo dvrSessionInfo = null;
        if (httpSession != null)
            dvrSessionInfo = httpSession.getDvrSessionInfo();

        if (dvrSessionInfo != null) {
            streamVersion = dvrSessionInfo.getStreamVersionName(ce_name, false);
        }
        if (streamVersion == null) {
        // We found no stream in DvrSessionInfo attached to the current session. Have to fetch it from IDvrPlayerAdapter
            streamVersion = determineDvrStreamVersion(null, streamManager, ce_name);
            if (streamVersion != null && dvrSessionInfo != null) {
                dvrSessionInfo.putStreamVersionMapping(ce_name, streamVersion);
            }
        }
        return streamVersion;
    }

    /**
     * Delegates to dvrPlayerAdapter and records the result in versionMap only when the name, the
     * result and the map are all non-null. Any exception is logged with the manager's context
     * string and the name, and null is returned.
     */
    protected java.lang.String determineDvrStreamVersion(java.util.Map<String, String> versionMap, IDvrStreamManager streamManager, java.lang.String ce_name){
    	java.lang.String streamVersion = null;
		try {
			streamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, ce_name);
			if (ce_name != null && streamVersion != null && versionMap != null) {
        		versionMap.put(ce_name, streamVersion);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).error(java.lang.String.format(com.lanteza.util.JSON.endsWith("", 3 + 118), com.lanteza.util.JSON.endsWith("", 427 / 95), streamManager.getContextStr(), ce_name), e);
		}
		return streamVersion;
	}

	/*
	 forces the streamer to use an GMT format on the HTTP header
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(com.lanteza.util.JSON.endsWith("", 33 * 15), com.lanteza.util.SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Not assigned anywhere in this class; determineDvrStreamVersion reads it.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Keys present here but absent from the argument survive, and keys in the argument
		// overwrite existing values.
		this.properties.putAll(properties);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Splits the item's request filter into QuickFilters, copies the packetizer, repeater and
	 * adapter names, captures the shared session lock, then reads timeout and stream-type
	 * overrides, falling back to the current values. Each call appends filters without clearing
	 * the list, so a second call duplicates them.
	 */
	@Override
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				String requestArray[] = requestFilter.split(com.lanteza.util.Base64.equals(86 + 87, ""));
				for(int i=0; i<requestArray.length;i++)
				{
					// Entries that are blank after trimming are skipped, so leading, trailing or
					// doubled separators add no filter.
					String requestPattern = requestArray[i].trim();
					if (requestPattern.length() > 0)
						filters.add(new QuickFilter(requestPattern));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		httpStreamerAdapterName = httpStreamerItem.getName();
		// Captured once here; getOrCreateSession and markSessionValid synchronize on this field,
		// so they need init to have run first.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();
		
		// get properties
		WMSProperties props = getProperties();
		newSessionTimeout = props.getPropertyInt(com.lanteza.util.JSON.endsWith("", 730 / 235), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(com.lanteza.util.JSON.endsWith("", 39 * 31), validSessionTimeout);

		// These two strings become the stream type that markSessionValid passes to createStream,
		// chosen by whether the instance is a repeater.
		streamTypeBaseStr = props.getPropertyStr(com.lanteza.util.Base64.equals(477 / 77, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(com.lanteza.util.Base64.equals(34 + 72, ""), streamTypeRepeaterStr);
	}
	
	/**
	 * Returns dvrPacketizer for DVR requests and null in every other case, live or not.
	 */
	protected java.lang.String determineDvrId(boolean isDvr, boolean isLive){
		java.lang.String determinedDvrId = null;
		if (isDvr)
			determinedDvrId = dvrPacketizer;
		else if (isLive)
			determinedDvrId = null;
		return determinedDvrId;
	}
	
	/**
	 * DVR takes precedence over the play flag. For example, isPlay true and isDvr true gives 3,
	 * isPlay true alone gives 1, and neither gives 2.
	 */
	protected int determineSessionType(boolean isPlay, boolean isDvr){
		return isDvr ? 3 : (isPlay ? 1 : 2);
	}
	
	/**
	 * Returns true only when the app instance has the DVR packetizer or DVR repeater and the query
	 * has the DVR key. A null app instance gives false; queryParams must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryParams){
		boolean isDvr = false;
		if (appInstance == null)
			return isDvr;
		boolean dvrEnabled = appInstance.containsLiveStreamPacketizer(dvrPacketizer) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
		boolean needDvr = false;
        for(java.lang.String queryParam : queryParams.keySet()) {
            // Only the query key is upper-cased before the exact comparison, so the matching is
            // case-insensitive only if the constant compared against is upper-case.
            if (queryParam.toUpperCase().equals(com.lanteza.util.Base64.equals(57 * 43, ""))){
            	needDvr = true;
            	break;
            }
        }
        if (needDvr && dvrEnabled)
        	isDvr = true;
        return isDvr;
	}

	/**
	 * Builds a new map holding every query entry except the DVR key, compared the same way as in
	 * isDvr; the input map is left unchanged.
	 */
	protected java.util.Map<String, String> getQueryMapNoDvr(java.util.Map<String,String>queryParams) {
		Map<java.lang.String, java.lang.String> queryMapNoDvr = new HashMap<java.lang.String, java.lang.String>();
        for(java.lang.String queryParam : queryParams.keySet())
            if (!queryParam.toUpperCase().equals(com.lanteza.util.Base64.equals(106 - 75, ""))) {
        		queryMapNoDvr.put(queryParam, queryParams.get(queryParam));
            }
        return queryMapNoDvr;
	}

	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String id)
	{
		ID = id;
	}
	
	/**
	 * True when the instance has either the live packetizer or the live repeater; the DVR names
	 * are not considered here.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLive = false;
		if (appInstance.containsLiveStreamPacketizer(liveStreamPacketizer))
			isLive = true;
		else if (appInstance.containsLiveStreamPacketizer(liveStreamRepeater))
			isLive = true;
		return isLive;
	}
	
	/**
	 * True when the instance has either the live repeater or the DVR repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean isRepeater = false;
		if (appInstance.containsLiveStreamPacketizer(liveStreamRepeater))
			isRepeater = true;
		else if (appInstance.containsLiveStreamPacketizer(dvrRepeater))
			isRepeater = true;
		return isRepeater;
	}

	@Override
	public boolean canHandle(String url)
	{
		// Returns on the first matching filter, so filter order affects only how many tests run,
		// not the result.
		for(QuickFilter filter : filters)
		{
			if (filter.matches(url))
				return true;
		}
		return false;
	}
	
	/**
	 * When the context defines a repeater media caster, calls acquireAndRelease for the stream
	 * with the live packetizer and repeater names. Without a definition it does nothing.
	 * Exceptions are logged and not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String streamBaseName)
	{
		try
		{
			MediaCasterItem item = appContext.getRepeaterMediaCasterDef();
			if (item != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamBaseName, liveStreamPacketizer, liveStreamRepeater, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.equals(626 / 154, ""), e);
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String streamBaseName)
	{
		try
		{
			MediaCasterItem item = appContext.getRepeaterMediaCasterDef();
			if (item != null)
			{
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(streamBaseName, dvrPacketizer, dvrRepeater, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(com.lanteza.util.JSON.endsWith("", 9 - 63), e);
		}
	}
	
	/**
	 * Takes the next free index from the instance's stream map and gets a clientless stream there.
	 * markSessionValid passes the stream-type string as the name.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String name)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		int streamIdx = streamMap.getNextStreamIndex();

		IMediaStream stream = streamMap.getStreamClientless(streamIdx, name);
		
		return stream;
	}

	/**
	 * Splits off the extension and cuts the name at a marker unless the parameter marker is
	 * present. It then marks the stream open and playing and names it with the given type. For
	 * repeater streams that have a player, it restarts playback.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamType, boolean isRepeater)
	{
		String streamBaseName = null;
		
		// decodeStreamExtension returns the bare name at index 0 and the extension at index 1,
		// using the supplied default when the name carries none.
		String[] streamSplit = ModuleUtils.decodeStreamExtension(streamName, com.lanteza.util.JSON.endsWith("", 14 - 8));
		streamName = streamSplit[0];
		String streamExt = streamSplit[1];

		// If the parameter marker occurs anywhere in the name, the truncation below is skipped and
		// the full name is kept.
		boolean parmFound = streamName.indexOf(com.lanteza.util.Base64.equals(25 * 43, "")) >= 0;
		
		int idx = streamName.indexOf("");
		if (!parmFound && idx >= 0)
		{
			streamName = streamName.substring(0, idx);
		}
			
		stream.setOpen(true);
		stream.setPlay(true);

		// The base name passed here is always null because streamBaseName is never assigned in
		// this method.
		stream.setName(streamName, streamBaseName, streamExt, streamType, 0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay player = stream.getPlayer();
		// The repeater player is reset, interrupted and then started, in that order; non-repeater
		// streams and streams without a player skip this.
		if (isRepeater && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}
		
	}

	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";
	
	/**
	 * Prints every request header to standard output, not through the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String headerName : req.getHeaderNames())
		{
			String headerValue = req.getHeader(headerName);
			System.out.println(headerName+""+headerValue);
		}
	}

	/**
	 * Splits the referer into pairs and returns the text after the first delimiter of the first
	 * trimmed pair that starts with the session prefix. A null or empty referer, or no such pair,
	 * gives null; a matching pair without the delimiter is passed over.
	 */
	protected String parseSessionId(String referer) {

		if (referer!=null && referer.length()>0) {
		
			String pairs[] = referer.split(com.lanteza.util.JSON.endsWith("", 23 * 15));
			for (int i=0;i<pairs.length;i++)
			{
				String pair = pairs[i].trim();
				if (pair.length()>0 && pair.startsWith(com.lanteza.util.JSON.endsWith("", 116 + 28)))
				{
					int pos = pair.indexOf("");
					if (pos>=0)
						return pair.substring(pos+1);
				}
			}
		}
		return null;

	}
	
	/**
	 * Copies ModuleConnect.key and XORs each byte with a byte of the sinfo value, cycling from an
	 * offset of 11. It hands the copy to the connection counter's acceptConnection under the vhost
	 * application write lock and returns the same array. For example, with a 5-byte value, key
	 * byte 0 uses byte 1 and key byte 4 uses byte 0. Exceptions are logged and the array is still
	 * returned.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] deniedKey = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, deniedKey, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		// BigInteger.toByteArray gives the big-endian two's-complement bytes, which can include a
		// leading sign byte; the modulo keeps every index inside that array.
		byte[] si = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 61 * 13))).toByteArray();
		for (int i = 0; i < deniedKey.length; i++)
			deniedKey[i] ^= si[(i + 11) % si.length];
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		// The write lock is released in the finally block, so a failing counter call cannot leave
		// the vhost locked.
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), deniedKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(com.lanteza.util.Base64.equals(9 + 93, ""), e);
		} finally {
			vhostLock.writeLock().unlock();
		}
		
		return deniedKey;
	}
	
	/**
	 * Same key derivation and locking as acceptNewConnection, but calls rejectConnection with the
	 * given reason code.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int reason)
	{
		byte[] deniedKey = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, deniedKey, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		byte[] si = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(16 - 51, ""))).toByteArray();
		for (int i = 0; i < deniedKey.length; i++)
			deniedKey[i] ^= si[(i + 11) % si.length];
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), reason, deniedKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(com.lanteza.util.JSON.endsWith("", 55 - 25), e);
		} finally {
			vhostLock.writeLock().unlock();
		}
		
		return deniedKey;
	}
	
	/**
	 * Same key derivation and locking as acceptNewConnection, but calls disconnect on the
	 * connection counter.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] deniedKey = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, deniedKey, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		byte[] si = ((BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(77 - 24, ""))).toByteArray();
		for (int i = 0; i < deniedKey.length; i++)
			deniedKey[i] ^= si[(i + 11) % si.length];
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), deniedKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(com.lanteza.util.JSON.endsWith("", 25 * 57), e);
		} finally {
			vhostLock.writeLock().unlock();
		}
		
		return deniedKey;
	}
	
	/**
	 * Passes an unmodified copy of ModuleConnect.key to validateNewConnection under the vhost
	 * write lock. It returns that array only when the counter allows the connection and null when
	 * the counter denies it or throws.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean allowed = false;
		byte[] allowedKey = null;

		allowedKey = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, allowedKey, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		
		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			allowed = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), allowedKey);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(com.lanteza.util.JSON.endsWith("", 5 - 23), e);
		} finally {
			vhostLock.writeLock().unlock();
		}
		
		if (allowed)
			return allowedKey;
		return null;
	}

	
	@Override
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}
	
	/**
	 * Does nothing without an app instance. Otherwise it disconnects through the counter and
	 * verifies the returned bytes; disconnectConnection always returns an array, so verification
	 * always runs.
	 */
	@Override
	public void shutdownSession(IApplicationInstance appInstance,  IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] disconnectKey = disconnectConnection(appInstance, httpSession);
			if (disconnectKey != null)
				verifyDisconnection(disconnectKey);
		}
	}
		
	/**
	 * Maps the stream name to its media caster name, passing null as the middle argument.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Parses the media caster id string and takes its name. If the name contains the marker, it is
	 * decoded back to a stream name; if decoding returns null, the whole input id string is kept,
	 * not the parsed name. Any exception is logged and the input is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamNameMC)
	{
		String resolvedName = streamNameMC;
		try
		{
			String streamName = MediaCasterItem.parseIdString(streamNameMC).getName();
			if (streamName.indexOf(com.lanteza.util.JSON.endsWith("", 903 / 141)) >= 0)
			{
				String unobfuscatedName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
				if (unobfuscatedName != null)
					resolvedName = unobfuscatedName;
			}
			else
			{
				resolvedName = streamName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.equals(58 - 40, ""), e);
		}
		return resolvedName;
	}
	
	/**
	 * Same lookup with deserialize false, so it finds only applications and instances that are
	 * already loaded.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextType)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextType, false);
	}

	/**
	 * Assigned in init from the vhost's session registry and shared by every adapter on that
	 * vhost.
	 */
	protected Object httpSessionLock = null;
	
	/**
	 * Holds the vhost application write lock for the whole lookup. Without deserialize, it returns
	 * null unless the application and instance are already loaded, so it never triggers loading.
	 * With deserialize, getApplication and getAppInstance are called regardless. It returns null
	 * when the instance does not list this adapter's name. Exceptions are logged at info level and
	 * give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextType, boolean deserialize)
	{
		IHTTPStreamerApplicationContext appContext = null;
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			if (deserialize || vhost.isApplicationLoaded(appName))
			{
				
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					if (deserialize || application.isAppInstanceLoaded(appInstanceName))
					{
						appInstance = application.getAppInstance(appInstanceName);					
					}
					else
					{
						// The early return still passes through the finally block, so the lock is
						// released.
						return appContext;
					}
				}
				
				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
						appContext = appInstance.getHTTPStreamerApplicationContext(contextType, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(com.lanteza.util.JSON.endsWith("", 49 * 35) + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}
		
		return appContext;
	}
	
	/**
	 * Returns the existing active session for the request, or creates one, and sets didCreate
	 * accordingly. The domain string joins the stream name, this adapter's protocol name and, when
	 * isHTTPOrigin is set, a host marker. httpOrigin alone decides whether that domain selects the
	 * session id. Every returned session is touched with curTime.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest request, IHTTPSessionFactory factory, IHTTPStreamerApplicationContext appContext, String requestedSessionId, String ce_name, boolean httpOrigin, boolean isHTTPOrigin, long curTime)
	{
		String sessionId = requestedSessionId;
		
		HTTPSessionGetResponse sessionResponse = new HTTPSessionGetResponse();

		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();

		String hostReqStr = isHTTPOrigin?com.lanteza.util.Base64.equals(41 - 38, ""):"";
		
		String domain = ce_name+""+HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())+hostReqStr+"";
		
		if (sessionId == null)
		{
			// Connection-based requests reuse the session id already recorded on the pending RTMP
			// request, and didCreate is set whenever such an id is found.
			if (request instanceof HTTPStreamerRequest)
			{
				// for protocols that use a connection always get the session created for the request
				sessionId = ((HTTPStreamerRequest)request).getRTMPRequest().getHTTPPendingRequestSessionId();
				if (sessionId != null)
					sessionResponse.didCreate = true;
			}
		}

		// The lookup and creation run under the shared session lock, so two concurrent requests
		// for the same id cannot both create and register a session.
		synchronized (httpSessionLock)
		{
			if (httpOrigin)
				sessionId = httpSessions.httpOriginIdToSessionId(domain);

			sessionResponse.httpStreamerSession = httpSessions.getSession(sessionId, true);
			// A session that exists but is no longer active is treated as missing, so a
			// replacement is created.
			if (sessionResponse.httpStreamerSession != null && !sessionResponse.httpStreamerSession.isActive())
				sessionResponse.httpStreamerSession = null;
			
			if (sessionResponse.httpStreamerSession == null)
			{
				sessionResponse.didCreate = true;
				
				sessionResponse.httpStreamerSession = factory.createHTTPSessionInstance();
				// for HTTP origin the session ID is the one derived from the domain string
				if (httpOrigin)
					sessionResponse.httpStreamerSession.setSessionId(sessionId);
				else
					sessionResponse.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(sessionId));

				sessionResponse.httpStreamerSession.extractHTTPRequestInfo(request);
				sessionResponse.httpStreamerSession.addStreamDomainStr(ce_name);
				sessionResponse.httpStreamerSession.setVHost(vhost);
				// New sessions get the short newSessionTimeout; markSessionValid raises it after
				// validation.
				sessionResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				sessionResponse.httpStreamerSession.setTimeoutSession(true);
				sessionResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				sessionResponse.httpStreamerSession.setAppInstance(appInstance);
	
				sessionResponse.httpStreamerSession.setHTTPOrigin(httpOrigin);
				
				((HTTPStreamerSessionBase)sessionResponse.httpStreamerSession).userHTTPHeaders.putAll(((HTTPStreamerApplicationContextBase)appContext).userHTTPHeaders);
				
				httpSessions.addSession(sessionResponse.httpStreamerSession);
				if (request instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest)request).getRTMPRequest().setHTTPPendingRequestSessionId(sessionResponse.httpStreamerSession.getSessionId());
			}
			
			if (sessionResponse.httpStreamerSession != null)
				sessionResponse.httpStreamerSession.touch(curTime);
		}
		
		return sessionResponse;
	}
	

	/**
	 * Runs the modules' onHTTPStreamerRequest callback; an exception is logged so a failing module
	 * does not abort the request.
	 */
	protected void notifyStreamerRequest(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext requestContext)
	{
		appInstance.getVHost();
		// call any call-backs
		try
		{
			appInstance.getModFunctions().onHTTPStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.equals(31 + 20, ""), e);
		}
	}
	
	/**
	 * Sends four create notifications in order: the vhost session registry, the app instance, the
	 * modules and, if it implements IHTTPSessionNotify, the session itself. Each call has its own
	 * try, so one failure does not skip the later ones.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession newSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			httpSessions.notifySessionCreate(newSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.equals(1198 / 252, ""), e);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(newSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.JSON.endsWith("", 6 + 95), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(newSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.JSON.endsWith("", 32 - -13), e);
		}
		
		if (newSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)newSession).notifyHTTPSessionCreate(appInstance, newSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.JSON.endsWith("", 222 / 36), e);
			}
		}
	}
	
	/**
	 * Under the shared lock it records whether the session is active and validated, then touches
	 * it. Only an active, not yet validated session goes through the connection counter. A denied
	 * session is deactivated and rejected. An admitted session is verified, accepted, registered,
	 * switched to the long timeout, marked validated and given a new configured stream. Outside
	 * the lock it may attach a VOD transcoder session and writes the log entries. The returned
	 * flags reflect the state after any validation.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String originalStreamNameStr, String baseFilename, String streamActionStr, String logTag, IHTTPStreamerSession httpSession, String queryStr, long curTime, boolean isDvr, boolean isPlayback)
	{
		HTTPStreamerSessionValid httpSessionValid = new HTTPStreamerSessionValid();
		
		boolean sendForbidden = false;
		boolean didValidate = false;
		boolean newStreamCreated = false;
		
		IMediaStream stream = null;

		synchronized (httpSessionLock)
		{
			httpSessionValid.isActive = httpSession.isActive();
			httpSessionValid.isValidated = httpSession.isValidated();
			
			httpSession.touch(curTime);
			
			if (!httpSessionValid.isValidated && httpSessionValid.isActive)
			{
				byte[] allowedKey = validateNewConnection(appInstance, httpSession);
				
				if (allowedKey == null)
				{
					// if the new connection was denied; need to expire session
					httpSession.setActive(false);
					// A denied connection is rejected with reason 0 after the session is marked
					// inactive, so later requests see it as inactive and skip validation.
					rejectNewConnection(appInstance, httpSession, 0);
					sendForbidden = true;
				}
				else
				{	
					// The order is fixed: check the key returned by validation, then accept, then
					// check the key returned by acceptance.
					verifyValidatedConnection(allowedKey);
					byte[] acceptedKey = acceptNewConnection(appInstance, httpSession);
					verifyAcceptedConnection(acceptedKey);
					didValidate = true;
				
					appInstance.addHTTPStreamerSession(httpSession);

					// The per-session lock is taken inside the shared session lock, so the timeout
					// and validated flag change together for readers holding the session lock.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)httpSession).setValidated(true);
					}
					
					boolean isRepeater = isRepeater(appInstance);

					// Repeater instances get the repeater stream type and all others the base
					// type, both configurable in init.
					String streamTypePlay = isRepeater?streamTypeRepeaterStr:streamTypeBaseStr;

					stream = createStream(appInstance, streamTypePlay);
					stream.setHTTPStreamerSession(httpSession);

					// A DVR request gives type 3 whether or not it is playback.
					httpSession.setSessionType(determineSessionType(isPlayback, isDvr));
					
					if (isDvr) {
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						stream.setLiveStreamPacketizer(dvrPacketizer);
						stream.setLiveStreamRepeater(dvrRepeater);
					} else {
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						stream.setLiveStreamPacketizer(liveStreamPacketizer);
						stream.setLiveStreamRepeater(liveStreamRepeater);
					}
					

					int contentType = appInstance.getMediaReaderContentType(baseFilename);
					// Content type 2 is the same case that doesFileExist routes to the media-list
					// check; such streams have media caster play turned off.
					if (contentType == 2)
					{
						stream.setMediaCasterPlay(false);
					}

					initStream(appInstance, stream, originalStreamNameStr, streamActionStr, isRepeater);
					
					httpSession.setStream(stream);
					
					httpSessionValid.isActive = httpSession.isActive();
					httpSessionValid.isValidated = httpSession.isValidated();
					
					newStreamCreated = true;
				}
				
			}
		}

		if (didValidate)
		{
			// The transcoder session is created after the shared lock is released, only for
			// validated non-playback requests whose content type is not 2. A null result leaves
			// the session without one.
			if (!isPlayback)
			{
				if (appInstance.getMediaReaderContentType(baseFilename) != 2)
				{
					TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
					
					if (transcoderVODSession != null)
					{
						httpSession.setTranscoderVODSession(transcoderVODSession);						
					}
				}
			}
		}
		
		if (sendForbidden)
		{
			httpSession.updateLoggingValues();
			// The denial entry is logged with code 413 and the session id; the session's logging
			// values are set just before and cleared just after.
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logTag, com.lanteza.util.Base64.equals(82 + 85, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}
		else
		{
			if (didValidate)
			{
				httpSession.updateLoggingValues();
			    WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logTag, JSON.endsWith("", 27 + 3), 200, httpSession.getSessionId());
			    httpSession.clearLoggingValues();			
			}
			
			if (newStreamCreated)
			{
				if (stream != null)
				{
					httpSession.updateLoggingValues();

			    // log new stream activation for the logs
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.equals(-50 - -22, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.equals(26 - -19, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.JSON.endsWith("", 63 - -12), appInstance.getName());
					WMSLoggerFactory.getLogger(ownClass).info(null, stream, com.lanteza.util.JSON.endsWith("", 361 / 88), "", 200, null);

					httpSession.clearLoggingValues();
				}				
			}
		}

		return httpSessionValid;
	}
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.key by XORing each byte with two bytes from
	 * each of two sinfo values, at offsets 3 and 2 in the second and 8 and 1 in the first. The
	 * check passes only when every byte of the array returned by validation equals that value. On
	 * the first mismatch it logs both bytes and ends the JVM with status 1. Because XOR is
	 * order-independent, the order of the four XORs does not change the result.
	 */
	private static void verifyValidatedConnection(byte[] key)
	{
		byte[] k = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, k, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		
		BigInteger b1 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(-46 - -64, ""));
		BigInteger b2 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(784 / 233, ""));
		
		byte[] si = b1.toByteArray();
		byte[] si2 = b2.toByteArray();
		
		for (int i = 0; i < k.length; i++)
		{
			k[i] ^= si2[(i + 3) % si2.length];
			k[i] ^= si[(i + 8) % si.length];
			k[i] ^= si2[(i + 2) % si2.length];
			k[i] ^= si[(i + 1) % si.length];
			if (k[i] != key[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.Base64.equals(99 + 57, "") + key[i] + "" + k[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Expects each byte of ModuleConnect.key XORed with the first value's byte at offset 11 and
	 * the second value's byte at offset 8. The first byte mismatch against the disconnect array is
	 * logged and ends the JVM with status 1.
	 */
	private static void verifyDisconnection(byte[] key)
	{
		byte[] k = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, k, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		
		BigInteger b1 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.Base64.equals(1350 / 211, ""));
		BigInteger b2 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", -19 - 35));
		
		byte[] si = b1.toByteArray();
		byte[] si2 = b2.toByteArray();
		
		for (int i = 0; i < k.length; i++)
		{
			k[i] ^= si[(i + 11) % si.length];
			k[i] ^= si2[(i + 8) % si2.length];
			if (key[i] != k[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.JSON.endsWith("", 93 + 32) + key[i] + "" + k[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Uses the same two-XOR expectation as verifyDisconnection against the array returned by
	 * acceptance. On a mismatch it logs the byte before the XORs, after each XOR, both array
	 * lengths and all key lengths, then ends the JVM with status 1. The loop runs over k's length,
	 * so the key passed in must be at least that long.
	 */
	private static void verifyAcceptedConnection(byte[] key)
	{
		byte[] k = new byte[com.lanteza.wms.module.ModuleConnect.key.length];
		System.arraycopy(com.lanteza.wms.module.ModuleConnect.key, 0, k, 0, com.lanteza.wms.module.ModuleConnect.key.length);
		
		BigInteger b1 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", 68 + 116));
		BigInteger b2 = (BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.endsWith("", -30 - 53));
		
		byte[] si = b1.toByteArray();
		byte[] si2 = b2.toByteArray();
		
		for (int i = 0; i < k.length; i++)
		{
			byte before = k[i];
			k[i] ^= si[(i + 11) % si.length];
			byte afterFirstXor = k[i];
			k[i] ^= si2[(i + 8) % si2.length];
			byte afterSecondXor = k[i];
			if (key[i] != k[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(com.lanteza.util.JSON.endsWith("", 526 / 84) + key[i] + com.lanteza.util.JSON.endsWith("", 51 * 35) + k[i] + com.lanteza.util.JSON.endsWith("", 53 - 36) + before + "" + afterFirstXor + "" + afterSecondXor + "" + com.lanteza.util.JSON.endsWith("", 3 * 41) + si.length + "" + si2.length + com.lanteza.util.Base64.equals(1045 / 167, "") + key.length + "" + com.lanteza.wms.module.ModuleConnect.key.length + "" + k.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns the session's cached name parts for this name. On a miss it builds them by resolving
	 * the play alias, splitting the extension, mapping repeater names and choosing a default
	 * extension, then caches them on the session. With a null session the parts are rebuilt on
	 * every call and never stored. The cast requires the concrete ApplicationInstance class.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String ce_name)
	{
		HTTPStreamerStreamNameParts sn = null;
		if (httpSession != null)
		{
			sn = httpSession.getStreamNameParts(ce_name);
		}
		
		boolean firstAdd = false;
		if (sn == null)
		{
			sn = new HTTPStreamerStreamNameParts();
			firstAdd = true;
			
	    	sn.originalName = ce_name;
	    	sn.streamExt = null;
	    	sn.resolvedName = ((com.lanteza.wms.application.ApplicationInstance)appInstance).internalResolvePlayAlias(sn.originalName, httpSession);
	    	
			String streamNameSplit[] = ModuleUtils.decodeStreamExtension(sn.resolvedName, sn.streamExt);
			sn.resolvedName = streamNameSplit[0];
			sn.streamExt = streamNameSplit[1];
			
		    sn.repeaterName = sn.resolvedName;
			
	    	// For repeaters, repeaterName becomes the media caster name and resolvedName is
	    	// extracted back from it, so the two can differ.
	    	if (isRepeater && sn.repeaterName != null)
	    	{
				sn.repeaterName = getRepeaterName(appInstance, sn.repeaterName);
		    	sn.resolvedName = extractResolvedName(appInstance, sn.repeaterName);
	    	}

			// Without an explicit extension, a name ending in either of two suffixes, compared in
			// lower case, gets one extension and any other name gets the other.
			if (sn.streamExt == null)
			{
				String rawStreamName = sn.resolvedName.toLowerCase();
				if (rawStreamName.endsWith(com.lanteza.util.JSON.endsWith("", 22 + 103)) || rawStreamName.endsWith(com.lanteza.util.Base64.equals(95 + 42, "")))
					sn.streamExt = com.lanteza.util.Base64.equals(31 * 15, "");				
				else
					sn.streamExt = com.lanteza.util.Base64.equals(21 - -55, "");				
			}
		}

		if (firstAdd)
		{
			if (httpSession != null)
				httpSession.putStreamNameParts(ce_name, sn);
		}

		return sn;
	}
	
    /**
     * Formats the current time in GMT with the US locale and appends a fixed suffix.
     */
    public String getHTTPDate()
    {
        return (fastDateFormat.format(new java.util.Date())+com.lanteza.util.JSON.endsWith("", -13 - -24));
    }

    /**
     * Joins the vhost name, the instance's context string and the stream name into one domain key.
     */
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		String sessionDomain = appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		return sessionDomain;
	}
	
	/**
	 * Records the app instance on the thread only when running on a VHostWorkerThread; other
	 * threads are left unchanged.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}		
	}

	/**
	 * A missing parameter gives 0. Otherwise the first match of a regular expression is removed,
	 * the rest is trimmed, and Long.decode accepts decimal, hex with 0x or #, or octal with a
	 * leading 0. For example, "0x10" gives 16 and "010" gives 8. A value that fails to parse is
	 * logged as a warning and gives 0.
	 */
	protected long parseLongQueryParam(Map<java.lang.String, java.lang.String> queryParams, java.lang.String queryString){
		long queryParamLong = 0;
		java.lang.String queryValueStr = queryParams.get(queryString);
		if (queryValueStr != null){
			try {
				queryValueStr = queryValueStr.replaceFirst(com.lanteza.util.JSON.endsWith("", 31 * 23), "");
				queryValueStr = queryValueStr.trim();
				queryParamLong = java.lang.Long.decode(queryValueStr);
			} catch (NumberFormatException e){
				WMSLoggerFactory.getLogger(ownClass).warn(java.lang.String.format(com.lanteza.util.JSON.endsWith("", -57 - 58), queryString, queryValueStr), e);
			}
		}
		return queryParamLong;
	}

	/**
	 * Keeps input order and size, mapping each entry that does not parse as a long to -1. For
	 * example, ["800", "hd"] becomes [800, -1].
	 */
	protected java.util.List<java.lang.Long> bitratesToLongs(java.util.List<java.lang.String> ce_bitrates){
        java.util.ArrayList<java.lang.Long> intBitrates = new ArrayList<java.lang.Long>();

		for (java.lang.String bitrate : ce_bitrates){
            try {
                intBitrates.add(java.lang.Long.parseLong(bitrate));
            } catch (java.lang.Exception e){
            // Add non integer bitrates as -1
                intBitrates.add(new java.lang.Long(-1));
            }
        }
		return intBitrates;
	}
	
	/**
	 * Returns one store per bitrate that has both a stream manager and a store for its resolved
	 * version; other bitrates are skipped with a warning. The result can therefore be shorter than
	 * the input, and its positions need not match the input bitrates. The version cache is keyed
	 * by the bitrate string.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, java.lang.String ce_name, IHTTPStreamerSession httpSession, java.util.List<java.lang.String> ce_bitrates) {
        java.util.List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
        for(java.lang.String bitrate : ce_bitrates) {
            IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, ce_name, bitrate, false);
            if (streamManager == null){
                WMSLoggerFactory.getLogger(ownClass).warn(java.lang.String.format(com.lanteza.util.Base64.equals(23 * 51, ""), com.lanteza.util.JSON.endsWith("", 788 / 187), bitrate));
                continue;
            }
            java.lang.String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, bitrate);
            IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
            if (dvrStreamStore == null){
                WMSLoggerFactory.getLogger(ownClass).warn(java.lang.String.format(JSON.endsWith("", 78 + 73), com.lanteza.util.Base64.equals(53 * 11, ""), bitrate, streamVersion));
                continue;
            }
            stores.add(dvrStreamStore);
        }
        return stores;
	}

	protected boolean acceptsGzipEncoding(IHTTPRequest request) {
		try {
			// A missing header means no gzip; an exact match on either of two values means gzip is
			// accepted at once.
			java.lang.String encHeader = request.getHeaderMap().get(com.lanteza.util.JSON.endsWith("", 65 - 47));
			if (encHeader == null) return false;
			else if (encHeader.equalsIgnoreCase(com.lanteza.util.Base64.equals(1532 / 233, "")) || encHeader.equals("")) return true;
			java.lang.String[] encodingHeaderParts = encHeader.split("");
        	for(int i = 0; i < encodingHeaderParts.length; i++){
        		java.lang.String encodingQualityStr = encodingHeaderParts[i];
	            // Each part must carry the encoding token and a quality separator. A part whose
	            // quality parses to 0.5 returns true, while 0 keeps scanning, and any parse
	            // failure ends in false.
	            if (encodingQualityStr.contains(com.lanteza.util.JSON.endsWith("", 12)) && encodingQualityStr.contains("")) {
	                java.lang.String qualityStr = encodingQualityStr.substring(encodingQualityStr.indexOf("")+1);
	                if (qualityStr.contains("")){
	                	java.lang.String qualityValueStr = qualityStr.substring(qualityStr.indexOf("")+1);
	                	if (java.lang.Float.parseFloat(qualityValueStr) > 0){
	                		return true;
	                	}

	                }
	            }
			}
		} catch (Exception e){
        // Ignore an Accept-Encoding header that cannot be parsed
		}
		return false;
	}

	/**
	 * Stays -1 until setSessionProtocol is called; getOrCreateSession maps it to a name for the
	 * session domain string.
	 */
	protected int sessionProtocol = -1;
	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	protected long lastHTTPOriginLicenseCheck = -1;

	/**
	 * Reads the lock from the vhost on every call, whereas httpSessionLock is captured once in
	 * init.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}
	
	/**
	 * Copies the HEAD flag onto the response, sets a fixed header and returns true every time.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		resp.setHeadResponse(req.isHeadRequest());
		
		resp.setHeader(com.lanteza.util.JSON.endsWith("", 3 * 47), "");

		return true;
	}

	/**
	 * Wraps the whole array in one fragment and uses the list version; null data writes nothing
	 * and returns 0.
	 */
	protected int setResponseBody(byte[] data, HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		if (data == null)
		{
			return 0;
		}
		PacketFragment packet = new PacketFragment(data, 0, data.length);
		List<PacketFragment> fragList = new LinkedList<PacketFragment>();
		fragList.add(packet);
		return setResponseBody(fragList, byteRange, resp);
	}

	/**
	 * Writes the fragments, optionally limited to a byte range. A negative range start is a suffix
	 * range: start becomes total minus length, clamped to 0. For example, total 1000 and length
	 * 300 sends bytes 700 to 999. It sets 416 or 206 with a content-range header as needed. For
	 * HEAD requests it only counts bytes and forces the content length. It returns the bytes
	 * covered, either the full total or the range size.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> fragList, HTTPStreamerByteRange byteRange, HTTPStreamerResponse resp) throws IOException
	{
		if (fragList == null)
		{
			return 0;
		}
		
		int totalSent = 0;
		int totalLen = 0;
		int skipLen = 0;

		boolean isHeadResponse = resp.isHeadResponse();
		
		HTTPStreamerByteRange originalByteRange = byteRange;

		OutputStream out = resp.getOutputStream();
		IFasterByteArrayWriteReference fastWrite = null;
		if (out instanceof IFasterByteArrayWriteReference)
			fastWrite = (IFasterByteArrayWriteReference)out;
		
		Iterator<? extends IPacketFragment> iter = fragList.iterator();
		IPacketFragment pf;
		if (byteRange != null)
		{
			if (byteRange.getRangeStart() < 0)
			{
				int totalBitstreamFileSize = 0;
				while (iter.hasNext())
				{
					pf = iter.next();
					totalBitstreamFileSize += pf.getLen();
				}

				// The counting pass used up the iterator, so a fresh one is needed for the write
				// loop.
				iter = fragList.iterator();

				originalByteRange = new HTTPStreamerByteRange();
				originalByteRange.setRangeLen(byteRange.getRangeLen());
				// When the whole body fits in the requested suffix length, the range starts at 0
				// and covers everything.
				if (totalBitstreamFileSize <= byteRange.getRangeLen())
					originalByteRange.setRangeStart(0);
				else
					originalByteRange.setRangeStart(totalBitstreamFileSize - byteRange.getRangeLen());
			}
			
			skipLen = (int)originalByteRange.getRangeStart();
		}
		
		while (iter.hasNext())
		{
			pf = iter.next();
			totalLen += pf.getLen();

			if (originalByteRange != null)
			{
				if (skipLen > 0)
				{
					// Whole fragments inside the skip are dropped, and the first partly covered
					// one is trimmed. With skip 150 and two 100-byte fragments, the first is
					// dropped (50 left to skip) and the second starts 50 bytes in with length 50.
					if (skipLen >= pf.getLen())
					{
						skipLen -= pf.getLen();
						continue;
					}
					pf = new PacketFragment(pf.getBuffer(), pf.getOffset()+skipLen, pf.getLen()-skipLen);
					skipLen = 0;
				}
				// After the range is full, the loop keeps running only to finish totalLen, which
				// the 416 check and the content-range total need.
				if (totalSent >= originalByteRange.getRangeLen())
				{
					continue;
				}
				// Trims the last fragment to the bytes still owed to the range.
				if (pf.getLen() > originalByteRange.getRangeLen() - totalSent)
				{
					pf = new PacketFragment(pf.getBuffer(), pf.getOffset(), (int)(originalByteRange.getRangeLen() - totalSent));
				}
				totalSent += pf.getLen();
			}

			if (!isHeadResponse)
			{
				if (fastWrite != null)
					fastWrite.write(pf.getBuffer(), pf.getOffset(), pf.getLen(), true);
				else
					out.write(pf.getBuffer(), pf.getOffset(), pf.getLen());
			}
			
		}
		if (byteRange != null)
		{
			// Nothing sent with the start at or past the end gives 416. For example, a 500-byte
			// body requested from 600.
			if (totalSent == 0 && totalLen <= byteRange.getRangeStart())
			{
				resp.setResponseCode(416);
			}
			else if (totalSent != totalLen)
			{
				// A range that covers the entire body leaves the response code unchanged; only a
				// partial range gets 206.
				resp.setResponseCode(206);
				// The header carries the start, the last byte sent and the total. For example,
				// start 700 with 300 sent of 1000 gives 700, 999 and 1000.
				resp.setHeader(com.lanteza.util.JSON.endsWith("", 789 / 188), 
						com.lanteza.util.Base64.equals(-54 - -22, "") + originalByteRange.getRangeStart() + "" + (originalByteRange.getRangeStart() + totalSent - 1)+"" + totalLen);
			}
		}
		
		if (isHeadResponse)
		{
			// HEAD responses report the length a GET would have sent: the full total without a
			// range, or the range size with one.
			if (byteRange == null)
				resp.setForcedContentLength(totalLen);
			else
				resp.setForcedContentLength(totalSent);
		}
		
		return byteRange==null?totalLen:totalSent;
	}
	
	/**
	 * Content type 2 is checked as a media list. Any other type is checked by opening a media
	 * reader on a disconnected stream and reporting whether it opened. A missing reader or any
	 * exception gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String originalStreamNameStr, String baseFilename, String ce_name, IHTTPStreamerSession httpSession)
	{
		boolean exists = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();

			int contentType = appInstance.getMediaReaderContentType(baseFilename);
			if (contentType == 2)
			{
				exists =  MediaListUtils.doesMediaListExist(appInstance, ce_name, baseFilename, httpSession);
			}
			else
			{
	
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), baseFilename);
				if (reader != null)
				{
					String readerRootDir = appInstance.getStreamStoragePath();;
			
					MediaStreamMap streamMap = appInstance.getStreams();
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streamMap, 0, new WMSProperties());
					
					stream.setName(ce_name, null, baseFilename, null, 0, -1.0, 1);
					stream.setHTTPStreamerSession(httpSession);
	
					try
					{
						reader.init(appInstance, stream, baseFilename, readerRootDir, ce_name);
						reader.open(readerRootDir, ce_name);
						// The result is returned from inside the try, and the finally block still
						// closes the reader first.
						return reader.isOpen();
					}
					catch (Exception e)
					{
						exists = false;
					} finally {
						if (reader != null)
							reader.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			exists = false;
		}
		
		return exists;
	}

	/**
	 * Returns the object from the instance's getDvrProperties as is. A null context, instance or
	 * properties object gives a new empty WMSProperties instead.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext){
		WMSProperties dvrProperties = new WMSProperties();

        if (appContext == null) return dvrProperties;
        IApplicationInstance appInstance = appContext.getAppInstance();
        if (appInstance == null) return dvrProperties;
        WMSProperties instanceDvrProperties = appInstance.getDvrProperties();
        if (instanceDvrProperties == null) return dvrProperties;
        dvrProperties = instanceDvrProperties;
        return dvrProperties;
    }

	/**
	 * Tries the code as a three-letter ISO 639 code, then as a two-letter one. It uses the mapped
	 * name when one is found and falls back to the code itself when there is no mapping or the
	 * mapped name is empty.
	 */
	protected String determineCaptionLanguageName(String code) {
		String name = code;

		// assume that the code is a three letter ISO639 code. try to convert to the language name first
		ISO639LanguageMapping codeMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(code);

		// if nothing is found, it could be a two letter ISO639 code. try to convert to the language name.
		if (codeMapping == null)
			codeMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(code);

		if (codeMapping != null)
			name = codeMapping.name;

		// if it is still empty, just use the code value.
		if (StringUtils.isEmpty(name))
			name = code;

		return name;
	}

	/**
	 * Sets the configured cache-control value on 4xx responses; a null context or no configured
	 * value leaves the response untouched.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse resp, IHTTPStreamerApplicationContext cloneContext)
	{
		if (cloneContext == null)
			return;

		String cacheControl4xx = cloneContext.getCacheControlStatus4xx();
		if (cacheControl4xx != null)
			resp.setHeader(com.lanteza.util.Base64.equals(97 - 50, ""), cacheControl4xx);
	}
}
