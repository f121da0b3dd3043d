/*
 * Runs a message handler for one datagram, catching and logging any exception it throws so that it
 * never reaches the caller. The task goes to the executor when one is set and otherwise runs on
 * the calling thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.concurrent.Executor;

// hands received datagrams to their message handler, on the executor when there is one
public class UDPRunner
{
	private Executor executor = null;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void handleMessage(final SocketAddress socketAddress, final IUDPMessageHandler messageHandler, final Object message)
	{
		// A null handler means the message is dropped.
		if (messageHandler == null)
			return;

		Runnable task = new Runnable()
		{
			public void run()
			{
				try
				{
					messageHandler.handleMessage(socketAddress, message);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString(), e);
				}
			}
		};

		// Read once, so the null check and the dispatch use the same executor even if setExecutor
		// runs concurrently.
		Executor executor = this.executor;
		if (executor != null)
			executor.execute(task);
		else
			task.run();
	}
}
