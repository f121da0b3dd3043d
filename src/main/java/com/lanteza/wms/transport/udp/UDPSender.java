/*
 * Each message is copied, then either sent at once on the caller's thread when there is no
 * executor, or queued for a drain task on the executor. The draining flag, read and set under the
 * queue lock, lets only one drain task run at a time. That task clears the flag only when it finds
 * the queue empty, so messages leave in the order they were queued.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

// writes the datagrams of its connections on the executor, one at a time and in the order they were given
public class UDPSender
{
	private static class SendItem
	{
		IUDPSender connection;
		byte[] data;

		SendItem(IUDPSender connection, byte[] data)
		{
			this.connection = connection;
			this.data = data;
		}
	}

	private final Executor executor;
	private final Queue<SendItem> queue = new ArrayDeque<SendItem>();
	private boolean draining = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender connection, byte[] data, int offset, int length)
	{
		// The copy frees the caller's buffer as soon as this returns.
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);

		if (executor == null)
		{
			connection.handleSendMessage(copy, 0, length);
			return;
		}

		boolean startDrain = false;
		synchronized (queue)
		{
			queue.add(new SendItem(connection, copy));
			if (!draining)
			{
				draining = true;
				startDrain = true;
			}
		}

		if (startDrain)
		{
			executor.execute(new Runnable()
			{
				public void run()
				{
					drain();
				}
			});
		}
	}

	private void drain()
	{
		while (true)
		{
			SendItem item;
			synchronized (queue)
			{
				item = queue.poll();
				if (item == null)
				{
					draining = false;
					return;
				}
			}
			// Sending happens outside the lock so new messages can be queued meanwhile.
			try
			{
				item.connection.handleSendMessage(item.data, 0, item.data.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.drain: " + e.toString(), e);
			}
		}
	}
}
