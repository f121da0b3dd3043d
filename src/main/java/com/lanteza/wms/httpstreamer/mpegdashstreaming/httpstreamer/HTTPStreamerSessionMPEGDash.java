/*
 * Tracks one client's MPEG-DASH streaming session and the media indexes it has opened, keyed by
 * index name. getIndex builds a VOD index the first time a name is asked for and returns the
 * cached one after that. getIndexLive rebuilds a live index on every call. Both build under the
 * lock on the indexes map and cache only indexes that indexed successfully. shutdown closes every
 * cached index before the base shutdown and logs a disconnect for validated sessions. logLiveChunk
 * and logVODChunk move the stream position to the end of each served chunk, and the VOD path
 * reports a seek when chunk numbers jump.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Guarded by synchronizing on the map itself; it only ever receives indexes whose indexFile
	 * call succeeded.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
    /**
     * Stays -1 until the first VOD chunk is logged, so that first chunk can never count as a seek.
     */
    private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}
	
	/**
	 * Copies and clears the map under the lock, then closes each index outside it, so other
	 * threads waiting on indexes are not held up by close.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerMPEGDashIndex> i = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized (indexes)
		{
			i.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerMPEGDashIndex index : i)
			index.close();
	}
	
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		
		// log the close if connection was validated
		if (isValidated())
		{
			// The logging values are filled only for the disconnect entry and are cleared straight
			// after it.
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 78 - 37), "disconnect", 200, getSessionId());
			clearLoggingValues();			
		}		
	}
	
	public boolean containsIndex(String indexName)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(indexName);
		}		
	}
	
	/**
	 * Static, so it never touches the session cache. Builds a live index with offset 0, chunk
	 * duration -1, target 0 and no subtitle or transcode name. It returns the opened index, or
	 * null after closing whatever was created.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession streamerSession, String contentDir, String streamName, String indexName)
	{
		boolean initSuccess = false;
		IHTTPStreamerMPEGDashIndex index = null;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appContext, streamerSession, contentDir, streamName, indexName, 0, -1, 0, null, null);
			index.open();
			
			initSuccess = index.indexFile(streamerSession, indexName);
            index.getNumStreams();
            
            // If indexFile fails but the application reports media reader content type 2 for the
            // stream, the index still counts as usable once it holds at least one stream.
            if (!initSuccess && streamerSession.getAppInstance().getMediaReaderContentType(streamName) == 2)
            {
            	if (index.getNumStreams() > 0)
            		initSuccess = true;
            }
            
		}
		catch (Exception e)
		{
			// Any exception leaves initSuccess false, so the partial index is closed below and
			// null is returned.
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.endsWith("", 35 * 23), e);
		}
		
		if (!initSuccess)
		{
			// Failures while closing are ignored; the caller just receives null.
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e1) {}
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession streamerSession, String contentDir, String streamName, String indexName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized (indexes)
		{
			// Removes the cached entry first, so a failed rebuild leaves no index under that name,
			// and a successful one replaces it.
			indexes.remove(indexName);

			index = createIndexLive(appContext, streamerSession, contentDir, streamName, indexName);
			if (index != null)
				indexes.put(indexName, index);
		}
		
		return index;
	}
	
	/**
	 * A cached index for indexName is returned as is, and the other arguments are then ignored.
	 * Creation runs while the map lock is held, so concurrent requests for the same name wait and
	 * then reuse the first result instead of indexing twice.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession streamerSession, String contentDir, String streamName, String indexName, long offset, long chunkDuration, long chunkDurationTarget, TimedTextRequest subtitleRequest, String transcodedName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(indexName);
			if (index == null)
			{
				boolean initSuccess = false;
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, streamerSession, contentDir, streamName, indexName, offset, chunkDuration, chunkDurationTarget, subtitleRequest, transcodedName);
					index.open();
					initSuccess = index.indexFile(streamerSession, indexName);
					if (initSuccess)
					{
						// When the session carries a VOD transcoder session, that session indexes
						// transcodedName before the new index is cached.
						TranscoderVODSession transcoderVODSession = streamerSession.getTranscoderVODSession();
						if (transcoderVODSession != null)
							transcoderVODSession.index(appContext, transcodedName);
						indexes.put(indexName, index);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.equals(57 * 37, ""), e);
				}
	
				if (!initSuccess)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e1) {}
					index = null;
				}
			}
		}
		
		return index;
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		// Casts the given session, so a session of any other type throws ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpStreamerSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpStreamerSession);
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 65 + 36), "http (mpegdash)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
        // Null chunks are ignored. Otherwise the position becomes the chunk's end: timecode 6000
        // with duration 2000 gives 8000.
        if (chunk != null)
        {
            synchronized (lock)
            {
                long timecode = chunk.getTimecode();
                long duration = chunk.getDuration();
                setStreamPosition(timecode + duration);
            }
        }
	}
	
    public void logVODChunk(MPEGDashDashChunk chunk)
    {
        if (chunk != null)
        {
            synchronized (lock)
            {
                long idx = chunk.getChunkIndex();
                long timecode = chunk.getTimecode();
                long duration = chunk.getDuration();
                
                // A seek is reported only when chunk numbers are not consecutive. After chunk 4,
                // chunk 5 just advances the position, but chunk 9 first sets the position to chunk
                // 9's timecode and logs a seek.
                if (lastChunkIndex >=0)
                {
                    if (idx != lastChunkIndex + 1)
                    {
                        setStreamPosition(timecode);
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 723 / 140), "seek", 200, stream.getName());
                    }
                }
                
                lastChunkIndex = idx;
                setStreamPosition(timecode + duration);
            }
        }
    }

    /**
     * Intentionally empty: this session does no transcoder indexing of its own here.
     */
    public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String transcoderNGRP)
    {
    }
}
