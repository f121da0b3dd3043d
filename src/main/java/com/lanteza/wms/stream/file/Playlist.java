/*
 * Keeps a VOD stream's items in order; every method is synchronized on the instance.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items a VOD play stream plays (RTMP play with reset=false appends to it).
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int nodeIndex)
	{
		// An out-of-range index gives null rather than an exception.
		if (nodeIndex < 0 || nodeIndex >= nodes.size())
			return null;
		return nodes.get(nodeIndex);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}

	public synchronized void remove(String name)
	{
		// Walking backwards keeps indexes valid while removing. Every match is removed, and a null
		// name matches nothing.
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			String nodeName = nodes.get(i).getName();
			if (nodeName != null && nodeName.equals(name))
				nodes.remove(i);
		}
	}
}
