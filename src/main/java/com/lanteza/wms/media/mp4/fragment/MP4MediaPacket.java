/*
 * A mutable carrier for one sample whose setters store values without checks. getSize adds up the
 * fragment lengths each time it is called instead of caching a value.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * One sample for the fragmented-MP4 writer: its bytes, packet type (8 audio, 9 video, 18 data), decode
 * time and composition offset (track timescale) and frame type.
 */
public class MP4MediaPacket implements IMP4MediaPacket
{
	/**
	 * Starts as an empty list, but setFragmentList can replace it with null.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		int size = 0;
		// A null list, or a list with no fragment collection, counts as zero bytes.
		if (fragmentList != null && fragmentList.getFragments() != null)
		{
			// Fragments come back as plain Objects and are cast to IPacketFragment, so an element
			// of any other type throws ClassCastException.
			for (Object fragment : fragmentList.getFragments())
				size += ((IPacketFragment)fragment).getLen();
		}
		return size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
}
