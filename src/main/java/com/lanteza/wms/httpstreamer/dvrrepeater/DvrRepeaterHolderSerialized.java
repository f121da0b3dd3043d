package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DVR repeater item made ready to send to an edge: a header buffer (with the item's payload) and an optional
 * data buffer, each with offset and length, plus the packet timecode and type it goes out as.
 */
public class DvrRepeaterHolderSerialized
{
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	/**
	 * Stays null when the item has no separate data buffer; doffset and dlen then keep their
	 * default 0.
	 */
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
