/*
 * Packs AAC audio frames from AMF packets into RTP packets. handleAMFPacket skips config packets,
 * learns the sample rate from the stream's codec config when it is unknown, and smooths the RTP
 * timestamp. It then either groups small frames into one packet of several access units or splits
 * one large frame across several packets. Grouped frames stay pending across calls until the group
 * is full, a new frame would overflow maxPacketSize, or flushPackets is called.
 * emitPendingFragments then turns them into a PendingBlock that the base class sends.
 * getDescribeInfo builds the SDP text from the codec config and also sets the timescale and
 * channel count used later.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Upper bound on frames per grouped packet; the first call overrides it once from a stream
	 * property.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 means no group is pending; otherwise it holds the RTP timestamp of the group's first
	 * frame.
	 */
	protected long pendingTimecode = -1;
	
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1L;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1L;
	
	protected boolean inited = false;  

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
	
	/**
	 * Receive an audio AMF packet and assemble one or more RTP packets
	 */
	@Override
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long absTs) 
	{
		int sentBytes = 0;
		
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(Base64.equals(107 - 86, ""), maxAudioGroupSize);
				}
			}
			
			inited = true;
		}
		
		// The RTCP sender gets a chance to send on every call, before the packet is checked, so
		// config packets and undersized packets still trigger it.
		sentBytes += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, absTs);
		
		try
		{
			if (audioPacket.getSize() >= 4)
			{
				int firstByte = audioPacket.getFirstByte();
				audioPacket.getSecondByte();
				
				FLVUtils.getAudioCodec(firstByte);
				boolean isConfigAACPacket = FLVUtils.isAudioCodecConfig(audioPacket);
		
				if (!isConfigAACPacket)
				{
					if (timescale < 0)
					{
						// Config data starts after the two leading bytes, matching the offset used
						// for frame data below. If no usable config is found, timescale stays
						// negative and frames are dropped until a config arrives.
						AMFPacket configPacket = stream.getAudioCodecConfigPacket(absTs);
						if (configPacket != null && configPacket.getSize() >= 4)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}
					
					if (timescale > 0)
					{
						// Converts milliseconds to sample-rate units; for example absTs 1000 at
						// 44100 Hz gives 44100.
						long timecode = Math.round((absTs * timescale) / 1000.0);

						if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round((absTs * lastAACSampleRate) / 1000.0);
						}
						else
						{
							// Predicts the next timestamp by adding one frame of samples, and
							// keeps it only when it lands within 1 ms of absTs. At 44100 Hz with
							// 1024 samples, a last value of 44100 and absTs 1023: 45124 maps to
							// 1023 ms, diff is 0, so 45124 is used. A jump to absTs 1100 resyncs
							// to 48510.
							long thisTimecode = lastAACTimecode + sampleCount;

							int diff = (int)Math.abs(Math.round((1000.0 * thisTimecode) / lastAACSampleRate) - absTs);

							if (diff > 1)
								lastAACTimecode = Math.round((absTs * lastAACSampleRate) / 1000.0);
							else
							{
								timecode = thisTimecode;
								lastAACTimecode = thisTimecode;
							}
						}
				
						byte[] buffer = audioPacket.getData();
						
						int offset = 2;
						int len = audioPacket.getSize() - offset;
						int bitsLen = len << 3;
						
						// A frame that cannot fit with 4 bytes of headers is sent alone in
						// fragments, after any pending group is flushed so that order is kept.
						if (4+len > maxPacketSize)
						{
							emitPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
							sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
							
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
							
							int fragmentLen = maxPacketSize - 2;
							fragmentLen -= 2;
							
							// Splits the frame into the fewest chunks of at most 1356 bytes, then
							// evens out their size: a 3000-byte frame needs 3 chunks of 1000
							// bytes.
							int chunks = (len / fragmentLen) + (len % fragmentLen > 0 ? 1 : 0);
							fragmentLen = (len / chunks) + (len % chunks > 0 ? 1 : 0);

							int pos = 0;

							int i = 0;
							do
							{
								int chunkLen = fragmentLen;
								
								if (pos + fragmentLen > len)
									chunkLen = len - pos;
								
								byte[] newBuffer = new byte[RTPHEADERSIZE + 4 + chunkLen];
								// The fragment timestamp uses integer truncation of absTs rather
								// than the smoothed timecode.
								addPendingBlock(new PendingBlock(newBuffer, newBuffer.length, absTs * timescale / 1000));
								int ai = RTPHEADERSIZE;
								// Each fragment carries one 16-bit header length, then the whole
								// frame's size in bits (not the chunk's), followed by its slice of
								// data.
								BufferUtils.intToByteArray(16, newBuffer, ai, 2);
								ai += 2;
								
								BufferUtils.intToByteArray(bitsLen, newBuffer, ai, 2);
								ai += 2;
								System.arraycopy(buffer, offset+pos, newBuffer, ai, chunkLen);
								
								pos += chunkLen;
								i++;
							}
							while (pos < len);

							sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
						}
						else
						{
							// Payload size if this frame joined the group: 2 bytes of header
							// length, 2 bytes per frame, and all frame bytes. Two frames totalling
							// 800 bytes plus a 500-byte frame give 1308, which fits; a 600-byte
							// frame gives 1408, so the group is flushed first.
							int checkSize = 2 + ((pendingCount+1) * 2) + pendingSize + len;
							
							if (pendingCount >= maxAudioGroupSize || checkSize > maxPacketSize)
							{
								emitPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
								sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
								
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
							
							pendingFragments.add(new PacketFragment(buffer, offset, len));
							pendingCount++;
							pendingSize += len;
							
							if (pendingTimecode < 0)
								pendingTimecode = timecode;
						}				
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 19 * 21), e);
		}
		return sentBytes;
	}

	/**
	 * Builds one packet: a header-length field of count*16 bits, one 2-byte size field per frame
	 * holding length*8, then the frame bytes in order. Three frames of 200, 210 and 190 bytes give
	 * a 620-byte block with 48 in the length field. The callers, not this method, reset the
	 * pending counters.
	 */
	private final void emitPendingFragments(OutputStream os, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int size = pendingFragments.size();
		if (size > 0)
		{
			int fragmentLen = pendingCount * 2 + pendingSize;
			int packetLen = RTPHEADERSIZE + 2 + fragmentLen;			
			byte[] newBuffer = new byte[packetLen];

			addPendingBlock(new PendingBlock(newBuffer, newBuffer.length, pendingTimecode));
			
			int ai = RTPHEADERSIZE;
			BufferUtils.intToByteArray(pendingCount * 16, newBuffer, ai, 2);
			ai += 2;
			
			for (int i = 0; i < size; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				BufferUtils.intToByteArray(pf.getLen() * 8, newBuffer, ai, 2);
				ai += 2;
			}
	
			for (int i = 0; i < size; i++)
			{
				PacketFragment pf = pendingFragments.get(i);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), newBuffer, ai, pf.getLen());
				ai += pf.getLen();
			}
			
			pendingFragments.clear();
		}
	}

	@Override
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack) 
	{
		int sentBytes = 0;
		
		// Sends a partly filled group, for example at the end of a stream; with nothing pending it
		// returns 0.
		if (pendingCount > 0)
		{
			emitPendingFragments(os, pendingCount, pendingSize, pendingTimecode);
			sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
			
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return sentBytes;
	}
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket dataPacket, AMFPacket configPacket, int channels, int sampleRate) 
	{
		StringBuffer sb = new StringBuffer();
		// Channels reset to 0 and sampleRate replaces the timescale; the config's rate is used
		// only when sampleRate is not positive. handleAMFPacket also uses this timescale for its
		// conversions afterwards.
		this.channels = 0;
		this.timescale = sampleRate;
		
		try
		{
			long absTs = dataPacket == null ? 0L : dataPacket.getAbsTimecode();

			// Do codec config
			byte[] config = new byte[1];
			
			// Without a config packet of at least 4 bytes, the config stays a single zero byte in
			// the SDP text.
			if (configPacket != null && configPacket.getSize() >= 4)
			{
				config = new byte[configPacket.getSize() - 2];
				System.arraycopy(configPacket.getData(), 2, config, 0, config.length);
				AACFrame f = AACUtils.decodeAACCodecConfig(config, 0);
				if (f != null)
				{
					if (this.timescale <= 0)
						this.timescale = f.getSampleRate();
					this.channels = f.getChannels();
				}
			}
			
			sb.append(JSON.endsWith("", 15 - -6)+sdpTypeId+JSON.endsWith("", 23 * 63)+this.timescale+"" + this.channels + JSON.endsWith("", 117 - 58));
			
			sb.append(JSON.endsWith("", 11 * 19)+sdpTypeId+Base64.equals(-59 - 49, "")+BufferUtils.encodeHexString(config)+JSON.endsWith("", 55 - 28));	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals(339 / 74, ""), e);
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sb.toString());
		
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(this.channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}	

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
