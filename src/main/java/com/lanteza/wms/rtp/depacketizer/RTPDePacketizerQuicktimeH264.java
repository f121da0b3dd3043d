/*
 * Rebuilds video frames from RTP packets and sends each finished frame with sendPacket. Each
 * packet carries a four-byte payload header with start and end flags, and it may also hold in-band
 * description blocks. handleRTPPacket strips padding and extensions and updates the shared
 * sequence and timestamp trackers. It gathers description blocks spread over consecutive packets
 * in pendingPayload and hands the finished blob to parsePayloadDescription, which walks its boxes
 * and stores the codec configuration on the track through setCodecConfig. Frame assembly waits for
 * a marker packet while waitForStart is set, and a sequence gap flushes the partial frame and may
 * restart that wait.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Gives the extended sequence number (longValue) that gap detection and description reassembly
	 * compare against.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered so far across consecutive packets. pendingSeqNumber is the
	 * sequence of the last packet appended, or -1 when no description is in progress.
	 */
	private byte[] pendingPayload = null;
	private long pendingSeqNumber = -1;
	private Object lock = new Object();
	/**
	 * Despite its name, this is overwritten with the timestamp of every accepted packet. It stays
	 * -1 until the first marker packet, so getAdjTimecode returns -1 until then.
	 */
	private long firstTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are counted and discarded until one with the marker bit arrives. startup
	 * seeds it from the track.
	 */
	private boolean waitForStart = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	/**
	 * RTP timestamp holder fed with the 32-bit timestamp field of each packet. Its get() value
	 * becomes frame timecodes.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true it stays true, which stops further description parsing in handleRTPPacket.
	 */
	private boolean codecConfigReady = false;

	@Override
	public void init(RTPContext theContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(theContext, depacketizerItem);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(7+19, ""));
		}
	}

	@Override
	public boolean canHandle(RTPTrack theStreamConfig)
	{
		// Accepts only video tracks whose sample type, lower-cased with the English locale, starts
		// with the given prefix.
		if (theStreamConfig.isVideo())
		{
			String sampleType = theStreamConfig.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 53-10)))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress theReceiver, RTPTrack theStreamConfig, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		super.handleRTCPPacket(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength);
		if (debugLog)
		{
			int maxChunkSize = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(342/57, "") + theStreamConfig.getTrackId() + "" + packetLength + Base64.equals(945/136, "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, maxChunkSize) + "");
		}
		// RTCP from an unexpected SSRC is dropped here, after the base class has already seen it.
		if (!checkRTCPSSRC(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength))
			return;
		rtcpHandler.handleRTCPPacket(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength);
	}

	/**
	 * Copies packetSize bytes out of the shared buffer under lock, so the track keeps its own
	 * array, and then marks the configuration as present.
	 */
	public void setCodecConfig(RTPTrack theContext, byte[] buffer, int offset, int packetSize)
	{
		synchronized (lock)
		{
			byte[] configData = new byte[packetSize];
			System.arraycopy(buffer, offset, configData, 0, packetSize);

			theContext.setCodecConfig(configData);

			codecConfigReady = true;
		}
	}

	/**
	 * Asks the track only until a configuration is found, then answers from the cached flag.
	 */
	@Override
	protected boolean isCodecConfig(RTPTrack theContext)
	{
		if (!codecConfigReady)
			codecConfigReady = theContext.isCodecConfig();
		return codecConfigReady;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack theContext)
	{
		return theContext.getCodecConfig();
	}

	/**
	 * Builds a log prefix from the stream name (or fixed text when the track is null) and the
	 * current time formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack theContext)
	{
		String timeString = "";

		Date startTime = new Date();
		FastDateFormat format = FastDateFormat.getInstance(Base64.equals(483/137, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		timeString = format.format(startTime);

		return (theContext == null? Base64.equals(59-44, ""):theContext.getStream().getStreamName()) + Base64.equals(53*7, "") + timeString + Base64.equals(19*13, "");
	}

	/**
	 * Walks a description blob. It returns at once if the blob is shorter than four bytes or lacks
	 * the expected four-byte signature, because sign then stays empty.
	 */
	public void parsePayloadDescription(RTPTrack theContext, byte[] dataBuffer)
	{
		String sign = "";

		if (dataBuffer.length >= 4)
			sign = BufferUtils.byteArrayToString(dataBuffer, 0, 4);

		if (!sign.equals(JSON.endsWith("", 668/156)))
			return;

		// Entries start after an eight-byte preamble. Each entry has a two-byte length and a
		// two-byte tag, and the length excludes those four bytes.
		int pos = 8;
		while (pos < dataBuffer.length)
		{
			int len = BufferUtils.byteArrayToInt(dataBuffer, pos, 2);
			String tag = BufferUtils.byteArrayToString(dataBuffer, pos + 2, 2);

			try
			{
				if (tag.equals(Base64.equals(-5-53, "")))
				{
					int len2 = BufferUtils.byteArrayToInt(dataBuffer, pos + 4, 4);
					// end of the enclosing box
					int rboxlen = pos + 4 + len2;
					String sign2 = BufferUtils.byteArrayToString(dataBuffer, pos + 8, 4);
					if (sign2.equals(JSON.endsWith("", -47-(-28))))
					{
						// Skips fixed-size fields. Starting at pos + 12, the increments bring x to
						// pos + 54, where a one-byte-length-prefixed string sits.
						int x = pos + 12;
						x += 4;
						x += 4;
						x += 4;
						int dl1 = 4;
						int dl2 = 4;

						x += 2;
						x += 2;

						x += dl1;
						x += dl2;

						x += 4;

						x += 0;
						x += 0;
						x += 4;
						x += 4;
						x += 4;

						x += 2;

						// For example, len3 = 10 moves x to pos + 65, and the two 15-byte skips
						// below then leave it at pos + 95.
						int len3 = BufferUtils.byteArrayToInt(dataBuffer, x, 1);
						BufferUtils.byteArrayToString(dataBuffer, x + 1, len3);
						x += len3 + 1;

						x += 15;
						x += 15;

						// Walks child boxes, each with a four-byte size and a four-byte type,
						// until the end of the enclosing box. The loop stops early on a zero size,
						// on a size under 8, or on a box that would run past the buffer.
						int rpos = x;
						do
						{
							int klen = BufferUtils.byteArrayToInt(dataBuffer, rpos, 4);
							if (klen == 0)
								break;
							if (klen < 8 || klen > dataBuffer.length - rpos)
								break;
							String ksign = BufferUtils.byteArrayToString(dataBuffer, rpos + 4, 4);
							if (ksign.equals(JSON.endsWith("", 23*9)))
							{
								// The box body, excluding its 8-byte header, becomes the codec
								// configuration.
								setCodecConfig(theContext, dataBuffer, rpos + 8, klen - 8);
							}
							rpos += klen;
						}
						while (rpos < rboxlen);

					}
				}
			}
			catch (Exception e)
			{
				// A malformed entry is logged and skipped, and the walk goes on with the next
				// entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("", 33*41), e);
			}

			// For example, pos = 8 with len = 100 moves to 112. The loop stops once fewer than
			// five bytes remain after pos.
			pos += len + 4;
			if (pos + 4 >= dataBuffer.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress theReceiver, RTPTrack theStreamConfig, byte[] packetBuffer, int packetOffset, int packetLength)
	{
		super.handleRTPPacket(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength);
		if (debugLog)
		{
			int maxChunkSize = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 32+34) + theStreamConfig.getTrackId() + "" + packetLength + Base64.equals(-61-(-45), "") + DebugUtils.formatBytesShort(packetBuffer, packetOffset, maxChunkSize) + "");
		}
		receiverReportHandler.handleRTPPacket(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength);
		if (!checkRTPSSRC(theReceiver, theStreamConfig, packetBuffer, packetOffset, packetLength))
			return;

		// Padding must be removed before any length is checked, or trailing pad bytes would be
		// taken as frame data.
		packetLength = removeRTPPadding(packetBuffer, packetOffset, packetLength);

		sequence.handleRTPPacket(theStreamConfig, packetBuffer, packetOffset, packetLength);
		long stamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset + 4, 4);
		timestamp.set(stamp);

		setVideoCodecId(theStreamConfig, 7);
		try
		{
			// The marker bit, bit 7 of the second RTP header byte, ends a frame.
			boolean bMarker = ((packetBuffer[packetOffset + 1] >> 7) & 0x01) == 1;

			int headerLength = 12;

			headerLength = skipRTPExtensions(packetBuffer, packetOffset, packetLength, headerLength);

			// Payload offsets below are relative to headerLength, and the fixed payload header
			// takes the first four bytes.
			int lenAdj = 4;
			int type = (packetBuffer[packetOffset + headerLength + 0] >> 2) & 0x03;

			// S marks the start of a frame and sets the key-frame type. E and P announce optional
			// blocks that follow the payload header, in that order.
			boolean bS = ((packetBuffer[packetOffset + headerLength + 0] >> 1) & 0x01) == 1;
			boolean bE = (packetBuffer[packetOffset + headerLength + 0] & 0x01) == 1;
			boolean bP = ((packetBuffer[packetOffset + headerLength + 1] >> 7) & 0x01) == 1;
			boolean bA = ((packetBuffer[packetOffset + headerLength + 2] >> 7) & 0x01) == 1;

			if (bE)
			{
				// Flags of the description block: n starts a new description and d ends one.
				boolean sf = ((packetBuffer[packetOffset + headerLength + lenAdj + 0] >> 7) & 0x01) == 1;
				boolean ef = ((packetBuffer[packetOffset + headerLength + lenAdj + 0] >> 6) & 0x01) == 1;
				boolean n = ((packetBuffer[packetOffset + headerLength + lenAdj + 0] >> 5) & 0x01) == 1;
				boolean d = ((packetBuffer[packetOffset + headerLength + lenAdj + 0] >> 4) & 0x01) == 1;
				int dlen = (packetBuffer[packetOffset + headerLength + lenAdj + 2] << 8) + (packetBuffer[packetOffset + headerLength + lenAdj + 3] & 0xFF);
				// Block lengths are rounded up to a multiple of four. For example, 13 gives k1 = 3
				// and dlen = 16, while 12 gives k1 = 4, which is reset to 0.
				int k1 = 4 - (dlen % 4);
				if (k1 == 4)
					k1 = 0;
				dlen += k1;

				// Descriptions are only collected while no codec configuration is known and the
				// whole block lies inside the packet. The block is skipped either way.
				if (!isCodecConfig(theStreamConfig) && dlen >= 4 && (headerLength + lenAdj + dlen) <= packetLength)
				{
					// A new description replaces any unfinished one. A continuation is appended
					// only if it comes from the very next sequence number, so a lost packet
					// silently discards the pieces.
					if (n)
					{
						pendingPayload = new byte[dlen - 4];

						System.arraycopy(packetBuffer, packetOffset + headerLength + lenAdj + 4, pendingPayload, 0, pendingPayload.length);
						pendingSeqNumber = sequence.longValue();
					}
					else if (pendingPayload != null && pendingSeqNumber != -1 && sequence.longValue() == (pendingSeqNumber + 1))
					{
						byte[] newBuffer = new byte[pendingPayload.length + dlen - 4];
						System.arraycopy(pendingPayload, 0, newBuffer, 0, pendingPayload.length);
						System.arraycopy(packetBuffer, packetOffset + headerLength + lenAdj + 4, newBuffer, pendingPayload.length, dlen - 4);
						pendingPayload = newBuffer;
						pendingSeqNumber = sequence.longValue();
					}
					// The end flag parses whatever was gathered and resets the state, even if
					// nothing was collected.
					if (d)
					{
						if (pendingPayload != null)
						{
							parsePayloadDescription(theStreamConfig, pendingPayload);
							pendingPayload = null;
						}
						pendingSeqNumber = -1;

					}
				}
				lenAdj += dlen;
			}

			if (bP)
			{
				// This block is only skipped, using the same rounding to four bytes.
				int dlen = (packetBuffer[packetOffset + headerLength + lenAdj + 2] << 8) + (packetBuffer[packetOffset + headerLength + lenAdj + 3] & 0xFF);
				int k1 = 4 - (dlen % 4);
				if (k1 == 4)
					k1 = 0;
				dlen += k1;

				lenAdj += dlen;
			}

			// The marker packet that ends the wait is itself not assembled. Frames start with the
			// next packet.
			if (waitForStart)
			{
				if (bMarker)
				{
					firstTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitForStart = false;
				}

				frameCount++;
				currentPacket = null;
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(theStreamConfig) + Base64.equals(643/164, "") + frameCount);
				}
			}
			else
			{
				long seqNo = sequence.longValue();

				// Any sequence number other than last + 1 is a gap, a duplicate or a reorder.
				if (lastSequence != -1 && (lastSequence + 1) != seqNo)
				{
					// check for duplicate
					if (seqNo <= lastSequence)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(RTPDePacketizerQuicktimeH264.logTimeContext(theStreamConfig) + JSON.endsWith("", 54-46) + seqNo + JSON.endsWith("", 6-2) + lastSequence);
						}
						return;
					}

					boolean packetDropped = false;

					// Exactly one lost packet. The wait restarts only if no frame is in progress
					// or the new packet shares the previous timestamp, meaning the loss fell
					// inside a frame.
					if ((lastSequence + 2) == seqNo)
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(theStreamConfig) + JSON.endsWith("", 123-34) + seqNo + Base64.equals(111-73, "") + lastSequence);
						}
						packetDropped = true;
						if (firstTimecode == -1 || currentPacket == null || firstTimecode == timestamp.get())
						{
							waitForStart = true;
							frameCount = 0;
						}
					}
					else
					{

						// A larger gap always restarts the wait for a marker.
						packetDropped = true;
						waitForStart = true;
						frameCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(theStreamConfig) + Base64.equals(616/203, "") + seqNo + Base64.equals(45-43, "") + lastSequence);
						}
					}

					// The partial frame is still sent, with true as the third argument, rather
					// than dropped.
					if (packetDropped)
					{
						if (currentPacket != null)
						{
							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(theStreamConfig) + JSON.endsWith("", 63*23));
							}
							sendPacket(theStreamConfig, currentPacket, true);
						}
						currentPacket = null;
					}

					if (waitForStart)
					{
						currentPacket = null;
						return;
					}
				}

				// Both trackers advance only for accepted packets, so discarded duplicates never
				// move them.
				firstTimecode = timestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 869/192) + (packetLength - (headerLength + lenAdj)) + JSON.endsWith("", 39*39) + timestamp + Base64.equals(42+34, "") + bMarker + JSON.endsWith("", 15*37) + sequence.longValue());
				}
				// Packets holding only headers add nothing but can still close a frame through the
				// marker.
				if ((headerLength + lenAdj) < packetLength)
				{

					if (currentPacket == null)
					{
						// Type 1 when the start flag is set, otherwise 2. The type and timecode
						// come from the first packet of the frame.
						int frameType = bS ? 1 : 2;

						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);

						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(timestamp.get());
					}

					// The fragment points into packetBuffer at the offset just past the payload
					// header and any optional blocks.
					PacketFragment frag = new PacketFragment(packetBuffer, packetOffset + headerLength + lenAdj, packetLength - (headerLength + lenAdj));
					currentPacket.addFragment(frag);
				}
				if (bMarker)
				{
					if (currentPacket != null)
					{
						sendPacket(theStreamConfig, currentPacket, false);
						currentPacket = null;
					}

				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.equals(1241/213, ""), e);
		}
	}

	/**
	 * Registers this object as the timecode provider of the RTCP listener and adds that listener
	 * to rtcpHandler.
	 */
	@Override
	public void startup(RTPTrack theStreamConfig)
	{
		waitForStart = theStreamConfig.isWaitForFirstEnd();
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, theStreamConfig);
	}

	@Override
	public void shutdown(RTPTrack theStreamConfig)
	{
	}

	/**
	 * Converts the last accepted timestamp to synchronised time in the track timescale, or returns
	 * -1 before a packet is accepted or before RTCP sync allows it.
	 */
	@Override
	public long getAdjTimecode(RTPTrack theStreamConfig)
	{
		if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(theStreamConfig, firstTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(firstTimecode, theStreamConfig.getTimescale());
		}
		return -1;
	}
}
