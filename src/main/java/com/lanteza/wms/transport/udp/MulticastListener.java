/*
 * Runs as a thread that receives datagrams from one multicast group and passes each one to a
 * message handler. bind only stores the settings, so it must be called before start(). run opens
 * the socket, joins the group and loops on receive. A socket timeout makes the loop wake up, so it
 * can see the unbound flag set by unbind. The `running` and `unbound` flags are guarded by this
 * object's monitor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	private boolean running = true;
	private boolean unbound = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong packetCount = new AtomicLong();

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaving the group can fail, but the finally block still marks the listener unbound, so the
	 * receive loop always exits on its next check.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.equals(19 * 15, ""), e);
		}
		finally
		{
			unbound = true;
		}
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.equals(29 * 63, ""), e);
		}
	}

	private final void openSocket()
	{
		try
		{
			// Logs the group address and port being opened.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 55 - 23) + address + "" + port);

			InetAddress ia = InetAddress.getByName(address);
			socket = null;
			// Binding to the group address is tried first when the config allows it. If that
			// throws, the socket falls back to binding the port on all addresses.
			if (config.isMulticastBindToAddress())
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(ia, port));
				}
				catch (Exception e)
				{
				}
			}

			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(port);
				}
				catch (Exception e2)
				{					
				}
			}
			// If both socket constructors failed, `socket` is still null here. This call then
			// throws, the outer catch logs the error, and run stops on its null check.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The multicast timeout bounds each receive call, so the loop checks for unbinding at
			// least this often.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.joinGroup(ia);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(JSON.endsWith("", 13 * 15), e);
		}
	}
	
	public void run()
	{
		openSocket();
		
		// Read after openSocket, so config must already be set by bind.
		int size = config.getDatagramMaximumPacketSize();
		
		while (true)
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
				// A fresh array is used for each datagram, so a buffer passed to the handler is
				// never overwritten by a later receive.
				byte data[] = new byte[size];
				DatagramPacket datagram = new DatagramPacket(data, size);
				socket.receive(datagram);
				int dlen = datagram.getLength();
				// Empty datagrams are dropped without calling the handler.
				if (dlen > 0)
				{
					ByteBuffer msg = ByteBuffer.wrap(data,0,dlen);
					handler.handleMessage(datagram.getSocketAddress(), msg);
					// Only the first packet received is logged.
					if (packetCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 104 - 69) + address + "" + port);
				}
				
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException t)
			{
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Other receive errors keep the loop running unless the listener has been unbound.
				synchronized(this)
				{
					if (unbound)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e2)
		{			
		}
		
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.equals(11 * 43, ""));
	}
}
