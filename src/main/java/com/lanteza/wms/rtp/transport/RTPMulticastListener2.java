/*
 * Shares one multicast socket on a single port among several groups, each with its own handler,
 * and receives on its own thread. The constructor opens the socket at once, so bind can join
 * groups before or after start. bind and unbind keep a map from resolved host address to group,
 * return the number of groups left or -1 on error, and join or leave the group on the socket. run
 * reads datagrams, copies each into a new buffer and passes it to the group found for
 * lastBoundAddress, until quit asks it to stop.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private Executor executor = null;
	private int port = 0;
	/**
	 * Keyed by InetAddress.getHostAddress, so a name and its numeric form share one entry; guarded
	 * by this object's monitor.
	 */
	private Map<String,RTPMulticastGroup> groups = new HashMap<String,RTPMulticastGroup>();
	/**
	 * Updated on every bind, including a bind whose join then fails.
	 */
	private InetAddress lastBoundAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig datagramConfig,int port,Executor executor)
	{
		this.datagramConfig = datagramConfig;
		this.executor = executor;
		this.port = port;
		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			// Bound to the port on all local addresses, so datagrams for every joined group on
			// this port arrive on this one socket.
			socket = new MulticastSocket(port);

        	socket.setTrafficClass(datagramConfig.getTrafficClass());
        	socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
        	socket.setReuseAddress(datagramConfig.isReuseAddress());
        	// The timeout lets receive return while idle so the loop can see quit; if creation or
        	// any setter fails, the error is only logged.
        	socket.setSoTimeout(datagramConfig.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(29 + 122, ""), e);
		}
	}
	
	/**
	 * Only sets the flag; the loop notices it after the next datagram or receive timeout.
	 */
	public synchronized void quit()
	{
		stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Leaves every group that has an entry, but keeps the map as it is; the first exception ends
	 * the walk, so later groups are not left.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			for(String key : groups.keySet())
			{
				if (groups.get(key) != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 80 + 83)+key+""+port); 
					InetAddress address = InetAddress.getByName(key);
					if (socket != null)
						socket.leaveGroup(address);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(62 - 29, ""), e);
		}
	}
	
	public synchronized int unbind(String ipAddress)
	{
		int ret = -1;
		try
		{
			InetAddress address = InetAddress.getByName(ipAddress);
			String addressStr = InetAddress.getByName(ipAddress).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 862 / 161)+addressStr+""+port); 
		
			RTPMulticastGroup group = groups.remove(addressStr);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(address);
			}
			
			ret = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", 65 + 65), e);
		}

		return ret;
	}

	/**
	 * A second bind for the same resolved address replaces the earlier group and handler in the
	 * map before joinGroup is attempted, and the map keeps the change even when the join throws
	 * and -1 is returned.
	 */
	public synchronized int bind(String ipAddress,IUDPMessageHandler handler)
	{
		int ret = -1;
		try
		{
			InetAddress address = InetAddress.getByName(ipAddress);
			lastBoundAddress = address;
			String addressStr = address.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 1057 / 193)+addressStr+""+port); 
		
			RTPMulticastGroup group = new RTPMulticastGroup(ipAddress,port,handler);
			groups.put(addressStr,group);
			if (socket != null)
				socket.joinGroup(address);
			
			ret = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", 45 - -3), e);
		}
		return ret;
	}
	
	/**
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{	
		// One array and packet serve every receive; the copy into a new buffer below is what lets
		// the array be reused.
		int receiveBufferSize = datagramConfig.getReceiveBufferSize();
                
		byte[] buffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(buffer, receiveBufferSize);

		System.out.println(Base64.equals(217 / 50, ""));
		
		while(true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}			
				break;
			}
			
			try
			{
				socket.receive(packet);
				System.out.println(JSON.endsWith("", 17 * 25));
				
				// handle the data
				int packetLen = packet.getLength();
				if (packetLen > 0)
				{
					// Copies exactly packetLen bytes and flips, so the new buffer runs from
					// position 0 to limit packetLen.
					ByteBuffer iobuffer = ByteBuffer.allocate(packetLen, false);
					iobuffer.put(buffer,0,packetLen);
					iobuffer.flip();

					String addressStr = lastBoundAddress.getHostAddress();
					System.out.println(JSON.endsWith("", -13 - -42)+packet.getAddress().getCanonicalHostName());
					System.out.println(Base64.equals(953 / 139, "")+packet.getAddress().getHostAddress());
					System.out.println(JSON.endsWith("", 55 * 45)+packet.getAddress().getHostName());
					packet.getAddress();
					System.out.println(JSON.endsWith("", 13 - 39)+InetAddress.getLocalHost());
					System.out.println(Base64.equals(-21 - 11, "")+packet.getSocketAddress());
					System.out.println(JSON.endsWith("", 778 / 136)+iobuffer.limit());
					
					RTPMulticastGroup group = null;
					
					synchronized(this)
					{
						// coming in on the multicast port, could be any multicast address: the datagram does not tell its group, so it goes to the last bound one
						group = groups.get(addressStr);
					}
					
					if (group != null)
					{
						group.handleMessage(executor,packet.getSocketAddress(),iobuffer);
						// incPacketCount returning 1 marks the group's first datagram, so this
						// line is logged once per group.
						if (group.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.equals(107 + 9, "")+addressStr+""+port);
					}
				}
				
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}				
			}
			catch (SocketTimeoutException ste)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Any other error is dropped and the loop carries on unless quit was called.
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			// The socket is closed only by this thread after the loop ends; quit and unbindAll do
			// not close it.
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.endsWith("", -29 - -37));
		System.out.println(Base64.equals(617 / 143, ""));
	}

}
