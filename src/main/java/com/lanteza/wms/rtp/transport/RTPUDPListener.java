/*
 * A thread that serves one UDP port through a plain DatagramSocket. run opens the socket, falling
 * back to the wildcard address on the same port, and gives the handler an RTPUDPTransportSession.
 * It then loops: receive with a timeout, pass non-empty datagrams to the UDPRunner, send queued
 * writes, and check for quit. Other threads call write, which only queues. Only the loop thread
 * sends, in flushSendQueue. A queued message without a destination goes to the sender of the last
 * received packet. The thread ends when the socket is gone or quit is set, then reports
 * sessionClosed and closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread {
	/**
	 * One queued datagram; write stores the caller's array itself, so its bytes must stay
	 * unchanged until the loop sends it.
	 */
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}; 
	
	/**
	 * Both flags are read and written under this object's monitor.
	 */
	private	boolean running = true;
	private	boolean quitRequested = false;
	private	DatagramSocket socket = null;
	
	private	RTPUDPDatagramConfig config = null;
	private	InetSocketAddress bindAddress = null;
	/**
	 * Starts as the requested address but becomes the wildcard address if openSocket has to fall
	 * back; bindAddress keeps the request.
	 */
	private	InetSocketAddress localAddress = null;
	private	AtomicLong receivedPacketCount = new AtomicLong();

	private UDPRunner			runner = null;
	private	IUDPMessageHandler	messageHandler = null;
	
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Set from each received packet and read in flushSendQueue, both on the listener thread.
	 */
	private SocketAddress defaultDestination = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			// Replaced by the exception text of whichever bind attempt failed last, for the
			// warning below.
			String result = Base64.equals(777 / 252, "");
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e1)
			{
				result = e1.toString();
			}
			if (socket == null)
			{
				// retry on the wildcard address with the same port
				if (localAddress.getAddress() != null)
				{
					localAddress = new InetSocketAddress(localAddress.getPort());

					try
					{
						socket = new DatagramSocket(localAddress);
					}
					catch (Exception e2)
					{
						result = e2.toString();
					}
				}
			}
			if (socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 7 * 3) + localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", 127 - 37) + bindAddress.toString() + "" + localAddress.toString() + JSON.endsWith("", 1053 / 151) + result);
			}
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress()); 
				// The receive timeout comes from the multicast timeout, which wakes the loop
				// regularly even when no traffic arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(592 / 105, ""), e);
		}
	}
	
	public long getReceivedPacketCount() {
		return receivedPacketCount.get();
	}

	/**
	 * Only sets a flag; the loop sees it after the next receive returns, fails or times out.
	 */
	public synchronized void quit() {
		quitRequested = true;
	}

	public synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw. If quit is not set yet, the next pass
	 * finds socket null and ends the loop. The returned port is always -1.
	 */
	public synchronized int unbind()
	{
		int port = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(JSON.endsWith("", 125 + 71), e);
		}
		return port;
	}
	
	public void write(byte[] b, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = b;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
		}
	}
	
	/**
	 * Swaps the queue out under its lock and sends outside it, so writers are not blocked by
	 * socket I/O.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> sendQueue = null;
		synchronized(this.sendQueue)
		{
			if (this.sendQueue.size() > 0)
			{
				sendQueue = new ArrayList<SendMessage>();
				sendQueue.addAll(this.sendQueue);
				this.sendQueue.clear();
			}
		}
		
		if (sendQueue == null)
			return;
		
		for(SendMessage sendMessage : sendQueue)
		{
			// With no destination and no packet received yet, the message is dropped.
			if (sendMessage.destination == null)
				sendMessage.destination = defaultDestination;
			
			if (sendMessage.destination == null)
				continue;
			
			// A failed send is silently skipped and the rest of the batch is still sent.
			try
			{
				DatagramPacket responsePacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, sendMessage.destination);
				socket.send(responsePacket);
			}
			catch (Exception e)
			{

			}
		}
	}
	
	public void run()
	{
		openSocket();
		
		// Read once, so changing the config after start does not resize buffers.
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		
		RTPUDPTransportSession transportSession = null;
		
		transportSession = new RTPUDPTransportSession();
		transportSession.init(this);
		// The handler is told about the session before the loop, even if the socket failed to
		// open; it then gets sessionClosed at once.
		messageHandler.sessionOpened(transportSession);
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// A new array per packet, because the wrapped message shares this array with
				// whatever the runner does with it.
				byte[] buffer = new byte[maxPacketSize];
				DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);
				socket.receive(packet);
				
				int messageLen = packet.getLength();
				// Zero-length datagrams are neither delivered nor used to update the reply
				// address.
				if (messageLen > 0)
				{
					ByteBuffer message = ByteBuffer.wrap(buffer, 0, messageLen); 
					defaultDestination = packet.getSocketAddress();
					runner.handleMessage(defaultDestination, messageHandler, message);
					
					if (receivedPacketCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", -13 - -38) + localAddress.toString());
					}
				}
				
				flushSendQueue();
				
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				flushSendQueue();

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		// Shutdown errors are swallowed so the final log line is still written.
		try
		{
			if (transportSession != null)
				messageHandler.sessionClosed(transportSession);
		
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch(Exception e)
		{
			
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.equals(-3 - 4, "") + (bindAddress == null ? "" : bindAddress.toString()));
	}
}
