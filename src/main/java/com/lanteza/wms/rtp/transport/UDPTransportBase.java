/*
 * Common state and helpers of the UDP transports. Most lookups go through the RTP context when one
 * is set and fall back when it is null: no executor, a lock private to this object, and
 * socket-address claims that succeed without bookkeeping. copyContext takes the context, TTL,
 * multicast interface and logging string from another transport, so several transports can work
 * through one context.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

// state shared by the UDP transports: RTP context (port bookkeeping, vhost thread pools), TTL, multicast interface, log context
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast time-to-live of 63 hops unless set otherwise.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
	/**
	 * Used only while no RTP context is set; with a context, getSocketLock returns the context's
	 * lock, so transports sharing a context share that lock.
	 */
	private Object localSocketLock = new Object();

	public void copyContext(UDPTransportShared transport)
	{
		// Assigns the same context object, so address claims and the socket lock afterwards go
		// through the other transport's context.
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	/**
	 * Returns the vhost transport thread pool's executor, or null when the context, the vhost or
	 * the pool is missing.
	 */
	public Executor getExecutor()
	{
		RTPContext rtpContext = this.rtpContext;
		if (rtpContext == null)
			return null;
		IVHost vhost = rtpContext.getVHost();
		if (vhost == null || vhost.getTransportThreadPool() == null)
			return null;
		return vhost.getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		RTPContext rtpContext = this.rtpContext;
		return rtpContext == null ? localSocketLock : rtpContext.getLock();
	}

	// claims the local address for this transport; false when another transport holds it
	public boolean acquireSocketAddress(InetSocketAddress localAddress)
	{
		RTPContext rtpContext = this.rtpContext;
		// Without a context there is no bookkeeping and the claim succeeds.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(localAddress);
	}

	public void releaseSocketAddress(InetSocketAddress localAddress)
	{
		RTPContext rtpContext = this.rtpContext;
		// Without a context there is nothing to release.
		if (rtpContext != null)
			rtpContext.releaseSocketAddress(localAddress);
	}

	// packet counters of a bound address; transports that don't count packets report 0
	public long getReceivedPacketCount(InetSocketAddress localAddr)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress localAddr)
	{
		return 0;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as an empty string, so the getter never returns null.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int ttl)
	{
		this.timeToLive = ttl;
	}
}
