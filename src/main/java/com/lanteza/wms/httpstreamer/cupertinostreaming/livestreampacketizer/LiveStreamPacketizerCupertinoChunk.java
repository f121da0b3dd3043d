/*
 * Holds one segment of a live HTTP stream while it is being packetized. The segment is an ordered
 * list of byte blocks, plus the timing, media counts, codec info and encryption settings that
 * describe it. addBlock and insertBlock grow the block list and the running size together. The
 * other counters only change through the inc methods or are overwritten by setters, with no checks
 * between them. Timecodes start at -1 to mean not set, and getChunkIndexForPlaylist chooses
 * between the sequential index and the time-based index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Sequential index given at construction; the playlist uses it only while chunkIndexByTime is
	 * negative.
	 */
	private int chunkIndex = 0;
	/**
	 * Time-based index; the default -1 means it is unset and makes getChunkIndexForPlaylist fall
	 * back to chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blocks = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Sum of the lengths passed to addBlock and insertBlock. setSize can overwrite it, and later
	 * adds then count on from the new value.
	 */
	private int size = 0;
	/**
	 * Kept apart from size: only setDataSize and incDataSize change it, and adding blocks leaves
	 * it alone.
	 */
	private int dataSize = 0;
	/**
	 * -1 until a caller sets it; nothing in this class fills it from the blocks.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Defaults to 1; this class stores the value without interpreting it.
	 */
	private int streamMode = 1;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
    private boolean newCodecInfo = false;
    private int encMethod = 0;    
    private byte[] encIVBytes = null;
    private String encKeyFormat = null;
    private String encKeyFormatVersion = null;

    private String encPlayReadyHeader = null;

	/**
	 * -1 marks that no audio timecode has been seen yet, and newAudioTimecode relies on this. A
	 * negative value set here is therefore replaced by the next newAudioTimecode call.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	/**
	 * Starts true and changes only through setFillSuccessful.
	 */
	private boolean fillSuccessful = true;


	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Appends a block over data from offset for length bytes and returns its position, which is
	 * the block count before the add (0 for the first block). length is added to size without
	 * checks.
	 */
	public int addBlock(byte[] data, int offset, int length)
	{
		int blockIndex = blocks.size();

		blocks.add(new LiveStreamingCupertinoBlock(data, offset, length));
		
		size += length;

		return blockIndex;
	}

	/**
	 * Inserts at blockIndex and shifts later blocks up. A negative index, or one at or past the
	 * end, appends instead. Returns the position actually used: with 3 blocks, index 7 or -1 both
	 * give 3.
	 */
	public int insertBlock(int blockIndex, byte[] data, int offset, int length)
	{
		// An out-of-range index is turned into -1 so that it takes the append path below.
		if(blockIndex >= blocks.size())
			blockIndex = -1;
	
		if(blockIndex < 0)
		{
			blockIndex = blocks.size();
			blocks.add(new LiveStreamingCupertinoBlock(data, offset, length));
		}
		else
		{
			blocks.add(blockIndex, new LiveStreamingCupertinoBlock(data, offset, length));
		}
		
		size += length;
		
		return blockIndex;
	}	
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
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
	 * Returns the list object itself, so changes the caller makes alter this chunk. size is not
	 * recalculated when the list is edited this way or replaced through setBlockList.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}
	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		this.blocks = blocks;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blocks.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

    public void setEncUrl(String encUrl)
	{
        this.encUrl = encUrl;
	}

    public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
    
    public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}
	
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int size)
	{
		this.dataSize += size;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}
	
	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}
	
	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
	
    public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}

	public void setFirstAudioTimecode(long firstAudioTimecode)
	{
		this.firstAudioTimecode = firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public void setFirstVideoTimecode(long firstVideoTimecode)
	{
		this.firstVideoTimecode = firstVideoTimecode;
	}
	
	/**
	 * Keeps only the first audio timecode of the chunk. Once firstAudioTimecode is zero or more,
	 * later calls are ignored: calls with 500 and then 540 leave 500.
	 */
	public void newAudioTimecode(long audioTimecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = audioTimecode;
	}

	/**
	 * Same first-value-wins rule for video, using the -1 sentinel of firstVideoTimecode.
	 */
	public void newVideoTimecode(long videoTimecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = videoTimecode;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}

	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}

	/**
	 * Prefers the time-based index once it is zero or more: chunkIndex 12 with chunkIndexByTime
	 * 3600 gives 3600, while the default -1 gives 12.
	 */
	public long getChunkIndexForPlaylist()
	{
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
