package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Works off a client's queued request data, one block after the other, on a thread of the vhost's pool.
 * Client starts it (setRunning(true), then the pool runs it) when data is queued while it is idle.
 */
public class ClientWorker implements Runnable
{
	private final Client client;
	private volatile boolean running = false;
	private volatile Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Queues the RTMP bytes of one received request for the client's worker.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer iobuff, int headerlen, int resplen)
	{
		byte[] data = new byte[resplen];
		int savedPosition = iobuff.position();
		iobuff.position(headerlen);
		iobuff.get(data, 0, resplen);
		iobuff.position(savedPosition);
		client.addRequestData(ByteBuffer.wrap(data), resplen, -1, null);
	}

	/**
	 * Runs queued blocks until the queue is empty, then goes idle. Fetching the next block and
	 * clearing running happen together under this worker's lock, so code synchronized on the
	 * worker never sees running still true after the queue was found empty.
	 */
	public void run()
	{
		thread = Thread.currentThread();
		try
		{
			IVHost vhost = client.getVHost();
			while (true)
			{
				RequestData requestData;
				synchronized(this)
				{
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						running = false;
						break;
					}
				}
				// A failing request is logged, and the loop goes on with the next block, so one
				// bad request does not stop the client's worker.
				try
				{
					List functions = new ArrayList();
					RequestProcessData.processNextRequest(vhost, client, requestData.getBytes(), 0, requestData.getSize(), functions);
					client.touch();
					RequestProcessFunctions.processFunctions(vhost, client, functions);
					client.touch();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + client.getClientId(), e);
				}
			}
		}
		finally
		{
			// Also runs when an Error ends the loop, so running is cleared and the worker can be
			// started again.
			synchronized(this)
			{
				running = false;
			}
			thread = null;
		}
	}

	public Thread getThread()
	{
		return thread;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
}
