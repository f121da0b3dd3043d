package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands the packets of a published live stream to its HTTP live stream packetizers, in order, on the
 * VHost handler thread pool. The packetizers are named by LiveReceiver (name -> null); each one is
 * looked up (or created) in the stream map when the first packet for it is handled, gets startStream
 * for this stream once, then every packet; a timecode reset is passed on as resetStream.
 */
public class LiveStreamPacketizerRunner implements Runnable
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
	private List<String> packetizerNames = new ArrayList<String>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private Object queueLock = new Object();
	private boolean scheduled = false;
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	@SuppressWarnings("rawtypes")
	public void setLiveStreamPacketizers(Map packetizers)
	{
		synchronized(queueLock)
		{
			packetizerNames.clear();
			// Only the names are kept; the map values are ignored.
			for (Object name : packetizers.keySet())
				packetizerNames.add((String)name);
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

	/**
	 * Only one run is queued on the pool at a time. The flag is set under the lock, but execute is
	 * called outside it.
	 */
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
			List<String> names = null;
			synchronized(queueLock)
			{
				cycleCount++;
				// After 20 commands the run gives up the pool thread and queues a fresh run if
				// work remains. Because scheduled stays true, addCommand queues no second run, so
				// commands keep their order.
				if (cycleCount > maxCycleCount || packetQueue.size() <= 0)
				{
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				holder = packetQueue.remove(0);
				// The names are copied under the lock so setLiveStreamPacketizers can replace them
				// while packetizers are called outside the lock.
				names = new ArrayList<String>(packetizerNames);
			}

			MediaStreamMap streams = stream.getStreams();
			for (String packetizerName : names)
			{
				// A failing packetizer is logged and does not stop the others or later commands.
				try
				{
					// The packetizer is looked up for every command rather than held. A null
					// result skips that name for this command only.
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(stream.getName(), packetizerName, true);
					if (packetizer == null)
						continue;

					// startStream runs once per packetizer for this stream, before its first
					// packet or reset.
					if (packetizer.getAndSetStartStream(stream) != stream)
						packetizer.startStream(stream);

					if (holder.type == COMMAND_PACKET)
						packetizer.handlePacket(stream, holder.packet);
					else if (holder.type == COMMAND_RESETSTREAM)
						packetizer.resetStream(stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + stream.getContextStr() + "/" + packetizerName + "]: ", e);
				}
			}
		}
	}
}
