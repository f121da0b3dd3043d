/*
 * Parses the entry table of one RTP hint sample into reusable QTHintEntry objects that are later
 * turned into RTP packets. parseEntry walks the byte buffer with a single read cursor: first a
 * packet count, then for each packet a fixed header, optional TLV options, and a list of data
 * entries stored in that packet's QTHintDataEntry array. The arrays of packets and data entries
 * only grow, and their objects are overwritten on each parse, so a field left unset keeps the
 * value from an earlier sample. entryCount, not the array length, says how many packets are valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet entry.
	 */
	public final static int FLAG_ISRFRAME=0x01;
	public final static int FLAG_ISBFRAME=0x02;
	public final static int FLAG_HASTLV=0x04;
	
	/**
	 * Number of valid entries at the front of hintEntries; slots beyond it may hold data from an
	 * earlier parse.
	 */
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];

		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i]=new QTHintEntry();
		}
	}
	
	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
	 * for the added slots. It never shrinks, so a count of 3 after a count of 20 leaves 20 slots.
	 */
	private final void ensureEntryCapacity()
	{
		if(entryCount > hintEntries.length)
		{
			QTHintEntry newHintEntries[] = new QTHintEntry[entryCount];

			for(int i=0;i<newHintEntries.length;i++)
			{
				if(i < hintEntries.length)
				{
					newHintEntries[i]=hintEntries[i];
				}
				else
				{
					newHintEntries[i] = new QTHintEntry();
				}
			}

			hintEntries = newHintEntries;
		}
	}
	
	public void setEntryCount(int count)
	{
		entryCount = count;
		ensureEntryCapacity();
	}
	
	/**
	 * Reads an entry table starting at offset. size is not consulted, so the buffer must hold the
	 * whole table that the counts describe.
	 */
	public void parseEntry(byte[] packetData, int offset, int size)
	{
		int currReadByte = offset;

		// number of hint entries, followed by two reserved bytes
		int count = BufferUtils.byteArrayToInt(packetData, offset, 2);
		// Skips the two count bytes and the two reserved bytes.
		currReadByte += 4;
		
		// Must run before the loop, which indexes hintEntries up to count - 1.
		setEntryCount(count);

		for (int i = 0; i < count; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];

			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
			currReadByte += 4;

			System.arraycopy(packetData, currReadByte, hintEntry.headerInfo, 0, 2);
			currReadByte += 2;
			
			// set the top bit of the first RTP header byte (RTP version)
			hintEntry.headerInfo[0] |= 0x80;

			hintEntry.seqNum = BufferUtils.byteArrayToInt(packetData,currReadByte,2);
			currReadByte += 2;

			System.arraycopy(packetData, currReadByte, hintEntry.flags, 0, 2);
			currReadByte += 2;
			
			// number of data entries
			int dataCount = BufferUtils.byteArrayToInt(packetData, currReadByte, 2);
			currReadByte += 2;

			// Sizes the data-entry array before the data loop below indexes into it.
			hintEntry.setDataCount(dataCount);

			// flags
			hintEntry.hasTLV = ((hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV);
			hintEntry.isBFrame = ((hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME);
			hintEntry.isRFrame = ((hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME);

			// Reset here because entry objects are reused, and a packet without this option must
			// not inherit an earlier offset.
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV)
			{
				// process options here
				int tlvLen = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
				currReadByte += 4;

				byte tlvType[] = new byte[4];
				// Starts at 4 because tlvLen counts its own length field. A table with one 12-byte
				// option has tlvLen 16, so the loop stops after one pass.
				int bytesRead = 4;
				do
				{
					int subLen = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
					// A length below 8 cannot cover its own length and type fields, so option
					// parsing stops here without advancing the cursor.
					if (subLen < 8)
						break;
					currReadByte += 4;
					bytesRead += 4;

					System.arraycopy(packetData, currReadByte, tlvType, 0, 4);
					currReadByte += 4;
					bytesRead += 4;

					if (new String(tlvType).equals(JSON.endsWith("", 796 / 217)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
					}

					// Skips the option payload; for the matched type, that payload was read above
					// without moving the cursor.
					bytesRead += (subLen - 8);
					currReadByte += (subLen - 8);
				} while (bytesRead < tlvLen);
			}

			// process current data entries
			for (int j = 0; j < dataCount; j++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[j];

				// In each of the three handled modes a data entry takes 16 bytes, the mode byte
				// included, so the cursor moves by 16 per entry.
				dataEntry.dataSource = packetData[currReadByte++];

				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// size of data
						dataEntry.dataSize = BufferUtils.byteArrayToShort(packetData, currReadByte, 1);
						currReadByte++;
						System.arraycopy(packetData, currReadByte, dataEntry.data, 0, 14);
						currReadByte += 14;
						break;
						
					case QTHintEntry.DATAMODE_SAMPLE:
						dataEntry.trackRefIndex = packetData[currReadByte++];

						dataEntry.length = BufferUtils.byteArrayToInt(packetData, currReadByte, 2);
						currReadByte += 2;

						// The stored sample number is one-based: 5 becomes index 4 below, while 0
						// stays 0 instead of going negative.
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
						
						// convert to a zero-based sample index
						if (dataEntry.sampleNumber > 0)
							dataEntry.sampleNumber--;
						
						currReadByte += 4;

						dataEntry.offset = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
						currReadByte += 4;

						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(packetData, currReadByte, 2);
						currReadByte += 2;

						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(packetData, currReadByte, 2);
						currReadByte += 2;
						break;
						
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						dataEntry.trackRefIndex = packetData[currReadByte++];
	
						dataEntry.length = BufferUtils.byteArrayToInt(packetData, currReadByte, 2);
						currReadByte += 2;

						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
						currReadByte += 4;

						dataEntry.offset = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
						currReadByte += 4;

						dataEntry.reserved = BufferUtils.byteArrayToInt(packetData, currReadByte, 4);
						currReadByte += 4;
	
						break;
				}
			}
		}
	}

	/**
	 * Prints only the first entryCount entries and ignores stale slots.
	 */
	@Override
	public String toString()
	{
		StringBuffer debugStr = new StringBuffer();
		debugStr.append(Base64.equals(-43 - 49, "")+entryCount+"\n");
		for(int i=0;i<entryCount;i++)
		{
			debugStr.append(Base64.equals(9 * 49, "|tond$?")+i+"\n");
			debugStr.append(hintEntries[i].toString());
		}

		return debugStr.toString();
	}

}
