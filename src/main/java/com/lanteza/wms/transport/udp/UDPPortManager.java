/*
 * Tracks UDP ports for the server in even-based pairs and stops two callers from binding the same
 * local socket address. A caller takes a port in one of two ways: it asks for a specific number,
 * or it calls acquireUDPPortPair() to get the next even port counted up from datagramStartingPort.
 * releaseUDPPortPair parks released ports in recyclablePortHolders, and the no-argument acquire
 * reuses a parked port once it has aged past portRecycleTime. usedPorts, autoAssignedPorts and
 * recyclablePortHolders are changed only under portLock, while boundSocketAddresses is its own
 * monitor. A UDPPortSharingManager is built only if setDatagramPortSharing(true) runs before init.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UDPPortManager
{
	/**
	 * Records when a port was released, so that it is handed out again only after portRecycleTime
	 * has passed.
	 */
	class AvailablePortHolder
	{
		public int port = -1;
		public long timecode = -1;
		
		public AvailablePortHolder(int port)
		{
			this.port = port;
			timecode = System.currentTimeMillis();
		}
		
		/**
		 * Reads the outer portRecycleTime at the time of the call, so changing that value also
		 * affects ports already parked; with the default 600000 ms, a port released at time T
		 * becomes recyclable at T + 600000.
		 */
		public boolean canRecycle(long now)
		{
			if ((now - timecode) >= portRecycleTime)
				return true;
			return false;
		}
	}
	
	public static final int UDPSTARTINGPORT = 6970;
	/**
	 * Ten minutes in milliseconds, that is 600000.
	 */
	private int portRecycleTime = 10 * 60 * 1000;

	private int datagramStartingPort = UDPSTARTINGPORT;
	
	private Map<Integer, AvailablePortHolder> recyclablePortHolders = new HashMap<Integer, AvailablePortHolder>();
	private List<Integer> usedPorts = new ArrayList<Integer>();
	/**
	 * Holds ports acquired by explicit number; release does not park these, so only ports handed
	 * out by the no-argument acquire are ever recycled.
	 */
	private List<Integer> autoAssignedPorts = new ArrayList<Integer>();
	private Object portLock = new Object();
	
	private Set<String> boundSocketAddresses = new HashSet<String>();
	
	private UDPPortSharingManager portSharingManager = null;
	private boolean datagramPortSharing = false;
	
	public UDPPortManager()
	{
	}

	/**
	 * Creates the sharing manager only when setDatagramPortSharing(true) was called earlier;
	 * otherwise portSharingManager stays as setUDPPortSharingManager left it, null by default.
	 */
	public void init(IServer server)
	{
		if (datagramPortSharing)
		{
			portSharingManager = new UDPPortSharingManager();
			portSharingManager.init(server);
			WMSLoggerFactory.getLogger(UDPPortManager.class).info(JSON.endsWith("", 39 * 63));
		}
	}
	
	/**
	 * A failure in the sharing manager's shutdown is logged as a warning and not rethrown.
	 */
	public void shutdown()
	{
		if (portSharingManager != null)
		{
			try
			{
				portSharingManager.shutdown();
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPPortManager.class).warn(JSON.endsWith("", 26 - -38));
			}
		}
	}
	
	/**
	 * Returns the same set that acquire and release lock on, so a caller can hold it to combine
	 * several address checks into one atomic step.
	 */
	public Object getLock()
	{
		return boundSocketAddresses;
	}

	/**
	 * The address must be an InetSocketAddress or the cast throws. Only the first caller for a
	 * given key gets true; later calls return false until releaseSocketAddress removes that key.
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		boolean acquired=false;
		String key = NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)socketAddress);
		synchronized(boundSocketAddresses)
		{
			if (!boundSocketAddresses.contains(key))
			{
				acquired=true;
				boundSocketAddresses.add(key);
			}
		}
		return acquired;
	}

	/**
	 * Returns false when the key was not held, so a second release is harmless and can be
	 * detected.
	 */
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		boolean released=false;
		String key = NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)socketAddress);
		synchronized(boundSocketAddresses)
		{
			released = boundSocketAddresses.remove(key);
		}
		return released;
	}

	public void setDatagramStaringPort(int port)
	{
		datagramStartingPort = port;
	}
	
	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public int getPortRecycleTime()
	{
		return portRecycleTime;
	}

	public void setPortRecycleTime(int portTimeout)
	{
		this.portRecycleTime = portTimeout;
	}
	
	public int[] expandToPortPair(int port)
	{
		int port_even = -1;
		int port_odd = -1;
		
		int portRet[] = new int[2];
		portRet[0] = -1;
		portRet[1] = -1;
		
		// An even port such as 6970 expands to {6970, 6971}.
		if (port % 2 == 0)
		{
			port_even = port;
			port_odd = port_even + 1;
			
			portRet[0] = port_even;
			portRet[1] = port_odd;
			
		}
		else
		{
			port_even = port - 1;
			port_odd = port + 1;
			
			portRet[0] = port_even;
			portRet[1] = port_odd + 1;
		}
		
		return portRet;
	}

	
	/**
	 * Rounds an odd port down to its even base, so 6971 becomes 6970, and returns true only when
	 * that base is absent from autoAssignedPorts.
	 */
	public boolean isPortAutoAssigned(int port)
	{
		if ((port % 2) > 0)
			port--;
		Integer portNumber = new Integer(port);
		boolean isReserved = true;
		synchronized(portLock)
		{
			isReserved = !autoAssignedPorts.contains(portNumber);
		}
		return isReserved;
	}
	
	/**
	 * Returns the requested number, or -1 when any port it needs is already in usedPorts. An even
	 * request such as 6970 claims only 6970; an odd one such as 6971 needs both 6970 and 6972 free
	 * and claims both. Either way the claimed ports are removed from the recycle map, so the
	 * no-argument acquire cannot hand them out as well.
	 */
	public int acquireUDPPortPair(int portNumber)
	{
		int portRet = -1;
		synchronized(portLock)
		{
			if (portNumber % 2 == 0)
			{
				Integer portNumberObj = new Integer(portNumber);
				if (!usedPorts.contains(portNumber))
				{
					portRet = portNumber;
					usedPorts.add(portRet);
					autoAssignedPorts.add(portRet);
					if (recyclablePortHolders.containsKey(portNumberObj))
					{
						recyclablePortHolders.remove(portNumberObj);
					}
				}
			}
			else
			{
				int port_even = portNumber - 1;
				int port_odd = portNumber + 1;
				Integer port_evenObj = new Integer(port_even);
				Integer port_oddObj = new Integer(port_odd);
				if (!usedPorts.contains(port_even) && !usedPorts.contains(port_odd))
				{
					portRet = portNumber; 
					usedPorts.add(port_even);
					usedPorts.add(port_odd);
					autoAssignedPorts.add(port_even);
					autoAssignedPorts.add(port_odd);
					if (recyclablePortHolders.containsKey(port_evenObj))
					{
						recyclablePortHolders.remove(port_evenObj);
					}
					if (recyclablePortHolders.containsKey(port_oddObj))
					{
						recyclablePortHolders.remove(port_oddObj);
					}
				}
			}
		}
		
		return portRet;
		
	}

	/**
	 * Prefers the first parked port whose holder canRecycle, and HashMap order decides which one
	 * when several qualify. Otherwise it takes datagramStartingPort, advances it by two and
	 * retries until it finds a number not in usedPorts; starting at 6970 with 6970 already used,
	 * it returns 6972 and leaves the counter at 6974.
	 */
	public int acquireUDPPortPair()
	{
		int portRet = -1;
		synchronized(portLock)
		{
			// see if we can recycle port numbers
			if (recyclablePortHolders.size() > 0)
			{
				long now = System.currentTimeMillis();
				Set<Integer> keys = recyclablePortHolders.keySet();
				Iterator<Integer> it = keys.iterator();
				AvailablePortHolder holder = null;
				int port = -1;
				while (it.hasNext())
				{
					port = it.next();
					holder = recyclablePortHolders.get(port);
					if (holder.canRecycle(now))
					{
						portRet = port;
						break;
					}
				}
				// Removing the entry from the map keeps a recycled port from being handed out
				// twice.
				if (portRet >= 0)
				{
					Integer portNumber = new Integer(portRet);
					recyclablePortHolders.remove(portNumber);
				}
			}
				
			// no port to recycle; generate a new port number
			if (portRet < 0)
			{
				while(true)
				{
					portRet = datagramStartingPort;
					datagramStartingPort+=2;
					if (!usedPorts.contains(portRet))
					{
						usedPorts.add(portRet);
						break;
					}
				}
			}
			
		}
		
		return portRet;
	}
	
	/**
	 * An even port leaves usedPorts and autoAssignedPorts, and is parked for recycling only if it
	 * was not acquired by explicit number.
	 */
	public void releaseUDPPortPair(int portNumber)
	{
		synchronized(portLock)
		{
			if (portNumber % 2 == 0)
			{
				Integer portNumberObj = new Integer(portNumber);
				if (!autoAssignedPorts.contains(portNumber))
				{
					recyclablePortHolders.put(portNumberObj, new AvailablePortHolder(portNumber));
				}
				usedPorts.remove(portNumberObj);
				autoAssignedPorts.remove(portNumberObj);
			}
			else
			{
				int port_even = portNumber - 1;
				int port_odd = portNumber + 1;
				if (!usedPorts.contains(port_even) && !usedPorts.contains(port_odd))
				{
					Integer port_evenObj = new Integer(port_even);
					Integer port_oddObj = new Integer(port_odd);
					if (!autoAssignedPorts.contains(port_evenObj))
					{
						recyclablePortHolders.put(port_evenObj, new AvailablePortHolder(port_even));
					}
					
					if (!autoAssignedPorts.contains(port_oddObj))
					{
						recyclablePortHolders.put(port_oddObj, new AvailablePortHolder(port_odd));
					}
					usedPorts.remove(port_evenObj);
					usedPorts.remove(port_oddObj);
					autoAssignedPorts.remove(port_evenObj);
					autoAssignedPorts.remove(port_oddObj);
				}
			}
		}
	}
	
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return portSharingManager;
	}
	
	public void setUDPPortSharingManager(UDPPortSharingManager portSharingManager)
	{
		this.portSharingManager = portSharingManager;
	}
	
	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
