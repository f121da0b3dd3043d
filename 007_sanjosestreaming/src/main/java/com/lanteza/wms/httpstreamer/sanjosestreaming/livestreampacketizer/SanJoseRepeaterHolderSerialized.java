package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A repeater item serialized for the origin-to-edge repeater connection: a header block and an
 * optional data block, with the item's timecode and the packet type used to send it.
 */
public class SanJoseRepeaterHolderSerialized
{
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
