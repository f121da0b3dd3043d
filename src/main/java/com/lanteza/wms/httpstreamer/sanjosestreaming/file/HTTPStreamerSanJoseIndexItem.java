/*
 * Describes one indexed media item and drives the reading of its chunks. Callers set its metadata,
 * dimensions, bitrates, codec info and play window, while a list of child index items holds its
 * segments. open resolves the stream name, picks a media reader by extension from the virtual
 * host's readers, and keeps the reader only if it implements IMediaReaderSanJose. indexFile then
 * has that reader fill in this item, getChunk has it fill one chunk for a 1-based chunk number,
 * and close releases it. Every read and write of the reader field happens under mediaReaderLock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
    protected String metaData = null;
    protected byte []metaDataBytes = null;
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    protected long bitrate = 0;
    protected int audioBitrate = -1;
    protected int videoBitrate = -1;
    protected long calculatedBitrate = 0;
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = JSON.endsWith("", 121-(53));
    /**
     * Child entries in order. addIndexItem hands out zero-based positions, while getChunk takes a
     * number one higher.
     */
    protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
    protected IMediaReaderSanJose mediaReader = null;
    /**
     * Monitor for every access to mediaReader. Java monitors are reentrant, which open relies on
     * when it calls close while already holding this lock.
     */
    protected Object mediaReaderLock = new Object();
    protected HTTPStreamerSanJoseIndex index = null;
    /**
     * When true, open first passes the stream name through the application's play alias
     * resolution.
     */
    protected boolean resolvePlayAlias = false;
    
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    
    protected String vodTranscodeNGRP = null;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();

    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();    
    
    public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
    {
    	this.index = index;
    }
    
    public HTTPStreamerSanJoseIndex getIndex()
    {
    	return index;
    }
    
    /**
     * Appends and returns the new zero-based position: 0 for the first item, 1 for the second.
     * Duplicates are kept.
     */
    public int addIndexItem(IHTTPStreamerSanJoseIndexItem indexItem)
    {
        items.add(indexItem);
        return items.size()-1;
    }

    public int getIndexCount()
    {
        return items.size();
    }
    
    /**
     * An index at or past the end yields null. A negative index reaches List.get and throws.
     */
    public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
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
     * With children, the result runs from the first child's start timecode to the last child's
     * stop timecode: starts at 2000 and stops at 62000 gives 60000. With no children, it falls
     * back to the stored duration, which is -1 until set.
     */
    public long getTrimmedDuration()
    {
    	if (items.size() > 0)
    	{
    		IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
    		IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
    		return lastItem.getStopTimecode() - firstItem.getStartTimecode();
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

    /**
     * The reader fills this item's fields under the lock. With no reader open, this step is
     * skipped and only the transcoder hand-off below runs.
     */
    public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {
    	synchronized(mediaReaderLock)
		{
    		if (mediaReader != null)
    			mediaReader.indexFile(this);
		}
    	// httpStreamerSession must be non-null, since its transcoder session is read without a
    	// check.
    	TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
    	if (vodSession != null)
    	{
    		// Both bitrates start at -1, so codec info reaches the transcoder session only after a
    		// positive bitrate has been set.
    		if (this.audioBitrate > 0)
    			vodSession.setSourceAudioInfo(codecInfoAudio, this.audioBitrate);
    		if (this.videoBitrate > 0)
    			vodSession.setSourceVideoInfo(codecInfoVideo, this.videoBitrate);
    	}
    }

    public void close()
    {
    	try
        {
            synchronized(mediaReaderLock)
    		{
		    	if (mediaReader != null)
		    		mediaReader.close();
		        // Clearing the reference makes indexFile and getChunk treat the item as having no
		        // reader. Exceptions from the reader's close are logged, not rethrown.
		        mediaReader = null;
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("",-56-(52)), e);
        }
    }
    
	public void open()
	{
		// A reader left from an earlier open is closed first, so at most one stays attached to
		// this item.
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				close();

			mediaReader = null;
		}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();

			String streamExt = Base64.equals(34-(40), "");
			String streamName = this.streamName;
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());

			// A null name, whether from the field or from alias resolution, leaves the item
			// without a reader and returns quietly.
			if (streamName != null)
			{
				String uriParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = uriParts[0];
				streamExt = uriParts[1];

				boolean hasPrefix = streamName.indexOf(Base64.equals(59*(3), "")) >= 0;

				int slashPos = streamName.indexOf("");
				// When the marker string is absent, the name is cut at the position found before
				// it is handed to the reader.
				if (!hasPrefix && slashPos >= 0)
				{
					String appName = streamName.substring(slashPos + 1);
					streamName = streamName.substring(0, slashPos);
				}

				String streamNameExt = streamExt + JSON.endsWith("", 19*(25));
				// The reader is chosen from the virtual host's registered readers by a name built
				// from the decoded extension.
				IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamNameExt);
				if (mr != null)
				{
					String storageDir = appInstance.getStreamStoragePath();

					// init must come before open, and both get the application's storage path and
					// the bare stream name.
					mr.init(appInstance, index.getStream(), streamNameExt, storageDir, streamName);

					mr.open(storageDir, streamName);

					// Only an IMediaReaderSanJose can index this item and fill chunks. Any other
					// reader is closed at once and logged with the index's extension and this
					// item's configured name, leaving mediaReader null.
					if (mr instanceof IMediaReaderSanJose)
					{
						synchronized (mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose) mr;
						}
					}
					else
					{
						mr.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.endsWith("", -66-(50)) + index.getStreamExt() + "" + this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures during lookup or opening are logged rather than thrown to the caller.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.equals(1598/244, ""), e);
		}
	}

    public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIndex, int outputType)
    {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
        try
        {
	    	// chunkIndex is 1-based: 1 selects items[0] and 3 selects items[2]. A value of 0 or
	    	// below gives a negative index that List.get rejects; that exception is logged and
	    	// null is returned.
	    	int reqChunkIndex = (int)(chunkIndex - 1);
	    	if (reqChunkIndex < items.size())
	    	{
	    		IHTTPStreamerSanJoseIndexItem item = items.get(reqChunkIndex);
	    		chunk = new LiveStreamPacketizerSanJoseChunk(reqChunkIndex);
	    		synchronized(mediaReaderLock)
	    		{
		    		// Without an open reader, the new chunk is dropped and null is returned.
		    		if (mediaReader != null)
		    			mediaReader.fillChunk(this, item, chunk, outputType);
		    		else
		    			chunk = null;
	    		}
	    		// addMDATHeader runs only on a chunk the reader has filled, and it runs outside
	    		// the lock.
	    		if (chunk != null)
	    			chunk.addMDATHeader();
	    	}
	        
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.equals(35+(54), ""), e);
        }
    	
    	return chunk;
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

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String ngrp)
	{
		vodTranscodeNGRP = ngrp;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}
}
