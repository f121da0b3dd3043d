/*
 * Collects one PSI section from successive byte chunks, then serves it back for sequential
 * parsing. A single ByteBuffer serves both phases. While writing is true, its position counts the
 * stored bytes; the first read, readBytes, readInt or skip call flips it so the stored bytes can
 * be consumed. Header fields are decoded lazily from the first eight bytes and cached, with -1
 * meaning not yet known, so a getter re-parses on each call until enough bytes have arrived.
 * Callers feed write until bytesWritten reaches getSectionLength()+3, then parse the body.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	/**
	 * Allocated on the first write with 4096 bytes; the 10-bit length field caps a section at
	 * 1023+3 bytes, so a whole section fits.
	 */
	private ByteBuffer buffer = null;
	private boolean writing = true;
	
	protected int continuityCounter = -1;
	
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = 3;

	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = 62;
	
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = 1;
	
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;
	
	private int tableID = -1;
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int currentNext = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crc = -1;
	
	/**
	 * Decodes whatever header bytes exist and keeps the caller's position. In fill mode, the flip
	 * exposes bytes 0..position; the rewind plus compact afterwards moves them back to the front
	 * with position at the old count, restoring fill mode.
	 */
	private final void parseHeader()
	{
		int pos = buffer.position();
		
		if (writing)
		{
			buffer.flip();
		}
		else
		{
			buffer.position(0);
		}
		
		// At most 8 bytes are read; with fewer stored, the later fields stay -1, e.g. two bytes
		// set only the table ID.
		byte[] arr = new byte[buffer.limit() > 8 ? 8 : buffer.limit()];
		buffer.get(arr, 0, arr.length);
		int offset = 0;
		
		// cases fall through: a longer header also fills every shorter field
		switch(arr.length)
		{
		case 8:
			lastSectionNo = arr[LAST_SECTION_OFFSET-offset] & 0xFF;
		case 7:
			sectionNo = arr[SECTION_OFFSET-offset] & 0xFF;
		case 6:
			version = (arr[VERSION_OFFSET-offset] & VERSION_MASK) >> 1;
			currentNext = arr[CURNEXT_OFFSET-offset] & CURNEXT_MASK;
		case 5:
			tableIDExtension = (arr[TABLE_ID_EXT_OFFSET-offset] & 0xFF) << 8;
			tableIDExtension += arr[TABLE_ID_EXT_OFFSET+1-offset] & 0xFF;
		case 3:
		case 4:
			// Example: bytes 0xB0 0x11 give (0xB0 & 3) << 8 = 0 plus 17, a 17-byte length and a
			// 20-byte section.
			sectionLength = (arr[LENGTH_OFFSET-offset] & LENGHT_HIGH_BYTE_MASK) << 8;
			sectionLength += arr[LENGTH_OFFSET+1-offset] & 0xFF;
		case 1:
		case 2:
			tableID = arr[0-offset] & 0xFF;
		}
		
		if (writing)
		{
			buffer.rewind();
			buffer.compact();
		}

		buffer.position(pos);
	}
	
	/**
	 * Returns how many bytes of data were consumed, leaving any bytes past the section end for the
	 * caller. The first chunk gives up to three bytes so the length can be parsed; after that,
	 * copying stops at getSectionLength()+3 bytes in total.
	 */
	public int write(byte[] data) throws IOException
	{
		int srcpos = 0;
		
		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		
		// Writing after reading returns to fill mode; compact moves only the unread bytes to the
		// front.
		if (!writing)
		{
			buffer.compact();
			writing = true;
		}

		if (getSectionLength() == -1)
		{
			int remaining = (data.length >= 3) ? 3 : data.length;
			buffer.put(data, 0, remaining);
			srcpos += remaining;
		}
		
		int currentLen = getSectionLength() + 3;
		if (buffer.position() < currentLen)
		{
			int remaining = currentLen - buffer.position();
			if (remaining > data.length - srcpos)
				remaining = data.length - srcpos;
			buffer.put(data, srcpos, remaining);
			srcpos += remaining;
		}

		return srcpos;
	}
	
	public int bytesWritten()
	{
		int sectionSize = 0;
		if (writing)
			sectionSize = buffer.position();
		else
			sectionSize = buffer.limit();
		
		return sectionSize;
	}

	public int getTableID()
	{
		if (tableID == -1)
			parseHeader();

		return tableID;
	}
	
	public int getSectionLength()
	{
		if (sectionLength == -1)
			parseHeader();

		return sectionLength;
	}
	
	public int getTableIDExtension()
	{
		if (tableIDExtension == -1)
			parseHeader();

		return tableIDExtension;
	}
	
	public int getVersion()
	{
		if (version == -1)
			parseHeader();

		return version;
	}
		
	
	public boolean isCurrent()
	{
		if (currentNext == -1)
			parseHeader();

		return currentNext == 1;
	}
	
	public int getSectionNo()
	{
		if (sectionNo == -1)
			parseHeader();

		return sectionNo;
	}
	
	public int getLastSectionNo()
	{
		if (lastSectionNo == -1)
			parseHeader();

		return lastSectionNo;
	}
	
	/**
	 * In read mode, this is the bytes left before the 4-byte CRC trailer, which the table parsers
	 * loop on. In fill mode, it counts from the buffer start.
	 */
	public int getAvailableData()
	{
		if (writing)
		{
			return buffer.position() - 4;
		}
		else
		{
			return (buffer.limit() - buffer.position()) - 4;
		}
	}
	
	public boolean CRCIsValid()
	{
		int ch_crc = 0;
		//skip the CRC check
		
		crc = ch_crc;
		return true;
	}
	
	public void rewind()
	{
		if (!writing)
		{
			buffer.rewind();
		}
	}
	
	public int read()
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}

			int i = buffer.get() & 0xFF;
			return i;
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}
	
	/**
	 * If fewer than length bytes remain, the bulk get throws before moving; 0 is returned with the
	 * position unchanged.
	 */
	public int readBytes(byte[] bytes, int pos, int length)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			buffer.get(bytes, pos, length);
			return length;
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}
	
	/**
	 * Reads length bytes big-endian, then masks, e.g. length 2, bytes 0xE1 0x00 and mask 0x1FFF
	 * give 0xE100 & 0x1FFF = 256.
	 */
	public int readInt(int length, int mask)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}

			int i = 0;
			
			for(int k = 0; k < length; k++)
			{
				if (k > 0)
					i <<= 8;
				
				i |= buffer.get() & 0xFF;
			}
			
			return i & mask;
		}
		catch(Exception e)
		{
		}
		
		return 0;
	}

	/**
	 * A target past the limit makes position() throw; that is swallowed and the position stays
	 * put.
	 */
	public void skip(int bytes)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			
			buffer.position(buffer.position()+bytes);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Uses the cached fields, not the getters, so an unparsed field prints as -1.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.equals(1162/233, ""), tableID));
		sb.append(String.format(JSON.endsWith("", (108)+35), sectionLength));
		sb.append(String.format(Base64.equals(25*35, ""), version));
		sb.append(String.format(Base64.equals(-13-1, ""), sectionNo));
		sb.append(String.format(JSON.endsWith("", 760/116), lastSectionNo));
		
		return sb.toString();
	}
	
	public String dumpSection(String prefix)
	{
		int pos = buffer.position();
		StringBuilder sb = new StringBuilder();
		
		
		sb.append(prefix+Base64.equals((-49)-(-46), ""));
		
		try
		{
			buffer.position(0);
			int i = 0;
			while(i < sectionLength)
			{
				sb.append(prefix+JSON.endsWith("", (11)*35));
				for (int j = 0; j < 16; j++)
				{
					sb.append(String.format(JSON.endsWith("", (-48)-(-20)), read()));
					i++;
					if (i >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch(Exception e)
		{
		}
		
		sb.append("\n");
		buffer.position(pos);
		return sb.toString();
	}
}
