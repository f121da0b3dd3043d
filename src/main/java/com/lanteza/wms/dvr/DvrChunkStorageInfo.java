package com.lanteza.wms.dvr;

/**
 * What storing one set of audio/video/data chunks gave: the chunk index (-1 when nothing was stored)
 * and the DVR, packet and UTC start times of each stored chunk.
 */
public class DvrChunkStorageInfo
{
	/**
	 * Every field starts at -1, which means "not stored" or "unknown".
	 */
	public int index = -1;
	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;
	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;
	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = (int)index;
	}
}
