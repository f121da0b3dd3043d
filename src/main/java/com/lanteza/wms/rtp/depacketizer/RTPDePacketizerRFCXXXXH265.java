/*
 * Reassembles H.265 video from RTP payloads into whole access units and forwards them with timing
 * derived from RTCP. handleRTPPacket checks the SSRC, padding and sequence continuity. It then
 * turns each payload into length-prefixed fragments of currentPacket: a single NAL unit, an
 * aggregation packet of type 48, or fragmentation units of type 49. A change of RTP timestamp
 * closes the unit and passes it to sendPacket, which holds one unit back so a later unit with a
 * lower timecode can rewrite the held unit's timecode and time offset. startup sets the initial
 * wait state and registers this object with the RTCP handler, and getAdjTimecode converts the last
 * accepted timestamp through that handler.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Fed every packet that passes the SSRC check; its longValue() is compared with lastSequence
	 * to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Access unit being assembled; created lazily by startNewPacket and cleared when the RTP
	 * timestamp changes, when it exceeds maxPacketSize or when packets are dropped.
	 */
	private RTPPacket currentPacket = null;

	/**
	 * RTP timestamp of the last accepted packet, or -1 until one is accepted; getAdjTimecode
	 * converts it.
	 */
	private long lastTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one arrives whose RTP timestamp differs from the
	 * previous one, that is, the first packet of a new frame.
	 */
	private boolean waitingForFrameStart = false;
	/**
	 * Reported only in debug logging; reset whenever a new wait begins.
	 */
	private int droppedPacketCount = 0;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	
	/**
	 * Timecode of the last unit actually handed to super.sendPacket, used as one end of a midpoint
	 * when reordering is detected; -1 before the first send.
	 */
	private long previousTimecode = -1L;
	/**
	 * RTP timestamp of the unit being assembled; -1 before any packet, which keeps the very first
	 * packet from counting as a timecode start.
	 */
	private long lastRtpTimestamp = -1L;
	/**
	 * Unit held back by sendPacket until the next unit arrives.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Count of out-of-sequence packets since the last in-order one; it is reset only when a packet
	 * is accepted in order.
	 */
	private int lostPacketCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	private boolean convertToLengthPrefix = false;
	/**
	 * Zero disables the size limit checked in handleRTPPacket.
	 */
	private long maxPacketSize = 0;
	
	private String streamContext = JSON.endsWith("", 37 * 61);
	/**
	 * Bitmask of unsupported NAL unit types already warned about, using bit (type - 49), so each
	 * such type is logged once.
	 */
	private long warnedUnsupportedTypes = 0;

	public RTPDePacketizerRFCXXXXH265()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		// The current field values serve as defaults, so without configuration the conversion is
		// off and maxPacketSize stays 0.
		convertToLengthPrefix = properties.getPropertyBoolean(Base64.equals(-13 - 11, ""), convertToLengthPrefix);
		maxPacketSize = properties.getPropertyLong(JSON.endsWith("", 126 - 56), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(-40 - -44, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 38 - -16)))
                return true;				
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		super.handleRTCPPacket(addr, rtpTrack, data, offset, size);

		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(77 + 45, "") + rtpTrack.getTrackId() + "" + size + Base64.equals(37 * 47, "") + DebugUtils.formatBytesShort(data, offset, debugSize) + "");
		}

		// RTCP data reaches the shared handler only after the SSRC check passes.
		if (!checkRTCPSSRC(addr, rtpTrack, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, offset, size);
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports codec config, later calls return true without asking the
		// track again.
		if (!codecConfigSeen)
			codecConfigSeen = rtpTrack.isCodecConfig();
		
		return codecConfigSeen;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	/**
	 * Six-byte buffer opened at a fragmentation start: bytes 4-5 hold the rebuilt NAL header and
	 * bytes 0-3 receive the total length in flushLengthBuffer. pendingLength counts the header
	 * plus all fragment payloads added so far.
	 */
	private byte[] lengthBuffer = null;
	private int pendingLength = 0;

	/**
	 * Writes pendingLength big-endian into the first four bytes of the open fragmentation buffer,
	 * then clears both; paths that begin a new NAL unit call it first. Example: a two-byte header
	 * plus payloads of 1400, 1400 and 300 gives 3102, written as 00 00 0C 1E. With no open buffer
	 * it only resets pendingLength.
	 */
	private final void flushLengthBuffer()
	{
		if (lengthBuffer != null)
		{
			lengthBuffer[0] = (byte) ((pendingLength >> 24) & 0xFF);
			lengthBuffer[1] = (byte) ((pendingLength >> 16) & 0xFF);
			lengthBuffer[2] = (byte) ((pendingLength >> 8) & 0xFF);
			lengthBuffer[3] = (byte) ((pendingLength) & 0xFF);
		}
		lengthBuffer = null;
		pendingLength = 0;
	}

	/**
	 * Creates a unit only if none is open, so the timecode given with the first payload of a frame
	 * is kept for later payloads with the same RTP timestamp.
	 */
	private final void startNewPacket(long ts)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(12);

			int frameType = 1;
			currentPacket.setFrameType(frameType);

			currentPacket.setTimecode(ts);
		}
	}
	
	/**
	 * Builds a debug prefix from the stream name, or fixed text when track is null, followed by
	 * the current time formatted with the system default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track) {
		String context = "";
		Date now = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.endsWith("", 27 + 107),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? JSON.endsWith("", 41 * 27) : track.getStream().getStreamName()) + JSON.endsWith("", 46 - 39)+fdf.format(now)+JSON.endsWith("", 526 / 77);
	}
	
	public static String logContext(RTPTrack track) {
		String context = "";
		return (track == null ? JSON.endsWith("", 1020 / 253) : track.getStream().getStreamName());
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		super.handleRTPPacket(addr, rtpTrack, data, offset, size);

		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.equals(18 + 8, "") + rtpTrack.getTrackId() + "" + size + JSON.endsWith("", 100 - 34) + DebugUtils.formatBytesShort(data, offset, debugSize) + "");
		}
			
		// Every packet reaches the receiver-report handler, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, size);

		if (!checkRTPSSRC(addr, rtpTrack, data, offset, size))
			return;

		// Later bounds checks use the size without padding.
		size = removeRTPPadding(data, offset, size);
		sequence.handleRTPPacket(rtpTrack, data, offset, size);
		// The RTP timestamp is the 32-bit big-endian field at bytes 4-7 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);

		timestamp.set(rtpTimecode);

		setVideoCodecId(rtpTrack, 12);
		try
		{
			boolean frameIsStart = (((data[offset + 1]) >> 7) & 0x01) == 1;
			boolean newRtpTrackTimecodeStart = false;
			
			// A new RTP timestamp marks a new frame. The assembled unit is completed and sent, and
			// newRtpTrackTimecodeStart becomes true, except on the very first packet while
			// lastRtpTimestamp is still -1.
			if (timestamp.get() != lastRtpTimestamp) {
				if (currentPacket != null) {
	    			flushLengthBuffer();
	    			sendPacket(rtpTrack, currentPacket, newRtpTrackTimecodeStart);
	    		}
	    		currentPacket = null;
	    		
	    		if (lastRtpTimestamp >= 0)
	    			newRtpTrackTimecodeStart = true;
	    		lastRtpTimestamp = timestamp.get();
			}
		
			// The limit is checked against the unit built from earlier packets, before this
			// payload is added. An oversize unit is discarded, and the following payloads start a
			// fresh unit with the same timecode.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize) {
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 104 + 103) + streamContext + Base64.equals(9 * 29, "")+currentPacket.getSize()+JSON.endsWith("", 817 / 248)+maxPacketSize);
				currentPacket=null;
			}
			
    		// offs is the payload start relative to offset, past the 12-byte fixed header and any
    		// extension.
    		int offs = skipRTPExtensions(data, offset, size, 12);
    
    		// Packets are discarded until a timestamp change. The first packet of the new frame
    		// resumes assembly, and lastSequence is set one below it so the continuity check below
    		// passes.
    		if (waitingForFrameStart)
    		{
    			if (!newRtpTrackTimecodeStart)
    			{
    				droppedPacketCount++;
    				currentPacket = null;
    
    				if (debugLog)
    					WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+Base64.equals(45 * 33, "") + droppedPacketCount);
    
    				return;
    			}
    
    			lastTimecode = timestamp.get();
    			lastSequence = sequence.longValue() - 1;
    			waitingForFrameStart = false;
    		}
    
    		long currentSequence = sequence.longValue();
    
    		// A forward jump, or any out-of-order packet once more than 30 have accumulated,
    		// starts a new wait. An older or duplicate packet within that count is ignored without
    		// changing state. Example: with lastSequence 100, current 103 waits for the next
    		// frame, while current 99 is skipped.
    		if ((lastSequence != -1) && (lastSequence + 1 != currentSequence))
    		{
    			lostPacketCount++;
    
    			if (lostPacketCount > 30 )
    			{
    				waitingForFrameStart = true;
    				newRtpTrackTimecodeStart = true;
    				droppedPacketCount = 0;
    
    				if (debugLog)
    				{
    					WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+JSON.endsWith("", -32 - 35)+currentSequence+JSON.endsWith("", 568 / 145)+lastSequence+JSON.endsWith("", 15 * 39) + lostPacketCount);
    				}
    			}
    			else
    			{
    				if (currentSequence > lastSequence)
    				{
    					waitingForFrameStart = true;
    					newRtpTrackTimecodeStart = true;
    					droppedPacketCount = 0;

    					if (debugLog)
    						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+JSON.endsWith("", 47 * 17)+currentSequence+Base64.equals(-4 - 51, "")+lastSequence+JSON.endsWith("", 121 + 20) + lostPacketCount);
    				}
    				else
    				{
    					if (debugLog)
    						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack)+Base64.equals(599 / 93, "")+currentSequence+JSON.endsWith("", 61 * 25)+lastSequence+JSON.endsWith("", 33 - -53) + lostPacketCount);
    
    					return;
    				}
    			}
    
    			// The packet that revealed the gap is dropped too, and lastSequence moves to it so
    			// waiting begins from here.
    			if (waitingForFrameStart)
    			{
    				currentPacket = null;
    				lastSequence = sequence.longValue();
    				return;
    			}
    		}
    
    		// Only packets in order reach this point, so the lost count resets.
    		lastTimecode = timestamp.get();
    		lastSequence = sequence.longValue();
    		lostPacketCount = 0;
    
    		if (offs < size)
    		{
    			// when nonzero, each NAL unit carries an extra 2-byte field after its header
    			int extraFieldPresent = 0;
    			// Read position within the payload relative to offs; it advances past headers and
    			// units as they are consumed.
    			int papsOffset = 0;
    
    			// At least the two-byte NAL unit header must be present; its type is in bits 1-6
    			// of the first byte.
    			if (offs + 2 + papsOffset <= size)
    			{
    				int naluType = (data[offset + offs + papsOffset] >> 1) & 0x3F;
    
    				// Types below 48 are a complete NAL unit, appended whole with its header
    				// behind a four-byte big-endian length. Example: 1200 bytes after offs give
    				// the prefix 00 00 04 B0.
    				if (naluType < 48)
    				{
    					startNewPacket(timestamp.get());
    					flushLengthBuffer();
    
    					if (extraFieldPresent != 0)
    					{
    						if (offs + 2 + papsOffset + 2 <= size)
    						{
    							int nalUnitSize = BufferUtils.byteArrayToInt(data, offset + offs + papsOffset + 2, 2);
    							int chunkLen = size - (offs + 2 + papsOffset);
    							byte[] lenBuffer = new byte[4];
    							lenBuffer[0] = (byte) ((chunkLen >> 24) & 0xFF);
    							lenBuffer[1] = (byte) ((chunkLen >> 16) & 0xFF);
    							lenBuffer[2] = (byte) ((chunkLen >> 8) & 0xFF);
    							lenBuffer[3] = (byte) ((chunkLen) & 0xFF);
    							PacketFragment fragment = new PacketFragment(lenBuffer, 0, lenBuffer.length);
    							currentPacket.addFragment(fragment);
    							fragment = new PacketFragment(data, offset + offs + papsOffset, 2);
    							currentPacket.addFragment(fragment);
    
    							papsOffset += 4;
    							int len = size - (offs + papsOffset);
    							if (len > 0)
    							{
    								fragment = new PacketFragment(data, offset + offs + papsOffset, size - (offs + papsOffset));
    								currentPacket.addFragment(fragment);
    							}
    						}
    					}
    					else
    					{
    						int chunkLen = size - (offs + papsOffset);
    						if (chunkLen > 0)
    						{
    							byte[] lenBuffer = new byte[4];
    							lenBuffer[0] = (byte) ((chunkLen >> 24) & 0xFF);
    							lenBuffer[1] = (byte) ((chunkLen >> 16) & 0xFF);
    							lenBuffer[2] = (byte) ((chunkLen >> 8) & 0xFF);
    							lenBuffer[3] = (byte) ((chunkLen) & 0xFF);
    							PacketFragment fragment = new PacketFragment(lenBuffer, 0, lenBuffer.length);
    							currentPacket.addFragment(fragment);
    							fragment = new PacketFragment(data, offset + offs + papsOffset, chunkLen);
    							currentPacket.addFragment(fragment);
    						}
    					}
    				}
    				else if (naluType == 48)
    				{
    					// Type 48 aggregates several NAL units: after the two-byte payload header,
    					// each unit is preceded by a two-byte size and is copied behind a
    					// four-byte length. The loop ends only by returning, at a missing size
    					// field, a zero size, or a size that would run past the payload.
    					papsOffset += 2;
    					while (true)
    					{
    						if (extraFieldPresent != 0)
    						{
    							if (offs + papsOffset + 2 > size)
    								return;
    							int nalUnitSize = BufferUtils.byteArrayToInt(data, offset + offs + papsOffset, 2);
    							papsOffset += 2;
    						}
    
    						if (offs + papsOffset + 2 > size)
    							return;
    
    						int nextChunkSize = BufferUtils.byteArrayToInt(data, offset + offs + papsOffset, 2);
    						papsOffset += 2;
    
    						if (nextChunkSize == 0 || offs + papsOffset + nextChunkSize > size)
    							return;
    
    						startNewPacket(timestamp.get());
    						flushLengthBuffer();
    
    						byte[] nuSizeArray = new byte[4];
    						nuSizeArray[0] = (byte) ((nextChunkSize >> 24) & 0xFF);
    						nuSizeArray[1] = (byte) ((nextChunkSize >> 16) & 0xFF);
    						nuSizeArray[2] = (byte) ((nextChunkSize >> 8) & 0xFF);
    						nuSizeArray[3] = (byte) ((nextChunkSize) & 0xFF);
    
    						PacketFragment fragment = new PacketFragment(nuSizeArray, 0, nuSizeArray.length);
    						currentPacket.addFragment(fragment);
    						fragment = new PacketFragment(data, offset + offs + papsOffset, nextChunkSize);
    						currentPacket.addFragment(fragment);
    
    						papsOffset += nextChunkSize;
    					}
    				}
    				else if (naluType == 49)
    				{
    					// Type 49 carries a fragment of one NAL unit. A one-byte fragment header
    					// follows the payload header, with the start flag in bit 7 and the
    					// original type in its low six bits.
    					papsOffset += 2;
    
    					if (offs + papsOffset + 1 <= size)
    					{
    						boolean isStart = (((data[offset + offs + papsOffset]) >> 7) & 0x01) == 1;
    						boolean end = (((data[offset + offs + papsOffset]) >> 6) & 0x01) == 1;
    						int fuType = (data[offset + offs + papsOffset]) & 0x3F;
    
    						papsOffset += 1;
    
    						startNewPacket(timestamp.get());
    
    						// On the first fragment the original NAL header is rebuilt. Byte 0 of
    						// the payload header (papsOffset - 3) keeps only bits 0x81 and takes
    						// the original type in bits 1-6, and byte 1 (papsOffset - 2) is copied
    						// unchanged.
    						if (isStart)
    						{
    							flushLengthBuffer();
    
    							lengthBuffer = new byte[6];
    							lengthBuffer[4] = data[offset + offs + papsOffset - 3];
    							lengthBuffer[4] &= 0x81;
    							lengthBuffer[4] |= fuType << 1;
    							lengthBuffer[5] = data[offset + offs + papsOffset - 2];
    
    							PacketFragment fragment = new PacketFragment(lengthBuffer, 0, lengthBuffer.length);
    							currentPacket.addFragment(fragment);
    							pendingLength += 2;
    						}
    
    						// Fragment payloads are appended and counted in pendingLength; the
    						// length prefix is filled when the next unit starts or the frame is
    						// sent.
    						int len = size - (offs + papsOffset);
    						if (len > 0)
    						{
    							PacketFragment fragment = new PacketFragment(data, offset + offs + papsOffset, size - (offs + papsOffset));
    							currentPacket.addFragment(fragment);
    							pendingLength += size - (offs + papsOffset);
    						}
    					}
    				}
    				else{
    					// Types 50 and above are not depacketized; each such type is warned about
    					// once through its bit in warnedUnsupportedTypes.
    					long nluBitMask = 1L << (naluType-49);
    				    if((warnedUnsupportedTypes & nluBitMask) != nluBitMask){
    				    	WMSLoggerFactory.getLogger(CLASS).warn(Base64.equals(122 - 39, "")+streamContext+Base64.equals(515 / 142, "") + naluType);
    				    	warnedUnsupportedTypes |= nluBitMask;
    				    }
    				}
    			}
    		}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 107 - 32) + streamContext + Base64.equals(106 + 99, ""), ex);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// If the track asks to wait for the first end, assembly starts in the waiting state.
		waitingForFrameStart = rtpTrack.isWaitForFirstEnd();
		// Hands this object to the listener as its timecode provider, then adds the listener to
		// the RTCP handler.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
        RTPStream rtpStream = rtpTrack.getRTPStream();
        IMediaStream stream = rtpStream.getStream();
        // Without a media stream, streamContext keeps its initial value for log messages.
        if(stream != null)
            streamContext = stream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;

		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready
		// for that timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return adjTimecode;
	}
	
	/**
	 * Delays sending by one unit. Example: last sent 3000, held 9000, arriving 6000: the held unit
	 * gets timecode 4500 and offset conv(9000) - conv(4500), where conv is convertTimeSyncTimecode
	 * at the track timescale. If nothing has been sent yet, the arriving 6000 is used instead of a
	 * midpoint. The newest unit stays held until another arrives.
	 */
	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean newRtpTrackTimecodeStart)
	{
		if (convertToLengthPrefix)
			packet.h265StartCodesToLengths();
		
		RTPPacket previousPacket = null;
		if (pendingPacket != null)
		{
			previousPacket = pendingPacket;
			
			long previousTimecode = previousPacket.getTimecode();
			long currentTimecode = packet.getTimecode();

			if (currentTimecode < previousTimecode)
			{
				long newTimecode = currentTimecode;
				long newTimeoffset = previousTimecode;

				if (this.previousTimecode != -1)
				{
					newTimecode = (this.previousTimecode + currentTimecode) / 2;
				}

				int timescale = rtpTrack.getTimescale();
				long adjustedCurrentTimecode = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);
				long adjustedPreviousTimecode = rtcpHandler.convertTimeSyncTimecode(newTimeoffset, timescale);

				previousPacket.setTimecode(newTimecode);
				previousPacket.setTimeoffset(adjustedPreviousTimecode - adjustedCurrentTimecode);
			}
		}
		
		pendingPacket = packet;
		if (previousPacket != null)
		{
			this.previousTimecode = previousPacket.getTimecode();
			super.sendPacket(rtpTrack, previousPacket, newRtpTrackTimecodeStart);
		}
	}
}
