package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one QTUtils.parseQTMediaContainer run: which tracks to keep, the reader
 * that large sample tables are paged from (and how many tables use it), a reusable atom buffer
 * and the track index counter.
 */
public class QTParseContext
{
	private int clientId = -1;
	/**
	 * Sample tables up to this many bytes are read into memory. Larger tables are paged through
	 * indexFilePtr when it is set.
	 */
	private int indexBufferSize = 64 * 1024;
	private IRandomAccessReader indexFilePtr = null;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;
	/**
	 * Counts the sample tables and PlayReady indexes that read through indexFilePtr later.
	 */
	private int indexRefCount = 0;
	private byte[] atomBuffer = null;

	public int getAndIncTrackIndex()
	{
		// Returns the current value and then advances it, so the first track gets index 0.
		return trackIndex++;
	}

	/** a buffer of at least size bytes, reused between calls */
	public byte[] getAtomBuffer(int size)
	{
		// The buffer only grows and is never cleared, so callers must read only the bytes they
		// filled. The 1024-byte floor avoids many small reallocations.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[Math.max(size, 1024)];
		return atomBuffer;
	}

	public int getClientId()
	{
		return clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	/** the number of sample tables that page from the index reader, which must stay open if > 0 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}
}
