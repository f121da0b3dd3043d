/*
 * Queues packet and reset commands from a live stream and delivers each to every registered DVR
 * recorder on a thread pool, in arrival order. queueLock guards the queue, the recorder map and
 * the scheduled flag. That flag keeps at most one run submitted or running at a time. Each run
 * handles a bounded batch, then submits itself again if work remains.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published live stream to its DVR recorders, in order, on the VHost handler
 * thread pool. LiveReceiver gives the recorders by name (name -> ILiveStreamDvrRecorder, already put
 * on the stream); each gets startStream for this stream once, then every packet; a timecode reset is
 * passed on as resetStream.
 */
public class LiveStreamDvrRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	class PacketHolder
	{
		int type = COMMAND_PACKET;
		AMFPacket packet = null;

		PacketHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}
	}

	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamDvrRecorder> dvrs = new LinkedHashMap<String, ILiveStreamDvrRecorder>();
	/**
	 * Commands are kept in arrival order; run removes them from the front.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private Object queueLock = new Object();
	/**
	 * True from when a run is submitted until a run finds the queue empty; it is read and written
	 * only under queueLock.
	 */
	private boolean scheduled = false;
	/**
	 * The number of commands handled per run before it yields and submits itself again.
	 */
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setLiveStreamDvrs(Map dvrs)
	{
		synchronized(queueLock)
		{
			// Replaces all recorders; the LinkedHashMap keeps the given map's iteration order for
			// delivery.
			this.dvrs.clear();
			this.dvrs.putAll(dvrs);
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		addCommand(new PacketHolder(COMMAND_PACKET, packet));
	}

	public void resetTimecodes()
	{
		addCommand(new PacketHolder(COMMAND_RESETSTREAM, null));
	}

	private void addCommand(PacketHolder holder)
	{
		boolean resched = false;
		synchronized(queueLock)
		{
			packetQueue.add(holder);
			if (!scheduled)
			{
				scheduled = true;
				resched = true;
			}
		}
		// Submitted outside the lock. Because the flag was already set under the lock, concurrent
		// adds do not submit a second run.
		if (resched)
			threadPool.execute(this);
	}

	@Override
	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			PacketHolder holder = null;
			List<Map.Entry<String, ILiveStreamDvrRecorder>> recorders = null;
			synchronized(queueLock)
			{
				cycleCount++;
				// The count rises before the test, so a run handles at most 20 commands, stops on
				// the next turn and resubmits if the queue is not empty. scheduled is cleared
				// under the same lock that adds use. So a command added while a run exits is
				// either picked up here or makes addCommand submit a new run.
				if (cycleCount > maxCycleCount || packetQueue.size() <= 0)
				{
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				holder = packetQueue.remove(0);
				// Recorders are copied under the lock, so a setLiveStreamDvrs call during delivery
				// affects only later commands.
				recorders = new ArrayList<Map.Entry<String, ILiveStreamDvrRecorder>>(dvrs.entrySet());
			}

			for (Map.Entry<String, ILiveStreamDvrRecorder> entry : recorders)
			{
				ILiveStreamDvrRecorder dvrRecorder = entry.getValue();
				if (dvrRecorder == null)
					continue;
				try
				{
					// getAndSetStartStream returns the stream the recorder held before. If that is
					// not this stream, startStream runs ahead of the command.
					if (dvrRecorder.getAndSetStartStream(stream) != stream)
						dvrRecorder.startStream(stream);

					if (holder.type == COMMAND_PACKET)
						dvrRecorder.handlePacket(stream, holder.packet);
					else if (holder.type == COMMAND_RESETSTREAM)
						dvrRecorder.resetStream(stream);
				}
				catch (Exception e)
				{
					// A failing recorder is logged and skipped; the remaining recorders still get
					// the command and the run goes on.
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + stream.getContextStr() + "/" + entry.getKey() + "]: ", e);
				}
			}
		}
	}
}
