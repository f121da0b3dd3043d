/*
 * Keeps one RTPUDPListener thread per local socket address. bind turns a host name and port into
 * an address and stops any listener already on that address. It then starts a new daemon thread at
 * maximum priority; all listeners share one UDPRunner. unbind and unbindAll remove listeners from
 * the map and stop them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport {
	private	Map<SocketAddress, RTPUDPListener>
	listeners = new HashMap<SocketAddress, RTPUDPListener>();		
	private UDPRunner runner = null;
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String hostName, int port, String session, int ttl, int interfaceAddr) {
		InetSocketAddress localAddress = null;

		try
		{
			Executor executor = getExecutor();
			// The runner is created on the first bind with the current executor; later binds reuse
			// it and keep that executor.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (hostName != null)
			{
				// Two fixed host names and the empty string mean the wildcard address on the given
				// port.
				if (hostName.equals(Base64.equals(15 * 29, "")) || hostName.equals(Base64.equals(7 * 15, "")) || hostName.equals(""))
					localAddress = new InetSocketAddress(port);
				else
					localAddress = new InetSocketAddress(hostName, port);
			}
			else
			{
				localAddress = new InetSocketAddress(port);
			}
			
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				// The old listener's socket is closed before the new thread starts, which frees
				// the port for it; unbind comes before quit so a blocked receive wakes up.
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(config, localAddress, messageHandler, runner);
			// Keyed by the requested address, even if the listener later falls back to the
			// wildcard address.
			listeners.put(localAddress, listener);
			// A daemon thread does not keep the JVM running.
			listener.setDaemon(true);
			listener.setName(Base64.equals(108 + 21, "") + localAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 1109 / 231) + localAddress + JSON.endsWith("", 371 / 85), e);
		}
		
		// Returns the requested address, not the one the listener bound. After a failure it is
		// whatever was computed before the error, possibly null.
		return localAddress;
	}

	@Override
	public void unbind(InetSocketAddress localAddress) {
		try
		{
			RTPUDPListener listener = listeners.remove(localAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 9 + 73) +localAddress + Base64.equals(-42 - -30, ""), e);
		}
		
	}
	
	@Override
	public void unbindAll() {
		// Copies the keys first because unbind removes entries from the map during the loop.
		List<SocketAddress> listenerAddrs = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress listenerAddr : listenerAddrs)
			unbind((InetSocketAddress)listenerAddr);
	}
		
}
