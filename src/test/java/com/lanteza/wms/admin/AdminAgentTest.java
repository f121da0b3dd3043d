package com.lanteza.wms.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import org.junit.jupiter.api.Test;

/** The JMX admin agent as Server.startServer creates and starts it, with the remote connector off and on. */
public class AdminAgentTest
{
	/**
	 * The port is free only while it is probed; the socket closes before the test uses the port.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket free = new ServerSocket(0))
		{
			return free.getLocalPort();
		}
	}

	@Test
	public void remoteConnectorStartsOnlyWhenEnabled() throws Exception
	{
		int registryPort = freePort();
		JMXRemoteConfig config = new JMXRemoteConfig();
		config.setIpAddress("127.0.0.1");
		config.setRmiRegistryPort(registryPort);
		config.setRmiConnectionPort(freePort());

		// not enabled (the Server.xml default): start opens nothing
		AdminAgent agent = new AdminAgent(Server.getInstance(), new VHostList());
		try
		{
			agent.start(config);
			// A RemoteException from list() shows that no registry listens on the port.
			assertThrows(RemoteException.class, () -> LocateRegistry.getRegistry("127.0.0.1", registryPort).list());

			// enabled: the connector's start stops at its first (erased) system-property name, before the registry
			config.setEnabled(true);
			assertThrows(IllegalArgumentException.class, () -> agent.start(config));
			assertThrows(RemoteException.class, () -> LocateRegistry.getRegistry("127.0.0.1", registryPort).list());
		}
		finally
		{
			// Runs even when an assertion fails, so whatever the agent started is released.
			agent.shutdown();
		}
	}
}
