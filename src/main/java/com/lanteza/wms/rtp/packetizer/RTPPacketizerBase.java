/*
 * Shared machinery for RTP packetizers. Subclasses build complete packets as PendingBlock buffers
 * whose first RTPHEADERSIZE bytes are left blank, queue them with addPendingBlock, then call
 * writePendingBlocks to stamp headers, send the packets through the track and update the counters.
 * init must run first, because it creates the RTCP sender that subclasses call. The sequence
 * number persists across writes until resetSequence, and the packet and byte counters feed the
 * RTCP octet count.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/**
	 * One queued RTP packet: data includes the 12 bytes of header space, length is the number of
	 * bytes to send, and timecode is the RTP timestamp written into the header.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = JSON.endsWith("", 51 + 92);
	protected int sdpTypeId = 0;
	
	@Override
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * Writes the 12-byte fixed header: 0x80 means version 2 with no padding, extension or CSRCs,
	 * followed by marker plus payload type, a 2-byte sequence, a 4-byte timestamp and a 4-byte
	 * SSRC.
	 */
	protected void fillHeader(byte[] buffer, boolean mark, long sequence, long timecode, long ssrc, int id)
	{
		buffer[0] = (byte) 0x80;									
		buffer[1] = (byte) ((mark ? 0x80 : 0x00) + id);				// payload type (audio or video)
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);		// sequence
		BufferUtils.longToByteArray(timecode, buffer, 4, 4);		// timestamp
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}
	
	@Override
	public long getPacketCount() 
	{ 
		return packetCount.get(); 
	}

	@Override
	public long getByteCount() 
	{ 
		return byteCount.get(); 
	}

	@Override
	public long getRTCPOctetCount() 
	{ 
		// The counters include headers, so payload octets subtract 12 per packet; for example 3
		// packets totalling 1000 bytes give 964.
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE); 
	}
	
	protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int id)
	{
		int sentBytes = 0;
		int pendingBlockSize = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		
		if (pendingBlockSize > 0)
		{
			for (int i = 0; i < pendingBlockSize; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);

				// The sequence is incremented before use, so the first packet after a reset
				// carries 1, and only the last block of a batch gets the marker bit.
				sequence++;
				fillHeader(pendingBlock.data, i == pendingBlockSize-1, sequence, pendingBlock.timecode, ssrc, id);

				rtpTrack.sendRTPMessage(os, pendingBlock.data, 0, pendingBlock.length);
				sentBytes += pendingBlock.length;

				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.length);
			}
		
			pendingBlocks.clear();
		}
		
		return sentBytes;
	}
	
	@Override
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	@Override
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	@Override
	public void resetSequence() 
	{
		sequence = 0;
	}

	@Override
	public int getNextSequence()
	{
		// Returns the value the next write will use, wrapped to 16 bits: after 65535 it returns 0.
		return (int)((sequence + 1L) & 0xFFFF);
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket dataPacket, AMFPacket configPacket) 
	{
	}
	
	@Override
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	@Override
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
	
}
