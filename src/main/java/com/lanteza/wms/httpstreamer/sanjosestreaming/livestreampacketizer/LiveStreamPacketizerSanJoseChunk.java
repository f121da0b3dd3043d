/*
 * Collects the byte blocks that make up one output chunk, in order, with a running byte total,
 * timing, per-media counters, codec info and encryption settings. Callers append blocks with
 * addBlock. They may also wrap each payload with addRTMPHeader before it and addRTMPFooter after
 * it. addMDATHeader is called last, because it prepends an 8-byte header sized from the running
 * total. size grows on every add or insert, but setSize and setBlockList replace values without
 * recomputing anything.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of len over every addBlock and insertBlock call, so it includes the header, footer and
	 * box-header bytes added by the helper methods below.
	 */
	private int size = 0;
	/**
	 * Kept apart from size and changed only through setDataSize and incDataSize, so it holds
	 * whatever the caller counts, not the block bytes.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until setStartTimecode is called.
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
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null;
	private boolean fillSuccessful = true;

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Appends at the end and adds len to size; offset and len are stored as given, with no range
	 * check here.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		this.blockList.add(new LiveStreamingSanJoseBlock(buffer, offset, len));
		
		size += len;
	}
	
	/**
	 * Inserts before the block now at index, shifting later ones; index must be 0..getBlockCount()
	 * or the list throws IndexOutOfBoundsException.
	 */
	public void insertBlock(int index, byte[] buffer, int offset, int len)
	{
		this.blockList.add(index, new LiveStreamingSanJoseBlock(buffer, offset, len));
		
		size += len;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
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
		return blockList.size();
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

	/**
	 * Adds to the current value rather than replacing it.
	 */
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	/**
	 * The three counters start at 0 and only grow through these inc methods, unless a setter
	 * replaces them.
	 */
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
	
	/**
	 * Appends 11 bytes and adds 11 to size: type byte, size as 3 big-endian bytes, timecode as its
	 * low 24 bits big-endian followed by bits 24..31, then three zero stream-id bytes. Size bits
	 * above 24 and timecode bits above 32 are dropped. For example, timecode 0x01020304 is written
	 * as 02 03 04 01.
	 */
	public void addRTMPHeader(int rtmpType, int size, long rtmpTimecode)
	{
		
		byte[] data = new byte[11];
		int pos = 0;

		data[pos+0] = (byte)rtmpType;		// message type
		pos += 1;

		data[pos+0] = (byte)((size>>16)&0xff);
		data[pos+1] = (byte)((size>>8)&0xff);
		data[pos+2] = (byte)(size&0xff);
		pos += 3;

		data[pos+0] = (byte)((rtmpTimecode>>16)&0xff);
		data[pos+1] = (byte)((rtmpTimecode>>8)&0xff);
		data[pos+2] = (byte)(rtmpTimecode&0xff);
		data[pos+3] = (byte)((rtmpTimecode>>24)&0xff);	
		pos += 4;
		
		data[pos+0] = 0x00;		// AVMS Stream Id
		data[pos+1] = 0x00;
		data[pos+2] = 0x00;	
		pos += 3;

		addBlock(data, 0, data.length);
	}
	
	/**
	 * Appends 4 bytes, so a caller pairs it with addRTMPHeader using the same payload size.
	 */
	public void addRTMPFooter(int size)
	{
		byte[] data = new byte[4];
		int pos = 0;

		// payload size plus the 11-byte header
		int value = size+11;
		// Written big-endian; for size 1000 the value is 1011, stored as 00 00 03 F3.
		data[pos+0] = (byte)((value>>24)&0xff);
		data[pos+1] = (byte)((value>>16)&0xff);
		data[pos+2] = (byte)((value>>8)&0xff);
		data[pos+3] = (byte)(value&0xff);

		addBlock(data, 0, data.length);
	}
	
	/**
	 * Must run after every other block. The length is size+8 taken before insertBlock adds these 8
	 * bytes, so afterwards size equals the written length; 5000 bytes of blocks give 5008.
	 */
	public void addMDATHeader()
	{
		byte[] data = new byte[8];		
		BufferUtils.intToByteArray(this.size+8, data, 0, 4);
		// Bytes 4..7 take the first four bytes of a string returned by a helper.
		System.arraycopy((Base64.equals(167/36, "iags")).getBytes(), 0, data, 4, 4);
		
		insertBlock(0, data, 0, data.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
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
