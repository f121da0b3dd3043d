package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one RTMP chunk stream (one channel id): the header fields of its current message (size, type, message
 * stream id, timecodes) that compressed chunk headers leave out, and the payload gathered so far for that message.
 */
public class AMFObj
{
	// how near a 24-bit timecode must be to its wrap point to count as having rolled over
	private static final long TIMECODE_ROLLOVER_SLOP = 0x10000L;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * Bytes gathered for the current message. addChunk does not change this count, so callers
	 * raise it with incByteContainerLevel.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	/**
	 * Keeps a copy of a chunk's payload (the read buffer it came from is reused).
	 */
	public void addChunk(byte[] data, int off, int dataSize)
	{
		// Empty payloads are skipped; off and dataSize must lie inside data.
		if (dataSize <= 0)
			return;
		byte[] copy = new byte[dataSize];
		System.arraycopy(data, off, copy, 0, dataSize);
		chunks.add(new AMFObjChunk(copy, 0, dataSize));
	}

	public List<AMFObjChunk> getChunks()
	{
		// The live list, which clearByteContainer replaces rather than empties.
		return chunks;
	}

	/**
	 * Starts a new message: the gathered chunks go to a fresh list (callers may still hold the old one).
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int dataSize)
	{
		byteContainerLevel += dataSize;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0, a message counts as full at once.
		return byteContainerLevel >= size;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long timecode)
	{
		// Sets every bit, the rollover count included.
		this.absTimecode = timecode;
	}

	/**
	 * Takes a 24-bit absolute timecode and keeps the rollover count held in the bits above it.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// The bits above 24 count rollovers, each worth 0x1000000.
		long base = absTimecode & 0xFFFFFFFFFF000000L;
		long prevMillis = absTimecode & 0x0000000000FFFFFFL;
		timecode &= 0xFFFFFFL;
		// Rolls over only when the old value is within 0x10000 before the wrap and the new one
		// within 0x10000 after it. Old 0xFFFFF0 with new 0x10 gives 0x1000010; old 0x500000 with
		// new 0x10 gives 0x10, a step back.
		if (prevMillis >= (0x1000000L - TIMECODE_ROLLOVER_SLOP) && timecode <= TIMECODE_ROLLOVER_SLOP)
			base += 0x1000000L;
		this.absTimecode = base + timecode;
	}

	public void incAbsTimecode(long delta)
	{
		// No 24-bit wrap is applied to the sum.
		this.absTimecode += delta;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
