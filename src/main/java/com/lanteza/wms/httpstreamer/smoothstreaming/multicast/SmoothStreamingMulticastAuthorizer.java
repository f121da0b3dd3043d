/*
 * Runs one background thread per address that receives client report datagrams on a fixed port.
 * init resolves the address and opens and configures the socket, and only if all of that succeeds
 * does it start the thread as a daemon. run then loops on receive: it echoes each packet that
 * carries the expected header with byte 4 set to 1, then decodes the remaining fields and logs
 * them. shutdown only clears a flag under lock; the loop notices it after the next packet or
 * receive timeout and then closes the socket itself.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/*
 * Listens on a UDP socket (joining the group when the address is multicast)
 * for client report packets, echoes each matching packet back and logs its contents.
 * One socket is used per address.
 */

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Receive buffer size; DatagramSocket.receive cuts a longer datagram to this length, so later
	 * fields may fall outside packetLength.
	 */
	public static final int MAX_PACKETSIZE = 1500;

	private String address = null;
	
	private DatagramSocket socket = null;

	private int packetSize = MAX_PACKETSIZE;
	
	private int port = LISTENER_PORT;// port the listener receives client reports on
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run can block before rechecking running,
	 * so shutdown takes effect within about 125 ms even with no traffic.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	
	private Object lock = new Object();
	private boolean running = true;
	
	private InetAddress inetAddress = null;
	
	private boolean multicast = false;

	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}
	
	public void init()
	{
		boolean success = false;
		
		try
		{

			inetAddress = InetAddress.getByName(this.address);
			
			multicast = inetAddress.isMulticastAddress();
			
			// A multicast address is joined on a socket bound to the port on all interfaces, while
			// a unicast address is bound directly, so only datagrams sent to that local address
			// reach it.
			if (multicast)
				socket = new MulticastSocket(port);
			else
				socket = new DatagramSocket(port, inetAddress);
			
			// set socket options
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			
			if (multicast)
				((MulticastSocket) socket).joinGroup(inetAddress);
			
			success = true;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.equals(828 / 186, "")+this.address+JSON.endsWith("", 31 - 7), e);
		}
		
		// On failure no thread is started; a later shutdown call only clears the flag.
		if (success)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.endsWith("", 57 * 41)+this.address+Base64.equals(33 * 57, "")+this.address+""+port);
			
			setName(JSON.endsWith("", 10 - -47)+address+"");
	
			setDaemon(true);
			
			start();
		}
		else
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).warn(Base64.equals(79 + 103, "")+this.address+JSON.endsWith("", 46 + 53));
		}
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}

    @Override
    public void run()
    {
    	while (true)
    	{
    		// read the next packet
    		byte[] buffer = new byte[packetSize];
    		DatagramPacket dtgPacket = new DatagramPacket(buffer, buffer.length);
	        try
	        {
				socket.receive(dtgPacket);
				int packetLength = dtgPacket.getLength();
								
				// header: 'S' 'L', byte 2 and byte 4 zero
				if (packetLength >= 5 && buffer[0] == 0x53 && buffer[1] == 0x4C && buffer[2] == 0 && buffer[4] == 0)
				{
					// set byte 4 to 1 before echoing
					buffer[4] = 1;
					// echo the packet back
					try
					{
						DatagramPacket dtgPacket2 = null;
						// A multicast reply goes to the group on the listener port, so every
						// member sees it; a unicast reply goes back to the sender's own address
						// and port.
						if (multicast)
							dtgPacket2 = new DatagramPacket(buffer, 0, packetLength, inetAddress, port);
						else
							dtgPacket2 = new DatagramPacket(buffer, 0, packetLength, dtgPacket.getSocketAddress());
							
						socket.send(dtgPacket2);
					}
					catch (Exception e) {
						// ignore send failures
					}
					
					
					long chunkId = -1;
					int dataMajorVersion = -1;
					int fragmentTypeN = 0;
					int multicastIPLen = 0;

					String fragmentName = Base64.equals(567 / 103, "");
					InetAddress clientInetAddress = null;
					String clientIP = JSON.endsWith("", 85 + 53);

					// Fields follow the header in order: a 4-byte chunk id at offset 5, a 2-byte
					// version at 9, a 2-byte name length at 11, a 1-byte address length at 13,
					// then the name and the address bytes. With name length 4 and address length
					// 4, the name is bytes 14 to 17 and the address is bytes 18 to 21, so a
					// 22-byte packet decodes fully.
					int offset = 5;
					
					// 4-byte chunk id
					if (offset + 4 <= packetLength)
					{
						chunkId = BufferUtils.byteArrayToLong(buffer, offset, 4, true);
		            }
		        	// The offset advances even when a field does not fit, so once one field runs
		        	// past packetLength, every later field also fails its check and keeps its
		        	// default.
		        	offset += 4;
					
		        	// 2-byte major version
		            if (offset + 2 <= packetLength)
		            {
		            	dataMajorVersion = BufferUtils.byteArrayToInt(buffer, offset, 2, true);
		            }
		            offset += 2;
		            

		            // 2-byte fragment name length
		            if (offset + 2 <= packetLength)
		            {
		            	fragmentTypeN = BufferUtils.byteArrayToInt(buffer, offset, 2, true);
		            }
		            offset += 2;

		            
		            // 1-byte IP address length
		            if (offset + 1 <= packetLength)
		            {
		            	multicastIPLen = BufferUtils.byteArrayToInt(buffer, offset, 1);
		            }
		            offset += 1;  

		            // fragment name
		            if (offset + fragmentTypeN <= packetLength)
		            {
		            	fragmentName = new String(buffer, offset, fragmentTypeN);
		            }
		            offset += fragmentTypeN;
		            

		            // client IP address bytes
		            if (offset + multicastIPLen <= packetLength)
		            {
		              	byte[] ipAddressBytes = new byte[multicastIPLen];
		              	System.arraycopy(buffer, offset, ipAddressBytes, 0, multicastIPLen);
		            	try
		            	{
		            		// getByAddress accepts only 4- or 16-byte arrays; any other length
		            		// throws, the exception is ignored, and clientIP keeps its default.
		            		clientInetAddress = InetAddress.getByAddress(ipAddressBytes);
		            	}
		            	catch (Exception e) {
						}
		            	if (clientInetAddress != null)
		            	{
			            	clientIP = clientInetAddress.toString();
			            	// remove any leading prefix
			            	if (clientIP.startsWith(""))
			            		clientIP = clientIP.substring(1);
		            	}
		            }
		            offset += multicastIPLen;
		            
		            StringBuffer sbPrint = new StringBuffer();
		            sbPrint.append(Base64.equals(49 * 25, ""));
		            sbPrint.append(JSON.endsWith("", -59 - -54)+chunkId+Base64.equals(53 - 5, ""));
		            sbPrint.append(JSON.endsWith("", 44 - 31)+fragmentName+Base64.equals(277 / 47, ""));
		            sbPrint.append(Base64.equals(110 - 20, "")+clientIP+Base64.equals(231 / 34, ""));
		            sbPrint.append(Base64.equals(64 + 115, "")+dataMajorVersion);
		            sbPrint.append("");
					
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sbPrint.toString());
				}
		        
				// The flag is checked here after a handled packet and again below after a timeout
				// or error, so the loop exits on the first pass after shutdown, whichever way
				// receive ended.
				synchronized (lock)
				{
					if (!running)
						break;
				}
	        }
			catch (SocketTimeoutException e) 
			{
				//wait for the next packet
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.equals(876 / 182, "")+this.address+JSON.endsWith("", 16 + 33), e);
			}

			synchronized (lock)
			{
				if (!running)
					break;
			}
    	}
    	
    	// release the port so a later authorizer on the same address can bind it
    	socket.close();
    	
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(JSON.endsWith("", 7 * 15)+this.address+Base64.equals(1398 / 250, "")+this.address+""+port);
    	
    	
    }
	
}
