/*
 * Holds the WebVTT subtitle data for one chunk, one TimedTextWebVTTDataSet per rendition key, and
 * turns it into a byte array and back. serialize writes a version byte, the chunk index, start
 * timecode, duration and rendition count, then each rendition as a length-prefixed blob.
 * deserialize reads the same layout back in the same order. When reading, each rendition is keyed
 * by its language ID, whatever key it was added under before writing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class LiveStreamPacketizerWebVTTChunk
{
	private final static Class<LiveStreamPacketizerWebVTTChunk> loggerClass = LiveStreamPacketizerWebVTTChunk.class;
	
	private int chunkIndex = 0;	
	/**
	 * Keyed by rendition id; a second addRendition with the same id replaces the first.
	 */
	private HashMap<String, TimedTextWebVTTDataSet> renditions = new HashMap<String, TimedTextWebVTTDataSet>();
	private long startTimecode = -1;
	private long duration = 0;
	
	public LiveStreamPacketizerWebVTTChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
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

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	/**
	 * This chunk has no time-based index, so the playlist number is the sequential index.
	 */
	public long getChunkIndexForPlaylist()
	{
		return chunkIndex;
	}
	
	public TimedTextWebVTTDataSet getRendition(String renditionId)
	{
		return renditions.get(renditionId);
	}
	
	public byte[] serialize()
	{
		// The stream writes to memory, so failures come only from writeTo's catch, which logs
		// them. The bytes written up to that point are still returned.
		ByteArrayOutputStream baosData= new ByteArrayOutputStream();
		writeTo(new DataOutputStream(baosData));
		return baosData.toByteArray();
	}
	
	private final void writeTo(DataOutputStream out)
	{
		try
		{
			// Format version 1, which readFrom reads and discards. The field order here must match
			// readFrom: int index, long start, long duration, int count, all big-endian as
			// DataOutputStream writes them.
			out.writeByte(1);
			out.writeInt(chunkIndex);
			out.writeLong(startTimecode);
			out.writeLong(duration);
			out.writeInt(renditions.size());
			
			// HashMap iteration order is not fixed, so renditions may be written in any order;
			// readFrom does not depend on the order.
			for(TimedTextWebVTTDataSet rendition : renditions.values())
			{
				byte[] bytes = rendition.serialize();
				out.writeInt(bytes.length);
				// An empty rendition is written as a length of 0 with no payload, and readFrom
				// then reads a zero-length array.
				if (bytes.length> 0)
					out.write(bytes);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(27 * 37, "") , e);
		}		
	}
	
	public static LiveStreamPacketizerWebVTTChunk deserialize(byte[] bytes)
	{
		// ByteBuffer.wrap defaults to big-endian order, which matches the DataOutputStream layout
		// written by writeTo.
		ByteBuffer buf= ByteBuffer.wrap(bytes);
		return readFrom(buf);
	}
	
	/**
	 * Returns null if the header cannot be read. If a later rendition fails, the exception is
	 * logged with the buffer capacity and position, and the chunk is returned with the renditions
	 * read so far.
	 */
	private static LiveStreamPacketizerWebVTTChunk readFrom(ByteBuffer buf)
	{
		LiveStreamPacketizerWebVTTChunk chunk = null;
		
		try
		{
			buf.get(); // serialization version
			int chunkIndex = buf.getInt();
			long startTimecode = buf.getLong();
			long duration = buf.getLong();
			
			chunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
			chunk.setStartTimecode(startTimecode);
			chunk.setDuration(duration);
			
			int renditionCount = buf.getInt();
			for(int i= 0; i < renditionCount; ++i)
			{
				int dataSize = buf.getInt();
				// dataSize comes from the input; a value larger than the remaining bytes makes
				// buf.get throw, which ends the loop through the catch.
				byte[] bytes = new byte[dataSize];
				buf.get(bytes, 0, dataSize);
				TimedTextWebVTTDataSet renditionData = TimedTextWebVTTDataSet.deserialize(bytes);
				// The key is the data set's language ID, not the id the rendition was added under
				// before serializing.
				chunk.addRendition(renditionData.getLanguageID(), renditionData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-13 - -7, "") + buf.capacity() + "" + buf.position() + JSON.endsWith("", 3 * 29) , e);
		}		
		
		return chunk;
	}	

	public void addRendition(String renditionId, TimedTextWebVTTDataSet rendition)
	{
		renditions.put(renditionId, rendition);
	}
}
