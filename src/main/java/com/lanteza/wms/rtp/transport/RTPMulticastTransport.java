/*
 * Creates one RTPMulticastListener thread for each bind call and keeps it in a map under the
 * socket address that bind returns. The same address is then the key for unbind and for the packet
 * counters. The mode decides whether the multicast or the unicast address and port are used. Time
 * to live, interface address and logging context come from fields this class does not declare, and
 * they are copied onto each listener before it starts.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * Written in bind and the unbind methods without any lock.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{
	}
	
	/**
	 * Returns the key for later unbind and counter calls, or null if the address could not be
	 * built; it is also returned when a later step fails after the address was built.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig,IUDPMessageHandler messageHandler, String multicastAddress, int multicastPort, String unicastAddress, int unicastPort, int mode)
	{
		InetSocketAddress socketAddress = null;
		
		try
		{
			String listenerAddress = null;
			int listenerPort = 0;

			// Only mode 1 listens on the multicast address; every other mode uses the unicast
			// address and port, and the listener gets that address as its group.
			if (mode == 1)
			{
				listenerAddress = multicastAddress;
				listenerPort = multicastPort;
				// A null address gives a wildcard address with only the port set.
				socketAddress = (multicastAddress == null) ? new InetSocketAddress(multicastPort) : new InetSocketAddress(multicastAddress, multicastPort);
			}
			else
			{
				listenerAddress = unicastAddress;
				listenerPort = unicastPort;
				socketAddress = (unicastAddress == null) ? new InetSocketAddress(unicastPort) : new InetSocketAddress(unicastAddress, unicastPort);
			}

			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(loggingContextStr);

			// Bind the listener to the address chosen for the mode
			listener.bind(datagramConfig, executor, messageHandler,listenerAddress, listenerPort, mode);
			// Save the listener under its socket address
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));

			// These setters must come before start, because the listener reads both values while
			// opening its socket in run.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			// As a daemon thread the listener does not keep the JVM alive.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.equals(7 * 47, ""), e);
		}
		return socketAddress;
	}
	
	/**
	 * Asks every listener to stop and then clears the map; the threads finish on their own after
	 * their next loop check.
	 */
	public void unbindAll()
	{
		try
		{
			for(InetSocketAddress socketAddress : listeners.keySet())
			{
				MulticastListener listener = listeners.get(socketAddress);
 
				if (listener != null)
					listener.listener.unbind();					
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.endsWith("", 46 + 107), e);
		}
	}
	
	/**
	 * An address without an entry is ignored.
	 */
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			MulticastListener listener = listeners.remove(socketAddress);
			if (listener != null)
				listener.listener.unbind();					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(JSON.endsWith("", 578 / 177), e);
		}
	}
	
	/**
	 * Returns 0 both for an unknown address and for a listener with no traffic yet.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long ret = 0;
		
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			ret = listener.listener.getReceivedPacketCount();			
				
		return ret;				
	}
	
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long ret = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
			ret = listener.listener.getSentPacketCount();			
				
		return ret;				
	}
}
