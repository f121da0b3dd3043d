/*
 * Packs FLV Speex audio into RTP payloads and builds the SDP line describing the track.
 * handleAMFPacket splits each frame into chunks of at most maxPacketSize bytes, pads each to a
 * 4-byte boundary, queues them with addPendingBlock and writes them before returning.
 * getDescribeInfo sets the channels and timescale fields from the first byte of a sample packet,
 * defaulting to mono and 16000.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
    /**
     * Largest payload per RTP packet, in bytes, not counting the 12 reserved header bytes.
     */
    protected int maxPacketSize = 1438;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();	
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96; // set our default rtp type
	} 
		  
	
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long tcOffset)
	{
		int byteCount = 0;
		
		byteCount += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, tcOffset);
		
		try
		{
			if(amfPacket.getSize()>=2)
			{
				int byte0 = amfPacket.getFirstByte();
				int audioCodec = FLVUtils.getAudioCodec(byte0);
				// FLV audio codec id 11 is Speex; packets with any other codec send only RTCP.
				if(audioCodec == 11)
				{
					byte[] data = amfPacket.getData();
					int numHeaderBytes = 1;
					int numBytes = amfPacket.getSize()-numHeaderBytes;
					// This local value comes from the track and hides the timescale field set in
					// getDescribeInfo.
					int timescale = track.getTimescale(); 
					int dataOffset = 0;
					do
					{
						// Get the most we can put in a packet
						int sendBytes = maxPacketSize;
						if(sendBytes > numBytes-dataOffset)
							sendBytes = numBytes-dataOffset;
						
						// Pad up to a 4 byte boundary
						int padBytes = 0;
						// For example, a 37-byte chunk gets 3 pad bytes, 0x7f then 0xff 0xff,
						// making a 52-byte packet.
						if (sendBytes % 4 > 0)
							padBytes = 4 - sendBytes % 4;
											
						int packetSize = 12 + sendBytes+padBytes;
						byte[] bytes = new byte[packetSize];
	
						// Every chunk of one frame gets the same RTP timestamp, tcOffset converted
						// from milliseconds to track ticks.
						addPendingBlock(new PendingBlock(bytes, packetSize, (tcOffset * timescale) / 1000L));
						
						// Copy the data
						System.arraycopy(data, numHeaderBytes+dataOffset, bytes, 12, sendBytes);
						
						// Pad to proper length
						for(int i=0;i<padBytes; i++)
							bytes[12+sendBytes+i] =(i == 0) ? (byte)0x7f : (byte)0xff;
						
						dataOffset += sendBytes;
						
					}while(dataOffset<numBytes);
					
					// Everything queued for this frame is written here, so flushPackets has
					// nothing left to send.
					byteCount += this.writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", -28 + 30), e);
		}
		
		return byteCount;
	}
		
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
		
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack vidoTrack, IMediaStream mediaStream, AMFPacket amfPacket, AMFPacket amfConfigPacket, int csec, int timeScale)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		// Starts as mono on each call; only a sample packet can switch it to stereo.
		channels = 1;
		this.timescale = timeScale;
		
		try
		{
			if(amfPacket != null)
			{
				byte[] data = amfPacket.getData();
				int byteCount = amfPacket.getSize();
				byteCount--;
			
				// The 16000 default applies only when a sample packet is given; with none, a zero
				// or negative timeScale is kept as passed.
				if(this.timescale <= 0)
					this.timescale = 16000;		//set default
				
				//Handle 2 channels
				int mode = data[0]&0x01;
				if(mode==1)
					channels = 2;
			}
			
			sdpBuff.append(JSON.endsWith("", -15 - 1)+sdpTypeId+JSON.endsWith("", 47 * 5)+this.timescale+""+channels+Base64.equals(-42 - -50, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", 11 * 15), e);
		}															
		
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpBuff.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}
}
