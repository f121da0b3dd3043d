package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings a client has been sent and not yet answered, keyed by the timestamp sent in them. An answer, or its
 * absence past the client's ping timeout, is reported to the listener given with the ping.
 */
public class ClientPingResults
{
	// used when the client names no ping timeout
	private static final long DEFAULT_PING_TIMEOUT = 12000;

	/**
	 * A ping awaiting its answer: the server time it was sent and the listener to tell, which may
	 * be null.
	 */
	private static class PendingPing
	{
		long timeIn;
		IModulePingResult result;

		PendingPing(long timeIn, IModulePingResult result)
		{
			this.timeIn = timeIn;
			this.result = result;
		}
	}

	private Map<Integer, PendingPing> pending = new HashMap<Integer, PendingPing>();
	private int timeoutCount = 0;

	/**
	 * A second ping with the same clientTime replaces the first, and the first's listener is then
	 * never called.
	 */
	public synchronized void add(long curTime, int clientTime, IModulePingResult pingResult)
	{
		pending.put(Integer.valueOf(clientTime), new PendingPing(curTime, pingResult));
	}

	/**
	 * The ping is removed under the lock, but the listener runs outside it, so a slow listener
	 * cannot block add or checkPingTimeout. A pong resets the timeout count before it is read, so
	 * a pong always reports 0. Listener exceptions are logged, not thrown.
	 */
	public void handleResult(Client client, int clientTime, boolean isPong)
	{
		PendingPing ping;
		int count;
		synchronized(this)
		{
			ping = pending.remove(Integer.valueOf(clientTime));
			if (isPong)
				timeoutCount = 0;
			count = timeoutCount;
		}
		if (ping != null && ping.result != null)
		{
			try
			{
				ping.result.onResult(client, ping.timeIn, count, !isPong);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ClientPingResults.class).error("ClientPingResults.handleResult", e);
			}
		}
	}

	/**
	 * Expires every pending ping older than the timeout, e.g. timeout 12000 and sent at 1000:
	 * expired at 13001, not at 13000. timeoutCount rises once per check that finds any expiry, not
	 * once per ping, until a pong resets it.
	 */
	public void checkPingTimeout(Client client, long curTime)
	{
		long timeout = client.getPingTimeout();
		if (timeout <= 0)
			timeout = DEFAULT_PING_TIMEOUT;
		List<Integer> expired = new ArrayList<Integer>();
		synchronized(this)
		{
			if (pending.isEmpty())
				return;
			for (Map.Entry<Integer, PendingPing> entry : pending.entrySet())
			{
				if (curTime - entry.getValue().timeIn > timeout)
					expired.add(entry.getKey());
			}
			if (!expired.isEmpty())
				timeoutCount++;
		}
		// Reported after the lock is released; handleResult takes the lock again for each removal.
		for (Integer key : expired)
			handleResult(client, key.intValue(), false);
	}
}
