/*
 * Opens outbound TCP sessions for media casters through a MINA SocketConnector. The connector is
 * built on first use from the vhost's processor count, thread pool and host/port settings. connect
 * blocks until the attempt finishes and returns the session, or null when MINA reports a
 * RuntimeIOException. All calls on one instance share the connector and its config, so each call's
 * timeout is written into that shared config.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection 
{
	private VHost vhost = null;
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The connector and its config are created together, and connect depends on connectorConfig
	 * being set by this call.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),vhost.getThreadPool().getExecutor());
		    connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String ipAddress, int port, int connectTimeout)
	{
		return connect(handler, ipAddress, port, connectTimeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter handler, String ipAddress, int port, int connectTimeout, String localIpAndPort)
	{
		SocketConnector connector = getConnector();
		connectorConfig.setConnectTimeout(connectTimeout); // seconds
		ConnectFuture connFuture = null;
		IoSession session = null;
		
		try
		{
			// An optional local address is split at the separator: the text after it is parsed as
			// the port and the text before it becomes the host. A port that cannot be parsed
			// becomes 0, which leaves the local port choice to the system.
			if (localIpAndPort != null)
			{
				int localPort = 0;
				int pos2 = localIpAndPort.indexOf("");
				if (pos2 >= 0)
				{
					try
					{
						localPort = Integer.parseInt(localIpAndPort.substring(pos2 + 1));
					}
					catch (Exception e)
					{
						localPort = 0;
					}
					
					localIpAndPort = localIpAndPort.substring(0, pos2);
				}
				
				connFuture = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localIpAndPort, localPort), handler, connectorConfig);
			}
			else
				connFuture = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
			
			// join waits for the attempt to finish. A failed connect surfaces as a
			// RuntimeIOException from getSession, and the catch below turns it into a null result.
			connFuture.join();
			session = connFuture.getSession();
		}
		catch (RuntimeIOException e1)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.equals(1064 / 179, "")+ipAddress+""+port+Base64.equals(93 - 47, ""), e1);
			session = null;
		}
		
		return session;
	}
}
