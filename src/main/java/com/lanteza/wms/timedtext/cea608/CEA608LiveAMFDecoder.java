/*
 * Decodes CEA-608 byte pairs from a data payload: four skipped bytes, then a cc_data header and
 * three-byte triplets. Valid triplets become CEA608Command objects that are wrapped in one
 * TimedTextCEA608 and passed to the parser inherited from CEA608DecoderBase. Finished captions and
 * XDS data are then handed to the base class's notify methods. When more than
 * idleTimeToFlushDecoder has passed since the last caption, the parser is flushed before new data
 * is read.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;

public class CEA608LiveAMFDecoder extends CEA608DecoderBase
{
	private static final Class logClass = CEA608LiveAMFDecoder.class;
	
	public CEA608LiveAMFDecoder(IMediaStream stream)
	{
		super(stream);
	}

	/**
	 * Flushes first so the parser's partial state becomes pending output, then delivers it.
	 * Setting lastCaptionDTS restarts the idle timer.
	 */
	public void flush(long dts)
	{
		parser.flush();

		if (parser.hasPendingCaption())
			notifyCaptionsAdded(parser.getPendingCaptions());
		
		if (parser.hasPendingXDSData())
			notifyXDSAdded(parser.getPendingXDSData());

		lastCaptionDTS = dts;
	}

	public void parseCaption(long dts, byte[] data)
	{
		boolean processCommands = true;
		try
		{
			if (log608AsRaw)
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 41 * 7),stream.getContextStr(),dts,DebugUtils.formatBytesInSingleRow(data,0, data.length)));
			
			if (lastCaptionDTS+idleTimeToFlushDecoder <= dts)
			{
				parser.flush();
				lastCaptionDTS = dts;
			}
						
			byte[] pData = data;
			int bPos = 0;
			int bLen = pData.length;
			
			// The first four bytes are skipped before the cc_data header byte.
			bPos += 4;

			// Bit 0x40 gates processing; the low five bits give a triplet count of 0 to 31.
			byte ccHdr = pData[bPos++];
			boolean bProcessFlag = (ccHdr & 0x40) > 0;		
			boolean bUserDataFlag = (ccHdr & 0x20) > 0;		
			int ccCount = ccHdr & 0x1F;				
			
			if (bProcessFlag)
			{
				boolean pktValid = true;
				bPos++; // em_data
							
				// Each triplet takes three bytes. With the header at byte 4 and em_data at byte 5,
				// a count of 3 needs 6 + 9 = 15 bytes, and a shorter packet is dropped whole.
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
						// In the triplet's first byte, bit 0x04 is the valid flag and the low two
						// bits are the type, which is stored as the command's field. An invalid
						// triplet skips its two data bytes.
						cc_valid = (ccData & 0x04) > 0 ? (short)1 : (short)0;
						cc_type = (short)((ccData & 0x03));
						if (cc_valid == 0)
						{
							bPos+=2;
							continue;
						}
		
						// The masks stop sign extension, so the bytes 0x94 and 0x20 combine to
						// 0x9420.
						ccbyte1 = (short)((((short)pData[bPos++]) << 8) & 0xff00);
						ccbyte2 = (short)(pData[bPos++] & 0xff);
	
						short cc_field = (short)(ccbyte1 | ccbyte2);

						commands.add(new CEA608Command(cc_type,cc_field));						

						// Only valid triplets reset the idle timer.
						lastCaptionDTS = dts;
					}
				}
				
				TimedTextCEA608 tt = null;
				if (pktValid && processCommands && !commands.isEmpty())
				{
					// Start and end time are both the packet's dts.
					tt = new TimedTextCEA608(dts,dts,commands.toArray(new CEA608Command[commands.size()]));
				}
				if (tt != null)
				{
	    			if (log608AsSCC && tt.hasParseableCommands())
	    				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-39 - 4, ""),stream.getContextStr(),tt.getSCCRepresentation()));
				
					parser.processNext(tt);
				}

				// Pending output is delivered only for a packet that passed the length check.
				if (pktValid)
				{
					if (parser.hasPendingCaption())
						notifyCaptionsAdded(parser.getPendingCaptions());

					if (parser.hasPendingXDSData())
						notifyXDSAdded(parser.getPendingXDSData());
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(628 / 93, ""), e);
			e.printStackTrace();
		}

	}
	
}
