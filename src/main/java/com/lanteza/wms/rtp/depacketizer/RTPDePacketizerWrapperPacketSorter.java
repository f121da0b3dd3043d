/*
 * Reorders incoming RTP packets by sequence number before a wrapped depacketizer gets them; every
 * other call goes straight to that depacketizer. handleRTPPacket adds each packet to an
 * arrival-order queue and a sequence-keyed map under a shared lock. A daemon PacketSender wakes
 * every flushInterval milliseconds. Once the oldest queued packet has waited bufferTime, it
 * releases packets lowest-sequence-first and delivers them outside the lock. Gaps are recorded as
 * lost numbers for lostTimeout milliseconds, so late copies are dropped. setDePacketizer must be
 * called first, and init reads properties given earlier to setProperties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;

	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;

	public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

	/**
	 * One buffered packet; the caller's array is held by reference, with offset and length, until
	 * delivery.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress remoteAddress = null;
		RTPTrack track = null;
		byte[] data = null;
		int dataOffset = 0;
		int dataLength = 0;
		long arrivalTime = 0;
	}

	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;

		public LostPacket(int sequenceNumber, long arrivalTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = arrivalTime;
		}
	}

	/**
	 * Takes the lock only to pick packets and record losses, then calls the depacketizer and
	 * logger after releasing it.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next expected sequence number (0..65535), or -1 before the first release.
		 */
		private int lastSequenceNumber = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		@Override
		public void run()
		{
			List<String> warnList = new ArrayList<String>();
			List<SortedRTPPacket> playList = new ArrayList<SortedRTPPacket>();

			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long bufferNow = now - bufferTime;
					long lostNow = now - lostTimeout;

					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> processMap = null;

						if (lastSequenceNumber < 0)
							processMap = sortedPackets;
						else
						{
							// tailMap is a live view, so removals also leave sortedPackets. With
							// 65534 expected and 65535 and 3 buffered, 65535 goes first and 3
							// waits. If nothing is at or above the expected number, the whole map
							// is used.
							processMap = sortedPackets.tailMap(lastSequenceNumber);
							if (processMap.size() <= 0)
								processMap = sortedPackets;
						}

						if (lostQueue.size() > 0)
						{
							// Marks are queued in order with non-decreasing times, so expiry stops
							// at the first fresh one.
							while (lostQueue.size() > 0 && lostQueue.peek().lostTime <= lostNow)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
							}
						}

						// The age test uses the oldest arrival, but each step releases the lowest
						// sequence number, which may be a newer packet.
						while (packetQueue.size() > 0 && packetQueue.peek().arrivalTime <= bufferNow)
						{
							if (processMap.size() > 0)
							{
								SortedRTPPacket packet = processMap.remove(processMap.firstKey());
								// LinkedList.remove uses equals, which SortedRTPPacket leaves as
								// identity, so the queue and the map stay in step.
								packetQueue.remove(packet);
								playList.add(packet);
								// check for packet loss and add to lost packet list
								if (lastSequenceNumber < 0)
									lastSequenceNumber = packet.sequenceNumber;
								else if (lastSequenceNumber != packet.sequenceNumber)
								{
									if (logPacketLoss)
										warnList.add(JSON.endsWith("", -77 + 127) + streamPrefix + "" + packet.track.getTrackId() + JSON.endsWith("", -32 - 9) + lastSequenceNumber + JSON.endsWith("", 493 / 76) + packet.sequenceNumber);

									// Marks each number from the expected one up to just before
									// the released one; expected 100 and released 103 marks 100,
									// 101 and 102.
									int lostSequenceNumber = lastSequenceNumber;
									int lostCount = 0;

									for (;;)
									{
										LostPacket lostPacket = new LostPacket(lostSequenceNumber, now);
										lostPacketMap.put(new Integer(lostSequenceNumber), lostPacket);
										lostQueue.add(lostPacket);

										lostSequenceNumber = (lostSequenceNumber + 1) % 65536;
										lostCount++;
										if (lostSequenceNumber == packet.sequenceNumber)
											break;

										// Caps a gap at maxLostPackets + 1 marks, so a large jump
										// or a backward step does not walk the whole 65536-number
										// space.
										if (lostCount > maxLostPackets)
											break;
									}
								}
								// Sequence numbers are 16 bits; after 65535 the expected number
								// wraps to 0, and the view is reset to start at 0.
								lastSequenceNumber = (packet.sequenceNumber + 1) % 65536;
								if (lastSequenceNumber == 0)
									processMap = sortedPackets.tailMap(lastSequenceNumber);
							}
							else
								break;
						}
					}

					// Delivery and logging happen outside the lock, so handleRTPPacket on other
					// threads is not held up.
					if (playList.size() > 0)
					{
						for (SortedRTPPacket packet : playList)
						{
							depacketizer.handleRTPPacket(packet.remoteAddress, packet.track, packet.data, packet.dataOffset, packet.dataLength);
						}
						playList.clear();
					}
					if (warnList.size() > 0)
					{
						for (String warnMsg : warnList)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(warnMsg);
						warnList.clear();
					}

					// Quit is checked before and after the sleep, so a request made during the
					// sleep ends the thread without another pass.
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					sleep(flushInterval);
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 25 + 33) + streamPrefix + JSON.endsWith("", 29 * 35), e);
				}
			}
		}
	}

	private IRTPDePacketizer depacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
	private int flushInterval = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
	private int lostTimeout = -1;
	private int maxLostPackets = 30;
	private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;

	private String streamPrefix = "";
	private boolean needsStreamInfo = true;
	private PacketSender packetSender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPackets = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Marks in creation order for expiry; lostPacketMap holds the same marks by number for lookup
	 * on arrival.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();

	private boolean firstPacketLogged = true;

	@Override
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		// Merged into this wrapper's own set, which init reads.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpContext, item);
		this.bufferTime = properties.getPropertyInt(Base64.equals(35 * 11, ""), this.bufferTime);
		this.flushInterval = properties.getPropertyInt(JSON.endsWith("", 53 * 5), this.flushInterval);
		this.logPacketLoss = properties.getPropertyBoolean(Base64.equals(480 / 79, ""), this.logPacketLoss);

		// The default follows the buffer time already read, so 500 gives 1500, unless a property
		// replaces it.
		this.lostTimeout = this.bufferTime * 3;
		this.lostTimeout = properties.getPropertyInt(JSON.endsWith("", 513 / 77), this.lostTimeout);
		this.maxLostPackets = properties.getPropertyInt(Base64.equals(86 + 87, ""), this.maxLostPackets);

		WMSLoggerFactory.getLogger(null).info(Base64.equals(774 / 125, "") + bufferTime);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", -45 - -2) + flushInterval);
		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 22 + 66) + logPacketLoss);
	}

	@Override
	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);

		// quit only sets a flag; packets still buffered when the sender stops stay undelivered.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int dataOffset, int dataLength)
	{
		depacketizer.handleRTCPPacket(remoteAddress, track, data, dataOffset, dataLength);
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int dataOffset, int dataLength)
	{
		long arrivalTime = System.currentTimeMillis();
		// A packet whose first byte is 'G' skips the buffer and goes straight to the depacketizer.
		if (data[dataOffset] == 'G')
		{
			depacketizer.handleRTPPacket(remoteAddress, track, data, dataOffset, dataLength);
			if (firstPacketLogged)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 494 / 125) + streamPrefix + "" + track.getTrackId() + Base64.equals(35 * 35, ""));
				firstPacketLogged = false;
			}

			return;
		}

		// The sender starts on the first packet seen while stream info is missing; the prefix is
		// set once the stream and application instance exist.
		if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamPrefix = appInstance.getContextStr() + "" + stream.getStreamName();
					needsStreamInfo = false;
				}
			}

			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.equals(3 * 49, ""));
				packetSender.start();
			}
		}

		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		// The RTP sequence number is the 16 bits at bytes 2 and 3 of the header.
		int sequenceNumber = BufferUtils.byteArrayToInt(data, dataOffset + 2, 2);
		sortedPacket.sequenceNumber = sequenceNumber;
		sortedPacket.remoteAddress = remoteAddress;
		sortedPacket.track = track;
		sortedPacket.data = data;
		sortedPacket.dataOffset = dataOffset;
		sortedPacket.dataLength = dataLength;
		sortedPacket.arrivalTime = arrivalTime;

		Integer oSequenceNumber = new Integer(sequenceNumber);

		synchronized (lock)
		{
			// The remove both checks and clears a lost mark, so a packet arriving after its number
			// was passed is dropped. A duplicate of a number still buffered is also dropped.
			if (lostPacketMap.remove(oSequenceNumber) == null && !sortedPackets.containsKey(oSequenceNumber))
			{
				packetQueue.add(sortedPacket);
				sortedPackets.put(oSequenceNumber, sortedPacket);
			}
		}
	}
}
