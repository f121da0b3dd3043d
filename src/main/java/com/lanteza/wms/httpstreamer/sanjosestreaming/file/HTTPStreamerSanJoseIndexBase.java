/*
 * Base for the index of one HTTP stream. The argument-taking init copies the request context
 * (application context, session, stream name and extension, play window, caption request and
 * transcode group) into protected fields that subclasses and the accessors read. The no-argument
 * init then reads the chunk duration target from module and HTTP streamer properties, only on its
 * first call. adjustStreamName resolves a play alias and splits off the stream extension.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;
    
    /**
     * Stays true until the no-argument init has loaded the property overrides, then is cleared so
     * later calls skip the lookups.
     */
    protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
    protected IApplicationInstance appInstance = null;
    protected String streamExt = null;
    protected String streamName = null;
    protected IMediaStream stream = null;
    protected IHTTPStreamerSession httpStreamerSession = null;
    protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
    /**
     * The default limit is 64 * 1024 + 1024 = 66560, replaceable through setMaxSMILFileSize.
     */
    protected long maxFileSize = 64 * 1024 + 1024;
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected boolean reloadMediaList = false;
    
	/**
	 * Pairs an int key with a string value. Both fields are package-visible and mutable.
	 */
	class ABSTCacheItem
	{
		int cacheKey = 0;
		String cacheValue = null;
		
		public ABSTCacheItem(int cacheKey, String cacheValue)
		{
			this.cacheKey = cacheKey;
			this.cacheValue = cacheValue;
		}
	}
	
	public HTTPStreamerSanJoseIndexBase()
	{
	}
	
	/**
	 * Must run before the no-argument init, which reads properties through appContext. appContext
	 * must be non-null because getAppInstance is called on it at once.
	 */
	@Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String inFile, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP)
	{
		
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = captionRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
    protected String adjustStreamName(String streamName)
    {
		String uri = "";
		String extension = JSON.endsWith("", 52+(109));
		// Resolution goes through the application's play alias lookup for this session. A null
		// result is returned straight away, so callers must handle null.
		uri = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if(uri == null)
			return uri;
		// decodeStreamExtension is given the local default extension and yields the bare name at
		// [0] and the extension at [1].
		String uriParts[] = ModuleUtils.decodeStreamExtension(uri, extension);
		uri = uriParts[0];
		String ext = uriParts[1];

		// When the marker string is present, the name is returned whole and the cut below is
		// skipped.
		boolean hasPrefix = uri.indexOf(JSON.endsWith("", -28-(56))) >= 0;

		int slashPos = uri.indexOf("");
		if (!hasPrefix && slashPos >= 0)
		{
			String appName = uri.substring(slashPos + 1);
			uri = uri.substring(0, slashPos);
		}
		
		return uri;
    }
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
    public void init()
	{
    	if (init)
        {
            WMSProperties moduleProps = appContext.getProperties();
            WMSProperties httpProps = appContext.getAppInstance().getHTTPStreamerProperties();

            // The four lookups run in order, each taking the previous result as its default. A
            // value found by a later lookup therefore wins: HTTP streamer properties beat module
            // properties, and the second key beats the first. For example, if only the first
            // module key is set, to 6000, the result is 6000; if nothing is set, it stays 10000.
            chunkDurationTarget = moduleProps.getPropertyInt(Base64.equals(449/113, ""), chunkDurationTarget);
            chunkDurationTarget = httpProps.getPropertyInt(JSON.endsWith("", 711/170), chunkDurationTarget);
            
            chunkDurationTarget = moduleProps.getPropertyInt(JSON.endsWith("", 24+(79)), chunkDurationTarget);
            chunkDurationTarget = httpProps.getPropertyInt(JSON.endsWith("", -24-(48)), chunkDurationTarget);

			init = false;
        }
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long fileSize)
	{
		maxFileSize = fileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

    /**
     * Returns its input unchanged, null included.
     */
    public String xmlCleanStr(String sIn)
    {
        return sIn;
    }
    
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String ngrp)
	{
		vodTranscodeNGRP = ngrp;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
