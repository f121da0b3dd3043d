/*
 * Opens outbound TCP connections through one shared MINA SocketConnector and hands back the
 * resulting IoSession, or null when the connect fails. The connector and its SocketConnectorConfig
 * are created together on first use and configured from a HostPortConfig that has address reuse
 * and keep-alive switched on in the constructor. Each connect call writes its timeout into that
 * shared config, optionally binds a local address, then blocks until the connect attempt finishes.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The RTPSessionDescriptionDataProviderBasicRTSPConnection opens socket connections for RTSP sessions.
 *
 */
public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Process-wide instance returned by getInstance, created on the first call.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection m_Instance = null;
	private static Object m_Lock = new Object();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		RTPSessionDescriptionDataProviderBasicRTSPConnection singleton = null;
		// Holding m_Lock across the null check and the creation means concurrent first callers all
		// receive the same instance.
		synchronized (m_Lock)
		{
			if (m_Instance == null)
				m_Instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			singleton = m_Instance;
		}
		return singleton;
	}

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * connectorConfig is only non-null after this has run, so connect calls this before it touches
	 * connectorConfig.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String host, int port, int connectTimeout, String bindAddress)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is stored on the shared config, so it stays in place for any later
			// connect that does not set its own.
			connectorConfig.setConnectTimeout(connectTimeout);
			ConnectFuture sc = null;
			if (bindAddress != null)
				sc = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindAddress, 0), ioHandlerAdapter, connectorConfig);
			else
				sc = connector.connect(new InetSocketAddress(host, port), ioHandlerAdapter, connectorConfig);
			// join blocks the caller until the attempt completes. A failed connect surfaces as
			// RuntimeIOException, which is logged with host and port and turned into a null
			// return.
			sc.join();
			session = sc.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.equals(51 - -43, "")+host+""+port+JSON.endsWith("", 263 / 74), e);
			session = null;
		}
		return session;
	}

}
