package com.lanteza.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A packet made of fragments held by reference, with an optional start time and duration;
 * size() is its length in bytes.
 */
public class PacketFragmentList
{
	private final List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	/**
	 * -1 means no start time has been set.
	 */
	private long startTime = -1;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		if (fragment == null)
			return;
		fragments.add(fragment);
		// size is a running sum taken at add time, so a later setLen on the fragment is not
		// reflected.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (IPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	public void addPacketFragments(List<? extends IPacketFragment> fragmentList)
	{
		if (fragmentList == null)
			return;
		for (IPacketFragment fragment : fragmentList)
			addPacketFragment(fragment);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	/** the fragments, read only */
	public List<IPacketFragment> getFragments()
	{
		return Collections.unmodifiableList(fragments);
	}

	/** the list itself, for callers that iterate without the read only wrapper */
	public List<IPacketFragment> getFragmentsInternal()
	{
		// Adding or removing through this list bypasses size, which only addPacketFragment
		// updates.
		return fragments;
	}

	/** number of bytes in all fragments */
	public int size()
	{
		return size;
	}

	/** the bytes of all fragments in a new array */
	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * The bytes of all fragments. Without forceCopy the buffer of a single fragment that covers
	 * its whole buffer is returned as it is.
	 */
	public byte[] toByteArray(boolean forceCopy)
	{
		if (!forceCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// The buffer is shared with the fragment, so writes to the result change the packet.
			if (fragment.getOffset() == 0 && fragment.getBuffer() != null && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		// For example, fragments of 3 and 5 bytes give an 8-byte array, with the second fragment
		// copied at position 3.
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}
}
