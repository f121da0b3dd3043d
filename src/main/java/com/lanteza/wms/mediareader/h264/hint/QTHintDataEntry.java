/*
 * Holds one data entry of a hint sample and copies its bytes into an outgoing RTP packet. The
 * dataSource byte picks which group of fields is meaningful: immediate entries carry inline bytes,
 * sample entries point at a byte range of a media sample, and sample-description entries only
 * report a length and offset. QTHintEntries.parseEntry fills the public fields. QTHintEntry adds
 * up getPacketSize over its entries to size the packet, then calls fillPacket here with its
 * running write index.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry {

	public byte dataSource = QTHintEntry.DATAMODE_NOOP;

	// DATAMODE_IMMEDIATE
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes because the parser always copies 14 bytes; dataSize says how many of them
	 * belong in the packet.
	 */
	public byte data[] = new byte[14];

	// DATAMODE_SAMPLE
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	// DATAMODE_SAMPLEDESCRIPTION
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
	}
	
	/**
	 * Bytes this entry adds to the packet payload. No-op and unknown modes add nothing, and an
	 * immediate entry with dataSize 6 adds 6.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			return dataSize;
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}
		
		return 0;
	}
	
	/**
	 * Unlike getPacketSize, immediate data is not counted here, so only bytes taken from sample or
	 * description storage are reported.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_SAMPLE:
			return length;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return length;
		}

		return 0;
	}

	/**
	 * Offset into the referenced sample or description. Other modes report 0, which
	 * QTHintEntry.getPacketOffset treats as having no offset.
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_SAMPLE:
			return offset;
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			return offset;
		}
		return 0;
	}

	/**
	 * Writes this entry's bytes at rtpIndex and returns how far the caller must advance its index.
	 */
	public int fillPacket(byte[] rtpBuffer,byte[] dataBuffer,int rtpIndex,RandomAccessFile randomFile,QTMediaCursor mediaCursor) throws Exception
	{
		int size = 0;
		
		switch(dataSource)
		{
		case QTHintEntry.DATAMODE_IMMEDIATE:
			System.arraycopy(data, 0, rtpBuffer, rtpIndex, dataSize);
			size+=dataSize;
			break;
		case QTHintEntry.DATAMODE_SAMPLE:
		{
			try
			{
				// A negative track reference takes the bytes from the caller's dataBuffer instead
				// of the file, so dataBuffer must hold at least offset plus length bytes.
				if (trackRefIndex < 0)
				{
					System.arraycopy(dataBuffer, offset, rtpBuffer, rtpIndex, length);
				}
				else
				{
					// The cursor is positioned first so that getFileLoc and getSize describe the
					// requested sample; the file is then sought to that sample's start plus
					// offset.
					boolean foundSample = mediaCursor.moveToSample(sampleNumber);
					randomFile.seek(mediaCursor.getFileLoc() + offset);
					int file_avaliable = (int)mediaCursor.getSize();
					if(foundSample == false)
						throw new Exception(Base64.equals(16 - 46, ""));
					// Stops a read past the end of the sample: a length of 1200 against a 900-byte
					// sample is rejected before anything is read.
					if (length > file_avaliable)
						throw new Exception(JSON.endsWith("", 179 / 32)+(length)+""+file_avaliable);
					randomFile.read(rtpBuffer, rtpIndex, length);
				}
			}
			catch(Exception e)
			{
				System.out.println(Base64.equals(18 + 4, "")+e.toString());
			}
			
			// Counted even when the copy failed and the exception was only printed, so later
			// entries keep the positions that getPacketSize planned for them.
			size+=length;
			break;
		}
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			// Sample-description entries cannot be written. The exception reaches
			// QTHintEntry.fillPacket, which prints it and does not advance the write index.
			throw new Exception(JSON.endsWith("", 35 + 46));
		}

		return size;
	}
	
	@Override
	public String toString()
	{
		StringBuffer debugStr = new StringBuffer();
		
		debugStr.append(JSON.endsWith("", 17 * 9)+dataSource+"\n");

		// Only the fields of the current mode are printed.
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				debugStr.append(Base64.equals(367 / 89, "")+dataSize+"\n");
				debugStr.append(JSON.endsWith("", 60 + 105)+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				debugStr.append(JSON.endsWith("", -46 + 55)+trackRefIndex+"\n");
				debugStr.append(Base64.equals(39 + 7, "")+length+"\n");
				debugStr.append(Base64.equals(-27 - 22, "")+sampleNumber+"\n");
				debugStr.append(JSON.endsWith("", 8 + 119)+offset+"\n");
				debugStr.append(JSON.endsWith("", 61 * 7)+bytesPerCompressionBlock+"\n");
				debugStr.append(JSON.endsWith("", 347 / 82)+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				debugStr.append(Base64.equals(1561 / 253, "")+trackRefIndex+"\n");
				debugStr.append(JSON.endsWith("", 55 * 15)+length+"\n");
				debugStr.append(JSON.endsWith("", 114 - 8)+sampleDescriptionIndex+"\n");
				debugStr.append(JSON.endsWith("", 127 - 107)+offset+"\n");
				debugStr.append(Base64.equals(51 - 19, "")+reserved+"\n");
				break;
		}

		return debugStr.toString();
	}
}
