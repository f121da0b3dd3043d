package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.*;
import com.lanteza.wms.vhost.VHost;
import java.net.*;
import org.junit.jupiter.api.Test;

/**
 * The module started with its application answers Silverlight multicast authorization probes on UDP port 9430
 * (the listener port is fixed by the program: SmoothStreamingMulticastAuthorizer.LISTENER_PORT). The address list
 * property and its separators are hidden strings: the list is split into single characters and each entry cut to the
 * empty host name, i.e. the loopback address; a one-character list gives one entry.
 */
public class ModuleSilverlightMulticastAuthorizerTest
{
	// 'S' 'L', 0, version, 0 (not yet authorized), chunk id, major version, name length, ip length, name, ip
	static final byte[] PROBE = {'S', 'L', 0, 1, 0, 0, 0, 0, 42, 0, 2, 0, 5, 4, 'v', 'i', 'd', 'e', 'o', 10, 0, 0, 7};

	/**
	 * Returns null on timeout so callers can test for silence. The answer is cut to its received
	 * length.
	 */
	static byte[] ask(DatagramSocket client, byte[] probe) throws Exception
	{
		client.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), SmoothStreamingMulticastAuthorizer.LISTENER_PORT));
		DatagramPacket answer = new DatagramPacket(new byte[1500], 1500);
		try
		{
			client.receive(answer);
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
		return java.util.Arrays.copyOf(answer.getData(), answer.getLength());
	}

	@Test
	void echoesProbesWithAuthorizationFlagAndReleasesPortOnStop() throws Exception
	{
		IApplicationInstance appInstance = new Application("multicast", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		// A one-character value yields a single address entry.
		appInstance.getProperties().setProperty("", "x");
		byte[] expected = PROBE.clone();
		// The expected answer is the probe with byte 4, the authorized flag, set to 1.
		expected[4] = 1;
		ModuleSilverlightMulticastAuthorizer module = new ModuleSilverlightMulticastAuthorizer();
		module.onAppStart(appInstance);
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			try
			{
				client.setSoTimeout(2000);
				assertArrayEquals(expected, ask(client, PROBE));
				// anything else gets no answer
				client.setSoTimeout(300);
				// The timeout was shortened to 300 ms because no answer is expected here; a second
				// byte other than 'L' is not a probe.
				assertNull(ask(client, new byte[] {'S', 'X', 0, 1, 0}));
			}
			finally
			{
				// The module is stopped even when an assertion fails, so the fixed port is not
				// left bound for other tests.
				module.onAppStop(appInstance);
			}

			// the stopped listener stops answering within its receive timeout and closes its socket: a new start binds the port again
			boolean silent = false;
			// The listener may still answer until its receive timeout runs out, so this probes up
			// to 20 times, at most 20 × 300 ms = 6 s.
			for (int i = 0; i < 20 && !silent; i++)
				silent = ask(client, PROBE) == null;
			assertTrue(silent, "listener stopped");
			ModuleSilverlightMulticastAuthorizer next = new ModuleSilverlightMulticastAuthorizer();
			next.onAppStart(appInstance);
			try
			{
				client.setSoTimeout(2000);
				// The new module can answer only if the stopped one closed its socket and released
				// the port.
				assertArrayEquals(expected, ask(client, PROBE), "port released");
			}
			finally
			{
				next.onAppStop(appInstance);
			}
		}
	}
}
