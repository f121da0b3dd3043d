/*
 * Holds the unicast UDP send path for a parent transport: the MINA datagram connector, its RTP
 * handler, the pending connect future and the connector index are all handed in at construction,
 * and each setter can replace them later. sendMessage writes a byte range through the session that
 * the connect future yields. It drops the data silently when the connection is closed or not yet
 * connected.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 only until the constructor assigns the caller's index.
	 */
	public int connectorIndex = -1;
	

	/**
	 * Clears the inherited multicast flag so that code in the base class treats this connection as
	 * unicast.
	 */
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex =  connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}
	
	public DatagramConnector getConnector()
	{
		return connector;
	}
	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}
	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}
	
	/**
	 * Synchronized on this object, so concurrent callers cannot interleave the open and session
	 * checks with the write. No exception reaches the caller.
	 */
	@Override
	public synchronized void sendMessage(byte[] buffer, int offset, int length)
	{
		try
		{
			// A closed connection or a missing future means there is nothing to send through, so
			// the data is dropped without any log entry.
			if (!isOpen || connectFuture == null)
				return;

			// The session may still be null or disconnected while the connect is pending or after
			// it drops; both cases skip the write.
			IoSession ioSession = connectFuture.getSession();
			if (ioSession == null || !ioSession.isConnected())
				return;

			// Only the bytes from offset to offset+length are sent. MINA queues the write, and
			// this method does not wait for it to complete.
			ioSession.write(ByteBuffer.wrap(buffer, offset, length));
		}
		catch (Exception x)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.equals(1546 / 239, ""), x);
		}
	}	
}
