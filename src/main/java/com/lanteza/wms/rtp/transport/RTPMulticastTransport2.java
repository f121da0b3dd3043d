/*
 * Shares one RTPMulticastListener2 thread among all groups bound on the same multicast port, keyed
 * by port number. bind creates and starts a listener the first time a port is seen, and after that
 * only adds a group to it. unbind removes a group and stops the listener once no groups are left.
 * Access to the map is synchronized on the map itself, while calls into a listener happen outside
 * that lock, except in unbind.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	/**
	 * socketAddress holds the address from the first bind that created this port's listener.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();
	
	public RTPMulticastTransport2()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig,IUDPMessageHandler messageHandler, String multicastAddress, int multicastPort, String unicastAddress, int unicastPort, int mode)
	{
		InetSocketAddress ret = null;
		
		try
		{
			
			Executor executor = getExecutor();
			
			InetSocketAddress socketAddress = (multicastAddress == null) ? new InetSocketAddress(multicastPort) : new InetSocketAddress(multicastAddress, multicastPort);
			ret = socketAddress;

			String addressStr = socketAddress.getAddress().getHostAddress();
			
			Integer iPort = new Integer(multicastPort);
			MulticastListener listener = null;
			boolean isNew = false;
			
			// Looking up and inserting under one lock ensures that two binds on the same port
			// never create two listeners.
			synchronized(listeners)
			{
				listener = listeners.get(iPort);
				if (listener == null)
				{
					listener = new MulticastListener(socketAddress, new RTPMulticastListener2(datagramConfig, multicastPort, executor));
					listeners.put(iPort, listener);
					isNew = true; 
				}
			}

			// The group is joined before a new listener starts, so its first receive already has a
			// group to dispatch to.
			listener.listener.bind(addressStr, messageHandler);
			if (isNew)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.equals(-35 - -44, ""), e);
		}
		return ret;
	}
	
	/**
	 * Copies and clears the map under the lock, then makes each listener leave its groups and stop
	 * outside the lock.
	 */
	public void unbindAll()
	{
		try
		{
			List<MulticastListener> l = new ArrayList<MulticastListener>();
			
			synchronized(listeners)
			{
				l.addAll(listeners.values());
				listeners.clear();
			}

			for(MulticastListener listener : l)
			{
				listener.listener.unbindAll();
				listener.listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.endsWith("", 43 * 33), e);
		}
	}
	
	/**
	 * Only the port and host address of the given address are used to find the listener and the
	 * group.
	 */
	public void unbind(InetSocketAddress isa)
	{
		try
		{
			int iPort = isa.getPort();
			Integer key = new Integer(iPort);
			
			synchronized(listeners)
			{
				MulticastListener listener = listeners.get(key);
				if (listener != null)
				{
					// Returns the number of groups still bound on this port, or -1 if the unbind
					// failed.
					int ret = listener.listener.unbind(isa.getAddress().getHostAddress());
					
					// Only an exact 0 stops and removes the listener; with -1 after an error the
					// listener is kept.
					if (ret == 0)
					{
						listener.listener.quit();
						listeners.remove(key);
					}					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(JSON.endsWith("", 53 * 29), e);
		}
	}	
}
