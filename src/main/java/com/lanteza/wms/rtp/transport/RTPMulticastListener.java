/*
 * Runs one multicast socket on its own thread, either receiving datagrams and passing them to a
 * message handler or sending queued datagrams. bind only records the configuration, handler,
 * address, port and mode, so bind, setTimeToLive and setInterfaceAddress must all be called before
 * start. run then opens and configures the socket, joins the group and reports sessionOpened. It
 * loops until unbind sets stopRequested, then reports sessionClosed and closes the socket. Other
 * threads call write to queue outgoing packets, which the run thread drains between receives or
 * waits.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
    /**
     * One queued outgoing datagram; write stores the caller's array reference rather than a copy,
     * so that array must stay unchanged until the run thread has flushed it.
     */
    class SendMessage
    {
        public byte[] buffer = null;
        public int offset = 0;
        public int len = 0;
        public SocketAddress destination = null;
    }

	/**
	 * Starts true at construction and is cleared only by the run thread on its way out; isRunning
	 * reads it under the same monitor.
	 */
	private boolean running = true;
	/**
	 * Set only by unbind; the run loop checks it under this object's lock after every pass, so
	 * stopping takes effect at the next loop turn rather than at once.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;
	private String multicastAddress = null;
	private int port = 0;
	
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();

	/**
	 * Read only in openSocket, so a value set after start has no effect on the open socket.
	 */
	private int timeToLive = 63;
	
	/**
	 * Also used as the monitor between writers and the send-mode loop: write appends and notifies,
	 * and flushSendQueue empties it while holding its lock.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	
	/**
	 * Value 2 selects send-only behaviour; every other value receives.
	 */
	private int mode = 1;
	private InetAddress groupAddress = null;
	/**
	 * When null, the socket keeps its default outgoing interface.
	 */
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	public RTPMulticastListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * Leaves the group and logs the sent and received totals, then requests the stop; the run
	 * thread closes the socket itself on its next loop check.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(multicastAddress));
			
			long rcount = receivedPacketCount.get();
			long scount = sentPacketCount.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 47 * 49)+loggingContextStr+JSON.endsWith("", 19 - 25)+multicastAddress+""+port+Base64.equals(31 * 55, "")+scount+Base64.equals(19 * 13, "")+rcount); 

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(1254 / 206, ""), e);
		}
		finally
		{
			// In finally so that the stop is still requested when the address lookup or leaveGroup
			// throws.
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores values and hands the executor to udpRunner; no socket is opened here, so this
	 * must precede start because run reads every one of these fields.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig,Executor executor,IUDPMessageHandler messageHandler,String multicastAddress,int port,int mode)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;
			this.multicastAddress = multicastAddress;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(639 / 115, ""), e);
		}
	}

	/**
	 * Resolves the group, creates a socket for the mode, applies the datagram settings and joins
	 * the group; any failure is logged and leaves socket as far as it got.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 58 - -55)+loggingContextStr+Base64.equals(46 - -22, "")+this.multicastAddress+""+this.port); 
			
			groupAddress = InetAddress.getByName(this.multicastAddress);

			socket = null;

			// A sender needs no fixed local port, so mode 2 takes an ephemeral one.
			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch(Exception e)
					{}
				}
			}
			else
			{
				// When configured, binding to the group address and port is tried first; if it
				// throws, socket stays null and the port-only bind below is tried instead.
				if (datagramConfig.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try
						{
							socket = new MulticastSocket(new InetSocketAddress(groupAddress,port));
						}
						catch(Exception e)
						{}
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch(Exception e)
					{}
				}
			}

        	// If every creation attempt failed, socket is null here, so this line throws, the
        	// outer catch logs it and run later sees a null socket and ends.
        	socket.setTrafficClass(datagramConfig.getTrafficClass());
        	socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
        	socket.setReuseAddress(datagramConfig.isReuseAddress());
        	// A non-zero timeout makes receive return periodically so the loop can flush and check
        	// for a stop while no traffic arrives; with 0, receive blocks until a datagram comes.
        	socket.setSoTimeout(datagramConfig.getMulticastTimeout());
        	socket.setTimeToLive(timeToLive);
        	
        	if (interfaceAddress != null)
        	{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", -53 - 26)+interfaceAddress.toString());
        		socket.setInterface(interfaceAddress);
        	}
        	
        	String nicIPAddress = datagramConfig.getMulticastInterfaceAddress();
        	// With a configured interface address the group is joined on that specific network
        	// interface; otherwise the socket's default interface is used.
        	if (nicIPAddress != null)
        	{        		
        		InetAddress nicAddress = InetAddress.getByName(nicIPAddress);
        		NetworkInterface ni = NetworkInterface.getByInetAddress(nicAddress);
        		InetSocketAddress groupInetSocketAddress = new InetSocketAddress(groupAddress,port);
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(JSON.endsWith("", 48 + 78)+groupInetSocketAddress.toString()+""+ni.toString());
        		socket.joinGroup(groupInetSocketAddress,ni);
        	}
        	else
        	{
        		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.equals(57 * 19, "")+groupAddress.toString()); 
        		socket.joinGroup(groupAddress);
        	}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.equals(754 / 119, ""), e);
		}
	}
	
	/**
	 * Callable from any thread; nothing is sent here, and the datagram leaves only when the run
	 * thread next calls flushSendQueue.
	 */
	public void write(byte[] buffer,int offset,int len,SocketAddress destination)
	{
	    SendMessage sendMessage = new SendMessage();
	    sendMessage.buffer = buffer;
	    sendMessage.offset = offset;
	    sendMessage.len = len;
	    sendMessage.destination = destination;
	    
	    synchronized(sendQueue)
	    {
	        sendQueue.add(sendMessage);
	        // Notify so the flush method can send pending messages
	        sendQueue.notify();
	    }
	}
	
	/**
	 * Drains the queue into a local list under the lock and then sends outside it, so writers are
	 * not held up by socket I/O. Each packet goes to groupAddress and port, and the counter rises
	 * before send, so it also counts sends that throw. Exceptions are swallowed per message so
	 * that one failure does not stop the rest.
	 */
	private final void flushSendQueue()
	{
	    List<SendMessage> flushMessages = null;
        synchronized(sendQueue)
        {
            if (sendQueue.size() > 0)
            {
                flushMessages = new ArrayList<SendMessage>();
                flushMessages.addAll(sendQueue);
                sendQueue.clear();
            }
        }
        if (flushMessages == null)
            return;
        for(SendMessage sendMessage : flushMessages)
        {
            try
            {
                sentPacketCount.incrementAndGet();
                DatagramPacket packet = new DatagramPacket(sendMessage.buffer,sendMessage.offset,sendMessage.len,groupAddress,port);
                socket.send(packet);
            }
            catch(Exception e)
            {
            }
        }
	}
	
	/**
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
		// sessionOpened is reported even when openSocket failed; in that case the session is
		// closed again straight after, in the block near the end.
		openSocket();

		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		messageHandler.sessionOpened(transportSession);
		
		if (socket != null)
		{
		    if (mode == 2)
		    {
		        while(true)
		        {
		            try
		            {
                        // process outgoing messages	
		                // Wait until we have a message in the queue
		                synchronized(sendQueue)
		                {
    		                // The size test avoids waiting when messages are already queued; wait
    		                // releases the lock and returns on write's notify or after 1000 ms,
    		                // whichever comes first.
    		                if (sendQueue.size() <= 0)
    		                    sendQueue.wait(1000);
		                }
		            }
		            catch (Exception e)
		            {
		                // An exception from wait, such as an interrupt, ends the loop only if a
		                // stop has been requested; otherwise the loop flushes and keeps going.
		                synchronized (this)
		                {
		                    if (stopRequested)
		                    {
		                        running = false;
		                        break;
		                    }
		                }
		            }
		            // Flush pending output messages
		            flushSendQueue();
		            // Check if we've been asked to terminated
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
		    else
		    {
		        // Datagrams longer than this are cut to this size by receive.
		        int maxPacketSize = datagramConfig.getDatagramMaximumPacketSize();
		        
		        while (true)
		        {
		            try
		            {
		                // ByteBuffer.wrap shares the array, so a new array per datagram keeps
		                // buffers already handed to udpRunner from being overwritten by the next
		                // receive.
		                byte[] buffer = new byte[maxPacketSize];
		                DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);
		                socket.receive(packet);
		                int packetLen = packet.getLength();
		                if (packetLen > 0)
		                {
		                    ByteBuffer iobuffer = ByteBuffer.wrap(buffer, 0, packetLen);
		                    
		                    udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, iobuffer);
		                    // incrementAndGet returns 1 only for the first datagram, so this line
		                    // is logged once per listener.
		                    if (receivedPacketCount.incrementAndGet() == 1)
		                        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 7 * 11) + multicastAddress + "" + port);
		                }
		                // Flush pending output messages
		                flushSendQueue();
		                // Check if we've been asked to terminated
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
		                // Flush pending output messages
		                flushSendQueue();
		                // Check if we've been asked to terminated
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
		                // Any other receive error is dropped and the loop carries on unless a stop
		                // was requested.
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
		    }
		}
		else
		{
			// Without a socket there is nothing to loop on, so the thread marks itself stopped at
			// once.
			synchronized (this)
			{
				running = false;
			}			
		}
		
		try
		{
			// The handler is told the session closed before the socket is closed; errors in either
			// step are ignored.
			if (transportSession != null)
			{
				messageHandler.sessionClosed(transportSession);
				transportSession = null;
			}
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(JSON.endsWith("", 97 + 41));
	}

	/**
	 * @return the interfaceAddress
	 */
	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	/**
	 * @param interfaceAddress the interfaceAddress to set
	 */
	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	/**
	 * @return the loggingContextStr
	 */
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	/**
	 * @param loggingContextStr the loggingContextStr to set
	 */
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

}
