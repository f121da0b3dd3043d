/*
 * Server-wide services used by the rest of the program. These are thread pools for handlers and
 * transport with settable core sizes, connection and I/O performance counters, the UDP port
 * manager, properties, and the header strings for HTTP and RTMPT responses. It also offers the
 * command interface handler and starting and stopping a vhost by name.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;

public interface IServer
{
	CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	ConnectionCounter getConnectionCounter();
	/**
	 * The overloads taking an int return the counter kept for that type; the type values are not
	 * defined here.
	 */
	ConnectionCounterSimple getConnectionCounter(int type);
	int getCoreTransportPoolSize();
	java.util.Properties getDynamicLogProperties();
	String getHTTPHeaderServer();
	ThreadPool getHandlerThreadPool();
	IOPerformanceCounter getIoPerformanceCounter();
	IOPerformanceCounter getIoPerformanceCounter(int type);
	WMSProperties getProperties();
	String getRTMPTHeaderServer();
	ThreadPool getTransportThreadPool();
	UDPPortManager getUDPPortManager();
	String[] getUserAgents();
	boolean isAcceptWOWZConnections();
	boolean isDynamicLogContextLoaded(String contextName);
	boolean isInitiateWOWZConnections();
	void setCoreHandlerPoolSize(int poolSizeHandler);
	void setCoreTransportPoolSize(int poolSizeTransport);
	void startVHost(String vhostName);
	void stopVHost(String vhostName);
}
