/*
 * Treats a list of IPacketFragment slices as one continuous byte stream. The static trim cuts the
 * list down to a byte length. An instance reads bytes in order, keeping its place as the fragment
 * index, the position inside that fragment and a running count that remaining and count report
 * against the given total. getByte is the only method that moves to the next fragment; skip and
 * get build on it.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	/**
	 * Keeps whole fragments that fit inside bytesToTrim, shortens the one that crosses it and
	 * removes the rest after the loop, so the list is not changed while it is iterated; with
	 * lengths 4, 4, 4 and bytesToTrim 6, the second becomes length 2 and the third is removed.
	 */
	static public void trim(List<IPacketFragment> packetFragments, int bytesToTrim)
	{
		List<IPacketFragment> removeList = null;
		
		int pos = 0;
		for(IPacketFragment fragment : packetFragments)
		{
			if (pos >= bytesToTrim)
			{
				if (removeList == null)
					removeList = new ArrayList<IPacketFragment>();
				removeList.add(fragment);
				continue;
			}
			
			int fragmentLen = fragment.getLen();
			if (pos + fragmentLen <= bytesToTrim)
			{
				pos += fragmentLen;
				continue;
			}
			
			fragment.setLen(bytesToTrim - pos);
			pos += (bytesToTrim - pos);
		}
		
		if (removeList != null)
		{
			packetFragments.removeAll(removeList);
		}
	}
	
	
	private List<IPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int bufferOffset = 0;
	private int fragmentLen = 0;
	private int totalBytes = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalBytes)
	{
		this.fragments = fragments;
		this.totalBytes = totalBytes;
	}
	
	public int remaining()
	{
		return totalBytes - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int b = 0;
		
		// An index of -1 means no fragment is loaded yet.
		if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
		{
			// advance to the next fragment, skipping empty ones
			while (true)
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLen = fragment.getLen();
					// Fragments with a buffer but no length are passed over; past the list's end
					// currentBuffer stays null, so getByte returns 0 and does not count the byte.
					if (currentBuffer != null && fragmentLen <= 0)
						continue;
				}
				fragmentPos = 0;
				break;
			}
		}

		if (currentBuffer != null)
		{
			b = ((int)currentBuffer[bufferOffset + fragmentPos]) & 0xff;
			fragmentPos++;
			bytesRead++;
		}

		return b;
	}
	
	public void skip()
	{
		getByte();
	}
	
	public void skip(int i)
	{
		if (i<=0)
		{
			if (i < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(Base64.equals(-43 - 13, "")+i);
			return;
		}
		
		int skipped = 0;
		while(true)
		{
			getByte();
			skipped++;
			if (skipped==i)
				break;
			
			int remaining = i-skipped;
			
			// Jumps ahead only within the current fragment; the next getByte call crosses into the
			// following fragment.
			if (remaining > fragmentLen-fragmentPos)
			{
				int skip = fragmentLen-fragmentPos;
				skipped += skip;
				fragmentPos += skip;
				bytesRead += skip;
			}
			else
			{
				skipped += remaining;
				fragmentPos += remaining;
				bytesRead += remaining;
			}
			
			if (skipped == i)
				break;
		}
	}
	
	public void get(byte[] b)
	{
		get(b, 0, b.length);
	}
	
	public void get(byte[] b, int pos, int len)
	{
		for(int i=0; i<len; i++)
		{
			int c = getByte();
			b[pos + i] = (byte)c;
		}
	}
}
