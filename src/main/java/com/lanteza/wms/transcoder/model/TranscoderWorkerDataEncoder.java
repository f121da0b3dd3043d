/*
 * Queues pass-through data packets and onMetadata packets for one transcoder destination and
 * forwards them from a worker loop. The add methods append TranscoderEncodeFrameHolder entries to
 * pendingFrames under the session data lock and call runIfNeeded. run drains that list in FIFO
 * order: plain data packets go either to the session packet sorter or straight to the destination
 * publisher, and onMetadata packets go to the session destination. init must run before any add or
 * run call, because every path uses the session objects it fetches.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	private long lastTimecode = -1;

	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = true;

	private ITranscoderWorkerSorterSender sorterSender = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = destinationData.getDestination().getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// sorterSender is this destination's sort-adder worker from the session, and it is stored
		// in every sorter holder that sendPassThroughPacket builds.
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);

		lock = sessionData.getLock();

		passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataPacket)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetadataPacket));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetadata packets are dropped here; they enter only through the two onMetadata add
		// methods, which keep their timecode and set-data-frame flag.
		if (!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized (lock)
			{
				pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even while frames are still queued.
			if (!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isSetDataFrame)
	{
		boolean result = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isSetDataFrame);
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(1 - -10, "") + destinationName + JSON.endsWith("", 41 - -25), e);
		}
		return result;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// Type 18 is the data type that TranscoderWorkerSortAdder.run routes to addData,
				// and the whole payload is added as a single fragment at the packet's absolute
				// timecode.
				TranscoderPacketSorterHolder packetSorterData = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode(), packet.extraDataClone());
				packetSorterData.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(destinationName, packetSorterData);
			}
			else
			{
				// Without a sorter the packet goes directly to the publisher under the destination
				// lock; if there is no publisher the packet is dropped, but the method still
				// returns true.
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
				}
			}

			result = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.equals(41 - 35, "") + destinationName + JSON.endsWith("", -43 - -11), e);
		}
		return result;
	}

	@Override
	public void run()
	{
		int totalCount = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder item = null;
				synchronized (lock)
				{
					boolean done = false;
					// totalCount is checked before each take, so one pass handles at most
					// maxCycleCount + 1 frames: with maxCycleCount 3, frames are taken at counts
					// 0, 1, 2 and 3, and the pass ends when the count reaches 4.
					if (!active || totalCount > maxCycleCount)
						done = true;
					else if (pendingFrames.size() > 0)
					{
						item = pendingFrames.remove(0);
						totalCount++;
					}
					else
					{
						done = true;
					}

					if (done)
					{
						// The running flag is cleared and runIfNeeded is called under the same
						// lock the add methods hold, so no add can slip in between the final queue
						// check and this hand-off.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Sending happens outside the lock, so add calls are not blocked while packets are
				// published; the send methods log their own failures and return false, and that
				// result is ignored here.
				if (item.packet != null)
					sendPassThroughPacket(item.packet);

				if (item.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(item.onMetadataPacket, item.timecode, item.isSetDataFrame);

				// A metadata update is pushed after every item, whatever kind of item it carried.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.equals(688 / 226, ""), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
