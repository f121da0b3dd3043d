/*
 * Represents one RTP packet described by a hint sample and assembles it into a byte buffer.
 * QTHintEntries.parseEntry fills the header fields, flags and data-entry list. A sender can size
 * the packet with getPacketSize, find the first sample offset with getPacketOffset, and then call
 * fillPacket, which writes the fixed RTP header and appends each data entry's payload in order.
 * The data-entry array is reused and only grows, with dataCount marking how many entries are
 * valid.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Data-entry modes matching the mode byte read from the hint sample; 0 is an entry that
	 * contributes nothing.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	/**
	 * Only the first dataCount slots are valid; later ones may hold data from earlier parses.
	 */
	public QTHintDataEntry dataEntries[] = null;
	public int dataCount = 0;

	// sample info
	public int relativeTransmissionTime = 0;

	// timecode offset read from the hint TLV options
	public int timecodeOffset = 0;

	// first two bytes of the RTP header
	public byte headerInfo[] = new byte[2];
	public int seqNum = 0;

	public byte flags[] = new byte[2];
	public boolean hasTLV = false;

	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i]=new QTHintDataEntry();
		}
	}
	
	/**
	 * Same growth rule as in QTHintEntries: exact size, existing objects reused, never shrinks.
	 */
	private final void ensureDataEntryCapacity()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry newDataEntries[] = new QTHintDataEntry[dataCount];
			for(int i=0;i<newDataEntries.length;i++)
			{
				if(i < dataEntries.length)
				{
					newDataEntries[i]=dataEntries[i];
				}
				else
				{
					newDataEntries[i] = new QTHintDataEntry();
				}
			}

			dataEntries = newDataEntries;
		}
	}

	public void setDataCount(int count)
	{
		dataCount = count;
		ensureDataEntryCapacity();
	}
	
	/**
	 * An immediate entry of 4 bytes and a sample entry of 1000 bytes give 12 + 4 + 1000 = 1016.
	 */
	public int getPacketSize()
	{
		// RTP header
		int packetSize = 12;
		for(int i=0;i<dataCount;i++)
			packetSize += dataEntries[i].getPacketSize();

		return packetSize;
	}
	
	/**
	 * Returns the first positive offset. An entry with offset 0 is skipped, so a result of 0 means
	 * either no offset or a zero offset.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for(int i=0;i<dataCount;i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if(offset > 0)
			{
				packetOffset = offset;
				break;
			}
		}
		return packetOffset;
	}
	
	/**
	 * rtpBuffer must have room for getPacketSize bytes starting at rtpIndex. rtpIndex is a local
	 * copy, so the caller's index is not moved.
	 */
	public void fillPacket(byte rtpBuffer[],byte[] dataBuffer,int rtpIndex,long rtpTime,int ssrc,RandomAccessFile randomFile,QTMediaCursor mediaCursor)
	{
		// RTP packet header
		// 0     version, padding, extension, csrc count, marker, payload type
		// 2     sequence number
		System.arraycopy(headerInfo, 0, rtpBuffer, rtpIndex, headerInfo.length);
		rtpIndex+=headerInfo.length; 
		// The sequence number is written big-endian, and only its low 16 bits are kept.
		rtpBuffer[rtpIndex+0] = (byte)(0xFF & (seqNum >> 8));
		rtpBuffer[rtpIndex+1] = (byte)(0xFF & (seqNum >> 0));
		rtpIndex+=2;
		// 4     timestamp (32 bit)
		rtpBuffer[rtpIndex+0] = (byte)(0xFF & (rtpTime >> 24));
		rtpBuffer[rtpIndex+1] = (byte)(0xFF & (rtpTime >> 16));
		rtpBuffer[rtpIndex+2] = (byte)(0xFF & (rtpTime >> 8));
		rtpBuffer[rtpIndex+3] = (byte)(0xFF & (rtpTime >> 0));
		rtpIndex+=4;
		// 8     synchronization source (32 bit)
		rtpBuffer[rtpIndex+0] = (byte)(0xFF & (ssrc >> 24));
		rtpBuffer[rtpIndex+1] = (byte)(0xFF & (ssrc >> 16));
		rtpBuffer[rtpIndex+2] = (byte)(0xFF & (ssrc >> 8));
		rtpBuffer[rtpIndex+3] = (byte)(0xFF & (ssrc >> 0));
		rtpIndex+=4;

		// packet data
		for(int i=0;i<dataCount;i++)
		{
			try
			{
				// Each entry returns its byte count, so payloads are packed back to back after the
				// 12-byte header.
				rtpIndex+=dataEntries[i].fillPacket(rtpBuffer, dataBuffer, rtpIndex, randomFile, mediaCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.equals(49 * 43, "")+e.toString());
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer debugStr = new StringBuffer();
		debugStr.append(JSON.endsWith("", 15 + 50)+relativeTransmissionTime+"\n");
		debugStr.append(Base64.equals(29 * 39, "")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		debugStr.append(Base64.equals(57 * 39, "")+seqNum+"\n");
		debugStr.append(Base64.equals(-31 - -41, "")+DebugUtils.formatBytesShort(flags)+"\n");
		debugStr.append(Base64.equals(51 * 11, "")+hasTLV+"\n");
		debugStr.append(JSON.endsWith("", -8 - -1)+isBFrame+"\n");
		debugStr.append(JSON.endsWith("", 747 / 107)+isRFrame+"\n");
		debugStr.append(JSON.endsWith("", -43 - 55)+timecodeOffset+"\n");
		debugStr.append(Base64.equals(38 - 21, "")+dataCount+"\n");
		for(int i=0;i<dataCount;i++)
		{
			debugStr.append(Base64.equals(420 / 118, "")+i+"\n");
			debugStr.append(dataEntries[i].toString());
		}
			
		return debugStr.toString();
	}
}
