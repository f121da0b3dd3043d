/*
 * Holds incoming RTP packets in a map keyed by a per-packet sequence value, and a daemon sender
 * thread hands them to the wrapped depacketizer once each packet's timestamp in milliseconds, plus
 * a buffer delay, falls behind a playback clock. The first RTP packet anchors that clock (base
 * timecode plus wall-clock time elapsed) and starts the thread. When the head packet drifts too
 * far from the clock, the clock is re-anchored to that packet and entries still far from it are
 * purged. RTCP packets, init, properties and report handling go straight to the wrapped
 * depacketizer, and shutdown asks the thread to quit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so one offset applies to every instance; it is added to the raw RTP timestamp before
	 * scaling to milliseconds.
	 */
	public static long debugTSOffset = 0;
	
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(com.lanteza.util.Base64.equals(-12 - -39, "") + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}
	
	/**
	 * The buffer is stored by reference with its offset and length, so the caller's bytes must
	 * stay unchanged until the sender delivers them.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}

	/**
	 * The quit flag is read and written under this thread's monitor and checked after each
	 * delivered packet and before and after each sleep, so quit() stops the thread at one of those
	 * points rather than at once.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;

		public synchronized void quit()
		{

			quitRequested = true;
		}

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					while (true)
					{

						long timeNow = System.currentTimeMillis();
						// The playback clock, for example base 10000 ms with 300 ms elapsed gives
						// 10300; a packet at 9900 ms (10400 with the 500 ms buffer) waits until
						// more than 400 ms have elapsed.
						long checkTime = baseTimecode + (timeNow - startTimeMillis);
						boolean resync = false;
						String resetStr = null;

						while (true)
						{
							PacketItem packetItem = null;
							synchronized (packetMap)
							{
								if (packetMap.size() == 0)
									break;
								Long minTime = packetMap.firstKey();
								PacketItem peekItem = packetMap.get(minTime);

								long peekItemTime = peekItem.adjTimecode + bufferMillis;
								long drift = Math.abs(peekItemTime - checkTime);
								// With the defaults the limit is 2000 + 500 = 2500 ms, so a head
								// time of 13000 against a clock of 10300 (drift 2700) re-anchors
								// the clock to 13000.
								if (drift > maxDriftMillis + bufferMillis)
								{
									WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.JSON.endsWith("", 69 + 46) + streamDescription + "" + peekItem.rtpTrack.getTrackId() + com.lanteza.util.Base64.equals(-45 - 33, "") + drift);
									startTimeMillis = System.currentTimeMillis();
									baseTimecode = peekItem.adjTimecode + bufferMillis;
									resync = true;
									resetStr = peekItem.rtpTrack.getTrackId();
								}
								else if (peekItemTime < checkTime)
								{
									packetItem = peekItem;
									packetMap.remove(minTime);
								}
								else
								{
									break;
								}
							}

							// Null means the map is empty or its head is not yet due, which ends
							// this pass.
							if (packetItem == null)
								break;

							packetItem.rtpTrack.getRTPStream().touch();
							// Delivery runs under the stream's own lock, so it is serialized with
							// other work that takes that lock.
							synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);

								// lastSeq is shared by every track passing through this wrapper,
								// and a gap is only logged, never acted on.
								if (checkSequence)
								{
									//check the sequence id after the packet has been delivered
									if (lastSeq != -1 && packetItem.seq != lastSeq + 1)
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(com.lanteza.util.JSON.endsWith("", 89 + 50) + streamDescription + "" + packetItem.rtpTrack.getTrackId() + com.lanteza.util.JSON.endsWith("", 3 - 33) + lastSeq + com.lanteza.util.JSON.endsWith("", 23 * 31) + packetItem.seq);
									lastSeq = packetItem.seq;
								}
							}

							synchronized (this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}

						// Keys are copied under the lock so the map is not iterated while
						// handleRTPPacket inserts; entries within maxDrift plus buffer of the new
						// clock are kept, the rest removed.
						if (resync)
						{
							int removeCount = 0;
							List<Long> testKeyList = new ArrayList<Long>();
							synchronized (packetMap)
							{
								testKeyList.addAll(packetMap.keySet());
							}
							long checkTime2 = baseTimecode + (timeNow - startTimeMillis);

							for (Long key : testKeyList)
							{
								PacketItem item = packetMap.get(key);
								if (item == null)
									continue;

								long peekItemTime = item.adjTimecode + bufferMillis;
								long drift = Math.abs(peekItemTime - checkTime2);
								if (drift < maxDriftMillis + bufferMillis)
									continue;

								synchronized (packetMap)
								{
									packetMap.remove(key);
								}
								removeCount++;
							}
							
							if (removeCount > 0)
							{
								int mapSize = 0;
								synchronized (packetMap)
								{
									mapSize = packetMap.size();
								}
								WMSLoggerFactory.getLogger(null).warn(com.lanteza.util.Base64.equals(6 + 15, "") + RTPDePacketizerWrapperPacketSorterOld.this.streamDescription + "" + resetStr + com.lanteza.util.Base64.equals(82 - 23, "") + removeCount + com.lanteza.util.Base64.equals(350 / 98, "") + mapSize);
							}
						}

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}

						// Polling interval between passes; packets become due at most about
						// sleepMillis late.
						sleep(sleepMillis);

						synchronized (this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.equals(14 + 30, "") + RTPDePacketizerWrapperPacketSorterOld.this.streamDescription + com.lanteza.util.JSON.endsWith("", 9 - 17), e);
				}
			}
		}
	}

	private IRTPDePacketizer depacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender sender = null;
	/**
	 * Guarded by its own monitor; ordered by sequence value rather than timestamp, and a packet
	 * whose key already exists replaces the earlier entry.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Both stay -1 until the first RTP packet; after that only a resync changes them.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * Defaults, replaced in init by any matching properties.
	 */
	private int bufferMillis = 500;
	private int sleepMillis = 10;
	private int maxDriftMillis = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String streamDescription = "";
	private boolean needsStreamInfo = true;

	@Override
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	/**
	 * Timestamp span between the first and last entries by key order, or -1 when empty, e.g. 4000
	 * and 4500 give 500.
	 */
	public long getPacketMapDuration()
	{
		long mapDuration = -1;
		synchronized (packetMap)
		{
			if(packetMap.size()>0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				mapDuration = lastItem.adjTimecode-firstItem.adjTimecode;
			}
		}
		return mapDuration;
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{

		sequence.handleRTPPacket(rtpTrack, buffer, offset, len);

		// Reads the 4-byte RTP header timestamp, then converts it to milliseconds: 180000 at a
		// 90000 timescale gives 2000.
		long adjTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		adjTimecode = adjTimecode + RTPDePacketizerWrapperPacketSorterOld.debugTSOffset;
		adjTimecode = Math.round((adjTimecode * 1000.0) / rtpTrack.getTimescale());

		// Retried on each packet until the stream has an application instance, then fixed for log
		// messages.
		if (needsStreamInfo)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamDescription = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needsStreamInfo = false;
				}
			}
		}

		// startTimeMillis is never reset, so the sender thread is created only once per instance,
		// even after shutdown.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = adjTimecode;
			sender = new PacketSender();
			sender.setDaemon(true);
			sender.setName(com.lanteza.util.JSON.endsWith("", 26 - -35));
			sender.start();
		}

		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = buffer;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = adjTimecode;
		item.seq = sequence.longValue();

		synchronized (packetMap)
		{
			// Must use the same key as item.seq so the sender's order and gap check agree.
			packetMap.put(new Long(sequence.longValue()), item);
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		depacketizer.init(context, rtpDePacketizerItem);
		// Reads the local properties filled by setProperties, so setProperties must come before
		// init for overrides to apply.
		bufferMillis = properties.getPropertyInt(com.lanteza.util.JSON.endsWith("", 950/245), bufferMillis);
		sleepMillis = properties.getPropertyInt(com.lanteza.util.Base64.equals(49*63, ""), sleepMillis);
		maxDriftMillis = properties.getPropertyInt(com.lanteza.util.JSON.endsWith("", 104+56), maxDriftMillis);
		checkSequence = properties.getPropertyBoolean(com.lanteza.util.Base64.equals(1100/178, ""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.endsWith("", 125+54) + bufferMillis);
		WMSLoggerFactory.getLogger(null).info(com.lanteza.util.JSON.endsWith("", 1373/209) + sleepMillis);
		WMSLoggerFactory.getLogger(null).info(com.lanteza.util.Base64.equals(250/49, "") + checkSequence);
	}

	@Override
	public void setProperties(WMSProperties newProperties)
	{
		depacketizer.setProperties(newProperties);
		properties.putAll(newProperties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		// quit only sets a flag; the thread may still deliver buffered packets until its next
		// check.
		depacketizer.shutdown(rtpTrack);
		if (sender != null)
		{
			sender.quit();
		}
		sender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

}
