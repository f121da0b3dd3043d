/*
 * Reassembles video frames carried in RTP behind a two-byte payload header and writes each
 * complete frame to the track once RTCP time sync is ready. handleRTPPacket reads start and end
 * flags, frame type and a codec id from that header and appends the rest of the payload to
 * currentPacket. On the end flag it converts the timestamp and writes the packet. A sequence gap
 * or the first packet makes it discard packets until one carries the start flag. startup registers
 * this object as timecode provider with the RTCP handler's listener, and getAdjTimecode converts
 * the last processed timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitForFirstEnd = false;
	
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so the first packet is used only if it carries the start flag.
	 */
	private boolean waitingForStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 296 / 53));
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(33 * 41, "")))
                return true;				

		}
		return false;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte [] data, int offset, int size)
	{
		super.handleRTCPPacket(addr, rtpTrack, data, offset, size);
		
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 95 + 67)+rtpTrack.getTrackId()+""+size+Base64.equals(42 + 47, "")+DebugUtils.formatBytesShort(data, offset, debugSize)+"");
		}

		// RTCP data reaches the shared handler only after the SSRC check passes.
		if (!checkRTCPSSRC(addr, rtpTrack, data, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, offset, size);
	}

	private final void resetPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Reuses an open packet, so frame type, codec and timecode come from the first packet of a
	 * frame; codec id 0 maps to 3 and any other value to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int videoCodecId, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(videoCodecId == 0?3:6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte [] data, int offset, int size)
	{
		super.handleRTPPacket(addr, rtpTrack, data, offset, size);
		
		if (debugLog)
		{
			int debugSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.equals(120 + 63, "")+rtpTrack.getTrackId()+""+size+JSON.endsWith("", 1005 / 235)+DebugUtils.formatBytesShort(data, offset, debugSize)+"");
		}
		
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, size);

		if (!checkRTPSSRC(addr, rtpTrack, data, offset, size))
			return;
		
		size = removeRTPPadding(data, offset, size);
		sequence.handleRTPPacket(rtpTrack, data, offset, size);

		// The RTP timestamp is the big-endian field at bytes 4-7 of the fixed header.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset+4, 4);	
		timestamp.set(rtpTimecode);
		
		int timescale = rtpTrack.getTimescale();
		
		try
		{
			int offs = skipRTPExtensions(data, offset, size, 12);

			// Payload header bits: 0x40 start, 0x20 end, bits 3-4 frame type, bits 1-2 codec id;
			// the second header byte is skipped.
			int headerOffset = 0;
			
			boolean headerStart = (data[offset+offs+headerOffset] & 0x40) == 0x40;
			boolean headerEnd = (data[offset+offs+headerOffset] & 0x20) == 0x20;
			int frameType = (data[offset+offs+headerOffset] >> 3) & 0x03;
			int videoCodecId = (data[offset+offs+headerOffset] >> 1) & 0x03;
			headerOffset+=2;
				
			setVideoCodecId(rtpTrack, videoCodecId == 0?3:6);

			RTPPacket packet = null;
			
			// The first packet or a sequence gap forces a wait, and a packet with the start flag
			// ends it at once.
			if (lastSequence == -1 || (lastSequence+1 != sequence.longValue()))
				waitingForStart = true;
			
			if (waitingForStart && headerStart)
				waitingForStart = false;

			// While waiting, each packet clears the packet under construction and adds nothing.
			if (waitingForStart)
				resetPacket();
			else
			{
				packet = getOrCreatePacket(timestamp.get(), videoCodecId, frameType);
				PacketFragment fragment = new PacketFragment(data, offset+offs+headerOffset, size-(offs+headerOffset));
				packet.addFragment(fragment);
			}
			
			// On the end flag the frame is written only if time sync is ready for its timecode.
			// The timestamp written is this last packet's, converted to the track timescale.
			// Otherwise the frame is discarded and checkRTCPMissingWarning is called.
			if (packet != null && headerEnd)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!timeSyncReady)
				{
					resetPacket();
					
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog)
						packet.setDebugLog(true);
					
					packet.write(rtpTrack, adjustedTimecode);
					resetPacket();
				}
			}
			
			// Updated for every packet that gets here, dropped ones included, so the next packet's
			// gap check compares against it.
			lastTimecode = timestamp.get();
			lastSequence = sequence.longValue();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 17 * 7), ex);
		}
	}
	
    @Override
    public void startup(RTPTrack rtpTrack)
    {
   		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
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

		// Returns -1 until a packet has been processed and time sync is ready for its timestamp.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		
		return adjTimecode;
	}

}
