package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.vhost.VHost;
import java.net.*;
import org.junit.jupiter.api.Test;

/**
 * J31: the module started with its application answers Silverlight multicast authorization probes on UDP port 9430
 * (the listener port is fixed by the code). The address list property and its separators are hidden strings:
 * the list is split into single characters and each entry cut to the empty host name, i.e. the loopback address;
 * a one-character list gives one entry.
 */
public class ModuleSilverlightMulticastAuthorizerTest
{
	@Test
	void echoesProbesWithAuthorizationFlagAndReleasesPortOnStop() throws Exception
	{
		IApplicationInstance appInstance = new Application("multicast", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		appInstance.getProperties().setProperty("", "x");
		ModuleSilverlightMulticastAuthorizer module = new ModuleSilverlightMulticastAuthorizer();
		module.onAppStart(appInstance);
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			client.setSoTimeout(2000);
			InetSocketAddress authorizer = new InetSocketAddress(InetAddress.getLoopbackAddress(), SmoothStreamingMulticastAuthorizer.LISTENER_PORT);

			// 'S' 'L', 0, version, 0 (not yet authorized), chunk id, major version, name length, ip length, name, ip
			byte[] probe = {'S', 'L', 0, 1, 0, 0, 0, 0, 42, 0, 2, 0, 5, 4, 'v', 'i', 'd', 'e', 'o', 10, 0, 0, 7};
			client.send(new DatagramPacket(probe, probe.length, authorizer));
			DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
			client.receive(answer);
			byte[] expected = probe.clone();
			expected[4] = 1;
			assertArrayEquals(expected, java.util.Arrays.copyOf(answer.getData(), answer.getLength()));

			// anything else gets no answer
			byte[] other = {'S', 'X', 0, 1, 0};
			client.send(new DatagramPacket(other, other.length, authorizer));
			client.setSoTimeout(300);
			assertThrows(SocketTimeoutException.class, () -> client.receive(new DatagramPacket(new byte[1500], 1500)));
		}
		finally
		{
			module.onAppStop(appInstance);
		}
		// the listener closes its socket within its receive timeout
		boolean freed = false;
		for (int i = 0; i < 40 && !freed; i++)
		{
			try (DatagramSocket s = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT, InetAddress.getLoopbackAddress()))
			{
				freed = true;
			}
			catch (SocketException e)
			{
				Thread.sleep(50);
			}
		}
		assertTrue(freed, "port released");
	}
}
