/*
 * Reassembles audio frames carried over RTP for tracks whose sample type starts with a fixed
 * prefix, then hands each complete frame to the inherited sendPacket. Each frame is timed by its
 * 32-bit RTP timestamp, extended with a rollover counter. Each RTP packet has its padding and
 * header extensions stripped and one flags byte skipped, and the rest is appended as a fragment
 * until a packet with the marker bit ends the frame. A sequence gap switches to waitForFirstEnd
 * mode, which discards data until the next marker, so a partial frame is not sent. RTCP packets
 * feed rtcpHandler, and getAdjTimecode reports the last timecode converted through that time sync.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 128;
	public static final int FLAGS_ISLAST = 64;
	public static final int FLAGS_ISKEY = 1;
	
	private RTPSequence 	sequence 			= new RTPSequence();
	/**
	 * Frame being assembled from fragments; null between frames and after any reset.
	 */
	private RTPPacket 		currentPacket		= null;
	private byte[] 			codecConfig 		= null;
	private byte[] 			buffer				= null;
	private Object 			lock				= new Object();
	/**
	 * Rollover-extended timestamp of the last accepted packet, -1 until one is accepted;
	 * getAdjTimecode reads it.
	 */
	private long 			lastTimecode		= -1;
	/**
	 * Sequence number of the last accepted packet; while it is -1, the next packet is taken as in
	 * order.
	 */
	private long			lastSequence		= -1;
	private boolean			waitForFirstEnd		= false;
	private int 			packetCount			= 0;
	private boolean			dropping			= false;
	private int				counter				= 0;
	private byte[]			pending				= null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong	timecodeRollover = new RolloverLong(32);	
	private boolean 		ready            = false;
	
	private long 			firstTimecode    = -1;
	private long 			baseTimecode 	 = -1;

	private RTPPacket packet = null;

	/**
	 * Counts consecutive packets that broke sequence; every in-order packet resets it to 0, and a
	 * count above 30 forces a resync.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
	}
	
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context,rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 25 * 57));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 90 + 20)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddr,track,data,offset,length);

		if (debugLog)
		{
			int debugLength = Math.min(length,16);

			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 61 * 39)+track.getTrackId()+""+length+JSON.endsWith("", 17 * 57)+DebugUtils.formatBytesShort(data,offset,debugLength)+"");
		}

		// RTCP from a non-matching SSRC stops here, after the base class has already seen it.
		if (!checkRTCPSSRC(remoteAddr, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, data, offset, length);
	}


	/**
	 * A packet is created only when none is in progress, so a frame's timecode is that of its
	 * first fragment.
	 */
	private final void ensurePacket(long rollover)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(rollover);
		}
	}


	/**
	 * Builds a prefix for debug lines from the stream name (fixed text when the track is null) and
	 * the current time in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack t)
	{
		String streamName = "";

		Date now = new Date();

		FastDateFormat df = FastDateFormat.getInstance(Base64.equals(105 - 42, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return (t == null ? JSON.endsWith("", 49 - 52) : t.getStream().getStreamName()) + JSON.endsWith("", 59 - -57) + df.format(now) + JSON.endsWith("", 49 * 49);
	}




	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(remoteAddr,track,data,offset,length);

		if (debugLog)
		{
			int debugLength = Math.min(length,16);

			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 178 / 43)+track.getTrackId()+""+length+JSON.endsWith("", 538 / 104)+DebugUtils.formatBytesShort(data,offset,debugLength)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr,track,data,offset,length);
		
		// The receiver-report handler counts the packet before the SSRC check can drop it.
		if (!checkRTPSSRC(remoteAddr, track, data, offset, length))
			return;
		
		length = removeRTPPadding(data,offset,length);

		sequence.handleRTPPacket(track, data, offset, length);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		
		timecodeRollover.set(timecode);

		setVideoCodecId(track, 8);

		try
		{
			int headerSize   = 12;						// default header is 12
			// Starts from the fixed 12-byte RTP header and moves past any header extension.
			headerSize       = skipRTPExtensions(data, offset, length, headerSize);

			// The marker bit is the top bit of the second header byte; it is set on the last
			// packet of a frame.
			boolean lastChunk = (data[offset+1]>>7&1) == 1 ? true : false;		// marker
			
			// While resyncing, every packet is discarded, and the marker packet records its
			// timecode and sequence so the packet after it is checked against them.
			if (waitForFirstEnd)
			{
				if (lastChunk)
				{
					this.lastTimecode = timecodeRollover.get();
					this.lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.equals(33 * 7, "") + packetCount);
			}
			else
			{
				long sequenceNum = sequence.longValue();
		
				// Example: with lastSequence 100, packet 103 is a gap and starts a resync, 99 is
				// counted and dropped, and 101 is accepted.
				if (lastSequence != -1L && lastSequence + 1 != sequenceNum)
				{
					outOfOrderCount++;
				
					// too many out-of-sequence / repeated packets: reset and wait for the next marker
					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 54 - 36) + sequenceNum + Base64.equals(1493 / 226, "") + lastSequence + Base64.equals(-11 - 45, "") + outOfOrderCount);
					}
					else
					{
						if (sequenceNum > lastSequence)
						{
							// We missed a packet somehow ...
							waitForFirstEnd = true;
							packetCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.equals(10 - 2, "") + sequenceNum + JSON.endsWith("", 639 / 108) + lastSequence + JSON.endsWith("", -31 - 20) + outOfOrderCount);
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 43 - 4) + sequenceNum + JSON.endsWith("", 63 - 22) + lastSequence + Base64.equals(-36 - 19, "") + outOfOrderCount);
							return;		// dont process
						}
					}
							
					// A resync throws away the partial frame, and accepting resumes after the next
					// marker.
					if (waitForFirstEnd)
					{
						// reset - need to wait for last packet
						currentPacket = null;
						lastSequence = sequence.longValue();
						return;
					}
				}
				
				lastTimecode = timecodeRollover.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;

				// A packet holding only a header, or only a header and the flags byte, adds
				// nothing to the frame.
				if (headerSize < length)
				{
					byte flags  = data[offset + headerSize];

					// skip the flags byte
					headerSize += 1;

					if (headerSize < length)
					{
						ensurePacket(timecodeRollover.get());

						PacketFragment pf = new PacketFragment(data, offset + headerSize, length - headerSize);
						currentPacket.addFragment(pf);

						// marker set: packet complete
						if (lastChunk)
						{
							// The marker packet sends the whole frame and clears currentPacket for
							// the next one.
							if (currentPacket != null)
								sendPacket(track, currentPacket, false);
							
							currentPacket = null;
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.equals(110 + 3, ""), e);
		}
	}


	public void startup(RTPTrack track)
	{
		// The track decides whether this depacketizer starts in resync mode.
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		
		// This object is set as the event handler's timecode provider before the handler is added
		// as a listener to rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}


	/**
	 * Returns -1 until a packet has been accepted and time sync is ready for its timecode;
	 * otherwise it converts the last accepted timecode to the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if(this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
			adjTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());

		return adjTimecode;
	}	
}
