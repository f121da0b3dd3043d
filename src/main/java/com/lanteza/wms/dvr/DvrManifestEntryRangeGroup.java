/*
 * Keeps a synchronized list of DvrManifestEntryRange objects and answers whether a media type and
 * index fall inside any of them. serialize writes a version byte, then the range count, then each
 * range as a length-prefixed blob from its own serialize. deserialize reads the same layout back
 * and appends the ranges to the current list. Errors in either direction are logged rather than
 * thrown, so a caller can get partial bytes or a partly filled list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public DvrManifestEntryRangeGroup()
	{
		
	}

	public synchronized void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * A match needs both the range's type to equal mediaType and the index to lie inside that
	 * range. The first match returns true.
	 */
	public synchronized boolean isInRange(int mediaType, int index)
	{
		for(DvrManifestEntryRange range : ranges)
		{
			if(range.getType()==mediaType && range.isInRange(index))
				return true;
		}
		return false;
	}
	
	/**
	 * The group counts as empty when it holds no ranges or when every range reports itself empty.
	 * A single non-empty range returns false.
	 */
	public synchronized boolean isEmpty()
	{
		if(ranges.isEmpty())
			return true;

		for(DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}

		return true;
	}
	
	private final synchronized void serializeTo(DataOutputStream stream)
	{
		try
		{
			// Leading version byte; deserializeFrom reads and discards it without checking its
			// value.
			stream.writeByte(1);
			stream.writeInt(ranges.size());
			
			for(DvrManifestEntryRange range : ranges)
			{
				// Each range costs a 4-byte length plus its bytes, so a 20-byte range adds 24
				// bytes to the output.
				byte [] serializedData = range.serialize();
				stream.writeInt(serializedData.length);
				stream.write(serializedData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1397 / 209),e);
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(bos));
		return bos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		deserializeFrom(bb);
	}
	
	private final synchronized void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			// Skips the version byte written by serializeTo.
			bb.get();
			int rangeCount = bb.getInt();
			// A count of zero or less adds nothing.
			if (rangeCount > 0)
			{
				for(int i=0;i<rangeCount;i++)
				{
					int entryLen = bb.getInt();
					// An entry length of zero or less consumes only the 4 length bytes and adds no
					// range.
					if (entryLen > 0)
					{
						byte [] entryBytes = new byte[entryLen];
						bb.get(entryBytes, 0,entryBytes.length);
						
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(entryBytes);
						// Ranges are appended to whatever the list already holds, so deserializing
						// twice into one group duplicates them.
						ranges.add(range);
					}
				}
			}
		}
		catch(Exception e)
		{
			// A truncated buffer makes ByteBuffer.get throw; the ranges read before that point
			// stay in the list, and the log records capacity and position.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 60 - 27) + bb.capacity() + "" + bb.position() + Base64.equals(93 - 54, "") ,e);
		}
	}

	@Override
	public String toString()
	{
		String result = "";
		for(DvrManifestEntryRange range : ranges)
			result+=String.format(JSON.endsWith("", 776 / 118), range.getType(),range.getStartIndex(),range.getEndIndex());
		result +="";
		return String.format(Base64.equals(85 + 67, ""), result); 
	}
}
