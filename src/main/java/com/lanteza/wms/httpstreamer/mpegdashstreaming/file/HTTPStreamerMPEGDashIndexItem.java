/*
 * Holds one DASH rendition of a file: stream and codec metadata, an ordered list of segment
 * entries, and a media reader that turns an entry into an init or segment chunk. open resolves the
 * stream name, picks a reader from the factory by extension, and keeps it only if it implements
 * IMediaReaderMPEGDash. indexFile then lets that reader fill this item and fetches CENC info. Each
 * get*Init and get*Chunk call picks an entry by 1-based number or by timecode, refreshes CENC info
 * for it through updateEncInfo, and asks the reader to fill a new chunk. Every use and replacement
 * of the reader happens while holding mediaReaderLock, and without an open reader the chunk
 * getters return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected final static String CLASSNAME = "";
	
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	/**
	 * Stays -1 until set, and getTrimmedDuration falls back to it when there are no entries.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	
	protected String streamName = null;
	protected String mimeType = JSON.endsWith("", 41 * 19);

	/**
	 * Segment entries in order. addIndexItem returns zero-based positions, while the chunk getters
	 * take 1-based numbers, so entry n is items.get(n-1).
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;

	protected String audioLang = null;

	/**
	 * CENC info last accepted by indexFile or updateEncInfo. It is passed back into
	 * MPEGDashUtils.getCencInfo as the previous value on each refresh.
	 */
	protected CencInfo encInfo = null;	
	
	/**
	 * Set only by open after the reader has been opened, and cleared by close. It is read and
	 * written only while holding mediaReaderLock.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();

	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Appends without checking for duplicates and returns the new entry's zero-based position, for
	 * example 0 for the first entry.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return (items.size() - 1);
	}


	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked, so callers must pass a non-negative index. A negative one
	 * reaches List.get and throws.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Spans from the first entry's start timecode to the last entry's stop timecode. For example,
	 * entries 0..2000 and 2000..4000 give 4000. With no entries it returns duration instead.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			long startTimecode = items.get(0).getStartTimecode();
			long stopTimecode = items.get(items.size()-1).getStopTimecode();
			return (stopTimecode-startTimecode);
		}
		return duration;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public void setEncInfo(CencInfo encInfo) {
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo() {
		return encInfo;
	}

	/**
	 * Lets the open reader, if any, fill this item first. It then asks MPEGDashUtils for CENC info
	 * with segment number -1 and adopts it only when it is non-null and valid; otherwise the
	 * existing encInfo is kept.
	 */
	public void indexFile(IHTTPStreamerSession httpSession, String streamName)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1, encInfo);
		if (newEncInfo!=null && newEncInfo.isValid()) {
			
			encInfo = newEncInfo;
			
			String streamNamePath = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + streamName;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.endsWith("", 79 - 6) + streamNamePath + JSON.endsWith("", 111 / 33) + encInfo.getKID());

		}	
	}
	
	/**
	 * Exceptions from the reader's close are logged, not rethrown, so callers such as open can
	 * continue.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.equals(1282 / 215, ""), e);
		}
	}
		
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			// close re-enters mediaReaderLock, which Java allows because this thread already holds
			// the monitor.
			if (mediaReader != null)
				close();
			
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			
			String streamExt = Base64.equals(54 - -15, "");
			String actualStreamName = this.streamName;
			
			// When alias resolution is on, the application instance maps the name for the current
			// session. A null result skips opening and leaves mediaReader null.
			if (resolvePlayAlias)
				actualStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(actualStreamName, index.getHttpStreamerSession());
			
			if (actualStreamName != null)
			{
				// Splits the name into a base name and an extension, with streamExt as the
				// default. The extension then selects the reader below.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(actualStreamName, streamExt);
				actualStreamName = streamNameAndExt[0];
				streamExt = streamNameAndExt[1];
				
				boolean hasPrefix = actualStreamName.indexOf(JSON.endsWith("", 15 - 28)) >= 0;
				int uriIndex = actualStreamName.indexOf("");
				if (!hasPrefix && uriIndex >= 0)
					actualStreamName = actualStreamName.substring(0, uriIndex);

				String streamFileName = streamExt + JSON.endsWith("", 203 / 43);
				
				// The factory chooses a reader from the vhost's configured media readers by the
				// built file name. A null result leaves mediaReader null, so later chunk requests
				// return null.
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamFileName);
				if (reader != null)
				{
					String filePath = appInstance.getStreamStoragePath();					
					reader.init(appInstance,index.getStream(), streamFileName, filePath, actualStreamName);

					// open file
					reader.open(filePath, actualStreamName);
									
					// The reader is stored only after init and open have returned, so the chunk
					// getters never see a half-opened reader. A reader of another type is closed
					// again and the mismatch is logged.
					if (reader instanceof IMediaReaderMPEGDash)
					{
						synchronized(mediaReaderLock)
						{
							mediaReader = (IMediaReaderMPEGDash)reader;
						}
					}
					else
					{
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.equals(258 / 68, "") + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while resolving or opening is logged and leaves mediaReader null,
			// since the previous reader was already cleared above.
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 914 / 220), e);
		}
	}


	
    /**
     * Round-robin start positions for findIndexByTimecode, one for video-timed and one for
     * audio-timed lookups. Each holds the position just after the last match.
     */
    protected int nextVideoTimecodeIndex = 0;
    protected int nextAudioTimecodeIndex = 0;
    
    // Searches the items round-robin from the last search position for one starting at the given timecode.
    // Types 0 and 1 use the video timescale and position, any other type the audio ones. Returns -1 if none matches.
    private final long findIndexByTimecode(int type, long timecode)
    {
    	long index = -1;
    	int currentIndex = 0;
    	
    	if (type == 1 || type == 0)
    	{   		
    		// Converts from timescale units to milliseconds so it can be compared with entry start
    		// timecodes. For example, 180000 at timescale 90000 gives 2000.
    		timecode = Math.round((double)timecode * 1000.0 / (double)timescaleVideo);
    		currentIndex = nextVideoTimecodeIndex;
    	}
    	else
    	{
    		timecode = Math.round((double)timecode * 1000.0 / (double)timescaleAudio);
    		currentIndex = nextAudioTimecodeIndex;
    	}
    	
    	int indexCount = items.size();    	

    	// Visits each entry once, starting at the saved position and wrapping to 0. With no
    	// entries the loop never runs and -1 is returned. A match needs exact equality after
    	// rounding.
    	for(int i=0; i<indexCount; i++)
    	{
    		IHTTPStreamerMPEGDashIndexItem indexItem = items.get(currentIndex);
    		long startTimecode = indexItem.getStartTimecode();

    		currentIndex = currentIndex == (indexCount-1) ? 0 : currentIndex + 1;
    		
    		if (startTimecode == timecode)
    		{
    			index = indexItem.getIndex();
    			break;
    		}
    	}
    	
    	// Saving the position after the match lets in-order requests hit on the first comparison
    	// next time. After a miss, the full loop ends where it started, so the position is
    	// unchanged.
    	if (type == 1 || type == 0)
    	{   		
    		nextVideoTimecodeIndex = currentIndex;
    	}
    	else
    	{
    		nextAudioTimecodeIndex = currentIndex;
    	}
    	
    	// Returns the matched entry's getIndex() value, which callers treat as a 1-based segment
    	// number and range-check.
    	return index;
    }

	/**
	 * Refreshes CENC info for one segment, or for init when index is -1, and attaches every valid
	 * result to the entry. This item's encInfo is replaced, and the change logged, only when the
	 * key bytes differ from before.
	 */
	private final void updateEncInfo(IHTTPStreamerSession httpSession,String streamName,IHTTPStreamerMPEGDashIndexItem indexItem,long index) {
		
		byte[] oldEncKey = null;
		
		if (encInfo != null && encInfo.isValid()) {
			// The old key is copied before getCencInfo, which receives the current encInfo, so the
			// comparison below uses the bytes as they were before the call.
			oldEncKey = encInfo.getEncKeyBytes().clone();
		}
		
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(this.index.appInstance, streamName, httpSession, this.index, index, encInfo);
		if (newEncInfo!=null && newEncInfo.isValid()) {
			indexItem.setEncInfo(newEncInfo);
			
			// Arrays.equals is false when oldEncKey is null and the new key is not, so the first
			// valid non-null key is always adopted and logged.
			if(!Arrays.equals(newEncInfo.getEncKeyBytes(), oldEncKey)) {
				encInfo = newEncInfo;
				
				String streamNamePath = this.index.appInstance.getApplication().getName() + "" + this.index.appInstance.getName() + "" + streamName;
				WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.equals(610 / 104, "")+streamNamePath+Base64.equals(-46 - -28, "")+index+Base64.equals(-6 - 2, "")+encInfo.getKID());
			}
		}	
	}

	/**
	 * Builds an init chunk from the first entry, with -1 as both the chunk's segment number and
	 * the CENC lookup's. With no entries, items.get(0) throws before the chunk exists; the
	 * exception is logged and null is returned.
	 */
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamName, int channel)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			// Type 0 matches the type code getMediaChunkByTime passes to findIndexByTimecode; the
			// getVideo methods use 1 and the getAudio methods use 2.
			streamChunk = new MPEGDashDashChunk(0, -1);
			
			updateEncInfo(httpSession, streamName, indexItem,-1);
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, streamChunk);
				else
				{
					streamChunk = null;
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 29 + 81), e);
		}			
		return streamChunk;
	}
	
	/**
	 * Accepts 1-based segment numbers from 1 to items.size(). With 3 entries, 3 maps to
	 * items.get(2), while 0 or 4 returns null without touching the reader.
	 */
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamName, int channel, long index)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(0, index);
				
				updateEncInfo(httpSession, streamName, indexItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 60 - 40), e);
		}		
			
		return streamChunk;
	}

	/**
	 * Finds the segment by time using the video timescale (type 0). A miss yields -1, fails the
	 * range check and returns null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamName, int channel, long time)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			long index = findIndexByTimecode(0,time);

			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(0, index);
				
				updateEncInfo(httpSession, streamName, indexItem, index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 54 - 36), e);
		}		
			
		return streamChunk;
	}

	/**
	 * Same flow as getMediaInit, with chunk type 1.
	 */
	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamName, int channel)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			streamChunk = new MPEGDashDashChunk(1, -1);
			
			updateEncInfo(httpSession, streamName, indexItem,-1);	
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, streamChunk);
				else
					streamChunk = null;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.equals(29 * 5, ""), e);
		}			
		return streamChunk;
	}
	/**
	 * Like getMediaChunk with chunk type 1, under the same 1-based range check.
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamName, int channel, long index)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(1, index);
				
				updateEncInfo(httpSession, streamName, indexItem,index);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 47 * 41), e);
		}		
			
		return streamChunk;
	}

	/**
	 * Type 1 shares the video timescale and the video search position with getMediaChunkByTime, so
	 * mixed requests move the same position.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamName, int channel, long time)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			long index = findIndexByTimecode(1,time);

			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(1, index);
				
				updateEncInfo(httpSession, streamName, indexItem,index);	
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", -11 - -22), e);
		}		
			
		return streamChunk;
	}

	/**
	 * Init chunk of type 2, built from the first entry like getMediaInit.
	 */
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamName, int channel)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(0);
			streamChunk = new MPEGDashDashChunk(2, -1);
			
			updateEncInfo(httpSession,streamName,indexItem,-1);	
			
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.fillChunk(this, indexItem, streamChunk);
				else
					streamChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 243 / 55), e);
		}		
			
		return streamChunk;
	}
	/**
	 * Type 2 segment chunk, using 1-based numbers as in getMediaChunk.
	 */
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamName, int channel, long index)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(2, index);
				
				updateEncInfo(httpSession,streamName,indexItem,index);				
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 51 + 7), e);
		}		
			
		return streamChunk;
	}
	/**
	 * Only this lookup uses the audio timescale and the audio search position, so audio searches
	 * and video searches do not move each other's position.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamName, int channel, long time)
	{
		MPEGDashDashChunk streamChunk = null;
		try
		{
			long index = findIndexByTimecode(2,time);

			if (index <= items.size() && index >= 1)
			{
				IHTTPStreamerMPEGDashIndexItem indexItem = items.get((int)index-1);
				streamChunk = new MPEGDashDashChunk(2, index);
				
				updateEncInfo(httpSession,streamName,indexItem,index);				
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, streamChunk);
					else
						streamChunk = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.endsWith("", 613 / 151), e);
		}		
			
		return streamChunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

    public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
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

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	/**
	 * findIndexByTimecode divides by this to turn requested video-timed values into milliseconds;
	 * the audio setter plays the same role for type 2.
	 */
	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	/**
	 * The caption accessors use the timedTextRequest field, which starts as a new TimedTextRequest
	 * rather than null.
	 */
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
				
}
