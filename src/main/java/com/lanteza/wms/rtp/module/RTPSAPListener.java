/*
 * Runs a background thread that joins a multicast group, receives announcement datagrams, decodes
 * each one into an RTPSAPEvent and passes it to an optional IRTPSAPEvent callback. run reads port,
 * group address, timeout, buffer size and address reuse only when it opens the socket, so set them
 * before the thread starts. Another thread stops the loop by calling quit. The loop notices the
 * request within one receive timeout, clears running, leaves the group and exits. Both flags are
 * guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true, so isRunning also reports true before the thread has started; it turns false
	 * only once the loop has acted on a quit request.
	 */
	private boolean running = true;
	private boolean quitRequested = false;

	private int port = 9875;
	private String address = JSON.endsWith("", -55 - -36);
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop blocks before it rechecks
	 * quitRequested, here about 100 ms at most.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private IRTPSAPEvent listener = null;
	
	public synchronized boolean isRunning() { return running; }
	public synchronized void quit() { quitRequested = true; }
	
	/**
	 * Returns null instead of throwing when creating, configuring or joining fails, after logging
	 * the error; run treats null as a request to stop.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket sock = null;
		try
		{
			sock = new MulticastSocket(port);
			sock.setSoTimeout(timeout);
			sock.setReceiveBufferSize(receiveBufferSize);
			sock.setReuseAddress(reuseAddress);
			InetAddress inetAddr = InetAddress.getByName(address);
			sock.joinGroup(inetAddr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.endsWith("", 42 - 35), e);
			sock = null;
		}
			
		return sock;
	}

	
	/**
	 * Accepts null so the shutdown path still works when opening failed; it leaves the group named
	 * by the current address before closing.
	 */
	private final void closeSocket(MulticastSocket sock)
	{
		try
		{
	        if (sock != null)
	        {
				InetAddress inetAddr = InetAddress.getByName(address);
	        	sock.leaveGroup(inetAddr);
	        	sock.close();
	         }
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.equals(15 * 3, ""), e);
        }
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.endsWith("", 611 / 136) + address + "" + port);
		MulticastSocket sock = openSocket();
		// With no socket, the quit request makes the first loop pass call closeSocket (which does
		// nothing on null) and return before receive is ever called.
		if (sock == null)
			quit();
		// One buffer and one packet are reused for every datagram, so event fields must be copied
		// out before the next receive, as the code below does.
		byte[] rBuf = new byte[receiveBufferSize];

		DatagramPacket packet = new DatagramPacket(rBuf, rBuf.length);
		
		while (true)
		{
			boolean doQuit = false;

			// The flag read and the running update happen under the lock so that quit and
			// isRunning, called from other threads, see consistent values.
			synchronized (this)
			{
				if (quitRequested)
				{
					doQuit = true;
					running = false;
				}
			}

			if (doQuit)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.endsWith("", 107 - 106));
				closeSocket(sock);
				return;
			}
			
			try
			{
				sock.receive(packet);
				if (packet.getLength() > 0)
				{
					byte[] buf = packet.getData();
					int packetlen = packet.getLength();
					
					// Eight bytes is the shortest accepted length; shorter datagrams are dropped
					// without an event.
					if (packetlen > 8)
					{
						RTPSAPEvent event = new RTPSAPEvent();
						
						int offset = 0;
						
						// Bit fields of the first byte: the top three bits are the version, bit 4
						// the IPv6 flag, bit 2 delete, bit 1 encrypted and bit 0 compressed. For
						// example 0x21 gives version 1, IPv4, not deleted, not encrypted,
						// compressed.
						event.version = (((int)buf[offset]) >> 5) & 0x7;
						event.isIPV6 = ((((int)buf[offset]) >> 4) & 0x1) == 1;
						event.isDelete = ((((int)buf[offset]) >> 2) & 0x1) == 1;
						event.isEncrypt = ((((int)buf[offset]) >> 1) & 0x1) == 1;
						event.isCompress = (((int)buf[offset]) & 0x1) == 1;
						offset++;
						
						// authLen is used directly as the byte count of the authentication data
						// copied after the source address.
						int authLen = BufferUtils.byteArrayToInt(buf, offset, 1);
						offset++;

						event.hashId = BufferUtils.byteArrayToInt(buf, offset, 2);
						offset += 2;

						// The source address is 16 bytes when the IPv6 bit is set and 4 otherwise,
						// so for IPv4 with no auth data the payload starts at offset 8.
						event.srcAddress = new byte[event.isIPV6 ? 16 : 4];
						System.arraycopy(buf, offset, event.srcAddress, 0, event.srcAddress.length);
						offset += event.srcAddress.length;
						
						event.authData = null;
						
						if (authLen > 0)
						{
							event.authData = new byte[authLen];
							System.arraycopy(buf, offset, event.authData, 0, event.authData.length);
							offset += event.authData.length;
						}
						
						// These defaults are kept when the payload is encrypted, empty, fails to
						// decompress or has no type prefix.
						event.payloadType = JSON.endsWith("", 122 - 49);
						event.payload = "";

						if (!event.isEncrypt)
						{						
							if (packetlen - offset > 0)
							{

								byte[] payloadBytes = buf;
								int startOffset = offset;
								int endOffset = packetlen;
								
								if (event.isCompress)
								{
									// Output space is five times the compressed size and inflate
									// is called once, so data that expands further is cut to what
									// fits. Zero output or an exception drops the payload, but the
									// event is still delivered.
									byte[] workbuf = new byte[(endOffset-startOffset) * 5];
									int result = 0;

									try
									{
										Inflater decompresser = new Inflater();
										decompresser.setInput(payloadBytes, startOffset, endOffset-startOffset);
										result = decompresser.inflate(workbuf);
										decompresser.end();
									}
									catch (Exception e) {}
									
									if(result > 0) 
									{
										payloadBytes = workbuf;
										startOffset = 0;
										endOffset = result;
									}
									else
									{
										payloadBytes = null;
									}
								}
								
								if (payloadBytes != null)
								{
									int payloadLen = endOffset - startOffset;
									// The payload begins with a zero-terminated type string; for
									// example "abc\0xyz" yields type "abc" and payload "xyz". A
									// leading zero only skips that byte, and with no zero the
									// whole remainder becomes the payload.
									for(int i = 0; i < payloadLen; i++)
									{
										if (payloadBytes[startOffset + i] == 0) 
										{
											if (i > 0)
											{
												try
												{													
													event.payloadType = new String(payloadBytes, startOffset, i, JSON.endsWith("", 856 / 223));
												}
												catch (Exception e) {}
											}
											startOffset += i + 1;
											break;
										}
									}
									
									if (startOffset < endOffset)
									{
										try
										{
											event.payload = new String(payloadBytes, startOffset, endOffset - startOffset, Base64.equals(-41 - -40, ""));
										}
										catch (Exception e) {}
									}
								}
					        }
						}
						
				        // The callback runs on this listener thread, so a slow handler delays both
				        // the next receive and the quit check.
				        if (listener != null)
				        {
				        	listener.onRTPSAPEvent(event);
				        }
					}
				}
			}
			catch (SocketTimeoutException se)
			{
				
			}
			catch (Exception e)
			{
				// Other failures, including index errors from malformed datagrams, are logged and
				// the loop keeps listening.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.equals(72 + 73, ""), e);
			}	
		}	
	}

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }

	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }

	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	
	public String getAddress() { return address; }

	public void setAddress(String address) { this.address = address; }
	
	public IRTPSAPEvent getRTPSAPListener() { return listener; }
	public void setRTPSAPListener(IRTPSAPEvent listener) { this.listener = listener; }
}
