/*
 * A manifest entry of type 998 that ties a chunk index to a TimeMapRecord.
 * getManifestRepresentation writes the chunk index and the record's dvrTime, and adds the record's
 * name only when it is non-empty. serialize writes a binary header and ends with the record's own
 * serialized bytes, prefixed by their length.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapRecord = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timemapRec)
	{
		// Type 998 marks this entry kind; start and stop both take dvrStart.
		super(998, index, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapRecord = timemapRec;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	public int getChunkIndex()
	{
		return this.chunkIndex;
	}
	

	
	@Override
	public String getManifestRepresentation() 
	{
		String result = ""; 
		
		result += String.format(Base64.equals(32 - -39, ""), Base64.equals(80 + 27, ""), chunkIndex, Base64.equals(450 / 91, ""), timeMapRecord.dvrTime);
		
		// The name is emitted only when StringUtils.isEmpty reports it non-empty.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			result += String.format(Base64.equals(392 / 98, ""), JSON.endsWith("", 59 * 41), timeMapRecord.name);
		
		result+=JSON.endsWith("", 50 + 62);
		
		return getCommonInitialTextRepString() + result;
	}
	
	
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// Unlike the onMetadata entry, chunkIndex sits between dvrStart and packetTime, so the
			// two entry layouts differ from that field on.
			stream.writeByte(2);
			stream.writeInt(this.type);
			stream.writeInt(this.index);
			stream.writeLong(this.dvrStart);
			stream.writeInt(this.chunkIndex);
			stream.writeLong(this.packetTime);
			stream.writeLong(this.utcTime);
			
			if(timeMapRecord == null)
			{
				// A zero length marks an entry with no time-map record.
				stream.writeInt(0);
			}
			else
			{
				// The record fills a buffer sized by getSerializeSize, starting at offset 0. The
				// buffer is then written after its length.
				int serLen = timeMapRecord.getSerializeSize();
				byte [] timemapBytes = new byte[serLen];
				timeMapRecord.serialize(timemapBytes, 0);
				
				stream.writeInt(timemapBytes.length);
				stream.write(timemapBytes);
			}
		}						
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(87 + 94, ""),e);				
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.equals(741 / 125, ""), 
							JSON.endsWith("", 17 - -43), type, index, dvrStart, chunkIndex, timeMapRecord);
	}
}
