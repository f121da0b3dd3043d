package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The play streams of one connection that have media ready to send; output lets each stream's player write its
 * packets on the client's audio, video and data chunk streams.
 */
public class ResponseStreams
{
	private List<IMediaStream> pending = new ArrayList<IMediaStream>();

	/**
	 * Null streams and streams already queued are ignored. A stream is therefore played at most
	 * once per output call, however often it is added.
	 */
	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (stream != null && !pending.contains(stream))
			pending.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !pending.isEmpty();
	}

	public synchronized void clear()
	{
		pending.clear();
	}

	/**
	 * @return the number of bytes the players wrote
	 */
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> streams;
		// The queue is copied and cleared under the lock, and the players run outside it. A stream
		// added while writing waits for the next call.
		synchronized(this)
		{
			streams = new ArrayList<IMediaStream>(pending);
			pending.clear();
		}
		int total = 0;
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			try
			{
				// Bytes are counted as the growth of out. A player that throws is logged and
				// skipped, and whatever it wrote before throwing is not counted.
				int before = out.size();
				player.play((OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
				int written = out.size() - before;
				if (written > 0)
				{
					total += written;
					client.incrementMediaOutBytes(written, 0);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output", e);
			}
		}
		return total;
	}
}
