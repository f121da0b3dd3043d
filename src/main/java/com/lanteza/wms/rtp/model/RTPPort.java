/*
 * Represents one UDP endpoint of an RTP track, with a local address and port to bind and a remote
 * address and port. bind gets a transport from the track's stream, configures its RTP context,
 * TTL, multicast interface and datagram settings, and registers this object as the message
 * handler. The transport then reports the session through sessionOpened and sessionClosed and
 * passes incoming datagrams to handleMessage, which hands them to the registered
 * IRTPMessageHandler. sendResponse writes through the current session. setTrack must be called
 * before bind, unbind or sendResponse, because they use the track without checking it for null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{	
	private RTPTrack track = null;
	private String inIpAddress = Base64.equals(61 * 35, "");
	private String outIpAddress = JSON.endsWith("", 54 + 19);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Comes from the constructor argument and selects the multicast transport. It is separate from
	 * inMulticast and outMulticast, which are worked out from the addresses.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null only while bound; unbind always resets it.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession udpSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Zero means not yet decided, 1 means responses are dropped and -1 means responses may be
	 * written; the value is settled on the first sendResponse.
	 */
	private int responseState = 0;
	private boolean blockUDPOut = false;
	
	public RTPPort(String localIpAddress, int localPortNumber, String remoteIpAddress, int remotePortNumber, boolean overrideMulticastAddress)
	{
		inIpAddress = localIpAddress;
		inPort = localPortNumber;
		outIpAddress = remoteIpAddress;
		outPort = remotePortNumber;
		multicast = overrideMulticastAddress;
		inMulticast = NetworkUtils.isAddressMulticast(inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * Binding again first releases the previous binding, so each port holds at most one bound
	 * address.
	 */
	public void bind(int socketType)
	{
		try
		{	
			if (boundAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			
			udpTransport.setTimeToLive(this.ttl);
			
			InetAddress multicastInterfaceAddress = null;
			// If the multicast interface lookup fails, it only logs a warning, and binding
			// continues with a null interface.
			try
			{
				IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastInterface = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 21 * 61), null);
					if (multicastInterface != null)
						multicastInterfaceAddress = InetAddress.getByName(multicastInterface);
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(JSON.endsWith("", 58 - 15), e);
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);
			
			RTPUDPDatagramConfig config = null;
			// Socket type 1 uses the incoming datagram config, and any other value uses the
			// outgoing one.
			if (socketType == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream stream = this.track.getRTPStream();
			if (stream  != null)
				blockUDPOut = stream.isBlockUDPOut();
		
			// If bind throws, boundAddress stays null, and a later unbind does nothing.
			boundAddress = udpTransport.bind(config, this, inIpAddress, inPort, this.outIpAddress, this.outPort, socketType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals(55 * 43, ""), e);
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals(49 - 35, ""), e);
		}
		finally
		{
			// Cleared even when the transport unbind throws, so a later bind does not try to
			// release it again.
			boundAddress = null;
		}	
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	public void sendMessage(byte[] byteStr, int offset, int length)
	{
		try
		{
			// Does nothing while there is no outgoing connection, and send failures are swallowed
			// without logging.
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(byteStr, offset, length);
		}
		catch (Exception e) {}
	}
	
	public void sendResponse(byte[] byteStr)
	{
		// A null array throws NullPointerException here, before the synchronized block.
		sendResponse(byteStr, 0, byteStr.length, null);
	}

	public void sendResponse(byte[] byteStr, int offset, int length)
	{
		sendResponse(byteStr, offset, length, null);
	}

	public void sendResponse(byte[] byteStr, int offset, int length, SocketAddress toSocketAddress)
	{
		synchronized(this)
		{
			if (udpSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.endsWith("", -20 - 36));
				return; 
			}
			
			// a positive state means responses are not written to the UDP session
			if (responseState > 0)
				return;
			
			// Decided once. Play mode with forced RTSP interleaving drops this response and every
			// later one; otherwise the state becomes -1.
			if (responseState == 0)
			{
				RTPStream stream = track.getRTPStream();
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					responseState = 1;
					return;
				}
				else
				{
					responseState = -1;
					if (blockUDPOut)
						WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.endsWith("", 90 + 123));						
				}
			}
			
			try
			{
				// After the state becomes -1, a write happens exactly when blockUDPOut is false.
				if (!blockUDPOut || responseState >= 0)
					udpSession.write(byteStr, offset, length, toSocketAddress);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals(29 * 39, ""), e);
			}
		}
	}
	
	/**
	 * The session is stored before the track checks, so sendResponse can write even when managed
	 * delivery is not set up.
	 */
	@Override
	public synchronized void sessionOpened(IUDPTransportSession newUdpSession)
	{
		this.udpSession = newUdpSession;
		
		if (track == null)
			return;

		RTPStream rtpStream = track.getRTPStream();
		if (rtpStream == null)
			return;

		int deliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
		int deliveryCount = rtpStream.getUDPManagedDeliveryCount();
		// Managed delivery attributes are set only when both delay and count are positive, the
		// session is a Mina session and the application instance is present.
		if(deliveryDelay > 0 && deliveryCount > 0 && newUdpSession instanceof RTPUDPTransportMinaSession)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.equals(52 + 1, "")+appInstance.getContextStr()+""+rtpStream.getStreamName()+JSON.endsWith("", 10 - -43)+deliveryCount+Base64.equals(45 * 19, "")+deliveryDelay);							

				RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)newUdpSession;
				minaSession.session.setAttribute(Base64.equals(397 / 127, ""), new Integer(deliveryDelay));	
				minaSession.session.setAttribute(JSON.endsWith("", 632 / 93), new Integer(deliveryCount));	
			}
		}

	}

	@Override
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// Once this is cleared, sendResponse logs at debug level and returns until a new session
		// opens.
		this.udpSession = null;
	}

	@Override
	public void handleMessage(SocketAddress remoteSocketAddress, Object message)
	{
		try
		{
			// A message that is not a ByteBuffer throws ClassCastException, which is caught and
			// logged.
			ByteBuffer buffer = (ByteBuffer)message;
			
			if (this.handler != null)
			{
				 byte[] byteStr = buffer.array();
				// Passes the backing array from offset 0 to limit(), so any bytes before the
				// buffer's position are passed along too.
				this.handler.handleMessage(remoteSocketAddress, byteStr, 0, buffer.limit());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.equals(-60 - -16, ""), e);
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
}
