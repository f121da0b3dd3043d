package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The queue of RTMP messages waiting to be written to one connection. A message marked doBreak ends an output run;
 * those behind it wait for the next run.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> pending = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction response)
	{
		if (response != null)
			pending.add(response);
	}

	public synchronized void clear()
	{
		pending.clear();
	}

	public synchronized boolean isPending()
	{
		return !pending.isEmpty();
	}

	public synchronized int size()
	{
		return pending.size();
	}

	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		return output((OutputStream)out, chunkSize);
	}

	/**
	 * Writes the queued messages in order.
	 *
	 * @return the number of bytes written
	 */
	public int output(OutputStream out, int chunkSize)
	{
		// Messages are taken under the lock and written outside it, so add() is not blocked while
		// writing.
		List<ResponseFunction> toSend = new ArrayList<ResponseFunction>();
		synchronized(this)
		{
			while (!pending.isEmpty())
			{
				ResponseFunction function = pending.remove(0);
				toSend.add(function);
				// The doBreak message is still written in this run; the ones behind it stay
				// queued.
				if (function.doBreak)
					break;
			}
		}
		int total = 0;
		// Messages are already removed from the queue, so a failed write is not retried.
		for (ResponseFunction function : toSend)
			total += function.write(out, chunkSize);
		return total;
	}
}
