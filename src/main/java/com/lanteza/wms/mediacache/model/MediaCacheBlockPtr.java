package com.lanteza.wms.mediacache.model;

/**
 * A run of cache blocks of a media item (first block id, count, block size) and, for a block read from the
 * source, its bytes and the read's outcome (0 pending, 1 read, 2 nothing read). Waiters synchronize on the object.
 */
public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockCount = 0;
	public long blockSize = 0;
	public byte[] buffer = null;
	/**
	 * Where the bytes start inside buffer; set from the read result's offset.
	 */
	public long bufferOffset = 0;
	public long bufferLen = 0;
	/**
	 * Written under the object's monitor before notifyAll, so waiters see buffer and result
	 * together.
	 */
	public int readResult = 0;
	/**
	 * When set, its pending size is reduced by bufferLen once the block is written or abandoned.
	 */
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	/** the block's position in the media file */
	public long getBlockOffset()
	{
		// Example: block 3 of size 65536 starts at byte 196608.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
