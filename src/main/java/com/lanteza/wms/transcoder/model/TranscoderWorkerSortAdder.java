/*
 * Delivers sorted audio, video and data packets to one destination's publisher. Holders arrive
 * through addSorterPacket and wait in pendingHolders under the session data lock. run takes them
 * in arrival order and dispatches on the FLV tag type: 8 for audio, 9 for video and 18 for data.
 * Each add method opens a packet on the publisher with the fragment count, timecode and extra
 * data, then appends each fragment's buffer range. All of this happens under the destination lock,
 * so the start call and its fragments are not interleaved with other writes made under that lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();

	String destinationName = null;

	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);

		this.destinationName = destination.getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);

		lock = sessionData.getLock();
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return pendingHolders.size() > 0;
		}
	}

	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			// This only queues the holder; unlike the data encoder's add methods, it does not call
			// runIfNeeded.
			pendingHolders.add(holder);
		}
	}

	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					// The cast through a raw List reads the internal fragment list as
					// IPacketFragment elements without a checked conversion, and the fragments are
					// appended in list order after startVideoData has given their count.
					for (IPacketFragment bufferRef : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(bufferRef.getBuffer(), bufferRef.getOffset(), bufferRef.getLen());
				}
			}

			// Returns true whenever no exception is thrown, including when the destination has no
			// publisher and nothing was written.
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("", 5 * 49) + destinationName + Base64.equals(36 - 12, ""), e);
		}
		return result;
	}

	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment bufferRef : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(bufferRef.getBuffer(), bufferRef.getOffset(), bufferRef.getLen());
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.equals(1045 / 167, "") + destinationName + JSON.endsWith("", 8 + 60), e);
		}
		return result;
	}

	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment bufferRef : (List<IPacketFragment>) (List) holder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(bufferRef.getBuffer(), bufferRef.getOffset(), bufferRef.getLen());
				}
			}

			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.endsWith("", 34 + 91) + destinationName + Base64.equals(39 * 61, ""), e);
		}
		return result;
	}

	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			synchronized (lock)
			{
				// Unlike the other workers, this loop has no active check and no cycle cap; it
				// keeps running until the list is empty.
				if (pendingHolders.size() > 0)
					holder = pendingHolders.remove(0);
				else
				{
					isRunning = false;
					return;
				}
			}

			// Holders with any type other than 8, 9 or 18 are removed from the queue and discarded
			// without logging.
			switch (holder.packetType)
			{

				case 8: // audio
					addAudio(holder);
					break;
				case 9: // video
					addVideo(holder);
					break;
				case 18: // data
					addData(holder);
					break;
			}
		}
	}

}
