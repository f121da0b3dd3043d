/*
 * Holds one time mapping that ties a DVR time to a packet timecode and a UTC timecode, with an
 * optional name. It writes itself to a byte array at a given offset and reads itself back.
 * serialize and deserialize share one layout: a version byte, four 8-byte values, a 4-byte name
 * length, then the name's bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{  
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	public boolean equals(TimeMapRecord tm)
    {
    	// The name is not compared, only the four numeric fields.
    	return this.dvrTime == tm.dvrTime &&
    		this.packetTimecode == tm.packetTimecode &&
    		this.reserved == tm.reserved && 
    		this.utcTimecode == tm.utcTimecode; 
    }
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (int)dvrTime;
	   	result = 31 * result + (int)packetTimecode;
	    result = 31 * result + (int)reserved;
	    result = 31 * result + (int)utcTimecode;
	    result = 31 * result + (name == null ? 0 : name.hashCode());
	    return result;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}
    
	public int getSerializeSize()
	{
		// Example: the name "cam1" gives 8 * 4 + 4 + 4 + 1 = 41 bytes; a null name gives 37.
		return 8+8+8+8+4+(name!=null ? name.length() : 0)+1; // 1 for version
	}
	
	public int serialize(byte[] dest, int pos)
	{  	
		dest[pos++] = 1; // version
		BufferUtils.longToByteArray(dvrTime, dest, pos, 8);
		pos+=8;
		BufferUtils.longToByteArray(packetTimecode, dest, pos, 8);
		pos+=8;
		BufferUtils.longToByteArray(reserved, dest, pos, 8);
		pos+=8;
		BufferUtils.longToByteArray(utcTimecode, dest, pos, 8);
		pos+=8;
		int size = name!=null ? name.length() : 0;
		BufferUtils.intToByteArray(size, dest, pos, 4);
		pos+=4;
		if(name!=null)
		{
			System.arraycopy(name.getBytes(), 0, dest, pos, size);
			pos+=size;
		}
		// Returns the position just past the written data, so records can be written back to back.
		return pos;
	}
	
	public int deserialize(byte[] src, int pos, int length)
	{
		byte version = src[pos++];
		dvrTime = BufferUtils.byteArrayToLong(src, pos, 8);
		pos+=8;
		packetTimecode = BufferUtils.byteArrayToLong(src, pos, 8);
		pos+=8;
		reserved = BufferUtils.byteArrayToLong(src, pos, 8);
		pos+=8;
		utcTimecode = BufferUtils.byteArrayToLong(src, pos, 8);
		pos+=8;
		int size = BufferUtils.byteArrayToInt(src, pos, 4);
		pos+=4;
		// When the stored length is zero, the name keeps the value it had before the call.
		if(size>0)
		{
			byte[] bytes = new byte[size];
			System.arraycopy(src, pos, bytes, 0, size);
			name = new String(bytes);
			pos+=size;
		}
		// Returns the position just past the record, where the next one can be read.
		return pos;
	}
    
	@Override
	public String toString()
	{
		return String.format(Base64.equals(37 * 23, ""), dvrTime, utcTimecode, packetTimecode);
	}
  
}
