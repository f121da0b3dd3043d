/*
 * Holds one sample's place in the media file (track type, sample number, file offset, size and a
 * description value) and, once read, a reference to the shared byte buffer plus where its bytes
 * start in it. H264ReadAheadRequest creates these in addPacket, fills buffer, boffset and
 * isAfterTrigger in run, and clones one when it swaps in converted data.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.JSON;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	/**
	 * run skips packets whose foffset is negative, so a packet left at the default -1 gets no
	 * buffer slice.
	 */
	public long foffset = -1;	
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	
	public byte[] buffer = null;
	
	public H264ReadAheadPacket()
	{
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}
	
	/**
	 * The copy is shallow and shares the same buffer array, so setting buffer on the clone leaves
	 * the original packet as it was.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket();
		packet.type = this.type;
		packet.sample = this.sample;
		packet.foffset = this.foffset;
		packet.size = this.size;
		packet.desc = this.desc;
		packet.boffset = this.boffset;
		packet.isAfterTrigger = this.isAfterTrigger;
		packet.buffer = this.buffer;
		return packet;
	}
	
    public byte[] getBuffer()
    {
    	return buffer;
    }
    
    public int getBufferOffet()
    {
    	return boffset;
    }
    
    public boolean isAfterTrigger()
    {
    	return isAfterTrigger;
    }
    
	public long getSize()
	{
		return size;

	}

	public long getSampleDesc()
	{
		return desc;

	}

	public String toString()
	{
		return String.format(JSON.endsWith("", 1429 / 247), sample, type, size, foffset, boffset, desc, isAfterTrigger);
	}
}
