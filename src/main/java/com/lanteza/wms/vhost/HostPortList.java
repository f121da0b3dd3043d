/*
 * Keeps an ordered list of host ports. Every access, including the snapshot copy, holds the list's
 * own monitor, so each change from another thread is seen whole.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports (address:port listeners) of a VHost, in the order VHost.xml lists them.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public void add(HostPort hostPort)
	{
		synchronized(hostPorts)
		{
			hostPorts.add(hostPort);
		}
	}

	public void remove(HostPort hostPort)
	{
		synchronized(hostPorts)
		{
			hostPorts.remove(hostPort);
		}
	}

	public HostPort get(int index)
	{
		synchronized(hostPorts)
		{
			return hostPorts.get(index);
		}
	}

	public int size()
	{
		synchronized(hostPorts)
		{
			return hostPorts.size();
		}
	}

	public List<HostPort> getHostPorts()
	{
		synchronized(hostPorts)
		{
			// Returns a new list, so callers can iterate or change it without holding the lock and
			// without affecting this list.
			return new ArrayList<HostPort>(hostPorts);
		}
	}

	public void clear()
	{
		synchronized(hostPorts)
		{
			hostPorts.clear();
		}
	}
}
