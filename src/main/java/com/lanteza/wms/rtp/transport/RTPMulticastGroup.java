/*
 * Records one multicast group joined on a shared socket, with its address, port and message
 * handler, and counts its packets. handleMessage passes each received buffer through the group's
 * own UDPRunner after setting the runner's executor to the one given. The handler therefore runs
 * on that executor, or on the calling thread when the executor is null.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one multicast group joined on a shared multicast socket and the handler of its datagrams
public class RTPMulticastGroup
{
	private String ipAddress = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	/**
	 * One runner per group; its executor is replaced on every message.
	 */
	private UDPRunner runner = new UDPRunner();
	/**
	 * Atomic, so counts stay exact when several threads increment; incPacketCount returns the new
	 * total.
	 */
	private AtomicLong packetCount = new AtomicLong(0);

	public RTPMulticastGroup(String ipAddress, int port, IUDPMessageHandler handler)
	{
		this.ipAddress = ipAddress;
		this.port = port;
		this.handler = handler;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public IUDPMessageHandler getHandler()
	{
		return handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer iobuffer)
	{
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, iobuffer);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
