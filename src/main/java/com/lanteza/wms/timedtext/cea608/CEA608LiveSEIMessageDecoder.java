/*
 * Listens for H.264 SEI messages on the stream and keeps those carrying CEA-608 captions. It
 * buckets them by presentation time (dts plus composition offset) in a sorted map. Once a packet's
 * dts reaches a bucket's time, that bucket is decoded, so captions reach the parser in
 * presentation order rather than arrival order. Each message's cc_data triplets become commands
 * for the inherited parser, and finished captions and XDS data are passed to the base class's
 * notify methods.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class CEA608LiveSEIMessageDecoder extends CEA608DecoderBase implements IMediaStreamH264SEINotify
{
	private static final Class logClass = CEA608LiveSEIMessageDecoder.class;
	/**
	 * The sorted key order lets flushBefore stop at the first key later than the current dts.
	 */
	private SortedMap<Long, H264SEIMessages> pendingMessages = new TreeMap<Long, H264SEIMessages>();
	
	public CEA608LiveSEIMessageDecoder(IMediaStream stream)
	{
		super(stream);
		// Registering here means callbacks can arrive as soon as construction finishes.
		stream.addVideoH264SEIListener(this);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void onVideoH264Packet(IMediaStream stream,	AMFPacket sourcePacket, H264SEIMessages messages)
	{
		// Only AVC packets (FLV video codec id 7) are handled.
		if (FLVUtils.getVideoCodec(sourcePacket) != 7)
			return;
		
		try
		{
			long packetDTS = sourcePacket.getAbsTimecode();
			long videoDTS = sourcePacket.getAbsTimecode();
			byte videoData[] = sourcePacket.getData();
			// In an FLV AVC video body, bytes 2 to 4 hold the composition time offset. For
			// example, dts 1000 with offset 66 gives presentation time 1066.
			if (videoData.length >= 5)
				videoDTS += BufferUtils.byteArrayToLong(videoData, 2, 3);
			
			if (messages.getMessageCount() > 0)
			{
				for(int i=0;i<messages.getMessageCount();i++)
				{
					H264SEIMessage message = messages.getMessage(i);
					if (CEA608SEIMessageUtils.isCEA608Caption(message))
					{
						// The idle timer uses the packet dts, not the presentation time.
						lastCaptionDTS = packetDTS;					
						storeMessage(videoDTS, message);						
					}
				}
			}
			
			// A message stored at 1066 stays pending while packets arrive at dts 1000 or 1033 and
			// is decoded when a packet at 1066 or later arrives.
			flushBefore(packetDTS);				
			
			long dts = sourcePacket.getAbsTimecode();
			if (lastCaptionDTS+idleTimeToFlushDecoder <= dts)
				parser.flush();

			if (parser.hasPendingCaption())
				notifyCaptionsAdded(parser.getPendingCaptions());

			if (parser.hasPendingXDSData())
				notifyXDSAdded(parser.getPendingXDSData());

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 113 + 1) + e.toString(), e);
			e.printStackTrace();
		}
		
	}
	
	private final void storeMessage(long dts, H264SEIMessage message)
	{
		H264SEIMessages dtsMessages = pendingMessages.get(dts);
		if (dtsMessages == null)
		{
			dtsMessages = new H264SEIMessages();
			pendingMessages.put(dts, dtsMessages);
		}
		
		dtsMessages.addMessage(message);
	}

	private final void flushBefore(long dts)
	{
		if (pendingMessages.isEmpty())
			return;
		
		Set<Long> keys = pendingMessages.keySet();
		
		// Keys are collected first and removed afterwards, because removing entries while
		// iterating the live key set would throw ConcurrentModificationException.
		ArrayList<Long> keysToRemove = new ArrayList<Long>();
		
		for(Long key : keys)
		{
			if (key <= dts)
				keysToRemove.add(key);
			else
				break;
		}

		for(Long key : keysToRemove)
		{
			if (key <= dts)
			{
				H264SEIMessages messages = pendingMessages.remove(key);
				if (!messages.isEmpty())
				{
					int count = messages.getMessageCount();
					// Messages within one bucket are decoded in the order they were stored.
					for(int i=0;i<count;i++)
					{
						H264SEIMessage message = messages.getMessage(i);
						decodeMessage(key, message);
					}
				}
			}
			else
				break;
		}
	}
	
	/**
	 * Locates the cc_data header eight bytes after the payload offset and turns its valid triplets
	 * into one TimedTextCEA608 timed at the bucket's presentation time.
	 */
	private final void decodeMessage(long dts, H264SEIMessage message)
	{
		boolean processCommands = true;
		try
		{
			byte[] pData = message.getPayloadBuffer();
			int bLen = pData.length;
			int bPos = message.getPayloadOffset();
					
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(44 + 21, ""),stream.getContextStr(),DebugUtils.formatBytesInSingleRow(pData,bPos, message.getPayloadLen())));

			// The header byte sits at offset 8 and em_data at offset 9, so ten bytes after the
			// offset must be inside the buffer.
			if (bPos+10 > bLen)
				return;
			
			// skip the user data header that precedes the cc_data header
			bPos += 3;
			bPos += 2;
			bPos += 2;
			bPos++;
					
			byte ccHdr = pData[bPos++];
			boolean bProcessFlag = (ccHdr & 0x40) > 0;		
			boolean bUserDataFlag = (ccHdr & 0x20) > 0;		
			int ccCount = ccHdr & 0x1F;				
						
			if (bProcessFlag)
			{
				boolean pktValid = true;
				bPos++; // em_data
							
				// A count that would run past the buffer end discards the whole message.
				if (bPos+(ccCount*3) > bLen)
				{
					pktValid = false;
				}
								
				ArrayList<CEA608Command> commands = new ArrayList<CEA608Command>();

				if (pktValid)
				{
					for (int i = 0; i < ccCount; i++)
					{
						short cc_valid;
						short cc_type;
						short ccbyte1;
						short ccbyte2;
	
						byte ccData = pData[bPos++];
						// The valid bit is 0x04 and the low two bits give the type. An invalid
						// triplet still consumes its two data bytes.
						cc_valid = (ccData & 0x04) > 0 ? (short)1 : (short)0;
						cc_type = (short)((ccData & 0x03));
						if (cc_valid == 0)
						{
							bPos+=2;
							continue;
						}
		
						// The masks prevent sign extension when the two bytes are joined into one
						// 16-bit value.
						ccbyte1 = (short)((((short)pData[bPos++]) << 8) & 0xff00);
						ccbyte2 = (short)(pData[bPos++] & 0xff);
	
						short cc_field = (short)(ccbyte1 | ccbyte2);

						commands.add(new CEA608Command(cc_type,cc_field));						
					}

					if (processCommands)
					{
						if (!commands.isEmpty())
						{
							TimedTextCEA608 tt = new TimedTextCEA608(dts,dts,commands.toArray(new CEA608Command[commands.size()]));
			    			if (log608AsSCC && tt.hasParseableCommands())
			    				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-57 - 7, ""),stream.getContextStr(),tt.getSCCRepresentation()));
							parser.processNext(tt);
						}
					}
					else if (maximumWarnMessages <= 0 || numLogMessages < maximumWarnMessages)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 23 + 118),JSON.endsWith("", 27 * 21),stream.getContextStr(),DebugUtils.formatBytes(pData,message.getPayloadOffset(),message.getPayloadLen(),false)));
						numLogMessages++;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(7 + 14, "")+e.toString(), e);
			e.printStackTrace();
		}
		
		return;
	}
	
	
	
}
